package com.brarano.cabin.activityfeed;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.retrofit.LatestActivityItem;
import com.brarano.utils.CursorUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs feed read/new updates off the main thread, one intent at a time, against the content
 * provider.
 */
public class ActivityFeedUpdateIntentService extends IntentService {

    // Action that marks a single activity feed item as read.
    public static final String ACTION_MARK_AS_READ = "ActionMarkAsRead";
    // The id of the activity feed item to mark as read.
    public static final String EXTRA_ACTIVITY_ITEM_ID = "ExtraActivityItemId";

    // Action that marks all matching activity feed items as read.
    public static final String ACTION_MARK_ALL_AS_READ = "ActionMarkAllAsRead";
    // The server id for the group of the activity feed items to mark as read.
    public static final String EXTRA_GROUP_ID = "ExtraGroupId";
    // The type for the activity feed items to mark as read.
    public static final String EXTRA_TYPE = "ExtraType";

    // Action that marks all activity feed items and invites as not new.
    public static final String ACTION_MARK_ALL_AS_NOT_NEW = "ActionMarkAsNotNew";

    // Marks all the activity items for the given chat as read.
    public static final String ACTION_MARK_ALL_FOR_CHAT_AS_READ = "ActionMarkAllForChatAsRead";
    // Id of the chat to mark as read
    public static final String EXTRA_CHAT_ID = "ExtraChatId";

    public static final String TAG = ActivityFeedUpdateIntentService.class.getSimpleName();

