package com.lanrodex.circus.tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lanrodex.circus.photos.CustomBitmapBasedDrawable;
import com.lanrodex.circus.profile.ProfileImageHelper;

/**
 * Image drawable for use within a {@link android.widget.ImageView} with rounded corners instead
 * of a perfect circle.
 */
public class MapDrawable extends CustomBitmapBasedDrawable {
    private static final String TAG = ProfileImageHelper.class.getSimpleName();

    /** Corner radius percentage, compared to width of the bitmap */
    private static final float RADIUS_PERCENT = 0.2f;
    /** Corner radius in pixels. This value is calculated from the RADIUS_PERCENT. */
    protected int mRadius;
    /** Paint object for the stroke */
    protected Paint mStrokePaint;

    public MapDrawable(Bitmap bitmap) {
        super(bitmap);
        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(1);
        mStrokePaint.setColor(0xffa9a9a9);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The radius tracks the width of the bounds, e.g. width 200 gives a 40px corner.
        mRadius = (int) (mRect.width() * RADIUS_PERCENT);        
    }

    @Override
    public void draw(Canvas canvas) {
        // The stroke is drawn after the fill so the grey 1px outline sits on top of the bitmap
        // edge.
        canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);
        canvas.drawRoundRect(mRect, mRadius, mRadius, mStrokePaint);
    }
}
