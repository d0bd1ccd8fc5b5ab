/*
 * Holds one device's battery level and location on top of the shared base model fields. An
 * instance is built from a database cursor, from a parcel, or from a device ID and then filled
 * through chainable setters. The parcel constructor reads the base fields first, then the
 * location, then the battery level. This is the same order writeToParcel writes them, so the two
 * methods must change together.
 */
package com.brarano.api.v2.model.impl;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.brarano.api.v2.model.CabinContract;
import com.brarano.api.v2.model.SimpleCabinLocation;
import com.brarano.api.v2.model.UserDeviceData;
import com.brarano.utils.CursorUtils;

/**
 * Default V2 implementation class for {@link UserDeviceData} contract.
 */
public class UserDeviceDataImpl extends AbstractBaseCabinModel
        implements UserDeviceData, CabinContract.V2UserDeviceData {

    private static final String TAG = UserDeviceDataImpl.class.getSimpleName();

    /**
     * Rebuilds instances through the Parcel constructor, and newArray hands back a
     * UserDeviceDataImpl array under the interface type.
     */
    public static final Parcelable.Creator<UserDeviceData> CREATOR = new Parcelable.Creator<UserDeviceData>() {
        @Override
        public UserDeviceData createFromParcel(Parcel source) {
            return new UserDeviceDataImpl(source);
        }

        @Override
        public UserDeviceData[] newArray(int size) {
            return new UserDeviceDataImpl[size];
        }
    };

    // Data
    protected SimpleCabinLocation mLocation;
    /**
     * The cursor constructor passes -1 as the fallback for the "BatteryPercent" column.
     */
    protected double mBatteryLevel;

    protected UserDeviceDataImpl() {
        // default constructor
    }

    public UserDeviceDataImpl(String deviceId) {
        this();
        mId = deviceId;
    }

    /**
     * Location is not read from the cursor, so it stays null until setLocation is called.
     */
    public UserDeviceDataImpl(Cursor data) {
        super(data);
        // Assigned after super(data), so the "deviceId" column wins over any ID the base
        // constructor set.
        mId = CursorUtils.safeGetString(data, "deviceId");
        mBatteryLevel = CursorUtils.safeGetDouble(data, "BatteryPercent", -1);
    }

    public UserDeviceDataImpl(Parcel input) {
        super(input);
        mLocation = input.readParcelable(SimpleCabinLocation.class.getClassLoader());
        mBatteryLevel = input.readDouble();
    }

    @Override
    public String getDeviceID() {
        return getId();
    }

    @Override
    public double getBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public SimpleCabinLocation getLocation() {
        return mLocation;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof UserDeviceData) {
            UserDeviceData detail = (UserDeviceData) o;
            equals = super.equals(o)
                    && this.mBatteryLevel == detail.getBatteryLevel()
                    && this.mCreatedAt == detail.getCreatedAt()
                    && this.mUpdatedAt == detail.getUpdatedAt();
        }
        return equals;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mLocation, flags);
        dest.writeDouble(mBatteryLevel);
    }

    // BUILDER METHODS

    public UserDeviceDataImpl setLocation(SimpleCabinLocation location) {
        // Returns this so setters chain, e.g. new
        // UserDeviceDataImpl(id).setLocation(loc).setBatteryLevel(80).
        this.mLocation = location;
        return this;
    }

    public UserDeviceDataImpl setBatteryLevel(double batteryLevel) {
        this.mBatteryLevel = batteryLevel;
        return this;
    }

}
