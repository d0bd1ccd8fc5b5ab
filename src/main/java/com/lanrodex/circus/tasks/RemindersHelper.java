/*
 * Formats due dates for display, builds reminder media URIs, expands a recurrence schedule into
 * numbered instance dates, and sets short or verbose recurrence labels on a TextView. Both
 * buildRecurringScheduleInstances overloads step forward with getNextDateInSchedule, which returns
 * a fresh clone each time, so every RecurrenceInstanceData holds its own Calendar. For monthly and
 * yearly schedules they also pull the day of month back to the start date's day after a shorter
 * month has clamped it. One overload stops after a count, the other at an inclusive end date.
 */
package com.lanrodex.circus.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.lanrodex.circus.models.Task;
import com.lanrodex.circus.models.TaskRecurrenceData;
import com.lanrodex.circus.models.impl.TaskRecurrenceDataImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Helper methods for reminders and tasks.
 */
public class RemindersHelper {

    private static final String TAG = RemindersHelper.class.getSimpleName();

    // $1 is replaced with the current user's id by the content provider
    public static final String MY_REMINDERS_WHERE_CLAUSE = "isDeleted =  0 AND isVisible =  1 AND assignedTo = $1";
    /**
     * Matches reminders the current user wrote for someone else, so it excludes rows where the
     * author and the assignee are both that user.
     */
    public static final String CREATED_REMINDERS_WHERE_CLAUSE = "isDeleted =  0 AND isVisible =  1 AND author = $1 AND assignedTo IS NOT $1";

    /**
     * Gives "today" or "tomorrow" plus the 12-hour time when the utility's same-day check matches,
     * and otherwise the full month name, the day of month and the time. Any other date, including
     * a past one, takes the far format.
     */
    @SuppressLint("SimpleDateFormat")
    public static String prettifyDate(Context context, final Date aDate) {
        Calendar dueDate = Calendar.getInstance();
        dueDate.setTime(aDate);
        Calendar now = Calendar.getInstance();
        String constructedHour = DateUtils.formatDateTime(context,
                dueDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);

        String result = null;
        if (com.lanrodex.circus.utils.DateUtils.isSameDay(dueDate, now)) {
            result = context.getString(R.string.task_pretty_close_date,
                    context.getString(R.string.task_today), constructedHour);
        } else {
            // Moves the comparison date forward one day so the same same-day check now tests for
            // tomorrow.
            now.add(Calendar.DAY_OF_YEAR, 1);
            if (com.lanrodex.circus.utils.DateUtils.isSameDay(dueDate, now)) {
                result = context.getString(R.string.task_pretty_close_date,
                        context.getString(R.string.task_tomorrow), constructedHour);
            } else {
                // The "MMMM" pattern gives the full month name in the default locale.
                String month = new SimpleDateFormat("MMMM").format(aDate);
                result = context.getString(R.string.task_pretty_far_date,
                        month, dueDate.get(Calendar.DAY_OF_MONTH), constructedHour);
            }
        }

        return result;
    }

    /**
     * Returns null for a null task, an empty id, or an id starting with "tempTask". Any other task
     * gets a URI built from its id.
     */
    public static Uri getMediaDescriptor(Task task) {
        // set the media identifier
        Uri iuri = null;
        if (task != null && !TextUtils.isEmpty(task.getId()) && !task.getId().startsWith("tempTask")) {
            iuri = Uri.parse("cabin://tasks/" + task.getId());
        }
        return iuri;
    }

    /**
     * One occurrence of a recurring task: instanceNumber starts at 1 for the start date and rises
     * by one per step.
     */
    public static class RecurrenceInstanceData {
        public Calendar startDate;
        public int instanceNumber;

        public RecurrenceInstanceData(int instanceNumber, Calendar startDate) {
            this.instanceNumber = instanceNumber;
            this.startDate = startDate;
        }
    }


    /**
     * Returns exactly recurrenceCount instances when recurrenceCount is at least 1. It still
     * returns the start instance alone for 0 or a negative count, because the first instance is
     * added before the loop.
     */
    public static List<RecurrenceInstanceData> buildRecurringScheduleInstances(long startTime, Task.RecurrenceSchedule recurrence, int recurrenceCount) {
        Calendar nextDate = Calendar.getInstance();
        nextDate.setTimeInMillis(startTime);
        int originalDayOfMonth = nextDate.get(Calendar.DAY_OF_MONTH);
        List<RecurrenceInstanceData> instances = new ArrayList<RecurrenceInstanceData>();

        //first instance is starting date
        instances.add(new RecurrenceInstanceData(1, nextDate));

        for (int i = 1; i < recurrenceCount; i++) {
            nextDate = getNextDateInSchedule(nextDate, recurrence);

            // Adding months clamps the day: Jan 31 plus one month gives Feb 28, and plain addition
            // from there would stay on the 28th.
            if ((recurrence == Task.RecurrenceSchedule.Monthly || recurrence == Task.RecurrenceSchedule.Yearly)
                    && (nextDate.get(Calendar.DAY_OF_MONTH) != originalDayOfMonth)) {
                // Only moves the day when the month has room. Feb 28 (max 28) is left alone, but
                // Mar 28 (max 31) is set to min(31, 31) = 31, restoring the original day.
                if (nextDate.getActualMaximum(Calendar.DAY_OF_MONTH) > nextDate.get(Calendar.DAY_OF_MONTH)) {
                    nextDate.set(Calendar.DAY_OF_MONTH, Math.min(originalDayOfMonth, nextDate.getActualMaximum(Calendar.DAY_OF_MONTH)));
                }
            }

            instances.add(new RecurrenceInstanceData(i + 1, nextDate));
        }

        return instances;
    }

