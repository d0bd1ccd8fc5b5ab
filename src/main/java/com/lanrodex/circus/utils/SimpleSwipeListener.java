/*
 * Turns fling gestures from a GestureDetector into left and right swipe callbacks, which
 * subclasses implement. The nested touch listener feeds a view's touch events into a detector
 * built around such a listener. The distance and velocity limits are read from the system
 * ViewConfiguration in the constructor and kept in static fields. Each new instance therefore
 * overwrites the limits for every other instance.
 */
package com.lanrodex.circus.utils;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Convenience class for listening for swipe motions.
 */
public abstract class SimpleSwipeListener extends GestureDetector.SimpleOnGestureListener {

    private static final String TAG = SimpleSwipeListener.class.getSimpleName();

    /**
     * Static, so the last constructed listener's screen density sets the limits for all swipe
     * listeners.
     */
    protected static int mMinimumSwipeDistance;

    protected static int mMinimumSwipeVelocity;

    protected static int mMaximumSwipeVelocity;

    protected static int mMaximumOffPath;

    public SimpleSwipeListener(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // The paging touch slop is the least horizontal travel, in pixels, that counts as a swipe.
        mMinimumSwipeDistance = configuration.getScaledPagingTouchSlop();
        mMinimumSwipeVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumSwipeVelocity = configuration.getScaledMaximumFlingVelocity();

        // Allow some vertical deviation
        mMaximumOffPath = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // A fling that drifts vertically by more than the touch slop is ignored. With a slop
            // of 16 px, a 20 px vertical drift rejects it.
            if (Math.abs(e1.getY() - e2.getY()) > mMaximumOffPath) { return false; }

            // Only horizontal speed inside the system fling range counts. The vertical velocity is
            // never checked.
            if (Math.abs(velocityX) < mMinimumSwipeVelocity || Math.abs(velocityX) > mMaximumSwipeVelocity) { return false; }

            // Right to left
            if (e1.getX() - e2.getX() > mMinimumSwipeDistance){
                // The finger moved toward smaller x, so the content was pushed left.
                onSwipeLeft();
            }
            // Left to right
            else if  (e2.getX() - e1.getX() > mMinimumSwipeDistance) {
                onSwipeRight();
            }

        } catch (Exception e) {
            // Any exception while reading the events is logged at debug level, and the fling is
            // treated as unhandled.
            Log.d(TAG, "Could not calculate swipe from gesture", e);
        }
        // Returns false even after a callback fires, so the detector always reports the fling as
        // not consumed.
        return false;
    }

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();
    
    /**
     * Convenience class for adding a swipe-gesture to a view.
     */
    public static class SimpleSwipeOnTouchListener implements View.OnTouchListener {

        protected GestureDetector mDetector;

        protected SimpleSwipeListener mSwipeListener;
        
        /**
         * Creates a new swipe-gesture listener for a view.
         */
        public SimpleSwipeOnTouchListener(Context context, SimpleSwipeListener swipeListener) {

            // With a null listener no detector is made, and onTouch then returns false for every
            // event.
            if (swipeListener != null) {
                mDetector = new GestureDetector(context, swipeListener);
            }

            mSwipeListener = swipeListener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mDetector != null ? mDetector.onTouchEvent(event) : false;
        }
    }
}
