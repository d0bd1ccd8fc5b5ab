/*
 * Read-only wrapper over a JSON object from the server: typed getters delegate to JSONUtils,
 * timestamp fields are parsed into epoch milliseconds, and nested arrays can be returned as lists
 * of wrappers or of strings.
 */
package com.brarano.api.communication;

import android.text.TextUtils;

import com.brarano.api.BaseRoutes;
import com.brarano.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerObject {
    private static final String TAG = ServerObject.class.getSimpleName();

    protected JSONObject mObject;

    /**
     * Throwing here on null lets every getter rely on mObject being present.
     */
    public ServerObject(JSONObject object) {
        mObject = object;
        if (mObject == null) {
            throw new RuntimeException("Attempted to create a server object with a non-existent JSON object");
        }
    }

    public String getId() {
        return JSONUtils.safeGetString(mObject, BaseRoutes.BaseParameters.ID);
    }

    /**
     * Returns 0 when the field is missing, empty or unparseable; otherwise the parsed Date's
     * milliseconds since the epoch.
     */
    public long getCreatedAt() {
        long createdAt = 0;
        String createdAtTimestamp = JSONUtils.safeGetString(mObject, BaseRoutes.BaseParameters.CREATED_AT);

        if (!TextUtils.isEmpty(createdAtTimestamp)) {
            Date date = ServerResponseHelper.parseServerDateToLocalTimeZone(createdAtTimestamp);
            if (date != null) {
                createdAt = date.getTime();
            }
        }

        return createdAt;
    }

    /**
     * Same rules as getCreatedAt, applied to the updatedAt field.
     */
    public long getUpdatedAt() {
        long updatedAt = 0;
        String updatedAtTimestamp = JSONUtils.safeGetString(mObject, BaseRoutes.BaseParameters.UPDATED_AT);

        if (!TextUtils.isEmpty(updatedAtTimestamp)) {
            Date date = ServerResponseHelper.parseServerDateToLocalTimeZone(updatedAtTimestamp);
            if (date != null) {
                updatedAt = date.getTime();
            }
        }

        return updatedAt;
    }

    public boolean hasField(String field) {
        return mObject.has(field);
    }

    public String getString(String field) {
        return JSONUtils.safeGetString(mObject, field);
    }

    public long getLong(String field, long defaultValue) {
        return JSONUtils.safeGetLong(mObject, field, defaultValue);
    }

    public int getInt(String field, int defaultValue) {
        return JSONUtils.safeGetInt(mObject, field, defaultValue);
    }

    /**
     * True only when the field read as a string equals "true"; any other string value gives false.
     */
    public boolean getBoolean(String field) {
        return (BaseRoutes.VALUE_TRUE.equals(JSONUtils.safeGetString(mObject, field)));
    }

    public JSONArray getJSONArray(String field) {
        return JSONUtils.safeGetArray(mObject, field);
    }

    public JSONObject getJSONObject(String field) {
        return JSONUtils.safeGetObject(mObject, field);
    }

    /**
     * Returns an empty list, never null, when the field is absent or safeGetArray yields null;
     * elements are wrapped in array order.
     */
    public List<ServerObject> getList(String field) {
        List<ServerObject> array = new ArrayList<ServerObject>();
        if (mObject.has(field)) {
            JSONArray arrayObj = JSONUtils.safeGetArray(mObject, field);
            if (arrayObj != null) {
                for (int i = 0; i < arrayObj.length(); i++) {
                    // If safeGetObjectFromArray returns null for an element, the constructor
                    // throws and the whole call fails.
                    array.add(new ServerObject(JSONUtils.safeGetObjectFromArray(arrayObj, i)));
                }
            }
        }

        return array;
    }

    /**
     * Same shape as getList but keeps raw strings, so an element returned as null is added as
     * null.
     */
    public List<String> getStringList(String field) {
        List<String> array = new ArrayList<String>();
        if (mObject.has(field)) {
            JSONArray arrayObj = JSONUtils.safeGetArray(mObject, field);
            if (arrayObj != null) {
                for (int i = 0; i < arrayObj.length(); i++) {
                    array.add(JSONUtils.safeGetStringFromArray(arrayObj, i));
                }
            }
        }

        return array;
    }

    @Override
    public String toString() {
        return mObject.toString();
    }

    /**
     * Returns the wrapped object itself, so changes made to it show through this wrapper.
     */
    public JSONObject getOriginalObject() {
        return mObject;
    }
}
