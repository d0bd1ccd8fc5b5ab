/*
 * Represents a location fix tied to a user, extending a simple location with its own id, a user id
 * and a creation time. It is built from a database cursor row, a Parcel, an Android Location or
 * another simple location. Optional readings that are unknown are held as sentinels
 * (Float.MAX_VALUE accuracy, Double.MIN_VALUE altitude, Float.MIN_VALUE bearing, -1 speed), which
 * asAndroidLocation skips when it fills a Location. getContentValues writes the same column names
 * the cursor constructor reads.
 */
package com.brarano.api.v2.model.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.v2.model.CabinUserLocation;
import com.brarano.api.v2.model.SimpleCabinLocation;
import com.brarano.utils.BaseLocationUtils;
import com.brarano.utils.CursorUtils;

import java.util.UUID;

public class CabinUserLocationImpl extends SimpleCabinLocation implements CabinUserLocation {

    // Constants
    private static final String TAG = CabinUserLocationImpl.class.getSimpleName();

    // Instance variables
    protected String mId;
    protected String mUserId;
    protected long mCreatedAt;

    // DB Cursor constructor
    public CabinUserLocationImpl(Cursor row) {
        this.mId = CursorUtils.safeGetString(row, "id");

        this.mCreatedAt = CursorUtils.safeGetLong(row, "createdAt", System.currentTimeMillis());
        this.mUpdatedAt = CursorUtils.safeGetLong(row, "updatedAt", System.currentTimeMillis());

        // The owning user's id is stored in the "user" column, the same key getContentValues
        // writes.
        this.mUserId = CursorUtils.safeGetString(row, "user");

        // An empty latitude becomes NO_LOCATION_VALUE, while unparsable text only logs a warning
        // and leaves mLatitude unchanged; longitude below follows the same rule.
        String latString = CursorUtils.safeGetString(row, "latitude");
        if (!TextUtils.isEmpty(latString)) {
            try {
                this.mLatitude = Double.parseDouble(latString);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Could not parse double value: " + latString);
            }
        } else {
            this.mLatitude = BaseRoutes.NO_LOCATION_VALUE;
        }

        String lonString = CursorUtils.safeGetString(row, "longitude");
        if (!TextUtils.isEmpty(lonString)) {
            try {
                this.mLongitude = Double.parseDouble(lonString);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Could not parse double value: " + lonString);
            }
        } else {
            this.mLongitude = BaseRoutes.NO_LOCATION_VALUE;
        }

        // Missing columns fall back to the same sentinels asAndroidLocation checks.
        // Double.MIN_VALUE and Float.MIN_VALUE are the smallest positive values, not negative
        // numbers.
        this.mAccuracy = (float) CursorUtils.safeGetDouble(row, "accuracy", (double) Float.MAX_VALUE);
        this.mAltitude = CursorUtils.safeGetDouble(row, "altitude", Double.MIN_VALUE);
        this.mBearing = (float) CursorUtils.safeGetDouble(row, "bearing", (double) Float.MIN_VALUE);
        this.mSpeed = (float) CursorUtils.safeGetDouble(row, "speed", (double) -1);
    }

    // Parcelable constructor
    public CabinUserLocationImpl(Parcel source) {
        // Superclass fields are read first, then id, user id and creation time in the order
        // writeToParcel writes them.
        super(source);
        this.mId = source.readString();
        this.mUserId = source.readString();
        this.mCreatedAt = source.readLong();
    }

    // Device Location constructor
    public CabinUserLocationImpl(String userId, Location location) {
        // Each construction draws a new random id, so two objects built from one Location have
        // different ids yet still compare equal, since equals ignores the id.
        this.mId = UUID.randomUUID().toString();
        this.mUserId = userId;
        this.mLatitude = location.getLatitude();
        this.mLongitude = location.getLongitude();
        this.mAccuracy = location.getAccuracy();
        this.mAltitude = location.getAltitude();
        this.mBearing = location.getBearing();
        this.mSpeed = location.getSpeed();
        this.mUpdatedAt = location.getTime();
        // Both timestamps take the fix time from the Location.
        this.mCreatedAt = location.getTime();
    }

    public CabinUserLocationImpl(String userId, SimpleCabinLocation location) {
        super(location);
        this.mId = UUID.randomUUID().toString();
        this.mUserId = userId;
        // The creation time is copied from the update time taken over by the superclass copy.
        this.mCreatedAt = this.mUpdatedAt;
    }

    @Override
    public String getUserId() {
        return this.mUserId;
    }

    @Override
    public String getId() {
        return this.mId;
    }

    @Override
    public long getCreatedAt() {
        return this.mCreatedAt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mId);
        dest.writeString(this.mUserId);
        dest.writeLong(this.mCreatedAt);
    }

    @Override
    public boolean isValid() {
        // Validity depends only on the coordinates, as judged by BaseLocationUtils.
        return BaseLocationUtils.isValidLatLong(this.mLatitude, this.mLongitude);
    }

    @Override
    public Location asAndroidLocation() {
        // The provider name is this class's simple name. When the coordinates are invalid, the
        // Location is returned with no latitude, longitude or other readings set.
        Location location = new Location(this.getClass().getSimpleName());
        if (this.isValid()) {
            location.setLatitude(this.mLatitude);
            location.setLongitude(this.mLongitude);
            // Each reading is copied only when it differs from its sentinel; for example, a speed
            // of -1 leaves the Location without a speed.
            if (this.mAccuracy != Float.MAX_VALUE) {
                location.setAccuracy(this.mAccuracy);
            }
            if (this.mAltitude != Double.MIN_VALUE) {
                location.setAltitude(this.mAltitude);
            }
            if (this.mBearing != Float.MIN_VALUE) {
                location.setBearing(this.mBearing);
            }
            if (this.mSpeed != -1) {
                location.setSpeed(this.mSpeed);
            }
        }
        return location;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof CabinUserLocation) {
            CabinUserLocation other = (CabinUserLocation) o;
            equals = TextUtils.equals(this.mUserId, other.getUserId())
                    && this.mLatitude == other.getLatitude()
                    && this.mLongitude == other.getLongitude()
                    && this.mAccuracy == other.getAccuracy()
                    && this.mAltitude == other.getAltitude()
                    && this.mBearing == other.getBearing()
                    && this.mSpeed == other.getSpeed()
                    && this.mUpdatedAt == other.getUpdatedAt()
                    && this.mCreatedAt == other.getCreatedAt();
        }
        return equals;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", this.mId);
        values.put("user", this.mUserId);
        values.put("latitude", this.mLatitude);
        values.put("longitude", this.mLongitude);
        values.put("accuracy", this.mAccuracy);
        values.put("altitude", this.mAltitude);
        values.put("bearing", this.mBearing);
        values.put("speed", this.mSpeed);
        values.put("createdAt", this.mCreatedAt);
        values.put("updatedAt", this.mUpdatedAt);
        // Rows written from here are always marked as neither deleted nor dirty, stored as the
        // string "0".
        values.put("isDeleted", String.valueOf(0));
        values.put("isDirty", String.valueOf(0));
        return values;
    }

    /**
     * Rebuilds locations through the Parcel constructor.
     */
    public static final Parcelable.Creator<CabinUserLocation> CREATOR = new Parcelable.Creator<CabinUserLocation>() {
        @Override
        public CabinUserLocation createFromParcel(Parcel source) {
            return new CabinUserLocationImpl(source);
        }

        @Override
        public CabinUserLocation[] newArray(int size) {
            return new CabinUserLocationImpl[size];
        }
    };
}
