package com.brarano.cabin.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.communication.BasicRequestFacade;
import com.brarano.api.v1.model.Task;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.api.v2.model.impl.CabinReminderImpl;
import com.brarano.api.v2.routes.CabinTaskBulkDelete;
import com.brarano.api.v2.routes.CabinTaskBulkEdit;
import com.brarano.api.v2.routes.CabinTaskCreate;
import com.brarano.api.v2.routes.CabinTaskDelete;
import com.brarano.api.v2.routes.CabinTaskEdit;
import com.brarano.api.v2.routes.CabinTaskList;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.tasks.TaskDueDateReceiver;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.CursorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CabinRemindersSynchronizer extends AbstractCabinSynchronizer {

    private static final String TAG = CabinRemindersSynchronizer.class.getSimpleName();

    public CabinRemindersSynchronizer(Context context) {
        super(context);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getSynchronizationPreference() {
        return CabinSynchronizer.State.LAST_SYNCHRONIZATION_TIME_TASKS;
    }

    @Override
    protected int synchronizeDeleted(Context context, SynchronizeAction action) {
        int deleted = 0;
        BasicRequestFacade api = CabinRequestFacade.getInstance();

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    CircusContentContract.Tasks.CONTENT_URI,
                    new String[]{
                            "id",
                            "updatedAt"
                    },
                    "isDeleted = ? AND isDirty = ?",
                    new String[]{
                            String.valueOf(1),
                            String.valueOf(1)
                    }, "updatedAt DESC, correlationId DESC");

            CabinReminder reminder, templateReminder;
            List<CabinReminder> deletedReminders = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Cancellation returns before anything is sent or applied, so no local rows
                    // are removed on a cancelled pass.
                    if (isCancelled()) {
                        Log.v(TAG, "Terminating synchronization of deleted items as sync was cancelled.");
                        return deleted;
                    }

                    reminder = new CabinReminderImpl(cursor);
                    // Rows without an id cannot be addressed by the "id = ?" selections used
                    // below, so they are skipped.
                    if (TextUtils.isEmpty(reminder.getId())) {
                        // doesn't have an ID? Skip it entirely.
                        continue;
                    } else if (reminder.getId().startsWith("tempTask")) {
                        // the task was never uploaded; delete it locally.
                        operations.add(ContentProviderOperation.newDelete(CircusContentContract.Tasks.CONTENT_URI)
                                .withSelection("id = ?", new String[]{reminder.getId()})
                                .build());
                        deleted++;
                    }

                    deletedReminders.add(reminder);
                } while (cursor.moveToNext());

                List<CabinReminder> batchDeletes = new ArrayList<>();
                for (int i = 0; i < deletedReminders.size(); i++) {
                    reminder = deletedReminders.get(i);

                    // is the item the same as the next one?
                    if (i + 1 < deletedReminders.size()
                            && TextUtils.equals(deletedReminders.get(i + 1).getCorrelationId(), reminder.getCorrelationId()) &&
                            (reminder.getUpdatedAt() == deletedReminders.get(i + 1).getUpdatedAt())) {
                        // Rows arrive sorted by updatedAt then correlationId, so rows sharing both
                        // values are adjacent. A row is held back whenever the next row matches
                        // it. For example, rows A(c1,100), B(c1,100), C(c2,90) give: A is held, B
                        // joins A's batch, and C is deleted on its own.
                        batchDeletes.add(reminder);
                    } else {
                        // do we need to dump a batch delete to the API because we are
                        // still holding some that are equal to this one?
                        if (!batchDeletes.isEmpty()) {
                            templateReminder = batchDeletes.get(0);
                            // The last row of a run does not match the row after it, so it reaches
                            // this branch. Comparing it with the first held row decides whether it
                            // closes that run or starts something unrelated.
                            boolean sameItem = TextUtils.equals(templateReminder.getCorrelationId(), reminder.getCorrelationId()) &&
                                    (reminder.getUpdatedAt() == templateReminder.getUpdatedAt());

                            // if it's the same item as the batch deletes we're holding, then
                            // it also gets dumped into the batch for delete.
                            if (sameItem) batchDeletes.add(reminder);

                            // apply the deletes to the API
                            if (applyBatchDelete(context, api, batchDeletes, operations)) {
                                // Rows are counted only when the server accepted the whole batch.
                                // Rows in a rejected batch stay dirty and are picked up again on
                                // the next pass.
                                deleted += batchDeletes.size();
                            }

                            // The batch is cleared whether or not the request succeeded, so a
                            // failed run is never resent within the same pass.
                            batchDeletes.clear();

                            // if it's the same item, then we're done with this one.
                            if (sameItem) continue;
                        }

                        // not a batch delete. Actually, we have to delete it from the API now.
                        BasicApiResponse<Boolean> response = new CabinTaskDelete(context, reminder.getId()).sendRequest(api);
                        if (response == null || !Boolean.TRUE.equals(response.getResult())) {
                            Log.w(TAG, "Could not delete task " + reminder.getId());
                        } else {
                            deleted++;

                            // mark this as deleted in local app-local storage.
                            operations.add(ContentProviderOperation.newDelete(CircusContentContract.Tasks.CONTENT_URI)
                                    .withSelection("id = ?", new String[]{reminder.getId()}).build());
                        }
                    }
                }
            }
        } finally {
            CursorUtils.safeClose(cursor);
        }

        // Local deletions are applied in one batch only after every server call has finished.
        int num = applyBatchOperations(context, operations);
        // The reported count never exceeds the value applyBatchOperations returns.
        deleted = Math.min(deleted, num);
        return deleted;
    }

    /**
     * Applies a series of batched deletes to the API as one action.
     * @param context Context for applying the batch delete.
     * @param api The API instance.
     * @param batchDeletes List of reminders to delete from the server.
     * @param operations The list of content provider operations to apply to the app-local storage.
     * @return True if the batched deletion was successful, else false.
     */
    protected boolean applyBatchDelete(Context context, BasicRequestFacade api, List<CabinReminder> batchDeletes, ArrayList<ContentProviderOperation> operations) {
        // Any non-null result is treated as success here; the Boolean value itself is not
        // inspected.
        BasicApiResponse<Boolean> batchResponse = new CabinTaskBulkDelete(context, batchDeletes).sendRequest(api);
        boolean deleted = true;

        if (batchResponse == null || batchResponse.getResult() == null) {
            // batchDeletes must be non-empty, because the first entry is read for the log.
            Log.w(TAG, "Could not delete reminders on server for correlation id: " + batchDeletes.get(0).getCorrelationId());
            deleted = false;
        } else {
            // Local rows are removed only for a batch the server answered, one delete per reminder
            // id.
            for (CabinReminder reminder : batchDeletes) {
                // mark this as deleted in app-local storage.
                operations.add(ContentProviderOperation.newDelete(CircusContentContract.Tasks.CONTENT_URI)
                        .withSelection("id = ?", new String[]{reminder.getId()})
                        .build());
                Log.d(TAG, "Reminder deleted on server: " + reminder.getId() + " (part of batch with correlation: " + reminder.getCorrelationId() + ")");
            }
        }

        return deleted;
    }

    @Override
    protected int synchronizeDirty(Context context, SynchronizeAction action) {
        int dirty = 0;

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        BasicRequestFacade api = CabinRequestFacade.getInstance();
        Cursor cursor = null;
        try {
            // A null projection loads every column, so CabinReminderImpl can build the full
            // reminder to upload.
            cursor = context.getContentResolver().query(
                    CircusContentContract.Tasks.CONTENT_URI,
                    null, "isDirty = ? AND isDeleted = ?",
                    new String[]{
                            String.valueOf(1),
                            String.valueOf(0)
                    }, "updatedAt DESC, correlationId DESC");

            CabinReminder reminder, templateReminder;
            List<CabinReminder> dirtyReminders = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (isCancelled()) {
                        Log.v(TAG, "Terminating synchronization of dirty items as sync was cancelled.");
                        return dirty;
                    }

                    reminder = new CabinReminderImpl(cursor);
                    dirtyReminders.add(reminder);
                } while (cursor.moveToNext());


                // Consecutive edits that share a correlation id and updatedAt are
                // gathered into a batch. As soon as an item no longer matches the
                // held batch, the batch is submitted right away and gathering
                // starts over with the following items.
                List<CabinReminder> batchEdit = new ArrayList<>();
                for (int i = 0; i < dirtyReminders.size(); i++) {
                    reminder = dirtyReminders.get(i);

                    ContentValues cv = new ContentValues();
                    // isDirty is cleared only when the server call succeeds. On failure cv is
                    // discarded and the row is retried next pass.
                    cv.put("isDirty", 0);

                    // new item to push onto the server
                    if (reminder.getId().startsWith("tempTask")) {
                        BasicApiResponse<CabinReminder> response = new CabinTaskCreate(context, reminder).sendRequest(api);
                        if (response == null || response.getResult() == null) {
                            Log.w(TAG, "Could not create reminder on server for " + reminder.getId());
                        } else {
                            CabinReminder serverReminder = response.getResult();
                            cv.put("id", serverReminder.getId());
                            cv.put("createdAt", serverReminder.getCreatedAt());
                            cv.put("updatedAt", serverReminder.getUpdatedAt());

                            operations.add(ContentProviderOperation
                                    .newUpdate(CircusContentContract.Tasks.CONTENT_URI)
                                    .withSelection("id = ?", new String[]{reminder.getId()})
                                    .withValues(cv).build());
                            dirty++;
                            Log.d(TAG, "New reminder added on server: " + serverReminder.getId());
                        }
                    } else {
                        // is the item the same as the next one?
                        if (i + 1 < dirtyReminders.size()
                                && TextUtils.equals(dirtyReminders.get(i + 1).getCorrelationId(), reminder.getCorrelationId()) &&
                                (reminder.getUpdatedAt() == dirtyReminders.get(i + 1).getUpdatedAt())) {
                            // Same grouping as in synchronizeDeleted. Rows with equal
                            // correlationId and updatedAt are adjacent because of the sort order.
                            batchEdit.add(reminder);
                        } else {
                            // do we need to dump a batch edit to the API because we are
                            // still holding some that are equal to this one?
                            if (!batchEdit.isEmpty()) {
                                templateReminder = batchEdit.get(0);
                                // The closing row of a run joins the batch here instead of being
                                // edited on its own.
                                boolean sameItem = TextUtils.equals(templateReminder.getCorrelationId(), reminder.getCorrelationId()) &&
                                        (reminder.getUpdatedAt() == templateReminder.getUpdatedAt());

                                // if it's the same item as the batch edits we're holding, then
                                // it also gets dumped into the batch for edit.
                                if (sameItem) batchEdit.add(reminder);

                                // apply the edits to the API
                                int batchStart = operations.size();
                                applyBatchEdit(context, api, batchEdit, operations);
                                dirty += operations.size() - batchStart;
                                batchEdit.clear();

                                // if it's the same item, then we're done with this one.
                                if (sameItem) continue;
                            }

                            // not a batch edit. Actually, we have to edit it on the API.
                            BasicApiResponse<CabinReminder> response = new CabinTaskEdit(context, reminder).sendRequest(api);
                            if (response == null || response.getResult() == null) {
                                Log.w(TAG, "Could not edit reminder on server for " + reminder.getId());
                            } else {
                                CabinReminder serverReminder = response.getResult();
                                cv.put("createdAt", serverReminder.getCreatedAt());
                                cv.put("updatedAt", serverReminder.getUpdatedAt());
                                operations.add(ContentProviderOperation.newUpdate(CircusContentContract.Tasks.CONTENT_URI)
                                        .withSelection("id = ?", new String[]{serverReminder.getId()})
                                        .withValues(cv)
                                        .build());

                                dirty++;
                                Log.d(TAG, "Reminder edited on server: " + serverReminder.getId());
                            }
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        int num = applyBatchOperations(context, operations);
        dirty = Math.min(num, dirty);
        return dirty;
    }

    /**
     * Applies a series of batched edits as one action on the API. The edited entries
     * returned by the server are then replaced in app-local storage.
     * @param context Context for applying the batch edit.
     * @param api The API instance.
     * @param batchEdits List of reminders to batch edit.
     * @param operations The list of content provider operations to apply to the app-local storage.
     */
    protected void applyBatchEdit(Context context, BasicRequestFacade api, List<CabinReminder> batchEdits, ArrayList<ContentProviderOperation> operations) {
        // batchEdits must be non-empty, because the first entry is read when the request fails.
        BasicApiResponse<List<CabinReminder>> batchResponse = new CabinTaskBulkEdit(context, batchEdits).sendRequest(api);
        if (batchResponse == null || batchResponse.getResult() == null) {
            Log.w(TAG, "Could not edit reminders on server for correlation id: " + batchEdits.get(0).getCorrelationId());
        } else {
            // store the updates to app-local storage from the API.
            List<CabinReminder> response = batchResponse.getResult();
            // Only reminders returned by the server are marked clean. Any batch member absent from
            // the response stays dirty.
            for (CabinReminder serverReminder : response) {
                ContentValues cv = new ContentValues();
                cv.put("isDirty", 0);
                cv.put("createdAt", serverReminder.getCreatedAt());
                cv.put("updatedAt", serverReminder.getUpdatedAt());
                operations.add(ContentProviderOperation.newUpdate(CircusContentContract.Tasks.CONTENT_URI)
                        .withSelection("id = ?", new String[]{serverReminder.getId()})
                        .withValues(cv)
                        .build());

                Log.d(TAG, "Reminder edited on server: " + serverReminder.getId() + " (part of batch with correlation: " + serverReminder.getCorrelationId() + ")");
            }
        }
    }

    @Override
    protected int synchronizeNewServerItems(Context context, SynchronizeAction action) {
        long startRetrievingReminders = System.currentTimeMillis();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        List<CabinReminder> reminders = new ArrayList<>();

        // pages are requested from newest to oldest; each following page
        // starts before the earliest reminder of the previous one.
        synchronizePage(context, Long.MAX_VALUE, reminders, operations);

        // done downloading reminders, let's store them in DB
        long startStoreReminders = System.currentTimeMillis();
        if (reminders != null && !reminders.isEmpty()) {
            for (CabinReminder serverReminder : reminders) {
                // Only rows that are missing, or older than the server copy, or equal but without
                // a groupId, are written. Newer local rows are left alone.
                ReminderConflict status = hasReminder(context, serverReminder);
                if (status == ReminderConflict.ExistsButOlder || status == ReminderConflict.MissingGroupId) {
                    // getContentValues replaces the whole row for the same id.
                    operations.add(ContentProviderOperation.newUpdate(CircusContentContract.Tasks.CONTENT_URI)
                            .withSelection("id = ?", new String[]{serverReminder.getId()})
                            .withValues(serverReminder.getContentValues())
                            .build());
                } else if (status == ReminderConflict.DoesNotExist) {
                    operations.add(ContentProviderOperation.newInsert(CircusContentContract.Tasks.CONTENT_URI)
                            .withValues(serverReminder.getContentValues())
                            .build());
                }
            }
        }

        int num = applyBatchOperations(context, operations);

        // show how long it takes to store reminders
        showTiming(startStoreReminders, "Stored all downloaded reminders.");

        // refresh the alarms of every downloaded reminder
        long startUpdatingAlarms = System.currentTimeMillis();
        // Alarms are refreshed only after the batch is applied, so the alarm queries see the
        // stored values.
        for (CabinReminder serverReminder : reminders) {
            updateTaskAlarmsById(context, serverReminder.getId());
        }

        showTiming(startUpdatingAlarms, "Updated all reminder alarms.");
        showTiming(startRetrievingReminders, "Completed sync of reminders.");
        return num;
    }

    /**
     * Synchronizes a page of data from the server into the app-local storage.
     *
     * @param context          Context for grabbing the data.
     * @param pageStartAt      The last updated at date for paging. This is a timestamp, sentinal
     *                         value of Long.MAX_VALUE or a UNIX epoch timestamp.
     * @param reminders        List to store reminders that need to be updated.
     * @param updateOperations List of ContentProviderOperations to batch store downloaded items.
     */
    protected void synchronizePage(Context context, long pageStartAt, List<CabinReminder> reminders, ArrayList<ContentProviderOperation> updateOperations) {
        long startRetrievingReminders = System.currentTimeMillis();
        // mLastUpdateDate limits the listing to changes since the last sync, while pageStartAt
        // moves the window back page by page.
        BasicApiResponse<List<CabinReminder>> apiResponse = new CabinTaskList(context, this.mLastUpdateDate).setPageStartDate(pageStartAt).sendRequest(CabinRequestFacade.getInstance());
        if (apiResponse == null || apiResponse.getResult() == null || apiResponse.getResult().isEmpty()) {
            Log.d(TAG, "No reminders retrieved from server");
        } else {
            showTiming(startRetrievingReminders, "Downloaded one page of reminders from server.");

            // we have reminders
            List<CabinReminder> page = apiResponse.getResult();
            // The page is added before sorting, so the order of reminders follows the server
            // order.
            reminders.addAll(page);

            // if there are more, recur with a new start at before the earliest one we just got.
            if (apiResponse.hasMore() && !page.isEmpty()) {
                // Sorting ascending puts the smallest updatedAt at index 0. For updatedAt values
                // 500, 300 and 400 the next page starts at 300.
                Collections.sort(page, new Comparator<CabinReminder>() {
                    @Override
                    public int compare(CabinReminder lhs, CabinReminder rhs) {
                        if (lhs.getUpdatedAt() < rhs.getUpdatedAt()) {
                            return -1;
                        } else {
                            return lhs.getUpdatedAt() > rhs.getUpdatedAt() ? 1 : 0;
                        }
                    }
                });

                // the next page starts at the earliest reminder of this page.
                long newPageStartAt = page.get(0).getUpdatedAt();
                Log.d(TAG, "There are additional pages, requesting reminders before " + newPageStartAt);
                // Each further page adds one level of recursion.
                synchronizePage(context, newPageStartAt, reminders, updateOperations);
            }
        }
    }

    /**
     * Outcome of comparing a server reminder with the stored row. DoesNotExist, ExistsButOlder and
     * MissingGroupId mean the server copy should be written.
     */
    public static enum ReminderConflict {
        Error,
        DoesNotExist,
        MissingGroupId,
        ExistsButOlder,
        ExistsAndNewer
    }

    /**
     * Does the reminder exist in app-local storage provided with the timestamp.
     * @param context The context holding the reminder.
     * @param reminderToCheck The reminder to see if it exists.
     * @return CabinRemindersSynchronizer.ReminderConflict enum with a value indicating if the given reminder
     * conflicts with data in storage in info can be stored. If it is older or does not exist, then it
     * can be considered to not be a conflict because it needs to be replaced/stored.
     */
    public static ReminderConflict hasReminder(Context context, CabinReminder reminderToCheck) {
        // A null argument yields Error, which callers skip because it matches neither the update
        // nor the insert case.
        if (context == null || reminderToCheck == null) return ReminderConflict.Error;
        return hasReminder(context, reminderToCheck.getId(), reminderToCheck.getUpdatedAt());
    }

    /**
     * Does the reminder exist in app-local storage provided with the timestamp.
     *
     * @param context   The context holding the reminder.
     * @param reminderId The ID of the task to check existance.
     * @param timestamp The timestamp of the task.
     * @return CabinRemindersSynchronizer.ReminderConflict enum with a value indicating if the
     * given reminder conflicts with data in storage in info can be stored.
     */
    public static ReminderConflict hasReminder(Context context, String reminderId, long timestamp) {
        if (context == null || TextUtils.isEmpty(reminderId)) return ReminderConflict.Error;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(CircusContentContract.Tasks.CONTENT_URI,
                            new String[]{"groupId", "updatedAt"},
                            "id = ?", new String[]{reminderId},
                            "_id ASC LIMIT 1");
            if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                return ReminderConflict.DoesNotExist;
            } else {
                // A missing updatedAt reads as 0, so any positive server timestamp counts as
                // newer.
                long updatedAt = CursorUtils.safeGetLong(cursor, "updatedAt", 0L);
                if (updatedAt < timestamp) {
                    return ReminderConflict.ExistsButOlder;
                } else if (updatedAt == timestamp) {
                    String groupId = CursorUtils.safeGetString(cursor, "groupId");
                    if (TextUtils.isEmpty(groupId))
                        return ReminderConflict.MissingGroupId;
                    else
                        return ReminderConflict.ExistsAndNewer;
                }

                // Reached only when the stored row is strictly newer than the given timestamp.
                return ReminderConflict.ExistsAndNewer;
            }
        } finally {
            CursorUtils.safeClose(cursor);
        }
    }


    /**
     * Updates/cancels all alarms associated with the correlation Id provided.
     *
     * @param context       Context to interact with the ContentProvider.
     * @param correlationId The correlation id of the task or tasks to add/remove alarms.
     */
    public static void updateTaskAlarmsByCorrelationId(Context context, String correlationId) {
        if (context != null) {
            // we have to restrict to the current user, because the alarm should not pop up
            // if there is another user's task that is in the database.
            String userId = CurrentUserHelper.getCurrentUserId(context);
            if (!TextUtils.isEmpty(userId)) {
                Cursor cursor = context.getContentResolver()
                        .query(CircusContentContract.Tasks.CONTENT_URI,
                                new String[]{
                                        "_id", "dueDate",
                                        "reminderInterval", "latitude",
                                        "longitude", "assignedTo",
                                        "isDeleted", "completedDate"
                                },
                                "correlationId = ? AND assignedTo = ?",
                                new String[]{correlationId, userId},
                                null
                        );
                // updateTaskAlarms closes this cursor.
                updateTaskAlarms(context, cursor);
            }
        }
    }

    /**
     * Updates/cancels all alarms associated with the task id provided.
     *
     * @param context       Context to interact with the ContentProvider.
     * @param taskId The ID of the task to set alarms. This may have a source ID (temporary)
     *                         or may be a server-side Id (permanent).
     */
    public static void updateTaskAlarmsById(Context context, String taskId) {
        if (context != null) {
            // we have to restrict to the current user, because the alarm should not pop up
            // if there is another user's task that is in the database.
            String userId = CurrentUserHelper.getCurrentUserId(context);
            if (!TextUtils.isEmpty(userId)) {
                Cursor cursor = context.getContentResolver()
                        .query(CircusContentContract.Tasks.CONTENT_URI,
                                new String[]{
                                        "_id", "dueDate",
                                        "reminderInterval", "latitude",
                                        "longitude", "assignedTo",
                                        "isDeleted", "completedDate"
                                },
                                "id = ? AND assignedTo = ?",
                                new String[]{taskId, userId},
                                null
                        );
                updateTaskAlarms(context, cursor);
            }
        }
    }

    /**
     * Updates alarms for the task contained in the cursor. The cursor should contain fields
     * for the proper due date, reminder offset, latitude and longitude of the location and the assigned user.
     *
     * @param context Context of the application.
     * @param cursor  Cursor containing the fields to manipulate alarms:
     *                _id, dueDate, reminderInterval, latitude, longitude, assignedTo,
     *                isDeleted and completedDate.
     */
    protected static void updateTaskAlarms(Context context, Cursor cursor) {
        if (context != null) {
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    long now = System.currentTimeMillis();

                    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                    // alarm epoch
                    long id = CursorUtils.safeGetLong(cursor, "_id", -1L);
                    long deadline = CursorUtils.safeGetLong(cursor, "dueDate", 0L);
                    long reminderInterval = CursorUtils.safeGetLong(cursor, "reminderInterval", 0L);
                    // The alarm fires reminderInterval before the due date. For example, a dueDate
                    // of 10,000 and an interval of 3,000 give 7,000.
                    deadline -= reminderInterval; // back the deadline when the alarm should fire.
                    boolean deleted = CursorUtils.safeGetIntBackedBoolean(cursor, "isDeleted", false);
                    long completedDate = CursorUtils.safeGetLong(cursor, "completedDate", 0L);

                    Uri taskUri = Uri.withAppendedPath(CircusContentContract.Tasks.CONTENT_URI, String.valueOf(id));
                    Intent intent = new Intent(context, TaskDueDateReceiver.class);
                    intent.setData(taskUri);
                    // The task URI set as intent data makes each task's PendingIntent distinct
                    // even though the request code is always 0. FLAG_CANCEL_CURRENT replaces any
                    // earlier one for the same task.
                    PendingIntent pending = PendingIntent.getBroadcast(
                            context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    // if the alarm is no longer valid, cancel it. If it is valid, then schedule it/update it.
                    if (deadline == 0L || deadline <= now || completedDate != 0L || deleted) {
                        Log.d(TAG, "Cancelling alarm for " + taskUri);
                        manager.cancel(pending);
                    } else {
                        Log.d(TAG, "Scheduling alarm for task " + taskUri + " with deadline=" + deadline + " (" + (deadline - System.currentTimeMillis()) + "ms in the future)");
                        // RTC_WAKEUP takes a wall-clock time in milliseconds and wakes the device
                        // to deliver.
                        manager.set(AlarmManager.RTC_WAKEUP, deadline, pending);
                    }

                    // now looking at locations with alerts
                    double latitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "latitude"));
                    double longitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "longitude"));

                    taskUri = Uri.withAppendedPath(CircusContentContract.Tasks.CONTENT_URI, String.valueOf(id));
                    intent = new Intent(context, TaskDueDateReceiver.class);
                    intent.setData(taskUri);
                    // The alarm above holds this same PendingIntent, so it is updated, not cancelled.
                    pending = PendingIntent.getBroadcast(
                            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Task.NO_LOCATION marks a task with no place, so any proximity alert for it
                    // is removed.
                    if (latitude == Task.NO_LOCATION || longitude == Task.NO_LOCATION || completedDate != 0L || deleted) {
                        try {
                            locationManager.removeProximityAlert(pending);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception removing proximity alert: ", e);
                        }
                    } else {
                        try {
                            // The alert uses a radius of 50 metres, and an expiration of -1 means
                            // it never expires.
                            locationManager.addProximityAlert(latitude, longitude, 50.0F, -1L, pending);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception adding proximity alert: ", e);
                        }
                    }
                }
            } finally {
                // The cursor is closed here even when a row cannot be processed.
                CursorUtils.safeClose(cursor);
            }
        }
    }
}
