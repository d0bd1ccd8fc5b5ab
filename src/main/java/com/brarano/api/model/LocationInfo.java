/*
 * Holds a location label for message metadata and converts it to and from JSON.
 */
package com.brarano.api.model;

import android.text.TextUtils;
import android.util.Log;

import com.brarano.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message model metadata for location.
 */
public class LocationInfo {

    private static final String TAG = LocationInfo.class.getSimpleName();
    protected static final String FIELD_LABEL = "label";
    protected String mLabel;

    /**
     * A null object leaves the label null.
     */
    public LocationInfo(JSONObject object) {

        if (object != null) {

            parse(object);
        }
    }

    /**
     * Null, empty or unparseable text leaves the label null; the parse error is only logged.
     */
    public LocationInfo(String json) {

        if (!TextUtils.isEmpty(json)) {

            try {

                parse(new JSONObject(json));

            } catch (JSONException je) {

                Log.e(TAG, "Could not parse location metadata: " + json);
            }
        }
    }

    /**
     * Parse the JSON object for LocationInfo metadata.
     */
    protected void parse(JSONObject json) {

        mLabel = JSONUtils.safeGetString(json, FIELD_LABEL);
    }

    /**
     * Return this location info as a JSON object.
     */
    public JSONObject getAsJSON() {

        JSONObject object = new JSONObject();
        try {

            // A null or empty label is left out, so a label of "" serialises to an empty object
            // {}.
            if (!TextUtils.isEmpty(mLabel)) {

                object.put(FIELD_LABEL, mLabel);
            }

        } catch (JSONException je) {

            Log.e(TAG, "Could not construct JSON object for location metdata.");
        }

        return object;
    }

    /**
     * Get the location label.
     */
    public String getLabel() {

        return mLabel;
    }

    /**
     * Set the location label.
     */
    public void setLabel(String label) {

        mLabel = label;
    }

    @Override
    public String toString() {

        // Returns the same JSON text that getAsJSON builds, for example {"label":"Home"}.
        return getAsJSON().toString();
    }

}
