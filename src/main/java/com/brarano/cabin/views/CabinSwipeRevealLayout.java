/*
 * Touches go from onInterceptTouchEvent, which decides whether a pull starts, to onTouchEvent,
 * which moves the target with the finger and on release calls open() or close(). Every move ends
 * in slideTo, which animates the target's translation. The open flag, the header flag and the peek
 * height are shared by the code-driven moves and the drag. Nothing moves until setTarget has been
 * called.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Container whose target view slides down to reveal the header behind it (the reminders' group
 * filter). It opens and closes from code; when enabled, the target can also be pulled down while
 * its scrolling list is at the top. A peek slides the target down by the open height, and once
 * the header is marked open, close() returns to that peek instead of to the top.
 */
public class CabinSwipeRevealLayout extends FrameLayout {

    private static final String TAG = CabinSwipeRevealLayout.class.getSimpleName();

    /**
     * In milliseconds, as ViewPropertyAnimator takes it.
     */
    protected static final int ANIMATION_DURATION = 250;

    protected ViewGroup mTarget;
    protected AbsListView mScrollingTarget;
    protected int mRevealDistance;
    protected int mOpenHeight;
    /**
     * Zero until peek() runs, so close() with the header open goes back to the top before any
     * peek.
     */
    protected int mPeekHeight;
    protected boolean mIsOpen;
    protected boolean mHeaderOpen;
    protected int mTouchSlop;
    protected float mDownY;
    /**
     * Set in onInterceptTouchEvent and read by onTouchEvent; once it is true, the rest of the
     * gesture comes to onTouchEvent, and the release clears it.
     */
    protected boolean mDragging;

    public CabinSwipeRevealLayout(Context context) {
        this(context, null);
    }

    public CabinSwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setTarget(ViewGroup target) {
        mTarget = target;
    }

    public void setScrollingTarget(AbsListView scrollingTarget) {
        mScrollingTarget = scrollingTarget;
    }

    /**
     * How far the target follows a pull.
     */
    public void setRevealDistance(int revealDistance) {
        mRevealDistance = revealDistance;
    }

    public void setOpenHeight(int openHeight) {
        mOpenHeight = openHeight;
    }

    public void setHeaderOpen(boolean headerOpen) {
        mHeaderOpen = headerOpen;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public void open() {
        mIsOpen = true;
        // Falls back to the reveal distance when no open height was given: with open height 0 and
        // reveal distance 300, the target slides to 300.
        slideTo(mOpenHeight > 0 ? mOpenHeight : mRevealDistance);
    }

    public void close() {
        mIsOpen = false;
        slideTo(mHeaderOpen ? mPeekHeight : 0);
    }

    public void closeFully() {
        mIsOpen = false;
        mHeaderOpen = false;
        slideTo(0);
    }

    public void peek() {
        // The open height is copied when peek() is called, so a later setOpenHeight does not
        // change where close() returns.
        mPeekHeight = mOpenHeight;
        slideTo(mPeekHeight);
    }

    protected void slideTo(int translationY) {
        if (mTarget != null) {
            mTarget.animate().translationY(translationY).setDuration(ANIMATION_DURATION);
        }
    }

    protected boolean isScrolledToTop() {
        // A missing or empty list counts as at the top; otherwise the first item must be shown and
        // its top must not be above the list's top padding.
        return mScrollingTarget == null || mScrollingTarget.getChildCount() == 0
                || (mScrollingTarget.getFirstVisiblePosition() == 0
                && mScrollingTarget.getChildAt(0).getTop() >= mScrollingTarget.getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mTarget == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Recomputed on every move: a pull starts only while closed, once the finger is
                // more than the touch slop below where it went down, and only with the list at its
                // top, so an upward or small move is left to the list.
                mDragging = !mIsOpen && ev.getY() - mDownY > mTouchSlop && isScrolledToTop();
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        float distance = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Clamped to 0 through the reveal distance: with a distance of 300, a finger 500
                // px down gives 300, and one above the start gives 0.
                mTarget.setTranslationY(Math.max(0, Math.min(distance, mRevealDistance)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // Half the reveal distance, in integer division, decides: with 300, a release 151
                // px down opens and one at 150 closes.
                if (distance > mRevealDistance / 2) {
                    open();
                } else {
                    close();
                }
                break;
        }
        return true;
    }
}
