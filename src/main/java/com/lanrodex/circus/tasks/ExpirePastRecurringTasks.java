/*
 * Runs in the background to hide overdue recurring tasks that belong to the current user and to
 * push that change to the server. It queries the tasks provider for visible, uncompleted rows that
 * have recurrence data, a due date before now, and the user as author or assignee. It then batches
 * one update per row that sets isVisible to 0 and isDirty to 1. The row counts from the batch are
 * summed into mTasksExpired, and a dirty-push sync runs only when that total is above zero. If the
 * weakly held context is gone or no user was found at construction, nothing is done and both
 * counters stay 0.
 */
package com.lanrodex.circus.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.sync.SynchronizeAction;
import com.lanrodex.circus.sync.TasksSynchronizer;
import com.lanrodex.circus.utils.CursorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ExpirePastRecurringTasks extends AsyncTask<Void, Void, Void> {
    private static final String TAG = ExpirePastRecurringTasks.class.getSimpleName();

    /**
     * Matches a single row by primary key; each update operation binds one task id.
     */
    protected static final String EXPIRATION_SELECTION = "_id = ? ";

    protected WeakReference<Context> mContextReference;
    protected CircusUser mCurrentUser;
    protected int mTasksFound;
    protected int mTasksExpired;

    public ExpirePastRecurringTasks(Context context) {
        // Held weakly so a pending background run does not keep the context alive.
        mContextReference = new WeakReference<Context>(context);
        // The user is captured on the constructing thread, before doInBackground runs.
        mCurrentUser = CircusService.INSTANCE.getCurrentUser(context);
        mTasksFound = 0;
        mTasksExpired = 0;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = mContextReference.get();

        if (context == null) {
            Log.w(TAG, "Could not search for and deleted expired tasks as there is no context.");
        } else if (mCurrentUser == null) {
            Log.w(TAG, "Could not search for and deleted expired tasks as there is no current user.");
        } else {
            // Cutoff in epoch milliseconds; only tasks due strictly before this instant match.
            long now = System.currentTimeMillis();

            Log.d(TAG, "Searching for all to-be-expired tasks after " + now);

            Cursor result = null;
            try {
                // The user id is bound twice, once for author and once for assignedTo, so tasks
                // the user wrote or was given both qualify.
                result = context.getContentResolver().query(
                        CircusContentContract.Tasks.CONTENT_URI,
                        new String[] { "_id", "dueDate", "recurrenceData", "isVisible" },
                        "dueDate < ? AND completedBy IS NULL AND " +
                                "isVisible = 1 AND " + 
                                "recurrenceData IS NOT NULL AND " +
                                "(author = ? OR assignedTo = ?)",
                                new String[] { String.valueOf(now), mCurrentUser.getId(),
                                mCurrentUser.getId() }, null);

                // A null cursor or an empty result skips all updates and leaves both counters at
                // 0.
                if (result == null || !result.moveToFirst()) {
                    Log.d(TAG, "No tasks found that need to be expired.");
                } else {
                    mTasksFound = result.getCount();
                    Log.d(TAG, "Found "+mTasksFound+" tasks that need to be expired.");

                    ArrayList<ContentProviderOperation> batchItems = new ArrayList<ContentProviderOperation>();
                    ContentProviderOperation.Builder pendingOperation;
                    do {
                        // -1 is the fallback when _id cannot be read; such rows get no operation,
                        // so the batch can be smaller than mTasksFound.
                        long dbId = CursorUtils.safeGetLong(result, "_id", -1L);
                        CursorUtils.safeGetInt(result, "isVisible", 3);

                        if (dbId != -1L) {
                            pendingOperation = ContentProviderOperation.newUpdate(CircusContentContract.Tasks.CONTENT_URI);
                            pendingOperation.withSelection(EXPIRATION_SELECTION,
                                    new String[] { String.valueOf(dbId) });
                            // isDirty marks the hidden row for the PUSH_DIRTY sync below.
                            pendingOperation.withValue("isDirty", 1);
                            pendingOperation.withValue("isVisible", 0);
                            
                            batchItems.add(pendingOperation.build());
                        } 
                    } while (result.moveToNext());

                    ContentProviderResult[] updateResults = null;
                    try {
                        // Any batch failure is logged and swallowed, leaving updateResults null,
                        // so nothing is counted and no sync runs.
                        updateResults = context.getContentResolver().applyBatch("com.brarano.cabin.content", batchItems);
                    } catch (Exception e) {
                        Log.e(TAG, "Could not expire tasks on batch items.", e);
                    }

                    if ((updateResults != null) && (updateResults.length > 0)) {
                        for (ContentProviderResult updateResult : updateResults) {
                            // Each result carries the number of rows its update touched; for
                            // example, three single-row updates sum to 3 and log "Hid 3 of 3
                            // tasks".
                            mTasksExpired += updateResult.count.intValue();
                        }
                        Log.d(TAG, "Hid "+mTasksExpired+" of "+mTasksFound+" tasks");
                    }

                    if (mTasksExpired > 0) {
                        // The sync runs directly on this background thread, after the local
                        // updates have been applied.
                        TasksSynchronizer tSync = new TasksSynchronizer(context);
                        tSync.synchronize(SynchronizeAction.PUSH_DIRTY);
                        Log.d(TAG, "Syncing expirations up to servers");
                    }
                }

            } finally {
                // Closed in finally, so the cursor is released even if reading rows or applying
                // the batch throws.
                CursorUtils.safeClose(result);
            }
        }

        return null;
    }

    /**
     * Meaningful only after doInBackground finishes; it is still 0 before that or when nothing
     * matched.
     */
    public int getNumberOfTasksFound() {
        return mTasksFound;
    }

    public int getNumberOfTasksExpired() {
        return mTasksExpired;
    }
}
