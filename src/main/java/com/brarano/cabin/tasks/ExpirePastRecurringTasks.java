/*
 * Background job that hides overdue recurring task instances belonging to the current user and
 * pushes that change to the server. The constructor captures a weak context and the current user.
 * doInBackground queries the matching rows and builds one update per row that marks it dirty and
 * invisible. It applies these updates as a single batch, sums the updated row counts, and runs a
 * dirty-push sync when any row changed. The two counters can be read afterwards through the
 * getters.
 */
package com.brarano.cabin.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.CabinRemindersSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.utils.CursorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ExpirePastRecurringTasks extends AsyncTask<Void, Void, Void> {

    private static final String TAG = ExpirePastRecurringTasks.class.getSimpleName();

    /**
     * Weak so the job does not keep the context alive; if it is gone when the job runs, nothing is
     * done.
     */
    protected WeakReference<Context> mContextReference;

    /**
     * Captured at construction; when null, doInBackground logs and returns without querying.
     */
    protected CircusUser mCurrentUser;

    protected int mTasksFound;

    protected int mTasksExpired;

    public ExpirePastRecurringTasks(Context context) {
        mContextReference = new WeakReference<Context>(context);
        mCurrentUser = CircusService.INSTANCE.getCurrentUser(context);
        mTasksFound = 0;
        mTasksExpired = 0;
    }

    @Override
    protected Void doInBackground(Void... unused) {

        Context context = mContextReference.get();

        if (context == null) {
            Log.w(TAG, "Could not search for and deleted expired tasks as there is no context.");
            return null;
        }

        if (mCurrentUser == null) {
            Log.w(TAG, "Could not search for and deleted expired tasks as there is no current user.");
            return null;
        }

        // Get current date
        long now = System.currentTimeMillis();

        Log.d(TAG, "Searching for all to-be-expired tasks after " + now);

        // Declared outside the try so the finally block can close it on every path, including
        // early returns.
        Cursor result = null;
        // Selects rows due before now that are not completed, still visible, recurring, and
        // authored by or assigned to the current user; the user id is bound twice for the two
        // placeholders.
        try {
            // Perform this query now
            result = context.getContentResolver().query(
                    CircusContentContract.Tasks.CONTENT_URI,
                    new String[]{"_id",
                            "dueDate",
                            "recurrenceData",
                            "isVisible"
                    },
                    "dueDate < ? "
                            + "AND completedBy IS NULL "
                            + "AND isVisible = 1 "
                            + "AND recurrenceData IS NOT NULL "
                            + "AND (author = ? OR assignedTo = ?)",
                    new String[]{
                            String.valueOf(now),
                            mCurrentUser.getId(),
                            mCurrentUser.getId(),
                    },
                    null);

            // If there is no cursor or a valid cursor with no records, return
            if (result == null || !result.moveToFirst()) {
                Log.d(TAG, "No tasks found that need to be expired.");
                return null;
            }

            // Update number of records found
            mTasksFound = result.getCount();

            Log.d(TAG, "Found " + mTasksFound + " tasks that need to be expired.");

            ArrayList<ContentProviderOperation> updates = new ArrayList<ContentProviderOperation>();

            // A do-while loop is used because moveToFirst has already placed the cursor on the
            // first row.
            do {

                // -1 marks an unreadable id; those rows get no update, so the batch can be shorter
                // than mTasksFound.
                long dbId = CursorUtils.safeGetLong(result, "_id", -1L);
                CursorUtils.safeGetInt(result, "isVisible", 3);

                // Proceed only if we found the necessary values
                if (dbId != -1L) {

                    // One update per row, matched by _id; isDirty 1 flags the row for the push
                    // sync below, and isVisible 0 hides it.
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CircusContentContract.Tasks.CONTENT_URI)
                            .withSelection("_id = ? ", new String[] {String.valueOf(dbId)}) // row to apply to
                            .withValue("isDirty", 1) // mark it as dirty
                            .withValue("isVisible", 0); // Hide the task instance

                    updates.add(builder.build());

                }

            } while (result.moveToNext());

            // Apply batch mods
            ContentProviderResult[] updateResults = null;
            // A failing batch is logged and swallowed; updateResults stays null, mTasksExpired
            // stays 0 and no sync runs.
            try {
                updateResults = context.getContentResolver().applyBatch("com.brarano.cabin.content", updates);
            } catch (Exception e) {
                Log.e(TAG, "Could not expire tasks on batch items.", e);
            }

            if (updateResults != null && updateResults.length > 0) {
                // Sums the affected row counts; for example, three operations that each match one
                // row give 3.
                for (ContentProviderResult updateResult : updateResults) {
                    // Update the number of rows updated
                    mTasksExpired += updateResult.count.intValue();
                }
                Log.d(TAG, "Hid " + mTasksExpired + " of " + mTasksFound + " tasks");
            }


            // If any tasks were edited, synchronize
            if (mTasksExpired > 0) {

                // Pushes dirty rows, including the ones just marked, from this background thread.
                CabinRemindersSynchronizer synchronizer = new CabinRemindersSynchronizer(context);
                synchronizer.synchronize(SynchronizeAction.PUSH_DIRTY);

                Log.d(TAG, "Syncing expirations up to servers");

            }
        } finally {
            // Runs even after an early return; the cursor may be null at this point.
            CursorUtils.safeClose(result);
        }

        return null;
    }

    /**
     * @return the mTasksFound
     */
    public int getNumberOfTasksFound() {
        // Zero until doInBackground has run and found matching rows.
        return mTasksFound;
    }

    /**
     * @return the mTasksExpired
     */
    public int getNumberOfTasksExpired() {
        // Counts the rows the batch reported as updated, which can be fewer than the rows found.
        return mTasksExpired;
    }

    protected static final String EXPIRATION_SELECTION = "_id = ? ";

}
