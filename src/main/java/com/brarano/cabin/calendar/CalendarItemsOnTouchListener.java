package com.brarano.cabin.calendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.brarano.cabin.Constants;
import com.brarano.cabin.slide_expandable_list_view.SlideExpandableListAdapter;
import com.brarano.cabin.tasks.listview.AnimationListenerAdapter;
import com.brarano.cabin.tasks.listview.ListSwipeTouchListener;
import com.brarano.cabin.tasks.listview.StableArrayAdapter;
import com.brarano.cabin.utils.SimpleSwipeListener;
import com.brarano.utils.BuildUtils;

import java.util.HashMap;

/**
 * Swipe listener for a list of calendar items: the whole ListView is dragged horizontally, and a
 * swipe past a third of its width calls the SimpleSwipeListener's left or right callback. A
 * vertical drag past the touch slop is left to the parent as a scroll.
 */
public class CalendarItemsOnTouchListener  extends SimpleSwipeListener.SimpleSwipeOnTouchListener  {

    private static final String TAG = CalendarItemsOnTouchListener.class.getSimpleName();
    protected static final float SWIPE_DETECTION_RATIO = 3.0f;
    protected static final int SWIPE_LIMIT_RATIO = 3;
    protected static final float SWIPE_OVERSHOOT_TENSION = 2.0f;
    protected static final float TITLE_VIEW_TENSION = 0.3f;
    protected static final int SWIPE_DURATION =  500 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;
    protected ListSwipeTouchListener.SwipeDirection mSwipeDirection = ListSwipeTouchListener.SwipeDirection.None;

    protected float mDownX;
    protected float mDownY;
    protected ListView mListView;
    protected int mSwipeSlop;
    protected ViewPropertyAnimator mTitleViewAnimator;
    protected boolean mIsScrollingY;

    protected ListSwipeTouchListener.OnAnimationCompleteListener mOnAnimationCompleteListener;

    protected View mTitleView;
    protected boolean mAnimating;
    protected StableArrayAdapter<CalendarData> mAdapter;
    HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
    // Fix for pre-honeycomb
    protected float mCurrentX = 0;
    protected float mCurrentAlpha = 1;


    public CalendarItemsOnTouchListener(Context context, SimpleSwipeListener listener,
                                 ListView viewToMove, View titleView) {

        // Use the Simple Swipe Listener
        super(context, listener);

        mListView = viewToMove;
        mTitleView = titleView;
        mAnimating = false;
        mListView.setPressed(false);
        mSwipeSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mIsScrollingY = false;
    }


