/*
 * Creates locally made chats on the server and repoints their messages to the new server id. Dirty
 * chat rows whose id starts with "temp" are sent one at a time. For each success, two updates are
 * queued: one replaces the chat's id and timestamps and clears its dirty flag, and one moves its
 * messages to the server chat id and marks them dirty. Both kinds of update are applied together
 * after the cursor closes. CabinChatMessageSynchronizer's dirty pass then picks up the re-dirtied
 * messages, since it skips only messages whose chat id is still temporary.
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
import com.brarano.api.v2.model.CabinChat;
import com.brarano.api.v2.model.impl.CabinChatImpl;
import com.brarano.api.v2.routes.CabinChatPrivateCreate;
import com.brarano.cabin.models.provider.CircusContentContract;

import java.util.ArrayList;

public class CabinChatSynchronizer extends AbstractCabinSynchronizer {
    private static final String TAG = CabinChatSynchronizer.class.getSimpleName();

    public CabinChatSynchronizer(Context context) {
        super(context);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getSynchronizationPreference() {
        return "ChatsLastSync";
    }

    @Override
    protected int synchronizeDirty(Context context,
                                   SynchronizeAction action) {
        // Counts chats created on the server, not rows changed, even though each success queues
        // two operations.
        int counter = 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        BasicRequestFacade facade = CabinRequestFacade.getInstance();
        Cursor currentChatQuery = null;

        try {
            currentChatQuery = context.getContentResolver().
                    query(CircusContentContract.Chats.CONTENT_URI,
                            null,
                            "isDirty = ?",
                            new String[]{String.valueOf(1)},
                            null);

            // A null cursor or no dirty rows results in an empty batch and a return value of 0.
            if ((currentChatQuery != null) && (currentChatQuery.moveToFirst())) {
                do {
                    if (isCancelled()) {
                        Log.v(TAG, "Terminating synchronization of dirty items as sync was " +
                                "cancelled.");
                        // Cancelling stops the loop, but the batch below is still applied so chats
                        // already created on the server get their server ids locally.
                        break;
                    }

                    CabinChat chat = new CabinChatImpl(currentChatQuery);
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("isDirty", 0);

                    // Chats that already have a server id are not sent and keep their dirty flag.
                    // A failed create also leaves the row dirty, so it is retried on the next
                    // pass.
                    if (chat.getId().startsWith("temp")) {
                        BasicApiResponse<CabinChat> response = new CabinChatPrivateCreate(context, chat).sendRequest(facade);
                        if ((response != null) && (response.getResult() != null)) {
                            CabinChat serverChat = response.getResult();
                            updateValues.put("id", serverChat.getId());
                            updateValues.put("createdAt", serverChat.getCreatedAt());
                            updateValues.put("updatedAt", serverChat.getUpdatedAt());

                            // The chat row is selected by its temporary id because this same
                            // update replaces that id.
                            operations.add(ContentProviderOperation.
                                    newUpdate(CircusContentContract.Chats.CONTENT_URI).
                                    withSelection("id = ?",
                                            new String[]{chat.getId()}).
                                    withValues(updateValues).build());

                            // point the chat's messages to the server id and mark them for upload
                            ContentValues updateMessages = new ContentValues();
                            updateMessages.put("chatId", serverChat.getId());
                            updateMessages.put("isDirty", 1);

                            // Matched on the old temporary chat id and queued after the chat
                            // update. The messages keep their own temporary ids, so the message
                            // synchronizer will create them against the server chat.
                            operations.add(ContentProviderOperation.
                                    newUpdate(CircusContentContract.Messages.CONTENT_URI).
                                    withSelection("chatId = ?",
                                            new String[]{chat.getId()}).
                                    withValues(updateMessages).build());
                            counter++;

                            Log.d(TAG, "New chat added on server: " +
                                    serverChat.getId());
                        }
                        else {
                            Log.w(TAG, "Could not create chat on server for " +
                                    chat.getId());
                        }
                    }
                }
                while (currentChatQuery.moveToNext());
            }
        }
        finally {
            if (currentChatQuery != null) {
                currentChatQuery.close();
            }
        }

        // Example: two chats are created, so counter is 2. If applyBatchOperations returns 0, the
        // method reports 0. If it returns 5, the method still reports 2.
        int updatedRows = applyBatchOperations(context, operations);
        // The reported count never exceeds the number of rows the batch updated.
        counter = Math.min(updatedRows, counter);

        return counter;
    }
}
