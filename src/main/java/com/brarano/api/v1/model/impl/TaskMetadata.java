package com.brarano.api.v1.model.impl;

import android.text.TextUtils;

import com.brarano.api.model.LocationInfo;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.Task;
import com.brarano.api.v1.model.TaskAssigneeData;
import com.brarano.api.v1.model.TaskRecurrenceData;
import com.brarano.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task metadata serialised to and from JSON; extends the completed-state fields of the parent with
 * author, location, recurrence and audit fields.
 */
public class TaskMetadata extends TaskCompletedMetadata {

    /** Metadata type identifier. */
    public static final String METADATA_TYPE = "Task";

    /** Field that stores the task's author. */
    protected static final String FIELD_AUTHOR_ID = "AuthorId";

    /** Field that stores the task's latitude. */
    protected static final String FIELD_LATITUDE = "Latitude";

    /** Field that stores the task's longitude. */
    protected static final String FIELD_LONGITUDE = "Longitude";

    /** Field that stores the task's location info. */
    protected static final String FIELD_LOCATION_INFO = "LocationInfo";

    /** Field that stores the task's correlation ID. */
    protected static final String FIELD_CORRELATION_ID = "CorrelationId";

    /** Field that stores the task's reminder interval. */
    protected static final String FIELD_REMINDER_INTERVAL = "ReminderInterval";

    /** Field that stores the task's assignee data. */
    protected static final String FIELD_ASSIGNEE_DATA = "AssigneeData";

    /** Field that stores the task's recurrence data. */
    protected static final String FIELD_RECURRENCE_DATA = "RecurrenceData";

    /** Field that stores the task's creation date. */
    protected static final String FIELD_CREATED_AT = "CreatedAt";

    /** Field that stores the task's last update date. */
    protected static final String FIELD_UPDATED_AT = "UpdatedAt";

    /** Field that stores the ID of the user to whom the reminder is assigned.
     * Can be null. */
    protected static final String FIELD_ASSIGNED_TO = "AssignedTo";

    /** Field that stores the ID of the user who last edited this reminder. */
    protected static final String FIELD_LAST_EDITED_BY = "LastEditedBy";

    private static final String TAG = TaskMetadata.class.getSimpleName();
    protected String mAuthorId;
    protected LocationBasedContent.AdditionalMetadata mMetadata;
    protected double mLatitude;
    protected double mLongitude;
    protected LocationInfo mLocationInfo;
    protected String mCorrelationId;
    protected long mReminderInterval;
    protected TaskAssigneeData mAssigneeData;
    protected TaskRecurrenceData mRecurrenceData;
    protected long mCreatedAt;
    protected long mUpdatedAt;
    protected String mAssignedTo;
    protected String mLastEditedBy;

    /** Creates a new metadata object. */
    public TaskMetadata() {
        super();
        // Both coordinates start as NO_LOCATION so populateObject leaves them out until a real
        // position is set.
        mLatitude = LocationBasedContent.NO_LOCATION;
        mLongitude = LocationBasedContent.NO_LOCATION;
    }

    /** Creates a new metadata object from the given metadata object.
     * @param input Metadata as string.
     */
    public TaskMetadata(String input) {
        // Fields are filled by parse(), reached through the parent constructor; fields not found
        // in the input keep the defaults parse() gives them.
        super(input);
    }

    /**
     * Creates a metadata object from the given {@code Task}.
     *
     * @param task Task to take the data from.
     */
    public TaskMetadata(Task task) {
        super(task, task.getTextContent());
        // A task with no author gives a null author ID instead of throwing.
        this.mAuthorId = task.getAuthor() != null ? task.getAuthor().getId() : null;
        this.mMetadata = task.getMetadata();
        this.mLatitude = task.getLatitude();
        this.mLongitude = task.getLongitude();
        this.mLocationInfo = task.getLocationInfo();
        this.mCorrelationId = task.getCorrelationId();
        this.mReminderInterval = task.getReminderInterval();
        this.mAssigneeData = task.getAssigneeData();
        this.mRecurrenceData = task.getRecurrenceData();
        this.mCreatedAt = task.getCreatedDate();
        this.mUpdatedAt = task.getUpdatedDate();
        this.mAssignedTo = task.getAssignedToId();
        this.mLastEditedBy = task.getLastEditedBy();
    }

    /**
     * Builds the data in JSON format.
     */
    @Override
    protected void populateObject(JSONObject baseObject) throws JSONException
    {
        super.populateObject(baseObject);
        JSONUtils.safePutString(baseObject, FIELD_AUTHOR_ID, this.mAuthorId);
        // Coordinates are written only as a pair: if either is NO_LOCATION, neither is written,
        // and parse() then reads both back as NO_LOCATION.
        if (this.mLatitude != LocationBasedContent.NO_LOCATION && this.mLongitude != LocationBasedContent.NO_LOCATION) {
            JSONUtils.safePutDouble(baseObject, FIELD_LATITUDE, this.mLatitude);
            JSONUtils.safePutDouble(baseObject, FIELD_LONGITUDE, this.mLongitude);
        }
        if (this.mLocationInfo != null) {
            // LocationInfo is stored as a nested JSON string, not an object, and parse() reads it
            // back as a string for the LocationInfo constructor.
            JSONUtils.safePutString(baseObject, FIELD_LOCATION_INFO,
                                    this.mLocationInfo.getAsJSON().toString());
        }
        if (!TextUtils.isEmpty(this.mCorrelationId)) {
            JSONUtils.safePutString(baseObject, FIELD_CORRELATION_ID,
                                    this.mCorrelationId);
        }
        // Zero means no reminder interval and is left out; parse() restores it as 0.
        if (this.mReminderInterval != 0) {
            JSONUtils.safePutLong(baseObject, FIELD_REMINDER_INTERVAL,
                                  this.mReminderInterval);
        }
        if (this.mAssigneeData != null) {
            // Assignee and recurrence data are also stored as JSON strings, so the two sides of
            // the format must stay matched.
            JSONUtils.safePutString(baseObject, FIELD_ASSIGNEE_DATA,
                                    this.mAssigneeData.getAsJsonString());
        }
        if (this.mRecurrenceData != null) {
            JSONUtils.safePutString(baseObject, FIELD_RECURRENCE_DATA,
                                    this.mRecurrenceData.getAsJsonString());
        }
        // Timestamps and AssignedTo are always written, even when zero or null.
        JSONUtils.safePutLong(baseObject, FIELD_CREATED_AT, this.mCreatedAt);
        JSONUtils.safePutLong(baseObject, FIELD_UPDATED_AT, this.mUpdatedAt);
        JSONUtils.safePutString(baseObject, FIELD_ASSIGNED_TO, this.mAssignedTo);
        if (!TextUtils.isEmpty(this.mLastEditedBy)) {
            JSONUtils.safePutString(baseObject, FIELD_LAST_EDITED_BY,
                                    this.mLastEditedBy);
        }
    }