    public boolean isAnimating() {
        return mAnimating;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(final View v, android.view.MotionEvent event) {
        boolean onSuper = super.onTouch(v, event);
        if (onSuper) {
            return true;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {

                // If we're already animating, return true an don't process anything
                if (mAnimating) {
                    return true;
                }

                // Set this item to be the list view, and keep a reference to the down location.
                // * Without this, the background color is not set when touched.
                mListView.setPressed(true);
                mDownX = event.getX();
                mDownY = event.getY();
                return false;
            }

            case MotionEvent.ACTION_UP: {

                // Check to see if are already animating. If so, return true but don't process any more events.
                if (mAnimating) {
                    return true;
                }

                // Once the gesture is a vertical scroll, it stays one until the finger lifts.
                // Returning false lets the ListView scroll normally.
                if (mIsScrollingY) {
                    mIsScrollingY = false;
                    return false; // lets parent get the whole gesture
                }

                // Checks for a swipe
                if (mSwipeDirection != ListSwipeTouchListener.SwipeDirection.None) {

                    // Swipe took place. Animate the item off the screen or snap it back into place.
                    float x = event.getX();
                    if (BuildUtils.isPostGingerbread()) {
                        x += mListView.getTranslationX();
                    }

                    // x already includes the view's translation, so deltaX is the distance from
                    // the original down point and not from the moved view.
                    float deltaX = x - mDownX;
                    float deltaXAbs = Math.abs(deltaX);
                    float fractionCovered;
                    float endX;
                    boolean performAction;
                    // For a 900px wide list, more than 300px counts as a completed swipe and the
                    // list animates fully off screen. A shorter drag snaps back to 0.
                    if (hasExceededSwipeThreshold(deltaXAbs, mListView.getWidth())) {
                        fractionCovered = deltaXAbs / mListView.getWidth();
                        performAction = true;
                        if (mSwipeDirection == ListSwipeTouchListener.SwipeDirection.Right) {
                            endX = mListView.getWidth();
                        } else {
                            endX = mListView.getWidth() * -1;
                        }
                    } else {
                        // For a snap back the remaining distance is the part already dragged.
                        // fractionCovered is inverted so that a short drag gets a short return
                        // animation.
                        fractionCovered = 1 - (deltaXAbs / mListView.getWidth());
                        performAction = false;
                        endX = 0;
                    }

                    // Estimate the duration of the remainder of the animation
                    long duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);

                    final boolean finalPerformAction = performAction;
                    animateSwipe(mListView, finalPerformAction, endX, 1, duration, null, new Runnable() {
                        @Override
                        public void run() {

                            // Set the direction to a local variable so we can reset it back to none.
                            ListSwipeTouchListener.SwipeDirection direction = mSwipeDirection;
                            cleanup();

                            // Notify the listener that the swipe is complete
                            if (finalPerformAction) {
                                if (direction == ListSwipeTouchListener.SwipeDirection.Left) {
                                    if (mSwipeListener != null) {
                                        mSwipeListener.onSwipeLeft();
                                    }
                                } else if (direction == ListSwipeTouchListener.SwipeDirection.Right) {
                                    if (mSwipeListener != null) {
                                        mSwipeListener.onSwipeRight();
                                    }
                                }
                            } else {

                                // Notify the adapter that we're done animating
                                if (mListView.getAdapter() instanceof SlideExpandableListAdapter) {
                                    WrapperListAdapter firstWrapper = (WrapperListAdapter) ((SlideExpandableListAdapter) mListView.getAdapter()).getWrappedAdapter();
                                    if (firstWrapper.getWrappedAdapter() instanceof BaseAdapter) {
                                        ((BaseAdapter) firstWrapper.getWrappedAdapter()).notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    });
                } else {

                    // Click
                    v.performClick();
                    mListView.setPressed(false);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // If we're already animating, return true an don't process anything
                if (mAnimating) {
                    return true;
                }

                float x = event.getX();
                float y = event.getY();
                if (mIsScrollingY) {
                    return false;
                }

                // A vertical movement before any swipe means the user is scrolling the list
                if (mSwipeDirection == ListSwipeTouchListener.SwipeDirection.None) {
                    // This check applies only before a horizontal direction is locked in, so
                    // vertical jitter during a swipe does not cancel it.
                    if (Math.abs(y - mDownY) > mSwipeSlop) {
                        mIsScrollingY = true;
                        return false;
                    }
                }

                // If not animating, check to see if the user has beguin swiping left or right
                if (BuildUtils.isPostGingerbread()) {
                    x += mListView.getTranslationX();
                }
                float deltaX = x - mDownX;
                float deltaXAbs = Math.abs(deltaX);
                // The direction is fixed once, on the first move past the slop, and is not changed
                // by later reversals in the same gesture.
                if (mSwipeDirection == ListSwipeTouchListener.SwipeDirection.None && deltaXAbs > mSwipeSlop) {
                    if (deltaX > 0) {
                        mSwipeDirection = ListSwipeTouchListener.SwipeDirection.Right;
                    } else {
                        mSwipeDirection = ListSwipeTouchListener.SwipeDirection.Left;
                    }
                }

                // If the user has started swiping, move the item with thier finger.
                if (mSwipeDirection != ListSwipeTouchListener.SwipeDirection.None) {
                    setSwipePosition(mListView, deltaX);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {

                // If we're already animating, the running animation finishes the cleanup
                if (mAnimating) {
                    return true;
                }

                // The gesture ended without an up event, so the scroll state is reset and any
                // partial swipe snaps back into place.
                mIsScrollingY = false;
                if (mSwipeDirection != ListSwipeTouchListener.SwipeDirection.None) {
                    animateSwipe(mListView, false, 0, 1, SWIPE_DURATION, null, null);
                } else {
                    mListView.setPressed(false);
                }
                return false;
            }

            default:
                return false;
        }

        // Consumed DOWN events return false earlier, so only UP and MOVE reach here and are
        // consumed.
        return true;
    }

    /**
     * Determines if the user has exceeded thier threshold for swiping.
     */
    protected boolean hasExceededSwipeThreshold(float swipedDistance, int viewWidth) {
        // The ratio is a float, so the width is divided without integer truncation.
        return swipedDistance > viewWidth / SWIPE_DETECTION_RATIO;
    }

    /**
     * Animate the view to swipe off or back into place. Runs the end action when the animation completes.
     */
    @SuppressLint("NewApi")
    protected void animateSwipe(final View view, final boolean completeSwipe,
                                float endX, float endAlpha, long duration, Interpolator interpolator,
                                final Runnable finalEndAction) {
        // Disabling the list and setting mAnimating blocks new touches until cleanup() runs. If
        // the end action never fires, the list stays disabled.
        mAnimating = true;
        mListView.setEnabled(false);
        if (interpolator == null) {
            interpolator = new OvershootInterpolator(SWIPE_OVERSHOOT_TENSION);
        }

        // Create the runnable that should be ran at the end of the animation.
        // Handles calling the provided finalEndAction
        final Runnable endAction = new Runnable() {
            @Override
            public void run() {

                // Property values are reset at the end so the next swipe starts from an
                // untranslated, opaque view.
                if (BuildUtils.isPostGingerbread()) {
                    view.setAlpha(1);
                    view.setTranslationX(0);
                }
                view.setPressed(false);

                // If this provides the final end action, we'll run it.
                if (finalEndAction != null) {
                   finalEndAction.run();
                } else {

                    // Otherwise, we'll run the default cleanup.
                    cleanup();
                }
            }
        };

        // Use the property animators if we can, fallback to a translation animator.
        if (BuildUtils.isPostGingerbread()) {

            // Set the animation properties
            view.animate().setDuration(duration).alpha(endAlpha).translationX(endX)
                    .setInterpolator(interpolator).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    endAction.run();
                }
            });

            // If the title view is set, lets animate it to let the user know that they just completed the swipe
            if (mTitleView != null) {
                // Any earlier title animation is cancelled so that two listeners do not both reset
                // the title mid-flight.
                if (mTitleViewAnimator != null) {
                    mTitleViewAnimator.cancel();
                }

                // Fade the title out if the swipe is completed, keep it visible otherwise.
                mTitleViewAnimator = mTitleView.animate().setDuration(duration)
                        .translationX((int) (endX * TITLE_VIEW_TENSION))
                        .alpha(completeSwipe ? 0 : 1)
                        .setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mTitleViewAnimator = null;
                                mTitleView.setAlpha(1);
                                mTitleView.setTranslationX(0);
                            }
                        });
            }
        } else {
            // Before Honeycomb, view animations do not move the view itself, so the animation
            // starts from the last position recorded in mCurrentX.
            TranslateAnimation swipeAnim = new TranslateAnimation(mCurrentX, endX, 0, 0);
            AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, endAlpha);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(swipeAnim);
            set.addAnimation(alphaAnim);
            set.setDuration(duration);
            set.setInterpolator(interpolator);
            view.startAnimation(set);
            // The listener is attached after startAnimation. This works because the end callback
            // comes on a later frame.
            set.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    endAction.run();
                }
            });
        }
    }

    /**
     * Cleans up the animation from what it initially was before moving.
     */
    protected void cleanup() {
        mSwipeDirection = ListSwipeTouchListener.SwipeDirection.None;
        mListView.setEnabled(true);
        mAnimating = false;
        mListView.setPressed(false);
        if (mOnAnimationCompleteListener != null) {
            mOnAnimationCompleteListener.onAnimationComplete();
        }
    }

    /**
     * Sets the position of the item based on the users swiping.
     */
    @SuppressLint("NewApi")
    protected void setSwipePosition(View view, float deltaX) {

        // Use the property animators if we can, fallback to a translation animator.
        if (BuildUtils.isPostGingerbread()) {
            view.setTranslationX(deltaX);


            // Move the title view with the swipe location too.
            if (mTitleView != null) {
                mTitleView.setTranslationX((int) (deltaX * TITLE_VIEW_TENSION));
            }
        } else {
            // A zero-length translation with fill-after holds the view at deltaX, and mCurrentX
            // records it for animateSwipe's start point.
            TranslateAnimation swipeAnim = new TranslateAnimation(deltaX, deltaX, 0, 0);
            mCurrentX = deltaX;
            AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, mCurrentAlpha);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(swipeAnim);
            set.addAnimation(alphaAnim);
            set.setFillAfter(true);
            set.setFillEnabled(true);
            view.startAnimation(set);
        }
    }

    /**
     * Removes the item of the given view from the adapter (optionally re-inserting it at finalPosition)
     * and animates all other views in the ListView into their new places.
     * @param listview The list view we are animating. Containing the list we are modifying.
     * @param viewToRemove The view we are going to remove.
     * @param finalPosition The position to re-insert the item at, or a negative value to only remove it.
     * @param endAction Runs when the animation is complete.
     */
    protected void animateOtherViews(final ListView listview, final View viewToRemove, final int finalPosition, final Runnable endAction) {

        // Runs endAction right away so that callers always reach cleanup(), even for a detached
        // view.
        if (viewToRemove == null || viewToRemove.getParent() == null) {
            endAction.run();
            return;
        }

        // Prepare the animation
        final int removedHeight = viewToRemove.getHeight();
        // This uses mListView, but the loops below use the listview parameter. Callers pass the
        // same list.
        final int removedPosition = mListView.getPositionForView(viewToRemove);

        // Remember the current top of every other visible item.
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        for (int i = 0; i < listview.getChildCount(); ++i) {

            // Get the next view in the list view and get its original position
            View child = listview.getChildAt(i);
            int position = firstVisiblePosition + i;
            // mAdapter must be set through updateAdapter before this is called. Ids of -1 are
            // excluded from the top map.
            long itemId = mAdapter.getItemId(position);
            if (child != viewToRemove && itemId != -1) { // We don't want this view included in our calculations just yet
                mItemIdTopMap.put(itemId, child.getTop());
            }

        }

        // Remove the item from the adapter (and re-insert it if a final position was given)
        CalendarData obj = mAdapter.getItem(removedPosition);
        mAdapter.remove(mAdapter.getItem(removedPosition));
        if (finalPosition >= 0) {
            mAdapter.insert(obj, finalPosition);
        }

        // Register for the next layout traversal (the one which draws the final ListView items).
        final ViewTreeObserver observer = listview.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @SuppressLint("NewApi")
            @Override
            public boolean onPreDraw() {

                // Remove ourselves from the observer and calculate the new positions
                observer.removeOnPreDrawListener(this);
                boolean firstAnimation = true;
                    int firstVisiblePosition = listview.getFirstVisiblePosition();
                    for (int i = 0; i < listview.getChildCount(); ++i) {
                        final View child = listview.getChildAt(i);
                        int position = firstVisiblePosition + i;
                        // The re-inserted item is hidden at its new slot.
                        if (position == finalPosition) {
                            child.setVisibility(View.INVISIBLE);
                        }
                        long itemId = mAdapter.getItemId(position);
                        Integer startTop = mItemIdTopMap.get(itemId);
                        int top = child.getTop();

                        /**
                         * If this is a new item, it was above/below the removed item (bottom or top).
                         * We calculate the distance to offset it based on the index from the initial removed view.
                         */
                        if (startTop == null) {
                            int height = removedHeight + listview.getDividerHeight();
                            if (position <= removedPosition) {
                                height *= -1;
                            }

                            startTop = top + height;
                        }

                        int delta = startTop - top;
                        if (delta != 0) {
                            // Only the first moving child carries endAction, so it runs once. All
                            // moves share MOVE_DURATION and end together.
                            moveView(child, 0, 0, delta, 0, firstAnimation ? endAction : null);
                            firstAnimation = false;
                        }
                    }
                    // If nothing moved, endAction still runs here so that cleanup() is not
                    // skipped.
                    if (firstAnimation) {
                        endAction.run();
                    }
                    // The map is cleared so that stale tops do not leak into the next removal.
                    mItemIdTopMap.clear();

                return false;
            }
        });
    }

    /**
     * Move a view with animation.
     */
    @SuppressLint("NewApi")
    protected void moveView(final View view, float startX, float endX, float startY, float endY, Runnable endAction) {

        // Use the property animators if we can, fallback to a translation animator.
        if (BuildUtils.isPostGingerbread()) {
            if (startX != endX) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, new float[] {startX, endX});
                anim.setDuration(ListSwipeTouchListener.MOVE_DURATION);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.start();
                ListSwipeTouchListener.setAnimatorEndAction(anim, endAction);
                // When both axes move, endAction is attached only to the X animator so that it
                // runs once.
                endAction = null;
            }

            if (startY != endY) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[] {startY, endY});
                anim.setDuration(ListSwipeTouchListener.MOVE_DURATION);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.start();
                ListSwipeTouchListener.setAnimatorEndAction(anim, endAction);
            }
        } else {
            final Runnable finalEndAction = endAction;
            TranslateAnimation translator = new TranslateAnimation(startX, endX, startY, endY);
            translator.setDuration(ListSwipeTouchListener.MOVE_DURATION);
            translator.setInterpolator(new AccelerateInterpolator());
            view.startAnimation(translator);
            if (finalEndAction != null) {
                // getAnimation() returns the animation just started, so the listener attaches to
                // it.
                view.getAnimation().setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        finalEndAction.run();
                    }
                });
            }
        }
    }

    /**
     * Fades the row out, then collapses the other rows into its space and calls cleanup() at the
     * end.
     */
    @TargetApi(12)
    public void animateRemoveItem(final View view, int position) {
        final Runnable endAction = new Runnable() {
            @Override
            public void run() {
                view.setPressed(false);
                animateOtherViews(mListView, view, -1, new Runnable() {
                    @Override
                    public void run() {
                        cleanup();
                    }
                });
            }
        };


        long duration = ListSwipeTouchListener.SWIPE_DURATION;
        Interpolator interpolator = new AccelerateInterpolator();

        // Unlike animateSwipe, this does not disable the list. Only mAnimating blocks touches.
        mAnimating = true;

        // Use the property animators if we can, fallback to an alpha animation.
        if (BuildUtils.isPostGingerbread()) {

            // Set the animation properties
            view.animate().setDuration(duration).alpha(0).setInterpolator(interpolator).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Alpha is restored because list rows are recycled, and the removed row's view
                    // may be reused.
                    view.setAlpha(1);
                    endAction.run();
                }
            });
        } else {
            AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, 0);
            alphaAnim.setDuration(duration);
            alphaAnim.setInterpolator(interpolator);
            view.startAnimation(alphaAnim);
            alphaAnim.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    endAction.run();
                }
            });
        }
    }
    /**
     * This must be called before a removal animation, because animateOtherViews reads mAdapter. It
     * returns this so calls can be chained.
     */
    public CalendarItemsOnTouchListener updateAdapter(StableArrayAdapter<CalendarData> adapter) {
        mAdapter = adapter;
        return this;
    }

    public CalendarItemsOnTouchListener setOnAnimationCompleteListener(ListSwipeTouchListener.OnAnimationCompleteListener listener) {
        mOnAnimationCompleteListener = listener;
        return this;
    }
}
