/*
 * Holds one user's movement totals for one hour (distance and walking duration) and converts them
 * between JSON, a Parcel and database ContentValues. The exists-test selection matches a stored
 * row by user ID and start hour, which is the same key written into the values. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.brarano.api.v2.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brarano.utils.JSONUtils;

import org.json.JSONObject;

public class CabinMovementData implements Parcelable, QuantifiedData {
	
	private static final String TAG = CabinMovementData.class.getSimpleName();
	
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000; it is written as the interval of every
	 * row.
	 */
	public static final long DEFAULT_DISTANCE_INTERVAL = 60 * 60 * 1000;
	
	protected String mUserId;
	protected long mHour;
	protected double mDistance;
	protected double mWalkingDuration;
	
	public static final Parcelable.Creator<CabinMovementData> CREATOR = new Parcelable.Creator<CabinMovementData>() {
		public CabinMovementData createFromParcel(Parcel in) {
			return new CabinMovementData(in);
		}

		public CabinMovementData[] newArray(int size) {
			return new CabinMovementData[size];
		}
	};
	
	/**
	 * Reads in the order writeToParcel writes: user ID, hour, distance, then walking duration;
	 * changing one side without the other shifts every field.
	 */
	public CabinMovementData(final Parcel in) {
		mUserId = in.readString();
		mHour = in.readLong();
		mDistance = in.readDouble();
		mWalkingDuration = in.readDouble();
	}
	
	public CabinMovementData(final String uid, final long hour, final double distance, final double walkingDuration) {
		mUserId = uid;
		mHour = hour;
		mDistance = distance;
		mWalkingDuration = walkingDuration;
	}

	/**
	 * Missing fields get sentinel values: hour 0 and distance -1 are only logged, not rejected,
	 * and a missing walking duration silently becomes 0, so the object is still built.
	 */
	public CabinMovementData(final JSONObject json) {
		mUserId = JSONUtils.safeGetString(json, "uid");
		mHour = JSONUtils.safeGetLong(json, "hour", 0);
		
		if (mHour == 0) {
			Log.w(TAG, "Could not retrieve hour: " + json.toString());
		}
		
		mDistance = JSONUtils.safeGetDouble(json, "total", -1);
		mWalkingDuration = JSONUtils.safeGetDouble(json, "walkingDurationTotal", 0);
		
		if (mDistance == -1) {
			Log.w(TAG, "Could not parse distance for timestamp " + mHour + " and user " + mUserId + ": " + json.toString());
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * @return double cumulative distance
	 */
	public double getDistance() {
		return mDistance;
	}
	
	/**
	 * @return Timestamp of the hour this data covers
	 */
	public long getHour() {
		return mHour;
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	/**
	 * @return Total walking duration
	 */
	public double getWalkingDuration() {
		return mWalkingDuration;
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mUserId);
		dest.writeLong(mHour);
		dest.writeDouble(mDistance);
		dest.writeDouble(mWalkingDuration);
	}
	
	@Override
	public ContentValues getContentValues() {
		
		// The "id" column receives the user ID; updatedAt is the time of this call, and isDirty is
		// always written as 0.
		ContentValues values = new ContentValues();
		values.put("id", mUserId);
		values.put("startTime", mHour);
		values.put("interval", DEFAULT_DISTANCE_INTERVAL);
		values.put("distance", mDistance);
		values.put("walkingDuration", mWalkingDuration);
		values.put("updatedAt", System.currentTimeMillis());
		values.put("isDirty", 0);
		
		return values;
		
	}
	
	@Override
	public String getExistsTestSelection() {
		return "id = ? AND startTime = ?";
	}
	
	@Override
	public String[] getExistsTestSelectionArgs() {
		// Values follow the order of the two placeholders: user ID, then the hour as decimal text,
		// so 3600000 becomes "3600000".
		return new String[] {
			mUserId,
			String.valueOf(mHour)
		};
	}

}
