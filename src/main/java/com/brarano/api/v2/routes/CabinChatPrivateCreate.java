/*
 * Creates a private chat inside a group by posting its participant list to the group's chats path.
 * Validation requires a chat, a group ID and a non-empty participants string, in that order,
 * before any request. A 201 reply carrying a body is parsed into a new chat model. A 201 without a
 * body becomes an error, and any other code becomes an unexpected response.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.CabinChat;
import com.brarano.api.v2.model.impl.CabinChatImpl;

/**
 * Api action to create a new private chat.
 */
public class CabinChatPrivateCreate extends BaseCabinApiAction<CabinChat> implements CabinRoutes.ChatPrivateCreate {

    private static final String TAG = CabinChatPrivateCreate.class.getSimpleName();

    // Data
    protected CabinChat mChat;

    public CabinChatPrivateCreate(Context context, CabinChat privateChat) {
        super(context);
        mChat = privateChat;
    }

    // ABSTRACT BASE CLASS METHODS
    @Override
    protected String getUri() {
        // The group ID sits in the path, e.g. group "g1" gives GROUP_URI_PREFIX + "g1/chats", so
        // it is not sent again as a parameter.
        return (GROUP_URI_PREFIX + mChat.getGroupId() + "/chats");
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return ACTION;
    }

    @Override
    protected BasicApiResponse.ValidationFailedResponse<CabinChat> performValidation() {
        if (mChat == null) {
            Log.w(TAG, "No chat was provided, therefore could not create chat.");
            return new BasicApiResponse.ValidationFailedResponse<>("No chat provided");
        }
        if (TextUtils.isEmpty(mChat.getGroupId())) {
            Log.w(TAG, "No group ID was provided, therefore could not create chat.");
            return new BasicApiResponse.ValidationFailedResponse<>("No group ID provided");
        }
        // Checks run in order, and the first failure is the one reported. A chat with an empty
        // group ID fails on the group before participants are looked at.
        if (TextUtils.isEmpty(mChat.getParticipantsAsString())) {
            Log.w(TAG, "No participants were provided, therefore could not create private chat.");
            return new BasicApiResponse.ValidationFailedResponse<>("No participants provided");
        }
        return null;
    }

    @Override
    protected void populateRequestParameters() {
        // Only the participants string is sent, in whatever form getParticipantsAsString produces.
        mRequestParameters.put("participants", mChat.getParticipantsAsString());
    }

    @Override
    protected BasicApiResponse<CabinChat> handleOkResponse(Context context, ServerResponse response) {
        // OK replies share the same switch, so a success code other than 201 falls to the default
        // branch.
        return handleAllOtherResponses(context, response);
    }

    @Override
    protected BasicApiResponse<CabinChat> handleAllOtherResponses(Context context, ServerResponse response) {
        switch (response.getResponseCode()) {
            case 201:
                // Created: the server echoes the stored chat
                ServerObject echoedChat = response.getResponseObject();
                if (echoedChat == null) {
                    Log.d(TAG, "No server object returned in response");
                    return new BasicApiResponse.ErrorResponse<>(response);
                }
                // Built only from the server's echoed object, so fields of the requested chat that
                // the server does not return are not carried over.
                CabinChat updatedChat = new CabinChatImpl(echoedChat.getOriginalObject());
                return new BasicApiResponse<>(updatedChat, response.getGMTServerTime());
            default:
                // The base handling runs, but its return value is dropped and UnexpectedResponse
                // is returned.
                super.handleAllOtherResponses(context, response);
                return new BasicApiResponse.UnexpectedResponse<>(response);
        }
    }

}
