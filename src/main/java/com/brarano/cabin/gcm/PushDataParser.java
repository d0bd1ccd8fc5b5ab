/*
 * Turns the JSON strings carried as extras of a push intent into reminder, chat and chat-message
 * model objects. Each static parse method returns null when the context or intent is null or when
 * its required extra is empty; the task, deleted-task and chat parsers also return null on
 * malformed JSON. ShowNotificationForPushService hands the results straight to its notification
 * helpers. Two private reminder subclasses set fields the base constructor cannot take from the
 * pushed JSON: pushed reminders get their group ID from the "gid" extra, and deleted reminders
 * keep the deleting user and flag their content values as deleted.
 */
package com.brarano.cabin.gcm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v2.model.CabinChat;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.api.v2.model.impl.CabinChatImpl;
import com.brarano.api.v2.model.impl.CabinChatMessageImpl;
import com.brarano.api.v2.model.impl.CabinReminderImpl;
import com.brarano.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDataParser {
    private static final String TAG = PushDataParser.class.getSimpleName();

    /**
     * Key inside a deleted task's own JSON whose value names the user who deleted it;
     * parseDeletedTask reads it and hands it to DeletedCabinReminderImpl.
     */
    protected static final String FIELD_DELETED_TASK_BY = "deletedBy";

    /**
     * Used by parseTask, which serves the finished, assigned and changed task pushes.
     */
    private static class PushedCabinReminderImpl extends CabinReminderImpl {
        public PushedCabinReminderImpl(JSONObject jsonData, String groupId) {
            super(jsonData);

            // groupID is nested one level in push json data, so we need to assign it manually
             mGroupId = groupId;
        }
    }

    /**
     * The deleting user is stored in the assigned-to field, so whatever the base constructor put
     * there is replaced and getDeletedBy returns the deleting user instead.
     */
    private static class DeletedCabinReminderImpl extends CabinReminderImpl {
        public DeletedCabinReminderImpl(JSONObject jsonData, String assignedTo) {
            super(jsonData);

            // "deletedBy" user is nested one level in push json data, so we need to assign it manually
            mAssignedTo = assignedTo;
        }

        //NOTE: this doesn't fill in the event.user data
        @Override
        public String getDeletedBy() {
            return mAssignedTo;
        }

        @Override
        public ContentValues getContentValues() {
            ContentValues values = super.getContentValues();
            // Takes the base reminder's values and adds the deleted flag, so code that writes
            // these values records the reminder as deleted.
            values.put("isDeleted", 1);
            return values;
        }
    }

    /**
     * Reads the "task" JSON and the "gid" extra. It returns null for a null context or intent and
     * for malformed JSON. A missing "gid" is not checked, so the reminder's group ID can end up
     * null.
     */
    public static CabinReminder parseTask(Context context, Intent intent) {
        CabinReminder task = null;

        if(context != null && intent != null) {
            String taskJsonStr = intent.getStringExtra("task");
            String groupId = intent.getStringExtra("gid");
            JSONObject taskData;
            try {
                // A null or empty "task" extra returns null.
                if(TextUtils.isEmpty(taskJsonStr)) {
                    return null;
                }
                taskData = new JSONObject(taskJsonStr);
            } catch (JSONException e) {
                Log.e(TAG, "Exception parsing JSON for task: " + taskJsonStr, e);
                return null;
            }
            task = new PushedCabinReminderImpl(taskData, groupId);
        }
        return task;
    }

    /**
     * Unlike parseTask, the "gid" extra is ignored here; the deleting user comes from the
     * "deletedBy" field inside the task JSON itself.
     */
    public static CabinReminder parseDeletedTask(Context context, Intent intent) {
        CabinReminder task = null;

        if(context != null && intent != null) {
            String taskJsonStr = intent.getStringExtra("task");

            // parse only if there is data to parse
            if(!TextUtils.isEmpty(taskJsonStr)) {
                JSONObject taskData;
                try {
                    taskData = new JSONObject(taskJsonStr);
                } catch (JSONException e) {
                    Log.e(TAG, "Exception parsing JSON for deleted task: " + taskJsonStr, e);
                    return null;
                }
                String assignedTo = JSONUtils.safeGetString(taskData, FIELD_DELETED_TASK_BY);
                task = new DeletedCabinReminderImpl(taskData, assignedTo);
            }

        }
        return task;
    }

    /**
     * Chat pushes carry their data in the "card" extra. A null context or intent, an empty string
     * or bad JSON all give null.
     */
    public static CabinChat parseChat(Context context, Intent intent) {
        CabinChat chat = null;

        if(context != null && intent != null) {
            String chatJsonStr = intent.getStringExtra("card");

            // parse only if there is data
            if(!TextUtils.isEmpty(chatJsonStr)) {
                JSONObject chatData;
                try {
                    chatData = new JSONObject(chatJsonStr);
                } catch (JSONException e) {
                    Log.e(TAG, "Exception parsing JSON for chat: " + chatJsonStr, e);
                    return null;
                }
                chat = new CabinChatImpl(chatData);
            }
        }
        return chat;
    }

    /**
     * Needs both the "cardId" and "comment" extras to be non-empty; if either is missing it logs a
     * warning and returns null, while "gid" is passed through unchecked.
     */
    public static CabinChatMessage parseComment(Context context, Intent intent) {
        CabinChatMessage chatMessage = null;

        if(context != null && intent != null) {
            // parent card ID is nested one level in push json data, so we need to assign it manually in CabinChatMessageImpl constructor
            String parentChatId = intent.getStringExtra("cardId");
            String groupId = intent.getStringExtra("gid");
            String commentJsonStr = intent.getStringExtra("comment");

            if(!TextUtils.isEmpty(parentChatId) && !TextUtils.isEmpty(commentJsonStr)) {
                JSONObject commentData = null;
                try {
                    commentData = new JSONObject(commentJsonStr);
                } catch (JSONException e) {
                    // A parse failure is only logged: commentData stays null and is still passed
                    // to the constructor below, so a non-null message can come back.
                    Log.e(TAG, "Exception parsing JSON for comment: ", e);
                }
                chatMessage = new CabinChatMessageImpl(groupId, parentChatId, commentData);
            }
            else {
                Log.w(TAG, "Could not get parent card ID or data from push");
            }
        }

        return chatMessage;
    }
}
