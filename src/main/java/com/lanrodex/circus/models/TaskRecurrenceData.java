/*
 * Describes how a task repeats: the schedule, how many times, an end date, and which repeat this
 * instance is, all of which can be turned into a JSON string.
 */
package com.lanrodex.circus.models;

public interface TaskRecurrenceData {
    /**
     * By default a task repeats weekly, ten times. An end date of 0 means there is no end date,
     * and a count of -1 means there is no limit on the number of times.
     */
    static final Task.RecurrenceSchedule DEFAULT_SCHEDULE = Task.RecurrenceSchedule.Weekly;

    public static final int DEFAULT_NUMBER_OF_TIMES = 10;
    public static final long NO_END_DATE = 0;
    public static final int NO_NUMBER_OF_TIMES = -1;

    Task.RecurrenceSchedule getSchedule();
    int getNumberOfTimes();
    long getEndDate();
    int getInstanceNumber();

    void setSchedule(Task.RecurrenceSchedule type);
    void setNumberOfTimes(int numTimes);
    void setEndDate(long endDate);
    void setRepeatInstance(int instanceNumber);

    String getAsJsonString();
}
