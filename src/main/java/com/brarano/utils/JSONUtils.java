/*
 * Every getter first asks has(), which turns a null object or key, a missing key or a JSON null
 * into the default before any opt call runs. Every putter goes through safePut, which skips a null
 * object or key and logs errors instead of throwing.
 */
package com.brarano.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON getters and putters that never throw: a missing key, a JSON null or a value of another
 * type gives the default (null for objects, arrays and strings).
 */
public class JSONUtils {
    private static final String TAG = JSONUtils.class.getSimpleName();

    protected static boolean has(JSONObject object, String key) {
        return object != null && key != null && object.has(key) && !object.isNull(key);
    }

    public static String safeGetString(JSONObject object, String key) {
        // optString turns a number or boolean into its text, so a value of 5 gives "5" rather than
        // null.
        return has(object, key) ? object.optString(key, null) : null;
    }

    public static int safeGetInt(JSONObject object, String key, int defaultValue) {
        // optInt also reads a numeric string, so "42" gives 42 and 4.9 gives 4; text that is not a
        // number gives the default.
        return has(object, key) ? object.optInt(key, defaultValue) : defaultValue;
    }

    public static long safeGetLong(JSONObject object, String key, long defaultValue) {
        return has(object, key) ? object.optLong(key, defaultValue) : defaultValue;
    }

    public static double safeGetDouble(JSONObject object, String key, double defaultValue) {
        return has(object, key) ? object.optDouble(key, defaultValue) : defaultValue;
    }

    public static float safeGetFloat(JSONObject object, String key, float defaultValue) {
        // Read as a double and then narrowed, so it follows safeGetDouble's rules.
        return (float) safeGetDouble(object, key, defaultValue);
    }

    public static boolean safeGetBoolean(JSONObject object, String key, boolean defaultValue) {
        return has(object, key) ? object.optBoolean(key, defaultValue) : defaultValue;
    }

    public static JSONObject safeGetObject(JSONObject object, String key) {
        return has(object, key) ? object.optJSONObject(key) : null;
    }

    public static JSONArray safeGetArray(JSONObject object, String key) {
        return has(object, key) ? object.optJSONArray(key) : null;
    }

    /**
     * The array under <code>key</code>, also when the server sent it as JSON text in a string.
     */
    public static JSONArray safeGetArrayFromArray(JSONObject object, String key) {
        // A real array is taken as it is; otherwise a string such as "[1,2]" is parsed into a
        // two-item array, and text that does not parse is logged and gives null.
        JSONArray array = safeGetArray(object, key);
        if (array == null) {
            String text = safeGetString(object, key);
            if (text != null) {
                try {
                    array = new JSONArray(text);
                } catch (JSONException e) {
                    Log.w(TAG, "Not an array: " + key, e);
                }
            }
        }
        return array;
    }

    public static JSONObject safeGetObjectFromArray(JSONArray array, int index) {
        // optJSONObject gives null for an index out of range or for an item that is not an object.
        return array == null ? null : array.optJSONObject(index);
    }

    public static String safeGetStringFromArray(JSONArray array, int index) {
        // isNull is true for an index out of range as well as for a JSON null, so both give null.
        return array == null || array.isNull(index) ? null : array.optString(index, null);
    }

    protected static void safePut(JSONObject object, String key, Object value) {
        if (object != null && key != null) {
            try {
                // JSONObject.put rejects a NaN or infinite number with a JSONException, which is
                // logged here; a null value removes the key.
                object.put(key, value);
            } catch (JSONException e) {
                Log.w(TAG, "Could not put " + key, e);
            }
        }
    }

    public static void safePutString(JSONObject object, String key, String value) {
        safePut(object, key, value);
    }

    public static void safePutInt(JSONObject object, String key, int value) {
        safePut(object, key, value);
    }

    public static void safePutLong(JSONObject object, String key, long value) {
        safePut(object, key, value);
    }

    public static void safePutDouble(JSONObject object, String key, double value) {
        safePut(object, key, value);
    }

    public static void safePutFloat(JSONObject object, String key, float value) {
        // Widened to a Double, so 0.1f is stored as 0.10000000149011612.
        safePut(object, key, (double) value);
    }

    public static void safePutBoolean(JSONObject object, String key, boolean value) {
        safePut(object, key, value);
    }

    public static void safePutObject(JSONObject object, String key, JSONObject value) {
        safePut(object, key, value);
    }

    public static void safePutArray(JSONObject object, String key, JSONArray value) {
        safePut(object, key, value);
    }
}
