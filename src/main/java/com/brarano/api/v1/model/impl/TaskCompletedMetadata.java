/*
 * Records a completed task as additional metadata for location-based content: its id, card title,
 * due and completion dates, who completed it, its text and any media reference. It is filled
 * either from a Task at completion time or from stored JSON through parse. asJson writes the same
 * field names back via populateObject before the base class wraps the object with its type. Zero
 * dates, an empty completer and a media type without a descriptor are left out of the written
 * JSON.
 */
package com.brarano.api.v1.model.impl;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.Task;
import com.brarano.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskCompletedMetadata extends AbstractAdditionalMetadata
        implements LocationBasedContent.AdditionalMetadata {
    private static final String TAG = TaskCompletedMetadata.class.getSimpleName();

    /**
     * Type tag returned by getMetadataType, which identifies this kind of metadata.
     */
    public static final String METADATA_TYPE = "TaskCompleted";

    /**
     * Keys of the JSON object; parse and populateObject must use the same names for a written
     * object to read back.
     */
    protected static final String FIELD_TASK_ID = "TaskId";

    protected static final String FIELD_DUE_DATE = "DueDate";

    protected static final String FIELD_TASK_CARD_TITLE = "TaskCardTitle";

    protected static final String FIELD_COMPLETED_DATE = "CompletedDate";

    protected static final String FIELD_COMPLETED_BY = "CompletedBy";

    protected static final String FIELD_TEXT = "Text";

    protected static final String FIELD_MEDIA_DESCRIPTOR = "MediaDescriptor";

    protected static final String FIELD_MEDIA_TYPE = "MediaType";

    protected String mTaskId;

    protected String mTaskCardTitle;

    /**
     * Milliseconds value taken from the Task; 0 means no due date and is not written.
     */
    protected long mDueDate;

    /**
     * 0 is not written, and on reading a missing value becomes the current time rather than 0.
     */
    protected long mCompletedDate;

    protected String mCompletedBy;

    protected String mTaskText;

    protected Uri mDescriptorUri;

    protected MediaType mMediaType;

    public TaskCompletedMetadata() {
        super();
    }

    public TaskCompletedMetadata(String jsonAsString) {
        super(jsonAsString);
    }

    /**
     * completedTask must not be null. The completer id is copied only when the task has a
     * completer, and the media type only when a descriptor is present, so mMediaType stays null
     * without media.
     */
    public TaskCompletedMetadata(Task completedTask, String taskTitle) {
        mTaskId = completedTask.getId();
        mTaskCardTitle = taskTitle;
        mDueDate = completedTask.getDueDate();
        mCompletedDate = completedTask.getCompletedDate();

        if (completedTask.getCompletedBy() != null) {
            mCompletedBy = completedTask.getCompletedBy().getId();
        }

        mTaskText = completedTask.getTextContent();
        mDescriptorUri = completedTask.getMediaDescriptor();

        if (mDescriptorUri != null) {
            mMediaType = completedTask.getMediaType();
        }
    }

    @Override
    public JSONObject asJson() {
        // Returns null when any put fails, so callers must handle a missing JSON object.
        JSONObject returnObject = null;
        JSONObject topLevelObject = new JSONObject();
        try {
            populateObject(topLevelObject);
            returnObject = wrapMetadataType(topLevelObject);
        } catch (JSONException e) {
            Log.e(TAG, "Could not construct JSON object from content.", e);
            returnObject = null;
        }

        return returnObject;
    }

    protected void populateObject(JSONObject topLevelObject) throws JSONException {
        // org.json removes a key when put is given a null value, so a null id, title or text
        // leaves that key out.
        topLevelObject.put(FIELD_TASK_ID, mTaskId);
        topLevelObject.put(FIELD_TASK_CARD_TITLE, mTaskCardTitle);

        if (mDueDate != 0) {
            topLevelObject.put(FIELD_DUE_DATE, mDueDate);
        }

        if (mCompletedDate != 0) {
            topLevelObject.put(FIELD_COMPLETED_DATE, mCompletedDate);
        }

        if (!(TextUtils.isEmpty(mCompletedBy))) {
            topLevelObject.put(FIELD_COMPLETED_BY, mCompletedBy);
        }

        topLevelObject.put(FIELD_TEXT, mTaskText);

        // A descriptor is written with its media type; a null mMediaType is left out.
        if (mDescriptorUri != null) {
            topLevelObject.put(FIELD_MEDIA_DESCRIPTOR, mDescriptorUri.toString());
            if (mMediaType != null) {
                topLevelObject.put(FIELD_MEDIA_TYPE, mMediaType.toString());
            }
        }
    }

    @Override
    protected void parse(JSONObject wrappedObject) {
        JSONObject topLevelObject = wrappedObject;

        mTaskId = JSONUtils.safeGetString(topLevelObject, FIELD_TASK_ID);
        mTaskCardTitle = JSONUtils.safeGetString(topLevelObject, FIELD_TASK_CARD_TITLE);
        mDueDate = JSONUtils.safeGetLong(topLevelObject, FIELD_DUE_DATE, 0);
        // A missing completion date falls back to getDefaultCompletedDate. Example: an object
        // written with completedDate 0 has that key omitted by populateObject, so it reads back
        // stamped with the time of parsing, while a missing due date stays 0.
        mCompletedDate = JSONUtils.safeGetLong(topLevelObject, FIELD_COMPLETED_DATE,
                getDefaultCompletedDate());
        mCompletedBy = JSONUtils.safeGetString(topLevelObject, FIELD_COMPLETED_BY);
        mTaskText = JSONUtils.safeGetString(topLevelObject, FIELD_TEXT);

        String descriptor = JSONUtils.safeGetString(topLevelObject, FIELD_MEDIA_DESCRIPTOR);
        // The media type is only read when a descriptor is present, mirroring populateObject.
        if (!(TextUtils.isEmpty(descriptor))) {
            mDescriptorUri = Uri.parse(descriptor);

            String mediaType = JSONUtils.safeGetString(topLevelObject, FIELD_MEDIA_TYPE);
            if (mediaType != null) {
                // The stored text must be a name MediaType.valueOf accepts; populateObject writes
                // it with toString.
                mMediaType = MediaType.valueOf(mediaType);
            }
        }
    }

    /**
     * Overridable source of the fallback completion time used by parse; a subclass can return a
     * fixed value instead of the clock.
     */
    protected long getDefaultCompletedDate() {
        return System.currentTimeMillis();
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    /**
     * @return the taskId
     */
    public String getTaskId() {
        return mTaskId;
    }

    /**
     * @return the dueDate
     */
    public long getDueDate() {
        return mDueDate;
    }

    /**
     * @return the completedDate
     */
    public long getCompletedDate() {
        return mCompletedDate;
    }

    /**
     * @return the completedBy
     */
    public String getCompletedBy() {
        return mCompletedBy;
    }

    /**
     * @return the taskText
     */
    public String getTaskText() {
        return mTaskText;
    }

    /**
     * @return the taskCardTitle
     */
    public String getTaskCardTitle() {
        return mTaskCardTitle;
    }

    /**
     * @return the descriptorUri
     */
    public Uri getDescriptorUri() {
        return mDescriptorUri;
    }

    /**
     * @return the mediaType
     */
    public MediaType getMediaType() {
        return mMediaType;
    }

}
