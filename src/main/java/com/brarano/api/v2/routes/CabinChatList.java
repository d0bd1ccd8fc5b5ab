/*
 * Fetches the chats of a group and pairs each chat with its comment messages, returning a
 * Hashtable from chat to message list. The caller gives the group ID and the last content update
 * timestamp, and can optionally set how many comments to request per chat. handleOkResponse turns
 * each returned object into a chat model. It then turns every entry of that object's "comments"
 * array into a message model tied to that chat.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinContentApiAction;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.CabinChat;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.api.v2.model.impl.CabinChatImpl;
import com.brarano.api.v2.model.impl.CabinChatMessageImpl;
import com.brarano.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Api action to retrieve chats (everyone and private) together with their messages.
 */
public class CabinChatList extends BaseCabinContentApiAction<Hashtable<CabinChat, List<CabinChatMessage>>> implements CabinRoutes.ChatList {

    private static final String TAG = CabinChatList.class.getSimpleName();

    // Data
    protected String mGroupId;
    /**
     * Zero, the starting value, means no "comments" parameter is sent.
     */
    protected int mNumberOfComments;

    public CabinChatList(Context context, String forCabinId, long lastContentUpdatedTimestamp) {
        super(context, lastContentUpdatedTimestamp);
        mGroupId = forCabinId;
        mNumberOfComments = 0;
    }

    // BUILDER METHODS

    public CabinChatList setNumberOfComments(int numberOfComments) {
        mNumberOfComments = numberOfComments;
        return this;
    }

    // ABSTRACT BASE CLASS METHODS

    @Override
    protected String getUri() {
        // A non-empty group ID gives the group path, e.g. "g1" yields GROUP_URI_PREFIX +
        // "g1/chats". Otherwise the route's plain URI is used.
        return (!TextUtils.isEmpty(mGroupId)) ? GROUP_URI_PREFIX + mGroupId + "/chats" : URI;
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return ACTION;
    }

    @Override
    protected void populateRequestParameters() {
        // Base parameters go in first. The comment count is added only when positive, e.g. 5 sends
        // "comments"="5".
        super.populateRequestParameters();
        if (mNumberOfComments > 0) {
            mRequestParameters.put("comments", String.valueOf(mNumberOfComments));
        }
    }

    @Override
    protected BasicApiResponse<Hashtable<CabinChat, List<CabinChatMessage>>> handleOkResponse(Context context, ServerResponse response) {
        Hashtable<CabinChat, List<CabinChatMessage>> result = new Hashtable<>();
        // A null response or an empty array returns UnexpectedResponse rather than an empty
        // success, so a group with no chats is reported as unexpected.
        if (response == null || response.getResponseArray().isEmpty()) {
            Log.w(TAG, "No chats returned.");
            return new BasicApiResponse.UnexpectedResponse<>(response);
        }
        for (ServerObject serverChat: response.getResponseArray()) {
            JSONObject serverChatObj = serverChat.getOriginalObject();
            CabinChat chat = new CabinChatImpl(serverChatObj);
            List<CabinChatMessage> messages = new ArrayList<>();
            // Now collect all comments
            JSONArray commentsArray = JSONUtils.safeGetArray(serverChatObj, "comments");
            // A chat with a missing or empty "comments" array still gets an entry, mapped to an
            // empty list.
            if (commentsArray != null && commentsArray.length() > 0) {
                for (int i = 0; i < commentsArray.length(); i++) {
                    JSONObject aComment = JSONUtils.safeGetObjectFromArray(commentsArray, i);
                    // Each message takes its group and chat IDs from the parsed chat, not from the
                    // comment object.
                    CabinChatMessage message = new CabinChatMessageImpl(chat.getGroupId(), chat.getId(), aComment);
                    messages.add(message);
                }
            }
            // Keys follow CabinChat's equals and hashCode, so a later chat equal to an earlier one
            // replaces its message list. Server order is not kept.
            result.put(chat, messages);
            Log.d(TAG, "Parsed " + messages.size() + " messages for " + (chat.isEveryoneChat() ? "Everyone" : "private") + " chat " + chat.getId() + " in group " + chat.getGroupId());
        }
        return new BasicApiResponse<>(result, response.getGMTServerTime());
    }

}
