/*
 * Holds the optional label of a location and converts it to and from a JSON object under the key
 * "label". Both constructors tolerate bad input: a null or empty string, unparseable JSON, or a
 * null object leaves the label unset, and a parse failure is only logged. getAsJSON builds a fresh
 * object on each call, and toString returns that object's JSON text.
 */
package com.lanrodex.circus.models;

import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfo {
    private static final String TAG = LocationInfo.class.getSimpleName();
    protected static final String FIELD_LABEL = "label";

    protected String mLabel;

    /**
     * A JSONException is logged and swallowed, so the caller still gets an object, but with no
     * label.
     */
    public LocationInfo(String jsonSerializedString) {
        if (!TextUtils.isEmpty(jsonSerializedString)) {
            try {
                JSONObject metadata = new JSONObject(jsonSerializedString);
                parse(metadata);
            } catch (JSONException exc) {
                Log.e(TAG, "Could not parse location metadata: " + jsonSerializedString);
            }
        }
    }

    public LocationInfo(JSONObject jsonObj) {
        if (jsonObj != null) {
            parse(jsonObj);
        }
    }

    /**
     * A null or empty label leaves the key out, so the result is an empty object and toString
     * gives "{}".
     */
    public JSONObject getAsJSON() {
        JSONObject metadata = new JSONObject();
        try {
            if (!TextUtils.isEmpty(mLabel)) {
                metadata.put(FIELD_LABEL, mLabel);
            }
        } catch (JSONException exc) {
            Log.e(TAG, "Could not construct JSON object for location metdata.");
        }
        return metadata;
    }

    @Override
    public String toString() {
        return getAsJSON().toString();
    }

    /**
     * Reads only the label field; any other keys in the object are ignored.
     */
    protected void parse(JSONObject jsonObj) {
        mLabel = JSONUtils.safeGetString(jsonObj, FIELD_LABEL);
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }
}
