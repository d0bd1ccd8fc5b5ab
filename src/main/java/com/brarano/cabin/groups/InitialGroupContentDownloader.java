package com.brarano.cabin.groups;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinChat;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.api.v2.routes.CabinChatList;
import com.brarano.api.v2.routes.CabinTaskListMine;
import com.brarano.cabin.R;
import com.brarano.cabin.chat.ChatDisplayUtils;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.BackgroundBatchOperationsThread;
import com.brarano.cabin.sync.CabinRemindersSynchronizer;
import com.brarano.utils.CursorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Download reminders of the current user and the first N comments of each chat for a given
 * group, and store them in the local database.
 */
public class InitialGroupContentDownloader {
    /**
     * Default number of comments to grab
     */
    public static final int DEFAULT_INITIAL_COMMENTS = 10;
    /**
     * Held weakly so a long-running background download does not keep an activity alive;
     * download() gives up if it has been collected.
     */
    protected WeakReference<Context> mContextReference;
    protected String mGroupId;
    protected int mInitialComments;
    protected boolean mShowTimings;
    private static final String TAG = InitialGroupContentDownloader.class.getSimpleName();

    /**
     * Create a downloader for the given group ID and context.
     *
     * @param context A valid context
     * @param groupId Group ID to download
     */
    public InitialGroupContentDownloader(Context context, String groupId) {
        mContextReference = new WeakReference<>(context);
        mGroupId = groupId;
        mInitialComments = DEFAULT_INITIAL_COMMENTS;
        mShowTimings = false;
    }

    /**
     * Set the number of initial comments to download per chat in a group.
     *
     * @param numberOfComments Number of comments to download.
     * @return this, for chaining
     */
    public InitialGroupContentDownloader setInitialComments(int numberOfComments) {
        mInitialComments = numberOfComments;
        return this;
    }

