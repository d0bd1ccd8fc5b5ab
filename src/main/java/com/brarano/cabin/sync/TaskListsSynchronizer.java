/*
 * Moves task lists between the local content provider and the server in three steps. The first
 * sends local deletions, the second pushes lists flagged dirty as creates or updates, and the
 * third pulls lists changed since the last sync into the cache. Each step returns a count of lists
 * it affected and gives up with zero when the context reference yields null. Each step stops
 * looping once isCancelled reports true. An unauthorized response in any step throws
 * SessionExpiredException. Other failures either set mHasSyncError or leave the row dirty, so a
 * later run retries it.
 */
package com.brarano.cabin.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.CircusRoutes;
import com.brarano.api.v1.communication.ServerModelHelper;
import com.brarano.api.v1.model.TaskList;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.utils.CursorUtils;

import org.apache.http.HttpStatus;

import java.util.Hashtable;
import java.util.List;

/**
 * Class used for synchronizing task lists between the local data store
 * and the remote server.  Use one of the below synchronize methods for
 * performing the actual action, but general implementations of remote
 * to local data are outlined in this synchronization class.
 */
public class TaskListsSynchronizer extends AbstractSynchronizer implements CircusRoutes.Parameters {
    /**
     * Bound to "1" to find lists marked deleted locally.
     */
    public static final String DELETE_TASKLISTS_SELECTION = "isDeleted = ? ";
    /**
     * Takes the list id and "1", so it matches a row only while that row is still dirty.
     */
    public static final String DIRTY_TASKLISTS_SELECTION = "id = ? AND isDirty = ? ";
    public static final String ALL_DIRTY_TASKLISTS_SELECTION = "isDirty = ?";
    public static final String[] ALL_DIRTY_TASKLISTS_SELECTION_ARGS = new String[] { String.valueOf(1) };
    public static final String UPDATE_TASKLIST_ID_SELECTION = "id = ?";
    /**
     * Matches tasks by their owning list id; used to move tasks to a list's new server id.
     */
    public static final String UPDATE_TASK_SELECTION = "parentList = ?";

    private static final String TAG = TaskListsSynchronizer.class.getSimpleName();

    public TaskListsSynchronizer(Context context) {
        super(context);
    }

