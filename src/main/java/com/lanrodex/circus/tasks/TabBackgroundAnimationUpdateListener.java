/*
 * Animates a tab highlight background by changing its width from a ValueAnimator while one edge
 * stays anchored. Callers call init before the animation, which clears the alignment rule on the
 * moving edge. Width updates then arrive through onAnimationUpdate, and finalizeState pins that
 * edge to the newly selected tab view.
 */
package com.lanrodex.circus.tasks;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabBackgroundAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private static final String TAG = TabBackgroundAnimationUpdateListener.class.getSimpleName();

    public enum StickySide {
        Left,
        Right,
    };

    protected View mBackground;
    protected StickySide mSide;
    /**
     * Set only by cancel and read only by isCancelled; it is volatile so a flag set on one thread
     * is seen on another.
     */
    protected volatile boolean mIsCancelled;
    public TabBackgroundAnimationUpdateListener(View tabBackground, StickySide side) {
        this.mBackground = tabBackground;
        this.mSide = side;
    }

    public void init() {
        mIsCancelled = false;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBackground.getLayoutParams();
        if (mSide == StickySide.Left) {
            // Passing 0 as the anchor clears the rule. With the left edge still aligned, width
            // changes then move only the right edge.
            params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
        } else if (mSide == StickySide.Right) {
            params.addRule(RelativeLayout.ALIGN_LEFT, 0);
        }
        mBackground.setLayoutParams(params);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (mBackground != null) {
            // Expects an int-valued animator such as ValueAnimator.ofInt; the animated value
            // becomes the background's width in pixels.
            int val = (Integer) animation.getAnimatedValue();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBackground.getLayoutParams();
            params.width = val;
            mBackground.setLayoutParams(params);
        }
    }

    public void finalizeState(View newView) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBackground.getLayoutParams();
        if (mSide == StickySide.Left) {
            params.addRule(RelativeLayout.ALIGN_RIGHT, newView.getId());
        } else if (mSide == StickySide.Right) {
            params.addRule(RelativeLayout.ALIGN_LEFT, newView.getId());
        }
        mBackground.setLayoutParams(params);
        mBackground.requestLayout();
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public void cancel() {
        mIsCancelled = true;
    }
}
