/*
 * Shows an embedded month/week calendar above a list of the current user's open tasks for the
 * focused day. When the calendar reports a month change, the reminders loader restarts for the
 * calendar's earliest-to-latest date range. onLoadFinished groups the cursor rows by day into
 * mCalendarData; if a swipe animation is running, this waits until the animation ends. The grouped
 * data then feeds the day markers in the calendar and the list for the focused date. Day changes
 * update the title, the list or empty header, and the today button. Row actions send
 * PostTaskService intents or open CreateTaskActivity.
 */
package com.lanrodex.circus.calendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.calendar.CalendarViewFragment.Mode;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.tasks.CreateTaskActivity;
import com.lanrodex.circus.tasks.PostTaskService;
import com.lanrodex.circus.tasks.listview.ListSwipeTouchListener;
import com.lanrodex.circus.utils.BuildUtils;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.DateUtils;
import com.lanrodex.circus.utils.SimpleSwipeListener;
import com.lanrodex.circus.views.RotatableImageView;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class FamilyCalendarFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, CalendarViewFragment.CalendarViewNavigationListener,
		CalendarViewFragment.FragmentHeightAnimationObserver {

	/**
	 * Where today lies relative to the selected day; the constructor sets it to After.
	 */
	protected enum TodayOrientation {
		Before, Selected, After
	};

	/**
	 * Loader ids passed to LoaderManager; onCreateLoader and onLoadFinished switch on them, and
	 * only REMINDERS_LOADER has a case in either.
	 */
	protected static final int EVENTS_LOADER = 685483;
	protected static final int REMINDERS_LOADER = 67472;
	private static final String TAG = FamilyCalendarFragment.class
			.getSimpleName();
	/**
	 * Selects tasks that are not deleted, are visible, are not completed and are assigned to the
	 * first argument, with dueDate inside the second and third arguments inclusive. onCreateLoader
	 * fills these in order with the user id and the calendar's earliest and latest dates in
	 * millis.
	 */
	public static final String REMINDERS_WHERE_CLAUSE = "isDeleted =  0 AND isVisible =  1 AND completedBy is null  AND assignedTo = $1 AND dueDate >= $2 AND dueDate <= $3";
	/**
	 * Each base duration in milliseconds is scaled by the shared debug multiplier; with a
	 * multiplier of 1 the today button slides for 200 ms.
	 */
	protected static final int TODAY_BUTTON_ANIMATION_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 200;
	public static final int ANIMATE_ROW_IN_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 300;
	public static final int TITLE_CROSSFADE_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 300;
	public static final int ROTATE_TODAY_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 300;
	public static final int ANIMATE_ROW_IN_OFFSET_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 150;
	protected static final int NO_TODOS_ANIMATE_IN_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 500;
	protected static final int CREATE_NEW_TODO_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 250;
	protected static final int TODAY_BUTTON_APPEAR_DELAY = 1000;

	/**
	 * Stores the mode's enum name under "ViewMode"; onCreate turns it back with Mode.valueOf, so
	 * the key and the name form must stay in step.
	 */
	public static FamilyCalendarFragment newInstance(Mode mode) {
		FamilyCalendarFragment result = new FamilyCalendarFragment();
		Bundle args = new Bundle();
		args.putString("ViewMode", mode.toString());
		result.setArguments(args);
		return result;
	}

	/**
	 * Adapter for the focused day's rows; complete and delete use their list positions to index
	 * into it. mDeleteRecurrence is set only by the "delete all" dialog choice, and deleteTask
	 * reads and resets it to decide between deleting by correlation id and deleting by id.
	 */
	CalendarItemsAdapter mAdapter;
	boolean mDeleteRecurrence = false;

	/**
	 * The container view holding the embedded calendar view. Its height
	 * follows the calendar's height changes.
	 */
	protected View mFragmentContainer;

	/**
	 * The embedded calendar (month/week) view.
	 */
	protected CalendarViewFragment mCalendarViewFragment;

	/**
	 * The background panel behind the calendar items list.
	 */
	protected View mCalendarItemsBackground;

	/**
	 * Swipe listener on the items list. Swiping moves the selection to the
	 * previous or next day.
	 */
	protected CalendarItemsOnTouchListener mCalendarItemsSwipeListener;

	/**
	 * The TextView on top that displays the title of the day selected (i.e.
	 * TODAY or DECEMBER 17, etc).
	 */
	protected TextView mItemsTitle;

	/**
	 * A second TextView under {@link #mItemsTitle} that we crossfade between
	 * when new text is set in it.
	 */
	protected TextView mItemsTitleCrossfader;
	/**
	 * Passed to the swipe listener together with the list, so the header strip takes part in swipe
	 * handling.
	 */
	protected View mItemsTitleHolder;

	/**
	 * Our calendar items list view. This is what displays the lines of
	 * todos/meeting items.
	 */
	protected ActionSlideExpandableListView mCalendarItems;

	/**
	 * The header view object we create and set on the {@link #mCalendarItems}
	 * list. This shows when there are no items for the given day in the
	 * calendar.
	 */
	protected View mCalendarItemsEmptyHeader;
	/**
	 * Logo and message inside the empty header; onModeChanged hides them in month view, and
	 * updateList slides them in after a swipe.
	 */
	protected View mCalendarItemsEmptyLogo;
	protected View mCalendarItemsEmptyText;

	/**
	 * Button for creating a new todo. It is shown only when there are no
	 * items for the day.
	 */
	protected View mCreateNewTodoButton;

	/**
	 * We store this and use it to cancel any current animations when a new one
	 * is started.
	 */
	protected ViewPropertyAnimator mCreateNewTodoButtonAnimator;

	/**
	 * Encompasses the today date button.
	 */
	protected View mTodayButtonHolder;

	/**
	 * Our actual button display shown on the {@link #mTodayButtonHolder}. This
	 * is shown when the current day in the calendar is not today.
	 */
	protected RotatableImageView mTodayButton;

	/**
	 * The day of the month display on the today button (shows today's day of
	 * the month).
	 */
	protected TextView mTodayDayDisplay;

	/**
	 * Handles delayed TOGGLE_TODAY_BUTTON messages; showTodayButton removes any pending ones
	 * whenever it starts an animation.
	 */
	protected TodayButtonHandler mTodayButtonUiHandler;
	/**
	 * Set in onAttach; while it is null, onCreateLoader returns no loader.
	 */
	protected CircusUser mCurrentUser;
	/**
	 * Tasks grouped per day, keyed by DateUtils' internal date string, with one CalendarDataList
	 * per day that has tasks. It is cleared on every load result and every month change, so it
	 * only holds the current loader range.
	 */
	protected Hashtable<String, CalendarDataList> mCalendarData = new Hashtable<String, CalendarDataList>();
	/**
	 * True when a different day or a new month is shown; updateList consumes it after scheduling
	 * the row slide-in, so plain data refreshes do not animate again.
	 */
	protected boolean mEnableEntryAnimations;
	protected Calendar mPreviouslySelectedDay;
	/**
	 * Set by a swipe and read by both updateList methods for slide animations; updateList(List)
	 * resets it to null, so it affects only the next list rebuild.
	 */
	protected ListSwipeTouchListener.SwipeDirection mSwipedDirection;

	// Cached today/tomorrow/yesterday dates.
	protected Calendar mToday = Calendar.getInstance();
	/**
	 * Today, tomorrow and yesterday are fixed when the fragment is constructed; updateList
	 * compares against them to choose the special titles.
	 */
	protected Calendar mTomorrow = (Calendar) mToday.clone();
	protected Calendar mYesterday;
	/**
	 * Cursor that arrived while a swipe animation was running; the animation-complete listener
	 * applies it and then clears it.
	 */
	private Cursor mCursorFromLoader;

	/**
	 * Derives tomorrow and yesterday as clones of mToday shifted by one day, so the three dates do
	 * not share an instance.
	 */
	public FamilyCalendarFragment() {
		super();

		mTomorrow.add(Calendar.DATE, 1);
		mYesterday = (Calendar) mToday.clone();
		mYesterday.add(Calendar.DATE, -1);

		mTodayButtonShown = false;
		mTodayOrientation = TodayOrientation.After;
		mLoaderStarted = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports a screen view under the class's simple name each time the fragment starts.
		EasyTracker.getTracker().sendView(TAG);
	}

	/**
	 * Flag for if we're showing the today button or if it is hidden.
	 */
	protected boolean mTodayButtonShown;

	/**
	 * Which orientation is today for the selected day (i.e. is today BEFORE the
	 * selected day, or AFTER the selected day).
	 */
	protected TodayOrientation mTodayOrientation;

	/**
	 * Set once the first load is requested; until then updateList does not install the empty
	 * header, so no "no items" state appears before any data has been queried.
	 */
	protected boolean mLoaderStarted;

	// Called when fragment is created. we set our initial view mode as well to
	// use the mode passed in the arguments (or month view if not provided).
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Falls back to month view when the argument is missing or fails to parse. getArguments()
		// must not be null here, which newInstance ensures.
		CalendarViewFragment.Mode mode = CalendarViewFragment.Mode.MonthView;
		if (getArguments().containsKey("ViewMode")) {
			String modeString = getArguments().getString(
					"ViewMode");
			try {
				mode = CalendarViewFragment.Mode.valueOf(modeString);
			} catch (Exception e) {
				Log.w(TAG, "Could not parse calendar mode: " + modeString, e);
			}
		}

		// The child calendar is created and given its listeners before onCreateView adds it, so
		// its first callbacks already reach this fragment.
		mCalendarViewFragment = CalendarViewFragment.newInstance(mode);
		mCalendarViewFragment.setFragmentHeightListener(this);
		mCalendarViewFragment.setNavigationListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCurrentUser = CircusService.INSTANCE.getCurrentUser(getActivity());
	}

	// Sets up the embedded calendar view, the day header, the items list and
	// the buttons.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment framework attaches the returned view.
		View view = inflater.inflate(R.layout.fragment_family_calendar, null);
		mFragmentContainer = view.findViewById(R.id.calendar_view_holder);

		// Add the calendar view fragment (our custom month view code).
		getChildFragmentManager()
				.beginTransaction()
				.replace(R.id.calendar_view_holder, mCalendarViewFragment)
				.setCustomAnimations(0, 0) // disable animations. we do our own
											// manually
				.setTransition(FragmentTransaction.TRANSIT_NONE).commit();

		// Attach to the day header view (shows today, tomorrow, or whatever
		// date is displayed).
		mItemsTitleHolder = view.findViewById(R.id.calender_item_header);
		mItemsTitle = (TextView) view.findViewById(R.id.calendar_header_text);
		mItemsTitleCrossfader = (TextView) view
				.findViewById(R.id.calendar_header_crossfader_text);
		// The tag holds the Calendar that updateList last showed, so tapping the title scrolls the
		// calendar back to that day; any other tag is ignored.
		mItemsTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object possibleCalendar = v.getTag();
				if (possibleCalendar instanceof Calendar) {
					mCalendarViewFragment.scrollToDay(
							(Calendar) possibleCalendar, null);
				}
			}
		});

		// Setup the actual calendar items list view.
		mCalendarItemsBackground = view
				.findViewById(R.id.calendar_items_background);
		mCalendarItems = (ActionSlideExpandableListView) view
				.findViewById(R.id.calendar_items);
		// Swiping right moves to the previous day and swiping left to the next; for example, a
		// focus of March 10 swiped right selects March 9. The focus date is cloned so the
		// calendar's own instance is not shifted.
		mCalendarItemsSwipeListener = new CalendarItemsOnTouchListener(
				getActivity(), new SimpleSwipeListener(getActivity()) {
					@Override
					public void onSwipeRight() {
						mSwipedDirection = ListSwipeTouchListener.SwipeDirection.Right;
						Calendar newDay = (Calendar) mCalendarViewFragment
								.getFocusDate().clone();
						newDay.add(Calendar.DATE, -1);
						selectDay(newDay);
					}

					@Override
					public void onSwipeLeft() {
						mSwipedDirection = ListSwipeTouchListener.SwipeDirection.Left;
						Calendar newDay = (Calendar) mCalendarViewFragment
								.getFocusDate().clone();
						newDay.add(Calendar.DATE, 1);
						selectDay(newDay);
					}

					protected void selectDay(Calendar newDay) {
						mCalendarViewFragment.scrollToDay(newDay, null);
						mCalendarViewFragment.selectDay(newDay, true);
					}
				}, mCalendarItems, mItemsTitleHolder);
		// Applies a result that was deferred during the swipe animation, so the list is not
		// rebuilt while rows are still moving.
		mCalendarItemsSwipeListener
				.setOnAnimationCompleteListener(new ListSwipeTouchListener.OnAnimationCompleteListener() {
					@Override
					public void onAnimationComplete() {
						if (mCursorFromLoader != null) {
							updateResultsFromCursor(mCursorFromLoader);
							mCursorFromLoader = null;
						}
					}
				});
		mCalendarItems.setOnTouchListener(mCalendarItemsSwipeListener);

		// Attach to the empty state views.
		mCalendarItemsEmptyHeader = inflater.inflate(
				R.layout.family_calendar_header_empty, null);
		mCalendarItemsEmptyText = mCalendarItemsEmptyHeader
				.findViewById(R.id.calendar_activity_empty_message);
		mCalendarItemsEmptyLogo = mCalendarItemsEmptyHeader
				.findViewById(R.id.calendar_activity_empty_logo);
		mCalendarItemsEmptyHeader.setOnTouchListener(mCalendarItemsSwipeListener);

		// Setup the today button display
		mTodayButtonHolder = view.findViewById(R.id.today_button_holder);
		mTodayButton = (RotatableImageView) view
				.findViewById(R.id.today_button);
		mTodayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCalendarViewFragment.selectToday();
			}
		});
		mTodayDayDisplay = (TextView) view
				.findViewById(R.id.today_button_display);
		// Shows today's day of the month on the button, for example "17".
		mTodayDayDisplay.setText(mToday.get(Calendar.DAY_OF_MONTH) + "");
		// Holds only a weak reference to this fragment, so queued messages do not keep it alive.
		mTodayButtonUiHandler = new TodayButtonHandler(this);

		// Setup the create new todo button
		mCreateNewTodoButton = view.findViewById(R.id.create_todo_button);
		mCreateNewTodoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(),
						CreateTaskActivity.class), 0);
				EasyTracker.getTracker().sendEvent("calendar",
						"button_pressed", "create_task_from_empty_calendar",
						null);
			}
		});

		// Fills the title and list for the calendar's initial focus date. mLoaderStarted is still
		// false at this point, so no empty header is shown yet.
		onDayChanged(mCalendarViewFragment.getFocusDate());

		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader result = null;
		if (mCurrentUser != null) {
			String[] whereArgs = new String[] { mCurrentUser.getId(),
					String.valueOf(mCalendarViewFragment.getEarliestDate()
							.getTimeInMillis()),
					String.valueOf(mCalendarViewFragment.getLatestDate()
							.getTimeInMillis()) };
			switch (id) {
			case REMINDERS_LOADER:
				result = new CursorLoader(getActivity(),
						CircusContentContract.Tasks.CONTENT_URI,
						null, REMINDERS_WHERE_CLAUSE, whereArgs, null);
				break;
			}
		}

		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		switch (loader.getId()) {
		case REMINDERS_LOADER:
			// Holds the cursor while a swipe animation runs; a cursor already held from an earlier
			// delivery is replaced by the newer one.
			if (mCalendarItemsSwipeListener.isAnimating()) {
				mCursorFromLoader = data;
			} else {
				updateResultsFromCursor(data);
			}
			break;
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Rebuilds all grouped data from scratch. Each row's dueDate, or 0 when it cannot be read, is
	 * bucketed by day; two rows due at 09:00 and 17:00 on the same date share one
	 * CalendarDataList. A null or empty cursor leaves the map empty, which clears every day's
	 * markers.
	 */
	protected void updateResultsFromCursor(Cursor data) {
		mCalendarData.clear();
		if (data != null && data.moveToFirst()) {
			do {
				long dueDateMilis = CursorUtils.safeGetLong(data,
						"dueDate", 0);
				Calendar reminderDate = Calendar.getInstance();
				reminderDate.setTimeInMillis(dueDateMilis);

				String dateString = DateUtils
						.getDateAsInternalString(reminderDate);
				// Built from the cursor's current row, so it must happen before moveToNext.
				CalendarData calendarData = new CalendarData(data);
				if (!mCalendarData.containsKey(dateString)) {
					// The list keeps the Calendar of the first row seen for that day, including
					// its time of day.
					CalendarDataList dataList = new CalendarDataList(
							reminderDate);
					mCalendarData.put(dateString, dataList);
				}
				mCalendarData.get(dateString).add(calendarData);
			} while (data.moveToNext());
		}

		updateAllDaysInCalendar(true);
	}

	/**
	 * With removeActivity true, all markers are cleared first, so days that no longer have tasks
	 * lose their marker. onModeChanged passes false because the data itself has not changed.
	 */
	protected void updateAllDaysInCalendar(boolean removeActivity) {
		if (removeActivity) {
			mCalendarViewFragment.removeActivityFromAllDays();
		}

		Enumeration<String> keys = mCalendarData.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			CalendarDataList dataList = mCalendarData.get(key);
			mCalendarViewFragment.updateActivitiesForDay(dataList.getDate(),
					dataList.getData());
		}

		updateList(mCalendarViewFragment.getFocusDate());
	}

	@Override
	public void onReloadCalendarData() {
		// initLoader reuses a loader that already exists with the same id instead of requerying;
		// onMonthChanged uses restartLoader when the range changes.
		mLoaderStarted = true;
		getLoaderManager().initLoader(REMINDERS_LOADER, null, this);
		getLoaderManager().initLoader(EVENTS_LOADER, null, this);
	}

	@Override
	public void onDayChanged(Calendar newDate) {

		// Entry animations run only for a different day than the last one, so re-selecting the
		// same day does not replay them.
		mEnableEntryAnimations = mPreviouslySelectedDay == null
				|| !DateUtils.isSameDay(mPreviouslySelectedDay, newDate);
		mPreviouslySelectedDay = newDate;

		CalendarDataList dataList = mCalendarData.get(DateUtils
				.getDateAsInternalString(newDate));
		// Passes null when the day has no tasks.
		mCalendarViewFragment.updateActivitiesForDay(newDate,
				dataList != null ? dataList.getData() : null);
		// The clone becomes the title's tag, so later changes to newDate do not move what a title
		// tap scrolls to.
		updateList((Calendar) newDate.clone());

		showTodayButton(!DateUtils.isSameDay(newDate, mToday));
	}

	@Override
	public void onModeChanged(Mode newMode) {

		// Pushes the current markers again without clearing them, then hides the empty logo and
		// text in month view and shows them in other modes.
		updateAllDaysInCalendar(false);

		mCalendarItemsEmptyText.setVisibility(newMode == Mode.MonthView ? View.GONE
				: View.VISIBLE);
		mCalendarItemsEmptyLogo.setVisibility(newMode == Mode.MonthView ? View.GONE
				: View.VISIBLE);

		recalculateEmptyHeaderHeight();
	}

	/**
	 * Resizes the empty header only when the focused day has no tasks. The work waits for the next
	 * pre-draw, so the list's measured height is current. Returning false cancels that frame, so
	 * the next frame draws with the new header height.
	 */
	protected void recalculateEmptyHeaderHeight() {
		String dateString = DateUtils.getDateAsInternalString(mCalendarViewFragment.getFocusDate());
		if (!mCalendarData.containsKey(dateString) || mCalendarData.get(dateString).size() == 0) {
			// Don't bother updating the size of the header if there are results to show for the day...
			final ViewTreeObserver observer = mCalendarItems.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if (observer.isAlive()) {
						observer.removeOnPreDrawListener(this);
					}
					
					setEmptyHeaderHeight();
					return false;
				}
			});
		}
	}

	/**
	 * From API 12 onward, the holder slides up from its measured height to 0 to show the button,
	 * and slides back down to become INVISIBLE when hidden. mTodayButtonShown guards against
	 * restarting the same animation. Older versions only toggle visibility.
	 */
	@SuppressLint("NewApi")
	protected void showTodayButton(boolean show) {
		if (BuildUtils.isHoneycombMR1OrGreater()) {
			if (show && !mTodayButtonShown) {
				mTodayButtonUiHandler
						.removeMessages(TodayButtonHandler.TOGGLE_TODAY_BUTTON);
				mTodayButtonShown = true;
				// Starts the holder a full height below its resting place, so the slide begins off
				// its normal position.
				mTodayButtonHolder.setTranslationY(mTodayButtonHolder
						.getMeasuredHeight());
				mTodayButtonHolder
						.animate()
						.translationY(0)
						.setDuration(TODAY_BUTTON_ANIMATION_DURATION)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(Animator animation) {
								mTodayButtonHolder.setVisibility(View.VISIBLE);
							}
						});
			} else if (!show && mTodayButtonShown) {
				mTodayButtonUiHandler
						.removeMessages(TodayButtonHandler.TOGGLE_TODAY_BUTTON);
				mTodayButtonShown = false;
				mTodayButtonHolder.setTranslationY(0);
				mTodayButtonHolder
						.animate()
						.translationY(mTodayButtonHolder.getMeasuredHeight())
						.setDuration(TODAY_BUTTON_ANIMATION_DURATION)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mTodayButtonHolder.setVisibility(View.INVISIBLE);
							}
						});
			}
		} else {
			mTodayButtonHolder.setVisibility(show ? View.VISIBLE
					: View.INVISIBLE);
		}
	}

	// Called when the selected day changes. This basically updates our header
	// and our list views.
	@SuppressLint({ "DefaultLocale", "NewApi" })
	protected void updateList(Calendar newDate) {
		// Skipped while detached, because getString needs an attached activity.
		if (getActivity() != null) {
			CharSequence newTitle;
			if (isSameDay(newDate, mToday)) {
				newTitle = Html.fromHtml(getString(R.string.calendar_activity_today_title));
			} else if (isSameDay(newDate, mTomorrow)) {
				newTitle = Html.fromHtml(getString(R.string.calendar_activity_tomorrow_title));
			} else if (isSameDay(newDate, mYesterday)) {
				newTitle = Html.fromHtml(getString(R.string.calendar_activity_yesterday_title));
			} else {
				// DateFormatSymbols weekday names are indexed from 1 like Calendar.DAY_OF_WEEK,
				// and month names from 0 like Calendar.MONTH, so the field values index the arrays
				// directly.
				newTitle = Html.fromHtml(getString(R.string.calendar_activity_title,
						DateFormatSymbols.getInstance().getWeekdays()[newDate.get(Calendar.DAY_OF_WEEK)].toUpperCase(),
						DateFormatSymbols.getInstance().getShortMonths()[newDate.get(Calendar.MONTH)].toUpperCase(),
						newDate.get(Calendar.DAY_OF_MONTH)));
			}

			mItemsTitle.setTag(newDate);
			// Animates only when the text actually changes, an earlier title exists, and the API
			// level allows it; the first title is set without animation.
			if (!newTitle.toString().equals(mItemsTitle.getText().toString()) 
					&& !TextUtils.isEmpty(mItemsTitle.getText()) 
					&& BuildUtils.isHoneycombMR2OrGreater()) {
				
				// Crossfade to the new title, or slide it in after a swipe.
				mItemsTitleCrossfader.clearAnimation();
				mItemsTitle.clearAnimation();
				// Without a swipe, the crossfader takes the old text at full opacity and fades out
				// while the new title fades in. After a swipe, the new title starts 30% of its
				// width to the side instead. For example, a right swipe with a 400 px title starts
				// at -120 and slides to 0.
				if (mSwipedDirection == null) {
					mItemsTitleCrossfader.setText(mItemsTitle.getText());
					mItemsTitleCrossfader.setVisibility(View.VISIBLE);
					mItemsTitleCrossfader.setAlpha(1.0f);
				} else {
					mItemsTitle.setTranslationX((int) (0.3 * (mSwipedDirection == ListSwipeTouchListener.SwipeDirection.Right ? (mItemsTitle.getWidth() * -1) : mItemsTitle
							.getWidth())));
				}

				mItemsTitle.setAlpha(0.0f);
				mItemsTitle.setText(newTitle);
				mItemsTitle.animate().translationX(0).alpha(1.0f)
						.setDuration(TITLE_CROSSFADE_DURATION)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mItemsTitle.setAlpha(1.0f);
								mItemsTitleCrossfader
										.setVisibility(View.GONE);
							}
						});

				if (mSwipedDirection == null) {
					mItemsTitleCrossfader.animate().alpha(0.0f)
							.setDuration(TITLE_CROSSFADE_DURATION);
				}

			} else {
				mItemsTitle.setText(newTitle);
			}
			CalendarDataList dataList = mCalendarData.get(DateUtils
					.getDateAsInternalString(newDate));
			// Looks up the day's grouped tasks by the same internal date key used when grouping.
			updateList(dataList != null ? dataList.getData() : null);
		}
	}

	/**
	 * Compares only day, month and year, so times on the same date count as the same day.
	 */
	protected boolean isSameDay(Calendar newDate, Calendar compareDate) {
		return newDate.get(Calendar.DAY_OF_MONTH) == compareDate
				.get(Calendar.DAY_OF_MONTH)
				&& newDate.get(Calendar.MONTH) == compareDate
						.get(Calendar.MONTH)
				&& newDate.get(Calendar.YEAR) == compareDate
						.get(Calendar.YEAR);
	}

	// Called when the current month is changed (i.e. swiping or switching
	// between month and week view). This will get the reminders for the new
	// month calendar.
	@Override
	public void onMonthChanged(Calendar newDate) {
		// Drops the old range's data and restarts the loader, so onCreateLoader queries the
		// calendar's new date range.
		mCalendarData.clear();
		mEnableEntryAnimations = true;
		this.getLoaderManager().restartLoader(REMINDERS_LOADER, null, this);

		// In month mode we need to recalculate the height of the empty
		// header...
		if (mCalendarViewFragment.getMode() == Mode.MonthView) {
			recalculateEmptyHeaderHeight();
		}
		
		// Hides the today button when compareDates reports the new date equal to today, and shows
		// it otherwise.
		showTodayButton(DateUtils.compareDates(newDate, mToday) == 0 ? false : true);
		
	}

	/**
	 * Makes the empty header as tall as the list's measured height, so the empty state fills the
	 * list area. A new header needs AbsListView.LayoutParams to be used inside the list.
	 */
	protected void setEmptyHeaderHeight() {
		if (mCalendarItemsEmptyHeader.getLayoutParams() != null) {
			mCalendarItemsEmptyHeader.getLayoutParams().height = mCalendarItems
					.getMeasuredHeight();
		} else {
			AbsListView.LayoutParams parms = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					mCalendarItems.getMeasuredHeight());
			mCalendarItemsEmptyHeader.setLayoutParams(parms);
		}
	}

	// Update our calendar items list, or show the empty header when there are
	// no items for the day.
	@SuppressLint("NewApi")
	protected void updateList(List<CalendarData> dataList) {
		// The header is rebuilt only after loading has started and while it is detached. It is
		// removed first so it is never added twice, and it is added while no adapter is set, since
		// older ListView versions reject addHeaderView after setAdapter.
		if (dataList == null || dataList.isEmpty()) {
			if (mLoaderStarted
					&& mCalendarItemsEmptyHeader.getParent() == null) {
				mCalendarItems.removeHeaderView(mCalendarItemsEmptyHeader);
				mCalendarItems.setAdapter(null);
				mCalendarItemsSwipeListener.updateAdapter(null);
				setEmptyHeaderHeight();
				mCalendarItems.addHeaderView(mCalendarItemsEmptyHeader,
						null, false);

				if (BuildUtils.isPostGingerbread()) {
					// Cancels a fade still in progress, so the show and hide animations do not
					// fight over the button's alpha.
					if (mCreateNewTodoButtonAnimator != null) {
						mCreateNewTodoButtonAnimator.cancel();
					}

					mCreateNewTodoButton.setAlpha(0);
					mCreateNewTodoButton.setVisibility(View.VISIBLE);
					mCreateNewTodoButtonAnimator = mCreateNewTodoButton
							.animate()
							.alpha(1)
							.setDuration(CREATE_NEW_TODO_DURATION)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									mCreateNewTodoButton.setAlpha(1);
									mCreateNewTodoButtonAnimator = null;
								}
							});

				} else {
					mCreateNewTodoButton.setVisibility(View.VISIBLE);
				}

				mCalendarItemsBackground
						.setBackgroundDrawable(getResources()
								.getDrawable(
										R.drawable.family_calendar_empty_header_background));
			}

			// Always clear. Needed for animations.
			mCalendarItems.setAdapter(null);
			mCalendarItemsSwipeListener.updateAdapter(null);

			// After a swipe, the empty state slides in from the side the user swiped from: from
			// minus the list width for a right swipe, and from plus the width for a left swipe.
			// The text follows the logo 75 ms later. In month view the logo is GONE, so the whole
			// header slides instead.
			if (BuildUtils.isPostGingerbread() && mSwipedDirection != null) {
				int startX;
				if (mSwipedDirection == ListSwipeTouchListener.SwipeDirection.Right) {
					startX = mCalendarItems.getWidth() * -1;
				} else {
					startX = mCalendarItems.getWidth();
				}

				if (mCalendarItemsEmptyLogo.getVisibility() == View.VISIBLE) {
					mCalendarItemsEmptyLogo.setTranslationX(startX);
					mCalendarItemsEmptyText.setTranslationX(startX);

					mCalendarItemsEmptyLogo.animate().translationX(0)
							.setDuration(NO_TODOS_ANIMATE_IN_DURATION);
					mCalendarItemsEmptyText.animate().translationX(0)
							.setDuration(NO_TODOS_ANIMATE_IN_DURATION)
							.setStartDelay(75);
				} else {
					mCalendarItemsEmptyHeader.setTranslationX(startX);
					mCalendarItemsEmptyHeader.animate().translationX(0)
							.setDuration(NO_TODOS_ANIMATE_IN_DURATION);
				}
			}

			mSwipedDirection = null;
		} else {
			// Clears the swipe direction here too, since the slide-in is only used for the empty
			// state.
			mSwipedDirection = null;
			// Don't need this here.
			mCalendarItems.removeHeaderView(mCalendarItemsEmptyHeader);
			mCalendarItemsBackground.setBackgroundDrawable(null);
			mCalendarItemsBackground
					.setBackgroundColor(getResources()
							.getColor(
									R.color.calendar_items_list_background));

			if (BuildUtils.isPostGingerbread()) {
				if (mCreateNewTodoButtonAnimator != null) {
					mCreateNewTodoButtonAnimator.cancel();
				}

				mCreateNewTodoButton
						.animate()
						.alpha(0)
						.setDuration(CREATE_NEW_TODO_DURATION)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mCreateNewTodoButton
										.setVisibility(View.GONE);
								mCreateNewTodoButtonAnimator = null;
							}
						});
			} else {
				mCreateNewTodoButton.setVisibility(View.GONE);
			}

			// Sort the results by due date, earliest first.
			Collections.sort(dataList, new Comparator<CalendarData>() {
				@Override
				public int compare(CalendarData lhs, CalendarData rhs) {
					long diff = rhs.dueDate - lhs.dueDate;
					return diff == 0 ? 0 : (diff > 0 ? -1 : 1);
				}
			});

			// Tapping a row's content presses that row's expand toggle; the list's adapter is cast
			// to SlideExpandableListAdapter to find the toggle.
			mAdapter = new CalendarItemsAdapter(getActivity(),
					dataList, mCalendarItemsSwipeListener,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SlideExpandableListAdapter adapter = (SlideExpandableListAdapter) mCalendarItems
									.getAdapter();
							adapter.getExpandToggleButton(v).performClick();
						}
					});
			mCalendarItems.setAdapter(mAdapter);
			mCalendarItemsSwipeListener.updateAdapter(mAdapter);
			mCalendarItems.enableExpandOnItemClick();

			// Routes the three action buttons by view id, then collapses the expanded row after
			// any of them is pressed.
			mCalendarItems
					.setItemActionListener(
							new ActionSlideExpandableListView.OnActionClickListener() {
								@Override
								public void onClick(View itemView,
										View clickedView, int position) {
									switch (clickedView.getId()) {
									case R.id.delete_button:
										onDeleteButtonClick(itemView, position);
										break;
									case R.id.complete_button:
										onCompleteButtonClick(itemView,
												position);
										break;
									case R.id.edit_button:
										onEditButtonClick(itemView);
										break;
									}
									mCalendarItems.collapse();
								}
							}, R.id.complete_button, R.id.edit_button,
							R.id.delete_button);

			// On the next pre-draw, each visible row's animation container slides down from one
			// row height above. Rows are staggered by ANIMATE_ROW_IN_OFFSET_DURATION times their
			// index; with a multiplier of 1, the third row (index 2) starts 300 ms after the
			// first. Returning true lets that frame draw.
			if (mEnableEntryAnimations) {
				final ViewTreeObserver observer = mCalendarItems
						.getViewTreeObserver();
				observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// Start animations.
						if (observer.isAlive()) {
							observer.removeOnPreDrawListener(this);
						}

						for (int i = 0; i < mCalendarItems.getChildCount(); i++) {
							TranslateAnimation anim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, -1,
									Animation.RELATIVE_TO_SELF, 0);
							anim.setDuration(ANIMATE_ROW_IN_DURATION);
							anim.setStartOffset(ANIMATE_ROW_IN_OFFSET_DURATION
									* i);
							View child = mCalendarItems.getChildAt(i);
							if (child.getTag() instanceof CalendarItemsAdapter.CalendarDataRowViewHolder) {
								CalendarItemsAdapter.CalendarDataRowViewHolder holder = (CalendarItemsAdapter.CalendarDataRowViewHolder) child
										.getTag();
								if (holder.animationContainer != null) {
									holder.animationContainer
											.startAnimation(anim);
								}
							}
						}
						return true;
					}
				});

				mEnableEntryAnimations = false; // only animate the newly
												// selected day, not on every
												// list update
			}
		}
	}

	protected boolean isTodayButtonShown() {
		return mTodayButtonShown;
	}

	/**
	 * Starts the row's removal animation, then sends a complete action carrying the task id to
	 * PostTaskService.
	 */
	private void onCompleteButtonClick(View view, int position) {
		mCalendarItemsSwipeListener.animateRemoveItem(view, position);

		CalendarData d = mAdapter.getItem(position);
		// update database and sync
		Intent i = new Intent(getActivity(), PostTaskService.class);
		i.setAction("com.lanrodex.circus.task.complete");
		i.putExtra("ExtraId", d.id);
		getActivity().startService(i);
		EasyTracker.getTracker().sendEvent("calendar", "button_pressed",
				"complete_reminder", null);
	}

	/**
	 * A task counts as recurring when its recurrenceData is non-empty. Recurring tasks get three
	 * choices: delete all, delete this one, or cancel. The others get a plain confirmation. The
	 * flag is reset when the dialog is built, so an earlier unfinished choice cannot carry over.
	 */
	private void onDeleteButtonClick(final View view, final int position) {

		// Throw up confirm delete dialog. Remove on positive. Cancel on
		// negative.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.task_confirm_delete_title))
				.setNegativeButton(
						getString(R.string.task_confirm_delete_negative), null);

		boolean isRecurring = false;
		if (mAdapter != null && position >= 0
				&& mAdapter.getCount() > position) {
			CalendarData d = mAdapter.getItem(position);
			if (!TextUtils.isEmpty(d.recurrenceData)) {
				isRecurring = true;
				mDeleteRecurrence = false;
			}
		}
		if (isRecurring) {
			dialog.setMessage(R.string.task_recurrance_delete_question)
					.setPositiveButton(
							getString(R.string.task_recurrance_delete_question_all),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Set before deleteTask, which reads it to delete by
									// correlation id and then resets it.
									mDeleteRecurrence = true;
									deleteTask(position);
									mCalendarItemsSwipeListener
											.animateRemoveItem(view, position);
								}

							})
					.setNeutralButton(
							getString(R.string.task_recurrance_delete_question_single),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteTask(position);
									mCalendarItemsSwipeListener
											.animateRemoveItem(view, position);
								}
							});
		} else {
			dialog.setMessage(
					getString(R.string.task_confirm_delete_message))
					.setPositiveButton(
							getString(R.string.task_confirm_delete_positive),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteTask(position);
									mCalendarItemsSwipeListener
											.animateRemoveItem(view, position);
								}

							});
		}

		dialog.show();

	}

	/**
	 * Checks the context and position bounds again, because the dialog click comes later and the
	 * fragment or adapter may have changed. Sends a delete by correlation id when the "all" flag
	 * is set, and by task id otherwise.
	 */
	private void deleteTask(int position) {
		Context context = FamilyCalendarFragment.this.getActivity();
		if (context != null && mAdapter != null && position >= 0
				&& mAdapter.getCount() > position) {
			CalendarData d = mAdapter.getItem(position);

			Intent i = new Intent(context, PostTaskService.class);
			i.setAction("com.lanrodex.circus.task.delete");
			if (mDeleteRecurrence) {
				i.putExtra("ExtraCorrelationId", d.correlationId);
				mDeleteRecurrence = false;
			} else {
				i.putExtra("ExtraId", d.id);
			}
			context.startService(i);
			EasyTracker.getTracker().sendEvent("calendar", "button_pressed",
					"delete_reminder", null);
		}
	}

	/**
	 * The row view's tag must be a CalendarDataRowViewHolder; its taskId is passed so
	 * CreateTaskActivity opens that task for editing.
	 */
	private void onEditButtonClick(final View view) {
		CalendarItemsAdapter.CalendarDataRowViewHolder holder = (CalendarItemsAdapter.CalendarDataRowViewHolder) view
				.getTag();
		Intent i = new Intent(getActivity(), CreateTaskActivity.class);
		i.putExtra("ExtraTaskId", holder.taskId);
		startActivity(i);
		EasyTracker.getTracker().sendEvent("calendar", "button_pressed",
				"edit_reminder", null);
	}

	@Override
	public void onHeightChange(float newHeight, Runnable layoutAction) {
		// Rounds the float height to the nearest pixel; 312.6 becomes 313.
		int parentHeight = (int) (newHeight + 0.5);
		mFragmentContainer.getLayoutParams().height = parentHeight;

		if (layoutAction != null) {
			// Posted to the container, so it runs later on the UI thread after this call returns,
			// not during it.
			mFragmentContainer.post(layoutAction);
		}
	}

	@Override
	public void onHeightChangeComplete() {
		// At the end of the calendar's height animation, the container goes back to wrapping its
		// content instead of a fixed pixel height.
		mFragmentContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	/**
	 * Each TOGGLE_TODAY_BUTTON message flips the today button's current state. The weak reference
	 * lets a message that arrives after the fragment is collected do nothing.
	 */
	protected static class TodayButtonHandler extends Handler {
		public static final int TOGGLE_TODAY_BUTTON = 5434;

		protected WeakReference<FamilyCalendarFragment> mFragment;

		public TodayButtonHandler(FamilyCalendarFragment fragment) {
			mFragment = new WeakReference<FamilyCalendarFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TOGGLE_TODAY_BUTTON:
				FamilyCalendarFragment fragment = mFragment.get();
				if (fragment != null) {
					fragment.showTodayButton(!fragment.isTodayButtonShown());
				}
				break;
			}
		}
	}

	/**
	 * One day's tasks together with the Calendar used to place that day's marker in the calendar
	 * view.
	 */
	protected static class CalendarDataList {
		public Calendar date;
		public List<CalendarData> data;

		public CalendarDataList(Calendar date) {
			this.date = date;
			this.data = new ArrayList<CalendarData>();
		}

		public void add(CalendarData dataItem) {
			data.add(dataItem);
		}

		public List<CalendarData> getData() {
			return data;
		}

		public Calendar getDate() {
			return date;
		}

		public int size() {
			return data.size();
		}
	}
}
