/*
 * Draws a rounded rectangle over mRect with the base class's mPaint, then outlines it with a thin,
 * anti-aliased gray stroke. The corner radius is recomputed on each bounds change as 20% of the
 * width.
 */
package com.brarano.cabin.tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brarano.cabin.photos.CustomBitmapBasedDrawable;
import com.brarano.cabin.profile.ProfileImageHelper;

public class MapDrawable extends CustomBitmapBasedDrawable {

    private static final String TAG = ProfileImageHelper.class.getSimpleName();

    /**
     * The percent of the rect width (0 to 1) this drawable should have as the corner radius
     */
    private static final float RADIUS_PERCENT = 0.2f;
    
    /**
     * Corner radius in pixels; it stays 0 until onBoundsChange first runs.
     */
    protected int mRadius;

    protected Paint mStrokePaint = new Paint();

    /**
     * @param bitmap
     */
    public MapDrawable(Bitmap bitmap) {
        super(bitmap);

        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(1);
        mStrokePaint.setColor(0xFFA9A9A9);
    }

    /* (non-Javadoc)
     * @see android.graphics.drawable.Drawable#onBoundsChange(android.graphics.Rect)
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The fraction is truncated: a width of 200 gives 40, and 99 gives 19.8, which becomes 19.
        mRadius = (int) (RADIUS_PERCENT * mRect.width());
    }

    /* (non-Javadoc)
     * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);
        // The stroke is drawn second so the outline sits on top of the fill.
        canvas.drawRoundRect(mRect, mRadius, mRadius, mStrokePaint);
    }

}
