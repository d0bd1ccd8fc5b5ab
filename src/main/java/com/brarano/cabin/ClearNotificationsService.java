/*
 * Marks notification rows as read in the app's content provider, then trims the notifications
 * table, handling each request on the IntentService worker thread. A request carries a
 * notification type id and an array of content ids. One update per content id sets isRead on rows
 * that match both values, and all updates go through a single applyBatch. After that step, whether
 * it succeeded or failed, the table is queried oldest first by updatedAt, and rows beyond the size
 * limit are deleted in a second batch.
 */
package com.brarano.cabin;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.utils.CursorUtils;

import java.util.ArrayList;

public class ClearNotificationsService extends IntentService {
    // Constants
    public static final String TAG = ClearNotificationsService.class.getSimpleName();
    /**
     * Extra holding a String array of content ids; at least one is required.
     */
    public static final String EXTRA_CONTENT_IDS = "ExtraContentIds";
    public static final String EXTRA_NOTIFICATION_ID = "ExtraNotificationId";

    public ClearNotificationsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String[] contentIds = intent.getStringArrayExtra(EXTRA_CONTENT_IDS);
            // Both extras are required; an empty or absent array is rejected along with a missing
            // notification id, so no empty batch is ever applied.
            if(!intent.hasExtra(EXTRA_NOTIFICATION_ID) || contentIds == null || contentIds.length <= 0) {
                Log.e(TAG, "Invalid request to clear notifications");
                return;
            }

            // The -1 default is not reached here, since the extra's presence was checked above.
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
            Log.v(TAG, "onHandleIntent for notification type " + notificationId);

            // Build the set of content provider operations to clear notifications
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for(String cardId : contentIds) {
                ContentProviderOperation operation = ContentProviderOperation.newUpdate(CircusContentContract.Notifications.CONTENT_URI)
                        .withValue("isRead", 1)
                        .withSelection("contentId = ? AND notificationId = ?",
                                new String[]{cardId, Integer.toString(notificationId)})
                        .build();
                operations.add(operation);
            }
            try {
                // Results come back in the same order as the operations, one per content id, which
                // is what lets the loop below index contentIds by result position.
                ContentProviderResult[] results = getContentResolver().applyBatch("com.brarano.cabin.content", operations);

                int i = 0;
                for(ContentProviderResult result : results) {
                    Log.d(TAG, "Updated " + result.count + " rows for " + contentIds[i]);
                    i++;
                }
            } catch(RemoteException e) {
                Log.e(TAG, "RemoteException: ", e);
            } catch(OperationApplicationException e) {
                Log.e(TAG, "OperationApplicationException: ", e);
            }

            // Clean up the old ones to maintain the table size
            Cursor c = null;
            try {
                c = getContentResolver().query(CircusContentContract.Notifications.CONTENT_URI,
                                new String[]{"_id"},
                                null, null, "updatedAt ASC");
                // Nothing is deleted when the query gives no cursor or the table holds the limit
                // or fewer rows; this return still passes through the finally block, so the cursor
                // is closed.
                if(c == null || c.getCount() <= Constants.Notifications.TABLE_SIZE_LIMIT || !c.moveToFirst()) {
                    return;
                }

                operations = new ArrayList<>();
                // Deletes count minus limit rows, walking from the oldest. With 230 rows and a
                // limit of 200, i runs from 230 down to 201, giving thirty deletions of the 30
                // least recently updated ids.
                for(int i = c.getCount(); i > Constants.Notifications.TABLE_SIZE_LIMIT; i--) {
                    long rowId = CursorUtils.safeGetLong(c, "_id", -1L);
                    ContentProviderOperation op = ContentProviderOperation.newDelete(
                            ContentUris.withAppendedId(CircusContentContract.Notifications.CONTENT_URI, rowId)
                    ).build();
                    operations.add(op);
                    Log.v(TAG, rowId + " scheduled for deletion");
                    c.moveToNext();
                }
                try {
                    getContentResolver().applyBatch("com.brarano.cabin.content", operations);
                } catch(RemoteException e) {
                    Log.e(TAG, "RemoteException: ", e);
                } catch(OperationApplicationException e) {
                    Log.e(TAG, "OperationApplicationException: ", e);
                }
            } finally {
                if(c != null) {
                    c.close();
                }
            }
        }
    }
}
