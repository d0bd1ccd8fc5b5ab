/*
 * Static helpers for reminders. They describe a due date relative to today, build a URI for a
 * task, and expand a recurrence schedule into dated instances, either by count or up to an end
 * date. They also set short or verbose recurrence labels on a TextView. Both schedule builders
 * step forward with getNextDateInSchedule. For monthly and yearly schedules, each step is pulled
 * back toward the start's day of the month after a short month has clipped it.
 */
package com.brarano.cabin.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.TextView;

import com.brarano.api.v1.model.Task;
import com.brarano.api.v1.model.TaskRecurrenceData;
import com.brarano.api.v1.model.TaskRecurrenceData.RecurrenceSchedule;
import com.brarano.api.v1.model.impl.TaskRecurrenceDataImpl;
import com.brarano.cabin.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RemindersHelper {
	private static final String TAG = RemindersHelper.class.getSimpleName();
	
	/**
	 * $1 is a user id. This clause selects visible, undeleted reminders the user wrote but that
	 * are assigned to someone else. IS NOT also matches rows where assignedTo is NULL.
	 */
	public static final String CREATED_REMINDERS_WHERE_CLAUSE = "isDeleted =  0 AND isVisible =  1 AND author = $1 AND assignedTo IS NOT $1";
	/**
	 * Selects visible, undeleted reminders assigned to the user given as $1.
	 */
	public static final String MY_REMINDERS_WHERE_CLAUSE =  "isDeleted =  0 AND isVisible =  1 AND assignedTo = $1";
	
	/**
	 * One occurrence in a schedule: a 1-based index and the Calendar for that date.
	 */
	public static class RecurrenceInstanceData {
		public int instanceNumber;
		public Calendar startDate;
		
		public RecurrenceInstanceData(int instance, Calendar date) {
			instanceNumber = instance;
			startDate = date;
		}
	}
	
	/**
	 * 
	 * Gets a prettified string describing a date.
	 * 
	 * @param context A context whose package has access to all appropriate resources.
	 * @param aDate The date to get a description of.
	 * 
	 * @return A string describing the specified date, something like "today" or "October 9, 11:52".
	 */
	@SuppressLint("SimpleDateFormat")
	public static String prettifyDate(Context context, Date aDate) {
		// The date is compared with today and then with tomorrow. Any other date gets the month
		// name, the day of the month and the time.
		Calendar due = Calendar.getInstance();
		due.setTime(aDate);
		Calendar now = Calendar.getInstance();
		
		String timeText = DateUtils.formatDateTime(context, due.getTimeInMillis(), 
				DateUtils.FORMAT_SHOW_TIME 
				| DateUtils.FORMAT_12HOUR);
		
		String retVal = null;
		if (com.brarano.utils.DateUtils.isSameDay(due, now)) {
			retVal = context.getString(R.string.task_pretty_close_date, 
					context.getString(R.string.task_today), timeText);
		} else {
			// Moves now forward one day so that the same isSameDay check tests for tomorrow.
			now.add(Calendar.DAY_OF_YEAR, 1);
			if (com.brarano.utils.DateUtils.isSameDay(due, now)) {
				retVal = context.getString(R.string.task_pretty_close_date, 
						context.getString(R.string.task_tomorrow), timeText);
			} else {
				// MMMM gives the full month name, such as "October".
				String month = new SimpleDateFormat("MMMM").format(aDate);
				retVal = context.getString(
						R.string.task_pretty_far_date, 
						month, due.get(Calendar.DATE), timeText);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Gets a media descriptor representing a task.
	 * 
	 * @param assignment The task, if it exists on the server.
	 * 
	 * @return The task's descriptor.
	 */
	public static Uri getMediaDescriptor(Task assignment){
		// Returns null for a missing task, an empty id, or an id with the "tempTask" prefix.
		if (assignment == null || TextUtils.isEmpty(assignment.getId()) ||
				assignment.getId().startsWith("tempTask")) {
			return null;
		}
		
		return Uri.parse("cabin://tasks/" + assignment.getId());
	}
	
	/**
	 * The start date is always the first instance, so a numInstances of 1 or less returns a list
	 * of one.
	 */
	public static List<RecurrenceInstanceData> buildRecurringScheduleInstances(long startDate, RecurrenceSchedule type, int numInstances) {
		Calendar base = Calendar.getInstance();
		base.setTimeInMillis(startDate);
		int startDay = base.get(Calendar.DAY_OF_MONTH);
		List<RecurrenceInstanceData> instances = new ArrayList<RecurrenceInstanceData>();
		// getNextDateInSchedule returns a clone, so each instance keeps its own Calendar and later
		// steps do not change earlier entries.
		instances.add(new RecurrenceInstanceData(1, base));
		
		for (int i = 1; i < numInstances; i++) {
			base = getNextDateInSchedule(base, type);
			
			if ((type == RecurrenceSchedule.Monthly || type == RecurrenceSchedule.Yearly) && 
					base.get(Calendar.DAY_OF_MONTH) != startDay) {
				// Restores the start day after a short month has clipped it. For a monthly
				// schedule starting Jan 31, adding a month gives Feb 28; 28 is that month's
				// maximum, so it stays. The next step gives Mar 28; March's maximum of 31 is
				// greater than 28, so the date is set to min(31, 31) = 31.
				if (base.getActualMaximum(Calendar.DAY_OF_MONTH) > base.get(Calendar.DAY_OF_MONTH)) {
					base.set(Calendar.DATE, Math.min(startDay, base.getActualMaximum(Calendar.DAY_OF_MONTH)));
				}
			}
			
			instances.add(new RecurrenceInstanceData(i + 1, base));
		}
		
		return instances;
	}
	
	public static List<RecurrenceInstanceData> buildRecurringScheduleInstances(long startDate, RecurrenceSchedule type, long endDate) {
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(endDate);
		Calendar base = Calendar.getInstance();
		base.setTimeInMillis(startDate);
		int startDay = base.get(Calendar.DAY_OF_MONTH);
		int iteration = 1;
		List<RecurrenceInstanceData> instances = new ArrayList<RecurrenceInstanceData>();
		
		// The end takes the start's time of day plus 1 ms, so an occurrence falling on the end day
		// is still counted as not after the end.
		end.set(Calendar.HOUR_OF_DAY, base.get(Calendar.HOUR_OF_DAY));
		end.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
		end.set(Calendar.SECOND, base.get(Calendar.SECOND));
		end.set(Calendar.MILLISECOND, base.get(Calendar.MILLISECOND) + 1);
		
		// If the end is before the start, a warning is logged and an empty list is returned.
		if (end.before(base)) {
			Log.w(TAG, "Attempted to calculate schedule where end date is before start date.");
		} else {
			// Adds instances until the next stepped date passes the end; each stepped date gets
			// the same day-of-month correction as the count-based builder.
			while (!end.before(base)) {
				instances.add(new RecurrenceInstanceData(iteration, base));
				base = getNextDateInSchedule(base, type);
				
				if (type == RecurrenceSchedule.Monthly || type == RecurrenceSchedule.Yearly) {
					if (base.get(Calendar.DAY_OF_MONTH) != startDay) {
						if (base.getActualMaximum(Calendar.DAY_OF_MONTH) > base.get(Calendar.DAY_OF_MONTH)) {
							base.set(Calendar.DATE, Math.min(startDay, base.getActualMaximum(Calendar.DAY_OF_MONTH)));
						}
					}
				}
				
				iteration++;
			}
		}
		
		return instances;
	}
	
	/**
	 * Works on a copy so that the caller's Calendar is never changed. A null date gives null, and
	 * BiWeekly advances two weeks.
	 */
	public static Calendar getNextDateInSchedule(Calendar currentDate, RecurrenceSchedule type) {
		Calendar retVal = null;
		
		if (currentDate != null) {
			retVal = (Calendar)currentDate.clone();
			
			switch (type) {
				case BiWeekly:
					retVal.add(Calendar.WEEK_OF_YEAR, 2);
					break;
				case Daily:
					retVal.add(Calendar.DAY_OF_YEAR, 1);
					break;
				case Monthly:
					retVal.add(Calendar.MONTH, 1);
					break;
				case Weekly:
					retVal.add(Calendar.WEEK_OF_YEAR, 1);
					break;
				case Yearly:
					retVal.add(Calendar.YEAR, 1);
					break;
			}
		}
		
		return retVal;
	}
	
	public static TaskRecurrenceData setShortRecurringText(TextView view, String recurringData) {
		// Parses the stored recurrence string and returns the result, so callers can reuse it
		// without parsing again.
		TaskRecurrenceData data = new TaskRecurrenceDataImpl(recurringData);
		
		switch (data.getSchedule()) {
			case BiWeekly:
				view.setText(R.string.task_recurrance_biweekly_short);
				break;
			case Daily:
				view.setText(R.string.task_recurrance_daily_short);
				break;
			case Monthly:
				view.setText(R.string.task_recurrance_monthly_short);
				break;
			case Weekly:
				view.setText(R.string.task_recurrance_weekly_short);
				break;
			case Yearly:
				view.setText(R.string.task_recurrance_yearly_short);
				break;
		}
		
		return data;
	}
	
	/**
	 * Takes already parsed data. The view's text is left as it was for any schedule not listed
	 * below.
	 */
	public static TaskRecurrenceData setVerboseRecurringText(TextView view, TaskRecurrenceData data) {
		switch (data.getSchedule()) {
			case BiWeekly:
				view.setText(R.string.task_recurrance_biweekly_verbose);
				break;
			case Daily:
				view.setText(R.string.task_recurrance_daily_verbose);
				break;
			case Monthly:
				view.setText(R.string.task_recurrance_monthly_verbose);
				break;
			case Weekly:
				view.setText(R.string.task_recurrance_weekly_verbose);
				break;
			case Yearly:
				view.setText(R.string.task_recurrance_yearly_verbose);
				break;
		}
		
		return data;
	}
}
