/*
 * Turns a Task into a flat metadata record and back, extending the completed-task metadata with
 * author id, coordinates, location info, correlation id, reminder interval, assignee data and
 * recurrence data. The Task constructor copies these values from the task. populateObject writes
 * them into the JSON object, and parse reads them back, each after the superclass has handled its
 * own fields. Double.MAX_VALUE marks coordinates as unset. Location, assignee and recurrence data
 * are stored as JSON strings inside the object rather than as nested objects.
 */
package com.lanrodex.circus.models.impl;

import android.text.TextUtils;

import com.lanrodex.circus.models.LocationBasedContent;
import com.lanrodex.circus.models.LocationInfo;
import com.lanrodex.circus.models.Task;
import com.lanrodex.circus.models.TaskAssigneeData;
import com.lanrodex.circus.models.TaskRecurrenceData;
import com.lanrodex.circus.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata class used to represent a task.
 */
public class TaskMetadata extends TaskCompletedMetadata {

    private static final String TAG = TaskMetadata.class.getSimpleName();

    public static final String METADATA_TYPE = "Task";

    protected static final String FIELD_AUTHOR_ID = "AuthorId";
    protected static final String FIELD_LATITUDE = "Latitude";
    protected static final String FIELD_LONGITUDE = "Longitude";
    protected static final String FIELD_LOCATION_INFO = "LocationInfo";
    protected static final String FIELD_CORRELATION_ID = "CorrelationId";
    protected static final String FIELD_REMINDER_INTERVAL = "ReminderInterval";
    protected static final String FIELD_ASSIGNEE_DATA = "AssigneeData";
    protected static final String FIELD_RECURRENCE_DATA = "RecurrenceData";

    protected String mAuthorId;
    protected LocationBasedContent.AdditionalMetadata mMetadata;
    protected double mLatitude;
    protected double mLongitude;
    protected LocationInfo mLocationInfo;
    protected String mCorrelationId;
    protected long mReminderInterval;
    protected TaskAssigneeData mAssigneeData;
    protected TaskRecurrenceData mRecurrenceData;

    /**
     * Standard constructor.
     */
    public TaskMetadata() {
        super();

        // MAX_VALUE marks the coordinates as unset, so populateObject leaves them out for a fresh
        // instance.
        mLatitude = Double.MAX_VALUE;
        mLongitude = Double.MAX_VALUE;
    }

    /**
     * Constructor to create an instance based on the JSON data contained in jsonAsString, which is
     * what is provided when this object is present in the Content object.
     *
     * @param jsonAsString the JSON data provided elsewhere.
     */
    public TaskMetadata(String jsonAsString) {
        super(jsonAsString);
    }

    public TaskMetadata(Task task) {
        // Passes the task's text content to the superclass along with the task.
        super(task, task.getTextContent());

        // Needs a task whose author is non-null.
        mAuthorId = task.getAuthor().getId();
        mMetadata = task.getMetadata();
        mLatitude = task.getLatitude();
        mLongitude = task.getLongitude();
        mLocationInfo = task.getLocationInfo();
        mCorrelationId = task.getCorrelationId();
        mReminderInterval = task.getReminderInterval();
        mAssigneeData = task.getAssigneeData();
        mRecurrenceData = task.getRecurrenceData();
    }

