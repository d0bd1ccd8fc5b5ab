/*
 * Describes one client device for the v2 API. It is filled either from the running Android device
 * through a Context or from a JSON object. It can be written back out either as a nested JSON
 * object or as flat bracketed key/value pairs. Both output paths skip the same optional values: an
 * empty name or GCM id, a battery level of -1 and a null location. The location is delegated to
 * SimpleCabinLocation, whose own sentinels decide which of its optional fields are written, and
 * the two setters return this so calls can be chained before serialising.
 */
package com.brarano.api.v2.model;

import android.content.Context;
import android.text.TextUtils;

import com.brarano.api.gcm.GCM;
import com.brarano.api.v2.BaseCabinV2Routes;
import com.brarano.utils.DeviceUtils;
import com.brarano.utils.JSONUtils;

import java.util.Hashtable;

import org.json.JSONObject;

public class DeviceInfo implements BaseCabinV2Routes.Device {

    @SuppressWarnings("unused")
    private static final String TAG = DeviceInfo.class.getSimpleName();

    /**
     * Placeholder id sent by getServerValues when mDeviceId is null; getDeviceName also reports a
     * name equal to this string as null.
     */
    protected static final String UNKNOWN_DEVICE_ID = "android.not.retrievable";

    protected String mDeviceId;
    protected String mDeviceName;
    protected ClientTypes mClientType;
    protected int mClientVersion;
    protected String mGcmId;
    /**
     * -1 means unknown: the JSON constructor uses it as the default when "battery" is absent, and
     * both serialisers omit the field at that value.
     */
    protected float mBatteryLevel;
    /**
     * Null unless read from JSON or set through setLocation; while null, no location keys are
     * serialised.
     */
    protected SimpleCabinLocation mLocation;

    /**
     * Reads the current device state once, at construction. The name stays null and the location
     * unset, so neither is serialised until the location is set.
     */
    public DeviceInfo(Context context) {

            mDeviceId       = DeviceUtils.getDeviceId(context);
            mDeviceName     = null;
            mClientType     = ClientTypes.android;
            mClientVersion  = DeviceUtils.getVersionCode(context);
            mGcmId          = GCM.getRegistrationId(context);
            mBatteryLevel   = DeviceUtils.getCurrentBatteryLevel(context);
    }

    /**
     * Missing keys fall back to the safeGet defaults: clientVersion 0, battery -1, and a null
     * location when the "location" object is absent. The client type is whatever
     * ClientTypes.fromValue returns for the stored string.
     */
    public DeviceInfo(JSONObject deviceObject) {

        mDeviceId       = JSONUtils.safeGetString(deviceObject, "deviceId");
        mDeviceName     = JSONUtils.safeGetString(deviceObject, "deviceName");
        mClientType     = ClientTypes.fromValue(JSONUtils.safeGetString(deviceObject, "clientType"));
        mClientVersion  = JSONUtils.safeGetInt(deviceObject, "clientVersion", 0);
        mGcmId          = JSONUtils.safeGetString(deviceObject, "gcmId");
        mBatteryLevel   = JSONUtils.safeGetFloat(deviceObject, "battery", -1f);

        JSONObject locationObject = JSONUtils.safeGetObject(deviceObject, "location");
        if (locationObject != null)
            mLocation = new SimpleCabinLocation(locationObject);
    }

    public String getDeviceId() { return mDeviceId; }

    /**
     * Returns null when the stored name equals UNKNOWN_DEVICE_ID, so the placeholder never
     * surfaces as a real name.
     */
    public String getDeviceName() { return UNKNOWN_DEVICE_ID.equals(mDeviceName) ? null : mDeviceName; }

    public ClientTypes getClientType() { return mClientType; }

    public int getClientVersion() { return mClientVersion; }

    public String getGcmId() { return mGcmId; }

    public float getBattery() { return mBatteryLevel; }

    public SimpleCabinLocation getLocation() { return mLocation; }

    public DeviceInfo setLocation(SimpleCabinLocation location) {

        mLocation = location;

        return this;
    }

    public DeviceInfo setGcmId(String gcmId) {

        mGcmId = gcmId;

        return this;
    }

