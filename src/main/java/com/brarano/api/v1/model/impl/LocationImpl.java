package com.brarano.api.v1.model.impl;

import com.brarano.api.v1.model.Location;

import java.util.Date;

/**
 * Representation of a Location.
 */
public class LocationImpl implements Location {
    private static final String         TAG = LocationImpl.class.getSimpleName();

    /**
     * "Raw" data
     */
    protected String                    mId;
    protected String                    mDeviceId;
    protected Date                      mUpdateTime;
    protected double                    mLatitude;
    protected double                    mLongitude;
    protected double                    mAccuracy;
    protected double                    mAltitude;
    protected double                    mBearing;
    protected double                    mSpeed;
    protected Location.CircusLocationProvider mProviderId;

    /**
     * Constructs a Location object using the parameters. The extra data
     * (accuracy, altitude, bearing, speed) is marked as unset, and a null
     * provider is stored as Unset.
     * 
     * @param latitude
     *            - The latitude in degrees.
     * @param longitude
     *            - The longitude in degrees.
     * @param updateTime
     *            - The time the update took place.
     * @param providerId
     *            - The identifier associated to the LocationProvider.
     */
    protected LocationImpl(double latitude, double longitude, Date updateTime, CircusLocationProvider providerId) {
        // Setup the fields; this can be any data set desired
        mLatitude = latitude;
        mLongitude = longitude;
        // -1 marks accuracy, altitude, bearing and speed as unset until addExtraData supplies real
        // values.
        mAccuracy = -1;
        mAltitude = -1;
        mBearing = -1;
        mSpeed = -1;

        mUpdateTime = updateTime;
        // A null provider is stored as Unset, so getProvider never returns null unless setProvider
        // is later given null.
        mProviderId = (providerId != null) ? providerId : CircusLocationProvider.Unset;
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public double getAccuracy() {
        return mAccuracy;
    }

    @Override
    public Date getUpdateTime() {
        return mUpdateTime;
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * Sets the ID associated to the Location instance.
     * 
     * @param id.
     */
    public void setId(String id) {
        mId = id;
    }

    @Override
    public void addExtraData(double accuracy, double altitude, double bearing, double speed) {
        mAccuracy = accuracy;
        mAltitude = altitude;
        mBearing = bearing;
        mSpeed = speed;
    }

    @Override
    public double getAltitude() {
        return mAltitude;
    }

    @Override
    public double getBearing() {
        return mBearing;
    }

    @Override
    public double getSpeed() {
        return mSpeed;
    }

    /**
     * Adds a toString method for debugging output
     */
    @Override
    public String toString() {
        final StringBuilder buff = new StringBuilder();
        buff.append("Location: ").append(mLatitude).append(" ").append(mLongitude).append(" ").append(mUpdateTime)
                .append(" ").append(mId);

        return buff.toString();
    }

    @Override
    public Location.CircusLocationProvider getProvider() {
        return mProviderId;
    }

    /**
     * Sets the provider the location is coming from.
     * 
     * @param providerId
     */
    public void setProvider(CircusLocationProvider providerId) {
        // Unlike the constructor, this stores null as given, which would make asAndroidLocation
        // fail on getProvider().toString().
        mProviderId = providerId;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    @Override
    public android.location.Location asAndroidLocation() {
        // The provider's toString becomes the Android provider name, so a null provider throws
        // here.
        android.location.Location androidLoc = new android.location.Location(getProvider().toString());
        androidLoc.setLatitude(mLatitude);
        androidLoc.setLongitude(mLongitude);
        // Unset values of -1 are copied as-is, so an Android Location built before addExtraData
        // carries accuracy, bearing and speed of -1.0.
        androidLoc.setAccuracy((float) mAccuracy);
        androidLoc.setAltitude(mAltitude);
        androidLoc.setBearing((float) mBearing);
        androidLoc.setSpeed((float) mSpeed);
        return androidLoc;
    }
}
