package com.brarano.cabin.tasks.listview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brarano.cabin.Constants;
import com.brarano.cabin.slide_expandable_list_view.ActionSlideExpandableListView;

import java.util.HashMap;

/**
 * Touch listener for the rows of a reminder list. A row dragged right or left by more than a
 * quarter of its width slides off and the OnSwipedAdapter of that direction is told; a shorter drag
 * slides it back. It also animates rows out of the list (the rows below close the gap) and to
 * another place in the list. Rows are found through the adapter's stable ids, so the adapter must
 * be set with {@link #updateAdapter(ArrayAdapter)} before any row animation.
 */
public class ListSwipeTouchListener<T> implements View.OnTouchListener {
    private static final String TAG = ListSwipeTouchListener.class.getSimpleName();

    /**
     * Every row animation length scales with the debug multiplier, so changing it slows or speeds
     * them all together.
     */
    public static final int SWIPE_DURATION = 250 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;
    public static final int MOVE_DURATION = 150 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;
    /**
     * A drag must pass width / 4 to count as a swipe. On a 400 px row, that means more than 100
     * px.
     */
    protected static final float SWIPE_THRESHOLD_RATIO = 4f;
    /**
     * Positions here are adapter positions, with header views not counted. -1 means there is no
     * such row.
     */
    protected static final int NO_POSITION = -1;

    public enum SwipeDirection {
        None,
        Left,
        Right
    }

    /**
     * Called when a row animation has finished and the list may change again.
     */
    public interface OnAnimationCompleteListener {
        public void onAnimationComplete();
    }

    protected ViewGroup mMasterLayout;
    protected ListView mListView;
    protected BackgroundContainer mBackgroundContainer;
    protected ArrayAdapter<T> mAdapter;
    protected int mSwipeSlop;
    protected float mDownX;
    protected SwipeDirection mSwipeDirection = SwipeDirection.None;
    protected boolean mSwipeBlocked; // the current gesture may not swipe
    protected boolean mAnimating;
    protected boolean mDisableSwiping;
    protected int mDuration = SWIPE_DURATION;
    protected View mCurrentView;
    protected int mSwipedPosition = NO_POSITION; // a row left off screen for its listener
    protected OnSwipedAdapter<T> mOnLeftSwipedListener;
    protected OnSwipedAdapter<T> mOnRightSwipedListener;
    protected OnSwipingListener mOnSwipingRightListener;
    protected OnAnimationCompleteListener mOnAnimationCompleteListener;
    /**
     * Row tops keyed by stable item id. Filled just before the adapter changes and cleared once
     * the next layout's animations are set up.
     */
    protected final HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();

    /**
     * @param backgroundContainer shows what lies under a swiped row; may be null
     */
    public ListSwipeTouchListener(Context context, ViewGroup masterLayout,
            ActionSlideExpandableListView listView, BackgroundContainer backgroundContainer) {
        mMasterLayout = masterLayout;
        mListView = listView;
        mBackgroundContainer = backgroundContainer;
        // Touch slop for this display, in pixels. A sideways drag within it neither swipes nor
        // blocks the list's own scrolling.
        mSwipeSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return handleTouch(v, v, event);
    }

