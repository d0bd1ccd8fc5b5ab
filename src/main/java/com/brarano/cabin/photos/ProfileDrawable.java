/*
 * Draws a bitmap as an oval filling its bounds, using the inherited mPaint, with an optional soft
 * shadow oval underneath and a thin outline on top. Shadow blur, stroke width and mRadius are
 * recomputed from the bounds width on every bounds change, so the look scales with the drawable's
 * size.
 */
package com.brarano.cabin.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brarano.cabin.profile.ProfileImageHelper;

public class ProfileDrawable extends CustomBitmapBasedDrawable {
    private static final String TAG = ProfileImageHelper.class.getSimpleName();

    /**
     * These are fractions of the bounds width: at 300 px wide, mRadius is 120, the blur radius is
     * ceil(9.999)=10 and the stroke width is ceil(2.4)=3.
     */
    private static final float RADIUS_PERCENT = 0.40f;
    private static final float BLUR_RADIUS_PERCENT = 0.03333f;
    private static final float STROKE_WIDTH_PERCENT = 0.008f;

    private Paint mShadowPaint;
    private Paint mStrokePaint;
    private boolean mShadowEnabled;

    /**
     * Set to 40% of the bounds width in onBoundsChange.
     */
    int mRadius;

    public ProfileDrawable(Context context, Bitmap bitmap) {
        this(context, bitmap, false);
    }

    public ProfileDrawable(Context context, Bitmap bitmap, boolean shadow) {
        super(bitmap);
        mShadowEnabled = shadow;

        // With a null context both paints stay null. Then setStrokeColor does nothing, and
        // draw just skips the shadow and stroke.
        if (context != null) {

            mStrokePaint = new Paint();
            mStrokePaint.setAntiAlias(true);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setColor(0xff888888);

            mShadowPaint = new Paint();
            mShadowPaint.setStyle(Paint.Style.STROKE);
            mShadowPaint.setAntiAlias(true);
            mShadowPaint.setColor(0xff000000);
        }
    }

    /**
     * Changes what draw paints right away, but shadow blur and stroke width are set only in
     * onBoundsChange, and only while the shadow is enabled there.
     */
    public void setShadowEnabled(boolean shadowEnabled) {
        mShadowEnabled = shadowEnabled;
    }

    public boolean isShadowEnabled() {
        return mShadowEnabled;
    }

    public ProfileDrawable setStrokeColor(int color) {
        if (mStrokePaint != null) {
            mStrokePaint.setColor(color);
        }
        return this;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRadius = (int) (RADIUS_PERCENT * mRect.width());

        float radius = (float) Math.ceil(BLUR_RADIUS_PERCENT * mRect.width());
        if (mShadowEnabled && mShadowPaint != null) {
            mShadowPaint.setShadowLayer(radius, 0, 0, 0xff323232);
        }

        if (mShadowEnabled && mStrokePaint != null) {
            mStrokePaint.setStrokeWidth((float) Math.ceil(STROKE_WIDTH_PERCENT * mRect.width()));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Order matters: the shadow goes first, the bitmap over it, and the stroke ring last so it
        // stays visible at the edge.
        if (mShadowEnabled && mShadowPaint != null) {
            canvas.drawOval(mRect, mShadowPaint);
        }

        canvas.drawOval(mRect, mPaint);

        if (mShadowEnabled && mStrokePaint != null) {
            canvas.drawOval(mRect, mStrokePaint);
        }
    }
}
