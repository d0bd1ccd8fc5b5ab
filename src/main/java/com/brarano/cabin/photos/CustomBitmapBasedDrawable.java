/*
 * Paints a bitmap so that it covers the drawable's bounds and is centred, cropping what overflows,
 * for subclasses that draw a shape with mPaint. The constructor sets mPaint to either a clamped
 * BitmapShader or a flat grey. onBoundsChange keeps mRect equal to the bounds and refits the
 * shader matrix, while setAlpha and setColorFilter change mPaint and redraw.
 */
package com.brarano.cabin.photos;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Drawable that paints a bitmap through a shader on mPaint, scaled to cover mRect (its bounds)
 * and centred. Subclasses draw a shape with mPaint inside mRect, such as an oval or a rounded
 * rectangle. Without a bitmap the shape is painted grey.
 */
public abstract class CustomBitmapBasedDrawable extends Drawable {

    private static final String TAG = CustomBitmapBasedDrawable.class.getSimpleName();

    protected Bitmap mBitmap;
    protected BitmapShader mShader;
    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    protected RectF mRect = new RectF();

    public CustomBitmapBasedDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap != null) {
            // CLAMP repeats the edge pixels past the bitmap, but the cover scaling below normally
            // keeps the rect filled by the bitmap itself.
            mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mPaint.setShader(mShader);
        } else {
            mPaint.setColor(0xffcccccc);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRect.set(bounds);
        // A zero-sized bitmap is skipped so the scale never divides by zero.
        if (mShader != null && mBitmap.getWidth() > 0 && mBitmap.getHeight() > 0) {
            // Max picks cover rather than fit. Example: bounds 100x100, bitmap 200x100: scale =
            // max(0.5, 1.0) = 1.0, x shift = (100 - 200) / 2 = -50, so the middle 100 columns
            // show.
            float scale = Math.max(mRect.width() / mBitmap.getWidth(), mRect.height() / mBitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(mRect.left + (mRect.width() - mBitmap.getWidth() * scale) / 2f,
                    mRect.top + (mRect.height() - mBitmap.getHeight() * scale) / 2f);
            mShader.setLocalMatrix(matrix);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells layouts the drawable has no intrinsic size.
        return mBitmap != null ? mBitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap != null ? mBitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the shape leaves its corners unpainted and the alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
