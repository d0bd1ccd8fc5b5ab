package com.brarano.cabin.sync;

import android.content.Context;
import android.util.Log;

import com.brarano.api.communication.ServerObject;
import com.brarano.api.v1.CircusRoutes;
import com.brarano.api.v1.communication.ServerModelHelper;
import com.brarano.api.v1.model.Chat;
import com.brarano.api.v1.model.ChatMessage;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.cabin.R;
import com.brarano.cabin.chat.ChatDisplayUtils;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.retrofit.AuthRequestInterceptor;
import com.brarano.cabin.retrofit.CabinDateTypeAdapter;
import com.brarano.cabin.retrofit.CabinRetrofitService;
import com.brarano.cabin.retrofit.RetrofitCabinChatMessageImpl;
import com.brarano.cabin.retrofit.ServerChat;
import com.brarano.cabin.retrofit.ServerComment;
import com.brarano.retrofit.ServerWrapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

public class ChatsSynchronizer extends AbstractSynchronizer implements CircusRoutes.Parameters {
    /** The logging tag for this class */
    private static final String TAG = ChatsSynchronizer.class.getSimpleName();

    /** A static profile of the columns to return for data of this type */
    public static final String[] CHAT_PROJECTION = {
            "_id",
            "id",
            "text",
            "Recipients"
    };

    /**
     * WHERE clause without a timestamp
     */
    public static final String ALL_DIRTY_CHATS_SELECTION = "isDirty = ? ";

    /**
     * Selection of a dirty chat by ID
     */
    public static final String DIRTY_CHATS_SELECTION = "id = ? AND isDirty = ? ";

    /**
     * ChatEntry ID selection for an update/insert method
     */
    public static final String UPDATE_CHATS_ID_SELECTION = "id = ?";

    /**
     * Comment selection by chat ID for an update/insert method
     */
    public static final String UPDATE_COMMENTS_ID_SELECTION = "chatId = ?";

    /**
     * Selection args for all dirty chats
     */
    public static final String[] ALL_DIRTY_CHATS_SELECTION_ARGS = new String[] {
            // Dirty
            String.valueOf(1) };

    /**
     * Retrofit Cabin Service
     */
    CabinRetrofitService mCabinService;

    public ChatsSynchronizer(Context context) {
        super(context);

        // Hook up the Cabin service for retrofit
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new CabinDateTypeAdapter())
                .create();

