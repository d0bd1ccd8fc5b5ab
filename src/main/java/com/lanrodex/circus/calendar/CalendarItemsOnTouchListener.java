/*
 * Lets the user drag a ListView sideways, and animates rows out of it. Touch events the base swipe
 * listener does not consume reach onTouch, which records the down point and locks a direction once
 * horizontal travel passes the touch slop. It moves the list and title view with the finger and,
 * on release, either throws the list off-screen and reports a left or right swipe, or springs it
 * back. Vertical travel past the slop before a direction is chosen marks the gesture as a scroll
 * and leaves it to the list. mAnimating blocks every touch from animateSwipe or animateRemoveItem
 * until cleanup resets the swipe state and notifies the completion listener.
 */
package com.lanrodex.circus.calendar;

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

import com.lanrodex.circus.Constants;
import com.lanrodex.circus.tasks.listview.AnimationListenerAdapter;
import com.lanrodex.circus.tasks.listview.ListSwipeTouchListener;
import com.lanrodex.circus.tasks.listview.ListSwipeTouchListener.OnAnimationCompleteListener;
import com.lanrodex.circus.tasks.listview.ListSwipeTouchListener.SwipeDirection;
import com.lanrodex.circus.tasks.listview.StableArrayAdapter;
import com.lanrodex.circus.utils.BuildUtils;
import com.lanrodex.circus.utils.SimpleSwipeListener;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.util.HashMap;

public class CalendarItemsOnTouchListener extends SimpleSwipeListener.SimpleSwipeOnTouchListener {

	private static final String TAG = CalendarItemsOnTouchListener.class.getSimpleName();
	
	/**
	 * A swipe completes once it covers more than width / 3, for example more than 300 px on a 900
	 * px list.
	 */
	protected static final float SWIPE_DETECTION_RATIO = 3.0f;
	protected static final int SWIPE_LIMIT_RATIO = 3;
	/**
	 * Time for a full-width travel; each animation gets only the share for the distance it still
	 * has to cover.
	 */
	protected static final int SWIPE_DURATION = 500 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;
	protected static final float SWIPE_OVERSHOOT_TENSION = 2.0f;
	/**
	 * The title view moves 0.3 of the list's offset, so a 100 px drag shifts it 30 px.
	 */
	protected static final float TITLE_VIEW_TENSION = 0.3f;

	protected SwipeDirection mSwipeDirection = SwipeDirection.None;
	protected StableArrayAdapter<CalendarData> mAdapter;
	/**
	 * Row tops keyed by adapter item id, saved before the adapter changes and read and cleared in
	 * the next pre-draw pass.
	 */
	HashMap<Long, Integer> mItemIdTopMap = new HashMap<>();
	protected ViewPropertyAnimator mTitleViewAnimator;
	protected ListView mListView;
	protected View mTitleView;

	/**
	 * These are used only when BuildUtils.isPostGingerbread() is false: view animations do not
	 * move the view, so mCurrentX keeps the last drag offset as the start of the next animation.
	 */
	protected float mCurrentX = 0;
	protected float mCurrentAlpha = 1.0f; 

	// cached ViewConfiguration and system-wide constant values
	protected int mSwipeSlop;

	/**
	 * Set by animateSwipe and animateRemoveItem and cleared only by cleanup; while it is set,
	 * down, move, up and cancel events are consumed.
	 */
	protected boolean mAnimating;
	protected float mDownX;
	protected float mDownY;
	/**
	 * True from the moment a vertical drag passes the slop until the gesture's up or cancel.
	 */
	protected boolean mIsScrollingY;
	protected OnAnimationCompleteListener mOnAnimationCompleteListener;

	public CalendarItemsOnTouchListener(Context context, SimpleSwipeListener listener, ListView viewToMove, View titleView) {
		super(context, listener);

		mListView = viewToMove;
		mTitleView = titleView;
		mAnimating = false;
        viewToMove.setPressed(false);

		mSwipeSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mIsScrollingY = false;
	}