    /** Uses the given JSONObject to parse the data required for
     * this object specifically.
     * @param data JSONObject to parse.
     */
    @Override
    protected void parse(JSONObject data) {
        super.parse(data);
        this.mAuthorId = JSONUtils.safeGetString(data, FIELD_AUTHOR_ID);
        // A missing coordinate falls back to NO_LOCATION, matching what populateObject leaves out.
        double cLatitude = JSONUtils.safeGetDouble(data, FIELD_LATITUDE, LocationBasedContent.NO_LOCATION);
        double cLongitude = JSONUtils.safeGetDouble(data, FIELD_LONGITUDE, LocationBasedContent.NO_LOCATION);
        this.mLatitude = cLatitude;
        this.mLongitude = cLongitude;
        String locationInfoJson = JSONUtils.safeGetString(data, FIELD_LOCATION_INFO);
        // An empty or missing string leaves mLocationInfo unchanged instead of setting it to null.
        if (!TextUtils.isEmpty(locationInfoJson)) {
            this.mLocationInfo = new LocationInfo(locationInfoJson);
        }
        this.mCorrelationId =
                JSONUtils.safeGetString(data, FIELD_CORRELATION_ID);
        this.mReminderInterval =
                JSONUtils.safeGetLong(data, FIELD_REMINDER_INTERVAL, 0L);
        String assigneeData =
                JSONUtils.safeGetString(data, FIELD_ASSIGNEE_DATA);
        // Empty assignee or recurrence strings leave the existing value unchanged.
        if (!TextUtils.isEmpty(assigneeData)) {
            this.mAssigneeData = new TaskAssigneeDataImpl(assigneeData);
        }
        String recurrenceData =
                JSONUtils.safeGetString(data, FIELD_RECURRENCE_DATA);
        if (!TextUtils.isEmpty(recurrenceData)) {
            this.mRecurrenceData = new TaskRecurrenceDataImpl(recurrenceData);
        }
        // A missing CreatedAt or UpdatedAt becomes the parse time, so parsing the same input twice
        // can give different timestamps.
        this.mCreatedAt = JSONUtils.safeGetLong(data, FIELD_CREATED_AT, System.currentTimeMillis());
        this.mUpdatedAt = JSONUtils.safeGetLong(data, FIELD_UPDATED_AT, System.currentTimeMillis());
        this.mAssignedTo = JSONUtils.safeGetString(data, FIELD_ASSIGNED_TO);
        this.mLastEditedBy = JSONUtils.safeGetString(data, FIELD_LAST_EDITED_BY);
    }

    /**
     * A task with no completion date in its data reads as 0.
     */
    @Override
    protected long getDefaultCompletedDate() {
        return 0L;
    }

    /** @return Metadata type as string. */
    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    /** @return User identifier of the author. */
    public String getAuthorId() {
        return this.mAuthorId;
    }

    /**
     * @return Structured metadata associated with this object.
     */
    public LocationBasedContent.AdditionalMetadata getMetadata()
    {
        return this.mMetadata;
    }

    /** @return Latitude. */
    public double getLatitude() {
        return this.mLatitude;
    }

    /** @return Longitude. */
    public double getLongitude() {
        return this.mLongitude;
    }

    /** @return LocationInfo object. */
    public LocationInfo getLocationInfo() {
        return this.mLocationInfo;
    }

    /** @return Correlation identifier. */
    public String getCorrelationId() {
        return this.mCorrelationId;
    }

    /** @return Reminder interval. */
    public long getReminderInterval() {
        return this.mReminderInterval;
    }

    /** @return Assignee data. */
    public TaskAssigneeData getAssigneeData() {
        return this.mAssigneeData;
    }

    /** @return Recurrence data. */
    public TaskRecurrenceData getRecurrenceData() {
        return this.mRecurrenceData;
    }

    /** @return Timestamp of when this task was last updated. */
    public long getUpdatedAt() {
        return this.mUpdatedAt;
    }

    /** @return Timestamp of when this task was created. */
    public long getCreatedAt() {
        return this.mCreatedAt;
    }

    /** @return User ID of last editor. */
    public String getLastEditedBy() {
        return this.mLastEditedBy;
    }

    /** @return User ID of the user to whom this task is assigned.
     * Can be null. */
    public String getAssignedTo() {
        return this.mAssignedTo;
    }

}
