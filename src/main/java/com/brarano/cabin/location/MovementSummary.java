package com.brarano.cabin.location;

import android.annotation.SuppressLint;
import android.location.Location;
import android.util.Log;

import com.brarano.cabin.models.impl.FamilyMovementMetadata;
import com.brarano.utils.JSONUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovementSummary {
	private static final String TAG = MovementSummary.class.getSimpleName();
	
	// json constants
	public static final String JSON_START_TIME = "startTime";
	public static final String JSON_DISTANCE = "distance";
	public static final String JSON_WALKING_DURATION = "walkingDuration";
	public static final String JSON_INITIAL_LOCATION = "initialLoc";
	public static final String JSON_POINTS = "points";
	public static final String JSON_LOCATIONS = "locations";
	
	public static final String JSON_LATITUDE = "lat";
	public static final String JSON_LONGITUDE = "lng";
	public static final String JSON_TIMESTAMP = "ts";
	public static final String JSON_LOCATION_PROVIDER = "prv";
	
	public static final String JSON_WALKING_DEBUG = "walkingDebug";
	public static final String JSON_WALKING_START_TIME = "s";
	public static final String JSON_WALKING_END_TIME = "e";
	
	public static final String JSON_LOCATION_DEBUG = "locationDebug";
	public static final String JSON_LOCATION_DISTANCE_FROM_LAST_POINT = "distPrev";
	public static final String JSON_PREVIOUS_TIMESTAMP = "prevTs";
	public static final String JSON_LOCATION_TYPE = "t";
	
	public static final String JSON_LOCATION_TYPE_LOCATION_VALUE = "loc";
	public static final String JSON_LOCATION_TYPE_POINT_VALUE = "pt";
	
	// the minimum distance that we consider to be movement
	public static final int MOVEMENT_THRESHOLD_DEFAULT = 50;	
	
	// a simple time format for debugging
	@SuppressLint("SimpleDateFormat")
	public static final SimpleDateFormat DEBUG_DATE_OUTPUT = new SimpleDateFormat("MMM d HH:mm");
		
	/**
	 * Represents a point of location data
	 */
	public static class LocationData {
		protected Location mLocation;
		protected long mTimestamp;
		protected boolean mIsDistinctLocation;
		protected float mDistanceFromLastLocation;
		protected long mPreviousLocationTimestamp;
		protected int mProviderId;
		
		/**
		 * Constructs a single LocationData with the given attributes.
		 * @param latitude
		 * @param longitude
		 * @param timestamp
		 */
		public LocationData(double latitude, double longitude, long timestamp, int providerId) {
			// The TAG string is passed only as the provider name that Location requires. It has no
			// effect on distance calculations.
			mLocation = new Location(TAG);
			mLocation.setLatitude(latitude);
			mLocation.setLongitude(longitude);
			mTimestamp = timestamp;
			mIsDistinctLocation = false;
			mProviderId = providerId;
		}
		
		/**
		 * Returns the Location backing this LocationData
		 * @return The backing Location
		 */
		public Location getLocation() {
			return mLocation;
		}
		
		/**
		 * Returns a comparator which sorts LocationData objects in increasing time.
		 * @return A comparator which sorts LocationData objects in increasing time.
		 */
		public static Comparator<LocationData> getTimeComparator() {
			return new Comparator<LocationData>() {
				@Override
				public int compare(LocationData object1, LocationData object2) {
					// Compares explicitly instead of subtracting, because the difference of two
					// long timestamps can overflow an int result.
					return (object1.mTimestamp == object2.mTimestamp) ? 0 : ((object1.mTimestamp < object2.mTimestamp) ? -1 : 1);
				}
			};
		}
		
		/**
		 * Returns whether or not this LocationData represents a distinct location, meaning that the last distinct
		 * location and this one are different by a minimum distance threshold.  Will be false by default.
		 * @return Whether or not the location is distinct
		 */
		public boolean isDistinctLocation() {
			return mIsDistinctLocation;
		}
		
		/**
		 * Sets whether this LocationData represents a distinct location.
		 * @param isDistinctLocation If this is distinct.
		 */
		public void setIsDistinctLocation(boolean isDistinctLocation) {
			mIsDistinctLocation = isDistinctLocation;
		}
		
		/**
		 * Returns the timestamp at which this LocationData was gathered.
		 * @return The timestamp at which the Location was gathered
		 */
		public long getTimestamp() {
			return mTimestamp;
		}
		
		/**
		 * Returns the distance that this location is from the previous distinct location.  Will be 0 if 
		 * the distance has not been calculated yet.
		 * @return The distance from the previous location in meters
		 */
		public float getDistanceFromLastLocation() {
			return mDistanceFromLastLocation;
		}
		
		/**
		 * Sets the distance that this distinct location is from the last distinct location.
		 * @param distanceFromLastLocation The distance from the last location
		 */
		public void setDistanceFromLastLocation(float distanceFromLastLocation) {
			mDistanceFromLastLocation = distanceFromLastLocation;
		}
		
		/**
		 * Returns the timestamp of the distinct location before this one.  Will be 0 if there is no distinct
		 * location before this one.  This is necessary because intervals are fixed time intervals rather than
		 * sliding, so the previous data point could be in a previous interval.
		 * @return The timestamp of the previous distinct location
		 */
		public long getPreviousLocationTimestamp() {
			return mPreviousLocationTimestamp;
		}
		
		/**
		 * Sets the previous location's timestamp for use with distance from last location.  Should be set
		 * whenever setDistanceFromLastLocation() is called.
		 * @param previousLocationTimestamp The timestamp of the previous distinct location
		 */
		public void setPreviousLocationTimestamp(long previousLocationTimestamp) {
			mPreviousLocationTimestamp = previousLocationTimestamp;
		}
		
		/**
		 * Returns the id of the location provider that was used to gather this position
		 * @return The location provider id
		 */
		public int getProviderId() {
			return mProviderId;
		}
	}
	
	/**
	 * Represents walking data, which includes a start and end time.
	 */
	public static class WalkingData {
		protected long mStartTime;
		protected long mEndTime;
		
		/**
		 * Constructs a single WalkingData with the given start and end times
		 * @param startTime The start time of the walking.
		 * @param endTime The end time of the walking.
		 */
		public WalkingData(long startTime, long endTime) {
			mStartTime = startTime;
			mEndTime = endTime;
		}
		/**
		 * Gets the start time of the walking.
		 * @return The start time of the walking
		 */
		public long getStartTime() {
			return mStartTime;
		}
		/**
		 * Gets the end time of the walking.
		 * @return The end time of the walking
		 */
		public long getEndTime() {
			return mEndTime;
		}	
	}
	
	// the time that this interval begins
	protected long mIntervalStartTime;	
	
	// the length of this interval in ms
	protected long mIntervalLength;		
	
	// the threshold that determines whether movement occurred
	protected int mMovementThreshold;	
	
	// the number of distinct locations in this interval
	protected int mNumberOfDistinctLocations;

	// the distance travelled in this interval
	protected float mDistanceTravelled;	
	
	// holds the walking duration in this interval
	protected long mWalkingDuration;	
	
	// the data points in this interval
	protected List<LocationData> mData = new ArrayList<LocationData>();	
	
	// the walking data in the interval
	protected List<WalkingData> mWalkingData = new ArrayList<WalkingData>();
	
	// the initial location, which is used to calculate distance travelled a the beginning of this interval
	protected LocationData mInitialLocation;	
	
	/**
	 * Constructs a movement summary for the given interval with the default movement threshold.
	 * @param intervalStartTime
	 * @param intervalLength
	 */
	public MovementSummary(long intervalStartTime, long intervalLength) {
		this(intervalStartTime, intervalLength, MOVEMENT_THRESHOLD_DEFAULT);
	}
	
	/**
	 * Constructs a movement summary with the given interval length and movement threshold.
	 * @param intervalStartTime The time at which this interval starts.
	 * @param intervalLength The length of this interval in milliseconds
	 * @param movementThreshold The threshold above which a movement counts.
	 */
	public MovementSummary(long intervalStartTime, long intervalLength, int movementThreshold) {
		mIntervalStartTime = intervalStartTime;
		mIntervalLength = intervalLength;
		mMovementThreshold = movementThreshold;
	}
	
	/**
	 * Adds the location data point to the interval.
	 * @param latitude
	 * @param longitude
	 * @return this
	 */
	public MovementSummary addLocationDataPoint(double latitude, double longitude, long timestamp, int providerId) {
		LocationData data = new LocationData(latitude, longitude, timestamp, providerId);
		mData.add(data);
		return this;
	}
	
	/**
	 * Adds a period of time when the user's walking activity can be determined.  The duration from
	 * startTime to endTime will be used to determine pedometer data.
	 * @param startTime The start time when the user may have been walking
	 * @param endTime The (possibly) end of the time period during which the user was walking.
	 * @return this
	 */
	public MovementSummary addWalkingDataPoint(long startTime, long endTime) {
		WalkingData data = new WalkingData(startTime, endTime);
		mWalkingData.add(data);
		return this;
	}
	
	/**
	 * Sets an initial location (to use as a starting point for distance travelled).
	 * @param latitude
	 * @param longitude
	 * @return this
	 */
	public MovementSummary setInitialLocation(double latitude, double longitude, long timestamp, int providerId) {
		mInitialLocation = new LocationData(latitude, longitude, timestamp, providerId);
		return this;
	}
	
	/**
	 * Sets an initial location (to use as a starting point for distance travelled).
	 * @param initialLocation The initial location
	 * @return this
	 */
	public MovementSummary setInitialLocation(LocationData initialLocation) {
		mInitialLocation = initialLocation;
		return this;
	}
	
	/**
	 * Gets the number of raw data points in this summary.
	 * @return The number of raw data points
	 */
	public int getCount() {
		return mData.size();
	}

	/**
	 * Gets the last data point in this interval.  This is used to set up the initial location
	 * for intervals.
	 * 
	 * @return The last data point
	 */
	public LocationData getLastDataPoint() {
		// Before summarize this is the last point in insertion order. It is the newest point only
		// after the time sort.
		return mData.isEmpty() ? null : mData.get(mData.size() - 1);
	}
	
	/**
	 * Marks distinct locations in the input data and sets the distance travelled and distinct location count in this summary.
	 */
	public void summarize() {
		if (mData.isEmpty()) {
			Log.w(TAG, "Attempted to summarize movement with no data points.");
			return;
		}
		
		// first sort to make sure the data is in time order
		Collections.sort(mData, LocationData.getTimeComparator());
		
		// go through each point and assume movement if beyond the given distance threshold
		List<LocationData> listForCalculation = new ArrayList<LocationData>();
		// The carried-in location is placed first, so the first point of the interval is measured
		// against it and that travel counts toward this interval.
		if (mInitialLocation != null) {
			// add initial location first so that we calculate movement in this interval
			listForCalculation.add(mInitialLocation);
		}
		listForCalculation.addAll(mData);
		// A single point with no initial location leaves the distance and count as they were,
		// which is 0 on a new summary.
		if (listForCalculation.size() >= 2) {
			mNumberOfDistinctLocations = 0;
			mDistanceTravelled = 0;
			
			LocationData lastLocation = listForCalculation.get(0);
			for (int i = 1; i < listForCalculation.size(); ++i) {
				LocationData thisLocation = listForCalculation.get(i);
				float distance = lastLocation.getLocation().distanceTo(thisLocation.getLocation());
				// Distance is measured from the last distinct location rather than the previous
				// raw point. Example: points at 30 m steps give 0 m, 60 m and 90 m from the start.
				// The 60 m point becomes distinct, and the 90 m point is then only 30 m from it.
				// The comparison uses this summary's movement threshold.
				if (distance > mMovementThreshold) { 
					mDistanceTravelled += distance;
					mNumberOfDistinctLocations++;
					
					// set this location as distinct, the next being relative to
					thisLocation.setIsDistinctLocation(true);
					thisLocation.setDistanceFromLastLocation(distance);
					thisLocation.setPreviousLocationTimestamp(lastLocation.getTimestamp());
					// Only distinct points become the new reference, so drift below the threshold
					// does not build up into movement.
					lastLocation = thisLocation;
				} else {
					// The flag is written on every pass because points carried in as an initial
					// location are shared objects from another interval.
					thisLocation.setIsDistinctLocation(false);
				}
			}
			Log.d(TAG, "Calculated a distance of " + mDistanceTravelled + "m over " + mNumberOfDistinctLocations 
				+ " distinct locations using " + listForCalculation.size() + " data points.");
		}
	}
	
	/**
	 * Gets the number of distinct locations in this interval;
	 * each one is greater than the movement threshold
	 * away.
	 * @return The number of distinct locations
	 */
	public int getNumberOfDistinctLocations() { return mNumberOfDistinctLocations; }
	
	/**
	 * Gets the distance travelled in this interval.  Will be valid only
	 * after calling summarize().
	 * @return The distance travelled
	 */
	public float getDistanceTravelled() { return mDistanceTravelled; }
	
	/**
	 * Gets this summary's data points
	 * @return The data points
	 */
	public List<LocationData> getData() {
		return mData;
	}
	
	/**
	 * Gets a textual description of this interval that is hopefully readable.
	 * @return The description
	 */
	public String getDescription() {
		String description = DEBUG_DATE_OUTPUT.format(new Date(mIntervalStartTime)) + " - " + 
			DEBUG_DATE_OUTPUT.format(new Date(mIntervalStartTime + mIntervalLength)) + ": ";
		if (mDistanceTravelled == 0) {
			description += "Did not move (" + mData.size() + ") points";
		}
		else {
			// Converts meters to miles with two decimal places by rounding the value times 100 and
			// then dividing by 100.
			description += (Math.round(mDistanceTravelled * 100.0F / 
				FamilyMovementMetadata.MovementUnit.Miles.getDivisor()) / 100.0F) +
				" miles over " + mNumberOfDistinctLocations + " locations " + 
				"(ignored: " + (mData.size() - mNumberOfDistinctLocations) + " points).";
		}
		return description;
	}
	
	@Override
	public String toString() {
		// The 'Moved' wording assumes summarize has already run. Before that, the distance and
		// count fields are still 0.
		return "Moved " + mDistanceTravelled + "m over " + mNumberOfDistinctLocations + "/" + mData.size() + 
			" pts (from " + DEBUG_DATE_OUTPUT.format(new Date(mIntervalStartTime)) + " with interval " + 
			(mIntervalLength / 1000) + "s).";
	}
	
	/**
	 * Returns this summary as JSON data which only includes summarized data.
	 * @return The summary as JSON
	 */
	public JSONObject asJson() {
		JSONObject result = new JSONObject();
		
		JSONUtils.safePutLong(result, JSON_START_TIME, mIntervalStartTime);
		JSONUtils.safePutFloat(result, JSON_DISTANCE, mDistanceTravelled);
		JSONUtils.safePutLong(result, JSON_WALKING_DURATION, mWalkingDuration);
		JSONUtils.safePutInt(result, JSON_LOCATIONS, mNumberOfDistinctLocations);
		JSONUtils.safePutInt(result, JSON_POINTS, mData.size());
		
		return result;
	}
	
	/**
	 * Returns this summary as JSON data (with summary values and all data points).
	 * @return The summary as JSON
	 */
	public JSONObject asComprehensiveJson() {
		JSONObject result = new JSONObject();
		
		JSONUtils.safePutLong(result, JSON_START_TIME, mIntervalStartTime);
		JSONUtils.safePutFloat(result, JSON_DISTANCE, mDistanceTravelled);
		JSONUtils.safePutLong(result, JSON_WALKING_DURATION, mWalkingDuration);
		JSONUtils.safePutInt(result, JSON_LOCATIONS, mNumberOfDistinctLocations);
		JSONUtils.safePutInt(result, JSON_POINTS, mData.size());

		if (mInitialLocation != null) {
			JSONObject initialLocationObject = new JSONObject();
			JSONUtils.safePutDouble(initialLocationObject, JSON_LATITUDE, mInitialLocation.getLocation().getLatitude());
			JSONUtils.safePutDouble(initialLocationObject, JSON_LONGITUDE, mInitialLocation.getLocation().getLongitude());
			JSONUtils.safePutLong(initialLocationObject, JSON_TIMESTAMP, mInitialLocation.getTimestamp());
			JSONUtils.safePutObject(result, JSON_INITIAL_LOCATION, initialLocationObject);
		}
		
		if (mData.size() > 0) {
			JSONArray locationArray = new JSONArray();
			for (LocationData data : mData) {
				JSONObject dataObject = new JSONObject();
				JSONUtils.safePutDouble(dataObject, JSON_LATITUDE, data.getLocation().getLatitude());
				JSONUtils.safePutDouble(dataObject, JSON_LONGITUDE, data.getLocation().getLongitude());
				JSONUtils.safePutLong(dataObject, JSON_TIMESTAMP, data.getTimestamp());
				JSONUtils.safePutInt(dataObject, JSON_LOCATION_PROVIDER, data.getProviderId());
				JSONUtils.safePutString(dataObject, JSON_LOCATION_TYPE, 
					data.isDistinctLocation() ? JSON_LOCATION_TYPE_LOCATION_VALUE : JSON_LOCATION_TYPE_POINT_VALUE);
				if (data.isDistinctLocation()) {
					JSONUtils.safePutLong(dataObject, JSON_PREVIOUS_TIMESTAMP, data.getPreviousLocationTimestamp());
					JSONUtils.safePutFloat(dataObject, JSON_DISTANCE, data.getDistanceFromLastLocation());
				}
				locationArray.put(dataObject);
			}
			JSONUtils.safePutArray(result, JSON_LOCATION_DEBUG, locationArray);
		}
		
		if (mWalkingData.size() > 0) {
			JSONArray walkingArray = new JSONArray();
			for (WalkingData data : mWalkingData) {
				JSONObject dataObject = new JSONObject();
				JSONUtils.safePutLong(dataObject, JSON_WALKING_START_TIME, data.getStartTime());
				JSONUtils.safePutLong(dataObject, JSON_WALKING_END_TIME, data.getEndTime());
				walkingArray.put(dataObject);
			}
			JSONUtils.safePutArray(result, JSON_WALKING_DEBUG, walkingArray);
		}
		
		return result;
	}
	
	/**
	 * Returns the last location in the previous interval
	 * @return The previous location, if there was one, will be null otherwise
	 */
	public LocationData getInitialLocation() {
		return mInitialLocation;
	}
	
	/**
	 * Calculates walking duration
	 */
	public void summarizeWalkingDuration() {
		for( WalkingData data: mWalkingData ){
			// The total is added to the existing value and not reset, so calling this twice
			// doubles the duration. Each walk is counted in full, even where it extends beyond
			// this interval.
			mWalkingDuration += (data.mEndTime - data.mStartTime);
		}
	}
}