	public boolean isAnimating() {
		return mAnimating;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Events the base listener consumes stop here, so none of the drag state below sees them.
		boolean handled = super.onTouch(v, event);

		if (handled) {
			return true;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			if (mAnimating) {
				return true;
			}

            mListView.setPressed(true);
			mDownX = event.getX();
			mDownY = event.getY();
			// Returns false so the list still gets the down event for its own pressing, clicking
			// and scrolling.
			return false;
		case MotionEvent.ACTION_UP:
			if (mAnimating) {
				return true;
			}

			// A vertical scroll ended, so the flag is reset and the list handles the release.
			if (mIsScrollingY) {
				mIsScrollingY = false;
				return false;
			}

			final boolean performAction;
			if (mSwipeDirection != SwipeDirection.None) {
				float x = event.getX();
				// Touch coordinates are relative to the list, which the drag has already
				// translated; adding the translation keeps deltaX measured from where the finger
				// first went down.
				if (BuildUtils.isPostGingerbread()) {
					x += mListView.getTranslationX();
				}
				float deltaX = x - mDownX;
				float deltaXAbs = Math.abs(deltaX);
				float fractionCovered;
				float endX = 0.0f;

				if (hasExceededSwipeThreshold(deltaXAbs, mListView.getWidth())) {
					// Swipe far enough: complete the action
					performAction = true;
					// A completed swipe gets duration (1 - d/w) * 500; with w = 900 and d = 450
					// that is 250 ms for the remaining half.
					fractionCovered = deltaXAbs / mListView.getWidth();
					if (mSwipeDirection == SwipeDirection.Right) {
						endX = mListView.getWidth();
					} else {
						endX = -1 * mListView.getWidth();
					}
				} else {
					// Swipe not far enough: reverse the swipe
					performAction = false;
					// A reversed swipe gets (d/w) * 500 to travel back over the distance d; d =
					// 200 on w = 900 gives about 111 ms. endX stays 0.
					fractionCovered = 1 - (deltaXAbs / mListView.getWidth());
				}
				long duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);

				animateSwipe(mListView, performAction, endX, 1.0f, duration, null, new Runnable() {
					public void run() {
						// The direction is copied first because cleanup resets mSwipeDirection to
						// None before the listener is chosen.
						final SwipeDirection localSwipeDirection = mSwipeDirection;
						cleanup();
						if (performAction) {
							if (localSwipeDirection == SwipeDirection.Left && mSwipeListener != null) {
								mSwipeListener.onSwipeLeft();
							} else if (localSwipeDirection == SwipeDirection.Right && mSwipeListener != null) {
                                mSwipeListener.onSwipeRight();
							}
						} else {
							// we need to do this to get the current state of the items' expanded state

							if (mListView.getAdapter() instanceof SlideExpandableListAdapter) {
								// The adapter to notify sits two wrappers inside
								// SlideExpandableListAdapter, and is notified only if it is a
								// BaseAdapter.
								WrapperListAdapter firstWrapper = ((WrapperListAdapter) ((SlideExpandableListAdapter) (mListView.getAdapter()))
										.getWrappedAdapter());
								if(firstWrapper.getWrappedAdapter() instanceof BaseAdapter) {
									((BaseAdapter)(firstWrapper.getWrappedAdapter())).notifyDataSetChanged();
								}
							}
						}
					}
				});
			} else {
				// No direction was ever locked, so the release counts as a tap on the view.
				v.performClick();
                mListView.setPressed(false);
            }

			break;
		case MotionEvent.ACTION_MOVE:
			if (mAnimating) {
				return true;
			}

			float x = event.getX();
			float y = event.getY();
			if (mIsScrollingY) {
				return false;
			} else if (mSwipeDirection == SwipeDirection.None && Math.abs(y - mDownY) > mSwipeSlop) {
				mIsScrollingY = true;
				return false;
			}

			if (BuildUtils.isPostGingerbread()) {
				x += mListView.getTranslationX();
			}
			float deltaX = x - mDownX;
			float deltaXAbs = Math.abs(deltaX);

			// Only start swipes in one direction.
			if (mSwipeDirection == SwipeDirection.None && deltaXAbs > mSwipeSlop) {
				// The sign of deltaX when it first passes the slop fixes the direction for the
				// rest of the gesture, even if the finger later crosses back over the start point.
				if (deltaX > 0) {
					mSwipeDirection = SwipeDirection.Right;
				} else {
					mSwipeDirection = SwipeDirection.Left;
				}
			}
			
			if (mSwipeDirection != SwipeDirection.None) {
				setSwipePosition(mListView, deltaX);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mAnimating) {
				return true;
			}

			mIsScrollingY = false;
			if (mSwipeDirection != SwipeDirection.None) {
				// Spring back from wherever the list was left, as for a swipe that is not far enough.
				float offset = BuildUtils.isPostGingerbread() ? mListView.getTranslationX() : mCurrentX;
				// Springs back in time proportional to the remaining offset: 300 px on a 900 px
				// list takes about 166 ms.
				long cancelDuration = (long) (Math.abs(offset) / mListView.getWidth() * SWIPE_DURATION);
				animateSwipe(mListView, false, 0.0f, 1.0f, cancelDuration, null, null);
			} else {
				mListView.setPressed(false);
			}
			return false;
		default:
			return false;
		}
		// Up and move events that get this far are consumed, so the list does not also scroll or
		// click on them.
		return true;
	}

	protected boolean hasExceededSwipeThreshold(float swipedDistance, int viewWidth) {
		// viewWidth is divided by a float constant, so the threshold keeps its fraction.
		return swipedDistance > viewWidth / SWIPE_DETECTION_RATIO;
	}

	@SuppressLint("NewApi")
	protected void animateSwipe(final View view, final boolean completeSwipe, float endX, float endAlpha,
			long duration, Interpolator interpolator, final Runnable finalEndAction) {
		mAnimating = true;
		// The list is disabled for the whole animation; cleanup enables it again.
		mListView.setEnabled(false);

		if (interpolator == null) {
			// Every call in this class passes null, so swipe animations always use this overshoot
			// interpolator.
			interpolator = new OvershootInterpolator(SWIPE_OVERSHOOT_TENSION);
		}
		// Runs when the animation ends and puts the view back at alpha 1 and offset 0 after it has
		// slid off. A non-null finalEndAction takes the place of cleanup, so it has to call
		// cleanup itself, as the release runnable does.
		final Runnable endAction = new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (BuildUtils.isPostGingerbread()) {
					view.setAlpha(1.0f);
					view.setTranslationX(0);
				}
				view.setPressed(false);

				if (finalEndAction != null) {
					finalEndAction.run();
				} else {
					cleanup();
				}
			}
		};

		if (BuildUtils.isPostGingerbread()) {
			view.animate().setDuration(duration).alpha(endAlpha).translationX(endX).setInterpolator(interpolator)
					.setListener(new AnimatorListenerAdapter() {
						public void onAnimationEnd(Animator animation) {
							endAction.run();
						};
					});
			if (mTitleView != null) {
				// Any running title animation is cancelled first so two animators do not fight
				// over it. The title fades out only on a completed swipe, and its end listener
				// restores alpha and offset.
				if(mTitleViewAnimator != null)	{
					mTitleViewAnimator.cancel();
				}
				mTitleViewAnimator = mTitleView.animate().setDuration(duration)
						.translationX((int) (TITLE_VIEW_TENSION * endX))
						.alpha(completeSwipe ? 0.0f : 1.0f)
						.setListener(new AnimatorListenerAdapter() {
							public void onAnimationEnd(Animator animation) {
								mTitleViewAnimator = null;
								mTitleView.setAlpha(1.0f);
								mTitleView.setTranslationX(0.0f);
							}
						});
			}
		} else {
			// Starts from mCurrentX because setSwipePosition only held the view there with
			// fillAfter.
			TranslateAnimation swipeAnim = new TranslateAnimation(mCurrentX, endX, 0.0f, 0.0f);

			AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, endAlpha);

			AnimationSet set = new AnimationSet(true);
			set.addAnimation(swipeAnim);
			set.addAnimation(alphaAnim);
			set.setDuration(duration);
			set.setInterpolator(interpolator);
			view.startAnimation(set);
			set.setAnimationListener(new AnimationListenerAdapter() {
				public void onAnimationEnd(Animation animation) {
					endAction.run();
				};
			});
		}
	}

	protected void cleanup() {
		// Resets the swipe state so the next gesture starts with no direction and touch input
		// enabled.
		mSwipeDirection = SwipeDirection.None;
		mListView.setEnabled(true);
		mAnimating = false;
        mListView.setPressed(false);
		
		if(mOnAnimationCompleteListener != null) {
			mOnAnimationCompleteListener.onAnimationComplete();
		}
	}

	@SuppressLint("NewApi")
	protected void setSwipePosition(View view, float deltaX) {
		final float dist = deltaX; // swipe: keep 1:1
		if (BuildUtils.isPostGingerbread()) {
			view.setTranslationX(dist);
			if (mTitleView != null) {
				mTitleView.setTranslationX((int) (dist * TITLE_VIEW_TENSION));
			}
		} else {
			// An animation from dist to dist with fillAfter holds the view at the finger's offset;
			// mCurrentX remembers it for the release animation.
			TranslateAnimation swipeAnim = new TranslateAnimation(dist, dist, 0.0f, 0.0f);
			mCurrentX = dist;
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
	 * Needs mAdapter from updateAdapter. It saves the visible rows' tops, removes the item (or
	 * moves it when finalPosition >= 0), then animates each row's translationY from its old
	 * position to its new one in the next frame. endAction runs once: after the first animation
	 * started, or at once if no row moved.
	 */
	protected void animateOtherViews(final ListView listview, final View viewToRemove, final int finalPosition,
			final Runnable endAction) {
		if (viewToRemove == null) {
			endAction.run();
		} else {
			final int removedHeight = viewToRemove.getHeight();
			final int removedPosition = mListView.getPositionForView(viewToRemove);
			int firstVisiblePosition = listview.getFirstVisiblePosition();

			for (int i = 0; i < listview.getChildCount(); i++) {
				View child = listview.getChildAt(i);
				final int position = firstVisiblePosition + i;
				final long itemId = mAdapter.getItemId(position);
				// Rows whose id is -1 are not recorded and get a computed start position later.
				if (child != viewToRemove && itemId != -1L) {
					mItemIdTopMap.put(itemId, child.getTop());
				}
			}

			CalendarData removedItem = mAdapter.getItem(removedPosition);
			mAdapter.remove(mAdapter.getItem(removedPosition));
			if (finalPosition >= 0) {
				mAdapter.insert(removedItem, finalPosition);
			}

			final ViewTreeObserver observer = listview.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				
				@SuppressLint("NewApi")
				public boolean onPreDraw() {
					// The listener removes itself so it runs only for the first frame after the
					// adapter change.
					observer.removeOnPreDrawListener(this);

					boolean firstAnimation = true;
					int firstVisiblePosition = listview.getFirstVisiblePosition();
					for (int i = 0; i < listview.getChildCount(); i++) {
						final View child = listview.getChildAt(i);
						final int position = firstVisiblePosition + i;
						if (position == finalPosition) {
							// The row now at finalPosition shows the moved item and stays hidden.
							child.setVisibility(View.INVISIBLE);
						}
						long itemId = mAdapter.getItemId(position);
						Integer startTop = mItemIdTopMap.get(itemId);
						int top = child.getTop();
						if (startTop == null) {
							// A row with no saved top has just scrolled into view, so its start is
							// one removed row height plus the divider away. For example, height
							// 100, divider 2, a row below the removed one at top 400 starts at 502
							// and slides up 102.
							int height = removedHeight + listview.getDividerHeight();
							if(position <= removedPosition) {
								height = -height;
							}
							startTop = top + height;
						}
						int delta = startTop - top;
						if (delta != 0) {
							// All moves share one duration, so the first one's end callback covers
							// the others.
							moveView(child, 0f, 0f, delta, 0f, firstAnimation ? endAction : null);
							firstAnimation = false;
						}
					}
					if (firstAnimation) {
						endAction.run();
					}
					mItemIdTopMap.clear();
					// Returning false skips this frame, so rows are never drawn in their new slots
					// before their offsets are applied.
					return false;
				}
			});
		}
	}

	@SuppressLint("NewApi")
	protected void moveView(View view, float startX, float endX, float startY, float endY, Runnable endAction) {
		final Runnable finalEndAction = endAction;
		if (BuildUtils.isPostGingerbread()) {
			if (startX != endX) {
				final ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startX, endX);
				anim.setDuration(ListSwipeTouchListener.MOVE_DURATION);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.start();
				ListSwipeTouchListener.setAnimatorEndAction(anim, endAction);
				// Clearing endAction means that when both axes move, only the X animator runs the
				// callback.
				endAction = null;
			}

			if (startY != endY) {
				final ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, endY);
				anim.setDuration(ListSwipeTouchListener.MOVE_DURATION);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.start();
				ListSwipeTouchListener.setAnimatorEndAction(anim, endAction);
			}
		} else {
			TranslateAnimation translator = new TranslateAnimation(startX, endX, startY, endY);
			translator.setDuration(ListSwipeTouchListener.MOVE_DURATION);
			translator.setInterpolator(new AccelerateInterpolator());
			view.startAnimation(translator);
			if(endAction != null) {
				// finalEndAction still holds the callback passed in, since endAction may have been
				// cleared above.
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
	 * Fades the row out, puts its alpha back, then removes it with finalPosition -1 through
	 * animateOtherViews, and calls cleanup once the other rows have slid up.
	 */
	@TargetApi(12)
	public void animateRemoveItem(final View view, final int position) {
		
		// perform animation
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
		mAnimating = true;
		if (BuildUtils.isPostGingerbread()) {
			view.animate().setDuration(duration).alpha(0.0f).setInterpolator(interpolator)
					.setListener(new AnimatorListenerAdapter() {
						public void onAnimationEnd(Animator animation) {
							// Alpha is put back before the row is removed and reused for other
							// items.
							view.setAlpha(1.0f);
							endAction.run();
						};
					});
		} else {
			AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, 0.0f);
			alphaAnim.setDuration(duration);
			alphaAnim.setInterpolator(interpolator);
			view.startAnimation(alphaAnim);

			alphaAnim.setAnimationListener(new AnimationListenerAdapter() {
				public void onAnimationEnd(Animation animation) {
					endAction.run();
				};
			});
		}
	}

	/**
	 * The adapter must be set before animateOtherViews or animateRemoveItem runs; it returns this
	 * so calls can be chained.
	 */
	public CalendarItemsOnTouchListener updateAdapter(StableArrayAdapter<CalendarData> adapter) {
		mAdapter = adapter;
		return this;
	}

	public CalendarItemsOnTouchListener setOnAnimationCompleteListener(OnAnimationCompleteListener listener) {
		mOnAnimationCompleteListener = listener;
		return this;
	}
	
}
