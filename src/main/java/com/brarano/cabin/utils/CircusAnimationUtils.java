package com.brarano.cabin.utils;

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

import com.brarano.cabin.Constants;
import com.brarano.cabin.tasks.listview.AnimationListenerAdapter;
import com.brarano.utils.BuildUtils;

/**
 * A series of methods to simplify common animations
 */
public class CircusAnimationUtils {
    private static final String TAG = CircusAnimationUtils.class.getSimpleName();

    protected static final int VIEW_FADE_ANIMATION_DURATION = 500 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;

    public static final String PROPERTY_BACKGROUND_COLOR = "backgroundColor";

    /**
     * Fades out a View while fading in another view.
     *
     * @param toFadeOut the view to hide
     * @param toFadeIn the view to show
     * @param useInvisible whether the hidden view becomes INVISIBLE instead of GONE
     */
    @TargetApi(13)
    public static void fadeInOutViews(final View toFadeOut, final View toFadeIn,
                                      final boolean useInvisible) {
        // An already visible toFadeIn with a hidden toFadeOut is left untouched, so repeat calls
        // do not restart the fade.
        if (toFadeIn.getVisibility() == View.VISIBLE
                && (toFadeOut.getVisibility() == View.GONE || toFadeOut.getVisibility() == View.INVISIBLE)) {
            // The views are already in their target state
        } else {
            // View property animations and setAlpha need API 13 here; older devices just switch
            // visibility with no fade.
            if (Build.VERSION.SDK_INT >= 13) {
                final int shortAnimTime = VIEW_FADE_ANIMATION_DURATION;

                if (toFadeIn.getVisibility() != View.VISIBLE) {
                    toFadeIn.setVisibility(View.VISIBLE);
                }

                // Alpha is reset to 0 before animating so a view that was already visible still
                // fades in from transparent.
                toFadeIn.setAlpha(0f);
                toFadeIn.animate().setDuration(shortAnimTime).alpha(1f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toFadeIn.setVisibility(View.VISIBLE);
                    }
                });

                // toFadeOut must be visible for the fade out to show; a GONE view would skip
                // straight to its end state.
                if (toFadeOut.getVisibility() != View.VISIBLE) {
                    toFadeOut.setVisibility(View.VISIBLE);
                }

                toFadeOut.setAlpha(1f);
                toFadeOut.animate().setDuration(shortAnimTime).alpha(0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (useInvisible) {
                            toFadeOut.setVisibility(View.INVISIBLE);
                        } else {
                            toFadeOut.setVisibility(View.GONE);
                        }
                        // Alpha goes back to 1 after hiding so the view is fully opaque the next
                        // time it is shown by other code.
                        toFadeOut.setAlpha(1f);
                    }
                });
            } else {
                if (useInvisible) {
                    toFadeOut.setVisibility(View.INVISIBLE);
                } else {
                    toFadeOut.setVisibility(View.GONE);
                }
                toFadeIn.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void fadeInOutViews(final View toFadeOut, final View toFadeIn) {
        fadeInOutViews(toFadeOut, toFadeIn, false);
    }

    /**
     * Creates a translation animation that moves the given view in from the right of the screen
     * to its current location. The view's visibility is set to VISIBLE when the animation starts.
     *
     * @param view the view to translate
     * @param duration the duration of the animation in milliseconds
     */
    public static void runSimpleSlideInFromRight(final View view, int duration) {
        TranslateAnimation animation;
        // Starts one measured width to the right of the view's place, so the view must have been
        // measured or it will not move.
        animation = new TranslateAnimation(
                view.getMeasuredWidth(), 0,
                0, 0
        );
        animation.setInterpolator(new AccelerateInterpolator());

        animation.setDuration(duration);
        animation.setAnimationListener(new AnimationListenerAdapter() {
            @Override public void onAnimationStart(Animation animation) {
                // Shown only when the animation starts, so a hidden view does not flash at its
                // final place before sliding.
                view.setVisibility(View.VISIBLE);
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Creates a translation animation that moves the view from its current location, out of the
     * screen to the right. To conclude, the view will have visiblity set to GONE.
     *
     * @param view the view to translate
     * @param duration the duration of the animation in milliseconds
     */
    public static void runSimpleSlideOutToRight(final View view, int duration) {
        TranslateAnimation animation;
        // Uses the measured width as its distance; an unmeasured view has width 0 and just
        // disappears at the end.
        animation = new TranslateAnimation(
                0, view.getMeasuredWidth(),
                0, 0
        );
        animation.setInterpolator(new AccelerateInterpolator());

        animation.setDuration(duration);
        animation.setAnimationListener(new AnimationListenerAdapter() {
            @Override public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animation);
    }

    @SuppressLint("NewApi")
    public static ObjectAnimator fadeColor(View v, String property, long duration, int from, int to) {
    ObjectAnimator fadeAnimator = null;
        if (BuildUtils.isHoneycombMR1OrGreater()) {
            fadeAnimator = ObjectAnimator.ofObject(v, property, new ArgbEvaluator(), from, to);
            fadeAnimator.setDuration(duration);
            fadeAnimator.start();
        }
        return fadeAnimator;
    }

    @TargetApi(11)
    public static void setAnimatorEndAction(Animator a, final Runnable endAction) {
        // A null action adds no listener. Listeners are added, so repeated calls stack their
        // actions.
        if (endAction != null) {
            a.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    endAction.run();
                }
            });
        }
    }

    public static void setAnimationEndAction(Animation a, final Runnable endAction) {
        if (endAction != null) {
            // Unlike the Animator version, this replaces any listener already set on the
            // Animation, including chained adapters.
            a.setAnimationListener(new AnimationListenerAdapter() {
                @Override public void onAnimationEnd(Animation animation) {
                    endAction.run();
                }
            });
        }
    }
}
