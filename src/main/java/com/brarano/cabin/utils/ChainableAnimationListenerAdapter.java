/*
 * Animation listener that, when an animation ends, first runs a subclass hook and then an optional
 * follow-up Runnable, so one animation's end can start the next step.
 */
package com.brarano.cabin.utils;

import android.view.animation.Animation;

import com.brarano.cabin.tasks.listview.AnimationListenerAdapter;

public class ChainableAnimationListenerAdapter extends AnimationListenerAdapter {
    private static final String TAG = ChainableAnimationListenerAdapter.class.getSimpleName();
    protected Runnable mChainedAction;

    /**
     * Final, so subclasses override onCurrentAnimationEnd instead; the hook always runs before the
     * chained action.
     */
    @Override
    public final void onAnimationEnd(Animation animation) {
        onCurrentAnimationEnd(animation);
        if (mChainedAction != null) {
            mChainedAction.run();
        }
    }

    public void setChainedAction(Runnable chainedAction) {
        mChainedAction = chainedAction;
    }

    protected void onCurrentAnimationEnd(Animation animation) {

    }
}
