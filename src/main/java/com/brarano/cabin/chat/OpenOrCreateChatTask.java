/*
 * Finds the chat for a group and participant set, or creates one locally, then opens ChatActivity
 * on it. doInBackground first asks ChatModelUtils.doesChatExist. If nothing matches and
 * participants were given, it adds the current user, inserts a NewlyCreatedChat marked dirty
 * through ManageChatService.addInsertChatOperation, applies the batch synchronously and requests a
 * PUSH_DIRTY sync for the dirty row. onPostExecute turns the resulting ChatDetails into the extras
 * for ChatActivity. An optional first execute() argument supplies the temporary client id.
 */
package com.brarano.cabin.chat;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.model.MediaType;
import com.brarano.api.v2.model.CabinChat;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.CabinChatImpl;
import com.brarano.cabin.R;
import com.brarano.cabin.sync.BackgroundBatchOperationsThread;
import com.brarano.cabin.sync.CircusSyncAdapter;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.CurrentUserHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class OpenOrCreateChatTask extends AsyncTask<String, Void, ChatModelUtils.ChatDetails>
{
    private static final String TAG = OpenOrCreateChatTask.class.getSimpleName();

    protected WeakReference<Context> mContextReference;
    protected String mGroupId;
    /**
     * The caller's set is stored without copying, so adding the current user later also changes
     * the set the caller passed in.
     */
    protected HashSet<String> mParticipants;

    public OpenOrCreateChatTask(Context context, String groupId, HashSet<String> participants)
    {
        mContextReference = new WeakReference<Context>(context);
        mGroupId = groupId;
        mParticipants = participants;

        // A null set becomes empty, which later means no new chat is created.
        if (mParticipants == null)
        {
            mParticipants = new HashSet<String>();
        }
    }

    @Override
    protected ChatModelUtils.ChatDetails doInBackground(String... args)
    {
        final Context context = mContextReference.get();
        ChatModelUtils.ChatDetails details;

        if (context == null)
        {
            Log.w(TAG, "Could not create/find chat as activity no longer exists.");

            details = null;
        }
        else
        {
            final CabinUser user = CurrentUserHelper.get(context);

            details = ChatModelUtils.doesChatExist(context, mGroupId, mParticipants);

            if (details != null)
            {
                Log.d(TAG, "Using existing chat");
            }
            else if (mParticipants.isEmpty())
            {
                Log.w(TAG, "No assignees provided, and we can't create everybody chat as server should do this.");

                details = null;
            }
            else
            {
                // Ensures the creator is a participant; because this is a HashSet, an id that is
                // already present is not added twice.
                mParticipants.add(user.getId());

                String initialClientTempId = null;

                if (args != null && args.length > 0)
                {
                    initialClientTempId = args[0];
                }

                // A temp id passed in as the first argument is used for the new chat; an empty or
                // missing id is replaced by a generated one.
                if (TextUtils.isEmpty(initialClientTempId))
                {
                    initialClientTempId = ManageChatService.generateInitialClientTemporaryChatId();
                }

                if (!TextUtils.isEmpty(initialClientTempId))
                {
                    final CabinChat newChat = new NewlyCreatedChat(initialClientTempId, mGroupId, mParticipants).setText(context.getString(R.string.chat_no_last_comment));

                    final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

                    ManageChatService.addInsertChatOperation(newChat, operations, true);

                    // The batch holds a single insert, so at most one result is expected.
                    final ContentProviderResult[] results = BackgroundBatchOperationsThread.applyBatchSynchronously(context, operations);

                    if (results != null)
                    {
                        // Only the first result is looked at: a URI returns at once, and a missing
                        // URI breaks out with null details.
                        for (ContentProviderResult result : results)
                        {
                            if (result.uri != null)
                            {
                                // The inserted row's local id is parsed from the last segment of
                                // the returned URI, so a URI ending in /42 gives 42, paired with
                                // the temporary id.
                                details = new ChatModelUtils.ChatDetails(Long.parseLong(result.uri.getLastPathSegment()), initialClientTempId);

                                final Bundle bundle = new Bundle();
                                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                                bundle.putString(CircusSyncAdapter.EXTRA_SYNC_ACTION, SynchronizeAction.PUSH_DIRTY.toString());

                                // The sync account is built from the current user's email and the
                                // app's account type, and SYNC_EXTRAS_MANUAL marks the request as
                                // user-initiated.
                                final Account account = new Account(user.getEmail(), context.getString(R.string.account_type));
                                ContentResolver.requestSync(account, context.getString(R.string.no_op_content_provider), bundle);

                                return details;
                            }
                            else
                            {
                                Log.w(TAG, "No URI returned after inserting chat.");

                                details = null;

                                break;
                            }
                        }
                    }
                    else
                    {
                        Log.w(TAG, "Could not insert chat into database");
                        details = null;
                    }
                }
                else
                {
                    details = null;
                }
            }
        }

        // Null here means the context was gone, no participants were given, or the insert produced
        // no usable result.
        return details;

    }

    @Override
    protected void onPostExecute(ChatModelUtils.ChatDetails privateChatDetails)
    {
        final Context context = mContextReference.get();

        if (context == null)
        {
            Log.w(TAG, "Could not execute as activity no longer exists.");
        }
        else if (privateChatDetails != null)
        {
            final Intent chatIntent = new Intent(context, ChatActivity.class);

            // Both ids held by ChatDetails are passed, together with the group id.
            chatIntent.putExtra("ExtraCardId", privateChatDetails.getId());
            chatIntent.putExtra("ExtraGroupId", mGroupId);
            chatIntent.putExtra("ExtraCardDbId", privateChatDetails.getDbId());

            context.startActivity(chatIntent);
        }
        else
        {
            Log.w(TAG, "No private chat details were returned.");
        }
    }

    static class NewlyCreatedChat extends CabinChatImpl
    {
        private static final String TAG = NewlyCreatedChat.class.getSimpleName();

        /**
         * The participants are copied into a new set, and the creation time is reused as the
         * update time, so both timestamps start equal.
         */
        public NewlyCreatedChat(String initialClientGeneratedId, String groupId, Collection<String> participants)
        {
            mId = initialClientGeneratedId;
            mGroupId = groupId;
            mParticipants = new HashSet<String>();
            mParticipants.addAll(participants);
            mCreatedAt = System.currentTimeMillis();
            mUpdatedAt = mCreatedAt;
            mType = MediaType.CHAT;
        }

        public NewlyCreatedChat setText(String text)
        {
            mText = text;
            return this;
        }
    }
}
