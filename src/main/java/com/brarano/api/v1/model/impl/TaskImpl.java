/*
 * Task model built on location-based content, adding due and completion dates, assignment,
 * recurrence, reminders, visibility and editor data. One constructor rebuilds a task from a
 * database cursor row, resolving user ids to users through CircusService and parsing JSON columns
 * into recurrence and assignee objects. The other creates a new visible task with an id, parent
 * and author, stamped with the current time. The remaining methods are getters and setters, and
 * each setter returns this so calls can be chained.
 */
package com.brarano.api.v1.model.impl;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.model.LocationInfo;
import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.Task;
import com.brarano.api.v1.model.TaskAssigneeData;
import com.brarano.api.v1.model.TaskRecurrenceData;
import com.brarano.api.v1.model.provider.CircusContract;
import com.brarano.utils.CursorUtils;

import java.util.Date;

public class TaskImpl extends LocationBasedContentImpl implements Task, CircusContract.V1Tasks {
    private static final String TAG = TaskImpl.class.getSimpleName();

    /**
     * Milliseconds value; both constructors start it at 0, meaning no due date.
     */
    protected long mDueDate;

    protected long mCompletedDate;

    protected String mParentListId;

    protected String mCorrelationId;

    /**
     * Null unless the row has a non-empty recurrenceData column or setRecurrenceData is called.
     */
    protected TaskRecurrenceData mRecurrenceData;

    /**
     * Falls back to the author when the cursor row has no assignee.
     */
    protected CircusUser mAssignedTo;

    protected CircusUser mCompletedBy;

    protected boolean mIsVisible;

    /**
     * 0 when the row has no value, and for a new task.
     */
    protected long mReminderInterval;

    /**
     * Null unless a non-empty assigneesData column was read or the setter is used.
     */
    protected TaskAssigneeData mAssigneeData;

    /**
     * Starts false in both constructors; it is only read and written through its getter and
     * setter.
     */
    protected boolean mResetLocation;

    protected String mLastEditedBy;

    protected String mParentId;

    /**
     * The context is used for user lookups. Numeric columns carry their defaults in the
     * CursorUtils calls: 0 for dates and intervals, true for visibility.
     */
    public TaskImpl(Context context, Cursor sqliteData) {
        super();

        mDueDate = 0;
        mCompletedDate = 0;
        mResetLocation = false;

        mId = CursorUtils.safeGetString(sqliteData, "id");
        mTextContent = CursorUtils.safeGetString(sqliteData, "textContent");

        String authorId = CursorUtils.safeGetString(sqliteData, "author");
        mAuthor = CircusService.INSTANCE.getUserFromId(context, authorId);

        // Double.parseDouble throws NullPointerException on a null string and
        // NumberFormatException on bad text; both are logged and the coordinates keep their prior
        // values. If only longitude fails, latitude has already been set.
        try {
            mLatitude = Double.parseDouble(CursorUtils.safeGetString(sqliteData, "latitude"));
            mLongitude = Double.parseDouble(CursorUtils.safeGetString(sqliteData, "longitude"));
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "Could not parse calendar data lat/long from database value.", nfe);
        } catch (NullPointerException npe) {
            Log.w(TAG, "Could not parse calendar data lat/long from database value.", npe);
        }

        String locationMetadata = CursorUtils.safeGetString(sqliteData, "locationInfo");
        // A LocationInfo is built only for non-empty metadata; otherwise the inherited field is
        // left as it was.
        if (!(TextUtils.isEmpty(locationMetadata))) {
            mLocationInfo = new LocationInfo(locationMetadata);
        }

        mDueDate = CursorUtils.safeGetLong(sqliteData, "dueDate", 0);

        String recurrenceData = CursorUtils.safeGetString(sqliteData, "recurrenceData");
        if (!TextUtils.isEmpty(recurrenceData)) {
            mRecurrenceData = new TaskRecurrenceDataImpl(recurrenceData);
        }

        mCorrelationId = CursorUtils.safeGetString(sqliteData, "correlationId");

        String assignedTo = CursorUtils.safeGetString(sqliteData, "assignedTo");
        // Example: a row with an empty assignedTo and author "u1" yields mAssignedTo equal to the
        // user resolved for "u1".
        if (TextUtils.isEmpty(assignedTo)) {
            mAssignedTo = mAuthor;
        } else {
            mAssignedTo = CircusService.INSTANCE.getUserFromId(context, assignedTo);
        }

        String completedBy = CursorUtils.safeGetString(sqliteData, "completedBy");
        // Unlike assignedTo, the completer id is passed to the lookup even when empty.
        mCompletedBy = CircusService.INSTANCE.getUserFromId(context, completedBy);

