/*
 * Runs task writes requested through intents, one intent at a time on the IntentService worker
 * thread: marking a task done or undone, soft-deleting by id or by correlation group, editing only
 * the text, and adding or editing tasks with assignees, location, media and recurrence.
 * onHandleIntent loads the current user and dispatches on the action. Each handler writes to the
 * Tasks content provider, refreshes alarms through CabinRemindersSynchronizer and, only when rows
 * changed, sets the shared mSyncAction field. After the handler returns, a non-null mSyncAction
 * triggers manual syncs of tasks and users for the current user's account and starts the task sync
 * of AutoSyncReplacementService. A static helper applies server reminders to the same table unless
 * the local row is newer.
 */
package com.brarano.cabin.tasks;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.model.LocationInfo;
import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.TaskAssigneeData;
import com.brarano.api.v1.model.TaskRecurrenceData;
import com.brarano.api.v1.model.impl.TaskAssigneeDataImpl;
import com.brarano.api.v1.model.impl.TaskRecurrenceDataImpl;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.CabinReminderImpl;
import com.brarano.api.v2.model.impl.EmptyUser;
import com.brarano.cabin.FileUploadService;
import com.brarano.cabin.R;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.AutoSyncReplacementService;
import com.brarano.cabin.sync.CabinRemindersSynchronizer;
import com.brarano.cabin.sync.CircusSyncAdapter;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.tasks.RemindersHelper.RecurrenceInstanceData;
import com.brarano.cabin.users.BlockingUserHelper;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * mCurrentUser is reloaded at the start of each intent, and mSyncAction is read once the handler
 * for that intent has returned.
 */
public class PostTaskService extends IntentService {

    private static final String TAG = PostTaskService.class.getSimpleName();

    /**
     * Sentinel for firstInstance meaning no instance is skipped. The write loop skips an instance
     * only when firstInstance is greater than its number, so -1 keeps every instance numbered -1
     * or higher, while 0 (from the skip flag) or a real instance number starts skipping.
     */
    protected static final int DO_NOT_SKIP_INSTANCES = -1;

    /**
     * Intent extra keys. EXTRA_MEDIA_URL holds a Uri parcelable, EXTRA_ASSIGNEES a string array,
     * EXTRA_DEADLINE and EXTRA_REMINDER_POPUP longs, the latitude and longitude doubles,
     * EXTRA_RECURRENCE_DATA a JSON string parsed by TaskRecurrenceDataImpl, and
     * EXTRA_RECURRENCE_INSTANCE_NUMBER an int. The reset, apply-to-all, skip and recreate keys are
     * read as booleans, and EXTRA_REMOVE_RECURRENCE is only checked for presence.
     */
    public static final String EXTRA_ID = "ExtraId", EXTRA_PARENT_ID = "ExtraParentId",
            EXTRA_CONTENT = "ExtraContent", EXTRA_GROUP_ID = "ExtraGroupId", EXTRA_PARENT_LIST_ID = "ExtraParentListId",
            EXTRA_MEDIA_URL = "ExtraMediaUrl", EXTRA_MEDIA_FILE_NAME = "ExtraMediaFileName", EXTRA_MEDIA_TYPE = "ExtraMediaType",
            EXTRA_DEADLINE="ExtraDeadline", EXTRA_REMINDER_POPUP="ExtraReminderPopup", EXTRA_SORT_ORDER="ExtraSortOrder",
            EXTRA_PRIORITY="ExtraPriority", EXTRA_ASSIGNEES = "ExtraAssignees", EXTRA_CORRELATION_ID = "ExtraCorrelationId",
            EXTRA_LATITUDE="ExtraLatitude", EXTRA_LONGITUDE="ExtraLongitude", EXTRA_LOCATION_NAME = "ExtraLocationName",
            EXTRA_RESET_LOCATION = "ExtraResetLocation",
            EXTRA_TASK_CREATOR = "ExtraAuthor", EXTRA_DO_NOT_CREATE_CARD = "ExtraDoNotCreateCard",
            EXTRA_RECURRENCE_DATA = "ExtraRecurrenceData", EXTRA_REMOVE_RECURRENCE = "ExtraRemoveRecurrence",
            EXTRA_APPLY_TO_ALL_RECURRENCE_INSTANCES = "ExtraApplyToAllRecurrenceInstances",
            EXTRA_SKIP_RECURRENCE_INSTANCES = "ExtraSkipRecurrenceInstances", EXTRA_RECREATE_RECURRENCE = "ExtraRecreateRecurrence",
            EXTRA_RECURRENCE_INSTANCE_NUMBER = "ExtraRecurrenceInstanceNumber"
            ;

