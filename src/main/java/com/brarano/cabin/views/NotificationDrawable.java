/*
 * Bitmap drawable that draws a red counter badge over its top-right corner and animates the
 * badge's radius. setCount clamps the number, formats it, and points a single ValueAnimator from
 * the current radius to either the full radius or zero. Each frame stores the new radius and calls
 * invalidateSelf. draw then paints the circle, and the text once the badge is nearly full size.
 */
package com.brarano.cabin.views;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

import com.brarano.cabin.R;

public class NotificationDrawable extends BitmapDrawable implements Animatable, ValueAnimator.AnimatorUpdateListener {
    private static final int MAX_COUNT = 99;
    boolean mIsShowing;
    Paint mPaint;
    TextPaint mTextPaint;
    ValueAnimator mAnimator;
    /**
     * Current animated radius in pixels. It starts at zero, so no badge shows before the first
     * positive count.
     */
    float mRadius;
    float mFinalRadius;
    int mCount;
    private String mMaxString;
    private String mTextCount;

    public NotificationDrawable(Resources r, Bitmap bitmap) {
        super(r, bitmap);
        init(r);
    }

    private void init(Resources r) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(r.getColor(R.color.red));

        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(r.getDimensionPixelSize(R.dimen.recent_activity_bell_text_size));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mAnimator = ValueAnimator.ofFloat(0.0f);
        mAnimator.addUpdateListener(this);

        mMaxString = r.getString(R.string.recent_activity_bell_max_count);

        mFinalRadius = r.getDimensionPixelSize(R.dimen.recent_activity_bell_radius);
    }

    @Override
    public void start() {
        mAnimator.start();
    }

    @Override
    public void stop() {
        mAnimator.cancel();
    }

    @Override
    public boolean isRunning() {
        return mAnimator.isRunning();
    }

    public void setCount(int count) {
        // Negative counts become zero, and an unchanged count restarts nothing. Because mCount
        // starts at zero, a first setCount(0) does nothing.
        count = Math.max(count, 0);
        if (count != mCount) {
            mCount = count;
            if (mCount > MAX_COUNT) {
                mTextCount = mMaxString;
            } else {
                mTextCount = String.valueOf(count);
            }
            if (count <= 0) {
                // Starting from mRadius lets a change made mid-animation continue from the size
                // already on screen.
                mAnimator.setFloatValues(mRadius, 0.0f);
            } else {
                mAnimator.setFloatValues(mRadius, mFinalRadius);
            }
            start();
           
        }
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The center sits mFinalRadius in from the top and right edges, so a full-size badge
        // touches both edges.
        float centerX = getIntrinsicWidth() - mFinalRadius;
        float centerY = mFinalRadius;
        canvas.drawCircle(centerX, centerY, mRadius, mPaint);
        // Text shows only above 90% of the full radius. With a full radius of 20, that is anything
        // over 18.
        if (mTextCount != null && mRadius > 0.9 * mFinalRadius) {
            // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline.
            // For example, ascent -20 and descent 5 move it down by 7.5, which centers the glyphs
            // vertically.
            canvas.drawText(mTextCount, centerX, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        mRadius = (Float) animation.getAnimatedValue();
        invalidateSelf();
    }
}
