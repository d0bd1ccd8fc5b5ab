/*
 * Lays out adapter-supplied cards in a separate child layout and moves them by hand to follow a
 * ViewPager whose pages are blank views, so the pager supplies only swipe physics and page
 * callbacks. Each card has an unzoomed position, one card per screen width, and a zoomed position,
 * up to three cards per screen. A pinch scales every card between 1 and a minimum scale and blends
 * each card's X translation between those two positions. When the pinch ends, the state snaps to
 * zoomed or unzoomed and the pager switches to one page per card or one page per group. Down and
 * tap-up touches on the pager reach the card layout through a gesture detector, while scrolls and
 * pinches send a cancel so card presses do not fire; the scale detector is exposed through a
 * getter so the owner can feed it touch events.
 */
package com.brarano.cabin.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brarano.cabin.R;
import com.viewpagerindicator.CirclePageIndicator;

public class ZoomableViewGroup extends RelativeLayout implements ScaleGestureDetector.OnScaleGestureListener, ViewPager.OnPageChangeListener {
    private Interpolator mAccelerateInterpolator;
    private Interpolator mDeccelerateInterpolator;
    /**
     * Caps the cards per zoomed page; animateAway also assumes groups of this size when it
     * computes a group's first index.
     */
    public static final int MAX_PER_PAGE = 3;
    private static final float INTERPOLATE_FACTOR = 2.0f;
    /**
     * Subtracted from the fitted scale so zoomed cards are slightly narrower than their share of
     * the screen, leaving gaps.
     */
    private static final float PADDING_SCALE = 0.05f;
    ScaleGestureDetector mScaleGestureDetector;

    DisplayMetrics mDisplayMetrics;
    ViewPager mViewPager;
    CirclePageIndicator mIndicator;
    ViewGroup mGroupLayout;

    protected ViewPager.OnPageChangeListener mPageChangeListener;

    int mCurrentPage;
    int mPreviousPage;

    int mCurrentZoomedPage;
    int mScrollState;

    /**
     * Set to the display width in pixels, not the view width; cards move this far for each full
     * pager page.
     */
    int mGroupPageWidth;
    private int mGroupPageOffset;

    private int mCardWidth;
    private int mCardHeight;

    SectionsPagerAdapter mSectionsPagerAdapter;
    SectionsPagerAdapter mZoomedPagerAdapter;

    private int mNumPerPage;

    private Adapter mAdapter;
    private GroupDataSetObserver mDataSetObserver;

    /**
     * Fraction of the way, from 0 to 1, that the pager has scrolled from page mCurrentPage toward
     * the next page.
     */
    float mPositionOffset;
    /**
     * mScale is the live card scale, mBeginScale is the scale when a pinch started, and mMinScale
     * is the fully zoomed scale that populate computes.
     */
    float mScale = 1;
    float mBeginScale = 1;
    float mMinScale = 1;
    boolean mZoomed;
    boolean mSwipeDetected;
    private boolean mScrolling;
    private boolean mShouldScale;

    /**
     * Target X translations indexed by child position, before any pager scroll is applied;
     * populate rebuilds both arrays through calculateOffsets whenever the card count changes.
     */
    float[] mZoomedTranslations;
    float[] mUnzoomedTranslations;

    /**
     * While true, pager callbacks leave card translations alone so they don't overwrite the snap
     * animation started in onScaleEnd.
     */
    private boolean mIsAnimating;

    /**
     * Latest pager touch event, kept as the template for the cancel event that cancelGroupPress
     * sends.
     */
    private MotionEvent mLastMotionEvent;

    float mOffset = 0;


    public ZoomableViewGroup(Context context) {
        super(context);
        init();
    }

    public ZoomableViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomableViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Linear remap, for example 0.5 from 0..1 onto 10..30 gives 20; when fromLow equals fromHigh
     * the float division makes the result NaN or infinite.
     */
    public static float mapValueFromRangeToRange(
            float value, float fromLow, float fromHigh, float toLow, float toHigh) {
        float fromRangeSize = fromHigh - fromLow;
        float toRangeSize = toHigh - toLow;
        float valueScale = (value - fromLow) / fromRangeSize;
        return toLow + (valueScale * toRangeSize);
    }