    /**
     * Actions matched in onHandleIntent. ACTION_ADD_TASK, ACTION_EDIT_TASK and any other or
     * missing action all reach handleAddEdit, which tells an add from an edit by whether EXTRA_ID
     * is set.
     */
    public static final String ACTION_ADD_TASK = "com.lanrodex.circus.task.add",
            ACTION_EDIT_TASK = "com.lanrodex.circus.task.edit",
            ACTION_COMPLETE_TASK = "com.lanrodex.circus.task.complete",
            ACTION_MARK_UNDONE_TASK = "com.lanrodex.circus.task.undone",
            ACTION_DELETE_TASK = "com.lanrodex.circus.task.delete",
            ACTION_INPLACE_EDIT_TASK_TEXT = "com.lanrodex.circus.task.edit.textOnly";

    /**
     * Sync to request after the current intent is handled. Handlers set it only after a write
     * changed rows, and null means no sync is requested.
     */
    protected SynchronizeAction mSyncAction = null;
    /**
     * Used by handleAddEdit as the fallback creator and as lastEditedBy on updates, and by the
     * award check after a completion.
     */
    protected CabinUser mCurrentUser;

    public PostTaskService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing, including no sync request.
        if (intent != null) {
            mCurrentUser = BlockingUserHelper.getUser(this, CurrentUserHelper.getCurrentUserId(this));

            if(ACTION_COMPLETE_TASK.equals(intent.getAction())) {
                handleCompletedTask(intent);
            } else if (ACTION_MARK_UNDONE_TASK.equals(intent.getAction())) {
                String id = intent.getStringExtra(EXTRA_ID);
                if (TextUtils.isEmpty(id)) {
                    return;
                }

                // completedDate 0 is what handleCompletedTask's check (completedDate > 0) treats
                // as open, so the task can be completed again later. completedBy is cleared to an
                // empty string.
                ContentValues contentValues = new ContentValues();
                contentValues.put("updatedAt", System.currentTimeMillis());
                contentValues.put("completedDate", 0L);
                contentValues.put("completedBy", new String());

                // The dirty flag lets the PUSH_DIRTY sync set below find this row.
                contentValues.put("isDirty", 1);
                int rowsUpdated = getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, contentValues, "id = ?", new String[]{id});
                if (rowsUpdated > 0) {
                    Log.d(TAG, "Reminder with id has been reopened: "+id);
                    // Alarms are refreshed and a push requested only when the update matched a
                    // row. An unknown id leaves mSyncAction untouched.
                    CabinRemindersSynchronizer.updateTaskAlarmsById(this, id);
                    mSyncAction = SynchronizeAction.PUSH_DIRTY;
                }
            } else if (ACTION_DELETE_TASK.equals(intent.getAction())) {
                handleDeleteTask(intent);
            } else if (ACTION_INPLACE_EDIT_TASK_TEXT.equals(intent.getAction())) {
                handleEditTaskText(intent);
            }
            else {
                handleAddEdit(intent);
            }
            // Runs after whichever handler set mSyncAction. It is a manual sync on the account
            // named by the current user's email, and the action name is passed under
            // CircusSyncAdapter.EXTRA_SYNC_ACTION.
            if (mSyncAction != null) {
                Bundle syncBundle = new Bundle();
                syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                syncBundle.putString(CircusSyncAdapter.EXTRA_SYNC_ACTION, mSyncAction.toString());
                Account account = new Account(mCurrentUser.getEmail(), getString(R.string.account_type));
                ContentResolver.requestSync(account, getString(R.string.no_op_content_provider), syncBundle);
                // also trigger the task sync of the auto-sync replacement service
                Intent autoSyncIntent = new Intent(this, AutoSyncReplacementService.class);
                autoSyncIntent.setAction("com.brarano.cabin.sync.SyncTasks");
                startService(autoSyncIntent);

                // Also sync with users.
                Bundle userSyncBundle = new Bundle();
                // The users provider gets its own manual sync and always asks for ALL_NEW,
                // whatever the task action was.
                userSyncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                userSyncBundle.putString(CircusSyncAdapter.EXTRA_SYNC_ACTION, SynchronizeAction.ALL_NEW.toString());
                ContentResolver.requestSync(account, getString(R.string.no_op_users_provider), userSyncBundle);
            }
        }
    }

    /**
     * Soft-deletes tasks. Rows are kept with isDeleted set and marked dirty, so a sync can pass
     * the deletion on. A non-empty id takes precedence. Only when it is empty are all rows sharing
     * the correlation id deleted, such as the per-assignee or per-instance rows of one request.
     * With neither value, nothing is written.
     */
    protected void handleDeleteTask(Intent intent) {
        String id = intent.getStringExtra(EXTRA_ID);
        String correlationId = intent.getStringExtra(EXTRA_CORRELATION_ID);

        if (TextUtils.isEmpty(id) && TextUtils.isEmpty(correlationId)) {
            return;
        }

        int rowsUpdated = 0;
        boolean refreshTaskAlarms = false;
        ContentValues contentValues = new ContentValues();
        contentValues.put("isDeleted", 1);
        contentValues.put("isDirty", 1);
        contentValues.put("updatedAt", System.currentTimeMillis());

        Cursor cursor = null;
        try {
            if (!TextUtils.isEmpty(id)) {
                rowsUpdated = getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, contentValues, "id = ?", new String[]{id});
                refreshTaskAlarms = (rowsUpdated > 0);
            } else if (!TextUtils.isEmpty(correlationId)) {
                rowsUpdated = getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, contentValues, "correlationId = ?", new String[]{correlationId});
                Log.d(TAG, rowsUpdated + " reminders deleted with correlation " + correlationId);
                refreshTaskAlarms = (rowsUpdated > 0);

            }
        } finally {
            CursorUtils.safeClose(cursor);
        }

        // Alarms are refreshed by the same key that the update used. PUSH_DELETIONS is requested
        // only if at least one row matched.
        if (refreshTaskAlarms) {

            if (!TextUtils.isEmpty(id)) {
                CabinRemindersSynchronizer.updateTaskAlarmsById(this, id);

            } else if (!TextUtils.isEmpty(correlationId)) {
                CabinRemindersSynchronizer.updateTaskAlarmsByCorrelationId(this, correlationId);
            }
            mSyncAction = SynchronizeAction.PUSH_DELETIONS;
        }

    }

    /**
     * Marks a task done by the current user. Nothing is written and no sync is requested when the
     * id or current user id is empty, or when the stored row already has a completedDate above 0.
     */
    protected void handleCompletedTask(Intent intent) {
        String id = intent.getStringExtra(EXTRA_ID);
        if(!TextUtils.isEmpty(id)) {
            String currentUserId = CurrentUserHelper.getCurrentUserId(this);
            if (!TextUtils.isEmpty(currentUserId)) {

                Cursor cursor = null;
                try {
                    // The query only checks for existence: any matching row means the task is
                    // already completed.
                    cursor = getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI, null, "id = ? AND completedDate > 0", new String[]{id}, "id DESC LIMIT 1");
                    if (cursor != null && cursor.getCount() > 0)  {
                        Log.i(TAG, "Not completing task as it has already been completed.");
                        return;
                    }
                } finally {
                    CursorUtils.safeClose(cursor);
                }

                // One epoch is used for both updatedAt and completedDate, so both record the same
                // moment.
                long epoch = System.currentTimeMillis();
                ContentValues contentValues = new ContentValues();
                contentValues.put("updatedAt", epoch);
                contentValues.put("completedDate", epoch);
                contentValues.put("completedBy", currentUserId);
                contentValues.put("isDirty", 1);

                int rowsUpdated = getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, contentValues, "id = ?", new String[]{id});
                if (rowsUpdated > 0) {
                    CabinRemindersSynchronizer.updateTaskAlarmsById(this, id);
                    mSyncAction = SynchronizeAction.PUSH_DIRTY;

                    if (mCurrentUser != null) {
                        // if exactly five tasks are completed, show the award activity
                        cursor = null;
                        try {
                            // The query is capped at six rows so the count can tell exactly five
                            // from more. With 5 non-deleted completions the count is 5 and the
                            // award opens. After a sixth completion the count is 6, none of the
                            // branches match, and nothing is shown or logged.
                            cursor = getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI,
                                    new String[]{"id"},
                                    "completedBy = ? AND isDeleted = ? ",
                                    new String[]{mCurrentUser.getId(),String.valueOf(0)}, "id LIMIT 6");
                            if (cursor != null && cursor.getCount() == 5) {
                                Intent showAwardIntent = new Intent(this, Show5CompletedRemindersActivity.class);
                                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity
                                // from a service context, which has no activity task of its own.
                                showAwardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                this.startActivity(showAwardIntent);
                            } else if (cursor == null || cursor.getCount() == 0) {
                                Log.d(TAG,"No tasks completed.");
                            } else if(cursor.getCount() < 5) {
                                Log.d(TAG,cursor.getCount()+ " tasks completed.");
                            }
                        } finally {
                            CursorUtils.safeClose(cursor);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces only a task's text. It reads the row into an EditableCabinReminder, swaps the text
     * and writes every column back. It returns without writing when either extra is missing or
     * empty, the row is not found, or the trimmed text equals the stored text. For example, a
     * stored "Milk" and an incoming " Milk " need no update.
     */
    protected void handleEditTaskText(Intent intent) {
        if(intent == null || !intent.hasExtra(EXTRA_ID) || !intent.hasExtra(EXTRA_CONTENT)) {
            Log.d(TAG,"Could not update task as content or id not provided.");
            return;
        }

        String id = intent.getStringExtra(EXTRA_ID);
        String content = intent.getStringExtra(EXTRA_CONTENT);

        if(TextUtils.isEmpty(id) || TextUtils.isEmpty(content)) {
            Log.d(TAG,"Could not update task as content or id is empty.");
            return;
        } else {
            // Trimming happens before the comparison, so whitespace-only differences do not count
            // as changes.
            content = content.trim();
        }

        Cursor cursor = null;
        EditableCabinReminder savedReminder;
        try {
            cursor = getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI, null, "id = ? ",
                    new String[]{id}, "id DESC LIMIT 1");
            // Only one row is read, limited to one by the query's sort clause.
            if(cursor != null && cursor.getCount() >= 1 && cursor.moveToFirst()) {
                savedReminder = new EditableCabinReminder(cursor);
                if (savedReminder.getText().equals(content)) {
                    Log.d(TAG, "Not updating task as content is identical.");
                    return;
                }
                savedReminder.setText(content);
            }
            else {
                Log.d(TAG, "Could not update task as task with id was not found: "+id);
                return;
            }
        } finally {
            CursorUtils.safeClose(cursor);
        }

        // All of the reminder's values are written back, so the other columns keep the values read
        // from the row.
        // Marked dirty like the other edits, so the PUSH_DIRTY sync below finds the row.
        ContentValues values = savedReminder.getContentValues();
        values.put("isDirty", 1);
        values.put("updatedAt", System.currentTimeMillis());
        // The update is keyed by the id read back from the row. A sync is requested only if that
        // row still matched.
        int rowsUpdated = getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, values, "id = ?", new String[]{savedReminder.getId()});
        if(rowsUpdated > 0) {
            mSyncAction = SynchronizeAction.PUSH_DIRTY;
        }
    }

    /**
     * Builds one batch of provider operations from the intent and applies it at once. Without an
     * id each row is inserted under a fresh temporary id; with one, the row is updated. One row is
     * written per assignee and, for recurring tasks, per recurrence instance, all sharing the
     * correlation id. When a schedule is recreated, old rows are marked deleted inside the same
     * batch. When recurrence is removed, the other rows are deleted by a direct update first.
     */
    protected void handleAddEdit(Intent intent) {
        String parentId = intent.getStringExtra(EXTRA_PARENT_ID);
        String authorId = intent.getStringExtra(EXTRA_TASK_CREATOR);
        // If the author id does not resolve to a real user, the current user becomes the creator.
        // If neither is a real user, the request is dropped.
        CabinUser creator = BlockingUserHelper.getUser(this,authorId);
        if (creator instanceof EmptyUser) {
            if (mCurrentUser instanceof EmptyUser) {
                Log.w(TAG,"Cannot add/edit task as there is no current user.");
                return;
            } else {
                creator = mCurrentUser;
            }
        }
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String groupId = intent.getStringExtra(EXTRA_GROUP_ID);
        String parentListId = intent.getStringExtra(EXTRA_PARENT_LIST_ID);
        Uri mediaUrl = intent.getParcelableExtra(EXTRA_MEDIA_URL);
        String mediaTypeString = intent.getStringExtra(EXTRA_MEDIA_TYPE);

        // Media type defaults to PHOTO. A non-empty string must name a MediaType constant, because
        // Enum.valueOf throws IllegalArgumentException otherwise.
        MediaType mediaType = MediaType.PHOTO;
        if (mediaTypeString != null && !mediaTypeString.isEmpty()) {
            mediaType = MediaType.valueOf(mediaTypeString);
        }

        long deadline = intent.getLongExtra(EXTRA_DEADLINE, 0);
        long remindPopup = intent.getLongExtra(EXTRA_REMINDER_POPUP, 0);
        String [] assignedTo = intent.getStringArrayExtra(EXTRA_ASSIGNEES);

        // With no assignees given, the task goes to its creator. This leaves assignedTo with at
        // least one entry below, which the queries on assignedTo[0] rely on.
        if(assignedTo == null || assignedTo.length == 0) {
            assignedTo = new String[]{creator.getId()};
        }

        String id = intent.getStringExtra(EXTRA_ID);
        // Throwing here ends the intent before any write or sync.
        if(!TextUtils.isEmpty(id) && (assignedTo != null && assignedTo.length > 1)) {
            // an existing task can have only one assignee
            throw new RuntimeException("Invalid input: Too many assignees for existing task");
        }

        TaskRecurrenceData recurrenceData;

        boolean recurring = intent.hasExtra(EXTRA_RECURRENCE_DATA);
        boolean hasOtherRowChanges = false;

        String correlationId;

        if(intent.hasExtra(EXTRA_CORRELATION_ID)) {
            correlationId = intent.getStringExtra(EXTRA_CORRELATION_ID);
        } else {
            correlationId = null;
        }

        TaskAssigneeData assigneesData = null;
        // One correlation id links all rows of this request. A new one is generated only when none
        // was passed and several rows will be written, either for several assignees or for
        // recurrence. For example, a new task for users A and B gets one fresh UUID stored on both
        // rows.
        if(TextUtils.isEmpty(correlationId) && (assignedTo.length > 1 || recurring) ) {
            //create correlation identifier
            correlationId = UUID.randomUUID().toString();
        }
        // assigneesData lists every assignee and is stored on each per-assignee row. With a single
        // assignee it stays null and the column is cleared.
        if(assignedTo.length > 1) {
            assigneesData = new TaskAssigneeDataImpl();
            for (String assignedToUser: assignedTo) {
                assigneesData.addAssignee(assignedToUser, false, false);
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Each entry gives one pass of the write loop. Entries of the RecurrenceInstanceEditData
        // subclass also carry the id of the existing row to update.
        List<RecurrenceInstanceData> recurranceIterator = new ArrayList<RemindersHelper.RecurrenceInstanceData>();

        // Stays DO_NOT_SKIP_INSTANCES unless a recreated schedule asks for instances to be
        // skipped.
        int firstInstance = DO_NOT_SKIP_INSTANCES;
        recurrenceData = null;

        if (recurring) {
            String recurrenceJson = intent.getStringExtra(EXTRA_RECURRENCE_DATA);
            recurrenceData = new TaskRecurrenceDataImpl(recurrenceJson);

            boolean newRecurrenceCreated = intent.getBooleanExtra(EXTRA_RECREATE_RECURRENCE, false);
            boolean applyAllInstances = intent.getBooleanExtra(EXTRA_APPLY_TO_ALL_RECURRENCE_INSTANCES, false);

            // A recreated schedule is expanded from the deadline. It is bounded by the end date,
            // or by the number of times when the end date is 0.
            if (newRecurrenceCreated) {
                if (recurrenceData.getEndDate() != 0) {
                    recurranceIterator = RemindersHelper.buildRecurringScheduleInstances(deadline, recurrenceData.getSchedule(), recurrenceData.getEndDate());
                    Log.d(TAG,"Creating "+recurranceIterator.size()+" instances with end date of "+DateUtils.getDateAsInternalString(DateUtils.getCalendar(recurrenceData.getEndDate())));
                } else {
                    recurranceIterator = RemindersHelper.buildRecurringScheduleInstances(deadline, recurrenceData.getSchedule(), recurrenceData.getNumberOfTimes());
                    Log.d(TAG,"Creating "+recurranceIterator.size()+" instances with end date of "+DateUtils.getDateAsInternalString(recurranceIterator.get(recurranceIterator.size() - 1).startDate));
                }

                // The skip extra sets firstInstance to 0 only when true. That 0 is later replaced
                // by the instance number of an existing future row, if one is found.
                if (intent.hasExtra(EXTRA_SKIP_RECURRENCE_INSTANCES)) {
                    int instanceNumber = DO_NOT_SKIP_INSTANCES;
                    if (intent.getBooleanExtra(EXTRA_SKIP_RECURRENCE_INSTANCES, false)) {
                        instanceNumber = 0;
                    }

                    if (instanceNumber == 0) {
                        firstInstance = instanceNumber;
                        Log.d(TAG,"Flag set where instances may be skipped when recurrence schedule is recreated.");
                    }
                }

                if (!TextUtils.isEmpty(id)) {
                    // Existing task: its previous instances are deleted before the schedule is recreated.
                    Cursor cursor = null;
                    try {

                        if (!TextUtils.isEmpty(correlationId)) {
                            //other assignees are not affected
                            cursor = getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI,
                                    new String[]{"id", "dueDate", "recurrenceData"},
                                    "correlationId = ? AND assignedTo = ? ",
                                    new String[]{correlationId,assignedTo[0]}, null);
                        }

                        // Without a correlation id or without matching rows, the fallback cursor
                        // holds just the given id, so only that task is deleted. It has no dueDate
                        // or recurrenceData column.
                        if (cursor == null || !cursor.moveToFirst()) {
                            // use the existing taskId only.
                            cursor = new MatrixCursor(new String[]{"id"});
                            ((MatrixCursor) cursor).addRow(new Object[]{id});
                            cursor.moveToFirst();
                        }

                        Log.d(TAG,"Found "+cursor.getCount()+" old tasks to remove before updating with new recurrence schedule.");

                        //delete old recurrence reminders
                        long now = System.currentTimeMillis();
                        // do/while is used because the cursor is already on its first row.
                        do {
                            String taskId = CursorUtils.safeGetString(cursor, "id");
                            long taskDueDate = CursorUtils.safeGetLong(cursor, "dueDate", 0);
                            String taskRecurrenceData = CursorUtils.safeGetString(cursor, "recurrenceData");

                            // Only the first row in cursor order that is still due and has
                            // recurrence data sets firstInstance, since afterwards it is no longer
                            // 0. For example, if that row is instance 3, recreated instances 1 and
                            // 2 are skipped and not written.
                            if (taskDueDate > now && !TextUtils.isEmpty(taskRecurrenceData) && (firstInstance == 0)) {
                                firstInstance = new TaskRecurrenceDataImpl(taskRecurrenceData).getInstanceNumber();
                                Log.d(TAG,"First instance set to "+firstInstance+" based on existing to-do with due date "+taskDueDate);
                            }

                            ContentValues deleteValues = new ContentValues();
                            deleteValues.put("isDeleted", 1);
                            // The delete is queued in the batch rather than applied now, so old
                            // rows are marked deleted together with the new instances' inserts.
                            // hasOtherRowChanges later selects the ALL_NEW sync.
                            operations.add(ContentProviderOperation.newUpdate(CircusContentContract.Tasks.CONTENT_URI)
                                    .withSelection("id = ?", new String[]{taskId})
                                    .withValues(deleteValues)
                                    .build());
                            hasOtherRowChanges = true;

                        } while(cursor.moveToNext());
                    } finally {
                        CursorUtils.safeClose(cursor);
                    }

                    //the new instances are inserted
                    id = null;
                }
            } else if (applyAllInstances && !TextUtils.isEmpty(correlationId)){
                // Applying an edit to every instance targets each existing row of this correlation
                // id and first assignee, ordered by due date. recurring stays true, so the write
                // loop passes over all of them.
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI,
                            new String[]{"id", "dueDate", "recurrenceData"},
                            "correlationId = ? AND assignedTo = ? ",
                            new String[]{correlationId,assignedTo[0]},
                            "dueDate ASC");
                    if (cursor != null && cursor.moveToFirst()) {
                        Log.d(TAG,"Found "+cursor.getCount()+" existing tasks to apply edits to.");
                        do {
                            String taskId = CursorUtils.safeGetString(cursor, "id");
                            long taskDueDate = CursorUtils.safeGetLong(cursor, "dueDate", 0);
                            String taskRecurrenceData = CursorUtils.safeGetString(cursor, "recurrenceData");

                            // Instance number from the row's recurrence data when it has any;
                            // otherwise this fixed value is kept.
                            int taskInstanceNumber = 53;
                            if (!TextUtils.isEmpty(taskRecurrenceData)) {
                                taskInstanceNumber = new TaskRecurrenceDataImpl(taskRecurrenceData).getInstanceNumber();
                            }

                            // Each row keeps its own due date as the start date. The write loop
                            // stores that start date as dueDate whenever recurrenceData is set, so
                            // the intent's deadline does not move these rows.
                            RecurrenceInstanceEditData recurrenceInstanceEditData = new RecurrenceInstanceEditData(
                                    taskId, taskInstanceNumber, DateUtils.getCalendar(taskDueDate));
                            recurranceIterator.add(recurrenceInstanceEditData);
                        } while(cursor.moveToNext());
                    }

                } finally {
                    CursorUtils.safeClose(cursor);
                }



            } else {
                //only changing one instance

                RecurrenceInstanceEditData recurrenceInstanceEditData = new RecurrenceInstanceEditData(
                        id, recurrenceData.getInstanceNumber(), DateUtils.getCalendar(deadline));
                // The instance number from the recurrence JSON is replaced by the intent's value,
                // defaulting to DO_NOT_SKIP_INSTANCES. Because firstInstance is also at that
                // value, the entry is not skipped.
                recurrenceInstanceEditData.instanceNumber = intent.getIntExtra(EXTRA_RECURRENCE_INSTANCE_NUMBER,DO_NOT_SKIP_INSTANCES);
                recurranceIterator.add(recurrenceInstanceEditData);
                // Clearing recurring makes the write loop stop after this single entry.
                recurring = false;
            }
        } else if (intent.hasExtra(EXTRA_REMOVE_RECURRENCE) && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(correlationId)) {

            // Removing recurrence keeps the passed-in row and marks the others of the same
            // correlation id and first assignee deleted right away, outside the batch. The kept
            // row is then written with null recurrenceData.
            ContentValues deleteValues = new ContentValues();
            deleteValues.put("isDeleted", 1);

            //update other rows, not the passed-in row
            int rowsUpdated = getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI,
                    deleteValues,
                    "id != ? AND " +
                            "correlationId = ? AND " +
                            "assignedTo = ? ",
                    new String[]{id, correlationId, assignedTo[0]});
            Log.d(TAG,"Deleted "+rowsUpdated+" other to-dos in the sequence.");
            hasOtherRowChanges = (rowsUpdated > 0);
            recurrenceData = null;
            // The null start date is never read, because recurrenceData is null and dueDate stays
            // the deadline.
            recurranceIterator.add(new RecurrenceInstanceData(1, null));
            Log.d(TAG,"Editing remaining (formerly recurring) to-do into a single recurrence sequence");
        } else {
            // A plain add or edit gives one entry, and the loop breaks after it since recurring is
            // false.
            recurranceIterator.add(new RecurrenceInstanceData(1, null));
            Log.d(TAG,"Mapping to-do into a single recurrence sequence");
        }

        // One timestamp is shared by updatedAt on every updated row of this batch.
        long now = System.currentTimeMillis();


        // A set, so a row id collected more than once still gets a single alarm refresh.
        Set<String> taskIdAlarms = new HashSet<String>();

        for (RecurrenceInstanceData recurrenceInstance : recurranceIterator) {
            // For example, with firstInstance 3 and instances 1 to 5, instances 1 and 2 are
            // skipped and 3 to 5 are written.
            if (firstInstance > recurrenceInstance.instanceNumber) {
                Log.d(TAG,"Skipping instance "+recurrenceInstance.instanceNumber+" as first desired instance is "+firstInstance);
                continue;
            }

            // Edit entries switch the target to their own task id, so each existing row is updated
            // in turn.
            if(recurrenceInstance instanceof RecurrenceInstanceEditData) {
                id = ((RecurrenceInstanceEditData)recurrenceInstance).taskId;
            }

            for (String assignedToUserId : assignedTo) {

                //if id is explicitly passed in and not replacing a recurrence, use it
                String rowId = id;
                boolean isEdit = true;
                // Without an id the row is inserted under a temporary id built from a random UUID,
                // so each assignee and each instance gets its own id.
                if (TextUtils.isEmpty(rowId)) {
                    rowId = "tempTask" + UUID.randomUUID().toString();
                    isEdit = false;
                }

                ContentValues values = new ContentValues();
                values.put("id", rowId);
                values.put("parent", parentId);
                values.put("author", creator.getId());
                // Text is trimmed before storing. A null content stays null.
                values.put("textContent", (content != null ? content.trim() : content));
                if(!TextUtils.isEmpty(groupId)) {
                    values.put("groupId", groupId);
                }

                values.put("dueDate", deadline);
                values.put("reminderInterval", remindPopup);
                values.put("parentList", parentListId);

                boolean hasLocation = false;
                // Location is stored only when a name is given and the coordinates pass
                // LocationUtils.isValidLatLong. Otherwise both coordinates are set to
                // NO_LOCATION_VALUE and locationInfo is cleared, which removes any location from
                // an edited row.
                double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, BaseRoutes.NO_LOCATION_VALUE);
                double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, BaseRoutes.NO_LOCATION_VALUE);
                boolean resetLocation = intent.getBooleanExtra(EXTRA_RESET_LOCATION, false);

                String locationName = intent.getStringExtra(EXTRA_LOCATION_NAME);

                if(!TextUtils.isEmpty(locationName) && LocationUtils.isValidLatLong(latitude,longitude)) {
                    values.put("latitude", String.valueOf(latitude));
                    values.put("longitude", String.valueOf(longitude));
                    values.put("ResetLocation", (resetLocation ? 1 : 0));

                    // Only the label is set on the LocationInfo, and it is stored as a JSON
                    // string.
                    LocationInfo locationInfo = new LocationInfo((String)null);
                    locationInfo.setLabel(locationName);
                    values.put("locationInfo", locationInfo.getAsJSON().toString());
                    hasLocation = true;
                } else {
                    values.put("latitude", String.valueOf(BaseRoutes.NO_LOCATION_VALUE));
                    values.put("longitude", String.valueOf(BaseRoutes.NO_LOCATION_VALUE));
                    values.put("locationInfo", (String) null);
                }

                if (hasLocation || deadline != 0) {
                    // Refresh task alarms if anything changes on the alarm conditions
                    taskIdAlarms.add(rowId);
                }

                // FileUploadService may map the media to another Uri. When it does, the entry for
                // the new Uri is deleted from its table and the new Uri is stored.
                if (mediaUrl != null) {
                    String fileName = intent.getStringExtra(EXTRA_MEDIA_FILE_NAME);
                    Uri mediaValue = FileUploadService.getUpdatedUri(this, mediaUrl, fileName);
                    if (!mediaValue.equals(mediaUrl)) {
                        FileUploadService.deleteEntryFromTable(this, mediaValue.toString());
                    }
                    values.put("mediaDescriptor", mediaValue.toString());
                    values.put("type", mediaType.toString());
                } else {
                    // Without media, the descriptor and type are cleared, so an edit that passes
                    // no media removes existing media.
                    values.put("mediaDescriptor", (String) null);
                    values.put("type", (String) null);
                }

                values.put("assignedTo", assignedToUserId);
                // A null correlation id is written explicitly, clearing any stored value on edits.
                if(correlationId != null) {
                    values.put("correlationId", correlationId);
                } else {
                    values.put("correlationId",(String)null);
                }

                if(assigneesData != null) {
                    values.put("assigneesData", assigneesData.getAsJsonString());
                } else {
                    values.put("assigneesData", (String) null);
                }
                if(recurrenceData != null) {
                    // The same recurrenceData object is reused for every instance, so its repeat
                    // instance must be set before each serialization. That way each row stores
                    // JSON with its own instance number.
                    recurrenceData.setRepeatInstance(recurrenceInstance.instanceNumber);
                    values.put("recurrenceData", recurrenceData.getAsJsonString());

                    // use the start date of the instance as the dueDate of the actual task instance.
                    values.put("dueDate", recurrenceInstance.startDate.getTimeInMillis());
                } else {
                    values.put("recurrenceData", (String)null);
                }


                // lastEditedBy is written only for updates.
                if (isEdit) {
                    values.put("lastEditedBy", mCurrentUser.getId());
                }
                // Every written row is set not deleted, visible and dirty, so the following sync
                // pushes it.
                values.put("isDeleted", 0);
                values.put("isVisible", 1);
                values.put("isDirty", 1);

                // Updates match the row by id and keep its createdAt. Inserts stamp both createdAt
                // and updatedAt.
                if (isEdit) {
                    values.put("updatedAt", now);
                    operations.add(ContentProviderOperation.newUpdate(CircusContentContract.Tasks.CONTENT_URI)
                            .withSelection("id = ?", new String[]{rowId})
                            .withValues(values)
                            .build());
                } else {
                    values.put("createdAt", System.currentTimeMillis());
                    values.put("updatedAt", System.currentTimeMillis());
                    operations.add(ContentProviderOperation.newInsert(CircusContentContract.Tasks.CONTENT_URI).
                            withValues(values).
                            build());
                }
            }
            // Non-recurring requests write only the first list entry.
            if (!recurring) {
                break;
            } else {
                Log.d(TAG, "Finished setting up recurrence #" + recurrenceInstance.instanceNumber);
            }
        }

        if(operations.size() > 0) {
            ContentProviderResult[] results;
            Log.d(TAG, "Executing " + operations.size() + " operations");
            try {
                // All operations go through applyBatch on the provider authority. If it throws,
                // the error is logged and mSyncAction stays as it was, so no sync is requested for
                // this batch.
                results = getContentResolver().applyBatch("com.brarano.cabin.content", operations);
                int failedCount = 0;
                for(int i=0;i<results.length;i++) {
                    ContentProviderResult result = results[i];
                    // A result counts as failed when it has no inserted Uri and no updated row. A
                    // sync is requested if at least one operation succeeded: ALL_NEW when other
                    // rows were deleted in this request, PUSH_DIRTY otherwise. For example, 3
                    // results with 1 failure still request a sync.
                    if(result.uri == null && result.count <= 0) {
                        failedCount++;
                    }
                }
                if(results.length != failedCount) {
                    mSyncAction = hasOtherRowChanges? SynchronizeAction.ALL_NEW : SynchronizeAction.PUSH_DIRTY;
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not apply batch operation.", e);
            }
        }


        // Alarms are refreshed after the batch for each collected row id, whether the batch
        // succeeded or not.
        for (String taskIdToProcessAlarms : taskIdAlarms) {
            CabinRemindersSynchronizer.updateTaskAlarmsById(this, taskIdToProcessAlarms);
        }
    }

    /**
     * Adds a text setter to CabinReminderImpl so handleEditTaskText can change the text of a
     * reminder read from a cursor and write all its values back. setText returns the same object.
     */
    protected static class EditableCabinReminder extends CabinReminderImpl {

        public EditableCabinReminder(Cursor cursor) {
            super(cursor);
        }

        public EditableCabinReminder setText(String content) {
            mText = content;
            return this;
        }
    }

    /**
     * Inserts a reminder received from the server, or updates the local one if it is older.
     */
    public static boolean insertOrUpdateReminderFromServer(final Context context, final CabinReminder newReminder) {
        // Returns false for null input and whenever nothing was written. It returns true only
        // after a successful insert or update.
        if (context == null || newReminder == null) {
            return false;
        }
        boolean result = true;
        // hasReminder compares the incoming reminder with the local table: missing, present but
        // older, or otherwise.
        CabinRemindersSynchronizer.ReminderConflict reminderExists = CabinRemindersSynchronizer.hasReminder(context, newReminder);

        Cursor cursor = null;
        try {
            Uri uri;
            ContentValues values = newReminder.getContentValues();

            // rows coming from the server are not dirty
            values.put("isDirty", 0);

            if (reminderExists == CabinRemindersSynchronizer.ReminderConflict.DoesNotExist) {
                // A null Uri from insert counts as failure, and no alarm is refreshed.
                uri = context.getContentResolver().insert(CircusContentContract.Tasks.CONTENT_URI, values);
                if (uri != null) {
                    Log.d(TAG, "Reminder inserted: "+uri.toString());
                    CabinRemindersSynchronizer.updateTaskAlarmsById(context, newReminder.getId());
                } else {
                    Log.w(TAG, "Reminder could not be inserted: "+newReminder.getId());
                    result = false;
                }

            } else if (reminderExists == CabinRemindersSynchronizer.ReminderConflict.ExistsButOlder) {
                int rowsUpdated = context.getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, values,
                        "id = ?", new String[]{newReminder.getId()});
                // The update must touch exactly one row to count as success.
                if (rowsUpdated == 1) {
                    Log.d(TAG, "Reminder updated: "+newReminder.getId());
                    CabinRemindersSynchronizer.updateTaskAlarmsById(context, newReminder.getId());
                } else {
                    Log.w(TAG, "Reminder could not be updated: "+newReminder.getId());
                    result = false;
                }
            } else {
                // In any other case the local row is kept unchanged.
                Log.d(TAG, "Reminder exists and is newer in local database.");
                result = false;
            }
        } finally {
            CursorUtils.safeClose(cursor);
        }
        return result;
    }

    /**
     * Recurrence instance that belongs to an existing task.
     */
    public static class RecurrenceInstanceEditData extends RecurrenceInstanceData {

        /**
         * Id of the existing task row this instance updates. The write loop uses it in place of
         * the intent's id.
         */
        public String taskId;

        public RecurrenceInstanceEditData(String taskId, int instanceNumber, Calendar startDate) {
            super(instanceNumber, startDate);
            this.taskId = taskId;
        }
    }
}
