/*
 * Draws a profile picture as a rounded rectangle whose corner radius scales with the drawable's
 * width, optionally with a dark shadow beneath it and a gray outline on top. onBoundsChange
 * derives the radius, blur and stroke sizes from mRect's width after the superclass has updated
 * it. draw then paints the shadow, the picture paint and the outline, in that order.
 */
package com.lanrodex.circus.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

import com.lanrodex.circus.profile.ProfileImageHelper;

public class ProfileDrawable extends CustomBitmapBasedDrawable {
    private static final String TAG = ProfileImageHelper.class.getSimpleName();
    /**
     * All three are fractions of the drawable's width, applied in onBoundsChange.
     */
    private static final float RADIUS_PERCENT = 0.4f;
    private static final float STROKE_WIDTH_PERCENT = 0.008f;
    private static final float BLUR_RADIUS_PERCENT = 0.03333f;

    /**
     * The same value is used for both the x and y corner radii.
     */
    int mRadius;
    private Paint mStrokePaint;
    private Paint mShadowPaint;
    private boolean mShadowEnabled;
    
    
    public ProfileDrawable(Context context, Bitmap bm) {
        this(context, bm, false);
	}
    
    public ProfileDrawable(Context context, Bitmap bm, boolean shadow) {
        super(bm);
        mShadowEnabled = shadow;
        // With a null context, neither extra paint is created, so only the base picture is drawn,
        // whatever the shadow flag says.
        if (context != null) {
            mStrokePaint = new Paint();
            mStrokePaint.setAntiAlias(true);
            mStrokePaint.setStyle(Style.STROKE);
            mStrokePaint.setColor(Color.GRAY);
    
            mShadowPaint = new Paint();
            mShadowPaint.setStyle(Style.STROKE);
            mShadowPaint.setAntiAlias(true);
            mShadowPaint.setColor(Color.BLACK);
        }
    }
    
    public void setShadowEnabled(boolean val) {
        mShadowEnabled = val;
    }
    
    public boolean isShadowEnabled() {
        return mShadowEnabled;
    }
    
    /**
     * Returns this so calls can be chained; it does nothing if the paints were never created.
     */
    public ProfileDrawable setStrokeColor(int color) {
        if (mStrokePaint != null) {
            mStrokePaint.setColor(color);
        }
        return this;
    }


    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // For a width of 100: radius = (int)40.0 = 40, blur = ceil(3.333) = 4, stroke width =
        // ceil(0.8) = 1.
        mRadius = (int) (RADIUS_PERCENT * mRect.width());
        float radius = (float) Math.ceil(BLUR_RADIUS_PERCENT * mRect.width());
        if (mShadowEnabled && mShadowPaint != null) {
            // The zero x/y offset spreads the shadow evenly around the shape instead of shifting
            // it to one side.
            mShadowPaint.setShadowLayer(radius, 0, 0, 0xff323232);
        }
        if (mShadowEnabled && mStrokePaint != null) {
            // The stroke width is only updated when the shadow is enabled, matching draw, which
            // paints the outline only in that case.
            mStrokePaint.setStrokeWidth((float) Math.ceil(STROKE_WIDTH_PERCENT * mRect.width()));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The shadow is drawn first so the picture covers its inner part, and the outline is drawn
        // last so it sits on top of the picture's edge.
        if (mShadowEnabled && mShadowPaint != null) {
            canvas.drawRoundRect(mRect, mRadius, mRadius, mShadowPaint);
        }
        canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);
        if (mShadowEnabled && mStrokePaint != null) {
            canvas.drawRoundRect(mRect, mRadius, mRadius, mStrokePaint);
        }
    }
}
