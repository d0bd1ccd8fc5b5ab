/*
 * Holds the length of an audio comment and converts it to and from JSON nested under the
 * "AudioComment" key. The string constructor hands the text to the base class, which parses it,
 * unwraps the object stored under getMetadataType() and passes it to parse(). asJson() goes the
 * other way, through wrapMetadataType().
 */
package com.brarano.api.v1.model.impl;

import android.util.Log;

import com.brarano.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Additional metadata for an audio comment, holding the length of the audio. It is serialized
 * under the "AudioComment" metadata type.
 */
public class AudioCommentMetadata extends AbstractAdditionalMetadata {
    private static final String TAG = AudioCommentMetadata.class.getSimpleName();

    public static final String METADATA_TYPE = "AudioComment";
    protected static final String LENGTH = "length";

    protected long mLength;

    public AudioCommentMetadata() {
        mLength = 0L;
    }

    public AudioCommentMetadata(final String json) {
        // parse() runs inside the super constructor, before this class's field initializers.
        // mLength has no initializer, so the parsed value survives; adding one would overwrite it.
        super(json);
    }

    public AudioCommentMetadata(final long length) {
        this.setLength(length);
    }

    public void setLength(final long length) {
        mLength = length;
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = null;

        json = new JSONObject();
        try {
            json.put(LENGTH, mLength);
            json = wrapMetadataType(json);
        } catch (final JSONException e) {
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
    protected void parse(final JSONObject contents) {
        // A missing "length" key gives 0.
        mLength = JSONUtils.safeGetLong(contents, LENGTH, 0L);
    }

    public long getLength() {
        return mLength;
    }
}
