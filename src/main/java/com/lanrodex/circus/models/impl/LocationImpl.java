/*
 * Holds one location fix: coordinates, update time, provider, and an id that is assigned after
 * construction through setId. The constructor replaces a null provider with
 * CircusLocationProvider.Unset, but setProvider stores whatever it is given, null included.
 */
package com.lanrodex.circus.models.impl;

import com.lanrodex.circus.models.Location;

import java.util.Date;

public class LocationImpl implements Location {
	private static final String TAG = LocationImpl.class.getSimpleName();
	
	protected double mLatitude;
	protected double mLongitude;
	protected Date mUpdateTime;
	/**
	 * Null until setId is called; the constructor does not take an id.
	 */
	protected String mId;
	protected CircusLocationProvider mProviderId;
	
	protected LocationImpl(double latitude, double longitude, Date updateTime, CircusLocationProvider providerId) {
		this.mLatitude = latitude;
		this.mLongitude = longitude;
		this.mUpdateTime = updateTime;
		this.mProviderId = providerId;
		
		if(null == mProviderId) {
			mProviderId = CircusLocationProvider.Unset;
		}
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
	public Date getUpdateTime() {
		return mUpdateTime;
	}

	@Override
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		this.mId = id;
	}
	
	@Override
	public String toString() {
		
		// With no id set this prints something like "Location: 51.5 -0.1 <date> null", using
		// Date's own toString for the time.
		return "Location: " + mLatitude + " " + mLongitude + " " + mUpdateTime + " " + mId;
	}

	@Override
	public CircusLocationProvider getProvider() {
		return mProviderId;
	}

	public void setProvider(CircusLocationProvider providerId) {
		this.mProviderId = providerId;
	}

}
