/*
 * Repeat settings for a task: schedule, end date, number of repeats and which instance this is,
 * chainable and output as JSON.
 */
package com.brarano.api.v1.model;

public interface TaskRecurrenceData {
	/**
	 * An end date of 0 and a count of -1 mark unset values; the DEFAULT constants give 10 times
	 * and Weekly.
	 */
	public static final long NO_END_DATE = 0;
	public static final int NO_NUMBER_OF_TIMES = -1;
	public static final int DEFAULT_NUMBER_OF_TIMES = 10;

	public static final RecurrenceSchedule DEFAULT_SCHEDULE = RecurrenceSchedule.Weekly;

	public static enum RecurrenceSchedule {
		Daily,
		Weekly,
		BiWeekly,
		Monthly,
		Yearly
	}
	
	public TaskRecurrenceData setSchedule(RecurrenceSchedule schedule);
	public TaskRecurrenceData setEndDate(long dueDate);
	public TaskRecurrenceData setNumberOfTimes(int number);
	public TaskRecurrenceData setRepeatInstance(int number);

	public RecurrenceSchedule getSchedule();
	public long getEndDate();
	public int getNumberOfTimes();
	public int getInstanceNumber();
	
	public String getAsJsonString();
}
