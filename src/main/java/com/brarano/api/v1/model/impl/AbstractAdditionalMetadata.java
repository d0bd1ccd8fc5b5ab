package com.brarano.api.v1.model.impl;

import android.util.Log;

import com.brarano.api.v1.model.LocationBasedContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to provide some default implementations and utilities for various additiona metadata
 * that could be added to a card.
 */
public abstract class AbstractAdditionalMetadata implements LocationBasedContent.AdditionalMetadata {
    private static final String TAG = AbstractAdditionalMetadata.class.getSimpleName();

    protected JSONObject mData;

    protected AbstractAdditionalMetadata() {
    }

    /**
     * Constructor takes the JSON string of metadata. Subclasses can call this, and then their own
     * {@code parse } method  with the data within the metadata-type object.
     *
     * @param json JSON string of metadata contents
     */
    public AbstractAdditionalMetadata(final String json) {
        // first parse all JSON into an object that we can unwrap
        try {
            // If the input is not valid JSON, mData stays null and parse() never runs, so subclass
            // fields keep their Java defaults.
            mData = new JSONObject(json);
        } catch (final JSONException e) {
            Log.e(TAG, "Could not construct JSON object from input: " + json, e);
            return;
        }

        // now unwrap, and send actual content to subclass parse()
        final JSONObject content = unwrapMetadataType(mData);
        // unwrapMetadataType() returns null when the metadata type key is missing, so parse() is
        // skipped and the object keeps default values.
        if (content == null) {
            Log.w(TAG, "No content to parse after attempting to unwrap the metadata from " + json);
        } else {
            // parse() runs inside this super constructor, before any subclass field initializers
            // run. A subclass field given an initializer would overwrite what parse() set.
            parse(content);
        }
    }

    @Override
    public boolean isMetadataType(final String possibleType) {
        // getMetadataType() must not return null. A null argument simply yields false.
        return getMetadataType().equals(possibleType);
    }

    /**
     * Pulls the metadata type as parsed from the input string, using {@linkplain #getMetadataType()
     * } as the key, to pull a {@linkplain org.json.JSONObject} that contains the raw metadata
     * object of the {@linkplain LocationBasedContent.AdditionalMetadata} impl class. Subclasses
     * will get the JSON object data provided by this method as input to their implementation of the
     * {@linkplain #parse(org.json.JSONObject)} method, and hence it's up to individual
     * implementations to know what type of things they are looking for in this JSON object. If the
     * metadata type key is not found in the parsed JSON, then an error is logged and null will
     * be returned.
     *
     * @param json JSON object parsed from input
     * @return a {@linkplain org.json.JSONObject} containing the actual metadata contents for the
     * impl class, or null if anything is amiss
     */
    protected JSONObject unwrapMetadataType(final JSONObject json) {
        JSONObject contents = null;
        try {
            // Only JSONException is caught, so the value under the type key must be a JSON object.
            // For example, the input {"Avatar": {...}} yields the inner object.
            contents = json == null ? null : (JSONObject) json.get(getMetadataType());
        } catch (final JSONException e) {
            // json is non-null here because the null case never calls get().
            Log.e(TAG, "Could not find object with metadata type " + getMetadataType() +
                    " in JSON: " + json.toString(), e);
        }

        return contents;
    }

    /**
     * Places the given contents in a new {@linkplain JSONObject}, using the metadata type (obtained
     * from {@linkplain #getMetadataType()} ) as the key. This can be used by implementing classes
     * by passing in their raw JSON object of their metadata impl class
     * (e.g. {@linkplain AvatarMetadata}), thus "wrapping" it based on the metadata type.
     *
     * @param json contents of {@linkplain LocationBasedContent.AdditionalMetadata} implementation
     * @return {@linkplain JSONObject} wrapping the given contents using the metadata type, or null
     * in case something goes wrong
     */
    protected JSONObject wrapMetadataType(final JSONObject json) {
        JSONObject wrapped = null;
        if (json != null) {
            // wrap everything up under the metadata type key
            try {
                // The result has the shape {"<metadata type>": json}, which is exactly what
                // unwrapMetadataType() reads back.
                wrapped = new JSONObject().put(getMetadataType(), json);
            } catch (final JSONException e) {
                Log.e(TAG, "Could not add content to metadata type object", e);
            }
        }

        return wrapped;
    }

    @Override
    public String asJsonString() {
        final JSONObject json = asJson();
        // asJson() may return null when building fails, and that null is passed through rather
        // than turned into an empty string.
        return json == null ? null : json.toString();
    }

    @Override
    public String toString() {
        // Because it delegates to asJsonString(), toString() can return null.
        return asJsonString();
    }

    /**
     * This method is provided the actual contents of the metadata's JSON object. For example, if
     * the input JSON format was
     * <pre>
     * {
     *     "SomeMetadataType": {
     *        "key1": "value1",
     *        "key2": "value2"
     *     }
     * }
     *
     * this method will be provided a {@linkplain JSONObject} constructed from parsing
     *
     *     {
     *        "key1": "value1",
     *        "key2": "value2"
     *     }
     * </pre>
     * based on the provided metadata type. Implementing classes can pull whatever fields they need
     * without having to know anything about the metadata type.
     *
     * @param contents putative JSON representation of actual "raw" metadata object (e.g. as parsed
     *                 from a string)
     */
    protected abstract void parse(JSONObject contents);
}
