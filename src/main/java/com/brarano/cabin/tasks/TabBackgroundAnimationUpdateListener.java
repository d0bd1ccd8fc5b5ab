/*
 * Resizes a tab's highlight background inside a RelativeLayout while a ValueAnimator runs. init()
 * drops the alignment rule on the moving edge, so the background stays anchored only on its sticky
 * side. onAnimationUpdate then sets the width every frame, and finalizeState aligns the moving
 * edge to the newly selected tab. The volatile cancel flag is only stored here, for callers to
 * check.
 */
package com.brarano.cabin.tasks;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Proxy class that handles the complex nature of moving around the position and width of the tab position
 * animation.
 */
@TargetApi(11)
public class TabBackgroundAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    /**
     * The edge that stays fixed while the width animates; Left frees the right edge and Right
     * frees the left edge.
     */
    public enum StickySide {
        Left,
        Right
    }

    private static final String TAG = TabBackgroundAnimationUpdateListener.class.getSimpleName();

    protected View mBackground;
    protected StickySide mSide;
    protected volatile boolean mIsCancelled;

    public TabBackgroundAnimationUpdateListener(View tabBackground, StickySide side)
    {
        mBackground = tabBackground;
        mSide = side;
    }

    /**
     * Init to snap to the correct sticky side.
     */
    public void init()
    {
        mIsCancelled = false;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mBackground.getLayoutParams();
        if (mSide == StickySide.Left) {
            // An anchor of 0 removes the rule, so only the sticky side's alignment remains.
            params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
        } else if (mSide == StickySide.Right) {
            params.addRule(RelativeLayout.ALIGN_LEFT, 0);
        }
        mBackground.setLayoutParams(params);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (null != mBackground) {
            // The animator must produce Integer values, as ValueAnimator.ofInt does; any other
            // type fails this cast.
            int val = (Integer) animation.getAnimatedValue();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mBackground.getLayoutParams();
            params.width = val;
            mBackground.setLayoutParams(params);
        }
    }

    /**
     * Once the animation is completed, needed to reattach ourself.
     */
    public void finalizeState(View newView)
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mBackground.getLayoutParams();
        if (mSide == StickySide.Left) {
            // Aligns the free edge with the new tab, so the layout keeps the width correct after
            // the animation ends.
            params.addRule(RelativeLayout.ALIGN_RIGHT, newView.getId());
        } else if (mSide == StickySide.Right) {
            params.addRule(RelativeLayout.ALIGN_LEFT, newView.getId());
        }
        mBackground.setLayoutParams(params);
        mBackground.requestLayout();
    }

    public boolean isCancelled()
    {
        return mIsCancelled;
    }

    public void cancel()
    {
        mIsCancelled = true;
    }
}
