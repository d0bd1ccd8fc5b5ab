/*
 * Describes a task as content with assignee, completion, due-date, priority, recurrence, location
 * and visibility data, and converts it to ContentValues for storage.
 */
package com.brarano.api.v2.model;

import android.content.ContentValues;

import com.brarano.api.model.LocationInfo;
import com.brarano.api.v1.model.TaskAssigneeData;
import com.brarano.api.v1.model.TaskRecurrenceData;

public interface CabinReminder extends BaseCabinContentModel {

	public static final String TEMP_ID_PREFIX = "tempTask";

	/**
	 * Zero means "not set" for these fields, so a real due or completion time of 0 cannot be told
	 * apart from none.
	 */
	public static final long NO_DUE_DATE = 0;
	public static final int NO_PRIORITY = 0;
	public static final long NO_COMPLETE_DATE = 0;
	public static final int NO_SORT_ORDER = 0;
	public static final int NO_REMINDER_POPUP = 0;

	String getDeletedBy();

	TaskAssigneeData getAssigneeData();

	/**
	 * @return The ID of the user this task is assigned to
	 */
	String getAssignedTo();

	String getCompletedBy();

	String getLastEditedBy();

	String getCorrelationId();

	long getDueDate();

	long getCompletedAt();

	int getReminderPopupInterval();

	LocationInfo getLocationInfo();

	boolean isVisible();

	boolean isResetLocation();
	void setResetLocation(boolean resetLocation);

	TaskRecurrenceData getRecurrenceData();

	ContentValues getContentValues();

}