        // Every request carries auth headers from the interceptor, and dates are parsed with the
        // custom adapter.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(CabinRoutes.getVersionedServerUrl())
                .setRequestInterceptor(new AuthRequestInterceptor(context))
                .setConverter(new GsonConverter(gson)).setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        mCabinService = restAdapter.create(CabinRetrofitService.class);
    }

    /**
     * Returns the shared preference key for storing the date/time of the last successful sync
     *
     * @return A key for use with {@link android.content.SharedPreferences#edit()}
     */
    @Override
    public String getSynchronizationPreference() {
        return "ChatsLastSync";
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Push all updated chat and comment objects to the server
     *
     * @param action
     */
    @Override
    protected synchronized int synchronizeDirty(SynchronizeAction action) {
        int count = 0;

        Context context = mContext.get();
        if(context != null) {
            // Pushing is delegated to a separate synchronizer; its pushed count becomes this
            // method's result.
            CabinSynchronizer.SynchronizationStatus cardResults = new CabinChatSynchronizer(context).synchronize(action);
            if(cardResults != null) {
                count = cardResults.getEntriesPushed();
            }
        }

        return count;
    }

    /**
     * Persist all the items downloaded from server
     *
     * @param action
     */
    @Override
    protected int synchronizeNewServerItems(final SynchronizeAction action) {

        Context context = mContext.get();
        if(context == null) {
            // Nothing we can do
            return 0;
        }

        // The number of items synchronized
        int count = 0;

        long now = System.currentTimeMillis();
        long downloadTime = 0, insertTime = 0;

        // Setup cache options for synchronization method
        Cache.CacheUpdateOptions cacheOptions = Cache.CacheUpdateOptions.DEFAULT.clone();
        // All chats and comments in this pass share one sync timestamp.
        cacheOptions.syncedAt = System.currentTimeMillis();

        // Get chats via retrofit service
        List<ServerChat> serverChats;
        try {
            now = System.currentTimeMillis();
            ServerWrapper<ServerChat> wrapper = mCabinService.getChats();
            serverChats = wrapper.data;
            downloadTime += System.currentTimeMillis() - now;
        }
        catch (RetrofitError error) {
            Log.e(TAG, "RetrofitError: ", error);
            mHasSyncError = true;
            // Failing to fetch the chat list aborts the whole download and flags an error.
            return 0;
        }

        int commentCount = 0;
        String defaultText = context.getResources().getString(R.string.chat_no_last_comment);

        Iterator<ServerChat> chatIterator = serverChats.iterator();
        while(chatIterator.hasNext()) {
            ServerChat serverChat = chatIterator.next();

            // Query lists of comments for the chat
            List<ServerComment> serverComments;
            try {
                now = System.currentTimeMillis();
                ServerWrapper<ServerComment> wrapper = mCabinService.getComments(serverChat.id);
                serverComments = wrapper.data;
                downloadTime += System.currentTimeMillis() - now;
            }
            catch (RetrofitError error) {
                Log.e(TAG, "RetrofitError: ", error);
                // A failed comment fetch skips only this chat: neither the chat nor its comments
                // are stored and no error flag is set.
                continue;
            }

            // Set chat defaults initially, override below
            String lastMessageUserId = null;
            // A chat with no comments gets a placeholder text and no last sender.
            String lastMessageText = defaultText;

            // Store last comment information on chat
            if(serverComments.size() > 0) {
                // Compare comment objects by updatedAt date
                ServerComment lastComment = Collections.max(serverComments, new Comparator<ServerComment>() {
                    @Override
                    public int compare(ServerComment lhs, ServerComment rhs) {
                        return lhs.updatedAt.compareTo(rhs.updatedAt);
                    }});

                lastMessageText = ChatDisplayUtils.getSummaryForComment(context, new RetrofitCabinChatMessageImpl(lastComment));

                lastMessageUserId = lastComment.uid;
            }

            // Set last message info that we track in the ChatEntry table
            serverChat.setLocalValues(lastMessageUserId, lastMessageText, null);

            // Insert or update chat object
            now = System.currentTimeMillis();
            Cache.QueryResult result = Cache.INSTANCE.insertOrUpdateChat(context, serverChat, cacheOptions);
            insertTime += System.currentTimeMillis() - now;

            // Only rows that actually changed are counted; unchanged ones report IN_SYNC.
            if(result != Cache.QueryResult.IN_SYNC) {
                count++;
            }

            Iterator<ServerComment> commentIterator = serverComments.iterator();
            while(commentIterator.hasNext()) {
                ServerComment comment = commentIterator.next();

                // Link the comment to its chat
                comment.setLocalValues(serverChat.id, serverChat.gid);

                now = System.currentTimeMillis();
                result = Cache.INSTANCE.insertOrUpdateMessage(context, comment, cacheOptions);
                insertTime += System.currentTimeMillis() - now;

                if(result != Cache.QueryResult.IN_SYNC) {
                    commentCount++;
                }
            }

        }

        logTrace("Took " + downloadTime + "ms to download chats/messages and " + insertTime + "ms to insert " +
                count + " chats with " + commentCount + " comments");

        // The total counts changed chats and changed comments together.
        return count + commentCount;
    }

    /**
     * Deleted items are not synchronized
     * @param action The synchronization action - if this should overwrite existing data
     * @return 0 for Cabin because we don't delete
     */
    @Override
    protected int synchronizeDeleted(SynchronizeAction action) {
        // Deletions are never synchronized, so this always returns 0.
        return 0;
    }

    /** Parse a complete chat from the cabin server */
    protected Chat parseChat(Context context, ServerObject aChat) {

        long start = System.currentTimeMillis();
        Chat mCard = ServerModelHelper.parseCardFromServer(context, aChat);
        logTrace("Took " + (System.currentTimeMillis() - start) + "ms to parse card");

        return mCard;
    }

    /**
     * Parse a comment using the cabin server's JSON object
     * @param context The calling context
     * @param card The card/chat that should be referenced in the chat message object
     * @param comment The JSON (client model) for the chat message
     * @return A ChatMessage instance
     */
    protected ChatMessage parseComment(Context context, Chat card, ServerObject comment) {
        long start = System.currentTimeMillis();
        // The message is linked to the given chat by its ID; a null chat throws.
        ChatMessage mComment = ServerModelHelper.parseCommentFromServer(context, comment, card.getId());
        logTrace("Took " + (System.currentTimeMillis() - start) + "ms to parse comment");

        return mComment;
    }
}