        mCompletedDate = CursorUtils.safeGetLong(sqliteData, "completedDate", 0);
        // Stored as an integer column; a missing value makes the task visible.
        mIsVisible = CursorUtils.safeGetIntBackedBoolean(sqliteData, "isVisible", true);
        mReminderInterval = CursorUtils.safeGetLong(sqliteData, "reminderInterval", 0);

        String assigneesData = CursorUtils.safeGetString(sqliteData, "assigneesData");
        if (!(TextUtils.isEmpty(assigneesData))) {
            mAssigneeData = new TaskAssigneeDataImpl(assigneesData);
        }

        // A missing timestamp becomes Date(0), the epoch, not the current time.
        mCreatedDate = new Date(CursorUtils.safeGetLong(sqliteData, "createdAt", 0));
        mUpdatedDate = new Date(CursorUtils.safeGetLong(sqliteData, "updatedAt", 0));
        mLastEditedBy = CursorUtils.safeGetString(sqliteData, "lastEditedBy");
    }

    /**
     * Both dates share one Date object set to now, and the task starts visible with no due or
     * completion date.
     */
    public TaskImpl(String id, String parentId, CircusUser author) {
        super();

        mDueDate = 0;
        mCompletedDate = 0;
        mResetLocation = false;

        mId = id;
        mAuthor = author;
        mParentId = parentId;

        Date now = new Date();
        mCreatedDate = now;
        mUpdatedDate = now;

        mIsVisible = true;
    }

    @Override
    public CircusUser getAssignedTo() {
        return mAssignedTo;
    }

    @Override
    public String getAssignedToId() {
        // Returns an empty string rather than null when nobody is assigned, so callers can compare
        // ids without a null check.
        return mAssignedTo != null ? mAssignedTo.getId() : new String();
    }

    @Override
    public TaskAssigneeData getAssigneeData() {
        return mAssigneeData;
    }

    @Override
    public CircusUser getCompletedBy() {
        return mCompletedBy;
    }

    @Override
    public long getCompletedDate() {
        return mCompletedDate;
    }

    @Override
    public String getCorrelationId() {
        return mCorrelationId;
    }

    @Override
    public long getDueDate() {
        return mDueDate;
    }

    @Override
    public String getParentId() {
        return mParentId;
    }

    @Override
    public String getParentListId() {
        return mParentListId;
    }

    @Override
    public TaskRecurrenceData getRecurrenceData() {
        return mRecurrenceData;
    }

    @Override
    public long getReminderInterval() {
        return mReminderInterval;
    }

    @Override
    public boolean getResetLocation() {
        return mResetLocation;
    }

    @Override
    public boolean isVisible() {
        return mIsVisible;
    }

    @Override
    public Task setAssignedTo(CircusUser assignedTo) {
        mAssignedTo = assignedTo;
        return this;
    }

    @Override
    public Task setAssignedTo(Context context, String assignedToId) {
        // A null context or empty id leaves the current assignee unchanged instead of clearing it;
        // otherwise the id is resolved through CircusService and stored via the other overload.
        return context == null || TextUtils.isEmpty(assignedToId)
                ? this
                : this.setAssignedTo(CircusService.INSTANCE.getUserFromId(context, assignedToId));
    }

    @Override
    public Task setAssigneeData(TaskAssigneeData assigneeData) {
        mAssigneeData = assigneeData;
        return this;
    }

    @Override
    public Task setCompletedBy(CircusUser completedBy) {
        mCompletedBy = completedBy;
        return this;
    }

    @Override
    public Task setCompletedDate(long completedDate) {
        mCompletedDate = completedDate;
        return this;
    }

    @Override
    public Task setCorrelationId(String correlationId) {
        mCorrelationId = correlationId;
        return this;
    }

    @Override
    public Task setDueDate(long dueDate) {
        mDueDate = dueDate;
        return this;
    }

    @Override
    public Task setMediaType(MediaType type) {
        // Writes the inherited mType field that holds the media kind.
        mType = type;
        return this;
    }

    @Override
    public Task setParentListId(String parentListId) {
        mParentListId = parentListId;
        return this;
    }

    @Override
    public Task setRecurrenceData(TaskRecurrenceData recurrenceData) {
        mRecurrenceData = recurrenceData;
        return this;
    }

    @Override
    public Task setReminderInterval(long reminderInterval) {
        mReminderInterval = reminderInterval;
        return this;
    }

    @Override
    public Task setResetLocation(boolean resetLocation) {
        mResetLocation = resetLocation;
        return this;
    }

    @Override
    public Task setVisible(boolean isVisible) {
        mIsVisible = isVisible;
        return this;
    }

    @Override
    public String getLastEditedBy() {
        return mLastEditedBy;
    }

    @Override
    public Task setLastEditedBy(String lastEditorId) {
        mLastEditedBy = lastEditorId;
        return this;
    }

}
