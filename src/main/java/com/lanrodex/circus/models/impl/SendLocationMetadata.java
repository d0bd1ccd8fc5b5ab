/*
 * Extends the photo metadata with an optional preset message, which is stored in JSON as an
 * integer id under "messageId" next to the width and height. asJson builds the photo fields itself
 * instead of calling the parent's asJson. parse lets the parent read the dimensions first and then
 * maps the id back to a Message.
 */
package com.lanrodex.circus.models.impl;

import android.util.Log;

import com.lanrodex.circus.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SendLocationMetadata extends PhotoMetadata {

    public final static String METADATA_TYPE = "SendLocation";

    private final static String TAG = SendLocationMetadata.class.getSimpleName();

    protected final static String FIELD_MESSAGE_ID = "messageId";

    protected Message mMessage;

    public SendLocationMetadata() { }

    public SendLocationMetadata(final String jsonAsString) {
        super(jsonAsString);
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = null;

        try {
            json = new JSONObject();
            // The message id is left out if no message was set.
            if (mMessage != null) {
                json.put(FIELD_MESSAGE_ID, mMessage.getId());
            }

            // Add PhotoMetadata fields
            json.put(WIDTH, mWidth);
            json.put(HEIGHT, mHeight);

            json = wrapMetadataType(json);
        } catch (JSONException e) {
            Log.e(TAG, "Could not construct JSON object from content.", e);
            json = null;
        }

        return json;
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    @Override
    protected void parse(JSONObject json) {
        super.parse(json);

        // The ids in this switch must match those given to the Message constants. For example,
        // messageId 2 becomes RunningLate, while an absent key (read as 0) or any unknown id
        // leaves no message.
        switch (JSONUtils.safeGetInt(json, FIELD_MESSAGE_ID, 0)) {
            case 1:
                mMessage = Message.HereRightNow;
                break;
            case 2:
                mMessage = Message.RunningLate;
                break;
            case 3:
                mMessage = Message.BeThereIn15;
                break;
            default:
                mMessage = null;
        }
    }

    /**
     * Returns this instance so the call can be chained after construction.
     */
    public SendLocationMetadata setMessageId(Message messageId) {
        mMessage = messageId;

        return this;
    }

    public Message getMessage() {
        return mMessage;
    }

    public static enum Message {
        HereRightNow(1),
        RunningLate(2),
        BeThereIn15(3);

        protected int mId;

        private Message(final int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

    }

}
