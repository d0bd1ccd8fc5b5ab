package com.lanrodex.circus.views;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import com.lanrodex.circus.cards.CardsList;
import com.lanrodex.circus.cards.ProfileHeadsAdapter;

import java.util.ArrayList;

import org.lucasr.twowayview.TwoWayView;

/**
 * A TwoWayView that snaps the item nearest a target center into place once scrolling stops. It
 * keeps its own header and footer lists so it can wrap the adapter in a HeaderViewListAdapter the
 * way ListView does.
 */
public class CabinTwoWayView extends TwoWayView {

  private static final String TAG = CabinTwoWayView.class.getSimpleName();

  public static final int NO_POSITION = -1;
  /**
   * Marks the list resting at its start with the first non-header item aligned. Otherwise
   * mPosition holds a list position that counts headers, or NO_POSITION.
   */
  protected static final int POSITION_FRONT = -2;

  private int mScrollState;
  /**
   * Counts headers: addHeaderView increments it and removeHeaderView decrements it, so it keeps
   * pointing at the same item.
   */
  private int mPosition;

  private View mCenterView;

  /**
   * Last Scroller x seen by FlingRunnable. Each frame scrolls by the change from this value, so it
   * must be reset to 0 whenever a scroll starts at x 0.
   */
  int mLastFling;
  Scroller mScroller;
  private FlingRunnable mFlingRunnable;

  private ArrayList<ListView.FixedViewInfo> mHeaderViewInfos = new ArrayList<ListView.FixedViewInfo>();
  private ArrayList<ListView.FixedViewInfo> mFooterViewInfos = new ArrayList<ListView.FixedViewInfo>();

  private int mOffset;

  // Offset of the last snap started by scrollIntoSlots, or 0 once a snap settles.
  private int mLastSnapOffset;

  // Used to construct ViewInfo structs
  private ListView mListView;

  private boolean mBlockLayoutChildren;

  protected TwoWayView.OnScrollListener mInternalOnScrollListener;
  protected OnTwoWayViewItemSelectedListener mItemSelectedListener;

  public CabinTwoWayView(Context context) {
    super(context);

    init();
  }

