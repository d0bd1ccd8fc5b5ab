/*
 * Lets the user pick a recurrence schedule and one end condition: either a number of repeats or an
 * end date. The two are kept mutually exclusive, with -1 meaning no repeat count and 0 meaning no
 * end date. onAttach reads the arguments written by newInstance, and onCreateView wires the
 * schedule rows, the two end-condition toggles, the repeats dialog and the date-picker dialog.
 * updateNumberOfTimes and updateEndDate are the only paths that switch between the two modes.
 * After the fragment is popped, the host reads the getters and isUserHasSubmittedChanges.
 */
package com.brarano.cabin.tasks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.api.v1.model.TaskRecurrenceData;
import com.brarano.api.v1.model.TaskRecurrenceData.RecurrenceSchedule;
import com.brarano.api.v1.model.impl.TaskRecurrenceDataImpl;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.CircusAnimationUtils;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecifyRecurrenceScheduleFragment extends CabinFragment {
    /**
     * Argument keys that newInstance writes and onAttach reads back.
     */
    public static final String BUNDLE_SCHEDULE = "recurrenceSchedule";
    public static final String BUNDLE_NUMBER_OF_TIMES = "numberOfTimes";
    public static final String BUNDLE_START_DATE = "startDate";
    public static final String BUNDLE_END_DATE = "endDate";

    private static final String TAG = SpecifyRecurrenceScheduleFragment.class.getSimpleName();

    /**
     * One shared formatter, used for the end-date label and the over-limit error, giving an
     * abbreviated weekday followed by month/day/year without zero padding.
     */
    @SuppressLint("SimpleDateFormat")
    protected static final SimpleDateFormat PRETTY_DATE = new SimpleDateFormat("EEE M/d/yyyy");

    /**
     * Upper bound on how many instances may fall between the start and a chosen end date;
     * onAddDateClick rejects any end date that yields more.
     */
    protected static final int MAXIMUM_ITERATIONS = 52;

    /**
     * The schedule travels as its toString name and is parsed back in onAttach, with null replaced
     * by DEFAULT_SCHEDULE. Pass -1 for numberOfTimes or 0 for endDate to mark that condition as
     * unset.
     */
    public static SpecifyRecurrenceScheduleFragment newInstance(RecurrenceSchedule schedule, int numberOfTimes,
                                                                long startDate, long endDate)
    {
        SpecifyRecurrenceScheduleFragment fragment = new SpecifyRecurrenceScheduleFragment();
        Bundle args = new Bundle();
        if (null != schedule) {
            args.putString(BUNDLE_SCHEDULE, schedule.toString());
        } else {
            args.putString(BUNDLE_SCHEDULE, TaskRecurrenceData.DEFAULT_SCHEDULE.toString());
        }
        args.putInt(BUNDLE_NUMBER_OF_TIMES, numberOfTimes);
        args.putLong(BUNDLE_START_DATE, startDate);
        args.putLong(BUNDLE_END_DATE, endDate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One listener per schedule row. A click makes its schedule current and replays the selection
     * animation, and the analytics event name is built from the schedule's name.
     */
    protected class RecurrenceClickListener implements View.OnClickListener {

        protected RecurrenceSchedule mThisSchedule;

        public RecurrenceClickListener(RecurrenceSchedule schedule)
        {
            mThisSchedule = schedule;
        }

        @Override
        public void onClick(View v) {
            mSchedule = mThisSchedule;
            updateSelectedRecurrenceSchedule();
            FlurryAgent.logEvent("Tasks_Recurrence" + mThisSchedule.toString());
            AnalyticsHelper.sendEvent(getActivity(), "tasks", "button_pressed",
                    "recurrence_" + mThisSchedule.toString(), null);
        }
    }

    /**
     * updateSelectedRecurrenceSchedule treats null as no schedule selected.
     */
    protected RecurrenceSchedule mSchedule = TaskRecurrenceData.DEFAULT_SCHEDULE;
    protected long mStartDate;
    protected int mNumberOfTimes;
    protected long mEndDate;

    /**
     * Keeps the last end date chosen even after switching to repeat-count mode has cleared
     * mEndDate, so tapping the end-date checkmark can restore it without reopening the picker.
     */
    protected long mShadowEndDate;

    /**
     * The indicator view currently shown, so it can be slid out when another schedule is chosen.
     */
    protected View mSelectedRecurrence;
    protected View mSelectDaily;
    protected View mSelectBiWeekly;
    protected View mSelectWeekly;
    protected View mSelectMonthly;
    protected View mSelectYearly;
    protected TextView mEditEndDate;
    protected TextView mEditRepeats;
    protected ImageView mEnabledEndDate;
    protected ImageView mEnabledRepeats;

    /**
     * Set only by the positive button. Both buttons leave through onBackPressed, so this flag is
     * the only way the host can tell a confirm from a cancel.
     */
    protected boolean mUserHasSubmittedChanges = false;

    protected static final int BUTTON_CLEAR_ANIMATION_DURATION =
            CreateReminderDetailsFragment.BUTTON_CLEAR_ANIMATION_DURATION;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_specify_recurring_details, null);

        mSelectDaily = view.findViewById(R.id.select_recur_daily);
        mSelectBiWeekly = view.findViewById(R.id.select_recur_biweekly);
        mSelectWeekly = view.findViewById(R.id.select_recur_weekly);
        mSelectMonthly = view.findViewById(R.id.select_recur_monthly);
        mSelectYearly = view.findViewById(R.id.select_recur_yearly);

        View recurDaily = view.findViewById(R.id.recur_daily);
        recurDaily.setOnClickListener(new RecurrenceClickListener(RecurrenceSchedule.Daily));

        View recurWeekly = view.findViewById(R.id.recur_weekly);
        recurWeekly.setOnClickListener(new RecurrenceClickListener(RecurrenceSchedule.Weekly));

        View recurBiWeekly = view.findViewById(R.id.recur_biweekly);
        recurBiWeekly.setOnClickListener(new RecurrenceClickListener(RecurrenceSchedule.BiWeekly));

        View recurMonthly = view.findViewById(R.id.recur_monthly);
        recurMonthly.setOnClickListener(new RecurrenceClickListener(RecurrenceSchedule.Monthly));

        View recurYearly = view.findViewById(R.id.recur_yearly);
        recurYearly.setOnClickListener(new RecurrenceClickListener(RecurrenceSchedule.Yearly));

        // Runs after all five indicator views are found, because it switches among them; this
        // slides in the indicator for the initial schedule.
        updateSelectedRecurrenceSchedule();

        mEditEndDate = (TextView)view.findViewById(R.id.recurring_end_date);
        mEditRepeats = (TextView)view.findViewById(R.id.recurring_times);
        mEnabledEndDate = (ImageView)view.findViewById(R.id.recurring_select_end_date);
        mEnabledRepeats = (ImageView)view.findViewById(R.id.recurring_select_times);

        // Just a random default number of repeats to show.
        mEditRepeats.setText("10");

        // Tapping the checkmark icon when an earlier end date is remembered re-enables that date
        // directly. Tapping the label, or the icon with nothing remembered, opens the date picker.
        View.OnClickListener editEndDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof ImageView && mShadowEndDate != 0) {
                    updateEndDate(mShadowEndDate);
                    FlurryAgent.logEvent("Tasks_EndRecurrenceEnable");
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed",
                            "select_end_recurrence_only", null);
                } else {
                    onAddDateClick(v);
                }
            }
        };
        mEditEndDate.setOnClickListener(editEndDate);
        mEnabledEndDate.setOnClickListener(editEndDate);

        View.OnClickListener editRepeats = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the icon while the end-date label no longer equals the default text
                // re-enables repeat mode using the number currently shown. If that text isn't
                // numeric, execution falls through and opens the dialog instead.
                if (v instanceof ImageView && !getString(R.string.task_recurrance_end).equals(mEditEndDate.getText())) {
                    try {
                        updateNumberOfTimes(Integer.parseInt(mEditRepeats.getText().toString()));
                        FlurryAgent.logEvent("Tasks_NumberRepeatsEnable");
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed",
                                "select_number_repeats_only", null);
                        return;
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Could not extract number from " + mEditRepeats.getText());
                    }
                }

                // Removes any repeats dialog still attached, so at most one is open under the
                // "dialog" tag.
                Fragment currentDialog = getChildFragmentManager().findFragmentByTag("dialog");
                if(currentDialog != null) {
                    getChildFragmentManager().beginTransaction().remove(currentDialog).commit();
                }
                // Starts from the shown count, for example "10" gives 10, and falls back to the
                // stored count when the label can't be parsed.
                int currentValue = mNumberOfTimes;
                try {
                    currentValue = Integer.parseInt(mEditRepeats.getText().toString());
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Could not extract number from " + mEditRepeats.getText());
                }

                final NumberOfRepeatsDialogFragment repeatsDialogFragment = NumberOfRepeatsDialogFragment
                        .newInstance(currentValue);
                repeatsDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int numberOfTimes = repeatsDialogFragment.getNumberOfTimes();
                        // A count of zero or less leaves the current end condition unchanged.
                        if (numberOfTimes > 0) {
                            updateNumberOfTimes(numberOfTimes);
                        }
                    }
                });
                repeatsDialogFragment.show(getChildFragmentManager(), "dialog");
                FlurryAgent.logEvent("Tasks_SetNumberRepeats");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed",
                        "enable_repeats", null);
            }
        };
        mEditRepeats.setOnClickListener(editRepeats);
        mEnabledRepeats.setOnClickListener(editRepeats);

        // Apply the initial values now that all of the views are set up.
        updateEndDate(mEndDate);
        // Each update ignores its own unset value, so only the condition that was passed in
        // applies. If both were set, the count wins, because it runs last and clears mEndDate.
        updateNumberOfTimes(mNumberOfTimes);

        view.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before popping, so the host already sees it when the fragment leaves.
                mUserHasSubmittedChanges = true;
                getActivity().onBackPressed();
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed",
                        "set_recurring_details", null);
            }
        });
        view.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields keep whatever the user changed, so the host must check
                // isUserHasSubmittedChanges before using the getters.
                getActivity().onBackPressed();
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed",
                        "cancel_edit_recurring", null);
            }
        });

        return view;
    }

    /**
     * Ignores -1. Any other value switches to repeat-count mode: it clears mEndDate, moves the
     * checkmark and shows the count. mShadowEndDate is left alone so the end date can be restored
     * later.
     */
    protected void updateNumberOfTimes(int times)
    {
        if (times != -1) {
            mEndDate = 0;
            mEnabledEndDate.setImageDrawable(null);
            mEnabledRepeats.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
            mNumberOfTimes = times;
            mEditRepeats.setText("" + times);
        }
    }

    /**
     * Ignores 0. Any other value switches to end-date mode: it sets mNumberOfTimes to -1, moves
     * the checkmark, remembers the date in mShadowEndDate and shows it formatted.
     */
    protected void updateEndDate(long date)
    {
        if (date != 0) {
            mNumberOfTimes = -1;
            mEnabledRepeats.setImageDrawable(null);
            mEnabledEndDate.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
            mEndDate = date;
            mShadowEndDate = date;
            mEditEndDate.setText(getString(R.string.task_recurrance_end_updated, PRETTY_DATE.format(new Date(date))));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments().containsKey(BUNDLE_SCHEDULE)) {
            mSchedule = TaskRecurrenceDataImpl.parseSchedule(getArguments().getString(BUNDLE_SCHEDULE));
        }
        mNumberOfTimes = getArguments().getInt(BUNDLE_NUMBER_OF_TIMES, -1);
        // With no start date supplied, the start is the current time.
        mStartDate = getArguments().getLong(BUNDLE_START_DATE, System.currentTimeMillis());
        mEndDate = getArguments().getLong(BUNDLE_END_DATE, 0);

        // With neither condition set, the default is 10 repeats, matching the count text shown in
        // onCreateView.
        if (mNumberOfTimes == -1 && mEndDate == 0) {
            mNumberOfTimes = 10;
        }
    }

    public RecurrenceSchedule getSchedule()
    {
        return mSchedule;
    }

    /**
     * Returns -1 while an end date is in effect.
     */
    public int getNumberOfTimes()
    {
        return mNumberOfTimes;
    }

    /**
     * Returns 0 while a repeat count is in effect.
     */
    public long getEndDate()
    {
        return mEndDate;
    }

    /**
     * A null schedule slides out the current indicator. Otherwise the method maps the schedule to
     * its indicator, slides the previous one out and the new one in, and records it as
     * mSelectedRecurrence.
     */
    protected void updateSelectedRecurrenceSchedule()
    {
        if (null == mSchedule) {
            if (null != mSelectedRecurrence) {
                CircusAnimationUtils.runSimpleSlideOutToRight(mSelectedRecurrence, BUTTON_CLEAR_ANIMATION_DURATION);
                mSelectedRecurrence = null;
            }
        } else {
            View recurrenceToSelect = null;

            switch (mSchedule) {
                case Daily:
                    recurrenceToSelect = mSelectDaily;
                    break;
                case Weekly:
                    recurrenceToSelect = mSelectWeekly;
                    break;
                case BiWeekly:
                    recurrenceToSelect = mSelectBiWeekly;
                    break;
                case Monthly:
                    recurrenceToSelect = mSelectMonthly;
                    break;
                case Yearly:
                    recurrenceToSelect = mSelectYearly;
                    break;
            }

            if (null != mSelectedRecurrence) {
                // Re-selecting the schedule already shown returns without replaying either
                // animation.
                if (mSelectedRecurrence == recurrenceToSelect) {
                    return;
                }

                CircusAnimationUtils.runSimpleSlideOutToRight(mSelectedRecurrence, BUTTON_CLEAR_ANIMATION_DURATION);
            }

            CircusAnimationUtils.runSimpleSlideInFromRight(recurrenceToSelect, BUTTON_CLEAR_ANIMATION_DURATION);
            mSelectedRecurrence = recurrenceToSelect;
        }
    }

    /**
     * Opens a date dialog pre-selected with the current end date, if one is set. The OK button
     * validates the choice against the start date and MAXIMUM_ITERATIONS before applying it.
     */
    @TargetApi(12)
    public void onAddDateClick(View view) {
        // Shared by both button handlers; each adds its own key before logging.
        final Map<String, String> parameters = new HashMap<String, String>();
        final Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(mStartDate);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_date_picker, null);

        final TextView errorMessage = (TextView) layout.findViewById(R.id.datePickerError);
        final UnifiedCalendarViewInterface calendar = new UnifiedCalendarViewInterface(
                layout.findViewById(R.id.datePicker));

        if (mEndDate != 0) {
            calendar.setSelectedDate(new Date(mEndDate));
        }

        builder.setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null);

        // Buttons exist only after show(). Replacing their listeners here stops OK from dismissing
        // automatically, so the dialog stays open to show validation errors.
        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parameters.put("Cancel", "true");
                FlurryAgent.logEvent("Tasks_SetRecurrenceEnd", parameters);
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed",
                        "cancel_recurrence_end_date", null);
            }
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the current time and replaces year, month and day, so minutes and
                // seconds come from now. The hour is the start hour plus one: a start at 14:xx
                // gives 15:xx on the chosen day. A start hour of 23 sets 24, which a lenient
                // Calendar rolls to midnight of the next day.
                Calendar endDateCalendar = Calendar.getInstance();
                endDateCalendar.set(Calendar.YEAR, calendar.getYear());
                endDateCalendar.set(Calendar.MONTH, calendar.getMonth());
                endDateCalendar.set(Calendar.DATE, calendar.getDayOfMonth());
                // Place the end an hour past the start's hour of day.
                endDateCalendar.set(Calendar.HOUR_OF_DAY, startCalendar.get(Calendar.HOUR_OF_DAY) + 1);

                long endDate = endDateCalendar.getTimeInMillis();
                // An end before the start shows an error and leaves the dialog open.
                if (endDate < mStartDate) {
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(R.string.task_recurrance_end_date_before_start);
                } else {
                    // Generates the instances from the start to the chosen end under the current
                    // schedule. A null result, or more than 52 instances, is rejected. The message
                    // names the date of the 52nd instance (index 51) as the last date allowed.
                    List<RemindersHelper.RecurrenceInstanceData> testIterations = RemindersHelper
                            .buildRecurringScheduleInstances(mStartDate, mSchedule, endDate);
                    if (testIterations == null || testIterations.size() > MAXIMUM_ITERATIONS) {
                        if (testIterations != null) {
                            errorMessage.setText(getString(R.string.task_recurrance_end_date_exceed_max,
                                    PRETTY_DATE.format(testIterations.get(MAXIMUM_ITERATIONS - 1).startDate.getTime())));
                        }
                        errorMessage.setVisibility(View.VISIBLE);
                    } else {
                        // The date is valid: the error is hidden, the fragment switches to
                        // end-date mode through updateEndDate, and the dialog closes.
                        errorMessage.setVisibility(View.GONE);
                        updateEndDate(endDate);
                        dialog.dismiss();
                        parameters.put("Set", "true");
                        FlurryAgent.logEvent("Tasks_SetRecurrenceEnd", parameters);
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed",
                                "add_recurrence_end_date_button", null);
                    }
                }
            }
        });

        // Logged each time the picker opens, whatever the user does next.
        AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed",
                "set_recurrence_end_date_button", null);
    }

    public boolean isUserHasSubmittedChanges() {
        return mUserHasSubmittedChanges;
    }
}
