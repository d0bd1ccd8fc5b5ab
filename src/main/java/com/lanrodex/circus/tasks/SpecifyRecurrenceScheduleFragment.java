/*
 * Lets the user choose how a task repeats: a schedule (daily, weekly, biweekly, monthly or yearly)
 * and a stop condition, which is either a number of repeats or an end date. newInstance packs the
 * inputs into fragment arguments, onAttach unpacks them into fields, and onCreateView wires the
 * rows, checkmarks and buttons. After the view is built, updateEndDate and updateNumberOfTimes
 * keep the two stop conditions mutually exclusive, in both the fields and the checkmarks. An end
 * date is accepted only when RemindersHelper shows it yields at most MAXIMUM_ITERATIONS instances.
 * The positive and negative buttons both leave through the activity's back handling, and the
 * getters and isUserHasSubmittedChanges then expose the result.
 */
package com.lanrodex.circus.tasks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.models.Task.RecurrenceSchedule;
import com.lanrodex.circus.models.TaskRecurrenceData;
import com.lanrodex.circus.models.impl.TaskRecurrenceDataImpl;
import com.lanrodex.circus.utils.CircusAnimationUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SpecifyRecurrenceScheduleFragment extends SherlockFragment {
    /**
     * Upper bound on the occurrences an end date may produce. The end-date dialog rejects any date
     * whose instance list is longer than this.
     */
    protected static final int MAXIMUM_ITERATIONS = 52;
    private static final String TAG = SpecifyRecurrenceScheduleFragment.class.getSimpleName();
    /**
     * Formats a date as an abbreviated weekday followed by month/day/year without leading zeros,
     * for the end-date label and the error text.
     */
    @SuppressLint("SimpleDateFormat")
    protected static final SimpleDateFormat PRETTY_DATE = new SimpleDateFormat("EEE M/d/yyyy");

    /**
     * Argument keys that newInstance writes and onAttach reads back.
     */
    public static final String BUNDLE_SCHEDULE = "recurrenceSchedule";
    public static final String BUNDLE_END_DATE = "endDate";
    public static final String BUNDLE_NUMBER_OF_TIMES = "numberOfTimes";
    public static final String BUNDLE_START_DATE = "startDate";

    protected static final int BUTTON_CLEAR_ANIMATION_DURATION = CreateReminderDetailsFragment.BUTTON_CLEAR_ANIMATION_DURATION;

    protected RecurrenceSchedule mSchedule = TaskRecurrenceData.DEFAULT_SCHEDULE;

    /**
     * 0 means no end date is set.
     */
    protected long mEndDate;
    /**
     * The last end date the user confirmed. Unlike mEndDate, it is not cleared when switching to a
     * repeat count, so tapping the end-date checkmark can restore it.
     */
    protected long mShadowEndDate;
    protected long mStartDate;
    /**
     * -1 means no repeat count. Together with mEndDate, it forms the alternative stop condition.
     */
    protected int mNumberOfTimes;

    /**
     * The indicator view that is currently slid in, or null if none is shown.
     */
    protected View mSelectedRecurrence;
    protected View mSelectDaily;
    protected View mSelectWeekly;
    protected View mSelectBiWeekly;
    protected View mSelectMonthly;
    protected View mSelectYearly;

    protected TextView mEditEndDate;
    protected TextView mEditRepeats;
    protected ImageView mEnabledEndDate;
    protected ImageView mEnabledRepeats;

    /**
     * Set only by the positive button, so it stays false after cancel or a system back press.
     */
    protected boolean mUserHasSubmittedChanges = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment
     * @return A new instance of this fragment.
     */
    public static SpecifyRecurrenceScheduleFragment newInstance(RecurrenceSchedule schedule, int numberOfTimes, long startDate, long endDate) {
        SpecifyRecurrenceScheduleFragment fragment = new SpecifyRecurrenceScheduleFragment();
        Bundle args = new Bundle();
        // A null schedule is stored as the default, so onAttach always finds a parsable string.
        if (schedule != null) {
            args.putString(BUNDLE_SCHEDULE, schedule.toString());
        } else {
            args.putString(BUNDLE_SCHEDULE, TaskRecurrenceData.DEFAULT_SCHEDULE.toString());
        }
        args.putInt(BUNDLE_NUMBER_OF_TIMES, numberOfTimes);
        args.putLong(BUNDLE_END_DATE, endDate);
        args.putLong(BUNDLE_START_DATE, startDate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this constructor, so all state must come from the
     * arguments.
     */
    public SpecifyRecurrenceScheduleFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_specify_recurring_details, null);

        mSelectDaily = view.findViewById(R.id.select_recur_daily);
        mSelectBiWeekly = view.findViewById(R.id.select_recur_biweekly);
        mSelectWeekly = view.findViewById(R.id.select_recur_weekly);
        mSelectMonthly = view.findViewById(R.id.select_recur_monthly);
        mSelectYearly = view.findViewById(R.id.select_recur_yearly);

        View daily = view.findViewById(R.id.recur_daily);
        daily.setOnClickListener(new RecurrenceClickListener(RecurrenceSchedule.Daily));
        View weekly = view.findViewById(R.id.recur_weekly);
        weekly.setOnClickListener(new RecurrenceClickListener(RecurrenceSchedule.Weekly));
        View biweekly = view.findViewById(R.id.recur_biweekly);
        biweekly.setOnClickListener(new RecurrenceClickListener(RecurrenceSchedule.BiWeekly));
        View monthly = view.findViewById(R.id.recur_monthly);
        monthly.setOnClickListener(new RecurrenceClickListener(RecurrenceSchedule.Monthly));
        View yearly = view.findViewById(R.id.recur_yearly);
        yearly.setOnClickListener(new RecurrenceClickListener(RecurrenceSchedule.Yearly));

        // Runs after the indicator views are looked up, because it animates the one matching
        // mSchedule into view.
        updateSelectedRecurrenceSchedule();

        mEditEndDate = (TextView) view.findViewById(R.id.recurring_end_date);
        mEditRepeats = (TextView) view.findViewById(R.id.recurring_times);
        mEnabledEndDate = (ImageView) view.findViewById(R.id.recurring_select_end_date);
        mEnabledRepeats = (ImageView) view.findViewById(R.id.recurring_select_times);
        // Initial count text, overwritten below when a count is active. While an end date is
        // active it stays as the value offered if the user switches to repeats.
        mEditRepeats.setText("10");

        OnClickListener editEndDate = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label always opens the date picker. Tapping the checkmark image
                // re-applies the remembered end date, falling back to the picker when none has
                // been chosen yet.
                if (!(v instanceof ImageView) || (mShadowEndDate == 0)) {
                    onAddDateClick(v);
                } else {
                    updateEndDate(mShadowEndDate);
                }
            }
        };
        mEditEndDate.setOnClickListener(editEndDate);
        mEnabledEndDate.setOnClickListener(editEndDate);

        OnClickListener editRepeats = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the repeats checkmark switches back to the shown count without a dialog,
                // but only while the end-date label differs from the default end string. An
                // unparsable count falls through to the dialog.
                if ((v instanceof ImageView) && !(getString(R.string.task_recurrance_end).equals(mEditEndDate.getText()))) {
                    try {
                        int times = Integer.parseInt(mEditRepeats.getText().toString());
                        updateNumberOfTimes(times);
                        return;
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Could not extract number from " + mEditRepeats.getText());
                    }
                }
                // otherwise ask the user for the number of repeats
                Fragment currentDialog = getChildFragmentManager().findFragmentByTag("dialog");
                if (currentDialog != null) {
                    getChildFragmentManager().beginTransaction().remove(currentDialog).commit();
                }
                // Seeds the dialog from the shown text, falling back to the field when the text is
                // not a number.
                int currentValue = mNumberOfTimes;
                try {
                    currentValue = Integer.parseInt(mEditRepeats.getText().toString());
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Could not extract number from " + mEditRepeats.getText());
                }
                final NumberOfRepeatsDialogFragment repeatsDialogFragment = NumberOfRepeatsDialogFragment.newInstance(currentValue);
                repeatsDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int numberOfTimes = repeatsDialogFragment.getNumberOfTimes();
                        // Only positive counts are applied; zero or a negative value leaves the
                        // current stop condition unchanged.
                        if (numberOfTimes > 0) {
                            updateNumberOfTimes(numberOfTimes);
                        }
                    }
                });
                repeatsDialogFragment.show(getChildFragmentManager(), "dialog");
                EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                        "enable_repeats", null);
            }
        };
        mEditRepeats.setOnClickListener(editRepeats);
        mEnabledRepeats.setOnClickListener(editRepeats);

        // The order matters. If an end date is set, updateEndDate sets mNumberOfTimes to -1 before
        // it is read as the next argument, so the count call does nothing. If mEndDate is 0, the
        // first call does nothing and the count, which onAttach defaults to 10, is applied.
        updateEndDate(mEndDate);
        updateNumberOfTimes(mNumberOfTimes);

        view.findViewById(R.id.positive_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before leaving, so it is already true while onBackPressed runs.
                mUserHasSubmittedChanges = true;
                getActivity().onBackPressed();
                EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                        "set_recurring_details", null);
            }
        });

        view.findViewById(R.id.negative_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
                EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                        "cancel_edit_recurring", null);
            }
        });

        return view;
    }

    protected void updateNumberOfTimes(int times) {

        // -1 is the no-count marker and is ignored. Any other value switches to count mode,
        // clearing mEndDate and its checkmark but keeping mShadowEndDate.
        if (times != -1) {
            mEndDate = 0;
            mEnabledEndDate.setImageDrawable(null);
            mEnabledRepeats.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
            mNumberOfTimes = times;
            mEditRepeats.setText("" + times);
        }

    }

    protected void updateEndDate(long date) {
        // 0 is the no-date marker and is ignored. A real date switches to end-date mode, clears
        // the count, and also records the date in mShadowEndDate.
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
        // The arguments must exist, as newInstance guarantees. A missing schedule key leaves the
        // default schedule in place.
        if (getArguments().containsKey(BUNDLE_SCHEDULE)) {
            mSchedule = TaskRecurrenceDataImpl.parseSchedule(getArguments().getString(BUNDLE_SCHEDULE));
        }
        mNumberOfTimes = getArguments().getInt(BUNDLE_NUMBER_OF_TIMES, -1);
        mStartDate = getArguments().getLong(BUNDLE_START_DATE, System.currentTimeMillis());
        mEndDate = getArguments().getLong(BUNDLE_END_DATE, 0);

        // When neither stop condition is given, falls back to ten repeats. If both are given, both
        // stay set until the view is built.
        if ((mNumberOfTimes == -1) && (mEndDate == 0)) {
            mNumberOfTimes = 10;
        }
    }

    public RecurrenceSchedule getSchedule() {
        return mSchedule;
    }

    public int getNumberOfTimes() {
        return mNumberOfTimes;
    }

    public long getEndDate() {
        return mEndDate;
    }

    /**
     * Keeps one indicator visible for mSchedule. A null schedule slides the current indicator out,
     * a new choice slides the old one out and the new one in, and reselecting the shown schedule
     * does nothing.
     */
    protected void updateSelectedRecurrenceSchedule() {
        if (mSchedule == null) {
            if (mSelectedRecurrence != null) {
                CircusAnimationUtils.runSimpleSlideOutToRight(mSelectedRecurrence,
                        BUTTON_CLEAR_ANIMATION_DURATION);
                mSelectedRecurrence = null;
            }
            return;
        }

        View recurrenceToSelect = null;
        switch (mSchedule) {
            case Daily:
                recurrenceToSelect = mSelectDaily;
                break;
            case BiWeekly:
                recurrenceToSelect = mSelectBiWeekly;
                break;
            case Monthly:
                recurrenceToSelect = mSelectMonthly;
                break;
            case Weekly:
                recurrenceToSelect = mSelectWeekly;
                break;
            case Yearly:
                recurrenceToSelect = mSelectYearly;
                break;
        }

        if (mSelectedRecurrence != null) {
            if (mSelectedRecurrence == recurrenceToSelect) {
                return;
            }
            CircusAnimationUtils.runSimpleSlideOutToRight(mSelectedRecurrence,
                    BUTTON_CLEAR_ANIMATION_DURATION);
        }
        CircusAnimationUtils.runSimpleSlideInFromRight(recurrenceToSelect,
                BUTTON_CLEAR_ANIMATION_DURATION);
        mSelectedRecurrence = recurrenceToSelect;
    }

    /**
     * Shows a date-picker dialog for the end date, preselecting the current end date if there is
     * one.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onAddDateClick(View view) {
        final Calendar startCalendar = Calendar.getInstance();
        // The start time supplies the hour and minute used for the chosen end day.
        startCalendar.setTimeInMillis(mStartDate);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_date_picker, null);
        final TextView errorMessage = (TextView) layout.findViewById(R.id.datePickerError);
        final UnifiedCalendarViewInterface calendar = new UnifiedCalendarViewInterface(layout.findViewById(R.id.datePicker));

        if (mEndDate != 0) {
            calendar.setSelectedDate(new Date(mEndDate));
        }

        builder.setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        // The button listeners are replaced after show(), because getButton returns null before
        // then and a builder listener would close the dialog on every press. This lets OK keep the
        // dialog open to show an error.
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                        "cancel_recurrence_end_date", null);
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from now, so the seconds and milliseconds come from the current time
                // while the date, hour and minute are overwritten.
                Calendar endDateCalendar = Calendar.getInstance();
                endDateCalendar.set(Calendar.YEAR, calendar.getYear());
                endDateCalendar.set(Calendar.MONTH, calendar.getMonth());
                endDateCalendar.set(Calendar.DAY_OF_MONTH, calendar.getDayOfMonth());
                // The end time is set to one hour past the start time on the chosen day. An hour
                // of 23 rolls over into the next day.
                endDateCalendar.set(Calendar.HOUR_OF_DAY, startCalendar.get(Calendar.HOUR_OF_DAY) + 1);
                endDateCalendar.set(Calendar.MINUTE, startCalendar.get(Calendar.MINUTE));

                long endDate = endDateCalendar.getTimeInMillis();
                // An end before the start is rejected in place, and the dialog stays open.
                if (endDate < mStartDate) {
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(R.string.task_recurrance_end_date_before_start);
                } else {
                    // Generates the instances the chosen end date would yield, only to count them.
                    List<RemindersHelper.RecurrenceInstanceData> testIterations =
                            RemindersHelper.buildRecurringScheduleInstances(mStartDate,
                                    mSchedule, endDate);

                    // Example: a weekly schedule with an end about a year and a half after the
                    // start gives roughly 78 instances, which is over 52, so the error names the
                    // date of the 52nd instance (index 51) as the last occurrence that fits.
                    if (testIterations != null && testIterations.size() <= MAXIMUM_ITERATIONS) {
                        errorMessage.setVisibility(View.GONE);
                        updateEndDate(endDate);
                        dialog.dismiss();
                        EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                                "add_recurrence_end_date_button", null);
                    } else {
                        errorMessage.setText(getString(
                                R.string.task_recurrance_end_date_exceed_max,
                                PRETTY_DATE.format(testIterations.get(MAXIMUM_ITERATIONS-1).startDate.getTime())));
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                "set_recurrence_end_date_button", null);
    }

    /**
     * Click handler for one schedule row; each instance is bound to its schedule when it is
     * created.
     */
    protected class RecurrenceClickListener implements OnClickListener {
        protected RecurrenceSchedule mThisSchedule;

        public RecurrenceClickListener(RecurrenceSchedule schedule) {

            mThisSchedule = schedule;
        }

        @Override
        public void onClick(View v) {
            mSchedule = mThisSchedule;
            updateSelectedRecurrenceSchedule();
        }
    }

    public boolean isUserHasSubmittedChanges() {
        return mUserHasSubmittedChanges;
    }
}
