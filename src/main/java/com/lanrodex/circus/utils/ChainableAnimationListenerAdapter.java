package com.lanrodex.circus.utils;

import android.view.animation.Animation;

import com.lanrodex.circus.tasks.listview.AnimationListenerAdapter;

/**
 * A {@linkplain AnimationListenerAdapter} which supports:
 *  - Chaining actions after animation end.
 *  - Hooking in some logic whenever an animation ends.
 *
 */
public class ChainableAnimationListenerAdapter extends AnimationListenerAdapter {
    private static final String TAG = ChainableAnimationListenerAdapter.class.getSimpleName();

    protected Runnable mChainedAction;

    /**
     * Runs at the last line of {@linkplain #onAnimationEnd(Animation)}, if it is set.
     *
     * @param chainedAction The {@linkplain Runnable} to run after this animation's end.
     */
    public void setChainedAction(Runnable chainedAction) {
        mChainedAction = chainedAction;
    }

    /**
     * Called from onAnimationEnd of the current instance, before {@linkplain #mChainedAction}
     * (if not null) runs.
     *
     * Subclasses will naturally override this.
     *
     * @param animation The animation which reached its end.
     */
    protected void onCurrentAnimationEnd(Animation animation) {
        // Base implementation does nothing.
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Subclass hook always runs before the chained action, so the action sees any state it
        // set.
        onCurrentAnimationEnd(animation);

        // The action stays set after running and will run again if this listener is reused.
        if (mChainedAction != null) {
            mChainedAction.run();
        }
    }
}
