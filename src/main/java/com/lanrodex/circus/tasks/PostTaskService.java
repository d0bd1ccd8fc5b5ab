/*
 * Turns task actions sent as intents into changes to the local task cache and content provider,
 * then asks for a sync when something changed. onHandleIntent loads the current user and sends the
 * intent to a handler chosen by its action. Each handler stores its sync choice in the shared
 * field mSyncAction. After the handler returns, onHandleIntent reads that field to request a
 * manual sync and to start the auto-sync replacement service. Add and edit turn one intent into
 * one task per assignee and per recurrence instance, all sharing a correlation id. When a
 * recurrence schedule is recreated, the older instances are deleted first.
 */
package com.lanrodex.circus.tasks;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.cabin.R;
import com.lanrodex.circus.FileUploadService;
import com.lanrodex.circus.models.Cache;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.LocationInfo;
import com.lanrodex.circus.models.MediaType;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.Task;
import com.lanrodex.circus.models.TaskAssigneeData;
import com.lanrodex.circus.models.TaskRecurrenceData;
import com.lanrodex.circus.models.impl.TaskAssigneeDataImpl;
import com.lanrodex.circus.models.impl.TaskMetadata;
import com.lanrodex.circus.models.impl.TaskRecurrenceDataImpl;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.sync.AutoSyncReplacementService;
import com.lanrodex.circus.sync.CircusSyncAdapter;
import com.lanrodex.circus.sync.SynchronizeAction;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.DateUtils;
import com.lanrodex.circus.utils.LocationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * An IntentService, so intents are handled one at a time on a worker thread, and the instance
 * fields below carry state between the handler and the sync step.
 */
public class PostTaskService extends IntentService {

    /**
     * Action names and extra keys for intents sent to this service. Any action other than
     * complete, hide, undone or delete, including a missing action, is handled as add/edit.
     */
    public static final String
            ACTION_COMPLETE_TASK = "com.lanrodex.circus.task.complete",
            ACTION_HIDE_TASK = "com.lanrodex.circus.task.hide",
            ACTION_MARK_UNDONE_TASK = "com.lanrodex.circus.task.undone",
            ACTION_DELETE_TASK = "com.lanrodex.circus.task.delete",
            ACTION_ADD_TASK = "com.lanrodex.circus.task.add",
            ACTION_EDIT_TASK = "com.lanrodex.circus.task.edit",
    EXTRA_ID = "ExtraId",
            EXTRA_PARENT_ID = "ExtraParentId",
            EXTRA_TASK_CREATOR = "ExtraAuthor",
            EXTRA_CONTENT = "ExtraContent",
            EXTRA_DEADLINE = "ExtraDeadline",
            EXTRA_PRIORITY = "ExtraPriority",
            EXTRA_MEDIA_URL = "ExtraMediaUrl",
            EXTRA_MEDIA_TYPE = "ExtraMediaType",
            EXTRA_MEDIA_FILE_NAME = "ExtraMediaFileName",
            EXTRA_REMINDER_POPUP = "ExtraReminderPopup",
            EXTRA_ASSIGNEES = "ExtraAssignees",
            EXTRA_RECURRENCE_DATA = "ExtraRecurrenceData",
            EXTRA_RECURRENCE_INSTANCE_NUMBER = "ExtraRecurrenceInstanceNumber",
            EXTRA_LATITUDE = "ExtraLatitude",
            EXTRA_LONGITUDE = "ExtraLongitude",
            EXTRA_LOCATION_NAME = "ExtraLocationName",
            EXTRA_RESET_LOCATION = "ExtraResetLocation",
            EXTRA_SORT_ORDER = "ExtraSortOrder",
            EXTRA_CORRELATION_ID = "ExtraCorrelationId",
    EXTRA_APPLY_TO_ALL_RECURRENCE_INSTANCES = "ExtraApplyToAllRecurrenceInstances",
    EXTRA_SKIP_RECURRENCE_INSTANCES = "ExtraSkipRecurrenceInstances",
    EXTRA_REMOVE_RECURRENCE = "ExtraRemoveRecurrence",
    EXTRA_RECREATE_RECURRENCE = "ExtraRecreateRecurrence",
    EXTRA_DO_NOT_CREATE_CARD = "ExtraDoNotCreateCard";


