/*
 * Records what is known about a completed task, including its times, the completing user and
 * optional media. It is filled either from a Task, copying the values at construction time, or
 * from a JSON string. asJson writes the fields through populateObject and then wrapMetadataType,
 * and parse reads the same keys back. If building the JSON fails, the error is logged and asJson
 * returns null instead of a partial object.
 */
package com.lanrodex.circus.models.impl;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.models.LocationBasedContent;
import com.lanrodex.circus.models.MediaType;
import com.lanrodex.circus.models.Task;
import com.lanrodex.circus.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskCompletedMetadata extends AbstractAdditionalMetadata implements LocationBasedContent.AdditionalMetadata {
    private final static String TAG = TaskCompletedMetadata.class.getSimpleName();

    public static final String METADATA_TYPE = "TaskCompleted";

    protected static final String FIELD_TASK_ID = "TaskId";
    protected static final String FIELD_TASK_CARD_TITLE = "TaskCardTitle";
    protected static final String FIELD_DUE_DATE = "DueDate";
    protected static final String FIELD_COMPLETED_DATE = "CompletedDate";
    protected static final String FIELD_COMPLETED_BY = "CompletedBy";
    protected static final String FIELD_TEXT = "Text";
    protected static final String FIELD_MEDIA_DESCRIPTOR = "MediaDescriptor";
    protected static final String FIELD_MEDIA_TYPE = "MediaType";

    protected String mTaskId;
    protected long mDueDate;
    protected long mCompletedDate;
    protected String mCompletedBy;
    protected String mTaskText;
    protected String mTaskCardTitle;
    protected Uri mDescriptorUri;
    protected MediaType mMediaType;

    public TaskCompletedMetadata() {

    }

    public TaskCompletedMetadata(final String jsonAsString) {
        super(jsonAsString);
    }

    /**
     * Only the id of the completing user is kept. The media type is copied only when the task has
     * a media descriptor, so a type without a descriptor is dropped.
     */
    public TaskCompletedMetadata(Task task, final String taskCardTitle) {
        mTaskId = task.getId();
        mTaskCardTitle = taskCardTitle;
        mDueDate = task.getDueDate();
        mCompletedDate = task.getCompletedDate();

        if (task.getCompletedBy() != null) {
            mCompletedBy = task.getCompletedBy().getId();
        }

        mTaskText = task.getTextContent();
        mDescriptorUri = task.getMediaDescriptor();
        if (mDescriptorUri != null) {
            mMediaType = task.getMediaType();
        }
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = null;

        try {
            json = new JSONObject();
            populateObject(json);

            json = wrapMetadataType(json);
        } catch (JSONException e) {
            Log.e(TAG, "Could not construct JSON object from content.", e);
            json = null;
        }

        return json;
    }

    @Override
    protected void parse(JSONObject json) {
        mTaskId = JSONUtils.safeGetString(json, FIELD_TASK_ID);
        mTaskCardTitle = JSONUtils.safeGetString(json, FIELD_TASK_CARD_TITLE);
        mDueDate = JSONUtils.safeGetLong(json, FIELD_DUE_DATE, 0L);
        // A missing completion time falls back to getDefaultCompletedDate, which returns the
        // current time. Because populateObject skips a completion time of 0, an object built with
        // 0 reads back with the time of parsing instead, while a missing due date stays 0.
        mCompletedDate = JSONUtils.safeGetLong(json, FIELD_COMPLETED_DATE, getDefaultCompletedDate());
        mCompletedBy = JSONUtils.safeGetString(json, FIELD_COMPLETED_BY);
        mTaskText = JSONUtils.safeGetString(json, FIELD_TEXT);

        final String descriptorUri = JSONUtils.safeGetString(json, FIELD_MEDIA_DESCRIPTOR);
        // The media type is read only when a descriptor is present. MediaType.valueOf throws
        // IllegalArgumentException for a name that is not one of its constants.
        if (!TextUtils.isEmpty(descriptorUri)) {
            mDescriptorUri = Uri.parse(descriptorUri);

            final String type = JSONUtils.safeGetString(json, FIELD_MEDIA_TYPE);
            if (type != null) {
                mMediaType = MediaType.valueOf(type);
            }
        }
    }

    /**
     * Declared to throw JSONException so that asJson can catch it and return null.
     */
    protected void populateObject(JSONObject json) throws JSONException {
        json.put(FIELD_TASK_ID, mTaskId);
        json.put(FIELD_TASK_CARD_TITLE, mTaskCardTitle);
        // Zero times and an empty completing user are left out of the JSON, and parse supplies the
        // defaults when these keys are missing.
        if (mDueDate != 0L) {
            json.put(FIELD_DUE_DATE, mDueDate);
        }

        if (mCompletedDate != 0L) {
            json.put(FIELD_COMPLETED_DATE, mCompletedDate);
        }

        if (!TextUtils.isEmpty(mCompletedBy)) {
            json.put(FIELD_COMPLETED_BY, mCompletedBy);
        }

        json.put(FIELD_TEXT, mTaskText);

        if (mDescriptorUri != null) {
            json.put(FIELD_MEDIA_DESCRIPTOR, mDescriptorUri.toString());
            // A null media type is left out.
            if (mMediaType != null) {
                json.put(FIELD_MEDIA_TYPE, mMediaType.toString());
            }
        }
    }

    /**
     * Subclasses can override this to give parse a different default completion time.
     */
    protected long getDefaultCompletedDate() {
        return System.currentTimeMillis();
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public long getDueDate() {
        return mDueDate;
    }

    public long getCompletedDate() {
        return mCompletedDate;
    }

    public String getCompletedBy() {
        return mCompletedBy;
    }

    public String getTaskText() {
        return mTaskText;
    }

    public String getTaskCardTitle() {
        return mTaskCardTitle;
    }

    public Uri getDescriptorUri() {
        return mDescriptorUri;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }
}
