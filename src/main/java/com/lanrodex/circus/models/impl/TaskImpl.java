/*
 * Holds a task's state in memory on top of the inherited location-based content fields: parent id,
 * completion, due date, priority, sort order, visibility, assignees, recurrence and reminder
 * settings. The constructor sets id, author and parent, stamps created and updated with one Date,
 * and starts an empty assignee list. addAssignee and setAssigneesAsJSON append to that list. Most
 * other members are plain getters and setters. The two deprecated methods turn the assignee list
 * into a JSON object holding one "assignees" array, and read that form back.
 */
package com.lanrodex.circus.models.impl;

import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.MediaType;
import com.lanrodex.circus.models.Task;
import com.lanrodex.circus.models.TaskAssigneeData;
import com.lanrodex.circus.models.TaskRecurrenceData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskImpl extends LocationBasedContentImpl implements Task {
    private static final String TAG = TaskImpl.class.getSimpleName();

    public static final String JSON_ASSIGNEES = "assignees";

    protected String mParentId;
    protected CircusUser mCompletedBy;
    /**
     * Completion and due times are longs that stay 0 until their setters run.
     */
    protected long mCompletedDate = 0;
    protected long mDueDate = 0;
    protected int mPriority = 0;
    protected int mSortOrder = 0;
    /**
     * Starts as an empty list in the constructor, and setAssignees never stores null, so this is
     * non-null unless a subclass changes it.
     */
    protected List<String> mAssignees;
    protected boolean mIsVisible = true;
    protected boolean mResetLocation = false;

    protected TaskRecurrenceData mRecurrenceData;
    protected String mCorrelationId;
    /**
     * Stored exactly as given; the setter's parameter names it in milliseconds.
     */
    protected long mReminderInterval;
    protected TaskAssigneeData mAssigneeData;

    TaskImpl(String id, String parentId, CircusUser author) {
        mId = id;
        mAuthor = author;
        mParentId = parentId;
        mCreatedDate = new Date();
        // Created and updated refer to the same Date object, so mutating one changes the other
        // until mUpdatedDate is reassigned.
        mUpdatedDate = mCreatedDate;
        mAssignees = new ArrayList<String>();
    }

    @Override
    public String getParentId() {
        return mParentId;
    }

    /**
     * @return the list of user ids assigned to this task
     */
    @Override
    public List<String> getAssignees() {
        return mAssignees;
    }

    @Override
    public long getDueDate() {
        return mDueDate;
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
    public void setVisible(boolean visible) {
        mIsVisible = visible;
    }

    @Override
    public boolean isVisible() {
        return mIsVisible;
    }

    @Override
    public void setAssignees(List<String> assignees) {
        // A null argument is ignored, which keeps the list non-null for addAssignee and the JSON
        // methods. A non-null list is stored by reference, so later additions through this task
        // also change the caller's list.
        if(assignees != null) {
            mAssignees = assignees;
        }
    }

    @Override
    public void setCompletedBy(CircusUser completedBy) {
        mCompletedBy = completedBy;
    }

    @Override
    public void setCompletedDate(long completedDate) {
        mCompletedDate = completedDate;
    }

    @Override
    public void setDueDate(long dueDate) {
        mDueDate = dueDate;
    }

    @Override
    public void setMediaType(MediaType type) {
        mType = type;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
    }

    @Override
    public String getFirstAssignee() {
        // Falls back to the author's id when there are no assignees, so an empty list returns
        // getAuthor().getId(), which needs a non-null author.
        return (mAssignees != null && !mAssignees.isEmpty())? mAssignees.get(0): getAuthor().getId();
    }

    @Override
    public void addAssignee(String assignee) {
        mAssignees.add(assignee);
    }

    @Override
    @Deprecated
    public String getAssigneesAsJSON() {
        // Sorts the stored list in place, so reading the JSON also reorders getAssignees(); for
        // example ["b","a"] becomes {"assignees":["a","b"]}.
        Collections.sort(mAssignees);
        JSONObject result = new JSONObject();
        JSONArray assigneeArray = new JSONArray();
        for(String assignee: mAssignees) {
            assigneeArray.put(assignee);
        }
        try {
            result.put(JSON_ASSIGNEES, assigneeArray);
        } catch (JSONException e) {
            // The object is still returned; if the put fails, the result is "{}".
            Log.e(TAG, "Could not add assignee array");
        }
        return result.toString();
    }

    @Override
    @Deprecated
    public void setAssigneesAsJSON(String assigneeJson) {
        // A null or empty string leaves the list unchanged.
        if(!TextUtils.isEmpty(assigneeJson)) {
            try {
                JSONObject assigneeJsonObject = new JSONObject(assigneeJson);
                // A missing "assignees" key makes get throw a JSONException, which is caught and
                // logged below.
                Object assignees = assigneeJsonObject.get(JSON_ASSIGNEES);
                // A value that is not an array is ignored without a log entry.
                if(assignees instanceof JSONArray) {
                    JSONArray assigneeArray = (JSONArray) assignees;
                    for (int i = 0; i < assigneeArray.length(); i++) {
                        // Appends without clearing first, so existing assignees stay and parsing
                        // the same JSON twice adds each id twice.
                        mAssignees.add(assigneeArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse json assignees:" + assigneeJson);
            }
        }
    }

    @Override
    public boolean getResetLocation() { return mResetLocation; }

    @Override
    public void setResetLocation(boolean resetLocation) { mResetLocation = resetLocation; }

    @Override
    public void setCorrelationId(String correlationId) {mCorrelationId = correlationId; }

    @Override
    public String getCorrelationId() { return mCorrelationId; }

    @Override
    public void setReminderInterval(long millis) { mReminderInterval = millis; }

    @Override
    public long getReminderInterval() { return mReminderInterval; }

    @Override
    public TaskRecurrenceData getRecurrenceData() { return mRecurrenceData; }

    @Override
    public void setRecurrenceData(TaskRecurrenceData recurrenceData) { mRecurrenceData = recurrenceData; }

    @Override
    public void setAssigneeData(TaskAssigneeData assigneeData) {
        mAssigneeData = assigneeData;
    }

    @Override
    public TaskAssigneeData getAssigneeData() {
        return mAssigneeData;
    }

}
