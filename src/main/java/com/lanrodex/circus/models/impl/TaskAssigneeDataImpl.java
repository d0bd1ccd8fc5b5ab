/*
 * Keeps the status of each of a task's assignees, keyed by user id, and converts it to and from a
 * JSON array string of objects that hold an "id" and optional "completed" and "deleted" flags.
 * Both the string constructor and getAsJsonString work through the same map. Because the map holds
 * one entry per id, a later entry for the same user replaces an earlier one.
 */
package com.lanrodex.circus.models.impl;

import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.models.TaskAssigneeData;
import com.lanrodex.circus.utils.JSONUtils;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskAssigneeDataImpl implements TaskAssigneeData {

    private final static String TAG = TaskAssigneeDataImpl.class.getSimpleName();

    protected final static String USER = "id";
    protected final static String COMPLETED = "completed";
    protected final static String DELETED = "deleted";

    protected Hashtable<String, AssigneeStatus> mAssignees;

    public TaskAssigneeDataImpl() {
        mAssignees = new Hashtable<String, AssigneeStatus>();
    }

    public TaskAssigneeDataImpl(final String jsonAsString) {
        mAssignees = new Hashtable<String, AssigneeStatus>();

        if (!TextUtils.isEmpty(jsonAsString)) {
            JSONArray assignees = null;
            try {
                assignees = new JSONArray(jsonAsString);
            } catch (JSONException e) {
                Log.w(TAG, "Could not parse assignee data: " + jsonAsString, e);
            }

            if (assignees != null) {
                // A one-element array is also tried as a string that itself holds the array, for
                // example ["[{\"id\":\"u1\"}]"]. If that inner parse throws, the warning is logged
                // and the original one-element array is walked instead.
                if (assignees.length() == 1) {
                    try {
                        // The single entry may itself be a JSON array string, try parsing it
                        assignees = new JSONArray(JSONUtils.safeGetStringFromArray(assignees, 0));
                    } catch (JSONException e) {
                        Log.w(TAG, "Could not (inner) parse assignee data: " + jsonAsString, e);
                    }
                }

                for (int ii = 0; ii < assignees.length(); ++ii) {
                    final JSONObject userEntry = JSONUtils.safeGetObjectFromArray(assignees, ii);

                    if (userEntry != null) {
                        final String userId = JSONUtils.safeGetString(userEntry, USER);
                        // Each flag is set by the presence of its key, not by its value. This
                        // matches getAsJsonString, which writes the key only when the flag is
                        // true.
                        final boolean completed = userEntry.has(COMPLETED);
                        final boolean deleted = userEntry.has(DELETED);

                        this.addAssignee(userId, completed, deleted);
                    }
                }
            }
        }
    }

    @Override
    public void addAssignee(final String userId, final boolean completed, final boolean deleted) {
        // Empty or null ids are dropped, which also keeps a null key out of the Hashtable.
        if (!TextUtils.isEmpty(userId)) {
            AssigneeStatus status = new AssigneeStatus(userId);
            status.completed = completed;
            status.deleted = deleted;

            mAssignees.put(userId, status);
        }
    }

    @Override
    public String getAsJsonString() {
        // An empty set is returned as null rather than as "[]".
        if (mAssignees.size() == 0) {
            // No assignees, so return null
            return null;
        } else {
            JSONArray jsonAssignees = new JSONArray();
            // The array order follows the Hashtable's iteration order, not the order in which
            // assignees were added.
            for (final AssigneeStatus assignee : mAssignees.values()) {
                JSONObject jsonAssignee = new JSONObject();
                JSONUtils.safePutString(jsonAssignee, USER, assignee.userId);

                // Only put in completed and deleted fields if they are true
                if (assignee.completed) {
                    JSONUtils.safePutBoolean(jsonAssignee, COMPLETED, true);
                }

                if (assignee.deleted) {
                    JSONUtils.safePutBoolean(jsonAssignee, DELETED, true);
                }

                jsonAssignees.put(jsonAssignee);
            }

            return jsonAssignees.toString();
        }
    }

    public static class AssigneeStatus {

        public String userId;
        public boolean completed;
        public boolean deleted;

        public AssigneeStatus(final String userId) {
            this.userId = userId;
            this.completed = false;
            this.deleted = false;
        }

    }

}