    /**
     * Perform the downloads synchronously. You should invoke this in a background thread.
     */
    public void download() {
        // Resolved once and kept in a strong local for the whole run so it cannot vanish partway
        // through.
        final Context context = mContextReference.get();

        if (context == null) {
            Log.w(TAG, "No context available.");
        } else {
            long startTimeMS = System.currentTimeMillis();
            long startInnerTimeMS = System.currentTimeMillis();
            final long storeInnerTimeMS;
            // The 0L passed here and to the chat route below is handed to the routes unchanged.
            CabinTaskListMine reminderListRoute = new CabinTaskListMine(context, 0L);
            BasicApiResponse<List<CabinReminder>> reminderResult = reminderListRoute.sendRequest(
                    CabinRequestFacade.getInstance());
            showTiming(startInnerTimeMS, "Retrieved reminders for current user from server");

            // A failed or empty reminder fetch only skips the reminder step; chats are still
            // downloaded.
            if (reminderResult != null && reminderResult.getResult() != null) {
                startInnerTimeMS = System.currentTimeMillis();
                ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();
                for (CabinReminder reminder : reminderResult.getResult()) {
                    CabinRemindersSynchronizer.ReminderConflict state =
                            CabinRemindersSynchronizer.hasReminder(context, reminder);
                    // Reminders that exist and are not older produce no operation, so newer local
                    // edits are kept.
                    if (state == CabinRemindersSynchronizer.ReminderConflict.ExistsButOlder) {
                        batchOperations.add(ContentProviderOperation.newUpdate(
                                CircusContentContract.Tasks.CONTENT_URI)
                                .withSelection("id = ?", new String[]{reminder.getId()})
                                .withValues(reminder.getContentValues()).build());
                    } else if (state == CabinRemindersSynchronizer.ReminderConflict.DoesNotExist) {
                        batchOperations.add(ContentProviderOperation.newInsert(
                                CircusContentContract.Tasks.CONTENT_URI)
                                .withValues(reminder.getContentValues()).build());
                    }
                }
                // Copied into a final local because the anonymous end action below needs an
                // effectively final value.
                storeInnerTimeMS = startInnerTimeMS;
                // Reminders are stored on a separate thread, so their completion log may come
                // after the chat storage finishes.
                new BackgroundBatchOperationsThread(context, batchOperations).setEndAction(
                        new BackgroundBatchOperationsThread.BackgroundBatchOperationsEndAction() {
                    @Override
                    public void onOperationsComplete(ContentProviderResult[] results) {
                        showTiming(storeInnerTimeMS,
                                "Stored " + results.length
                                        + " reminders for current user in local database");
                    }
                }).start();
            } else {
                Log.d(TAG, "Not reminders found for current user");
            }

            startInnerTimeMS = System.currentTimeMillis();
            CabinChatList chatRoute = new CabinChatList(context, mGroupId, 0L);
            BasicApiResponse<Hashtable<CabinChat, List<CabinChatMessage>>> result =
                    chatRoute.setNumberOfComments(mInitialComments).sendRequest(CabinRequestFacade.getInstance());
            showTiming(startInnerTimeMS, "Retrieved all chats from server");


            if (result != null && result.getResult() != null) {
                startInnerTimeMS = System.currentTimeMillis();
                ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();
                Hashtable<CabinChat, List<CabinChatMessage>> chats = result.getResult();
                for (CabinChat chat : chats.keySet()) {
                    List<CabinChatMessage> messages = chats.get(chat);
                    // Sorted so the last element is the chat's latest comment, which feeds the
                    // chat summary below.
                    Collections.sort(messages, new CabinChatMessage.OrderedMessageComparator());

                    if (!hasChat(context, chat)) {
                        // An empty message list passes null so the chat is stored with the
                        // placeholder summary text.
                        insertChat(context, chat, messages.size() > 0 ? messages.get(messages.size() - 1) : null, batchOperations);
                    } else {
                        // An existing chat is left as is, but its messages below are still
                        // inserted or updated.
                        Log.w(TAG, "Could not insert chat as it already exists in the database: " + chat.getId());
                    }

                    // Each message is checked against the database one at a time; messages queued
                    // earlier in this same batch are not yet visible to that check.
                    for (CabinChatMessage message : messages) {
                        // Messages fetched by the initial download are marked as viewed.
                        message.setViewedDate(message.getUpdatedAt());
                        if (!hasMessage(context, message)) {
                            insertMessage(message, batchOperations);
                        } else {
                            updateMessage(message, batchOperations);
                        }
                    }
                }

                // Unlike reminders, chats and messages are applied on the calling thread, so
                // download() returns only after they are stored.
                int resultCount = BackgroundBatchOperationsThread.applyBatchSynchronously(context, batchOperations).length;
                showTiming(startInnerTimeMS, "Stored " + resultCount + " chats & messages in local database");
                showTiming(startTimeMS, "Initial content download completed");
            } else {
                Log.w(TAG, "Not chats found for group: " + mGroupId);
            }
        }
    }

    /**
     * Does the local database have a chat with the given ID?
     *
     * @param context Valid context
     * @param chat Chat to look for
     * @return True if chat exists in database, false otherwise.
     */
    public static boolean hasChat(Context context, CabinChat chat) {
        boolean hasChat = false;

        if (context != null && chat != null) {
            Cursor cursor = null;

            try {
                // LIMIT is appended to the sort order because the query call has no separate limit
                // argument; one row is enough to prove existence.
                cursor = context.getContentResolver().query(CircusContentContract.Chats.CONTENT_URI, new String[]{ "_id" }, "id = ?", new String[]{ chat.getId() }, "_id ASC LIMIT 1");
                hasChat = cursor != null && cursor.getCount() > 0;
            } finally {
                CursorUtils.safeClose(cursor);
            }
        }

        return hasChat;
    }

