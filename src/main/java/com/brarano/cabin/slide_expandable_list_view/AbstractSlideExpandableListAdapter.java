/*
 * Keeps a bit per adapter position in mOpenItems, so each row view, new or recycled, is set open
 * or closed by position in enableFor. mLastOpen and mLastOpenPosition track the one open panel, so
 * it can be closed when another opens or collapseLastOpen is called. A toggle click starts an
 * ExpandCollapseAnimation that slides the panel's bottom margin. A click during a running
 * animation is replayed once that animation ends, and mAnimationListener hears the start and end
 * of each animation.
 */
package com.brarano.cabin.slide_expandable_list_view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListAdapter;

import java.util.BitSet;

/**
 * Wraps a list adapter so that every row has a panel (the expandable view) that slides open below
 * the row when its toggle view is clicked. At most one panel is open; opening another closes it.
 */
public abstract class AbstractSlideExpandableListAdapter extends WrapperListAdapterImpl {
    private static final String TAG = AbstractSlideExpandableListAdapter.class.getSimpleName();

    /**
     * Direction given to animateView and ExpandCollapseAnimation.
     */
    protected static final int EXPAND = 0;
    protected static final int COLLAPSE = 1;

    /**
     * Panel view of the open row while that view is on screen; null once the view was recycled for
     * another row.
     */
    protected View mLastOpen;
    /**
     * -1 means no panel is open.
     */
    protected int mLastOpenPosition = -1;
    /**
     * In milliseconds, as Animation.setDuration takes it.
     */
    protected int mAnimationDuration = 330;
    /**
     * Indexed by adapter position, so open state follows the position, not the item.
     */
    protected final BitSet mOpenItems = new BitSet();
    protected ViewGroup mParent;
    protected Animation.AnimationListener mAnimationListener;

    public AbstractSlideExpandableListAdapter(ListAdapter wrapped) {
        super(wrapped);
    }

    /**
     * @return the view in the row that opens and closes its panel
     */
    public abstract View getExpandToggleButton(View parent);

    /**
     * @return the panel of the row
     */
    public abstract View getExpandableView(View parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mParent = parent;
        // The wrapped adapter builds the row; enableFor then binds its panel and toggle to this
        // position.
        View view = mWrapped.getView(position, convertView, parent);
        enableFor(view, position);
        return view;
    }

    public int getAnimationDuration() {
        return mAnimationDuration;
    }

    /**
     * @param listener told of the start and end of every open and close animation; null for none
     */
    public void setAnimationListener(Animation.AnimationListener listener) {
        mAnimationListener = listener;
    }

    public boolean isAnyItemExpanded() {
        return mLastOpenPosition != -1;
    }