    @Override
    protected void populateObject(JSONObject baseObject) throws JSONException {
        super.populateObject(baseObject);

        JSONUtils.safePutString(baseObject, FIELD_AUTHOR_ID, mAuthorId);

        // Both coordinates must be set for either to be written. For example, latitude 51.5 with
        // longitude MAX_VALUE writes neither.
        if (mLatitude != Double.MAX_VALUE && mLongitude != Double.MAX_VALUE) {
            JSONUtils.safePutDouble(baseObject, FIELD_LATITUDE, mLatitude);
            JSONUtils.safePutDouble(baseObject, FIELD_LONGITUDE, mLongitude);
        }

        if (null != mLocationInfo) {
            // Stored as the string form of the LocationInfo's JSON; parse rebuilds it with the
            // LocationInfo(String) constructor.
            JSONUtils.safePutString(baseObject, FIELD_LOCATION_INFO, mLocationInfo.getAsJSON().toString());
        }

        // A null or empty correlation id is left out of the object.
        if (!TextUtils.isEmpty(mCorrelationId)) {
            JSONUtils.safePutString(baseObject, FIELD_CORRELATION_ID, mCorrelationId);
        }

        // A zero interval is left out. parse defaults a missing value to 0, so the round trip
        // gives the same result.
        if (mReminderInterval != 0) {
            JSONUtils.safePutLong(baseObject, FIELD_REMINDER_INTERVAL, mReminderInterval);
        }

        if (null != mAssigneeData) {
            JSONUtils.safePutString(baseObject, FIELD_ASSIGNEE_DATA, mAssigneeData.getAsJsonString());
        }

        if (null != mRecurrenceData) {
            JSONUtils.safePutString(baseObject, FIELD_RECURRENCE_DATA, mRecurrenceData.getAsJsonString());
        }

    }

    @Override
    protected void parse(JSONObject data) {
        // Lets the superclass read its own fields before the task-specific ones.
        super.parse(data);

        mAuthorId = JSONUtils.safeGetString(data, FIELD_AUTHOR_ID);
        doubleLatitude: {
            double saneDefaultLatitude = Double.MAX_VALUE;
            double saneDefaultLongitude = Double.MAX_VALUE;
            // Missing coordinates default to MAX_VALUE, so an object written without them reads
            // back as unset, the same as the default constructor.
            double latitude = JSONUtils.safeGetDouble(data, FIELD_LATITUDE, saneDefaultLatitude);
            double longitude = JSONUtils.safeGetDouble(data, FIELD_LONGITUDE, saneDefaultLongitude);
            mLatitude = latitude;
            mLongitude = longitude;
        };
        stringLocationInfo: {
            String locationInfo = JSONUtils.safeGetString(data, FIELD_LOCATION_INFO);
            // An empty or missing string leaves the current location info in place.
            if (!TextUtils.isEmpty(locationInfo)) {
                mLocationInfo = new LocationInfo(locationInfo);
            }
        }
        mCorrelationId = JSONUtils.safeGetString(data, FIELD_CORRELATION_ID);
        mReminderInterval = JSONUtils.safeGetLong(data, FIELD_REMINDER_INTERVAL, 0);

        stringAssigneeData: {
            String assigneeData = JSONUtils.safeGetString(data, FIELD_ASSIGNEE_DATA);
            if (!TextUtils.isEmpty(assigneeData)) {
                // Rebuilt from the same string that getAsJsonString produced in populateObject.
                mAssigneeData = new TaskAssigneeDataImpl(assigneeData);
            }
        }

        stringRecurrenceData: {
            String recurrenceData = JSONUtils.safeGetString(data, FIELD_RECURRENCE_DATA);
            if (!TextUtils.isEmpty(recurrenceData)) {
                // Absent or empty recurrence text leaves the current recurrence data unchanged.
                mRecurrenceData = new TaskRecurrenceDataImpl(recurrenceData);
            }
        }
    }


    /**
     * Overrides the superclass hook so tasks use 0 as the default completed date.
     */
    @Override
    protected long getDefaultCompletedDate() {
        return 0;
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    public String getAuthorId() {
        return mAuthorId;
    }

    public LocationBasedContent.AdditionalMetadata getMetadata() { return mMetadata; }

    public double getLatitude() { return mLatitude; }

    public double getLongitude() {
        return mLongitude;
    }

    public LocationInfo getLocationInfo() {
        return mLocationInfo;
    }

    public String getCorrelationId() {
        return mCorrelationId;
    }

    public long getReminderInterval() {
        return mReminderInterval;
    }

    public TaskAssigneeData getAssigneeData() {
        return mAssigneeData;
    }

    public TaskRecurrenceData getRecurrenceData() {
        return mRecurrenceData;
    }
}
