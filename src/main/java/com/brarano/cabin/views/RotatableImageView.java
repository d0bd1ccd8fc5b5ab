/*
 * An ImageView whose image is drawn turned by the angle last passed to setImageRotation, pivoting
 * around the view's centre.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotatableImageView extends ImageView {
    private static final String TAG = RotatableImageView.class.getSimpleName();

    protected float mRotation = 0;

    public RotatableImageView(Context context) {
        super(context);
    }

    public RotatableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the angle in degrees; it takes effect at the next onDraw.
     */
    public void setImageRotation(float rotation) {
        mRotation = rotation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore limit the rotation to this view's own drawing.
        canvas.save();
        // Integer division gives the pivot, so width 101 and height 50 pivot at (50, 25).
        canvas.rotate(mRotation, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        super.onDraw(canvas);
        canvas.restore();
    }
}
