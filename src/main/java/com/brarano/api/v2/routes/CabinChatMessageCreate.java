/*
 * Posts a new message to a chat's comments endpoint. performValidation rejects a null message or a
 * missing chat ID with a ValidationFailedResponse. populateRequestParameters turns the message's
 * author, group, type, text, media, metadata and location into request parameters, leaving out the
 * optional ones that are absent. Both OK and other replies pass through one switch, where only a
 * 201 with a body becomes a new message model.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.model.MediaType;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.api.v2.model.impl.CabinChatMessageImpl;
import com.brarano.utils.BaseLocationUtils;

/**
 * Api action to create a message within either an Everyone or private chat.
 */
public class CabinChatMessageCreate extends BaseCabinApiAction<CabinChatMessage> implements CabinRoutes.ChatMessageCreate {

    private static final String TAG = CabinChatMessageCreate.class.getSimpleName();

    // Data
    protected CabinChatMessage mMessage;

    public CabinChatMessageCreate(Context context, CabinChatMessage message) {
        super(context);
        mMessage = message;
    }

    // ABSTRACT BASE CLASS METHODS
    @Override
    protected String getUri() {
        // Builds the path from the message's chat ID, e.g. chat "c7" gives URI_PREFIX +
        // "c7/comments".
        return (URI_PREFIX + mMessage.getChatId() + "/comments");
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return ACTION;
    }

    @Override
    protected BasicApiResponse.ValidationFailedResponse<CabinChatMessage> performValidation() {
        if (mMessage == null) {
            Log.w(TAG, "No message was provided, therefore could not perform operation");
            return new BasicApiResponse.ValidationFailedResponse<>("No message was provided");
        }
        if (TextUtils.isEmpty(mMessage.getChatId())) {
            Log.w(TAG, "No chat parent was provided, therefore could not perform operation");
            return new BasicApiResponse.ValidationFailedResponse<>("No parent chat was provided");
        }
        // Returning null means validation passed.
        return null;
    }

    @Override
    protected void populateRequestParameters() {
        mRequestParameters.put("uid", mMessage.getAuthorId());
        mRequestParameters.put("gid", mMessage.getGroupId());
        // A message with no type is sent as TEXT.
        mRequestParameters.put("mediaType", (mMessage.getType() != null) ? mMessage.getType().toString() : MediaType.TEXT.toString());
        if (!TextUtils.isEmpty(mMessage.getText())) {
            mRequestParameters.put("title", mMessage.getText());
        }
        if (mMessage.getMediaDescriptor() != null) {
            mRequestParameters.put("mediaUri", mMessage.getMediaDescriptor().toString());
        }
        if (mMessage.getMetadata() != null) {
            mRequestParameters.put("additionalMetadata", mMessage.getMetadata().asJsonString());
        }
        // Latitude and longitude are sent only as a pair, and only when BaseLocationUtils accepts
        // them together.
        if (BaseLocationUtils.isValidLatLong(mMessage.getLatitude(), mMessage.getLongitude())) {
            mRequestParameters.put("location.lat", String.valueOf(mMessage.getLatitude()));
            mRequestParameters.put("location.lon", String.valueOf(mMessage.getLongitude()));
        }
    }

    @Override
    protected BasicApiResponse<CabinChatMessage> handleOkResponse(Context context, ServerResponse response) {
        // OK replies share the same switch, so a success code other than 201 ends in the default
        // branch and returns UnexpectedResponse.
        return handleAllOtherResponses(context, response);
    }

    @Override
    protected BasicApiResponse<CabinChatMessage> handleAllOtherResponses(Context context, ServerResponse response) {
        switch (response.getResponseCode()) {
            case 201:
                // Created: the server echoes the stored message
                ServerObject echoedChatMessage = response.getResponseObject();
                // A 201 without a body object is reported as an error, not a success.
                if (echoedChatMessage == null) {
                    Log.d(TAG, "No server object returned in response");
                    return new BasicApiResponse.ErrorResponse<>(response);
                }
                // The new message takes its group and chat IDs from the message that was sent, and
                // everything else from the server's echoed object.
                CabinChatMessage updatedChatMessage = new CabinChatMessageImpl(mMessage.getGroupId(), mMessage.getChatId(), echoedChatMessage.getOriginalObject());
                return new BasicApiResponse<>(updatedChatMessage, response.getGMTServerTime());
            default:
                // The base handling runs, but its return value is dropped and UnexpectedResponse
                // is returned.
                super.handleAllOtherResponses(context, response);
                return new BasicApiResponse.UnexpectedResponse<>(response);
        }
    }

}
