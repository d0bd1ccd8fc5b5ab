/*
 * Linear layout that paints seven diagonal color stripes behind its children before drawing them.
 */
package com.brarano.cabin.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RainbowLinearLayout extends LinearLayout {

    /**
     * Stripe colors in drawing order. The array must hold at least NUM entries, because
     * dispatchDraw indexes it from 0 to NUM - 1.
     */
    int[] mColors = new int[] {
        0xFFF6B917, //yellow
        0xFFCB1F4B, //crimson
        0xFF3F3F3F, //dark gray
        0xFFD83E33, //red
        0xFFF4908D, //salmon
        0xFF00AFFF, //light blue
        0xFF0276A3, //dark blue

    };

    private static final int NUM = 7;
    Paint mPaint;

    public RainbowLinearLayout(Context context) {
        super(context);
        mPaint = new Paint();
    }

    public RainbowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RainbowLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The stripes are sized from the view's diagonal so they span it after rotation. For
        // example, 300 by 400 gives max 500, increment 71, top -50 and left -100.
        int max = (int) Math.sqrt(width * width + height * height);

        // restore undoes the rotation before super.dispatchDraw, so only the stripes are tilted
        // and the children draw upright on top of them.
        canvas.save();
        canvas.rotate(-45, width / 2, height / 2);
        int increment = max / NUM;
        int bottom = max;
        int top = (height - max) / 2;
        int left = (width - max) / 2;
        int right = left + increment;
        for(int i = 0; i < NUM; i++) {
            mPaint.setColor(mColors[i]);
            canvas.drawRect(left, top, right, bottom, mPaint);
            left = right;
            right = left + increment;
        }
        canvas.restore();
        super.dispatchDraw(canvas);
    }
}
