/*
 * Draws a horizontal line through the vertical middle of the layout, behind its children, and uses
 * a dash phase to reveal it from left to right. setLinePhase takes a progress from 0 to 1 and
 * rebuilds the path and dash effect. Children appear one by one as the progress passes their slot,
 * and each has its clip percent set. Every child must be a ClippedImageView.
 */
package com.brarano.cabin.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brarano.cabin.R;

public class FirstRunChatLinearLayout extends LinearLayout {

    protected Paint mPaint;
    protected PathMeasure mPathMeasure;
    protected Path mPath;
    protected PathEffect mPathEffect;
    /**
     * Extra inset, in addition to the padding, at each end of the line.
     */
    protected int mMargin;


    public FirstRunChatLinearLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public FirstRunChatLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FirstRunChatLinearLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(context.getResources().getColor(R.color.light_gray));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getContext().getResources()
                .getDimensionPixelSize(R.dimen.first_run_arrow_stroke));

        mPath = new Path();
        mPathMeasure = new PathMeasure();
        mMargin = context.getResources().getDimensionPixelSize(R.dimen.first_run_chat_circles_margin);
    }

    /**
     * 
     * @param percent
     *            from 0-1 for line phase
     */
    public void setLinePhase(float percent) {
        // With dash intervals of length on and length off, an offset of phase × length leaves
        // exactly percent of the line drawn. At 0.25 the offset is 0.75 × length, so the first
        // quarter is on and the rest is off; at 0 nothing is drawn.
        float phase = 1f - percent;

        setupPath();
        setupPathEffect(phase);
        
        // Each child gets an equal slot of the progress; with no children the loop does not run.
        final float inc = 1f / getChildCount();
        // Show/hide children according to line progress.
        for (int i = 0; i < getChildCount(); i++) {
            ClippedImageView child = (ClippedImageView) getChildAt(i);
            // With 4 children and percent 0.6, children 0 and 1 clip at 1, child 2 at (0.6 − 0.5)
            // / 0.25 = 0.4, and child 3 is hidden with the default 0.4.
            float clipPercent = .4f;
            // Children with i * inc < percent are shown
            if (percent > i * inc) {
                child.setVisibility(View.VISIBLE);
                clipPercent = Math.min((percent - i * inc) / inc, 1f);
            } else {
                child.setVisibility(View.INVISIBLE);
            }
            child.setClipPercent(clipPercent);
        }

        invalidate();
    }

    private void setupPath() {
        mPath.reset();
        final int h = getHeight();
        final int w = getWidth();
        // h / 2 is integer division, so an odd height puts the line half a pixel above the centre.
        mPath.moveTo(getPaddingLeft() + 0 + mMargin, h / 2);
        mPath.lineTo(w - getPaddingRight() - mMargin, h / 2);
    }

    private void setupPathEffect(float f) {
        mPathMeasure.setPath(mPath, false);
        // The length is measured again on each call, so it follows the current width.
        float length = mPathMeasure.getLength();
        PathEffect effect = new DashPathEffect(
                new float[] { length, length }, f * length);

        mPaint.setPathEffect(effect);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the path is rebuilt on a resize; the dash effect keeps the old length until the
        // next setLinePhase.
        setupPath();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The line is drawn before the children, so they cover it.
        canvas.drawPath(mPath, mPaint);
        super.dispatchDraw(canvas);
    }
}
