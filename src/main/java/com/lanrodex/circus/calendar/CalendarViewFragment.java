/*
 * Shows a calendar that switches between a month grid of up to six week rows and a horizontally
 * scrolling strip of days, with one selected date (mFocusDate) kept in sync across both.
 * onCreateView builds the month grid and wires the strip. The strip's CalendarWeekAdapter is
 * rebuilt with wider date bounds whenever the user scrolls near either end. updateCalendarView
 * then repaints whichever mode is active from mFocusDate. Clicking the title, the gripper or a
 * month cell runs the toggle listener, which slides the month grid in or out while reporting
 * heights to a FragmentHeightAnimationObserver. Day, month, reload and mode changes go out to a
 * CalendarViewNavigationListener, which can push activity counts back through
 * updateActivitiesForDay.
 */
package com.lanrodex.circus.calendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.utils.BuildUtils;
import com.lanrodex.circus.utils.DateUtils;
import com.lanrodex.circus.utils.FontCache;
import com.lanrodex.circus.views.CabinTwoWayView;
import com.lanrodex.circus.views.RotatableImageView;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.lucasr.twowayview.TwoWayView;

/**
 * Represents a fragment which contains a calendar.  The display can either be in "Month Mode", where up to six weeks
 * of day cells are showing, or it can be in "Week Mode", where a horizontal scrollable list view is used to
 * display the days.  The calendar can be interacted with and days can be selected as desired.
 */
public class CalendarViewFragment extends SherlockFragment {
    /**
     * Callbacks to the host: onDayChanged from selectDay, onMonthChanged from the previous/next
     * buttons, onReloadCalendarData whenever the strip's adapter is replaced, and onModeChanged
     * when a slide animation ends.
     */
    public interface CalendarViewNavigationListener {
        public void onDayChanged(Calendar day);
        public void onMonthChanged(Calendar month);
        public void onReloadCalendarData();
        public void onModeChanged(Mode viewMode);
    }

    /**
     * Receives fragment heights during the month slide; onHeightChangeComplete is called from the
     * slide animator's end listener after the layout heights are restored to wrap content.
     */
    public interface FragmentHeightAnimationObserver {
        public void onHeightChange(float height, Runnable endAction);
        public void onHeightChangeComplete();
    }

    /**
     * Stored in the fragment arguments by its enum name and parsed back with valueOf in onCreate.
     */
    public static enum Mode {
        WeekView, MonthView;
    }

    private static final String TAG = CalendarViewFragment.class.getSimpleName();
    public static final String BUNDLE_VIEW_MODE = "ViewMode";
    protected Mode mViewMode;

    /**
     * Six rows is the most a Monday-first month can span, e.g. a 31-day month starting on a Sunday
     * fills 1 + 7 + 7 + 7 + 7 + 2 days across six rows.
     */
    protected static final int MAX_WEEKS = 6;
    protected static final int SCROLL_DURATION_PER_DAY = 30;
    protected static final int MINIMUM_SCROLL_DURATION = 250;
    protected static final int MONTH_VIEW_APPEAR_DURATION = 500;
    protected static final int GRIPPER_ROTATINO_DURATION = 300;

    // Which days of the week to display - start with Monday
    protected static final int[] DAYS_OF_WEEK = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    protected RotatableImageView mGripper;
    protected View mGripperHolder;

    /**
     * Maps each in-month day's internal date string to its grid cell; cleared and refilled on
     * every month-mode updateCalendarView, so it only ever holds days of the focused month.
     */
    protected Hashtable<String, WeakReference<View>> mMonthDayIndex = new Hashtable<String, WeakReference<View>>();

    protected LinearLayout mMonthView;
    /**
     * Stays null until the first month-mode constructCalendar; once set, the grid is reused and
     * only repainted.
     */
    protected LinearLayout[] mWeekRows;

    protected CabinTwoWayView mWeekView;
    /**
     * Replaced wholesale by updateWeekAdapter rather than mutated; getEarliestDate, getLatestDate
     * and scrollToDay dereference it, so they need onStart to have run first.
     */
    protected volatile CalendarWeekAdapter mWeekAdapter;

    protected TextView mMonthTitle;
    protected View mPreviousMonthButton;
    protected View mNextMonthButton;

    protected Typeface mRobotoLight;

    protected int mTodayColor;
    protected int mTodayBackgroundColor;
    protected int mCurrentDayColor;
    protected int mCurrentDayBackgroundColor;
    protected int mFutureDayColor;
    protected int mPastDayColor;
    protected int mBackgroundColor;
    protected int mHeaderBackgroundColor;

    protected String mActivityIndicator;
    protected ViewPropertyAnimator mGripperAnimator;
    /**
     * The selected day, and in month mode also the month being shown; the previous/next buttons
     * shift it by whole months.
     */
    protected Calendar mFocusDate = Calendar.getInstance();

    protected CalendarViewNavigationListener mListener;
    protected FragmentHeightAnimationObserver mFragmentHeightListener;
    protected ToggleModeHandler mToggleModeHandler;

    protected int mWidthOfDayCell;
    protected int mHeightOfDayCell;
    protected int mGripperHeight;
    protected int mMonthTitleHeight;

    protected int mFragmentMinimumHeight; // This is what the height of the fragment should be after sliding down

    protected ValueAnimator mMonthSlidingAnimator; // The animation for sliding between week/month view

    /**
     * Captured when the fragment is created and not refreshed here, unlike the local today that
     * updateCalendarView reads for coloring.
     */
    protected Calendar mToday = Calendar.getInstance();

    protected View.OnClickListener mToggleModeClickListener;

