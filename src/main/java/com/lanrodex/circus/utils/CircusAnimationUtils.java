package com.lanrodex.circus.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.lanrodex.circus.Constants;
import com.lanrodex.circus.tasks.listview.AnimationListenerAdapter;

/**
 * Utilities related to animations.
 *
 */
public class CircusAnimationUtils {
    private static final String TAG = CircusAnimationUtils.class.getSimpleName();

    public static final String PROPERTY_BACKGROUND_COLOR = "backgroundColor";

    protected static final int VIEW_FADE_ANIMATION_DURATION = 500 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;

    /**
     * Fades the given view in and out (without removing from the view hierarchy).
     *
     * @param toFadeOut The {@linkplain View} which will fade out
     * @param toFadeIn The {@linkplain View} which will fade in
     */
    @TargetApi(13)
    public static void fadeInOutViews(final View toFadeOut, final View toFadeIn) {
        // Does nothing when toFadeIn is already visible and toFadeOut already hidden, avoiding a
        // needless restart.
        if (toFadeIn.getVisibility() != View.VISIBLE
                || (toFadeOut.getVisibility() != View.GONE && toFadeOut.getVisibility() != View.INVISIBLE)) {
            // View.animate() with alpha needs the newer API; older devices just swap visibility
            // with no animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int animationDuration = VIEW_FADE_ANIMATION_DURATION;

                if (toFadeIn.getVisibility() != View.VISIBLE) {
                    // The view must be visible before its alpha animation can be seen; alpha 0
                    // below hides it until the fade starts.
                    toFadeIn.setVisibility(View.VISIBLE);
                }

                toFadeIn.setAlpha(0.0f);
                toFadeIn.animate().setDuration(animationDuration).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toFadeIn.setVisibility(View.VISIBLE);
                    }
                });

                if (toFadeOut.getVisibility() != View.VISIBLE) {
                    // toFadeOut is briefly forced visible at full alpha so it fades from opaque
                    // even if it was hidden.
                    toFadeOut.setVisibility(View.VISIBLE);
                }

                toFadeOut.setAlpha(1.0f);
                toFadeOut.animate().setDuration(animationDuration).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE rather than INVISIBLE, so the faded-out view stops taking layout
                        // space.
                        toFadeOut.setVisibility(View.GONE);
                    }
                });
            } else {
                toFadeOut.setVisibility(View.GONE);
                toFadeIn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does a simple animation of the given <code>view</code> sliding in from the right.
     *
     * @param view The {@linkplain View} to slide.
     * @param duration The length of the animation.
     */
    public static void runSimpleSlideInFromRight(final View view, int duration) {
        // Starts offset by the measured width, so a view not yet measured (width 0) will not
        // visibly slide.
        TranslateAnimation translation = new TranslateAnimation(view.getMeasuredWidth(), 0, 0, 0);
        translation.setInterpolator(new AccelerateInterpolator());
        translation.setDuration(duration);
        translation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible on start, so the view may be hidden before the call and still
                // appear sliding in.
                view.setVisibility(View.VISIBLE);
            }
        });
        view.startAnimation(translation);
    }

    /**
     * Does a simple animation of the given <code>view</code> sliding out to the right.
     *
     * @param view The {@linkplain View} to slide.
     * @param duration The length of the animation.
     */
    public static void runSimpleSlideOutToRight(final View view, int duration) {
        TranslateAnimation translation = new TranslateAnimation(0, view.getMeasuredWidth(), 0, 0);
        translation.setInterpolator(new AccelerateInterpolator());
        translation.setDuration(duration);
        translation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden only at the end; the translation alone does not change layout position.
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(translation);
    }

    /**
     * Does a simple animation of the given <code>view</code> fading from one color to another.
     *
     * @param targetView The {@linkplain View} to fade.
     * @param propertyName The property to fade.
     * @param duration The animation period.
     * @param fromColor The (ARGB) color from which the {@code view} will fade.
     * @param toColor The (ARGB) color to which the {@code view} will fade.
     *
     * @return The applied {@linkplain ObjectAnimator}, or null on older Android versions.
     */
    @SuppressLint("NewApi")
    public static ObjectAnimator fadeColor(View targetView, String propertyName, long duration, int fromColor, int toColor) {
        ObjectAnimator colorFadeAnimation = null;

        // Only animated on Honeycomb MR1 or later.
        if (BuildUtils.isHoneycombMR1OrGreater()) {
            // ArgbEvaluator interpolates each channel, so the integers are treated as ARGB colors
            // rather than plain numbers.
            colorFadeAnimation = ObjectAnimator.ofObject(targetView, propertyName, new ArgbEvaluator(), fromColor, toColor);
            colorFadeAnimation.setDuration(duration);
            colorFadeAnimation.start();
        }

        return colorFadeAnimation;
    }

    /**
     * Adds a {@linkplain AnimatorListenerAdapter} to call {@linkplain Runnable#run()} on animation end.
     *
     * @param animator The {@linkplain Animator} to add an end listener to.
     * @param endAction the {@linkplain Runnable} to execute at the end of the animation.
     */
    @TargetApi(11)
    public static void setAnimatorEndAction(final Animator animator, final Runnable endAction) {
        // addListener keeps existing listeners; a null action adds nothing.
        if (endAction != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    endAction.run();
                }
            });
        }
    }

    /**
     * Sets an animation listener to call {@linkplain Runnable#run()} on animation end.
     *
     * @param animation The {@linkplain Animation} to set an end listener on.  Any listener previously
     * set on this animation is replaced.
     * @param endAction the {@linkplain Runnable} to execute at the end of the animation.
     */
    public static void setAnimationEndAction(final Animation animation, final Runnable endAction) {
        if (endAction != null) {
            // setAnimationListener replaces any earlier listener, including one from
            // setChainedAction-style adapters.
            animation.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation anim) {
                    endAction.run();
                }
            });
        }
    }
}