    private static final String TAG = PostTaskService.class.getSimpleName();
    /**
     * Prefix for ids given to tasks created here with no id supplied; a random UUID follows it.
     */
    public static final String TEMP_ID_PREFIX = "tempTask";
    /**
     * Marker for firstInstance that lies below every instance number the add/edit loop compares
     * against, including the -1 default of a single-instance edit, so no instance is skipped.
     */
    protected static final int DO_NOT_SKIP_INSTANCES = -1;

    /**
     * Set at the start of each intent; used as the fallback author, the default assignee and the
     * sync account name.
     */
    protected CircusUser mCurrentUser;
    /**
     * Written by the handlers when the cache reports a change; onHandleIntent requests a sync only
     * when it is non-null.
     */
    protected SynchronizeAction mSyncAction = null;

    public PostTaskService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Loaded before dispatch because handleAddEdit falls back to this user and the sync
            // request below builds its account from the user's email.
            mCurrentUser = CircusService.INSTANCE.getCurrentUser(this);

            if (ACTION_COMPLETE_TASK.equals(intent.getAction())) {
                handleCompletedTask(intent);
            }
            else if (ACTION_HIDE_TASK.equals(intent.getAction())) {
                String id = intent.getStringExtra(EXTRA_ID);
                if (TextUtils.isEmpty(id)) {
                    return;
                }
                // Hide sets no sync action here.
                Cache.INSTANCE.modifyTask(this, id, Cache.TaskOperation.Hide);
            }
            else if (ACTION_MARK_UNDONE_TASK.equals(intent.getAction())) {
                String id = intent.getStringExtra(EXTRA_ID);
                if (TextUtils.isEmpty(id)) {
                    return;
                }
                // Only a change reported by the cache marks the task dirty for the next push.
                if (Cache.INSTANCE.modifyTask(this, id, Cache.TaskOperation.MarkUndone)) {
                    mSyncAction = SynchronizeAction.PUSH_DIRTY;
                }
            }
            else if (ACTION_DELETE_TASK.equals(intent.getAction())) {
                handleDeleteTask(intent);
            }
            else { // ACTION_ADD_TASK / ACTION_EDIT_TASK
                handleAddEdit(intent);
            }

