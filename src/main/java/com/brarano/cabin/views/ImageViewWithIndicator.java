/*
 * Draws an ImageView and can add a filled circle near the top-right corner of its drawable. The
 * corner is found from the view's centre and the drawable's intrinsic size, cached on measure,
 * plus dimension offsets.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brarano.cabin.R;

public class ImageViewWithIndicator extends ImageView {

    boolean mShowIndicator;
    Paint mPaint;
    float mRadius;
    float mXOffset;
    float mYOffset;
    int mIntrinsicWidth;
    int mIntrinsicHeight;

    public ImageViewWithIndicator(Context context) {
        super(context);
        init();
    }

    public ImageViewWithIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewWithIndicator(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mRadius = getResources().getDimension(
                R.dimen.chats_unread_indicator_diameter) / 2;
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(
                R.color.chats_unread_indicator));
        mPaint.setAntiAlias(true);

        // These offsets shift the dot away from the drawable's top-right corner.
        mXOffset = getResources().getDimension(R.dimen.tabs_new_indicator_x_offset);
        mYOffset = getResources().getDimension(R.dimen.tabs_new_indicator_y_offset);
    }

    /**
     * Redraws so the dot appears or disappears at once.
     */
    public void setShowIndicator(boolean showIndicator) {
        mShowIndicator = showIndicator;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A drawable must be set before measuring, since its intrinsic size is read here.
        mIntrinsicWidth = getDrawable().getIntrinsicWidth();
        mIntrinsicHeight = getDrawable().getIntrinsicHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mShowIndicator) {
            // This assumes the drawable is centred and unscaled: for a 100 × 100 view, a 48 × 48
            // drawable and offsets of 4 and −2, the dot centre is at (50 + 24 + 4, 50 − 24 − 2) =
            // (78, 24).
            final int cX = getWidth() / 2;
            final int cY = getHeight() / 2;

            canvas.drawCircle(cX + mIntrinsicWidth / 2 + mXOffset, cY
                    - mIntrinsicHeight / 2 + mYOffset, mRadius, mPaint);
        }

    }
}
