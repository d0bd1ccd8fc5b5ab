package com.brarano.cabin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws only the left part of itself, as wide as the clip percent (0 to 1) of its
 * width, so an image can be revealed from left to right.
 */
public class ClippedImageView extends ImageView {

    private static final String TAG = ClippedImageView.class.getSimpleName();

    protected float mClipPercent = 1f;

    public ClippedImageView(Context context) {
        super(context);
    }

    public ClippedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClipPercent(float clipPercent) {
        // Out-of-range values are clamped, so 1.5 becomes 1 and -0.2 becomes 0. invalidate then
        // redraws with the new clip.
        mClipPercent = Math.max(0f, Math.min(1f, clipPercent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore stop the clip from applying to anything drawn on this canvas
        // afterwards.
        canvas.save();
        canvas.clipRect(0, 0, getWidth() * mClipPercent, getHeight());
        super.onDraw(canvas);
        canvas.restore();
    }
}
