/*
 * Battery-level metadata made of a device id, a raw level and a scale, written as device, level
 * and scale fields and wrapped under the "BatteryLevel" type key by the imported base class.
 * Parsing uses -1 for a missing level or scale, and getPercentage turns level and scale into a
 * fraction only when neither holds that marker.
 */
package com.lanrodex.circus.models.impl;

import android.util.Log;

import com.brarano.api.v1.model.impl.AbstractAdditionalMetadata;
import com.brarano.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Battery level Metadata
 * 
 */
public class BatteryMetadata extends AbstractAdditionalMetadata {
    private static final String TAG = BatteryMetadata.class.getSimpleName();

    protected static final String FIELD_DEVICE = "device";
    protected static final String FIELD_LEVEL = "level";
    protected static final String FIELD_SCALE = "scale";

    public static final String METADATA_TYPE = "BatteryLevel";

    protected String mDeviceId;
    protected int mLevel;
    protected int mScale;

    /**
     * Leaves level and scale at 0 and the device id null until the setters are called.
     */
    public BatteryMetadata() {
    }

    public BatteryMetadata(String json) {
        super(json);
    }

    @Override
    public JSONObject asJson() {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put(FIELD_DEVICE, mDeviceId);
            json.put(FIELD_LEVEL, mLevel);
            json.put(FIELD_SCALE, mScale);

            json = wrapMetadataType(json);
        } catch (JSONException e) {
            Log.e(TAG, "Could not construct JSON object from content.", e);
            json = null;
        }

        return json;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getLevel() {
        return mLevel;
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    /**
     * Get battery percentage
     * 
     * @return 0 if battery level or scale is not set
     */
    public float getPercentage() {
        // Returns level divided by scale as a fraction, not a value out of 100: level 45 and scale
        // 100 give 0.45. The -1 check catches only the marker that parse uses for a missing value.
        if (mScale != -1 && mLevel != -1)
            return ((float) mLevel / (float) mScale);
        else
            return 0;
    }

    public int getScale() {
        return mScale;
    }

    @Override
    protected void parse(JSONObject data) {
        mDeviceId = JSONUtils.safeGetString(data, FIELD_DEVICE);
        // -1 is the marker for a level that is not set, which getPercentage tests for.
        mLevel = JSONUtils.safeGetInt(data, FIELD_LEVEL, -1);
        mScale = JSONUtils.safeGetInt(data, FIELD_SCALE, -1);
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public void setScale(int scale) {
        mScale = scale;
    }
}