    /**
     * A listener for a view inside a row (such as a button): a drag that starts on it swipes the row,
     * while taps still reach the view itself.
     */
    public View.OnTouchListener getTouchListenerForChild(final View parent, View child) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(parent, v, event);
            }
        };
    }

    /**
     * @param row the list row that moves
     * @param touched the view receiving the events; it is told to cancel its press once a swipe starts
     */
    protected boolean handleTouch(View row, View touched, MotionEvent event) {
        if (mAnimating) {
            // No new gesture until the rows have settled.
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A row whose listener never answered (e.g. a dismissed dialog) comes back first.
                if (mSwipedPosition != NO_POSITION) {
                    resetItem(mSwipedPosition);
                    // This down is used up bringing the row back. A new gesture needs a fresh
                    // touch.
                    return true;
                }
                mDownX = event.getRawX();
                mCurrentView = row;
                mSwipeDirection = SwipeDirection.None;
                mSwipeBlocked = mDisableSwiping;
                // Returning false lets the row or child see the down, so taps and long presses
                // still work until a swipe starts.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves over a row other than the one touched down on are ignored. A blocked
                // gesture stays blocked until the next down.
                if (mSwipeBlocked || row != mCurrentView) {
                    return false;
                }
                float deltaX = event.getRawX() - mDownX;
                int position = getPosition(row);
                if (mSwipeDirection == SwipeDirection.None) {
                    if (Math.abs(deltaX) <= mSwipeSlop) {
                        return false;
                    }
                    // The direction is fixed by the first move past the slop.
                    SwipeDirection direction = deltaX > 0 ? SwipeDirection.Right : SwipeDirection.Left;
                    OnSwipedAdapter<T> listener = getSwipedListener(direction);
                    // A missing listener, a row no longer in the list or a refusal blocks the rest
                    // of this gesture. canSwipe is therefore asked only once.
                    if (listener == null || position == NO_POSITION || !listener.canSwipe(position)) {
                        mSwipeBlocked = true;
                        return false;
                    }
                    mSwipeDirection = direction;
                    // Keeps the ListView from taking the gesture over as a vertical scroll once
                    // the swipe has begun.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The touched view is sent a cancel, so its pressed state clears and no click
                    // fires on release.
                    cancelPress(touched, event);
                    if (mBackgroundContainer != null) {
                        if (direction == SwipeDirection.Right) {
                            // A right swipe uncovers the row's left side, so the left background
                            // is shown.
                            mBackgroundContainer.showLeftBackground(row.getTop(), row.getHeight());
                        } else {
                            mBackgroundContainer.showRightBackground(row.getTop(), row.getHeight());
                        }
                    }
                    if (direction == SwipeDirection.Right && mOnSwipingRightListener != null) {
                        mOnSwipingRightListener.onStartSwipe(row, position);
                    }
                }

                // The row follows the finger, but only on the side the swipe started on.
                float x = mSwipeDirection == SwipeDirection.Right ? Math.max(0, deltaX) : Math.min(0, deltaX);
                row.setTranslationX(x);
                if (row.getWidth() > 0) {
                    // The row fades with distance: at half its width it is half transparent.
                    // Skipped while the width is 0 so the alpha never becomes NaN or infinite.
                    row.setAlpha(1 - Math.abs(x) / row.getWidth());
                }
                if (mSwipeDirection == SwipeDirection.Right && mOnSwipingRightListener != null) {
                    mOnSwipingRightListener.onSwiping(row, position, mDownX, mDownX + x);
                }
                // Consumed so the row does not also treat the drag as a press.
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // No swipe began, so the up or cancel is left to the row as a normal touch.
                if (mSwipeDirection == SwipeDirection.None) {
                    return false;
                }
                // A cancel always slides the row back, however far it went.
                finishSwipe(row, event.getActionMasked() == MotionEvent.ACTION_UP);
                return true;
            }

            default:
                return false;
        }
    }

    /**
     * Slides the row off when it went far enough (and the finger lifted), back otherwise.
     */
    protected void finishSwipe(final View row, boolean lifted) {
        // Copied because the end action runs later and needs the direction this swipe had.
        final SwipeDirection direction = mSwipeDirection;
        final int position = getPosition(row);
        int width = row.getWidth();
        float distance = Math.abs(row.getTranslationX());
        // With width 400, a lift at 101 px swipes and a lift at 100 px slides back.
        boolean swiped = lifted && width > 0 && distance > width / SWIPE_THRESHOLD_RATIO;

        if (direction == SwipeDirection.Right && mOnSwipingRightListener != null) {
            mOnSwipingRightListener.onEndSwipe(row, position);
        }

        // Blocks all touches until an end action or cleanup clears it.
        mAnimating = true;
        if (swiped) {
            float endX = direction == SwipeDirection.Right ? width : -width;
            // Only the remaining distance is timed. With 300 of 400 px covered, the slide takes a
            // quarter of SWIPE_DURATION.
            long duration = (long) ((1 - distance / width) * SWIPE_DURATION);
            animateRow(row, endX, 0, duration, new Runnable() {
                @Override
                public void run() {
                    mAnimating = false;
                    mSwipeDirection = SwipeDirection.None;
                    OnSwipedAdapter<T> listener = getSwipedListener(direction);
                    // Set before the listener runs, so resetItem or a removal from inside onSwiped
                    // clears it again. If the listener keeps the row, the next touch-down slides
                    // it back.
                    mSwipedPosition = position;
                    if (listener == null || !listener.onSwiped(row, position)) {
                        resetItem(position);
                    }
                }
            });
        } else {
            // Slides back over the distance covered: 100 px of a 400 px row takes a quarter of
            // SWIPE_DURATION. A row of width 0 snaps back at once.
            long duration = width > 0 ? (long) (distance / width * SWIPE_DURATION) : 0;
            animateRow(row, 0, 1, duration, new Runnable() {
                @Override
                public void run() {
                    cleanup();
                }
            });
        }
    }

    /**
     * Slides a swiped row back into place.
     */
    public void resetItem(int position) {
        // Cleared first so the next touch-down does not reset the row a second time.
        mSwipedPosition = NO_POSITION;
        View view = getViewForPosition(position);
        // The row is off screen, so only this listener's state is reset.
        if (view == null) {
            cleanup();
            return;
        }
        mAnimating = true;
        animateRow(view, 0, 1, MOVE_DURATION, new Runnable() {
            @Override
            public void run() {
                cleanup();
            }
        });
    }

    public void animateRemoveItem(int position) {
        animateRemoveItem(position, null);
    }

    /**
     * Removes the item at the position from the adapter: a row still in place fades out first, then
     * the other rows slide into its space.
     *
     * @param endAction run once the rows have settled; may be null
     */
    public void animateRemoveItem(final int position, final Runnable endAction) {
        mSwipedPosition = NO_POSITION;
        mAnimating = true;
        final View view = getViewForPosition(position);
        final Runnable removeAction = new Runnable() {
            @Override
            public void run() {
                animateOtherViews(view, position, NO_POSITION, new Runnable() {
                    @Override
                    public void run() {
                        if (endAction != null) {
                            endAction.run();
                        }
                        cleanup();
                    }
                });
            }
        };
        // A row still in place fades where it is first. A swiped row is already off screen and
        // transparent, so its gap closes at once.
        if (view != null && view.getTranslationX() == 0) {
            // Uses the length set by setDuration, not SWIPE_DURATION.
            animateRow(view, 0, 0, mDuration, removeAction);
        } else {
            removeAction.run();
        }
    }

    /**
     * Moves the item at the position to finalPosition: the other rows make room, then overlayView (a
     * copy of the row laid over the list at the row's place) slides to the new place and is removed.
     */
    public void animateItemToPosition(final int position, final int finalPosition, final View overlayView) {
        mSwipedPosition = NO_POSITION;
        mAnimating = true;
        View view = getViewForPosition(position);
        // Taken before the adapter changes, because the overlay's slide is measured from here. It
        // is 0 when the row is not visible.
        final int startTop = view != null ? view.getTop() : 0;
        if (overlayView != null) {
            // Shown before the rows move, since the real row is hidden while they settle.
            overlayView.setVisibility(View.VISIBLE);
        }
        animateOtherViews(view, position, finalPosition, new Runnable() {
            @Override
            public void run() {
                final Runnable showRows = new Runnable() {
                    @Override
                    public void run() {
                        // Shows again the row that animateOtherViews hid at finalPosition.
                        for (int i = 0; i < mListView.getChildCount(); i++) {
                            mListView.getChildAt(i).setVisibility(View.VISIBLE);
                        }
                        if (overlayView != null && overlayView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                        }
                        cleanup();
                    }
                };
                View target = getViewForPosition(finalPosition);
                // Without an overlay, or with the target scrolled out of view, the rows just
                // reappear without the slide.
                if (overlayView == null || target == null) {
                    showRows.run();
                } else {
                    // The copy moves by the gap between the old and new tops: from 120 to 300 px
                    // is 180 px.
                    overlayView.animate().setDuration(MOVE_DURATION).translationY(target.getTop() - startTop)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    showRows.run();
                                }
                            });
                }
            }
        });
    }

    /**
     * Takes the item out of the adapter (putting it back at finalPosition unless that is
     * NO_POSITION) and slides every other visible row from its old top to its new one.
     */
    protected void animateOtherViews(View viewToRemove, final int position, final int finalPosition,
            final Runnable endAction) {
        // With no adapter or an out-of-range position nothing moves, but endAction still runs so
        // the caller's cleanup happens.
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            endAction.run();
            return;
        }
        // Header rows are children of the list too, so item positions subtract them.
        final int headers = mListView.getHeaderViewsCount();
        final int removedHeight = viewToRemove != null ? viewToRemove.getHeight() : 0;
        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        for (int i = 0; i < mListView.getChildCount(); ++i) {
            View child = mListView.getChildAt(i);
            // The removed row gets no start top; it leaves together with its item.
            if (child != viewToRemove) {
                // Stored by stable id, so each row can find its old top after the change even at
                // another child index.
                mItemIdTopMap.put(mListView.getItemIdAtPosition(firstVisiblePosition + i), child.getTop());
            }
        }

        T item = mAdapter.getItem(position);
        // The adapter change causes a new layout. The pre-draw listener below sees it before
        // anything is drawn.
        mAdapter.remove(item);
        if (finalPosition != NO_POSITION) {
            mAdapter.insert(item, finalPosition);
        }

        mListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once so it runs for this one layout only.
                mListView.getViewTreeObserver().removeOnPreDrawListener(this);
                boolean firstAnimation = true;
                int firstVisiblePosition = mListView.getFirstVisiblePosition();
                for (int i = 0; i < mListView.getChildCount(); ++i) {
                    View child = mListView.getChildAt(i);
                    int itemPosition = firstVisiblePosition + i - headers;
                    // Recycled rows may still carry a swipe; the moved item waits hidden for its copy.
                    child.setTranslationX(0);
                    child.setAlpha(1);
                    child.setVisibility(itemPosition == finalPosition ? View.INVISIBLE : View.VISIBLE);

                    int top = child.getTop();
                    Integer startTop = mItemIdTopMap.get(mListView.getItemIdAtPosition(firstVisiblePosition + i));
                    if (startTop == null) {
                        // A row new on screen comes from next to the removed one.
                        int height = removedHeight + mListView.getDividerHeight();
                        // Example: with an 80 px removed row and a 1 px divider, a new row at or
                        // above the removed position starts 81 px higher, and one below starts 81
                        // px lower.
                        startTop = top + (itemPosition <= position ? -height : height);
                    }
                    int delta = startTop - top;
                    if (delta != 0) {
                        child.setTranslationY(delta);
                        child.animate().setDuration(MOVE_DURATION).translationY(0)
                                .setListener(firstAnimation ? new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        endAction.run();
                                    }
                                } : null);
                        firstAnimation = false;
                    }
                }
                mItemIdTopMap.clear();
                // No row moved, so no animation will call endAction.
                if (firstAnimation) {
                    endAction.run();
                }
                // Drawing goes ahead with the translations already set, so no frame shows rows
                // jumped to their new places.
                return true;
            }
        });
    }

    /**
     * setListener replaces any listener left on the row's animator, so only the latest end action
     * for a row runs.
     */
    protected void animateRow(View row, float endX, float endAlpha, long duration, final Runnable endAction) {
        row.animate().setDuration(duration).translationX(endX).alpha(endAlpha)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        endAction.run();
                    }
                });
    }

    /**
     * Every animation path ends here: touches are accepted again, the background hides and the
     * listener is told.
     */
    protected void cleanup() {
        mSwipeDirection = SwipeDirection.None;
        mAnimating = false;
        if (mBackgroundContainer != null) {
            mBackgroundContainer.hideBackground();
        }
        if (mOnAnimationCompleteListener != null) {
            mOnAnimationCompleteListener.onAnimationComplete();
        }
    }

    protected void cancelPress(View view, MotionEvent event) {
        // A copy, so the original event still reaches its own target unchanged.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        view.onTouchEvent(cancel);
        cancel.recycle();
    }

    protected OnSwipedAdapter<T> getSwipedListener(SwipeDirection direction) {
        return direction == SwipeDirection.Right ? mOnRightSwipedListener
                : direction == SwipeDirection.Left ? mOnLeftSwipedListener : null;
    }

    /**
     * @return the adapter position of a row, or NO_POSITION if it is not in the list
     */
    protected int getPosition(View row) {
        int position = mListView.getPositionForView(row);
        // A header view gives a negative position.
        return position == ListView.INVALID_POSITION ? NO_POSITION : position - mListView.getHeaderViewsCount();
    }

    /**
     * @return the current view when it shows that position, else the visible row there, or null
     */
    protected View getViewForPosition(int position) {
        // The row being swiped is preferred. The parent check drops a view that has left the list.
        if (mCurrentView != null && mCurrentView.getParent() == mListView && getPosition(mCurrentView) == position) {
            return mCurrentView;
        }
        // Turns the position into a child index: with 1 header and first visible 3, position 5 is
        // child 3. An index out of range gives null.
        return mListView.getChildAt(position + mListView.getHeaderViewsCount() - mListView.getFirstVisiblePosition());
    }

    /**
     * A null action adds no listener.
     */
    public static void setAnimatorEndAction(Animator animator, final Runnable endAction) {
        if (endAction != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    endAction.run();
                }
            });
        }
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    public void setCurrentView(View view) {
        mCurrentView = view;
    }

    /**
     * @param duration length of the fade of a row removed without being swiped
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Takes effect at the next touch-down; a gesture already under way keeps its state.
     */
    public ListSwipeTouchListener<T> setDisableSwiping(boolean disableSwiping) {
        mDisableSwiping = disableSwiping;
        return this;
    }

    /**
     * Needed before the remove and move animations can shift rows. With null they only run their
     * end actions.
     */
    public void updateAdapter(ArrayAdapter<T> adapter) {
        mAdapter = adapter;
    }

    public ListSwipeTouchListener<T> setOnLeftSwipedListener(OnSwipedAdapter<T> listener) {
        mOnLeftSwipedListener = listener;
        return this;
    }

    public ListSwipeTouchListener<T> setOnRightSwipedListener(OnSwipedAdapter<T> listener) {
        mOnRightSwipedListener = listener;
        return this;
    }

    public ListSwipeTouchListener<T> setOnSwipingRightListener(OnSwipingListener listener) {
        mOnSwipingRightListener = listener;
        return this;
    }

    public ListSwipeTouchListener<T> setOnAnimationCompleteListener(OnAnimationCompleteListener listener) {
        mOnAnimationCompleteListener = listener;
        return this;
    }
}