    /**
     * Used by month cells: selects the tapped day and then switches to week mode once the week
     * strip is about to draw.
     */
    protected View.OnClickListener mUpdateDayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The pre-draw listener is registered before handleDayClick, so the mode toggle runs
            // on the next draw, after the new day has already been selected and the views
            // refreshed.
            final ViewTreeObserver observer = mWeekView.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // A ViewTreeObserver can die when its view's attachment changes, and removing
                    // a listener from a dead one throws, hence the isAlive check.
                    if (observer.isAlive()) {
                        observer.removeOnPreDrawListener(this);
                    }
                    // Returning false cancels this one draw pass; the toggle has just changed
                    // visibility and will schedule a fresh layout.
                    mToggleModeClickListener.onClick(mMonthTitle);
                    return false;
                }
            });
            handleDayClick(v, true);
        }
    };

    /**
     * The mode travels as its enum name in the arguments so it survives fragment re-creation;
     * onCreate reads it back.
     */
    public static CalendarViewFragment newInstance(Mode mode) {
        CalendarViewFragment fragment = new CalendarViewFragment();

        Bundle arguments = new Bundle();
        arguments.putString(CalendarViewFragment.BUNDLE_VIEW_MODE, mode.toString());
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Week mode creates the adapter inside updateCalendarView, but month mode only syncs an
     * adapter that already exists, so one is built around today here before jumping to the focus
     * date.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateCalendarView();
        if (mWeekAdapter == null) {
            updateWeekAdapter(mToday);
        }
        mWeekView.jumpToPosition(mWeekAdapter.getPositionOfDate(mFocusDate), true);

        EasyTracker.getTracker().sendView(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewMode = Mode.MonthView;

        // getArguments() is dereferenced directly, so the fragment must be created with arguments
        // as newInstance does; an unparsable name falls back to MonthView after logging.
        if (getArguments().containsKey(BUNDLE_VIEW_MODE)) {
            String modeString = getArguments().getString(BUNDLE_VIEW_MODE);
            try {
                mViewMode = Mode.valueOf(modeString);
            }
            catch (Exception e) {
                Log.w(TAG, "Could not parse calendar mode: " + modeString, e);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRobotoLight = FontCache.getInstance().getFont(getActivity(), FontCache.FontType.RobotoLight);
        mHeaderBackgroundColor = getResources().getColor(R.color.calendar_day_header_background);
        mBackgroundColor = getResources().getColor(R.color.calendar_background);
        mFutureDayColor = getResources().getColor(R.color.calendar_future_day_color);
        mCurrentDayColor = getResources().getColor(R.color.calendar_month_current_day_color);
        mCurrentDayBackgroundColor = getResources().getColor(R.color.calendar_month_current_day_background);
        mTodayColor = getResources().getColor(R.color.calendar_month_today_color);
        mTodayBackgroundColor = getResources().getColor(R.color.calendar_month_today_background_color);
        mPastDayColor = getResources().getColor(R.color.calendar_past_day_color);
        mActivityIndicator = getString(R.string.calendar_activity_item);

        // Also the per-day step used by scrollToDay to turn a position difference into a fling
        // distance.
        mWidthOfDayCell = getResources().getDimensionPixelSize(R.dimen.calendar_week_day_cell_width);
        mHeightOfDayCell = getResources().getDimensionPixelSize(R.dimen.calendar_week_day_height);
        mGripperHeight = getResources().getDimensionPixelSize(R.dimen.calendar_gripper_height);
        mMonthTitleHeight = getResources().getDimensionPixelSize(R.dimen.calendar_month_row_height);
        
        // The height with only the strip showing, e.g. gripper 24 + day cell 80 + title 48 = 152
        // px.
        mFragmentMinimumHeight = mGripperHeight + mHeightOfDayCell + mMonthTitleHeight;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar_view, null);

        mPreviousMonthButton = view.findViewById(R.id.prev_month);
        mNextMonthButton = view.findViewById(R.id.next_month);
        mMonthTitle = (TextView) view.findViewById(R.id.month_title);

        // Flips mViewMode, swaps which view constructCalendar shows, repaints, and on newer
        // platforms animates the gripper and slides the month grid; the same listener serves the
        // title, the gripper, month cells and ToggleModeHandler.
        mToggleModeClickListener = new View.OnClickListener() {

            @Override
            @SuppressLint("NewApi")
            public void onClick(View v) {
                if (mViewMode == Mode.MonthView) {
                    mViewMode = Mode.WeekView;
                    // Asks the adapter not to fade in the selected day during the switch;
                    // selectDay turns this back on.
                    mWeekAdapter.setDisableFadeInOfSelectedDay(true);
                }
                else {
                    mViewMode = Mode.MonthView;
                }

                // The month paging buttons only make sense over the grid; in week mode scrolling
                // the strip moves between months.
                mPreviousMonthButton.setVisibility(mViewMode == Mode.MonthView ? View.VISIBLE : View.GONE);
                mNextMonthButton.setVisibility(mViewMode == Mode.MonthView ? View.VISIBLE : View.GONE);

                // constructCalendar sets the final visibility first; the animation branches below
                // temporarily make the outgoing view visible again so both are on screen while
                // sliding.
                constructCalendar(inflater, mViewMode);
                updateCalendarView();

                // ViewPropertyAnimator and the animated rotation need this API level; older
                // devices take the simple rotate in the else branch.
                if (BuildUtils.isHoneycombMR1OrGreater()) {

                    // Cancelling a running rotation before starting a new one stops rapid taps
                    // from stacking rotateBy calls.
                    if (mGripperAnimator != null) {
                        mGripperAnimator.cancel();
                    }

                    // Rotates the view by a relative half turn; the end listener then sets the
                    // image rotation on RotatableImageView and invalidates so the drawn image
                    // matches.
                    mGripperAnimator = mGripper.animate().rotationBy(-180f).setDuration(GRIPPER_ROTATINO_DURATION).setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mGripperAnimator = null;
                            mGripper.setImageRotation(180f);
                            mGripper.invalidate();
                        }
                    });

                    // Cancelling a running slide means only one animator drives the month grid's
                    // translation and the pinned layout heights at a time.
                    if (mMonthSlidingAnimator != null && mMonthSlidingAnimator.isStarted()) {
                        mMonthSlidingAnimator.cancel();
                    }

                    // A MeasureSpec of 0 is UNSPECIFIED, so this yields the grid's natural height
                    // with its visible rows regardless of the parent's current size.
                    mMonthView.measure(0, 0);

                    int monthHeight = mMonthView.getMeasuredHeight();
                    // The fragment's full height with the grid showing, e.g. title 48 + gripper 24
                    // + grid 420 = 492 px; the evaluator gets both this and
                    // mFragmentMinimumHeight.
                    int maxHeight = mMonthTitleHeight + mGripperHeight + monthHeight;

                    // Heights are pinned for the duration of the slide so the grid and its parent
                    // keep a fixed size while the evaluator moves views; the end listener restores
                    // WRAP_CONTENT.
                    mMonthView.getLayoutParams().height = monthHeight;
                    ((ViewGroup)mMonthView.getParent()).getLayoutParams().height = mGripperHeight + monthHeight + mMonthTitleHeight;

                    // Opening the grid: the animated value runs from -monthHeight to 0, and the
                    // strip is kept visible underneath until the slide ends.
                    if (mViewMode == Mode.MonthView) {
                        mWeekView.setVisibility(View.VISIBLE);

                        mMonthSlidingAnimator =
                            ObjectAnimator.ofObject(
                                new CalendarSlidingAnimationEvaluator(
                                    mFragmentHeightListener,
                                    mFragmentMinimumHeight,
                                    maxHeight)
                                .addAnimationData(
                                    new CalendarSlidingAnimationEvaluator.CalendarAnimationData(mGripperHolder))
                                .addAnimationData(
                                    new CalendarSlidingAnimationEvaluator.CalendarAnimationData(mMonthView, mGripperHeight, monthHeight, Integer.MAX_VALUE)),
                            monthHeight * -1.f,
                            0.f);
                    }
                    else {
                        // Slide the month view up out of sight to reveal the week view
                        mMonthView.setVisibility(View.VISIBLE);

                        // Closing the grid: the reverse range, 0 to -monthHeight, with the gripper
                        // holder given an end translation of 0.
                        mMonthSlidingAnimator =
                                ObjectAnimator.ofObject(
                                    new CalendarSlidingAnimationEvaluator(
                                        mFragmentHeightListener,
                                        mFragmentMinimumHeight,
                                        maxHeight)
                                    .addAnimationData(
                                        new CalendarSlidingAnimationEvaluator.CalendarAnimationData(mGripperHolder)
                                            .setEndTranslationY(0))
                                    .addAnimationData(
                                        new CalendarSlidingAnimationEvaluator.CalendarAnimationData(mMonthView, mGripperHeight, monthHeight, Integer.MAX_VALUE)),
                                    0.f,
                                    ((float)monthHeight) * -1.f);

                    }

                    // After the slide the outgoing view is hidden: the strip only becomes
                    // INVISIBLE, keeping its layout, while the grid becomes GONE.
                    mMonthSlidingAnimator.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (mViewMode == Mode.MonthView){
                                mWeekView.setVisibility(View.INVISIBLE);
                            }
                            else {
                                mMonthView.setVisibility(View.GONE);
                            }

                            // Switch the month view to a software layer and reset the sliding state
                            mMonthView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            // Translations are zeroed because the views are back in their normal
                            // layout positions once the heights return to wrap content.
                            mGripperHolder.setTranslationY(0f);
                            mMonthView.setTranslationY(0f);
                            mMonthView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            ((ViewGroup)mMonthView.getParent()).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                            if (mFragmentHeightListener != null) {
                                mFragmentHeightListener.onHeightChangeComplete();
                            }

                            if (mListener != null) {
                                mListener.onModeChanged(mViewMode);
                            }
                        }
                    });

                    // With 500 ms and an accelerating interpolator the slide starts slowly and
                    // speeds up toward its end.
                    mMonthSlidingAnimator.setDuration(MONTH_VIEW_APPEAR_DURATION);
                    mMonthSlidingAnimator.setInterpolator(new AccelerateInterpolator());
                    mMonthSlidingAnimator.start();
                }
                else {
                    // Simple rotate
                    mGripper.setImageRotation(180f);
                    mGripper.invalidate();
                }
            }
        };

        // The handler keeps only a weak reference to the toggle listener; posting any message to
        // it toggles the mode.
        mToggleModeHandler = new ToggleModeHandler(mToggleModeClickListener);
        mMonthTitle.setOnClickListener(mToggleModeClickListener);

        // Click handlers for the next and previous buttons
        View.OnClickListener navigateMonth = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moves mFocusDate by a whole month; Calendar clamps the day, so from Jan 31
                // "next" gives Feb 28 or 29.
                if (v == mPreviousMonthButton) {
                    mFocusDate.add(Calendar.MONTH, -1);
                    EasyTracker.getTracker().sendEvent("calendar", "button_pressed", "prev_month", null); 
                }
                else if (v == mNextMonthButton) {
                    mFocusDate.add(Calendar.MONTH, 1);
                    EasyTracker.getTracker().sendEvent("calendar", "button_pressed", "next_month", null); 
                }

                updateMonthTitle();

                // Reset activities for day for the month only
                for (WeakReference<View> viewReference : mMonthDayIndex.values()) {
                    View view = viewReference.get();
                    if (view != null) {
                        DayCellViewHolder holder = (DayCellViewHolder) view.getTag();
                        // The grid cells are reused for the new month, so counts from the old
                        // month must not carry over to the same cells.
                        holder.activitiesForDay = 0;
                    }
                }

                // Repaints the grid for the new month and, through the week sync there,
                // repositions the strip.
                updateCalendarView();

                if (mListener != null) {
                    mListener.onMonthChanged(mFocusDate);
                }
            }
        };

        mPreviousMonthButton.setOnClickListener(navigateMonth);
        mNextMonthButton.setOnClickListener(navigateMonth);

        // Show the focused month in the title
        updateMonthTitle();

        mMonthView = (LinearLayout) view.findViewById(R.id.calendar_table);
        mWeekView = (CabinTwoWayView)view.findViewById(R.id.calendar_week);
        // No choice mode and a transparent selector mean tapping a strip item draws no list
        // highlight; selection is shown by the adapter from the focus date.
        mWeekView.setChoiceMode(TwoWayView.ChoiceMode.NONE);
        mWeekView.setSelector(new ColorDrawable(0));

        mWeekView.centerOnView(view.findViewById(R.id.calendar_week_center));

        // Dynamically compute the offset needed to make this look right
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int weekDayWidth = getResources().getDimensionPixelSize(R.dimen.calendar_week_day_cell_width);
        // Offset that centers one day cell on screen, e.g. (720 - 96) / 2 = 312 px.
        int left = (metrics.widthPixels - weekDayWidth) / 2;
        mWeekView.setOffset(left);

        View footerView = new View(getActivity());
        // A one-pixel divider added as a non-selectable footer so it closes off the last day
        // without being clickable.
        footerView.setLayoutParams(new TwoWayView.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        footerView.setBackgroundColor(getResources().getColor(R.color.calendar_week_day_divider_color));
        mWeekView.addFooterView(footerView, null, false);

        mWeekView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Strip items go through the same handler as month cells; only views tagged with a
                // DayCellViewHolder change the selection.
                handleDayClick(view, true);
            }
        });

        // Add listener for end page changed so that we can reload the calendar data if we've reached it
        mWeekView.setOnScrollListener(new TwoWayView.OnScrollListener() {

            // Minimum gap in ms between two adapter rebuilds, so one fling near an edge does not
            // extend the range repeatedly.
            protected static final long CALENDAR_RELOAD_TIMEOUT = 1000;
            // Starts at 0, so the first edge reached always triggers a reload.
            protected long mLastCalendarReload;

            @Override
            public void onScrollStateChanged(TwoWayView view, int scrollState) {}

            @Override
            public void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Null check here as we might've already detached from the activity
                if (getActivity() != null) {
                    Object item = view.getItemAtPosition(firstVisibleItem + 2); // Look a couple of positions past the first visible item
                    if (item instanceof CalendarWeekAdapter.CalendarDisplayData) {
                        CalendarWeekAdapter.CalendarDisplayData data = (CalendarWeekAdapter.CalendarDisplayData) item;
                        // The title follows the month of the day two items into the visible range
                        // rather than the partly hidden first one.
                        mMonthTitle.setText(getString(R.string.title_month, data.date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()), data.date.get(Calendar.YEAR)));
                    }

                    // Refresh the calendar data
                    if (firstVisibleItem == 1 && System.currentTimeMillis() > mLastCalendarReload + CALENDAR_RELOAD_TIMEOUT) {

                        // Reached when the strip's second item is first visible: one month is
                        // prepended by rebuilding the adapter. Clones keep the add from touching
                        // whatever Calendar the adapter returned.
                        Calendar earliestDate = (Calendar) mWeekAdapter.getEarliestDate().clone();
                        Calendar originalEarliestDate = (Calendar) earliestDate.clone();
                        earliestDate.add(Calendar.MONTH, -1);
                        updateWeekAdapter(earliestDate, mWeekAdapter.getLatestDate());

                        // Jump back to the position right on the date
                        int previousPosition = mWeekAdapter.getPositionOfDate(originalEarliestDate);
                        // The old earliest date is now a month into the list; jumping to it keeps
                        // the same days on screen instead of leaving the view at the new start.
                        mWeekView.jumpToPosition(previousPosition, true);

                        mLastCalendarReload = System.currentTimeMillis();
                    }
                    else if (firstVisibleItem + visibleItemCount == totalItemCount - 1 && System.currentTimeMillis() > mLastCalendarReload + CALENDAR_RELOAD_TIMEOUT) {
                        // Refresh the calendar data

                        Calendar latestDate = (Calendar) mWeekAdapter.getLatestDate().clone();
                        // The end case: e.g. total 100 items, first visible 90, 9 visible gives 99
                        // == 99, so one month is appended.
                        Calendar originalLatestDate = (Calendar) latestDate.clone();
                        latestDate.add(Calendar.MONTH, 1);
                        updateWeekAdapter(mWeekAdapter.getEarliestDate(), latestDate);

                        // Jump back to the position right on the date
                        int previousPosition = mWeekAdapter.getPositionOfDate(originalLatestDate);
                        // Jumps to the old last date so the new adapter shows the same days as
                        // before the rebuild.
                        mWeekView.jumpToPosition(previousPosition, true);

                        mLastCalendarReload = System.currentTimeMillis();
                    }
                }
            }
        });

        // Populate the calendar view
        constructCalendar(inflater, mViewMode);

        // Looked up after constructCalendar, whose toggle-free first call does not use it; the
        // toggle listener needs it before any slide.
        mGripperHolder = view.findViewById(R.id.calendar_gripper_holder);

        mGripper = (RotatableImageView) view.findViewById(R.id.calendar_gripper);
        mGripper.setOnClickListener(mToggleModeClickListener);

        // The gripper's touch target is widened horizontally by this much on each side.
        final int extension = getResources().getDimensionPixelSize(R.dimen.calendar_gripper_extension_size);

        // Extend the touch area around the gripper
        if (mGripper.getParent() != null && mGripper.getParent() instanceof View) {
            ((View)mGripper.getParent()).post(new Runnable() {

                @Override
                public void run() {
                    // Posted so the gripper has been laid out when getHitRect runs; earlier it
                    // would return an empty rect.
                    Rect gripperDelegate = new Rect();
                    mGripper.getHitRect(gripperDelegate);

                    // E.g. a hit rect 100..140 with extension 20 becomes 80..160; the vertical
                    // extent is left as is.
                    gripperDelegate.left -= extension;
                    gripperDelegate.right += extension;

                    ((View)mGripper.getParent()).setTouchDelegate(new TouchDelegate(gripperDelegate, mGripper));
                }
            });
        }

        return view;
    }

    /**
     * Selects today in the current mode, scrolling or switching month as needed before the
     * selection is made.
     */
    public void selectToday() {

        if (mViewMode == Mode.WeekView) {

            final Runnable endAction = new Runnable() {

                @Override
                public void run() {
                    selectDay(mToday, true);
                }
            };

            // Check to see if we're already showing today in the week view - if we are, we can call the end action now
            if (mWeekView.getPosition(false) == mWeekAdapter.getPositionOfDate(mToday)) {
                // scrollToDay does nothing when the positions already match, so the end action
                // would never run; it is called directly instead.
                endAction.run();
            }
            else {
                // The selection waits until the fling ends so the strip does not repaint
                // mid-scroll.
                scrollToDay(mToday, endAction);
            }
        }
        else {
            // Month and year are compared here. Outside today's month the day is selected through
            // selectDay.
            if (mFocusDate.get(Calendar.MONTH) != mToday.get(Calendar.MONTH) || mFocusDate.get(Calendar.YEAR) != mToday.get(Calendar.YEAR)) {
                // Cloned so later month paging on mFocusDate cannot alter mToday.
                mFocusDate = (Calendar) mToday.clone();
                updateMonthTitle();
                selectDay(mToday, true);
            }
            else if (mMonthViewTodayCell != null) {
                // mMonthViewTodayCell was set by the last month repaint; handleDayClick ignores it
                // if today is already the focus date.
                handleDayClick(mMonthViewTodayCell, true);
            }
        }
    }

    /**
     * Builds an adapter whose range reaches includeDate: when compareDates(focus, includeDate)
     * gives -1, the branch the code also uses for "earlier" when coloring past days, includeDate
     * becomes the max bound; otherwise the min bound.
     */
    protected void updateWeekAdapter(Calendar includeDate) {
        if (DateUtils.compareDates(mFocusDate, includeDate) == -1) {
            updateWeekAdapter(null, includeDate);
        }
        else {
            updateWeekAdapter(includeDate, null);
        }
    }

    /**
     * Either bound may be null. The adapter is created around mFocusDate, attached to the strip,
     * and the listener told to reload data, since counts on the old adapter's items are lost.
     */
    protected void updateWeekAdapter(Calendar minDate, Calendar maxDate) {
        mWeekAdapter = new CalendarWeekAdapter(getActivity(), mFocusDate, minDate, maxDate);
        mWeekView.setAdapter(mWeekAdapter);

        Log.d(TAG,
            new StringBuilder()
                .append("Created new adapter focused on ")
                .append(DateUtils.getDateAsInternalString(mFocusDate))
                .append(minDate != null ? " and starting before " + DateUtils.getDateAsInternalString(minDate) : "")
                .append(maxDate != null ? " and including " + DateUtils.getDateAsInternalString(maxDate) : "")
                .toString());


        if (mListener != null) {
            mListener.onReloadCalendarData();
        }
    }

    /**
     * Month mode builds a header row plus MAX_WEEKS rows of seven cells only on the first call;
     * later calls just swap visibility. Week mode hides the grid and shows the strip.
     */
    @SuppressLint("DefaultLocale")
    protected void constructCalendar(final LayoutInflater inflater, Mode mode) {
        if (mode == Mode.MonthView) {
            // Needs onCreateView to have found the grid view first.
            if (mMonthView == null) {
                Log.w(TAG, "Could not construct calendar as the parent view does not exist.");
                return;
            }
    
            // In month mode the strip is INVISIBLE rather than GONE, so it keeps its layout while
            // the grid covers the space.
            mWeekView.setVisibility(View.INVISIBLE);
            mMonthView.setVisibility(View.VISIBLE);
    
            if (mWeekRows == null) {
    
                // Drawing is suppressed while about fifty views are added and switched back on
                // afterwards.
                mMonthView.setWillNotDraw(true);
                long startTime = System.currentTimeMillis();
    
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Integer division, e.g. 720 / 7 = 102 px per column, leaving 6 px unused.
                int cellWidth = metrics.widthPixels / 7;
    
                // Add the day header
                LinearLayout dayRow = new LinearLayout(getActivity());
                dayRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                dayRow.setBackgroundColor(mHeaderBackgroundColor);
                mMonthView.addView(dayRow);
                for (int i = 0; i < DAYS_OF_WEEK.length; ++i) {
                    TextView day = (TextView) inflater.inflate(R.layout.calendar_date_header, null);
                    day.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // getShortWeekdays is indexed by Calendar's weekday constants, which start at
                    // 1, so DAYS_OF_WEEK gives Monday-first labels.
                    day.setText(DateFormatSymbols.getInstance().getShortWeekdays()[DAYS_OF_WEEK[i]].toUpperCase());
                    dayRow.addView(day);
                }
    
                // Each cell is given this fixed height after it is added to its row.
                int maxHeightForCell = getResources().getDimensionPixelSize(R.dimen.calendar_day_cell_height);
    
                mWeekRows = new LinearLayout[MAX_WEEKS];
                for (int i = 0; i < MAX_WEEKS; ++i) {
    
                    mWeekRows[i] = new LinearLayout(getActivity());
                    mWeekRows[i].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    mWeekRows[i].setBackgroundColor(mBackgroundColor);
                    mMonthView.addView(mWeekRows[i]);
    
                    // For each day in the week, add an empty calendar cell
                    for (int j = 0; j < DAYS_OF_WEEK.length; ++j) {
                        // Each cell carries a DayCellViewHolder tag; the holder, not the view,
                        // keeps its date and activity count across repaints.
                        ViewGroup dayCell = (ViewGroup) inflater.inflate(R.layout.calendar_day_cell, null);
                        dayCell.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
    
                        DayCellViewHolder holder = new DayCellViewHolder();
                        holder.day = (TextView) dayCell.findViewById(R.id.calendar_day);
                        holder.activities = (TextView) dayCell.findViewById(R.id.day_activity_meter);
                        dayCell.setTag(holder);
    
                        mWeekRows[i].addView(dayCell);
    
                        ViewGroup.LayoutParams cellParams = dayCell.getLayoutParams();
                        cellParams.height = maxHeightForCell;
                        dayCell.setLayoutParams(cellParams);
                    }
                }
    
                Log.d(TAG, "Constructed month view.  Took: " + (System.currentTimeMillis() - startTime) + " ms.");
    
                // Allow the month view to draw again
                mMonthView.setWillNotDraw(false);
            }
        }
        else if (mode == Mode.WeekView) {
            // The grid is GONE here so it takes no space under the strip.
            mMonthView.setVisibility(View.GONE);
            mWeekView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Views tagged with anything other than a DayCellViewHolder are ignored; choosing the already
     * focused day only sends an analytics event.
     */
    protected void handleDayClick(View v, boolean refreshCalendarUi) {
        Object possiblyHolder = v.getTag();
        if (possiblyHolder instanceof DayCellViewHolder) {
            Calendar newDay = ((DayCellViewHolder)possiblyHolder).date;

            if (!DateUtils.isSameDay(newDay, mFocusDate)) {
                selectDay(newDay, refreshCalendarUi);
                EasyTracker.getTracker().sendEvent("calendar", "button_pressed", "select_new_day", null); 
            }
            else {
                EasyTracker.getTracker().sendEvent("calendar", "button_pressed", "select_same_day", null); 
            }
        }
    }

    /**
     * The public way to change the selection: it stores a copy, optionally repaints, and always
     * notifies the listener.
     */
    public void selectDay(Calendar newDay, boolean refreshCalendarUi) {
        // Cloned so the caller's Calendar and mFocusDate never share state.
        mFocusDate = (Calendar) newDay.clone();

        if (mWeekAdapter != null) {
            // Undoes the fade suppression set by the toggle and by scrollToDay, so the next
            // selection fades in again.
            mWeekAdapter.setDisableFadeInOfSelectedDay(false);
        }
        if (refreshCalendarUi) {
            updateCalendarView();
        }

        if (mListener != null) {
            mListener.onDayChanged(mFocusDate);
        }
    }

    /**
     * The grid cell showing today, from the last month repaint that covered today; selectToday
     * clicks it.
     */
    protected View mMonthViewTodayCell;

    /**
     * Repaints from mFocusDate. Month mode refills every grid cell and then realigns the strip;
     * week mode updates or rebuilds the adapter and jumps to the focus date.
     */
    protected void updateCalendarView() {
        long startTime = System.currentTimeMillis();

        if (mViewMode == Mode.MonthView) {

            // Index entries are rebuilt below for the cells of the focused month only.
            mMonthDayIndex.clear();

            Calendar today = Calendar.getInstance();
            Calendar monthIterator =  Calendar.getInstance();
            monthIterator.setTimeInMillis(mFocusDate.getTimeInMillis());
            // The iterator walks from the first of the focus month, one day per filled cell.
            monthIterator.set(Calendar.DAY_OF_MONTH, 1);

            // Column of the 1st in the Monday-first row, e.g. a month starting on Wednesday gives
            // 2. All seven weekdays are listed, so a match is always found.
            int cellPosition = -1;
            for (int i = 0; i < DAYS_OF_WEEK.length; ++i) {
                if (DAYS_OF_WEEK[i] == monthIterator.get(Calendar.DAY_OF_WEEK)) {
                    cellPosition = i;
                    break;
                }
            }

            for (int i = 0; i < mWeekRows.length; ++i) {
                // Check to see if the month is different.  If it is, we know we've reached the next month and should hide the week
                if (monthIterator.get(Calendar.MONTH) != mFocusDate.get(Calendar.MONTH)) {
                    mWeekRows[i].setVisibility(View.GONE);
                }
                else {
                    mWeekRows[i].setVisibility(View.VISIBLE);
                }

                mWeekRows[i].setBackgroundColor(mBackgroundColor);

                for (int j = 0; j < mWeekRows[i].getChildCount(); ++j) {
                    ViewGroup cell = (ViewGroup) mWeekRows[i].getChildAt(j);
                    DayCellViewHolder holder = (DayCellViewHolder) cell.getTag();
                    clearDayCell(cell, holder);

                    // On the first row, leave the cells empty until we hit the one that matches the first day of the month
                    if (i != 0 || j >= cellPosition) {
                        // Cells past the month's end still get a date and advance the iterator,
                        // but stay cleared and not clickable.
                        holder.date = (Calendar) monthIterator.clone();
    
                        if (monthIterator.get(Calendar.MONTH) == mFocusDate.get(Calendar.MONTH)) {
    
                            // Only in-month days are indexed, so updateActivitiesForDay finds them
                            // by date string.
                            mMonthDayIndex.put(DateUtils.getDateAsInternalString(holder.date), new WeakReference<View>(cell));
    
                            holder.day.setText("" + monthIterator.get(Calendar.DAY_OF_MONTH));
                            holder.day.setTypeface(mRobotoLight, Typeface.NORMAL);
    
                            // Past, today and future colors come from a fresh
                            // Calendar.getInstance(), not mToday.
                            if (DateUtils.compareDates(monthIterator, today) == -1) {
                                holder.day.setTextColor(mPastDayColor);
                                holder.activities.setTextColor(mPastDayColor);
                            }
                            else if (monthIterator.get(Calendar.YEAR) == today.get(Calendar.YEAR) && monthIterator.get(Calendar.MONTH) == today.get(Calendar.MONTH) && monthIterator.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                                holder.day.setTextColor(mTodayColor);
                                holder.day.setTypeface(null, Typeface.BOLD);
    
                                holder.activities.setTextColor(mTodayColor);
                                cell.setBackgroundColor(mTodayBackgroundColor);
    
                                mMonthViewTodayCell = cell;
                            }
                            else {
                                holder.day.setTextColor(mFutureDayColor);
                                holder.activities.setTextColor(mFutureDayColor);
                            }
    
                            // The selected day overrides the past, today and future styling; only
                            // the day of month is compared because this block only runs for
                            // focus-month days.
                            if (monthIterator.get(Calendar.DAY_OF_MONTH) == mFocusDate.get(Calendar.DAY_OF_MONTH)) {
                                holder.day.setTextColor(mCurrentDayColor);
                                holder.activities.setTextColor(mCurrentDayColor);
                                cell.setBackgroundColor(mCurrentDayBackgroundColor);
                                holder.day.setTypeface(null, Typeface.BOLD);
    
                                // If this is the last cell, set the entire background to be filled
                                if (j == mWeekRows[i].getChildCount() - 1) {
                                    // Filling the whole row's background for a selected Sunday
                                    // also covers any pixels left over to the right of the last
                                    // column.
                                    mWeekRows[i].setBackgroundColor(mCurrentDayBackgroundColor);
                                }
                            }
    
                            // Shows the indicator from the count kept on the holder, so counts
                            // survive a repaint of the same month.
                            updateActivitiesForDay(holder);
    
                            cell.setOnClickListener(mUpdateDayClickListener);
                        }
    
                        // Calendar.DATE rolls over month ends, so the iterator passes into the
                        // next month for the trailing cells and later rows.
                        monthIterator.add(Calendar.DATE, 1);
                    }
                }
            }

            // Keep the week view in sync
            if (mWeekAdapter != null) {
                // If the focus date lies outside the strip's range, the adapter is rebuilt around
                // the focus date with bounds reaching today.
                if (!mWeekAdapter.containsDay(mFocusDate)) {
                    updateWeekAdapter(mToday);
                }

                // The strip is kept on the focus date even while hidden, so switching to week mode
                // shows the selected day.
                mWeekView.jumpToPosition(mWeekAdapter.getPositionOfDate(mFocusDate), true);
            }

            Log.d(TAG, "Updated month view.  Took: " + (System.currentTimeMillis() - startTime) + " ms.");
        }
        else {

            int currentPosition = -1;
            // A missing adapter or a focus date outside its range needs a rebuild; otherwise only
            // the focus is updated and the current scroll position is remembered.
            if (mWeekAdapter == null || !mWeekAdapter.containsDay(mFocusDate)) {
                // Reset the start and end index for the boundaries of the calendar
                updateWeekAdapter(mToday);
            }
            else {
                // Just update the focus date in the existing adapter
                currentPosition = mWeekView.getPosition(false);
                // Tells the existing adapter the new focus, then notifyDataSetChanged redraws the
                // visible days.
                mWeekAdapter.updateFocusDate(mFocusDate);
                mWeekAdapter.notifyDataSetChanged();
            }

            // Figure out if the focus date is visible
            boolean isFocusDateVisible = false;
            // Only children tagged with a week day holder are days; the footer divider is skipped.
            for (int i = 0; i < mWeekView.getChildCount(); ++i) {
                View v = mWeekView.getChildAt(i);
                if (v.getTag() instanceof CalendarWeekAdapter.WeekDayCellViewHolder) {
                    CalendarWeekAdapter.WeekDayCellViewHolder holder = (CalendarWeekAdapter.WeekDayCellViewHolder) v.getTag();
                    if (DateUtils.isSameDay(holder.date, mFocusDate)) {
                        isFocusDateVisible = true;
                        break;
                    }
                }
            }

            if (isFocusDateVisible) {
                // If the adapter was just rebuilt no position was saved, so the focus date's own
                // position is used.
                if (currentPosition == -1) {
                    currentPosition = mWeekAdapter.getPositionOfDate(mFocusDate);
                }

                // When the focus date is already on screen the strip returns to where it was, so
                // tapping a visible day does not move it.
                mWeekView.jumpToPosition(currentPosition, true);
            }
            else {
                // Try to position the calendar by the focus date and just stop the animation immediately
                mWeekView.jumpToPosition(mWeekAdapter.getPositionOfDate(mFocusDate), true);
            }
        }
    }

    /**
     * Resets a reused grid cell: removes its click listener, restores the default background and
     * blanks both texts. The holder's date and count are left for the caller.
     */
    protected void clearDayCell(View cell, DayCellViewHolder holder) {
        cell.setOnClickListener(null);
        cell.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_cell_background));
        holder.day.setText(null);
        holder.day.setTypeface(mRobotoLight, Typeface.NORMAL);
        holder.activities.setText(null);
    }

    /**
     * The title is built from the month's long display name in the default locale and the year.
     */
    protected void updateMonthTitle() {
        mMonthTitle.setText(getString(R.string.title_month, mFocusDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()), mFocusDate.get(Calendar.YEAR)));
    }

    /**
     * A copy, so callers cannot change the selection without going through selectDay.
     */
    public Calendar getFocusDate() {
        return (Calendar) mFocusDate.clone();
    }

    /**
     * Zeroes the counts in both the strip's items and the grid holders; only month mode repaints,
     * while the strip is redrawn through notifyDataSetChanged.
     */
    public void removeActivityFromAllDays() {

        if (mWeekAdapter != null) {
            for (int i = 0; i < mWeekAdapter.getCount(); ++i) {
                CalendarWeekAdapter.CalendarDisplayData data = (CalendarWeekAdapter.CalendarDisplayData) mWeekAdapter.getItem(i);
                data.activitiesForDay = 0;
            }
    
            mWeekAdapter.notifyDataSetChanged();
        }

        for (WeakReference<View> dayCellReference : mMonthDayIndex.values()) {
            View dayCell = dayCellReference.get();
            if (dayCell != null) {
                DayCellViewHolder holder = (DayCellViewHolder) dayCell.getTag();
                holder.activitiesForDay = 0;
            }
        }

        // The repaint clears each cell and re-shows the indicator from the now zero counts.
        if (mViewMode == Mode.MonthView) {
            updateCalendarView();
        }
    }

    /**
     * Takes the activities found for one day and stores their count on the matching grid cell or
     * strip item; a null or empty list clears the count.
     */
    public void updateActivitiesForDay(Calendar day, List<CalendarData> dataForDay) {

        if (mViewMode == Mode.MonthView) {
            // Only months are compared here, not years; days not in the current grid are caught by
            // the index lookup below.
            if (day.get(Calendar.MONTH) == mFocusDate.get(Calendar.MONTH)) {
                String key = DateUtils.getDateAsInternalString(day);
                WeakReference<View> dayCellReference = mMonthDayIndex.get(key);
                if (dayCellReference == null) {
                    Log.w(TAG, "Could not update the data as the day doesn't exist: " + key);
                }
                else {
                    View dayCell = dayCellReference.get();
                    if (dayCell == null) {
                        Log.w(TAG, "Could not update the data as the day view doesn't exist: " + key);
                    }
                    else {
                        DayCellViewHolder holder = (DayCellViewHolder) dayCell.getTag();

                        holder.activitiesForDay = 0;
                        if (dataForDay != null) {
                            // A reused cell may now hold another date, so the count is only taken
                            // when the holder's date is the same day.
                            if (DateUtils.isSameDay(holder.date, day)) {
                                holder.activitiesForDay = dataForDay.size();
                            }
                        }
                        updateActivitiesForDay(holder);
                    }
                }
            }
        }
        else {
            if (mWeekAdapter != null) {
                // Looks the day up by position in the strip's adapter.
                CalendarWeekAdapter.CalendarDisplayData data = mWeekAdapter.getItem(mWeekAdapter.getPositionOfDate(day));

                // Clearing does not call notifyDataSetChanged, so the cleared count shows at the
                // next redraw; a non-empty list redraws at once.
                if (dataForDay == null || dataForDay.size() == 0) {
                    data.activitiesForDay = 0;
                }
                else {
                    data.activitiesForDay = dataForDay.size();
                    mWeekAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The indicator is a fixed string, shown for any count above zero.
     */
    protected void updateActivitiesForDay(DayCellViewHolder holder) {
        if (holder.activitiesForDay > 0) {
            holder.activities.setText(mActivityIndicator);
        }
        else {
            holder.activities.setText(null);
        }
    }

    /**
     * Tag on each month grid cell; the date is set during repaint and the count is kept across
     * repaints of the same month.
     */
    static class DayCellViewHolder {
        public Calendar date;
        public TextView day;
        public TextView activities;
        /**
         * The number of activities reported for the day; only whether it is above zero is shown.
         */
        public int activitiesForDay;
    }

    public void setNavigationListener(CalendarViewNavigationListener listener) {
        mListener = listener;
    }

    /**
     * Flings the strip from its current position to newDay; outside week mode, or when already
     * there, nothing happens and endAction is not run.
     */
    public void scrollToDay(Calendar newDay, Runnable endAction) {
        if (mViewMode == Mode.WeekView) {

            int existingPosition = mWeekView.getPosition(false);
            int newPosition = mWeekAdapter.getPositionOfDate(newDay);

            if (existingPosition != newPosition) {
                int distance = mWidthOfDayCell * (existingPosition - newPosition);
                // E.g. 50 to 40 with 96 px cells gives 960 px over max(250, 10 × 30) = 300 ms; a
                // 5-day move gives max(250, 150) = 250 ms.
                int scrollDuration = Math.max(MINIMUM_SCROLL_DURATION, Math.abs((existingPosition - newPosition) * SCROLL_DURATION_PER_DAY));
                mWeekView.fling(distance, scrollDuration, endAction);
                // The selected day is not faded in during the fling; selectDay turns fading back
                // on.
                mWeekAdapter.setDisableFadeInOfSelectedDay(true);
            }

        }
    }

    public Mode getMode() {
        return mViewMode;
    }

    /**
     * Both range getters need the adapter, which exists from onStart on.
     */
    public Calendar getEarliestDate() {
        return mWeekAdapter.getEarliestDate();
    }

    public Calendar getLatestDate() {
        return mWeekAdapter.getLatestDate();
    }
    
    /**
     * Toggles the mode when a message arrives, through a weak reference to the listener.
     */
    static class ToggleModeHandler extends Handler {
        
        protected WeakReference<View.OnClickListener> mModeToggleReference;
        
        public ToggleModeHandler(View.OnClickListener modelToggler) {
            mModeToggleReference = new WeakReference<View.OnClickListener>(modelToggler);
        }
        
        @Override
        public void handleMessage(Message msg) {
            View.OnClickListener listener = mModeToggleReference.get();
            if (listener != null) {
                // The toggle listener does not read its view argument, so null is passed.
                listener.onClick(null);
            }
        }
    }

    /**
     * Must be set before a toggle for the slide animation to report heights; a null observer is
     * skipped at the end of the animation.
     */
    public void setFragmentHeightListener(FragmentHeightAnimationObserver fragmentHeightListener) {
        mFragmentHeightListener = fragmentHeightListener;
    }
}
