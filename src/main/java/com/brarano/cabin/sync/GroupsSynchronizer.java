/*
 * Syncs groups in both directions. synchronizeDirty sends each locally edited row (isDirty = 1) to
 * the server one by one and queues an update that clears the flag for each group the server
 * accepted or refused with a 403. It then applies all queued updates in a single batch.
 * synchronizeNewServerItems pulls the full group list and hands it to ManageGroupService in an
 * intent, leaving the local writes to that service.
 */
package com.brarano.cabin.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.brarano.api.communication.BasicRequestFacade;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.impl.CabinGroupImpl;
import com.brarano.api.v2.routes.CabinGroupsEdit;
import com.brarano.api.v2.routes.CabinGroupsList;
import com.brarano.cabin.groups.ManageGroupService;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.utils.CursorUtils;

import java.util.ArrayList;

public class GroupsSynchronizer extends AbstractCabinSynchronizer {
    private static final String TAG = GroupsSynchronizer.class.getSimpleName();

    public GroupsSynchronizer(Context context) {
        super(context);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getSynchronizationPreference() {
        return "GroupsLastSync";
    }

    @Override
    protected int synchronizeDirty(Context context, SynchronizeAction synchronizeAction) {
        int result = 0;

        BasicRequestFacade requestFacade = CabinRequestFacade.getInstance();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Cursor dirtyRows = null;
        try {
            dirtyRows = context.getContentResolver().query(CircusContentContract.Groups.CONTENT_URI,
                    null,
                    "isDirty =  ?",
                    new String[]{String.valueOf(1)},
                    null);

            // An empty or failed query skips the loop and the batch entirely.
            if (dirtyRows != null && dirtyRows.getCount() != 0 && dirtyRows.moveToFirst()) {
                do {
                    // Builds the group from the cursor's current row, so it must come before
                    // moveToNext.
                    CabinGroup dirtyGroup = new CabinGroupImpl(dirtyRows);
                    BasicApiResponse<CabinGroup> result1 = new CabinGroupsEdit(context, dirtyGroup).sendRequest(requestFacade);

                    // Clear the dirty flag when the edit succeeded or the server answered with a 403.
                    boolean shouldClearDirty = (result1 != null && result1.getResult() != null);
                    // Any other failure, including a null response, queues no update and leaves
                    // the row dirty, so the next pass sends it again.
                    if (!shouldClearDirty) {
                        if (result1 instanceof BasicApiResponse.UnexpectedResponse) {
                            BasicApiResponse.UnexpectedResponse unexpected = (BasicApiResponse.UnexpectedResponse) result1;

                            shouldClearDirty = (unexpected.getResponseCode() == 403);
                        }
                    }

                    if (shouldClearDirty) {
                        ContentValues values = new ContentValues();
                        values.put("isDirty", 0);

                        // Only a successful reply carries a server updatedAt; a 403 clears the
                        // flag but keeps the local timestamp.
                        if (result1 != null && result1.getResult() != null) {
                            values.put("updatedAt", result1.getResult().getUpdatedAt());
                        }

                        // Rows are matched on the server id column, not the local _id.
                        operations.add(ContentProviderOperation.newUpdate(CircusContentContract.Groups.CONTENT_URI)
                                .withSelection("id = ?", new String[]{dirtyGroup.getId()})
                                .withValues(values)
                                .build());
                    }

                } while (dirtyRows.moveToNext());

                // Runs once after the loop; if every edit failed, the operations list is empty.
                result = applyBatchOperations(context, operations);
            }
        } finally {
            // The cursor is closed even when a request throws partway through the loop.
            CursorUtils.safeClose(dirtyRows);
        }
        return result;
    }

    @Override
    protected int synchronizeNewServerItems(Context context, SynchronizeAction synchronizeAction) {
        // The cast to ArrayList lets the list go into the intent as a Serializable extra, since
        // Intent has no overload for a plain List.
        ArrayList<CabinGroup> groups = (ArrayList) new CabinGroupsList(context).sendRequest(CabinRequestFacade.getInstance()).getResult();
        // A null or empty list starts no service, so local groups stay as they are.
        if (groups != null && !groups.isEmpty()) {
            Intent intent = new Intent(context, ManageGroupService.class);
            intent.setAction("com.brarano.cabin.SYNC_GROUPS");
            intent.putExtra("ExtraListOfGroups", groups);
            context.startService(intent);
        }

        // Counts the groups received, not rows changed locally.
        return groups == null ? 0 : groups.size();
    }
}