    @Override
    public String getSynchronizationPreference() {
        return "TaskListsLastSync";
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected int synchronizeDeleted(SynchronizeAction action) {
        int deleteCount = 0;

        // Without a context the provider cannot be reached, so nothing is deleted and zero is
        // returned.
        Context context = mContext.get();
        if (context == null) {
            return deleteCount;
        }

        String[] deletionSelectionArgs = new String[] { String.valueOf(1) };
        Cursor deletionResult = null;
        try {
            deletionResult = context.getContentResolver().query(
                    CircusContentContract.TaskLists.CONTENT_URI,
                    new String[] {
                            "id",
                            "updatedAt"
                    },
                    DELETE_TASKLISTS_SELECTION,
                    deletionSelectionArgs,
                    null /* sort order */);

            if (deletionResult != null) {
                // An empty cursor skips the loop and returns zero.
                if (deletionResult.moveToFirst()) {
                    do {
                        if (isCancelled()) {
                            logV("Terminating synchronization of deleted items as sync was cancelled.");
                            break;
                        }

                        boolean performLocalDelete = false;
                        String listId = CursorUtils.safeGetString(deletionResult, "id");

                        // Rows without an id cannot be addressed on the server or locally, so they
                        // are skipped.
                        if (TextUtils.isEmpty(listId)) {
                            continue;
                        }

                        // lists with a client generated id were never sent to the server
                        if (listId.startsWith("tempTask")) {
                            // Removed locally without a server call and not counted. E.g. rows
                            // tempTask1, abc and def, with the server answering OK for both real
                            // ids, return 2.
                            performLocalDelete = true;
                        } else {
                            final ServerResponse responseObj = executeSync(
                                    context,
                                    CircusRoutes.Urls.getDeleteTaskUrl(listId),
                                    null,
                                    BaseRoutes.Action.POST);

                            int responseCode = responseObj.getResponseCode();
                            switch (responseCode) {
                                case HttpStatus.SC_OK:
                                    // the delete was successful - remove the task from the local store.
                                    performLocalDelete = true;
                                    ++deleteCount;
                                    logD("Deleted task list from server with id: " + listId);
                                    break;

                                case HttpStatus.SC_UNAUTHORIZED:
                                    // the user is no longer authorized.
                                    // this will end the synchronization.
                                    Log.i(TAG, "Session has expired.  Sending user to login screen.");
                                    throw new SessionExpiredException();

                                default:
                                    // the delete was unsuccessful; flag the sync error and stop.
                                    Log.w(TAG, "Unexpected result code when deleting task list " + listId +
                                            ": " + responseCode + " " + responseObj.getErrorMessage());
                                    // Any other status discards the count so far and ends the
                                    // pass; the failed row and any after it stay marked deleted
                                    // for the next run.
                                    mHasSyncError = true;
                                    return 0;
                            }
                        }

                        // Runs only after a server OK or for a client-generated id, so a row the
                        // server rejected is never dropped locally.
                        if (performLocalDelete) {
                            int deletedCount = context.getContentResolver().delete(
                                    CircusContentContract.TaskLists.CONTENT_URI,
                                    UPDATE_TASKLIST_ID_SELECTION,
                                    new String[] { listId });

                            if (deletedCount > 0) {
                                logD("Removed from local database, the task with id: " + listId);
                            }
                        }
                    } while (deletionResult.moveToNext());
                }
            }
        } finally {
            // Runs on every exit path, including the early return and the thrown
            // SessionExpiredException.
            if (deletionResult != null) {
                deletionResult.close();
            }
        }

        return deleteCount;
    }

    @Override
    protected int synchronizeDirty(SynchronizeAction action) {
        int synchronizedCount = 0;
        final Context context = mContext.get();
        if (context == null) {
            return synchronizedCount;
        }

        Cursor currentTaskQuery = null;
        try {
            // Fetches every column of each dirty list so its fields can be sent.
            currentTaskQuery = context.getContentResolver().query(
                    CircusContentContract.TaskLists.CONTENT_URI,
                    null /* all columns */,
                    ALL_DIRTY_TASKLISTS_SELECTION,
                    ALL_DIRTY_TASKLISTS_SELECTION_ARGS,
                    null /* no sort */);

            if (currentTaskQuery != null) {
                if (currentTaskQuery.moveToFirst()) {
                    do {
                        if (isCancelled()) {
                            logV("Terminating synchronization of dirty items as sync was cancelled.");
                            break;
                        }

                        ServerResponse responseObj;

                        // prepare all the correct values from the tasklist item.
                        String listId = CursorUtils.safeGetString(currentTaskQuery, "id");
                        String title = CursorUtils.safeGetString(currentTaskQuery, "name");
                        // A missing color falls back to the default list color before it is sent
                        // as text.
                        int color = CursorUtils.safeGetInt(currentTaskQuery, "color", TaskList.TaskListColors.DefaultForList.getColorId());
                        String mediaUri = CursorUtils.safeGetString(currentTaskQuery, "mediaDescriptor");
                        String additionalMetadata = CursorUtils.safeGetString(currentTaskQuery, "additionalMetadata");
                        String userId = CursorUtils.safeGetString(currentTaskQuery, "author");
                        String participants = CursorUtils.safeGetString(currentTaskQuery, "recipients");
                        CursorUtils.safeGetInt(currentTaskQuery, "sortOrder", 0);

                        Hashtable<String, String> params = new Hashtable<String, String>();
                        addField(params, "title", title);
                        addField(params, "color", String.valueOf(color));
                        addField(params, "mediaUri", mediaUri);
                        addField(params, "additionalMetadata", additionalMetadata);
                        addField(params, "uid", userId);
                        addField(params, "participants", participants);

                        // verify if the task was already added to the server
                        // if so, this will run as an update.
                        String[] selectionArgs = new String[] { listId, String.valueOf(1) };
                        // A client-generated id means the server has never seen this list, so it
                        // is created with POST; otherwise it is updated with PUT at its own URL.
                        if (listId.startsWith("tempTask")) {
                            responseObj = executeSync(context, CircusRoutes.Urls.ADD_TASK_LISTS, params, BaseRoutes.Action.POST);
                        } else {
                            responseObj = executeSync(context, CircusRoutes.Urls.getUpdateTaskListUrl(listId), params, BaseRoutes.Action.PUT);
                        }

                        final ServerObject serverResult = responseObj.getResponseObject();
                        if (serverResult == null) {
                            Log.w(TAG, "Task list was not serialized to server.");
                            // A success without a parsed body is skipped, and the row stays dirty
                            // for a later run. Other statuses fall through to the switch, so
                            // serverResult is only dereferenced in the OK and CREATED branches
                            // when it is not null.
                            if (responseObj.getResponseCode() == HttpStatus.SC_OK
                                    || responseObj.getResponseCode() == HttpStatus.SC_CREATED) {
                                continue;
                            }
                        }

                        int responseCode = responseObj.getResponseCode();
                        switch(responseCode) {
                            case HttpStatus.SC_OK:
                                // the task was successfully updated.
                                Cache.INSTANCE.updateDirtyFlag(context, CircusContentContract.TaskLists.CONTENT_URI, DIRTY_TASKLISTS_SELECTION,
                                        selectionArgs, false, serverResult.getUpdatedAt());
                                ++synchronizedCount;
                                break;

                            case HttpStatus.SC_CREATED:
                                // the task was successfully created.
                                Cache.INSTANCE.updateDirtyFlag(context, CircusContentContract.TaskLists.CONTENT_URI, DIRTY_TASKLISTS_SELECTION,
                                        selectionArgs, false, serverResult.getUpdatedAt());

                                // When the server assigned a different id, the list row is
                                // renamed. Its tasks are then pointed at the new id and marked
                                // dirty, so they are pushed again with the new parent.
                                if (!TextUtils.isEmpty(serverResult.getId()) && !listId.equals(serverResult.getId())) {
                                    // update the generated identifier for the corresponding tasks.
                                    String[] taskPredicateValue = new String[] { listId };
                                    ContentValues updateTaskListValues = new ContentValues(1);
                                    updateTaskListValues.put("id", serverResult.getId());
                                    int updateTaskListCount = context.getContentResolver().update(
                                            CircusContentContract.TaskLists.CONTENT_URI,
                                            updateTaskListValues,
                                            UPDATE_TASKLIST_ID_SELECTION,
                                            taskPredicateValue);

                                    // update the corresponding tasks
                                    ContentValues updateTasksValues = new ContentValues(1);
                                    updateTasksValues.put("parentList", serverResult.getId());
                                    updateTasksValues.put("isDirty", 1);
                                    int updateTaskCount = context.getContentResolver().update(
                                            CircusContentContract.Tasks.CONTENT_URI,
                                            updateTasksValues,
                                            UPDATE_TASK_SELECTION,
                                            taskPredicateValue);

                                    logD(listId + " updated to " + serverResult.getId() + "; " + updateTaskListCount +
                                            " lists and " + updateTaskCount + " tasks updated.");
                                }

                                ++synchronizedCount;
                                break;

                            case HttpStatus.SC_BAD_REQUEST:
                                // some error codes are not specific to the task, so just
                                // log a warning.
                                if (responseObj.getErrorCode() == 200) {
                                    // mark the task list so that it is no longer updated
                                    Cache.INSTANCE.updateDirtyFlag(context, CircusContentContract.TaskLists.CONTENT_URI, DIRTY_TASKLISTS_SELECTION,
                                            selectionArgs, false, System.currentTimeMillis());
                                    Log.w(TAG, "Server no longer accepts updates to task list: " + listId);
                                } else {
                                    Log.i(TAG, "Server returned bad request, but error code was: " +
                                        responseObj.getErrorCode() + " for task: " + listId);
                                }
                                break;

                            case HttpStatus.SC_UNAUTHORIZED:
                                // the user is no longer authorized.
                                // this will end the synchronization.
                                Log.i(TAG, "Session has expired.  Sending user to login screen.");
                                throw new SessionExpiredException();

                            // The row stays dirty and mHasSyncError is not set, so only this list
                            // is retried on the next run.
                            default:
                                // the save was unsuccessful, but is not yet marked as a complete sync failure
                                Log.w(TAG, "Unexpected status code while saving task: " +
                                        responseObj.getResponseCode() + " " + responseObj.getErrorMessage());
                                break;
                        }
                    } while(currentTaskQuery.moveToNext());
                }
            }
        } finally {
            if (currentTaskQuery != null) {
                currentTaskQuery.close();
            }
        }

        // Counts only OK and CREATED responses.
        return synchronizedCount;
    }

    @Override
    protected int synchronizeNewServerItems(SynchronizeAction action) {
        int synchronizedCount = 0;
        Context context = mContext.get();
        if (context == null) {
            return synchronizedCount;
        }

        Hashtable<String, String> params = new Hashtable<String, String>();
        // Asks only for lists the server changed after the last recorded sync time, given in epoch
        // milliseconds.
        params.put("updatedAfter", String.valueOf(mLastUpdateDate.getTime()));

        long requestStartTime = System.currentTimeMillis();
        final ServerResponse responseObj = executeSync(context, CircusRoutes.Urls.GET_TASK_LISTS, params, BaseRoutes.Action.GET);
        logTrace("Took " + (System.currentTimeMillis() - requestStartTime) + "ms to retrieval task lists");

        List<ServerObject> serverTasks = responseObj.getResponseArray();

        int responseCode = responseObj.getResponseCode();
        switch(responseCode) {
            case HttpStatus.SC_OK:
                // A success without an array counts as a sync error rather than an empty result.
                if (serverTasks == null) {
                    Log.w(TAG, "No result returned.");
                    mHasSyncError = true;
                    return synchronizedCount;
                }

                // A single copy of the default cache options is shared by every list in this
                // response.
                Cache.CacheUpdateOptions updateOptions = Cache.CacheUpdateOptions.DEFAULT.clone();
                for (ServerObject serverTask : serverTasks) {
                    if (isCancelled()) {
                        logV("Terminating synchronization of new cards as sync was cancelled.");
                        break;
                    }

                    long taskProcessingTime = System.currentTimeMillis();

                    TaskList parsedList = ServerModelHelper.parseListFromServer(context, serverTask);

                    // A list that cannot be parsed sets the error flag but does not stop the
                    // remaining lists.
                    if (parsedList == null) {
                        mHasSyncError = true;
                        continue;
                    }

                    // Checked again after parsing so a cancel that arrives during the parse stops
                    // before anything is written.
                    if (isCancelled()) {
                        logV("Terminating synchronization of new list before insertion as sync was cancelled.");
                        break;
                    }

                    long insertionStartTime = System.currentTimeMillis();
                    Cache.QueryResult insertResult = Cache.INSTANCE.insertOrUpdateTaskList(context, parsedList, updateOptions);

                    // Lists already matching the cache are not counted. E.g. of five lists, two in
                    // sync and one unparsable give 2, with the error flag set.
                    if (insertResult != Cache.QueryResult.IN_SYNC) {
                        ++synchronizedCount;
                    }

                    logTrace("Took " + (System.currentTimeMillis() - insertionStartTime) + "ms to insert or update list");
                    logTrace("Took " + (System.currentTimeMillis() - taskProcessingTime) + "ms to update list");
                }

                break;

            case HttpStatus.SC_UNAUTHORIZED:
                // the user is no longer authorized.
                // this will end the synchronization.
                Log.i(TAG, "Session has expired.  Sending user to login screen.");
                throw new SessionExpiredException();

            default:
                Log.w(TAG, "Unexpected result code when retrieving new task lists: " +
                        responseCode);
                // Any status other than OK or unauthorized sets the error flag and returns zero,
                // because nothing has been counted yet.
                mHasSyncError = true;
                return synchronizedCount;
        }

        return synchronizedCount;
    }
}
