/*
 * Marks stored notification records as read for one notification type and a set of content IDs,
 * then trims the notifications table. Each request runs on the IntentService worker thread, which
 * handles intents one at a time. Callers send an int notification type under EXTRA_NOTIFICATION_ID
 * and a String array under EXTRA_CONTENT_IDS. A missing type, or a null or empty array, drops the
 * request. Read flags are set in one content-provider batch, and the oldest rows past the size
 * limit are then deleted in a second batch; a failed first batch is only logged, so trimming still
 * runs.
 */
package com.lanrodex.circus;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.utils.CursorUtils;

import java.util.ArrayList;

/**
 * Service that handles clearing Cabin notifications. A notification ID is sent (based on the type, like a comment
 * notification or a file upload notification) along with the content IDs of items associated with the notification
 * (such as the cards that were viewed).
 *
 * The matching notification records are marked as read, and the notification table is trimmed to its size limit.
 */
public class ClearNotificationsService extends IntentService {

    public static final String TAG = ClearNotificationsService.class.getSimpleName();

    /**
     * Key for the int notification type, matched against the notificationId column of the records
     * to mark.
     */
    public static final String EXTRA_NOTIFICATION_ID = "ExtraNotificationId";
    /**
     * Key for the String array of content IDs; one update operation is built per entry.
     */
    public static final String EXTRA_CONTENT_IDS = "ExtraContentIds";

    public ClearNotificationsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String[] itemIds = intent.getStringArrayExtra(EXTRA_CONTENT_IDS);
        if(!intent.hasExtra(EXTRA_NOTIFICATION_ID) || null == itemIds || itemIds.length <= 0) {
            Log.e(TAG, "Invalid request to clear notifications");
            return;
        }

        // Mark the items as read
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        Log.v(TAG, "onHandleIntent for notification type " + notificationId);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for(String id : itemIds) {
            // Only rows matching both the content ID and the notification type are updated, so the
            // same content under another type stays unread.
            ContentProviderOperation op = ContentProviderOperation
                    .newUpdate(CircusContentContract.Notifications.CONTENT_URI)
                    .withValue("isRead", 1)
                    .withSelection("contentId = ? AND notificationId = ?",
                            new String[] {id, Integer.toString(notificationId)})
                    .build();
            ops.add(op);
        }

        try {
            int i = 0;
            ContentProviderResult[] results = getContentResolver().applyBatch("com.brarano.cabin.content", ops);
            // Results come back in operation order, one per content ID, so i picks the matching
            // entry of itemIds.
            for(ContentProviderResult result : results) {
                Log.d(TAG, "Updated " + result.count + " rows for " + itemIds[i]);
                i++;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException: ", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "OperationApplicationException: ", e);
        }

        // trim the notification table down to its size limit by deleting the oldest records
        Cursor c = null;
        try {
            // Sorting by ascending updatedAt puts the oldest records first, so walking from the
            // start of the cursor reaches the rows to delete.
            c = getContentResolver().query(CircusContentContract.Notifications.CONTENT_URI, new String[] {BaseColumns._ID}, null, null,
                    "updatedAt ASC");
            if(c != null && c.getCount() > Constants.Notifications.TABLE_SIZE_LIMIT
                    && c.moveToFirst()) {
                ArrayList<ContentProviderOperation> values = new ArrayList<ContentProviderOperation>();
                // Runs count minus limit times: with 230 rows and a limit of 200, i goes from 230
                // down to 201, deleting the 30 oldest rows.
                for(int i = c.getCount(); i > Constants.Notifications.TABLE_SIZE_LIMIT; i--) {
                    long id = CursorUtils.safeGetLong(c, BaseColumns._ID, -1);
                    ContentProviderOperation op =
                            ContentProviderOperation.newDelete(
                                    ContentUris.withAppendedId(CircusContentContract.Notifications.CONTENT_URI, id)
                            ).build();

                    values.add(op);
                    Log.v(TAG, id + " scheduled for deletion");
                    // Advancing here moves each pass on to the next-oldest row.
                    c.moveToNext();
                }
                try {
                    getContentResolver().applyBatch("com.brarano.cabin.content", values);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException: ", e);
                } catch (OperationApplicationException e) {
                    Log.e(TAG, "OperationApplicationException: ", e);
                }
            }
        } finally {
            // The cursor is closed even if the query or the delete batch throws a runtime
            // exception.
            if(c != null) {
                c.close();
            }
        }
    }
}
