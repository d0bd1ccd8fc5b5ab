package com.brarano.api.v2.model;

import android.content.ContentValues;
import android.location.Location;

/**
 * A single location fix for a user, stored as a row and convertible to an Android Location.
 */
public interface CabinUserLocation extends BaseCabinModel {

	/**
	 * @return The ID of the user whose location this is
	 */
	String getUserId();

	/**
	 * @return Latitude
	 */
	double getLatitude();

	/**
	 * @return Longitude
	 */
	double getLongitude();

	/**
	 * @return Altitude
	 */
	double getAltitude();

	/**
	 * @return Accuracy
	 */
	float getAccuracy();

	/**
	 * @return Speed
	 */
	float getSpeed();

	/**
	 * @return Bearing
	 */
	float getBearing();

	/**
	 * @return true if location has valid data
	 */
	boolean isValid();

	ContentValues getContentValues();

	Location asAndroidLocation();

}