    /**
     * deviceId and clientVersion are always written, and a null client type is written as the
     * "unknown" value. The location is embedded as a nested object built by
     * SimpleCabinLocation.asJson.
     */
    public JSONObject asJson() {

        JSONObject deviceObject = new JSONObject();

        JSONUtils.safePutString(deviceObject, "deviceId", mDeviceId);
        if (!TextUtils.isEmpty(mDeviceName))
            JSONUtils.safePutString(deviceObject, "deviceName", mDeviceName);
        JSONUtils.safePutString(
            deviceObject, "clientType",
            mClientType != null? mClientType.toString() : ClientTypes.unknown.toString());
        JSONUtils.safePutInt(deviceObject, "clientVersion", mClientVersion);
        if (!TextUtils.isEmpty(mGcmId))
            JSONUtils.safePutString(deviceObject, "gcmId", mGcmId);
        if (mBatteryLevel != -1f) // -1 marks an unknown battery level
            JSONUtils.safePutFloat(deviceObject, "battery", mBatteryLevel);
        if (mLocation != null)
            JSONUtils.safePutObject(deviceObject, "location", mLocation.asJson());

        return deviceObject;
    }

    /**
     * Wraps a field name in the bracketed key form, e.g. "gcmId" becomes "device[gcmId]".
     */
    public static String getSubKey(String key) {

        return "device["+key+"]";
    }

    /**
     * Same as getSubKey one level deeper, e.g. "lat" becomes "device[location][lat]".
     */
    public static String getLocationSubKey(String key) {

        return "device[location]["+key+"]";
    }

    /**
     * Flattens the device into bracketed keys. Unlike asJson, a null device id is replaced by
     * UNKNOWN_DEVICE_ID and a null client type is left out rather than sent as "unknown". Every
     * value is turned into text with String.valueOf, so a battery of 0.5f is sent as "0.5".
     */
    public Hashtable<String, String> getServerValues() {

        Hashtable<String, String> serverValues = new Hashtable<String, String>();

        serverValues.put(getSubKey("deviceId"),
            mDeviceId == null ? DeviceInfo.UNKNOWN_DEVICE_ID : mDeviceId);
        if (!TextUtils.isEmpty(mDeviceName))
            serverValues.put(getSubKey("deviceName"), mDeviceName);
        if (mClientType != null)
            serverValues.put(getSubKey("clientType"), mClientType.toString());
        serverValues.put(getSubKey("clientVersion"), String.valueOf(mClientVersion));
        if (!TextUtils.isEmpty(mGcmId))
            serverValues.put(getSubKey("gcmId"), mGcmId);
        if (mBatteryLevel != -1f) // -1 marks an unknown battery level
            serverValues.put(getSubKey("battery"), String.valueOf(mBatteryLevel));
        // Latitude, longitude, accuracy and timestamp are always sent with a location. Altitude,
        // bearing and speed are sent only when they differ from SimpleCabinLocation's sentinels,
        // matching its asJson.
        if (mLocation != null) {
            serverValues.put(getLocationSubKey("lat"), String.valueOf(mLocation.getLatitude()));
            serverValues.put(getLocationSubKey("lon"), String.valueOf(mLocation.getLongitude()));
            serverValues.put(getLocationSubKey("acc"), String.valueOf(mLocation.getAccuracy()));
            serverValues.put(getLocationSubKey("updatedAt"), String.valueOf(mLocation.getUpdatedAt()));
            if (mLocation.getAltitude() != SimpleCabinLocation.NO_ALTITUDE)
                serverValues.put(getLocationSubKey("altitude"), String.valueOf(mLocation.getAltitude()));
            if (mLocation.getBearing() != SimpleCabinLocation.NO_BEARING)
                serverValues.put(getLocationSubKey("bearing"), String.valueOf(mLocation.getBearing()));
            if (mLocation.getSpeed() != SimpleCabinLocation.NO_SPEED)
                serverValues.put(getLocationSubKey("speed"), String.valueOf(mLocation.getSpeed()));
        }

        return serverValues;
    }

    /**
     * Compares every field. The location goes through SimpleCabinLocation.equals and the strings
     * through TextUtils.equals, so two nulls match. The other side's name is read through
     * getDeviceName, which reports the placeholder name as null.
     */
    public boolean equals(Object obj) {

        boolean isEqual = false;

        if (obj instanceof DeviceInfo) {

            DeviceInfo deviceInfo = (DeviceInfo)obj;

            isEqual = (
                (mLocation == null ? deviceInfo.getLocation() == null : mLocation.equals(deviceInfo.getLocation())) &&
                TextUtils.equals(mDeviceId,                     deviceInfo.getDeviceId()) &&
                TextUtils.equals(mDeviceName,                   deviceInfo.getDeviceName()) &&
                mClientType     == deviceInfo.getClientType() &&
                mClientVersion  == deviceInfo.getClientVersion() &&
                TextUtils.equals(mGcmId,                        deviceInfo.getGcmId()) &&
                mBatteryLevel   == deviceInfo.getBattery()
            );
        }

        return isEqual;
    }
}