    /**
     * The layout must be inflated before the findViewById lookups, and the display metrics must be
     * read before the page width is set from them.
     */
    private void init() {
        mShouldScale = true;
        mNumPerPage = MAX_PER_PAGE;
        mDataSetObserver = new GroupDataSetObserver();
        Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.zoomable_pager, this, true);
        mGroupPageOffset = context.getResources().getDimensionPixelSize(R.dimen.group_card_offset);
        mIndicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
        mGroupLayout = (ViewGroup) findViewById(R.id.group_layout);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        mDisplayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
        mGroupPageWidth = mDisplayMetrics.widthPixels;

        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mAccelerateInterpolator = new AccelerateInterpolator(INTERPOLATE_FACTOR);
        mDeccelerateInterpolator = new DecelerateInterpolator(INTERPOLATE_FACTOR);

        mCardWidth = getResources().getDimensionPixelSize(R.dimen.select_group_card_width);
        mCardHeight = getResources().getDimensionPixelSize(R.dimen.select_group_card_height);

        // Only down and single-tap-up events reach the card layout, and only while the pager is
        // idle; move events are not forwarded, so a drag is handled by the pager, and the scroll
        // callback cancels any press the forwarded down started.
        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (mScrolling) {
                    return false;
                } else {
                    return mGroupLayout.dispatchTouchEvent(e);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mScrolling) {
                    return false;
                } else {
                    return mGroupLayout.dispatchTouchEvent(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                cancelGroupPress();
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
        // When this listener returns true, Android skips the pager's own onTouchEvent for that
        // event.
        mViewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mLastMotionEvent = event;
                return detector.onTouchEvent(event);
            }
        });

        // Gives cancelGroupPress a valid template before the first real touch arrives.
        mLastMotionEvent = MotionEvent.obtain(SystemClock.currentThreadTimeMillis(), SystemClock.currentThreadTimeMillis(),
                MotionEvent.ACTION_CANCEL, 0, 0, 0);
    }

    public ScaleGestureDetector getmScaleGestureDetector() {
        return mScaleGestureDetector;
    }

    /**
     * A new adapter is registered for change callbacks and the cards are rebuilt at once; passing
     * null throws a NullPointerException at the register call.
     */
    public void setAdapter(Adapter adapter) {
        if (mAdapter != adapter) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mDataSetObserver);
                mAdapter = null;
            }
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mDataSetObserver);
            populate();
        }
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPageChangeListener = listener;
    }

    public boolean isZoomed() {
        return mZoomed;
    }

    public float getZoomedScale() {
        return mMinScale;
    }

    /**
     * With two or fewer cards pinching is disabled and the indicator is hidden, so zoom needs at
     * least three cards.
     */
    private void populate() {
        if (mAdapter.getCount() <= MAX_PER_PAGE - 1) {
            mShouldScale = false;
            mIndicator.setVisibility(View.INVISIBLE);
        } else {
            mShouldScale = true;
            mIndicator.setVisibility(View.VISIBLE);
        }

        mGroupLayout.removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, mGroupLayout);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mCardWidth, mCardHeight);
            child.setLayoutParams(params);
            // New cards take the scale of the current zoom state, so a data change while zoomed
            // keeps them small.
            child.setScaleX(isZoomed() ? mMinScale : 1);
            child.setScaleY(isZoomed() ? mMinScale : 1);
            mGroupLayout.addView(child);
        }
        // Per-page count is the card count clamped to 1..3; for example, a 1080 px display, 3 per
        // page and a 900 px card give 1080/3/900 - 0.05 = 0.35.
        mNumPerPage = Math.min(Math.max(mAdapter.getCount(), 1), MAX_PER_PAGE);
        mMinScale = (((float) mDisplayMetrics.widthPixels) / mNumPerPage) / (float) mCardWidth - PADDING_SCALE;

        calculateOffsets();

        mSectionsPagerAdapter = new SectionsPagerAdapter(mAdapter.getCount());
        // Group pages are rounded up, so 7 cards at 3 per page give 3 zoomed pages.
        mZoomedPagerAdapter = new SectionsPagerAdapter((int) Math.ceil((double) mAdapter.getCount() / mNumPerPage));

        mViewPager.setAdapter(isZoomed() ? mZoomedPagerAdapter : mSectionsPagerAdapter);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(this);
    }

    /**
     * Position is a card index; when zoomed it becomes its group page, so card 4 at 3 per page
     * selects page 1.
     */
    public void setCurrentItem(int position, boolean smoothScroll) {
        mViewPager.setCurrentItem(mZoomed ? getZoomedPage(position) : position, smoothScroll);
    }

    /**
     * Always a card index, even while zoomed.
     */
    public int getCurrentItem() {
        return mCurrentPage;
    }

    public View getViewAtPosition(int position) {
        return mGroupLayout.getChildAt(position);
    }

    /**
     * Indices outside the children are ignored, so callers can pass neighbours beyond either end;
     * the shift is added to the card's current translation.
     */
    private void addAnimation(AnimatorSet.Builder builder, int index, int value) {
        if (index >= 0 && index < mGroupLayout.getChildCount()) {
            View child = mGroupLayout.getChildAt(index);
            builder.with(ObjectAnimator.ofFloat(child, View.TRANSLATION_X, child.getTranslationX() + value));
        }
    }

    /**
     * Adds to the caller's builder animations that push the cards around excludedView a full
     * screen width off each side and fade the indicator. With the zoomed page at 1 the group
     * starts at card 3: excluding card 3 pushes cards 4 and 5 right, excluding card 5 pushes 4 and
     * 3 left, and excluding card 4 pushes 3 left and 5 right. When unzoomed, the same cases
     * compare against the neighbours of mCurrentPage. The caller starts the set.
     */
    public void animateAway(AnimatorSet.Builder builder, View excludedView) {
        int index = mGroupLayout.indexOfChild(excludedView);
        int base = mCurrentZoomedPage * MAX_PER_PAGE;
        if ((isZoomed() && index == base) || !isZoomed() && index == mCurrentPage - 1) {
            addAnimation(builder, index + 1, mDisplayMetrics.widthPixels);
            addAnimation(builder, index + 2, mDisplayMetrics.widthPixels);
        } else if ((isZoomed() && index == base + 2) || !isZoomed() && index == mCurrentPage + 1) {
            addAnimation(builder, index - 1, -mDisplayMetrics.widthPixels);
            addAnimation(builder, index - 2, -mDisplayMetrics.widthPixels);
        } else {
            addAnimation(builder, index - 1, -mDisplayMetrics.widthPixels);
            addAnimation(builder, index + 1, mDisplayMetrics.widthPixels);
        }

        builder.with(ObjectAnimator.ofFloat(mIndicator, View.ALPHA, 0));
    }

    /**
     * Puts every card except the excluded one back where the current zoom state places it, and
     * makes the indicator visible again.
     */
    public void resetViews(View excluded) {
        for (int i = 0; i < mGroupLayout.getChildCount(); i++) {
            View child = mGroupLayout.getChildAt(i);
            if (child != excluded) {
                child.setTranslationX(getTranslationForView(child));
            }
        }
        mIndicator.setAlpha(1f);
    }

    /**
     * side centres a card on screen; with a 1080 px display and a 900 px card it is 90. Unzoomed,
     * card 2 sits at 2 * 1080 + 90 = 2250. Zoomed at 3 per page, cards 3, 4 and 5 sit at 810, 1170
     * and 1530, so the middle card of each group is centred on its page and its neighbours are 360
     * px to either side.
     */
    private void calculateOffsets() {
        int side = (mDisplayMetrics.widthPixels - mCardWidth) / 2;
        mUnzoomedTranslations = new float[mGroupLayout.getChildCount()];
        mZoomedTranslations = new float[mGroupLayout.getChildCount()];
        for (int i = 0; i < mGroupLayout.getChildCount(); i++) {
            float translation = getFinalOffsetZoomed(i);
            mZoomedTranslations[i] = side + translation;
            mUnzoomedTranslations[i] = (mDisplayMetrics.widthPixels) * i + side;
        }
    }

    /**
     * Integer group index; at 3 per page cards 0..2 give 0 and cards 3..5 give 1.
     */
    private int getZoomedPage(int page) {
        return (int) ((float) page / mNumPerPage);
    }

    private int getFinalOffsetZoomed(int page) {
        int zoomedPage = getZoomedPage(page);
        int start = zoomedPage * mDisplayMetrics.widthPixels;
        int offset = (page % mNumPerPage) * (mDisplayMetrics.widthPixels) / mNumPerPage;
        return start + offset - mDisplayMetrics.widthPixels / mNumPerPage;
    }

    /**
     * Moves the card linearly between its unzoomed position, which follows the pager, and its
     * zoomed position, shifted back by the current group's page start; a scale of 1 yields the
     * unzoomed value and mMinScale yields the zoomed one. With mMinScale 0.35, a scale of 0.675
     * lands halfway.
     */
    private float getTranslationForZoom(int page) {
        float unzoomed = getTranslationForPage(page);
        float zoomed = mZoomedTranslations[page] - getZoomedPage(mCurrentPage) * mDisplayMetrics.widthPixels;
        return isZoomed() ? mapValueFromRangeToRange(mScale, mMinScale, 1, zoomed, unzoomed) : mapValueFromRangeToRange(mScale, 1, mMinScale, unzoomed, zoomed);
    }

    /**
     * Linear search over the children; returns 0 for a view that is not a card.
     */
    public float getTranslationForView(View group) {
        for (int i = 0; i < mGroupLayout.getChildCount(); i++) {
            View child = mGroupLayout.getChildAt(i);
            if (child == group) {
                return getTranslationForZoom(i);
            }
        }
        return 0;
    }

    /**
     * When zoomed, all cards slide together by the pager offset; when unzoomed, each card gets its
     * own offset from getTranslationForPage.
     */
    private void updateGroupScroll() {
        mOffset = mPositionOffset * mGroupPageWidth;
        if (!mIsAnimating) {
            for (int i = 0; i < mGroupLayout.getChildCount(); i++) {
                View child = mGroupLayout.getChildAt(i);
                if (isZoomed()) {
                    child.setTranslationX(mZoomedTranslations[i] - mCurrentZoomedPage * mDisplayMetrics.widthPixels - mOffset);
                } else {
                    child.setTranslationX(getTranslationForPage(i));
                }
            }
        }
    }

    /**
     * The base value puts the current card at the centring offset, and each neighbour then gets an
     * extra offset so it peeks in from the side instead of sitting a full screen away. With w the
     * display width and g the card offset, at mPositionOffset 0 the previous card sits at side -
     * 3w/4 + g and the next card at side + 3w/4 - g. At 1 the current card reaches the
     * previous-card spot and the next card reaches side, centred. Moving forward, the next card
     * follows an accelerating curve; moving back, the current card follows a decelerating curve.
     */
    public float getTranslationForPage(int page) {
        float offset = 0;
        if (page == mCurrentPage - 1) {
            offset = (mDisplayMetrics.widthPixels / 4 + mGroupPageOffset - (mPositionOffset) * mGroupPageWidth);
        } else if (page == mCurrentPage) {
            float input = mCurrentPage >= mPreviousPage ? mPositionOffset : mDeccelerateInterpolator.getInterpolation(mPositionOffset);
            offset = -mapValueFromRangeToRange(input, 0, 1, 0, (mGroupPageWidth - mDisplayMetrics.widthPixels / 4 - mGroupPageOffset));
        } else if (page == mCurrentPage + 1) {
            float input = mCurrentPage >= mPreviousPage ? mAccelerateInterpolator.getInterpolation(mPositionOffset) : mPositionOffset;
            offset = mapValueFromRangeToRange(input, 0, 1, -mDisplayMetrics.widthPixels / 4 - mGroupPageOffset, -mGroupPageWidth);
        } else if (page < mCurrentPage - 1) {
            offset = -mOffset;
        } else if (page > mCurrentPage + 1) {
            offset = -mapValueFromRangeToRange(mPositionOffset, 0, 1, 0, mGroupPageWidth + mDisplayMetrics.widthPixels / 4 + mGroupPageOffset);
        }

        return mUnzoomedTranslations[page] - mCurrentPage * mGroupPageWidth + offset;
    }

    /**
     * When zoomed, changing the group selects its middle card, capped at the last card; for
     * example, 7 cards and page 2 give min(6, 7) = 6. Staying on the same group keeps whichever
     * card is already current.
     */
    private void updateCurrentPages(int position) {
        if (isZoomed()) {
            int oldPage = mCurrentZoomedPage;
            mCurrentZoomedPage = position;
            if (mCurrentZoomedPage != oldPage) {
                mCurrentPage = Math.min(mAdapter.getCount() - 1, mCurrentZoomedPage * mNumPerPage + 1);
            }
        } else {
            mCurrentPage = position;
            mCurrentZoomedPage = getZoomedPage(mCurrentPage);
        }
    }

    /**
     * The page in effect when a swipe began is captured only on the first callback of that swipe,
     * since mSwipeDetected stays true until the pager goes idle; the interpolator choice depends
     * on it.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!mSwipeDetected) {
            mPreviousPage = mCurrentPage;
        }
        mSwipeDetected = true;
        updateCurrentPages(position);
        mPositionOffset = positionOffset;
        updateGroupScroll();

        if (mPageChangeListener != null) {
            mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        updateCurrentPages(position);

        updateGroupScroll();

        if (mPageChangeListener != null) {
            mPageChangeListener.onPageSelected(position);
        }
    }

    /**
     * Any non-idle state blocks forwarded taps and cancels a press already in progress.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mSwipeDetected = false;
            mScrolling = false;
        } else {
            mScrolling = true;
            cancelGroupPress();
        }
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * A copy of the last event, changed to ACTION_CANCEL, makes cards drop a pending press; only
     * the copy is recycled.
     */
    private void cancelGroupPress() {
        MotionEvent event = MotionEvent.obtain(mLastMotionEvent);
        event.setAction(MotionEvent.ACTION_CANCEL);
        mGroupLayout.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Because this method always returns false, the detector keeps measuring the factor from the
     * start of the gesture. The factor is applied additively: a begin scale of 1 and a factor of
     * 0.8 give 0.8, which is then clamped to mMinScale..1.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        mScale = mBeginScale - (1 - detector.getScaleFactor());
        mScale = Math.max(mMinScale, Math.min(mScale, 1));

        if (Float.isNaN(mScale)) {
            mScale = 1;
        }
        for (int i = 0; i < mGroupLayout.getChildCount(); i++) {
            View child = mGroupLayout.getChildAt(i);
            child.setScaleX(mScale);
            child.setScaleY(mScale);

            float translation = getTranslationForZoom(i);
            child.setTranslationX(translation);
        }
        return false;
    }

    @Override

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The first card's scale stands for all cards, since every card is scaled together; a
        // child exists here because mShouldScale needs at least three cards.
        if (mShouldScale) {
            mBeginScale = mGroupLayout.getChildAt(0).getScaleX();
            mIndicator.animate().alpha(0);
            cancelGroupPress();
            return true;
        }
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        {
            View child = mGroupLayout.getChildAt(0);
            // Snaps at the midpoint between the two scales, 0.675 when mMinScale is 0.35; smaller
            // scales end zoomed.
            if (child.getScaleX() < (mMinScale + 1) / 2) {
                mZoomed = true;
                mScale = mMinScale;
            } else {
                mZoomed = false;
                mScale = 1;
            }
            for (int i = 0; i < mGroupLayout.getChildCount(); i++) {
                child = mGroupLayout.getChildAt(i);
                // mZoomed and mScale are set first so these targets are the final positions.
                float translation = getTranslationForZoom(i);
                child.animate().scaleX(mScale).scaleY(mScale).translationX(translation);
            }
        }

        // Swapping the pager adapter triggers page callbacks; this flag keeps them from moving the
        // cards until the indicator has faded back in.
        mIsAnimating = true;
        if (isZoomed()) {
            mViewPager.setAdapter(mZoomedPagerAdapter);
            mViewPager.setCurrentItem(mCurrentZoomedPage, false);
            mIndicator.setViewPager(mViewPager);
            mIndicator.setOnPageChangeListener(this);
        } else {
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mViewPager.setCurrentItem(mCurrentPage, false);
            mIndicator.setViewPager(mViewPager);
            mIndicator.setOnPageChangeListener(this);
        }

        mIndicator.animate().alpha(1).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mIsAnimating = false;
                // The listener is cleared so later indicator animations do not reset the flag.
                mIndicator.animate().setListener(null);
            }
        });
    }

    /**
     * Pages are empty full-size views; only the page count matters, because it sets how far the
     * pager can scroll.
     */
    public class SectionsPagerAdapter extends PagerAdapter {
        private int mNumItems;

        public SectionsPagerAdapter(int numItems) {
            mNumItems = numItems;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = new View(container.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mNumItems;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Any data change or invalidation rebuilds every card and both pager adapters.
     */
    private class GroupDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    }
}
