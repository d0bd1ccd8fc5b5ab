package com.brarano.cabin.tasks.listview;

import android.view.animation.Animation;

/**
 * Animation listener whose callbacks do nothing; subclasses override only the ones they need.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {

    /**
     * These callbacks do nothing, so a subclass that overrides one need not call super.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