    /**
     * Returns every instance from startTime through the end date's calendar day inclusive, or an
     * empty list when the end comes before the start.
     */
    public static List<RecurrenceInstanceData> buildRecurringScheduleInstances(long startTime, Task.RecurrenceSchedule recurrence, long endTime) {
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(endTime);

        Calendar nextDate = Calendar.getInstance();
        nextDate.setTimeInMillis(startTime);
        int originalDayOfMonth = nextDate.get(Calendar.DAY_OF_MONTH);
        // build an inclusive end date
        endDate.set(Calendar.HOUR_OF_DAY, nextDate.get(Calendar.HOUR_OF_DAY));
        endDate.set(Calendar.MINUTE, nextDate.get(Calendar.MINUTE));
        endDate.set(Calendar.SECOND, nextDate.get(Calendar.SECOND));
        // Copying the start's time of day onto the end day and adding 1 ms keeps an instance that
        // lands on the end day. For example, a Daily schedule starting Monday 9:00 and ending
        // Wednesday at any hour gets an end of Wednesday 9:00:00.001. That gives Monday, Tuesday
        // and Wednesday. A millisecond of 999 rolls into the next second through the lenient
        // Calendar.
        endDate.set(Calendar.MILLISECOND, nextDate.get(Calendar.MILLISECOND) + 1);

        List<RecurrenceInstanceData> instances = new ArrayList<RecurrenceInstanceData>();

        // Because the time of day was aligned above, an end on the start's own day at an earlier
        // hour is not "before" and still yields one instance.
        if (endDate.before(nextDate)) {
            Log.w(TAG, "Attempted to calculate schedule where end date is before start date.");
        } else {
            int i = 1;
            //first instance is starting date
            while (!endDate.before(nextDate)) {
                // The loop runs while nextDate is not after endDate, and each pass adds the
                // current date before computing the next.
                instances.add(new RecurrenceInstanceData(i++, nextDate));
                nextDate = getNextDateInSchedule(nextDate, recurrence);

                if ((recurrence == Task.RecurrenceSchedule.Monthly || recurrence == Task.RecurrenceSchedule.Yearly)
                        && (nextDate.get(Calendar.DAY_OF_MONTH) != originalDayOfMonth)) {
                    if (nextDate.getActualMaximum(Calendar.DAY_OF_MONTH) > nextDate.get(Calendar.DAY_OF_MONTH)) {
                        nextDate.set(Calendar.DAY_OF_MONTH, Math.min(originalDayOfMonth, nextDate.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    }
                }

            }
        }

        return instances;
    }

    /**
     * Returns null for a null start. The input is never modified because the step is applied to a
     * clone. A schedule with no case here returns an unchanged copy.
     */
    public static Calendar getNextDateInSchedule(Calendar startDate, Task.RecurrenceSchedule schedule) {
        Calendar nextDate = null;
        if (startDate != null) {
            nextDate = (Calendar) startDate.clone();
            switch (schedule) {
                case Yearly:
                    nextDate.add(Calendar.YEAR, 1);
                    break;
                case Monthly:
                    nextDate.add(Calendar.MONTH, 1);
                    break;
                case BiWeekly:
                    nextDate.add(Calendar.WEEK_OF_YEAR, 2);
                    break;
                case Weekly:
                    nextDate.add(Calendar.WEEK_OF_YEAR, 1);
                    break;
                case Daily:
                    nextDate.add(Calendar.DAY_OF_YEAR, 1);
                    break;
                default:
                    break;
            }
        }

        return nextDate;
    }

    /**
     * Parses the raw recurrence string and returns the parsed object so the caller can reuse it. A
     * schedule with no case leaves the view's existing text untouched.
     */
    public static TaskRecurrenceData setShortRecurringText(final TextView view, String recurrenceData) {
        TaskRecurrenceData recurrence = new TaskRecurrenceDataImpl(recurrenceData);
        switch (recurrence.getSchedule()) {
            case Daily:
                view.setText(R.string.task_recurrance_daily_short);
                break;
            case Weekly:
                view.setText(R.string.task_recurrance_weekly_short);
                break;
            case BiWeekly:
                view.setText(R.string.task_recurrance_biweekly_short);
                break;
            case Monthly:
                view.setText(R.string.task_recurrance_monthly_short);
                break;
            case Yearly:
                view.setText(R.string.task_recurrance_yearly_short);
                break;
            default:
                break;
        }

        return recurrence;
    }

    /**
     * Works like setShortRecurringText but takes already-parsed data, which it returns unchanged
     * after setting the longer label.
     */
    public static TaskRecurrenceData setVerboseRecurringText(final TextView view, TaskRecurrenceData recurrenceData) {
        switch (recurrenceData.getSchedule()) {
            case Daily:
                view.setText(R.string.task_recurrance_daily_verbose);
                break;
            case Weekly:
                view.setText(R.string.task_recurrance_weekly_verbose);
                break;
            case BiWeekly:
                view.setText(R.string.task_recurrance_biweekly_verbose);
                break;
            case Monthly:
                view.setText(R.string.task_recurrance_monthly_verbose);
                break;
            case Yearly:
                view.setText(R.string.task_recurrance_yearly_verbose);
                break;
            default:
                break;
        }
        return recurrenceData;
    }
}
