package com.brarano.cabin.location;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.Location;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.utils.BuildUtils;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.JSONUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSummarizer {
	private static final String TAG = LocationSummarizer.class.getSimpleName();
	
	// json constants
	public static final String JSON_SUMMARIES = "data";
	protected static final String JSON_CURRENT_USER = "uid";
	protected static final String JSON_DEVICE_ID = "device";
	protected static final String JSON_INTERVAL_LENGTH = "interval";
	protected static final String JSON_MOVEMENT_THRESHOLD = "threshold";

	// location db columns to query
	protected static String[] LOCATION_PROJECTION = new String[] { 
		"_id", 
		"latitude",
		"longitude",
		"updatedAt",
		"providerType"
	};
	
	// query selection for current user
	protected static String LOCATION_SELECTION = "user = ? AND updatedAt > ? AND isDeleted = ?";
	
	
	// start calculation time for reference points in time
	protected long mCalculationTime;
	
	// minimum time to query data points from
	protected long mMinimumTime;
	
	// start time of the end of the last interval
	protected long mLastIntervalEndTime;
	
	// length of each interval in ms
	protected long mInterval;
	
	// number of intervals to calculate
	protected int mNumberOfIntervals;

	// the current user we are summarizing data for
	protected CircusUser mCurrentUser;
	
	// the context to use for db queries
	protected WeakReference<Context> mContextReference;
	
	// the movement summaries
	protected List<MovementSummary> mSummaries;
	
	/**
	 * Constructs the summarizer
	 * @param context Used for database querying
	 */
	public LocationSummarizer(Context context) {
		mContextReference = new WeakReference<Context>(context);
		
		// cache the current user
		mCurrentUser = CircusService.INSTANCE.getCurrentUser(context);
	}
	
	/**
	 * Calculates movement summaries over the given number of intervals of given length, looking backwards from
	 * the end of the interval which contains the current time.
	 * 
	 * @param intervalLengthInSeconds The length of each interval in seconds
	 * @param numberOfIntervals The number of intervals to calculate
	 * @return A list of summaries representing movement during the given period.  If it fails in some way, the summary 
	 * data will be empty.
	 */
	public List<MovementSummary> calculateSummaries(int intervalLengthInSeconds, int numberOfIntervals) {		
		// save the current time as accurately as possible which will be needed for calculations
		mCalculationTime = System.currentTimeMillis();
		
		// The list is created before the user check, so a call without a user returns an empty
		// list rather than null, and hasResult reports false.
		mSummaries = new ArrayList<MovementSummary>(numberOfIntervals);
		
		if (mCurrentUser == null) {
			Log.w(TAG, "Did not retrieve summaries as there is no current user.");
		} else {
			// initialize various variables
			mNumberOfIntervals = numberOfIntervals;
			// The multiplication is done in int before the widening cast, so a length above about
			// 2147483 seconds overflows before it reaches the long.
			mInterval = (long) (intervalLengthInSeconds * 1000);
			// Intervals are aligned to whole multiples of the interval length and the last one
			// ends at the boundary after now, so the newest interval holds the current time.
			// Example: with a 3600000 ms interval and now at 7200500, the last interval ends at
			// 10800000. The int cast truncates the quotient, so a very small interval against a
			// large clock value would overflow it.
			mLastIntervalEndTime = mInterval * ((int) (mCalculationTime / mInterval) + 1);  // start from end of *next* interval
			// Example: 3 intervals of 3600000 ending at 10800000 give a minimum time of 0, so the
			// slots start at 0, 3600000 and 7200000.
			mMinimumTime = mLastIntervalEndTime - (numberOfIntervals * mInterval);
			
			Log.d(TAG, "Retrieving " + numberOfIntervals + " from " + mMinimumTime + " to " + mLastIntervalEndTime 
				+ " with period of " + mInterval);
			
			return doCalculateSummaries();
		}
		return mSummaries;
	}
	
	/**
	 * Calculates movement summaries using a minimum time and the interval to use to calculate summaries.  This
	 * allows intervals to be evenly spaced rather than just counting backwards.
	 * 
	 * @param intervalLengthInSeconds The length of each interval in seconds
	 * @param minimumTimeMs The earliest time to include
	 * @return The movement summaries
	 */
	public List<MovementSummary> calculateSummaries(int intervalLengthInSeconds, long minimumTimeMs) {
		// save the current time as accurately as possible which will be needed for calculations
		mCalculationTime = System.currentTimeMillis();
		
		mSummaries = new ArrayList<MovementSummary>();
		
		if (mCurrentUser == null) {
			Log.w(TAG, "Did not retrieve summaries as there is no current user.");
		} else {
			// initialize various variables
			mMinimumTime = minimumTimeMs;
			mInterval = (long) (intervalLengthInSeconds * 1000);
			mLastIntervalEndTime = mInterval * ((int) (mCalculationTime / mInterval) + 1);  // start from end of *next* interval
			// The count is rounded up so that a minimum time that falls partway into an interval
			// still gets a slot. Example: a span of 5400000 ms with a 3600000 ms interval gives 2.
			mNumberOfIntervals = (int) Math.ceil((mLastIntervalEndTime - mMinimumTime) / ((double) mInterval));
			
			// The ceiling is 0 only when the minimum time lies at or beyond the end of the current
			// interval. A minimum time earlier than now is forced to one interval so that a result
			// can still be produced.
			if ((mNumberOfIntervals == 0) && (minimumTimeMs < mCalculationTime)) {
				mNumberOfIntervals = 1;  // special case where minimum time is after start of the interval but before now
			}
			
			Log.d(TAG, "Retrieving " + mNumberOfIntervals + " from " + mMinimumTime + " to " + mLastIntervalEndTime 
				+ " with period of " + mInterval);
			
			return doCalculateSummaries();			
		}
		
		return mSummaries;		
	}
	
	/**
	 * Does the real work of summary calculation.  Expects that all variables have been initialized and all other
	 * validation has taken place.
	 * @return A list of movement summaries
	 */
	protected List<MovementSummary> doCalculateSummaries() {
		String[] locationSelectionArgs = new String[] { mCurrentUser.getId(), String.valueOf(mMinimumTime), String.valueOf(0) };
		Context context = mContextReference.get();
		if (context == null) {
			Log.w(TAG, "Did not retrieve summaries as context is null.");
		} else {
			// initialize intervals
			int interval;
			for (interval = 0; interval < mNumberOfIntervals; ++interval) {
				// The first slot is clamped to the minimum time, so with an unaligned minimum it
				// is shorter than the others. Every other slot starts on an aligned boundary.
				long startTime = Math.max(mMinimumTime, mLastIntervalEndTime  - mInterval * (mNumberOfIntervals - interval));
				MovementSummary thisSummary = new MovementSummary(startTime, mInterval);
				mSummaries.add(interval, thisSummary);
			}
			
			long lastLocationTime = 0;
			Cursor result = null;
			try {
				// get location records starting with the anchor time until now
				result = context.getContentResolver().query(CircusContentContract.LastLocation.CONTENT_URI, LOCATION_PROJECTION, 
						LOCATION_SELECTION, locationSelectionArgs, "updatedAt DESC");
				if ((result == null) || !result.moveToFirst()) {
					Log.d(TAG, "No location data is in database.  Therefore cannot summarize.");
					mSummaries.clear();
					return mSummaries;
				}
				do {
					// compute the interval to add to
					long timestamp = CursorUtils.safeGetLong(result, "updatedAt", 0);
					
					// only work with valid lat/lng
					String latString = CursorUtils.safeGetString(result, "latitude");
					String lngString = CursorUtils.safeGetString(result, "longitude");
					int providerId = CursorUtils.safeGetInt(result, "providerType", 
							Location.CircusLocationProvider.Unknown.getDbId());
					// Rows with a blank coordinate are skipped. So are rows stamped after the
					// calculation time, which would otherwise land in the future part of the last
					// interval.
					if (TextUtils.isEmpty(latString) || TextUtils.isEmpty(lngString) || (timestamp > mCalculationTime)) {
						continue;
					}
					double lat = Double.valueOf(latString);
					double lng = Double.valueOf(lngString);
					// Because rows arrive in updatedAt DESC order, the id kept after the loop
					// belongs to the oldest accepted row. It is the anchor for the
					// earlier-location query below. It stays 0 when every row is skipped.
					lastLocationTime = CursorUtils.safeGetLong(result, "_id", 0);
					
					// The index is counted from the aligned start of the first slot, so it matches
					// the slot start times even when the first slot is clamped to the minimum time.
					int intervalIndex = (int) ((timestamp - (mLastIntervalEndTime - mInterval * mNumberOfIntervals)) / mInterval);
					
					// validate and save data to interval
					if ((intervalIndex < 0) || (intervalIndex >= mSummaries.size())) {
						continue;
					}
					MovementSummary summaryForInterval = mSummaries.get(intervalIndex);
					
					if (summaryForInterval == null) {
						continue;
					}
					summaryForInterval.addLocationDataPoint(lat, lng, timestamp, providerId);
				} while (result.moveToNext());
			}
			finally {
				CursorUtils.safeClose(result);
				result = null;
			}
			
			try {
				// get walking data if there is any.
				result = context.getContentResolver().query(CircusContentContract.WalkingData.CONTENT_URI, null, 
						"type = 2 AND ((EndTime BETWEEN ? AND ?) OR (StartTime BETWEEN ? AND ?))", 
						new String[] { 
							Long.toString(mMinimumTime), Long.toString(mLastIntervalEndTime), 
							Long.toString(mMinimumTime), Long.toString(mLastIntervalEndTime) 
						}, null);
				if ((result != null) && result.moveToFirst()) {
					do {
						long endTime = CursorUtils.safeGetLong(result, "EndTime", 0);
						long startTime = CursorUtils.safeGetLong(result, "StartTime", 0);
						
						// compute which interval we should add to based on timestamp
						long effectiveEndTime = Math.min(endTime, mLastIntervalEndTime);
						long effectiveStartTime = Math.max(startTime, mMinimumTime);
						// A walk is filed under the interval containing its end, clamped to the
						// last interval end. The full unclamped start and end are still stored, so
						// a walk can count time from outside its interval.
						int intervalIndex = (int) ((effectiveEndTime - (mLastIntervalEndTime - mInterval * mNumberOfIntervals)) / mInterval);
	
						// validate interval and add to the summary
						if ((intervalIndex < 0) || (intervalIndex >= mSummaries.size())) {
							continue;
						}
						MovementSummary summaryForInterval = mSummaries.get(intervalIndex);
						
						if (summaryForInterval == null) {
							continue;
						}
	
						summaryForInterval.addWalkingDataPoint(startTime, endTime);
					} while (result.moveToNext());
				}
			}
			finally {
				CursorUtils.safeClose(result);
				result = null;
			}
			
			// figure out which intervals actually have location data by finding the first interval with data
			int firstIndexWithData;
			// The loop body is empty on purpose. It only advances the index to the first interval
			// that holds points, so that earlier empty intervals are never summarized.
			for (firstIndexWithData = 0; 
					(firstIndexWithData < mSummaries.size()) && 
					(mSummaries.get(firstIndexWithData).getCount() <= 0); 
					++firstIndexWithData);
			if (firstIndexWithData >= mSummaries.size()) {
				Log.w(TAG, "There is no location data, so summaries cannot be calculated.");
				mSummaries.clear();
				return mSummaries;
			}
			
			try {
				// attempt to find the previous location, which is used as the initial
				// location for using distance travelled at the beginning of an interval
				result = context.getContentResolver().query(CircusContentContract.LastLocation.CONTENT_URI, LOCATION_PROJECTION, 
						"_id < ? AND user = ?", 
						new String[] { String.valueOf(lastLocationTime), mCurrentUser.getId() }, 
						"_id DESC LIMIT 1");
				
				if ((result != null) && result.moveToFirst()) {
					long timestamp = CursorUtils.safeGetLong(result, "updatedAt", 0);					
					// As in the main loop, a row with a blank coordinate is not used.
					String latString = CursorUtils.safeGetString(result, "latitude");
					String lngString = CursorUtils.safeGetString(result, "longitude");
					int providerId = CursorUtils.safeGetInt(result, "providerType", 
							Location.CircusLocationProvider.Unknown.getDbId());
					
					if (!TextUtils.isEmpty(latString) && !TextUtils.isEmpty(lngString)) {
						mSummaries.get(firstIndexWithData).setInitialLocation(Double.valueOf(latString), Double.valueOf(lngString), timestamp, providerId);
					}
				}
			}
			finally {
				CursorUtils.safeClose(result);
			}
						
			// summarize each interval starting with the first one which has data;
			// make sure to carry over the latest location from interval to interval so that we account for distances travelled to the 
			// next interval
			MovementSummary.LocationData locationToCarryOver = null;
			// Each interval is summarized before its last point is passed on as the next
			// interval's starting location. An interval with no points passes on the most recent
			// earlier point, so distance across a gap is still counted.
			for (interval = firstIndexWithData; interval < mSummaries.size(); ++interval) {
				mSummaries.get(interval).summarize();
				MovementSummary.LocationData lastDataPoint = mSummaries.get(interval).getLastDataPoint();
				if (lastDataPoint != null) {
					locationToCarryOver = lastDataPoint;
				}
				if (((interval + 1) < mSummaries.size()) && (locationToCarryOver != null)) {
					mSummaries.get(interval + 1).setInitialLocation(locationToCarryOver);
				}
			}
			
			// summarize walking data next
			for (MovementSummary summary : mSummaries) {
				// Walking time is totalled for every interval, including the ones before the first
				// interval with location data.
				summary.summarizeWalkingDuration();
			}
	
			Log.v(TAG, "Location summarize calculation took: " + (System.currentTimeMillis() - mCalculationTime) + "ms.");

			return mSummaries;
		}

		return mSummaries;
	}
	
	/**
	 * Releases the context and the calculated summaries; the summarizer holds no result afterwards.
	 */
	public void dispose() {
		mContextReference.clear();
		mSummaries = null;
	}
	
	/**
	 * Returns true if calculate has been called, and false otherwise.
	 * @return Whether or not summaries have been calculated yet
	 */
	public boolean hasCalculated() {
		// The calculation time is set at the start of either calculateSummaries overload, even
		// when no user is present. This therefore means a call was made, not that results exist.
		return mCalculationTime != 0;
	}
	
	/**
	 * Determines whether or not summaries have been calculated.
	 * 
	 * @return Whether or not summaries have been calculated
	 */
	public boolean hasResult() {
		// The list is only created by calculateSummaries and is cleared by dispose, so it may be null.
		return (mSummaries != null) && !mSummaries.isEmpty();
	}
	
	/**
	 * Returns the results as a JSON representation.
	 * @return The summary data as JSON
	 */
	public JSONObject asJson(boolean ignoreEmptyIntervals, boolean comprehensive) {
		JSONObject result = new JSONObject();
		if ((mSummaries == null) || mSummaries.isEmpty()) {
			Log.w(TAG, "Could not return result as JSON as summaries have not been calculated yet.");
		} else {
			JSONUtils.safePutString(result, JSON_CURRENT_USER, mCurrentUser.getId());
			
			Context context = mContextReference.get();
			if (context != null) {
				JSONUtils.safePutString(result, JSON_DEVICE_ID, 
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			}
			
			JSONUtils.safePutLong(result, JSON_INTERVAL_LENGTH, mInterval);
			JSONUtils.safePutInt(result, JSON_MOVEMENT_THRESHOLD, MovementSummary.MOVEMENT_THRESHOLD_DEFAULT);
			
			JSONArray summaries = new JSONArray();
			
			// either add every summary in (if in debug) or filter out ones with empty data
			int summaryCount = 0;
			for (int interval = 0; interval < mSummaries.size(); ++interval) {
				// Empty intervals are dropped only when they are ignored and the output is not
				// comprehensive. The comprehensive output keeps every slot.
				if (ignoreEmptyIntervals && 
					!comprehensive &&
					mSummaries.get(interval).getData().isEmpty()) {
					continue;
				}
				
				try {
					summaries.put(summaryCount++, 
						BuildUtils.isDebugBuild() || comprehensive ? 
							mSummaries.get(interval).asComprehensiveJson() : mSummaries.get(interval).asJson());
				} catch (JSONException e) {
					Log.w(TAG, "Could not add summary: " + mSummaries.get(interval).toString(), e);
				}
			}
			
			// Returns null rather than an empty object when every interval was filtered out.
			// Callers must handle both null and an object with no data key.
			if (summaryCount == 0) {
				// json will be empty, we have no point in including it
				result = null;
			} else {
				// go ahead and add
				try {
					result.put(JSON_SUMMARIES, summaries);
				} catch (JSONException e) {
					Log.w(TAG, "Could not set summaries array", e);
				}
			}
		}
		
		return result;
	}
}
