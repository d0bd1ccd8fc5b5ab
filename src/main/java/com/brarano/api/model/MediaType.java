package com.brarano.api.model;

import android.text.TextUtils;
import android.util.Log;

/**
 * Enumeration for the media types.
 */
public enum MediaType {
    TEXT,
    PHOTO,
    VOICE,
    EMOTICON,
    SEND_LOCATION,
    CHAT,
    UNKNOWN;

    private static final String TAG = MediaType.class.getSimpleName();

    /**
     * Get the MediaType enum from the given string value.
     * 
     * @param type The string representation of MediaType to parse.
     * @param defaultValue The default value to use if the given string is not
     * equal to any of the enum values.
     * @return The parsed MediaType value or the defaultValue passed in.
     */
    public static MediaType fromValue(String type, MediaType defaultValue) {

        if (!TextUtils.isEmpty(type)) {

            for (MediaType mediaType : MediaType.values()) {

                // Exact, case sensitive match on the constant name, e.g. "SEND_LOCATION".
                if (mediaType.toString().equals(type)) {

                    return mediaType;
                }
            }

            Log.w(TAG, "No media type found so assuming default value instead of: " + type);
            // The caller's default is returned as given, which may be null.
            return defaultValue;
        }

        return defaultValue;
    }
}
