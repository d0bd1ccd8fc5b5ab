/*
 * Holds per-user completion and deletion flags for a task's assignees, keyed by user id, and
 * converts them to and from a JSON array of objects. The string constructor parses the array and
 * feeds each entry through addAssignee. getAsJsonString writes the same shape back, so a stored
 * string can be read, changed and rewritten.
 */
package com.brarano.api.v1.model.impl;

import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v1.model.TaskAssigneeData;
import com.brarano.utils.JSONUtils;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskAssigneeDataImpl implements TaskAssigneeData {
    private static final String TAG = TaskAssigneeDataImpl.class.getSimpleName();

    /**
     * JSON key holding the user id of one assignee entry.
     */
    protected static final String USER = "id";

    /**
     * Key written only when an assignee is completed; the parser tests for its presence, not its
     * value, and DELETED works the same way.
     */
    protected static final String COMPLETED = "completed";

    protected static final String DELETED = "deleted";

    public static class AssigneeStatus {
        public String userId;

        public boolean completed;

        public boolean deleted;

        public AssigneeStatus(String userId) {
            super();

            this.userId = userId;
            this.completed = false;
            this.deleted = false;
        }
    }

    /**
     * One status per user id; adding the same id again replaces the earlier entry.
     */
    protected Hashtable<String, AssigneeStatus> mAssignees;

    public TaskAssigneeDataImpl() {
        super();

        mAssignees = new Hashtable<String, AssigneeStatus>();
    }

    public TaskAssigneeDataImpl(String assigneeData) {
        this();

        if (!(TextUtils.isEmpty(assigneeData))) {
            JSONArray data = null;
            try {
                data = new JSONArray(assigneeData);
            } catch (JSONException e) {
                Log.w(TAG, "Could not parse assignee data: " + assigneeData, e);
            }

            // If the outer parse failed, data stays null and the object is left with no assignees.
            if (data != null) {
                // A single element may hold the whole list as a nested JSON string
                if (data.length() == 1) {
                    try {
                        // If this inner parse throws, data keeps the outer one-element array and
                        // the loop below reads that element as an object instead.
                        data = new JSONArray(JSONUtils.safeGetStringFromArray(data, 0));
                    } catch (JSONException e) {
                        Log.w(TAG, "Could not (inner) parse assignee data: " + assigneeData, e);
                    }
                }

                for (int i = 0; i < data.length(); i++) {
                    // Elements that are not objects give null here and are skipped.
                    JSONObject singleAssignee = JSONUtils.safeGetObjectFromArray(data, i);
                    if (singleAssignee != null) {
                        String userId = JSONUtils.safeGetString(singleAssignee, USER);
                        // Only the presence of the completed and deleted keys is checked, which
                        // matches getAsJsonString writing them only when a flag is set. Entries
                        // with an empty or missing id are dropped by addAssignee.
                        this.addAssignee(userId,
                                singleAssignee.has(COMPLETED),
                                singleAssignee.has(DELETED));
                    }
                }
            }
        }
    }

    @Override
    public TaskAssigneeData addAssignee(String userId, boolean complete, boolean delete) {
        // An empty id is ignored, which also keeps a null key out of the Hashtable, since
        // Hashtable rejects null keys.
        if (!TextUtils.isEmpty(userId)) {
            AssigneeStatus status = new AssigneeStatus(userId);
            status.completed = complete;
            status.deleted = delete;

            mAssignees.put(userId, status);
        }

        return this;
    }

    @Override
    public String getAsJsonString() {
        String jsonString = null;

        // With no assignees the result is null rather than an empty array string.
        if (mAssignees.size() == 0) {
            jsonString = null;
        } else {
            JSONArray topLevelArray = new JSONArray();

            // Hashtable value order is unspecified, so the array order can differ between calls.
            for (AssigneeStatus status : mAssignees.values()) {
                JSONObject assigneeObject = new JSONObject();
                JSONUtils.safePutString(assigneeObject, USER, status.userId);

                if (status.completed)
                    JSONUtils.safePutBoolean(assigneeObject, COMPLETED, true);

                if (status.deleted)
                    JSONUtils.safePutBoolean(assigneeObject, DELETED, true);

                topLevelArray.put(assigneeObject);
            }

            jsonString = topLevelArray.toString();
        }

        return jsonString;
    }

}
