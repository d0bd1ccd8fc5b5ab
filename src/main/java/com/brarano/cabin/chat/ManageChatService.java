package com.brarano.cabin.chat;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import com.brarano.api.v2.model.CabinChat;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.BackgroundBatchOperationsThread;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Background service that inserts a single chat row, marked dirty, into the local provider from an
 * intent carrying EXTRA_CHAT.
 */
public class ManageChatService extends IntentService
{
	private static final String TAG = ManageChatService.class.getSimpleName();

    public static final String EXTRA_CHAT = "ExtraChat";
	public static final String EXTRA_GROUP_ID = "ExtraGroupId";
	public static final String EXTRA_RECIPIENTS = "ExtraRecipients";
	public static final String EXTRA_ADDITONAL_METADATA = "ExtraAdditionalMetadata";

    public static final String INITIAL_CLIENT_CHAT_TEMP_ID_PREFIX = "temp";

    public ManageChatService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing intent or extra gives a null chat; the warning is logged but the method
        // carries on, and the insert helper then adds nothing, so an empty batch is applied.
        final CabinChat chat = intent != null ? (CabinChat) intent.getParcelableExtra(EXTRA_CHAT) : null;

        if (chat == null)
        {
            Log.w(TAG, "Could not create chat as no chat was provided.");
        }

        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        addInsertChatOperation(chat, operations, true);

        BackgroundBatchOperationsThread.applyBatchSynchronously(this, operations);
    }

    /**
     * Generate a temporary client id for a chat.
     *
     * @return Temporary client generated id for a chat.
     */
    public static String generateInitialClientTemporaryChatId()
    {
        // The prefix lets locally created chats be told apart from server ids; for example "temp"
        // followed by a 36-character UUID string.
        return INITIAL_CLIENT_CHAT_TEMP_ID_PREFIX + UUID.randomUUID().toString();
    }

    /**
     * Adds an insert chat operation to the given operations, using the given chat.
     *
     * @param chat the chat to insert
     * @param operations the operations to modify
     * @param dirty true if the chat should be marked as dirty
     * @return true if the operation was added
     */
    public static boolean addInsertChatOperation(CabinChat chat, ArrayList<ContentProviderOperation> operations, boolean dirty)
    {
        // Null chat adds no operation and returns false, leaving the list untouched.
        if (chat == null)
        {
            return false;
        }
        else
        {
            final ContentValues cv = chat.getContentValues();

            // Marking dirty flags the row for a later push sync; without it the local chat would
            // not be sent to the server.
            if (dirty)
            {
                cv.put("isDirty", 1);
            }

            Log.d(TAG, "Adding insert operation into database for chat: " + chat.getId());

            operations.add(ContentProviderOperation.newInsert(CircusContentContract.Chats.CONTENT_URI).withValues(cv).build());

            return true;
        }
    }
}
