/*
 * Holds a location fix: coordinates, accuracy, optional altitude, bearing and speed, and an update
 * time in milliseconds. It can be built from raw values, from JSON, from a Parcel or as a copy.
 * Unknown optional fields hold the NO_ALTITUDE, NO_BEARING and NO_SPEED sentinels, which asJson
 * leaves out and the JSON constructor restores, so a JSON round trip keeps them. The Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.brarano.api.v2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brarano.api.BaseRoutes;
import com.brarano.api.v2.BaseCabinV2Routes;
import com.brarano.utils.JSONUtils;

import org.json.JSONObject;

public class SimpleCabinLocation implements BaseCabinV2Routes.BaseLocation, Parcelable {

    @SuppressWarnings("unused")
    private static final String TAG = SimpleCabinLocation.class.getSimpleName();

    /**
     * These sentinels are compared with == here and in DeviceInfo, so a real value equal to one of
     * them is treated as missing.
     */
    public static final float NO_ACCURACY   = Float.MAX_VALUE;
    public static final double NO_ALTITUDE  = Double.MIN_VALUE;
    public static final float NO_BEARING    = Float.MIN_VALUE;
    public static final float NO_SPEED      = -1f;

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Creator<SimpleCabinLocation> CREATOR = new Creator<SimpleCabinLocation>() {

        public SimpleCabinLocation createFromParcel(Parcel source) {

            return new SimpleCabinLocation(source);
        }

        public SimpleCabinLocation[] newArray(int size) {

            return new SimpleCabinLocation[size];
        }
    };

    protected double mLatitude;
    protected double mLongitude;
    protected float mAccuracy;
    protected double mAltitude;
    protected float mBearing;
    protected float mSpeed;
    protected long mUpdatedAt;

    /**
     * Leaves every field at zero, including the optional ones, rather than at their sentinels.
     */
    protected SimpleCabinLocation() { }

    /**
     * The optional fields start at their sentinels, and the timestamp is set to the current time.
     */
    public SimpleCabinLocation(double latitude, double longitude, float accuracy) {

        mLatitude   = latitude;
        mLongitude  = longitude;
        mAccuracy   = accuracy;
        mAltitude   = NO_ALTITUDE;
        mBearing    = NO_BEARING;
        mSpeed      = NO_SPEED;
        mUpdatedAt  = System.currentTimeMillis();
    }

    /**
     * Takes "updatedAt" from the JSON, or the current time when the key is missing, then delegates
     * to the two-argument constructor.
     */
    public SimpleCabinLocation(JSONObject locationObject) {

        this(locationObject,
            JSONUtils.safeGetLong(
                locationObject, "updatedAt",
                System.currentTimeMillis()));
    }

    /**
     * First fills the fields with the no-location value and NO_ACCURACY, so each safeGet call
     * below falls back to that value when its key is missing.
     */
    public SimpleCabinLocation(JSONObject locationObject, long updatedAt) {

        this(BaseRoutes.NO_LOCATION_VALUE.doubleValue(), BaseRoutes.NO_LOCATION_VALUE.doubleValue(), NO_ACCURACY);

        mLatitude   = JSONUtils.safeGetDouble(locationObject, "lat", mLatitude);
        mLongitude  = JSONUtils.safeGetDouble(locationObject, "lon", mLongitude);
        mAccuracy   = JSONUtils.safeGetFloat(locationObject, "acc", mAccuracy);
        mAltitude   = JSONUtils.safeGetDouble(locationObject, "altitude", NO_ALTITUDE);
        // A stored -1 is also mapped to the sentinel for altitude and bearing, so "bearing": -1
        // means no bearing. Speed needs no such step because its sentinel already is -1.
        if (mAltitude == -1f)
            mAltitude = NO_ALTITUDE; // -1 is also read as no altitude
        mBearing    = JSONUtils.safeGetFloat(locationObject, "bearing", NO_BEARING);
        if (mBearing == -1f)
            mBearing = NO_BEARING;
        mSpeed      = JSONUtils.safeGetFloat(locationObject, "speed", NO_SPEED);
        // The timestamp comes from the argument, replacing the current time set by the delegated
        // constructor.
        mUpdatedAt  = updatedAt;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * shifts every later field.
     */
    public SimpleCabinLocation(Parcel in) {

        mLatitude   = in.readDouble();
        mLongitude  = in.readDouble();
        mAccuracy   = in.readFloat();
        mAltitude   = in.readDouble();
        mBearing    = in.readFloat();
        mSpeed      = in.readFloat();
        mUpdatedAt  = in.readLong();
    }

    /**
     * Copies all seven fields, sentinels included, so the copy equals the source.
     */
    public SimpleCabinLocation(SimpleCabinLocation simpleLocation) {

        mLatitude   = simpleLocation.mLatitude;
        mLongitude  = simpleLocation.mLongitude;
        mAccuracy   = simpleLocation.mAccuracy;
        mAltitude   = simpleLocation.mAltitude;
        mBearing    = simpleLocation.mBearing;
        mSpeed      = simpleLocation.mSpeed;
        mUpdatedAt  = simpleLocation.mUpdatedAt;
    }

    public double getLatitude() { return mLatitude; }

    public double getLongitude() { return mLongitude; }

    public float getAccuracy() { return mAccuracy; }

    public double getAltitude() { return mAltitude; }

    public float getBearing() { return mBearing; }

    public float getSpeed() { return mSpeed; }

    public long getUpdatedAt() { return mUpdatedAt; }

    /**
     * These setters return this for chaining; passing a sentinel marks the field as unknown again.
     */
    public SimpleCabinLocation setAltitude(double altitude) {

        mAltitude = altitude;

        return this;
    }

    public SimpleCabinLocation setBearing(float bearing) {

        mBearing = bearing;

        return this;
    }

    public SimpleCabinLocation setSpeed(float speed) {

        mSpeed = speed;

        return this;
    }

    public SimpleCabinLocation setUpdatedAt(long updatedAt) {

        mUpdatedAt = updatedAt;

        return this;
    }

    /**
     * Latitude, longitude, accuracy and updatedAt are always written; the optional fields are
     * written only when they are not at their sentinel.
     */
    public JSONObject asJson() {

        JSONObject locationObject = new JSONObject();

        JSONUtils.safePutDouble(locationObject, "lat", mLatitude);
        JSONUtils.safePutDouble(locationObject, "lon", mLongitude);
        JSONUtils.safePutFloat(locationObject, "acc", mAccuracy);
        JSONUtils.safePutLong(locationObject, "updatedAt", mUpdatedAt);
        if (mAltitude != NO_ALTITUDE)
            JSONUtils.safePutDouble(locationObject, "altitude", mAltitude);
        if (mBearing != NO_BEARING)
            JSONUtils.safePutFloat(locationObject, "bearing", mBearing);
        if (mSpeed != NO_SPEED)
            JSONUtils.safePutFloat(locationObject, "speed", mSpeed);

        return locationObject;
    }

    /**
     * Compares all seven fields with exact ==, so a copy matches but values differing only by
     * rounding do not.
     */
    @Override
    public boolean equals(Object obj) {

        boolean isEqual = false;

        if (obj instanceof SimpleCabinLocation) {

            SimpleCabinLocation simpleLocation = (SimpleCabinLocation)obj;

            isEqual = (
                    mLatitude   == simpleLocation.getLatitude() &&
                    mLongitude  == simpleLocation.getLongitude() &&
                    mAccuracy   == simpleLocation.getAccuracy() &&
                    mUpdatedAt  == simpleLocation.getUpdatedAt() &&
                    mAltitude   == simpleLocation.getAltitude() &&
                    mBearing    == simpleLocation.getBearing() &&
                    mSpeed      == simpleLocation.getSpeed()
            );
        }

        return isEqual;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    /**
     * Write order: latitude, longitude, accuracy, altitude, bearing, speed, update time; it must
     * match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeFloat(mAccuracy);
        dest.writeDouble(mAltitude);
        dest.writeFloat(mBearing);
        dest.writeFloat(mSpeed);
        dest.writeLong(mUpdatedAt);
    }
}
