/*
 * Task contract: location-based content that belongs to a list, with due date, assignee,
 * completion, recurrence, per-assignee permissions, reminder interval, visibility and a
 * correlation id. Setters return the task so calls can be chained.
 */
package com.brarano.api.v1.model;

import android.content.Context;

import com.brarano.api.model.MediaType;

public interface Task extends LocationBasedContent {

    /**
     * All five sentinels are 0, so an unset sort order, priority, completion date, deadline or
     * reminder popup all read as 0 and cannot be told apart by value.
     */
    public static final int UNSORTED = 0;
    public static final int UNPRIORITIZED = 0;
    public static final int NO_COMPLETE_DATE = 0;
    public static final int NO_DEADLINE = 0;
    public static final int NO_REMINDER_POPUP = 0;

    public abstract String getParentListId();

    public abstract long getDueDate();

    public abstract CircusUser getAssignedTo();

    public abstract String getAssignedToId();

    public abstract CircusUser getCompletedBy();

    public abstract long getCompletedDate();

    public abstract String getParentId();

    public abstract TaskRecurrenceData getRecurrenceData();

    /**
     * Per-assignee complete and edit permissions, as built by TaskAssigneeData.
     */
    public abstract TaskAssigneeData getAssigneeData();

    public abstract long getReminderInterval();

    public abstract boolean getResetLocation();

    public abstract boolean isVisible();

    public abstract String getCorrelationId();

    public abstract String getLastEditedBy();

    public abstract Task setDueDate(long dueDate);

    public abstract Task setAssignedTo(CircusUser user);

    /**
     * Assigns by user id and takes a Context alongside it, unlike the overload above that takes a
     * CircusUser.
     */
    public abstract Task setAssignedTo(Context context, String id);

    public abstract Task setCompletedBy(CircusUser user);

    public abstract Task setCompletedDate(long date);

    public abstract Task setRecurrenceData(TaskRecurrenceData recurrenceData);

    public abstract Task setAssigneeData(TaskAssigneeData assignees);

    public abstract Task setReminderInterval(long millis);

    public abstract Task setResetLocation(boolean resetLocation);

    public abstract Task setVisible(boolean visible);

    public abstract Task setMediaType(MediaType type);

    public abstract Task setLastEditedBy(String userId);

    public abstract Task setParentListId(String parentListId);

    public abstract Task setCorrelationId(String correlationId);
}
