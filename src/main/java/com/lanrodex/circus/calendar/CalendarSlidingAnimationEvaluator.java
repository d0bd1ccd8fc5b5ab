/*
 * A float evaluator that drives a height animation and moves views with it on each frame. evaluate
 * interpolates linearly, adds the result to mMaxHeight, keeps it at least mMinimumHeight, and
 * passes that height with a layout runnable to the observer. The runnable moves each registered
 * view so its bottom follows the new height, then asks the parent of the last non-null view to lay
 * out again. If the weakly held observer has been collected, the runnable runs at once.
 */
package com.lanrodex.circus.calendar;

import android.animation.FloatEvaluator;
import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CalendarSlidingAnimationEvaluator extends FloatEvaluator {

	private static final String TAG = CalendarSlidingAnimationEvaluator.class.getSimpleName();

	protected WeakReference<CalendarViewFragment.FragmentHeightAnimationObserver> mAnimationObserverReference;

	protected int mMinimumHeight;

	protected int mMaxHeight;

	protected List<CalendarAnimationData> mViewsToAnimate;

	public CalendarSlidingAnimationEvaluator(CalendarViewFragment.FragmentHeightAnimationObserver observer, int minimumHeight, int maxHeight) {
		super();
		mAnimationObserverReference = new WeakReference<CalendarViewFragment.FragmentHeightAnimationObserver>(observer);
		mMinimumHeight = minimumHeight;
		mMaxHeight = maxHeight;
		mViewsToAnimate = new ArrayList<>();
	}

	public CalendarSlidingAnimationEvaluator addAnimationData(CalendarAnimationData data) {
		mViewsToAnimate.add(data);
		return this;
	}

	@Override
	public Float evaluate(float fraction, final Number startValue, final Number endValue) {
		// Example: start 0, end -400, fraction 0.25 gives -100; with max 1000 and minimum 300,
		// calculatedHeight is 900 and containerHeight is 900.
		final Float value = startValue.floatValue() + (endValue.floatValue() - startValue.floatValue()) * fraction;
		final float calculatedHeight = mMaxHeight + value;
		final float containerHeight = Math.max(mMinimumHeight, calculatedHeight);

		final Runnable layoutAction = new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				ViewGroup parentGroup = null;
				for (CalendarAnimationData data : mViewsToAnimate) {
					View animatedView = data.animate(value, calculatedHeight, endValue.floatValue());
					if(animatedView != null) { //set the parent group to this
						// Each live view replaces parentGroup, so only the last one's parent gets
						// requestLayout.
						parentGroup = (ViewGroup) animatedView.getParent();
					}
				}
				if(parentGroup != null) {
					parentGroup.requestLayout();
				}
			}
		};

		CalendarViewFragment.FragmentHeightAnimationObserver observer = mAnimationObserverReference.get();
		if (observer == null) {
			layoutAction.run();
		} else {
			observer.onHeightChange(containerHeight, layoutAction);
		}

		return value;
	}

	static class CalendarAnimationData {

		/**
		 * Marks "no fixed end offset": the view keeps the final animated value as its translation.
		 */
		protected static final int NO_SPECIAL_END_TRANSLATION = Integer.MAX_VALUE;

		protected WeakReference<View> mViewToTranslateReference;

		protected int mViewHeight;
		protected int mBottomOffset;

		protected int mEndTranslationY;

		public CalendarAnimationData(View viewToTranslate) {
			mViewToTranslateReference = new WeakReference<View>(viewToTranslate);
			// The height is read now, so the view must already be laid out; the view also switches
			// to a hardware layer.
			mViewHeight = viewToTranslate.getHeight();
			viewToTranslate.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			mBottomOffset = 0;

			//at the end of the animation, set the view's y-translation to the final animated value
			mEndTranslationY = NO_SPECIAL_END_TRANSLATION;
		}

		/**
		 * Takes the height and offset from the caller and leaves the layer type unchanged.
		 */
		public CalendarAnimationData(View viewToTranslate, int bottomOffset, int viewHeight, int endTranslation) {
			mViewToTranslateReference = new WeakReference<View>(viewToTranslate);
			mViewHeight = viewHeight;
			mBottomOffset = bottomOffset;
			mEndTranslationY = endTranslation;
		}

		public View animate(float value, float calculatedHeight, float endValue) {
			View viewToTranslate = mViewToTranslateReference.get();
			if(viewToTranslate == null) {
				viewToTranslate = null;
			} else {
				if(value == endValue) {
					if(mEndTranslationY == NO_SPECIAL_END_TRANSLATION) {
						// set the view to sit at the final animated value
						viewToTranslate.setTranslationY(value);
					} else {
						viewToTranslate.setTranslationY(mEndTranslationY);
					}
				} else {
					// Puts the view's bottom at calculatedHeight - mBottomOffset: with 900, height
					// 100, offset 20 and top 500, translationY is 280 and the view ends 880 px
					// down.
					viewToTranslate.setTranslationY((calculatedHeight - mViewHeight - mBottomOffset) - viewToTranslate.getTop());
				}
			}
			// Returns null when the view has been collected, so evaluate skips it for the parent
			// layout.
			return viewToTranslate;
		}

		public CalendarAnimationData setEndTranslationY(int endTranslationY) {
			mEndTranslationY = endTranslationY;
			return this;
		}
	}
}