    /**
     * Constructor of ActivityFeedUpdateIntentService.
     */
    public ActivityFeedUpdateIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Log.v(TAG, "onHandleIntent: " + action);
            if (ACTION_MARK_AS_READ.equals(action)) {
                String id = intent.getStringExtra(EXTRA_ACTIVITY_ITEM_ID);
                if (TextUtils.isEmpty(id)) {
                    Log.e(TAG, "No ID to mark as read!");
                } else {
                    markAsRead(id);
                }

            } else if (ACTION_MARK_ALL_AS_READ.equals(action)) {
                String gid = intent.getStringExtra(EXTRA_GROUP_ID);
                if (TextUtils.isEmpty(gid)) {
                    Log.e(TAG, "No group ID to mark as read!");
                }
                String type = intent.getStringExtra(EXTRA_TYPE);
                if (TextUtils.isEmpty(type)) {
                    Log.e(TAG, "No type to mark as read!");
                }

                // This runs even when both extras are missing, and then marks every unread or new
                // item in all groups and types as read.
                markAllAsRead(type, gid);
            } else if (ACTION_MARK_ALL_AS_NOT_NEW.equals(action)) {
                markAllAsNotNew();
            } else if (ACTION_MARK_ALL_FOR_CHAT_AS_READ.equals(action)) {
                String id = intent.getStringExtra(EXTRA_CHAT_ID);
                if (TextUtils.isEmpty(id)) {
                    Log.e(TAG, "No chat ID to mark as read!");
                } else {
                    markAllForChatAsRead(id);
                }
            }
        }
    }

    /**
     * Marks an activity feed item as read.
     *
     * @param id The ID of the activity feed item to mark as read.
     */
    private void markAsRead(String id) {
        ContentValues values = new ContentValues(2);
        values.put("isRead", 1);
        values.put("isNew", 0);

        // Matches on the item's "id" column, not the provider row "_id".
        int result = getContentResolver().update(CircusContentContract.ActivityFeedData.CONTENT_URI, values,
                "id = ?", new String[]{id});

        if (result > 0) {
            Log.v(TAG, "Marked " + result + " items as read");
        } else {
            Log.e(TAG, "Failed to mark feed item read: " + id);
        }
    }

    /**
     * Marks all activity feed items and invites as no longer new.
     */
    private void markAllAsNotNew() {
        ContentValues values = new ContentValues(1);
        values.put("isNew", 0);

        int result = getContentResolver().update(CircusContentContract.ActivityFeedData.CONTENT_URI, values,
                "isNew = ?", new String[]{String.valueOf(1)});

        if (result > 0) {
            Log.v(TAG, "Marked " + result + " items as seen");
        } else {
            Log.e(TAG, "No items marked as seen!");
        }

        // Invites keep their own new flag and are cleared apart from feed items.
        values = new ContentValues(1);
        values.put("isNew", 0);

        result = getContentResolver().update(CircusContentContract.Invites.CONTENT_URI, values,
                "isNew = ?", new String[]{String.valueOf(1)});

        if (result > 0) {
            Log.v(TAG, "Marked " + result + " invites as seen");
        } else {
            Log.e(TAG, "No invites marked as seen!");
        }
    }

    /**
     * Marks all activity feed items with the given type and/or group as read.
     *
     * @param type The type to filter by.  If not set all types are marked as read.
     * @param gid  The group ID to filter by.  If not set all group ID's are marked as read.
     */
    private void markAllAsRead(String type, String gid) {
        // Only rows that would change are selected, so the logged count shows real updates.
        String query = "(isRead = 0 OR isNew = 1)";
        // Null arguments are valid when the query has no placeholders.
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(gid)) {
            // Filter by both type and group id
            query += " AND type = ? AND groupId = ?";
            selectionArgs = new String[]{type, gid};

        } else if (!TextUtils.isEmpty(type)) {
            // Only filter by type
            query += " AND type = ?";
            selectionArgs = new String[]{type};

        } else if (!TextUtils.isEmpty(gid)) {
            // Only filter by group id
            query += " AND groupId = ?";
            selectionArgs = new String[]{gid};
        }

        ContentValues values = new ContentValues(2);
        values.put("isRead", 1);
        values.put("isNew", 0);

        int result = getContentResolver().update(CircusContentContract.ActivityFeedData.CONTENT_URI, values,
                query, selectionArgs);

        if (result > 0) {
            Log.v(TAG, "Marked " + result + " items as read for type " + type + " and group "
                    + gid);
        } else {
            Log.e(TAG, "No items marked as read for type " + type + " and group " + gid + "!");
        }
    }

    /**
     * The chat id lives only inside each row's JSON, so rows are filtered in memory and then
     * updated by row id.
     */
    private void markAllForChatAsRead(String id) {
        Gson gson = new Gson();
        List<Long> idsToUpdate = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Query for all chat messages that are unread or new.
            cursor = getContentResolver().query(CircusContentContract.ActivityFeedData.CONTENT_URI,
                    new String[]{"_id", "data"},
                    "type = ? AND (isRead = 0 OR isNew = 1)",
                    new String[]{LatestActivityItem.Type.NEW_CHAT_MESSAGE.toString()},
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Get the database id for the row
                    long dbid = CursorUtils.safeGetInt(cursor, "_id", -1);
                    // Get the json stored in the row
                    String json = CursorUtils.safeGetString(cursor, "data");
                    // Parse the json and see if the comment belongs to the chat id, mark the comment as read.
                    LatestActivityItem.ChatMessage msg = gson.fromJson(json, LatestActivityItem.ChatMessage.class);
                    if (id.equals(msg.chat.id)) {
                        idsToUpdate.add(dbid);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed before the batch runs so the cursor does not stay open during the writes.
            CursorUtils.safeClose(cursor);
        }

        if (idsToUpdate.size() <= 0) {
            Log.e(TAG, "Failed to find any comments for chat with ID " + id);
        } else {
            ContentValues values = new ContentValues(2);
            values.put("isRead", 1);
            values.put("isNew", 0);

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            Iterator<Long> iterator = idsToUpdate.iterator();
            while (iterator.hasNext()) {
                Long dbid = iterator.next();
                // One update per row keyed by "_id", which keeps the per-item batch results.
                ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CircusContentContract.ActivityFeedData.CONTENT_URI, dbid))
                        .withValues(values)
                        .build());
            }

            try {
                // The authority string has to match the authority of the feed content URI, or the
                // batch fails.
                ContentProviderResult[] results = getContentResolver().applyBatch("com.brarano.cabin.content", ops);
                if (results.length > 0) {
                    Log.v(TAG, "Marked " + results.length + " items as read");
                } else {
                    Log.e(TAG, "Failed to mark feed item read: " + id);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException: ", e);
            } catch (OperationApplicationException e) {
                Log.e(TAG, "OperationApplicationException: ", e);
            }
        }
    }

}
