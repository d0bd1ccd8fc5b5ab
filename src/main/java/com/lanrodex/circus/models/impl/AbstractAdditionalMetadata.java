/*
 * Base for metadata objects whose JSON form is a single-key object: the key is the subclass's
 * metadata type and the value holds its fields. The string constructor parses the outer object
 * into mData, unwraps the inner object by type and hands it to the subclass's parse. Subclass
 * asJson implementations build the inner object and pass it through wrapMetadataType.
 */
package com.lanrodex.circus.models.impl;

import android.util.Log;

import com.lanrodex.circus.models.LocationBasedContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for the implementation of AdditionalMetadata.
 * 
 */
public abstract class AbstractAdditionalMetadata implements LocationBasedContent.AdditionalMetadata {
    private static final String TAG = AbstractAdditionalMetadata.class.getSimpleName();

    /**
     * Holds the whole outer object, not the unwrapped fields, and stays null when the input string
     * is not valid JSON.
     */
    protected JSONObject mData;

    protected AbstractAdditionalMetadata() {

    }

    public AbstractAdditionalMetadata(String jsonAsString) {
        try {
            mData = new JSONObject(jsonAsString);
        } catch (JSONException e) {
            Log.e(TAG, "Could not construct JSON object from input: " + jsonAsString, e);
            return;
        }

        JSONObject dataToParse = unwrapMetadataType(mData);
        if (dataToParse == null) {
            Log.w(TAG, "No content to parse after attempting to unwrap the metadata from " + jsonAsString);
            return;
        }

        // parse runs inside this constructor, before subclass field initializers, so an
        // initializer on a field that parse sets would overwrite the parsed value.
        parse(dataToParse);
    }

    @Override
    public boolean isMetadataType(String type) {
        return getMetadataType().equals(type);
    }

    abstract protected void parse(JSONObject data);

    protected JSONObject unwrapMetadataType(JSONObject data) {
        JSONObject unwrapped = null;
        try {
            // A missing type key throws JSONException, which is logged and turned into null, so
            // the constructor then skips parse.
            unwrapped = data == null ? null : (JSONObject) data.get(getMetadataType());
        } catch (JSONException e) {
            Log.e(TAG, "Could not find object with metadata type " + getMetadataType() + " in JSON: " + data.toString(), e);
        }

        return unwrapped;
    }

    protected JSONObject wrapMetadataType(JSONObject data) {
        JSONObject wrapped = null;

        if (data != null) {
            try {
                // For example, with type "AudioComment" the object {"length":5} becomes
                // {"AudioComment":{"length":5}}.
                wrapped = new JSONObject().put(getMetadataType(), data);
            } catch (JSONException e) {
                Log.e(TAG, "Could not add content to metadata type object", e);
            }
        }

        return wrapped;
    }

    @Override
    public String asJsonString() {
        JSONObject json = asJson();
        return json == null ? null : json.toString();
    }
}