    protected void enableFor(View row, final int position) {
        View button = getExpandToggleButton(row);
        final View target = getExpandableView(row);
        // Rows without a toggle or a panel are left as the wrapped adapter made them.
        if (button == null || target == null) {
            return;
        }
        // A recycled view no longer shows the open row.
        if (target == mLastOpen && position != mLastOpenPosition) {
            mLastOpen = null;
        }
        // Rebinds the open position to its current view, so a later collapse can animate it.
        if (position == mLastOpenPosition) {
            mLastOpen = target;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        // An open row shows its panel at full height; a closed one is GONE, which takes no space
        // whatever its margin.
        if (mOpenItems.get(position)) {
            target.setVisibility(View.VISIBLE);
            params.bottomMargin = 0;
        } else {
            target.setVisibility(View.GONE);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Animation running = target.getAnimation();
                // The click is deferred rather than applied mid-animation, which would start the
                // next animation from a half-slid margin.
                if (running != null && running.hasStarted() && !running.hasEnded()) {
                    // Toggle again once the running animation is over.
                    running.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            notifyAnimationEnd(animation);
                            // performClick runs this listener again; the animation has now ended,
                            // so the toggle goes through. The replaced listener's end event is
                            // forwarded here instead.
                            view.performClick();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    return;
                }
                // Drops the finished animation so it is not checked on the next click.
                target.setAnimation(null);
                // The current visibility alone decides the direction.
                int type = target.getVisibility() == View.VISIBLE ? COLLAPSE : EXPAND;
                mOpenItems.set(position, type == EXPAND);
                if (type == EXPAND) {
                    // Example: panel 2 open, row 5 clicked: panel 2 collapses if its view is on
                    // screen, bit 2 is cleared, and position 5 becomes the tracked open row.
                    if (mLastOpenPosition != -1 && mLastOpenPosition != position) {
                        if (mLastOpen != null) {
                            animateView(mLastOpen, COLLAPSE);
                        }
                        mOpenItems.set(mLastOpenPosition, false);
                    }
                    mLastOpen = target;
                    mLastOpenPosition = position;
                } else if (mLastOpenPosition == position) {
                    mLastOpenPosition = -1;
                }
                animateView(target, type);
            }
        });
    }

    protected void animateView(View target, int type) {
        // The listener forwards start and end to mAnimationListener.
        Animation animation = new ExpandCollapseAnimation(target, type);
        animation.setDuration(mAnimationDuration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (mAnimationListener != null) {
                    mAnimationListener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                notifyAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        target.startAnimation(animation);
    }

    protected void notifyAnimationEnd(Animation animation) {
        if (mAnimationListener != null) {
            mAnimationListener.onAnimationEnd(animation);
        }
    }

    /**
     * Closes the open panel, if any.
     *
     * @return true if a panel was open
     */
    public boolean collapseLastOpen() {
        if (!isAnyItemExpanded()) {
            return false;
        }
        // State is cleared before animating, so isAnyItemExpanded is already false when this
        // returns.
        mOpenItems.set(mLastOpenPosition, false);
        mLastOpenPosition = -1;
        if (mLastOpen != null) {
            animateView(mLastOpen, COLLAPSE);
        } else {
            // The open row is off screen: nothing to animate, but the listener still hears the end.
            notifyAnimationEnd(null);
        }
        return true;
    }

    /**
     * Opens or closes a panel by moving its bottom margin between minus its height and zero, so the
     * rows below follow it.
     */
    protected static class ExpandCollapseAnimation extends Animation {
        protected final View mAnimatedView;
        protected final ViewGroup.MarginLayoutParams mLayoutParams;
        protected final int mEndHeight;
        protected final int mType;

        /**
         * Expand measures the panel's natural height and starts its margin at minus that height,
         * so it grows from nothing; collapse starts from a zero margin.
         */
        public ExpandCollapseAnimation(View view, int type) {
            mAnimatedView = view;
            mType = type;
            mLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (type == EXPAND) {
                View parent = (View) view.getParent();
                // Measuring at most the parent's width lets text wrap as it will when laid out; an
                // unmeasured parent falls back to an unbounded width.
                int widthSpec = parent != null && parent.getWidth() > 0
                        ? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                mLayoutParams.bottomMargin = -view.getMeasuredHeight();
            } else {
                mLayoutParams.bottomMargin = 0;
            }
            // For a collapse this is the height from the panel's last measure.
            mEndHeight = view.getMeasuredHeight();
            // The panel stays visible while sliding either way; a collapse hides it only when it
            // ends.
            view.setVisibility(View.VISIBLE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (interpolatedTime < 1.0f) {
                // Example: height 200 at time 0.25: expand gives -200 + 50 = -150, collapse gives
                // -50.
                mLayoutParams.bottomMargin = mType == EXPAND
                        ? -mEndHeight + (int) (mEndHeight * interpolatedTime)
                        : -(int) (mEndHeight * interpolatedTime);
            } else if (mType == EXPAND) {
                mLayoutParams.bottomMargin = 0;
            } else {
                mLayoutParams.bottomMargin = -mEndHeight;
                mAnimatedView.setVisibility(View.GONE);
            }
            // A margin change has no effect until layout runs, which also moves the rows below.
            mAnimatedView.requestLayout();
        }
    }
}