    /**
     * Queue operations to insert the given chat into the database.
     *
     * @param context Valid context
     * @param chat Chat to insert
     * @param lastComment Last comment of the chat, or null if none
     * @param operations Collection of operations. This should contain any prior *or* following
     *                   operations (such as messages to be added), as the given chat operations
     *                   will be added to the end of the list.
     * @return True if the chat was added, false otherwise.
     */
    public static boolean insertChat(Context context, CabinChat chat, CabinChatMessage lastComment, ArrayList<ContentProviderOperation> operations) {
        boolean didOperation = false;

        if (chat != null) {
            if (operations != null) {
                ContentValues values = chat.getContentValues();
                if (lastComment != null) {
                    // Reads context here even though the method otherwise tolerates a null context
                    // only in the lookup helpers.
                    values.put("text", ChatDisplayUtils.getSummaryForComment(context, lastComment));
                    values.put("LastUpdatedBy", lastComment.getAuthorId());
                    values.put("viewedDate", lastComment.getUpdatedAt());
                } else {
                    // Without a last comment neither LastUpdatedBy nor viewedDate is set on the
                    // chat.
                    values.put("text", context.getString(R.string.chat_no_last_comment));
                }
                operations.add(ContentProviderOperation.newInsert(CircusContentContract.Chats.CONTENT_URI)
                        .withValues(values).build());
                didOperation = true;
            } else {
                Log.w(TAG, "Could not add insert operation for chat as operations is null");
            }
        }

        return didOperation;
    }

    /**
     * Does the local database have a message with the given ID?
     *
     * @param context Valid context
     * @param message Message to look for
     * @return True if message exists in database, false otherwise.
     */
    public static boolean hasMessage(Context context, CabinChatMessage message) {
        boolean hasMessage = false;

        if (context != null && message != null) {
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(CircusContentContract.Messages.CONTENT_URI, new String[]{ "_id" }, "id = ?", new String[]{ message.getId() }, "_id ASC LIMIT 1");
                hasMessage = cursor != null && cursor.getCount() > 0;
            } finally {
                CursorUtils.safeClose(cursor);
            }
        }

        return hasMessage;
    }

    /**
     * Queue operations to insert the given message into the database.
     *
     * @param message Message to insert
     * @param operations Collection of operations. This should contain any prior operations, as
     *                   the message will be added to the end of the list
     * @return True if the message was added, false otherwise.
     */
    public static boolean insertMessage(CabinChatMessage message, ArrayList<ContentProviderOperation> operations) {
        boolean didOperation = false;

        if (message != null) {
            if (operations != null) {
                operations.add(ContentProviderOperation.newInsert(CircusContentContract.Messages.CONTENT_URI)
                        .withValues(message.getContentValues()).build());
                didOperation = true;
            } else {
                Log.w(TAG, "Could not add insert operation for message as operations is null");
            }
        }

        return didOperation;
    }

    /**
     * Queue operations to update the given message into the database.
     *
     * @param message Message to update
     * @param operations Collection of operations. This should contain any prior operations, as
     *                   the update will be added to the end of the list
     * @return True if the message was updated, false otherwise.
     */
    public static boolean updateMessage(CabinChatMessage message, ArrayList<ContentProviderOperation> operations) {
        boolean didOperation = false;

        if (message != null) {
            if (operations != null) {
                operations.add(ContentProviderOperation.newUpdate(CircusContentContract.Messages.CONTENT_URI)
                        .withSelection("id = ?", new String[]{message.getId()})
                        .withValues(message.getContentValues()).build());
                didOperation = true;
            } else {
                Log.w(TAG, "Could not add update operation for message as operations is null");
            }
        }

        return didOperation;
    }

    /**
     * Silent unless mShowTimings is set; the constructor turns it off and nothing here turns it
     * on.
     */
    protected void showTiming(long start, String message) {
        if (mShowTimings) {
            Log.v(TAG, "Timing [" + (System.currentTimeMillis() - start) + "ms]: " + message);
        }
    }
}
