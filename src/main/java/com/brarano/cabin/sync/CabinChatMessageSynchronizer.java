/*
 * Uploads locally created chat messages to the server and writes the server's id and timestamps
 * back into the local messages table. It never fetches messages from the server, so only the dirty
 * pass does any work. Dirty rows are read through a cursor and each eligible temporary message is
 * created on the server, one request at a time. The resulting row updates are collected and
 * applied in a single batch after the cursor is closed. Messages whose chat still has a temporary
 * id wait until CabinChatSynchronizer replaces that chat id and marks them dirty again.
 */
package com.brarano.cabin.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.brarano.api.communication.BasicRequestFacade;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.api.v2.model.impl.CabinChatMessageImpl;
import com.brarano.api.v2.routes.CabinChatMessageCreate;
import com.brarano.cabin.models.provider.CircusContentContract;

import java.util.ArrayList;

public class CabinChatMessageSynchronizer extends AbstractCabinSynchronizer {
    private static final String TAG = CabinChatMessageSynchronizer.class.getSimpleName();

    public CabinChatMessageSynchronizer(Context context) {
        super(context);
    }

    @Override
    public String getSynchronizationPreference() {
        return "ChatMessagesLastSync";
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected int synchronizeNewServerItems(Context context, SynchronizeAction action) {
        // Returning 0 means this class fetches no new server messages.
        return 0;
    }

    @Override
    protected int synchronizeDirty(Context context, SynchronizeAction action) {
        int counter = 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        BasicRequestFacade facade = CabinRequestFacade.getInstance();
        Cursor currentChatMessageQuery = null;

        try {
            currentChatMessageQuery = context.getContentResolver().
                    query(CircusContentContract.Messages.CONTENT_URI,
                            null,
                            "isDirty = ?",
                            new String[]{String.valueOf(1)},
                            null);

            // A null cursor or no dirty rows leads straight to applying an empty batch.
            if ((currentChatMessageQuery != null) && (currentChatMessageQuery.moveToFirst())) {
                do {
                    // Breaking out still applies the updates already collected, so messages
                    // created on the server before cancellation get their server ids locally.
                    if (isCancelled()) {
                        Log.v(TAG, "Terminating synchronization of dirty items as sync was " +
                                "cancelled.");
                        break;
                    }

                    CabinChatMessage message = new CabinChatMessageImpl(currentChatMessageQuery);
                    //only send messages whose attachment (if any) can be synced and whose chat is already on the server
                    if ((message.getMediaDescriptor() == null ||
                            (message.getMediaDescriptor() != null &&
                                    canSyncUrlToServer(
                                            message.getMediaDescriptor().toString()))) &&
                            !message.getChatId().startsWith("temp")) {

                        // The dirty flag is cleared only as part of a successful create. Dirty
                        // rows that already have a server id, or whose create fails, get no update
                        // and stay dirty for the next pass.
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("isDirty", 0);
                        if (message.getId().startsWith("temp")) {
                            BasicApiResponse<CabinChatMessage> creationResponse =
                                    new CabinChatMessageCreate(context, message).sendRequest(facade);
                            if ((creationResponse != null) && (creationResponse.getResult() != null)) {
                                CabinChatMessage serverMessage = creationResponse.getResult();
                                updateValues.put("id", serverMessage.getId());
                                updateValues.put("createdAt",
                                        serverMessage.getCreatedAt());
                                updateValues.put("updatedAt",
                                        serverMessage.getUpdatedAt());

                                // The row is selected by the old temporary id because the same
                                // update replaces it with the server id.
                                operations.add(ContentProviderOperation.
                                        newUpdate(CircusContentContract.Messages.CONTENT_URI).
                                        withSelection("id = ?",
                                                new String[]{message.getId()}).
                                        withValues(updateValues).build());
                                counter++;

                                Log.d(TAG, "New chat message added on server: " +
                                        serverMessage.getId());
                            }
                            else {
                                Log.w(TAG, "Could not create chat message on server for " +
                                        message.getId());
                            }
                        }
                    }
                }
                while (currentChatMessageQuery.moveToNext());
            }
        }
        finally {
            if (currentChatMessageQuery != null) {
                currentChatMessageQuery.close();
            }
        }

        // Example: three messages are created, so counter is 3. If applyBatchOperations returns 0,
        // the method reports 0. If it returns 5, the method still reports 3.
        int updatedRows = applyBatchOperations(context, operations);
        // The reported count never exceeds the number of rows the batch updated.
        counter = Math.min(updatedRows, counter);

        return counter;
    }
}
