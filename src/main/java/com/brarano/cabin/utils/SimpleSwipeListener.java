/*
 * Turns fling gestures into horizontal swipe callbacks. The GestureDetector built by the nested
 * touch listener feeds onFling, which drops flings that drift vertically or move too slowly or too
 * fast, then calls onSwipeLeft or onSwipeRight depending on direction. The thresholds come from
 * the platform ViewConfiguration and sit in static fields, so every instance uses the values set
 * by whichever listener was constructed last.
 */
package com.brarano.cabin.utils;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Listens for left and right swipes separately and will invoke appropriate abstract methods when
 * these are detected
 * 
 */
@Deprecated
public abstract class SimpleSwipeListener extends GestureDetector.SimpleOnGestureListener {
	private static final String TAG = SimpleSwipeListener.class.getSimpleName();
	protected static int mMaximumOffPath;
	protected static int mMinimumSwipeDistance;
	protected static int mMinimumSwipeVelocity;
	protected static int mMaximumSwipeVelocity;

	public SimpleSwipeListener(Context context) {
		final ViewConfiguration vc = ViewConfiguration.get(context);
		mMinimumSwipeDistance = vc.getScaledPagingTouchSlop();
		mMinimumSwipeVelocity = vc.getScaledMinimumFlingVelocity();
		mMaximumSwipeVelocity = vc.getScaledMaximumFlingVelocity();
		mMaximumOffPath = vc.getScaledTouchSlop();
	}

	/**
	 * Handle swipe to the left
	 */
	public abstract void onSwipeLeft();

	/**
	 * Handle swipe to the right
	 */
	public abstract void onSwipeRight();

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			// Vertical drift beyond the touch slop, or a horizontal speed outside the fling
			// velocity range, rejects the gesture before any direction test runs.
			if (Math.abs(e1.getY() - e2.getY()) > mMaximumOffPath
					|| Math.abs(velocityX) < mMinimumSwipeVelocity
					|| Math.abs(velocityX) > mMaximumSwipeVelocity) {
				return false;
			}

			// right to left swipe
			if (e1.getX() - e2.getX() > mMinimumSwipeDistance) {
				onSwipeLeft();
			}
			// left to right swipe
			else if (e2.getX() - e1.getX() > mMinimumSwipeDistance) {
				onSwipeRight();
			}
		} catch (Exception e) {
			// Any exception raised while reading the two events is logged at debug level and
			// swallowed, and the method still returns false.
			Log.d(TAG, "Could not calculate swipe from gesture", e);
		}
		// Every path returns false, so the detector is never told the fling was consumed.
		return false;
	}

	public static class SimpleSwipeOnTouchListener implements View.OnTouchListener {
		protected GestureDetector mDetector;
		protected SimpleSwipeListener mSwipeListener;

		public SimpleSwipeOnTouchListener(Context context, SimpleSwipeListener listener) {
			// With a null listener no detector is made, and onTouch then reports every event as
			// unhandled.
			if (listener != null) {
				mDetector = new GestureDetector(context, listener);
			}
			mSwipeListener = listener;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mDetector != null ? mDetector.onTouchEvent(event) : false;
		}
	}
}
