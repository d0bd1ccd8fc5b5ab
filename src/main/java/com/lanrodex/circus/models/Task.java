/*
 * A task is location-based content with a parent id, completion, due and reminder times, a
 * reset-location flag, assignees, recurrence, visibility, who completed it, and a correlation id.
 */
package com.lanrodex.circus.models;

import java.util.List;

public interface Task extends LocationBasedContent {
    /**
     * Zero is the "not set" value for sort order, priority, completion date, deadline and reminder
     * popup, so a stored 0 in any of these always means unset.
     */
    static final int UNSORTED = 0;
    static final int UNPRIORITIZED = 0;

    static final int NO_COMPLETE_DATE = 0;

    static final int NO_DEADLINE = 0;

    static final int NO_REMINDER_POPUP = 0;

    public enum RecurrenceSchedule {
        Daily,
        Weekly,
        BiWeekly,
        Monthly,
        Yearly
    }
    String getParentId();

    long getCompletedDate();
    long getDueDate();
    long getReminderInterval();
    boolean getResetLocation();

    void setCompletedDate(long completedDate);
    void setDueDate(long dueDate);
    void setReminderInterval(long reminderInterval);
    void setResetLocation(boolean resetLocation);

    /**
     * Assignees can be set as a plain list of emails or as TaskAssigneeData, which grants edit and
     * complete rights to each email. The JSON string accessors are deprecated.
     */
    void setAssignees(List<String> assignees);
    void setAssigneeData(TaskAssigneeData assigneeData);

    /**
     * Add assignee with default priveleges
     */
    void addAssignee(String assigneeEmail);

    @Deprecated
    void setAssigneesAsJSON(String json);

    List<String> getAssignees();
    String getFirstAssignee();
    @Deprecated
    String getAssigneesAsJSON();
    TaskRecurrenceData getRecurrenceData();

    /**
     * @return Not null. Gets blank Assignee Data if nothing set.
     */
    TaskAssigneeData getAssigneeData();

    String getCorrelationId();
    void setCorrelationId(String correlationId);

    void setVisible(boolean visible);

    boolean isVisible();

    CircusUser getCompletedBy();

    void setCompletedBy(CircusUser completedBy);

    void setRecurrenceData(TaskRecurrenceData taskRecurrenceData);

    void setMediaType(MediaType mediaType);
}