            // The manual flag and the action name travel in the sync extras, where
            // CircusSyncAdapter.EXTRA_SYNC_ACTION carries the enum's string form.
            if (mSyncAction != null) {
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                extras.putString(CircusSyncAdapter.EXTRA_SYNC_ACTION, mSyncAction.toString());
                ContentResolver.requestSync(new Account(mCurrentUser.getEmail(),
                                "com.brarano.cabin.account"),
                        "com.brarano.cabin.sync.content", extras);

                // A task sync is also started through AutoSyncReplacementService alongside the
                // ContentResolver request.
                Intent autoSyncReplacementIntent = new Intent(this, AutoSyncReplacementService.class);
                autoSyncReplacementIntent.setAction("com.lanrodex.circus.sync.SyncTasks");
                startService(autoSyncReplacementIntent);
            }
        }
    }

    /**
     * Deletes one task by id or, if no id is given, every task row sharing the correlation id. The
     * id wins when both are present.
     */
    protected void handleDeleteTask(Intent intent) {
        String id = intent.getStringExtra(EXTRA_ID);
        String correlationId = intent.getStringExtra(EXTRA_CORRELATION_ID);

        // Neither key present means there is nothing to look up, so no sync is requested.
        if (TextUtils.isEmpty(id) && TextUtils.isEmpty(correlationId)) return;

        boolean hasDeleted = false;
        if (!TextUtils.isEmpty(id)) {
            hasDeleted = Cache.INSTANCE.modifyTask(this, id, Cache.TaskOperation.Delete);
        }
        else if (!TextUtils.isEmpty(correlationId)) {
            Cursor c = null;
            try {
                // Only the id column is needed; each matching row is deleted through the cache one
                // by one.
                c = getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI, new String[]{"id"}, "correlationId = ? ",
                        new String[]{correlationId}, null);
                if (c != null && c.moveToFirst()) {
                    Log.d(TAG, "Found " + c.getCount() + " existing tasks with correlation id " + correlationId + " to delete.");
                    do {
                        String taskToDelete = CursorUtils.safeGetString(c, "id");
                        hasDeleted = Cache.INSTANCE.modifyTask(this, taskToDelete, Cache.TaskOperation.Delete);
                    }
                    while (c.moveToNext());
                }
            }
            finally {
                CursorUtils.safeClose(c);
            }
        }

        if (hasDeleted) {
            // Deletions use their own push action rather than PUSH_DIRTY.
            mSyncAction = SynchronizeAction.PUSH_DELETIONS;
        }
    }

    /**
     * Completes a task only if the provider has no completed row for it, so repeating a completion
     * leaves the task and the sync state untouched.
     */
    protected void handleCompletedTask(Intent intent) {
        String id = intent.getStringExtra(EXTRA_ID);
        if (TextUtils.isEmpty(id)) {
            return;
        }

        Cursor c = null;
        try {
            // A row with completedDate above 0 counts as already completed.
            c = getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI, null, "id = ? AND completedDate > 0", new String[]{id}, "id DESC LIMIT 1");
            if (c != null && c.getCount() > 0) {
                Log.i(TAG, "Not completing task as it has already been completed.");
                return;
            }
        }
        finally {
            CursorUtils.safeClose(c);
        }

        if (Cache.INSTANCE.modifyTask(this, id, Cache.TaskOperation.Complete)) {
            mSyncAction = SynchronizeAction.PUSH_DIRTY;
        }
    }

    /**
     * Builds the task fields from the extras. It then fills a list of recurrence instances to
     * write and writes one task per assignee for each instance. Which instances go in the list
     * depends on four cases: recreating a schedule, applying to all instances, editing one
     * instance, or removing recurrence. A plain add or edit is a single instance.
     */
    protected void handleAddEdit(Intent intent) {
        String parentId = intent.getStringExtra(EXTRA_PARENT_ID);

        String authorId = intent.getStringExtra(EXTRA_TASK_CREATOR);
        // A missing or unknown author id falls back to the current user.
        CircusUser author = CircusService.INSTANCE.getUserFromId(this, authorId);
        if (author == null) {
            author = mCurrentUser;
        }

        String content = intent.getStringExtra(EXTRA_CONTENT);

        Uri mediaDescriptorUrl = intent.getParcelableExtra(EXTRA_MEDIA_URL);
        String typeStr = intent.getStringExtra(EXTRA_MEDIA_TYPE);
        // Defaults to PHOTO; a non-empty string that names no MediaType makes valueOf throw
        // IllegalArgumentException.
        MediaType type = MediaType.PHOTO;
        if (typeStr != null && !typeStr.isEmpty()) {
            type = MediaType.valueOf(typeStr);
        }

        // Both values default to 0 when the extra is absent; the reminder value is stored as the
        // task's reminder interval.
        long deadline = intent.getLongExtra(EXTRA_DEADLINE, 0L); // in milliseconds
        long reminderPoup = intent.getLongExtra(EXTRA_REMINDER_POPUP, 0L);

        String[] assigneesArray = intent.getStringArrayExtra(EXTRA_ASSIGNEES);
        // With no assignees the author is assigned, so from here the array always has at least one
        // entry and assigneesArray[0] is safe.
        if (assigneesArray == null || assigneesArray.length == 0) {
            assigneesArray = new String[]{author.getId()};
        }

        String taskId = intent.getStringExtra(EXTRA_ID);
        // An existing task id can belong to only one assignee; supplying an id with two or more
        // assignees aborts with a RuntimeException.
        if (!TextUtils.isEmpty(taskId) && (assigneesArray != null && assigneesArray.length > 1)) {
            throw new RuntimeException("Invalid input: Too many assignees for existing task");
        }

        boolean hasDeletions = false;
        boolean isRecurring = intent.hasExtra(EXTRA_RECURRENCE_DATA);
        String correlationId = null;
        if (intent.hasExtra(EXTRA_CORRELATION_ID)) {
            correlationId = intent.getStringExtra(EXTRA_CORRELATION_ID);
        }
        // A shared correlation id is generated only when the caller gave none and the intent fans
        // out. For example, three assignees without recurrence give three tasks with one new UUID,
        // which later correlationId queries use to find them together.
        if (TextUtils.isEmpty(correlationId) && (assigneesArray.length > 1 || isRecurring)) {
            correlationId = UUID.randomUUID().toString();
        }

        TaskAssigneeData assigneeData = null;
        // Shared assignee data is attached only when there are several assignees, each added with
        // both flags false.
        if (assigneesArray.length > 1) {
            assigneeData = new TaskAssigneeDataImpl();
            for (String assignee : assigneesArray) {
                assigneeData.addAssignee(assignee, false, false);
            }
        }

        TaskRecurrenceData recurrenceData = null;
        // Each entry becomes one pass of the write loop below; an entry that is a
        // RecurrenceInstanceEditData also supplies the task id to edit.
        List<RemindersHelper.RecurrenceInstanceData> recurranceIterator = new ArrayList<>();
        int firstInstance = DO_NOT_SKIP_INSTANCES;
        if (isRecurring) {
            String recurrenceDataString = intent.getStringExtra(EXTRA_RECURRENCE_DATA);
            recurrenceData = new TaskRecurrenceDataImpl(recurrenceDataString);

            boolean recreateRecurrence = intent.getBooleanExtra(EXTRA_RECREATE_RECURRENCE, false);
            boolean applyToAllInstances = intent.getBooleanExtra(EXTRA_APPLY_TO_ALL_RECURRENCE_INSTANCES, false);

            // Recreating builds a new schedule starting from the deadline, bounded by the end date
            // when it is non-zero and otherwise by the number of repetitions.
            if (recreateRecurrence) {
                if (recurrenceData.getEndDate() != 0L) {
                    recurranceIterator = RemindersHelper.buildRecurringScheduleInstances(deadline, recurrenceData.getSchedule(), recurrenceData.getEndDate());
                    Log.d(TAG, "Creating " + recurranceIterator.size() + " instances with end date of " + DateUtils.getDateAsInternalString(DateUtils.getCalendar(recurrenceData.getEndDate())));
                }
                else {
                    recurranceIterator = RemindersHelper.buildRecurringScheduleInstances(deadline, recurrenceData.getSchedule(), recurrenceData.getNumberOfTimes());
                    Log.d(TAG, "Creating " + recurranceIterator.size() + " instances with end date of " + DateUtils.getDateAsInternalString(recurranceIterator.get(recurranceIterator.size() - 1).startDate));
                }

                if (intent.hasExtra(EXTRA_SKIP_RECURRENCE_INSTANCES)) {
                    // True sets firstInstance to 0, meaning it should be taken from the existing
                    // tasks below; false keeps the -1 marker.
                    firstInstance = (intent.getBooleanExtra(EXTRA_SKIP_RECURRENCE_INSTANCES, false) ? 0 : -1);
                    if (firstInstance == 0) {
                        Log.d(TAG, "Flag set where instances may be skipped when recurrence schedule is recreated.");
                    }
                }

                // For an existing task, the old instances for the same correlation id and first
                // assignee are deleted before the new schedule is written.
                if (!TextUtils.isEmpty(taskId)) {
                    Cursor c = null;
                    try {
                        if (!TextUtils.isEmpty(correlationId)) {
                            c = getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI, new String[]{"id", "dueDate", "recurrenceData"}, "correlationId = ? AND assignedTo = ? ",
                                    new String[]{correlationId, assigneesArray[0]}, null);
                        }

                        // With no correlation id or no matching rows, a one-row cursor holding
                        // taskId makes sure at least the edited task is deleted.
                        if (c == null || !c.moveToFirst()) {
                            //need to make sure at least mark existing as deleted
                            c = new MatrixCursor(new String[]{"id"});
                            ((MatrixCursor) c).addRow(new Object[]{taskId});
                            c.moveToFirst();
                        }

                        Log.d(TAG, "Found " + c.getCount() + " old tasks to remove before updating with new recurrence schedule.");

                        long now = System.currentTimeMillis();
                        do {
                            String taskToDelete = CursorUtils.safeGetString(c, "id");
                            long taskToDeleteDueDate = CursorUtils.safeGetLong(c, "dueDate", 0);
                            String taskToDeleteData = CursorUtils.safeGetString(c, "recurrenceData");
                            // While firstInstance is 0, the first row returned that is due in the
                            // future and has recurrence data sets it to that row's instance
                            // number. After that the check no longer matches. If the first future
                            // row is instance 3, the rebuilt instances 1 and 2 are skipped below.
                            if (taskToDeleteDueDate > now && !TextUtils.isEmpty(taskToDeleteData) && firstInstance == 0) {
                                TaskRecurrenceData deletedInstance = new TaskRecurrenceDataImpl(taskToDeleteData);
                                firstInstance = deletedInstance.getInstanceNumber();
                                Log.d(TAG, "First instance set to " + firstInstance + " based on existing to-do with due date " + taskToDeleteDueDate);
                            }

                            boolean deletionResult = Cache.INSTANCE.modifyTask(this, taskToDelete, Cache.TaskOperation.Delete);
                            // Any successful deletion makes the later sync ALL_NEW instead of
                            // PUSH_DIRTY.
                            hasDeletions |= deletionResult;
                            Log.d(TAG, "Removing task id " + taskToDelete + " as recurrence schedule as changed/been added.  Deleted = " + deletionResult);
                        }
                        while (c.moveToNext());
                    }
                    finally {
                        CursorUtils.safeClose(c);
                    }

                    //start fresh
                    taskId = null;
                }
            }
            else if (applyToAllInstances && !TextUtils.isEmpty(correlationId)) {
                Cursor c = null;
                try {
                    c = getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI, new String[]{"id", "dueDate", "recurrenceData"}, "correlationId = ? AND assignedTo = ? ",
                            new String[]{correlationId, assigneesArray[0]}, "dueDate ASC");

                    if (c != null && c.moveToFirst()) {
                        Log.d(TAG, "Found " + c.getCount() + " existing tasks to apply edits to.");
                        do {
                            String taskToEdit = CursorUtils.safeGetString(c, "id");
                            long taskToEditDueDate = CursorUtils.safeGetLong(c, "dueDate", 0);
                            String taskToEditData = CursorUtils.safeGetString(c, "recurrenceData");
                            // A row without recurrence data gets the instance number 53.
                            int instance = (TextUtils.isEmpty(taskToEditData) ? 53 : new TaskRecurrenceDataImpl(taskToEditData).getInstanceNumber());
                            RecurrenceInstanceEditData item = new RecurrenceInstanceEditData(taskToEdit, instance, DateUtils.getCalendar(taskToEditDueDate));
                            recurranceIterator.add(item);
                        }
                        while (c.moveToNext());
                    }
                }
                finally {
                    CursorUtils.safeClose(c);
                }
            }
            else { // edit for just one instance
                // Editing one instance writes a single entry for taskId. Its due date comes from
                // the deadline and its number from EXTRA_RECURRENCE_INSTANCE_NUMBER, or -1 when
                // that extra is absent.
                RecurrenceInstanceEditData editData = new RecurrenceInstanceEditData(taskId, recurrenceData.getInstanceNumber(), DateUtils.getCalendar(deadline));
                editData.instanceNumber = intent.getIntExtra(EXTRA_RECURRENCE_INSTANCE_NUMBER, -1);
                recurranceIterator.add(editData);
                // Clearing isRecurring makes the loop stop after this single entry.
                isRecurring = false; // force exit of loop
            }
        }
        else if (intent.hasExtra(EXTRA_REMOVE_RECURRENCE) && !TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(correlationId)) {
            ContentValues values = new ContentValues();
            values.put("isDeleted", 1);

            int deleted = getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, values, "id != ? AND correlationId = ? AND "
                    + "assignedTo = ? ", new String[]{taskId, correlationId, assigneesArray[0]});
            Log.d(TAG, "Deleted " + deleted + " other to-dos in the sequence.");
            hasDeletions |= deleted > 0;
            recurrenceData = null;
            // The entry's start date is null, which is only valid because recurrenceData was
            // cleared just above, so the loop never reads startDate.
            recurranceIterator.add(new RemindersHelper.RecurrenceInstanceData(1, null));
            Log.d(TAG, "Editing remaining (formerly recurring) to-do into a single recurrence sequence");
        }
        else {
            // A non-recurring add or edit is one instance numbered 1 with no start date, and
            // recurrenceData stays null.
            recurranceIterator.add(new RemindersHelper.RecurrenceInstanceData(1, null));
            Log.d(TAG, "Mapping to-do into a single recurrence sequence");
        }

        for (RemindersHelper.RecurrenceInstanceData recurrence : recurranceIterator) {

            // Instances numbered below firstInstance are not written; with the -1 marker or an
            // unchanged 0 nothing is skipped.
            if (firstInstance > recurrence.instanceNumber) {
                Log.d(TAG, "Skipping instance " + recurrence.instanceNumber + " as first desired instance is " + firstInstance);
                continue;
            }

            if (recurrence instanceof RecurrenceInstanceEditData) {
                // Edit entries point the pass at their own existing task; otherwise taskId is the
                // intent's id, or null after a schedule was recreated.
                taskId = ((RecurrenceInstanceEditData) recurrence).taskId;
            }

            for (String assignee : assigneesArray) {
                String id = taskId;
                boolean isEdit = true;
                // With no id a new task is created under a fresh temp id. Since several assignees
                // require an empty id, each assignee gets its own new task.
                if (TextUtils.isEmpty(id)) {
                    id = PostTaskService.TEMP_ID_PREFIX + UUID.randomUUID().toString();
                    isEdit = false;
                }
                Task task = ModelFactory.INSTANCE.createTask(id, parentId, author);
                task.setTextContent(content != null ? content.trim() : content);

                task.setDueDate(deadline);
                task.setReminderInterval(reminderPoup);

                // Location is set only when a label is given and the coordinates pass
                // isValidLatLong. Absent coordinates default to Double.MAX_VALUE.
                double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, Double.MAX_VALUE);
                double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, Double.MAX_VALUE);
                boolean resetLocation = intent.getBooleanExtra(EXTRA_RESET_LOCATION, false);
                String locationName = intent.getStringExtra(EXTRA_LOCATION_NAME);
                if (!TextUtils.isEmpty(locationName) && LocationUtils.isValidLatLong(latitude, longitude)) {
                    task.setLatitude(latitude);
                    task.setLongitude(longitude);
                    task.setResetLocation(resetLocation);
                    LocationInfo metadata = new LocationInfo((String) null);
                    metadata.setLabel(locationName);
                    task.setLocationInfo(metadata);
                }

                if (mediaDescriptorUrl != null) {
                    String filename = intent.getStringExtra(EXTRA_MEDIA_FILE_NAME);
                    Uri updatedUri = FileUploadService.getUpdatedUri(this, mediaDescriptorUrl, filename);
                    // If the upload service maps the media URI to a different one, the finished
                    // upload's entry, keyed by that new remote URI, is removed from the uploads
                    // table and the new URI is stored.
                    if (!updatedUri.equals(mediaDescriptorUrl)) {
                        //if mediaDescriptor no longer needed, delete
                        FileUploadService.deleteEntryFromTable(this, updatedUri.toString());
                    }

                    task.setMediaDescriptor(updatedUri);
                    task.setMediaType(type);
                }

                task.addAssignee(assignee);

                // Every task written from this intent carries the same correlation id, when there
                // is one.
                if (correlationId != null) {
                    task.setCorrelationId(correlationId);
                }
                if (assigneeData != null) {
                    task.setAssigneeData(assigneeData);
                }
                if (recurrenceData != null) {
                    // The same recurrenceData object gets each instance's number before the task
                    // is stored. The instance start date then replaces the deadline as the due
                    // date.
                    recurrenceData.setRepeatInstance(recurrence.instanceNumber);
                    task.setRecurrenceData(recurrenceData);
                    task.setDueDate(recurrence.startDate.getTimeInMillis());
                }

                // A LOCAL_INSERTION write that inserts or updates selects the sync action. Earlier
                // deletions upgrade it to ALL_NEW so the server receives the whole new set.
                Cache.QueryResult result = Cache.INSTANCE.insertOrUpdateTask(this, task, Cache.CacheUpdateOptions.LOCAL_INSERTION);
                if (result == Cache.QueryResult.UPDATED || result == Cache.QueryResult.INSERTED) {
                    mSyncAction = (hasDeletions ? SynchronizeAction.ALL_NEW : SynchronizeAction.PUSH_DIRTY);
                }

                if (isEdit) {
                    // keep the task-assigned card's metadata in line with the edited task
                    Uri mediaDescriptor = RemindersHelper.getMediaDescriptor(task);
                    if (mediaDescriptor != null) {
                        TaskMetadata metadata = new TaskMetadata(task);
                        ContentValues values = new ContentValues();
                        values.put("additionalMetadata", metadata.asJsonString());
                        int updated = getContentResolver().update(
                                CircusContentContract.Cards.CONTENT_URI, values, "mediaDescriptor = ? AND type = ?",
                                new String[]{mediaDescriptor.toString(), MediaType.TASK_ASSIGNED.toString()});
                        // Only an update of exactly one card is logged.
                        if (updated == 1) {
                            Log.d(TAG, "Task assigned card updated for task id: " + task.getId());
                        }
                    }
                }
            }
            // Non-recurring writes, single-instance edits and recurrence removals stop after the
            // first entry. Recreated or apply-to-all sequences go on through the whole list.
            if (!isRecurring) {
                break;
            }
            Log.d(TAG, "Finished setting up recurrence #" + recurrence.instanceNumber);
        }
    }

    @Deprecated
    protected String randomizeTaskTitle(Task completedTask) {
        String[] possibleTitles = getResources().getStringArray(R.array.title_task_completed);
        String taskCardTitle = possibleTitles[new Random().nextInt(possibleTitles.length)];
        return taskCardTitle.replaceAll("@nick@", completedTask.getCompletedBy().getNickname());
    }

    /**
     * An instance entry that also names an existing task, so the write loop updates that task
     * instead of creating a new one.
     */
    public static class RecurrenceInstanceEditData extends RemindersHelper.RecurrenceInstanceData {
        public String taskId;

        public RecurrenceInstanceEditData(String taskId, int instance, Calendar date) {
            super(instance, date);
            this.taskId = taskId;
        }
    }
}