  public CabinTwoWayView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  public CabinTwoWayView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    init();
  }

  /*
   * Lifecycle
   */

  private void init() {
    mScroller = new Scroller(getContext());
    mFlingRunnable = new FlingRunnable();

    // Serves as the enclosing instance that ListView.FixedViewInfo, a non-static inner class,
    // needs.
    mListView = new ListView(getContext());
    mPosition = 0;

    setHorizontalScrollBarEnabled(false);
    setOverScrollMode(TwoWayView.OVER_SCROLL_NEVER);
    // Registered through super because setOnScrollListener is overridden below to store the
    // caller's listener instead. Snapping depends on this internal listener staying registered.
    super.setOnScrollListener(new TwoWayView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(TwoWayView twoWayView, int scrollState) {
        // Any state change cancels a pending snap frame, so a snap and a user scroll don't both
        // move the list.
        removeCallbacks(mFlingRunnable);

        if (scrollState == TwoWayView.OnScrollListener.SCROLL_STATE_IDLE) {
          scrollIntoSlots();
        } else if (scrollState == TwoWayView.OnScrollListener.SCROLL_STATE_FLING
            && mPosition == CabinTwoWayView.POSITION_FRONT) {
          // Once a fling starts the list no longer rests at the front, so front becomes the first
          // position after the headers.
          mPosition = getHeaderViewsCount();
        }

        mScrollState = scrollState;

        if (mInternalOnScrollListener != null) {
          mInternalOnScrollListener.onScrollStateChanged(twoWayView, scrollState);
        }
      }

      @Override
      public void onScroll(TwoWayView twoWayView, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        if (mInternalOnScrollListener != null) {
          mInternalOnScrollListener.onScroll(twoWayView, firstVisibleItem, visibleItemCount,
              totalItemCount);
        }
      }
    });
  }

  @Override
  public void setOnScrollListener(TwoWayView.OnScrollListener l) {
    // Replaces the forwarded listener rather than adding one, so only one external listener is
    // kept.
    mInternalOnScrollListener = l;
  }

  public void setBlockLayoutChildren(boolean block) {
    mBlockLayoutChildren = block;
  }

  @Override
  protected void layoutChildren() {
    // While blocked, the parent's layout pass leaves children where they are.
    if (!mBlockLayoutChildren) {
      super.layoutChildren();
    }
  }

  /**
   * Gets the list position (headers included) of the first attached child
   * that is neither a header nor a footer, or -1 if there is none.
   */
  public int getFirstNonHeaderPosition() {
    final int firstVisible = getFirstVisiblePosition();
    final int count = getChildCount();

    for (int i = 0; i < count; ++i) {
      final View child = getChildAt(i);

      if (!isDirectChildHeaderOrFooter(child)) {
        return (firstVisible + i);
      }
    }

    return -1;
  }

  /**
   * Add a fixed view to appear at the top of the list. If addHeaderView is
   * called more than once, the views will appear in the order they were
   * added. Views added using this call can take focus if they want.
   * <p/>
   * NOTE: Call this before calling setAdapter. This is so ListView can wrap
   * the supplied cursor with one that will also account for header views.
   *
   * @param v          The view to add.
   * @param data       Data to associate with this view
   * @param isSelectable whether the item is selectable
   */
  public void addHeaderView(View v, Object data, boolean isSelectable) {
    Adapter adapter = getAdapter();
    // Once an unwrapped adapter is set, headers can no longer be passed into it.
    if (adapter != null && !(adapter instanceof HeaderViewListAdapter)) {
      throw new IllegalStateException("Cannot add header view to list -- " +
          "setAdapter has already been called.");
    }

    ListView.FixedViewInfo info = mListView.new FixedViewInfo();

    info.view = v;
    info.data = data;
    info.isSelectable = isSelectable;
    mHeaderViewInfos.add(info);

    ++mPosition;
  }

  /**
   * Add a fixed view to appear at the top of the list. If addHeaderView is
   * called more than once, the views will appear in the order they were
   * added. Views added using this call can take focus if they want.
   * <p/>
   * NOTE: Call this before calling setAdapter. This is so ListView can wrap
   * the supplied cursor with one that will also account for header views.
   *
   * @param v The view to add.
   */
  public void addHeaderView(View v) {
    addHeaderView(v, null, true);
  }

  /**
   * Removes a previously-added header view.
   *
   * @param v The view to remove
   * @return true if the view was removed, false if the view was not a header
   * view
   */
  public boolean removeHeaderView(View v) {
    if (mHeaderViewInfos.size() > 0) {
      boolean result = false;
      ListAdapter adapter = getAdapter();

      // The cast holds because setAdapter wraps the adapter whenever a header exists, and
      // addHeaderView rejects an adapter that is not wrapped.
      if (adapter != null && ((HeaderViewListAdapter) adapter).removeHeader(v)) {
        result = true;
      }

      removeFixedViewInfo(v, mHeaderViewInfos);

      // Only positive positions shift, so POSITION_FRONT, NO_POSITION and 0 are left as they are.
      if (mPosition > 0) {
        --mPosition;
      }

      return result;
    }

    return false;
  }

  public int getHeaderViewsCount() {
    return mHeaderViewInfos.size();
  }

  /**
   * Returns the view at <code>index</code>th position in the headers
   *
   * @param index Index in the list of headers
   * @return The view at <code>index</code>th position
   */
  public View getHeaderView(int index) {
    return mHeaderViewInfos.get(index).view;
  }

  /**
   * Add a fixed view to appear at the bottom of the list. If addFooterView is
   * called more than once, the views will appear in the order they were
   * added. Views added using this call can take focus if they want.
   * <p/>
   * NOTE: Call this before calling setAdapter. This is so ListView can wrap
   * the supplied cursor with one that will also account for header views.
   *
   * @param v          The view to add.
   * @param data       Data to associate with this view
   * @param isSelectable true if the footer view can be selected
   */
  public void addFooterView(View v, Object data, boolean isSelectable) {
    Adapter adapter = getAdapter();
    // Once an unwrapped adapter is set, footers can no longer be passed into it.
    if (adapter != null && !(adapter instanceof HeaderViewListAdapter)) {
      throw new IllegalStateException("Cannot add footer view to list -- " +
          "setAdapter has already been called.");
    }

    ListView.FixedViewInfo info = mListView.new FixedViewInfo();
    info.view = v;
    info.data = data;
    info.isSelectable = isSelectable;
    mFooterViewInfos.add(info);
  }

  /**
   * Add a fixed view to appear at the bottom of the list. If addFooterView is
   * called more than once, the views will appear in the order they were
   * added. Views added using this call can take focus if they want.
   * <p/>
   * NOTE: Call this before calling setAdapter. This is so ListView can wrap
   * the supplied cursor with one that will also account for header views.
   *
   * @param v The view to add.
   */
  public void addFooterView(View v) {
    addFooterView(v, null, true);
  }

  /**
   * Returns the number of footer views in the ListView.
   *
   * @return The number of footer views
   */
  public int getFooterViewsCount() {
    return mFooterViewInfos.size();
  }

  /**
   * Removes a previously-added footer view.
   *
   * @param v The view to remove
   * @return true if the view was removed, false if the view was not a footer
   * view
   */
  public boolean removeFooterView(View v) {
    if (mFooterViewInfos.size() > 0) {
      boolean result = false;
      ListAdapter adapter = getAdapter();

      if (adapter != null && ((HeaderViewListAdapter) adapter).removeFooter(v)) {
        result = true;
      }

      removeFixedViewInfo(v, mFooterViewInfos);

      return result;
    }

    return false;
  }

  private void removeFixedViewInfo(View v, ArrayList<ListView.FixedViewInfo> where) {
    final int len = where.size();

    for (int i = 0; i < len; ++i) {
      ListView.FixedViewInfo info = where.get(i);

      // Matches by identity, and only the first entry holding v is removed.
      if (info.view == v) {
        where.remove(i);
        break;
      }
    }
  }

  private boolean isDirectChildHeaderOrFooter(View child) {
    final ArrayList<ListView.FixedViewInfo> headers = mHeaderViewInfos;
    final int numHeaders = headers.size();

    for (int i = 0; i < numHeaders; ++i) {
      if (child == headers.get(i).view) {
        return true;
      }
    }

    final ArrayList<ListView.FixedViewInfo> footers = mFooterViewInfos;
    final int numFooters = footers.size();

    for (int i = 0; i < numFooters; ++i) {
      if (child == footers.get(i).view) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // Wrap the adapter IF there are header views
    ListAdapter newAdapter;

    // The adapter is wrapped only when needed. With no headers or footers the given adapter is
    // used directly, and a later addHeaderView then throws.
    if (mHeaderViewInfos.size() > 0 ||
        mFooterViewInfos.size() > 0) {
      // If the header or footer is composed of views, use the
      // cursor wrapper adapter

      newAdapter = new HeaderViewListAdapter(mHeaderViewInfos,
          mFooterViewInfos, adapter);
    } else {
      newAdapter = adapter;
    }

    super.setAdapter(newAdapter);
  }

  public void setOffset(int offset) {
    mOffset = offset;
  }

  public void centerOnView(View view) {
    mCenterView = view;
  }

  /**
   * With no center view the target is x 0, so items snap their left edge to the list's left edge.
   */
  private int getTargetCenter() {
    if (mCenterView == null) {
      return 0;
    } else {
      return mCenterView.getLeft() + (mCenterView.getMeasuredWidth() / 2);
    }
  }

  /**
   * Uses the same measure as getTargetCenter: the left edge when there is no center view,
   * otherwise the midpoint. For example, left 100 and width 60 give 130.
   */
  private int getViewCenter(View view) {
    if (mCenterView == null) {
      return view.getLeft();
    } else {
      return view.getLeft() + (view.getMeasuredWidth() / 2);
    }
  }

  /**
   * Requires mCenterView to be set. Children are matched by left edge only.
   */
  private int getCenteredPosition() {
    for (int i = 0; i < getChildCount(); ++i) {
      View view = getChildAt(i);

      if (view.getLeft() == mCenterView.getLeft()) {
        return getFirstVisiblePosition() + i;
      }
    }

    return -1;
  }

  /**
   * Returns the list position of the nearest non-header, non-footer child, or -1 if there is none.
   */
  private int getClosestPosition() {
    int offset = Integer.MAX_VALUE;
    int closestIndex = -1;
    int targetPosition = getTargetCenter();

    for (int i = 0; i < getChildCount(); ++i) {
      View view = getChildAt(i);
      int viewPosition = getViewCenter(view);
      int diff = targetPosition - viewPosition;

      if (Math.abs(diff) < offset && !isDirectChildHeaderOrFooter(view)) {
        offset = diff;
        closestIndex = getFirstVisiblePosition() + i;
      }
    }

    return closestIndex;
  }

  /**
   * Scrolls the child nearest the target center by the difference, then reports the selection.
   * Starts at the first non-header child and stops once distances grow, because children are laid
   * out in order.
   */
  public void scrollIntoSlots() {
    if (getChildCount() == 0) {
      return;
    }

    // set preliminary centered view
    int centeredIndex = -1;

    // find first non-header view to center
    for (int i = 0; i < getChildCount(); ++i) {
      View v = getChildAt(i);

      if (!isDirectChildHeaderOrFooter(v)) {
        centeredIndex = i;
        break;
      }
    }

    // Only headers or footers are attached, so there is nothing to snap.
    if (centeredIndex == -1) {
      return;
    }

    int oldPosition = mPosition;
    int targetPosition = getTargetCenter();
    int offset = Integer.MAX_VALUE;
    int lastOffset = Integer.MAX_VALUE;

    for (int i = centeredIndex; i < getChildCount(); ++i) {
      View child = getChildAt(i);
      int childTargetPosition = getViewCenter(child);
      int diff = targetPosition - childTargetPosition;

      // at the front position, align the first non-header view
      if (mPosition == POSITION_FRONT) {
        offset = diff;
        centeredIndex = i;
        break;
      }

      if (Math.abs(diff) < offset && !isDirectChildHeaderOrFooter(child)) {
        offset = diff;
        centeredIndex = i;
        // Counts headers, like getFirstVisiblePosition does.
        mPosition = getFirstVisiblePosition() + centeredIndex;
      }

      // end early when we know the last view is closer
      // to the target center than this position is
      if (offset == 0 || lastOffset < Math.abs(diff)) {
        break;
      }

      // still haven't found nearest
      lastOffset = Math.abs(diff);
    }

    // If nothing is centered, or the position hasn't changed, do nothing.
    if (offset != Integer.MAX_VALUE &&
        (mPosition != oldPosition || offset != 0 || mPosition == POSITION_FRONT)) {
      if (mPosition != oldPosition) {

      }

      if (offset != 0 && (mPosition != oldPosition || offset != mLastSnapOffset)) {
        // startScroll turns POSITION_FRONT into the first position after the headers before it
        // scrolls.
        mLastSnapOffset = offset;
        mFlingRunnable.startScroll(offset);
      } else {
        mLastSnapOffset = 0;
        onFinishedMovement();
      }
    }
  }

  public void jumpToPosition(int adapterPosition, boolean forceScrollTo) {
    // For example, with 2 headers adapter position 3 is list position 5.
    int positionWithHeaders = adapterPosition + this.getHeaderViewsCount();

    // && binds tighter than ||, so forceScrollTo skips every other check, including the one that
    // stops the front state from being applied again.
    if (forceScrollTo || ((mPosition != positionWithHeaders) && (adapterPosition >= 0) &&
        (positionWithHeaders <= getAdapter().getCount())) &&
        !((mPosition == POSITION_FRONT) && (adapterPosition == 0))) {
      // Adapter position 0 is stored as the front state, so the first item is aligned at the start
      // rather than centered.
      mPosition = ((adapterPosition == 0) ? POSITION_FRONT : positionWithHeaders);

      // Jumps without animation. mOffset is the pixel gap from the list's start.
      setSelectionFromOffset(positionWithHeaders, mOffset);

      if (mItemSelectedListener != null) {
        mItemSelectedListener.selectPosition(adapterPosition);
      }
    }
  }

  public void scrollToPosition(int adapterPosition, CardsList.CardData cardsData) {
    int positionWithHeaders = adapterPosition + this.getHeaderViewsCount();

    // Uses the same checks as jumpToPosition, with no force option. Only items already attached
    // can be scrolled to; otherwise nothing happens.
    if (((mPosition != positionWithHeaders) && (adapterPosition >= 0) &&
        (positionWithHeaders <= getAdapter().getCount())) &&
        !((mPosition == POSITION_FRONT) && (adapterPosition == 0))) {
      // A negative or too-large index yields a null child and an id of -1, which ends the call.
      int desiredChildIndex = positionWithHeaders - getFirstVisiblePosition();
      View targetView = getChildAt(desiredChildIndex);
      long targetIdAtAdapterPosition = getDbIdOfVisibleView(desiredChildIndex);

      if ((targetView != null) && (targetIdAtAdapterPosition != -1)) {
        // if looking for a specific card id, that id should be validated as a match
        if ((cardsData != null) && (targetIdAtAdapterPosition != cardsData.getDbId())) {
          // looking for profile at other locations onscreen
          for (int i = 0; i < getChildCount(); ++i) {
            long foundId = getDbIdOfVisibleView(i);

            if (foundId == cardsData.getDbId()) {
              targetView = getChildAt(i);
              break;
            }
          }
        }

        // Set to the requested position even when a different child with the matching id is the
        // one scrolled to.
        mPosition = positionWithHeaders;

        int targetPosition = getTargetCenter();
        int childPosition = getViewCenter(targetView);
        int offset = targetPosition - childPosition;

        if (offset != 0) {
          mFlingRunnable.startScroll(offset);
        } else {
          onFinishedMovement();
        }
      }
    }
  }

  /**
   * Returns the database id from a ProfileHeadsViewHolder tag, or -1 for an index out of range or
   * any other tag.
   */
  protected long getDbIdOfVisibleView(int visibleChildIndex) {
    if ((visibleChildIndex >= 0) && (visibleChildIndex < getChildCount())) {
      View child = getChildAt(visibleChildIndex);

      if (child.getTag() instanceof ProfileHeadsAdapter.ProfileHeadsViewHolder) {
        ProfileHeadsAdapter.ProfileHeadsViewHolder viewHolder =
            (ProfileHeadsAdapter.ProfileHeadsViewHolder) child.getTag();
        return viewHolder.getDbId();
      }
    }

    return -1;
  }

  /**
   * Reports an adapter index. Front, NO_POSITION and header positions all report 0.
   */
  private void onFinishedMovement() {
    if (mItemSelectedListener != null) {
      int selectedPosition = 0;

      // adjust for position with or without headers
      if (mPosition != POSITION_FRONT && mPosition >= getHeaderViewsCount()) {
        selectedPosition = mPosition - getHeaderViewsCount();
      }

      mItemSelectedListener.selectPosition(selectedPosition);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  private void animateView(final View view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      if (view != null && mCenterView != null) {
        mCenterView.animate().scaleX(1.1f).scaleY(1.1f);
        view.animate().scaleX(1.1f).scaleY(1.1f).setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {

          }

          @Override
          public void onAnimationEnd(Animator animation) {
            view.animate().scaleX(1.0f).scaleY(1.0f);
            mCenterView.animate().scaleX(1.0f).scaleY(1.0f);
          }

          @Override
          public void onAnimationCancel(Animator animation) {

          }

          @Override
          public void onAnimationRepeat(Animator animation) {

          }
        });
      }
    }
  }

  public void setItemSelectedListener(OnTwoWayViewItemSelectedListener listener) {
    mItemSelectedListener = listener;
  }

  /**
   * @param includeHeaders If false returns adapter index, true returns list with header positions
   * @return The position index, or NO_POSITION if nothing is currently selected
   */
  public int getPosition(boolean includeHeaders) {
    int positionIndex = POSITION_FRONT;

    switch (mPosition) {
      case POSITION_FRONT:
        positionIndex = 0;
        break;
      case NO_POSITION:
        positionIndex = NO_POSITION;
        break;
      default:
        // For example, mPosition 5 with 2 headers gives 3 when headers are excluded.
        positionIndex = (includeHeaders) ? mPosition : mPosition - getHeaderViewsCount();
        break;
    }

    return positionIndex;
  }

  /**
   * A fresh runnable runs endAction for this fling only. velocity is used as a scroll distance in
   * pixels. This runnable shares mScroller and mLastFling with the snap runnable.
   */
  public void fling(int velocity, int duration, Runnable endAction) {
    new FlingRunnable(endAction).startScroll(velocity, duration);
  }

  /*
   * Callbacks
   */

  public interface OnTwoWayViewItemSelectedListener {
    /**
     * Called when the view listener should mark the specified position as selected
     *
     * @param position Adapter index of the selected item
     */
    void selectPosition(int position);
  }

  /*
   * FlingRunnable
   */

  private class FlingRunnable implements Runnable {
    protected Runnable mEndAction;

    public FlingRunnable() {

    }

    public FlingRunnable(Runnable endAction) {
      mEndAction = endAction;
    }

    public void startScroll(int offset) {
      // Default snap duration is 250 ms.
      startScroll(offset, 250);
    }

    public void startScroll(int offset, int duration) {
      // Drops this runnable's pending frame so a restart doesn't post two frame loops.
      removeCallbacks(this);

      mLastFling = 0;
      // x runs from 0 to -offset, and the per-frame deltas in run sum to +offset. For example, an
      // offset of 40 scrolls 40 in total.
      mScroller.startScroll(0, 0, -offset, 0, duration);

      if (mPosition == POSITION_FRONT) {
        mPosition = getHeaderViewsCount();
      }

      post(this);
    }

    @Override
    public void run() {
      // computeScrollOffset returns false once the scroller finishes. The list then snaps again in
      // case it landed between slots, reports the selection and runs the end action.
      if (!mScroller.computeScrollOffset()) {
        // animation is done
        mLastFling = 0;
        mScroller.abortAnimation();
        scrollIntoSlots();

        onFinishedMovement();

        if (mEndAction != null) {
          mEndAction.run();
        }

        return;
      }

      int x = mScroller.getCurrX();
      int delta = mLastFling - x;

      // For example, x values 0, -15, -40 give scrollBy 15 and then 25.
      scrollBy(delta);
      mLastFling = x;

      post(this);
    }
  }
}
