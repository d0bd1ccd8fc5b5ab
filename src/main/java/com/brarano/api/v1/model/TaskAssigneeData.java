/*
 * Chainable list of assignees with complete and edit flags, output as JSON.
 */
package com.brarano.api.v1.model;

public interface TaskAssigneeData {

	public abstract TaskAssigneeData addAssignee(String assigneeId, boolean canComplete, boolean canEdit);
	public abstract String getAsJsonString();
}
