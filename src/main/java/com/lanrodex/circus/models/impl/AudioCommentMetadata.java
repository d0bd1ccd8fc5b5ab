/*
 * Audio-comment metadata that carries a single length, written as {"AudioComment":{"length":n}}
 * and read back through the base class's string constructor.
 */
package com.lanrodex.circus.models.impl;

import android.util.Log;

import com.lanrodex.circus.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio Comment Metadata
 * <p>
 * Content of this metadata is a length
 * 
 */
public class AudioCommentMetadata extends AbstractAdditionalMetadata {
    private static final String TAG = AudioCommentMetadata.class.getSimpleName();

    public static final String METADATA_TYPE = "AudioComment";

    protected static final String LENGTH = "length";

    /**
     * Has no field initializer, so the value set by parse during the super constructor is kept.
     */
    protected long mLength;

    public AudioCommentMetadata() {
        mLength = 0;
    }

    /**
     * If the string is invalid JSON or lacks the "AudioComment" key, parse is never called and
     * mLength keeps Java's default of 0.
     */
    public AudioCommentMetadata(String json) {
        super(json);
    }

    public AudioCommentMetadata(long length) {
        setLength(length);
    }

    public void setLength(long length) {
        mLength = length;
    }

    public long getLength() {
        return mLength;
    }

    @Override
    public JSONObject asJson() {
        JSONObject json;

        try {
            json = new JSONObject();
            json.put(LENGTH, mLength);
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
    protected void parse(JSONObject data) {
        // Passes 0 as the fallback value when reading the length field.
        mLength = JSONUtils.safeGetLong(data, LENGTH, 0);
    }

}
