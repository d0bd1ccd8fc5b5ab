/*
 * Contract for a position fix: coordinates, optional altitude, accuracy, bearing and speed, update
 * time, source provider and device id, convertible to an Android Location.
 */
package com.brarano.api.v1.model;

import java.util.Date;

public interface Location {

	/**
	 * The extra-data fields hold -1 when a value is unknown; these double constants come from
	 * float literals, which represent -1 exactly.
	 */
	public static final double UNKNOWN_ACCURACY = -1.0f;
	public static final double UNKNOWN_ALTITUDE = -1.0f;
	public static final double UNKNOWN_BEARING = -1.0f;
	public static final double UNKNOWN_SPEED = -1.0f;

	/**
	 * Where a fix came from, stored in the database as a numeric id.
	 */
	public static enum CircusLocationProvider {
		Unset(0),
		Unknown(1),
		LittleFluffy(2),
		PlayServices(3),
		SyncFromServer(4);
		
		protected int mDbId;
		
		CircusLocationProvider(int dbId) {
			mDbId = dbId;
		}
		
		public int getDbId() { return mDbId; }

		/**
		 * Maps a stored id back to its provider; 1 and every unrecognised id give Unknown, so a
		 * stored 7 reads as Unknown instead of failing.
		 */
		public static CircusLocationProvider getFromDbId(int providerId) {
		    switch (providerId) {
	            case 0:
	                return CircusLocationProvider.Unset;
	                
	            case 2:
	                return CircusLocationProvider.LittleFluffy;
	                
	            case 3: 
	                return CircusLocationProvider.PlayServices;
	                
	            case 4:
	                return CircusLocationProvider.SyncFromServer;
	                
	            case 1:
	            default:
	                return CircusLocationProvider.Unknown;
		    }
		}
	}
	public abstract String getId();

	public abstract double getLatitude();

	public abstract double getLongitude();

	public abstract double getAltitude();

	public abstract double getAccuracy();

	public abstract double getBearing();

	public abstract double getSpeed();
	
	public abstract Date getUpdateTime();

	public abstract CircusLocationProvider getProvider();

	public abstract void addExtraData(double altitude, double accuracy, double bearing, double speed);

	public abstract android.location.Location asAndroidLocation();
	
	public abstract String getDeviceId();
	public abstract void setDeviceId(String deviceId);
}
