/*
 * Collects assignees with per-person edit and complete rights and turns them into a JSON string.
 */
package com.lanrodex.circus.models;

public interface TaskAssigneeData {
    void addAssignee(String assigneeEmail, boolean canEdit, boolean canComplete);
    public String getAsJsonString();
}
