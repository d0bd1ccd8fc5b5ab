/*
 * Sends the current user's newest unsynced location fix to the server, and prunes location and
 * walking rows older than a retention setting after an ALL_NEW sync. It also posts an hourly
 * movement summary when the last accepted one is more than an hour old. synchronize runs the
 * inherited sync first, then pruning, then the summary step. The summary step reads and advances
 * the "LastMovementSumamry" long in the "CabinSyncState" preferences, which records when the
 * server last accepted a summary. Any 401 reply throws SessionExpiredException out of the sync.
 */
package com.brarano.cabin.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.CircusRoutes;
import com.brarano.api.v1.model.Location;
import com.brarano.cabin.Constants;
import com.brarano.cabin.location.LocationSummarizer;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.DateUtils;
import com.brarano.utils.DeviceUtils;
import com.brarano.utils.PreferenceUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LocationSynchronizer extends AbstractSynchronizer implements CircusRoutes.Parameters {
	private static final String TAG = LocationSynchronizer.class.getSimpleName();
	
	

	/**
	 * The maximum span of location data that is summarized, in milliseconds
	 * (14 days).
	 */
	protected static final long MAXIMUM_LOCATION_SUMMARY_LENGTH = 1209600000L;
	
	/**
	 * Selection used by truncateLocationData; its arguments are the user id and the cutoff in
	 * epoch milliseconds, and rows created at or before the cutoff match.
	 */
	protected static final String CLEAN_LOCATION_DATA_WHERE_CLAUSE = "user = ? AND createdAt <= ? ";
	
	/**
	 * Columns read by synchronizeDirty; "updatedAt" is used as the time of the fix.
	 */
	public static final String[] LOCATION_PROJECTION = {
		"_id",
		"latitude",
		"longitude",
		"accuracy",
		"altitude",
		"bearing",
		"speed",
		"deviceId",
		"isDirty",
		"updatedAt",
	};
	
	public LocationSynchronizer(Context context){
		super(context);
	}

	@Override
	public String getSynchronizationPreference() {
		return "LocationLastSync";
	}

	/**
	 * Sends at most one row: the newest non-deleted LastLocation row of the current user, and only
	 * if it is dirty, so older dirty rows are never posted. Returns 1 when the server answers 200
	 * with a parsed object and 0 otherwise. A 401 leaves through the finally block, so the cursor
	 * is still closed.
	 */
	@Override
	protected int synchronizeDirty(SynchronizeAction action) {
		int result = 0;
		Context context = mContext.get();
		if (context == null) return result;
		
		Cursor cursor = null;
		String currentUserId = mCurrentUser.getId();
		final String selection = "user = ? AND isDeleted = ? ";
		final String[] args = new String[] { 
				currentUserId, 
				String.valueOf(0)
		};
		// The LIMIT is appended to the sort string, so the provider returns only the row with the
		// latest updatedAt.
		final String sort = "updatedAt DESC LIMIT 1";
		try{
			cursor = context.getContentResolver().query(CircusContentContract.LastLocation.CONTENT_URI, LOCATION_PROJECTION, selection, args, sort);
			if ((cursor != null) && cursor.moveToFirst()) {
				
				if (this.isCancelled()) {
					logV("Terminating synchronization of dirty items as sync was cancelled.");
					return result;
				}

				boolean isDirty = CursorUtils.safeGetIntBackedBoolean(cursor, "isDirty", false);

				if (isDirty) {	//The latest item has not been synced yet.
					long now = System.currentTimeMillis();
					long id = CursorUtils.safeGetLong(cursor, "_id", 0L); 
					// Coordinates are stored as text and parsed here.
					double latitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "latitude"));
					double longitude =Double.parseDouble(CursorUtils.safeGetString(cursor, "longitude"));
					double accuracy = CursorUtils.safeGetDouble(cursor, "accuracy", Location.UNKNOWN_ACCURACY);
					double altitude = CursorUtils.safeGetDouble(cursor, "altitude", Location.UNKNOWN_ALTITUDE);
					double bearing = CursorUtils.safeGetDouble(cursor, "bearing", Location.UNKNOWN_BEARING);
					double speed = CursorUtils.safeGetDouble(cursor, "speed", Location.UNKNOWN_SPEED);
					// The fix's own time, from which its age is reckoned.
					long locationTime = CursorUtils.safeGetLong(cursor, "updatedAt", now);
					String deviceId = CursorUtils.safeGetString(cursor, "deviceId");

					//Parameters of the location update sent to the server.
					Hashtable<String, String> params = new Hashtable<String,String>();
					
					//this always needs to be sent to the server
					params.put("clientType", "android");
					params.put("clientVersion", String.valueOf(DeviceUtils.getVersionCode(context)));

					//Optional parameters
					if (LocationUtils.isValidLatLong(latitude, longitude)){
						params.put("lat", String.valueOf(latitude));
						params.put("lon",String.valueOf(longitude));
					}
					if (accuracy != Location.UNKNOWN_ACCURACY){
						params.put("accuracy", String.valueOf(accuracy));
					}
					if (altitude != Location.UNKNOWN_ALTITUDE){
						params.put("altitude", String.valueOf(altitude));
					}
					if (bearing != Location.UNKNOWN_BEARING){
						params.put("bearing", String.valueOf(bearing));
					}
					if (speed != Location.UNKNOWN_SPEED){
						params.put("speed", String.valueOf(speed));
					}

					if (!TextUtils.isEmpty(deviceId)){
						params.put("deviceId", deviceId);
					}
					
					float batteryLevel = DeviceUtils.getCurrentBatteryLevel(context);
					// A level of -1 means no reading, so the parameter is left out.
					if (batteryLevel!=-1.0F) {
						params.put("batteryLevel", String.valueOf(batteryLevel));
					}
					
					//Age should always be >= 0
					long age = now - locationTime;
					// Example: with now = 10,000 and updatedAt = 12,000, age is -2,000 and is sent
					// as 0.
					if (age < 0) age = 0L;
					params.put("age", String.valueOf(age));
					
					// Fills the "_id = ? AND isDeleted = ?" selection below, so the dirty flag is
					// cleared only if this row is still not deleted.
					final String[] updateDirtyArgs = new String[] { String.valueOf(id), String.valueOf(0) }; 
					Log.i(TAG, "Posting latest location");
					ServerResponse response = executeSync(context, CircusRoutes.Urls.UPDATE_LOCATION, params, BaseRoutes.Action.PUT);
					ServerObject serializedObject = response.getResponseObject();
					if (serializedObject == null) {
						Log.w(TAG, "Location was not serialized to server.");
					}
					
					switch (response.getResponseCode()) {
					case 200:
						// A 200 with no parsed object leaves the row dirty, so it is posted again
						// on the next sync.
						if (serializedObject == null) break;
						Cache.INSTANCE.updateDirtyFlag(context, CircusContentContract.LastLocation.CONTENT_URI, "_id = ? AND isDeleted = ? ", updateDirtyArgs, 
								false, serializedObject.getUpdatedAt());
						++result;
						break;
					case 401:
						Log.i(TAG, "Session has expired.  Sending user to login screen.");
						throw new SessionExpiredException();
					default:
						Log.w(TAG, "Unexpected status code while saving location: " + response.getResponseCode());
					}
				} else {
					logD("Latest location already synced (not dirty) so not performing action.");
				}
			}
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}

		return result;
	}

	@Override
	protected String getTag() {
		return TAG;
	}
	
	/**
	 * Runs the inherited sync, then prunes old data for ALL_NEW, then sends the movement summary
	 * if one is due. The inherited result is returned, whatever the summary step does, unless a
	 * 401 throws.
	 */
	@Override
	public CabinSynchronizer.SynchronizationStatus synchronize(SynchronizeAction action) {
		
		final Context context = mContext.get();
		
		if (context != null) {
			long lastSummaryMillis = PreferenceUtils.getMultiProcessAwarePreferences(context, "CabinSyncState")
					.getLong("LastMovementSumamry", 0L);
			// This is the same test as the summary step below: now minus max(last, now - 14 days)
			// exceeds one hour exactly when now minus last does. So a collection is requested only
			// when a summary will be computed.
			if (System.currentTimeMillis() - lastSummaryMillis > 3600000L) {
				Runtime.getRuntime().gc();
			}
		}
		
		CabinSynchronizer.SynchronizationStatus returnValue = super.synchronize(action);
		
		// Pruning needs a live context and a current user. Both truncations use the same TTL
		// preference.
		if (action.equals(SynchronizeAction.ALL_NEW)) {
			if (context != null) {
				if (mCurrentUser != null) {
					truncateLocationData(context, mCurrentUser.getId());
					truncateWalkingData(context);
				}
			}
		}
		
		if (context != null) {
			// Example: with no summary sent yet, last is 0 and the window starts 14 days ago. If
			// last was 3 days ago, the window starts at last.
			long startTimeInMillis = System.currentTimeMillis() - MAXIMUM_LOCATION_SUMMARY_LENGTH;
			long lastSummaryMillis = PreferenceUtils.getMultiProcessAwarePreferences(context, "CabinSyncState")
					.getLong("LastMovementSumamry", 0L);
			startTimeInMillis = Math.max(lastSummaryMillis, startTimeInMillis);
			// Within an hour of the last accepted summary nothing is computed or sent.
			if (System.currentTimeMillis() - startTimeInMillis > 3600000L) {
				
				LocationSummarizer summarizer = new LocationSummarizer(context);
				// The start is moved to the start of its hour by DateUtils.getStartOfHour before
				// summarizing at Constants.MOVEMENT_SUMMARY_INTERVAL.
				long actualStartTime = DateUtils.getStartOfHour(startTimeInMillis);
				Log.d(TAG, "Calculating movement summary using actual start time of " + actualStartTime);
				summarizer.calculateSummaries(Constants.MOVEMENT_SUMMARY_INTERVAL, actualStartTime);
				JSONObject jso = null;
				if (summarizer.hasResult()) {
					jso = summarizer.asJson(true, false);
				}
				// The summarizer is disposed before the network call; only the JSON built from it
				// is kept.
				summarizer.dispose();
				if (jso != null) {
					// This time is captured before the request and stored only on success, so the
					// next window starts at this send time.
					long newPreferenceValue = System.currentTimeMillis();
					
					Log.i(TAG, "Sending updated movement summary to server.");
					Hashtable<String, String> params = new Hashtable<String, String>();
					if (jso!=null) {
						params.put("hourlyMovement", jso.toString());
					}
					ServerResponse response = executeSync(context, CircusRoutes.Urls.SEND_DATA, params, BaseRoutes.Action.POST);
					ServerObject serializedObject = response.getResponseObject();
					if (serializedObject == null) {
						Log.w(TAG, "Movement summary was not serialized to server.");
					}
					
					switch (response.getResponseCode()) {
					// Only a 200 advances the marker. After any other code the same window is
					// summarized and sent again on the next sync. commit writes synchronously.
					case 200:
						PreferenceUtils.getMultiProcessAwarePreferences(context, "CabinSyncState")
							.edit()
							.putLong("LastMovementSumamry", 
									newPreferenceValue)
							.commit();
						Log.d(TAG, "Movement summary was accepted by server.");
						break;
					case 401:
						Log.i(TAG, "Session has expired.  Sending user to login screen.");
						throw new SessionExpiredException();
					default:
						Log.w(TAG, "Unexpected status code while saving movement summary: " + response.getResponseCode());
					}
				}
				
			}
		}
		
		return returnValue;
	}

	
	/**
	 * Deletes the user's LastLocation rows created at or before now minus the TTL in days and
	 * returns the count. The TTL comes from the "LocationDataTtl" string in the default
	 * preferences. A missing value gives 30, and an unparseable one falls back to 30 with a
	 * warning.
	 */
	public static int truncateLocationData(Context c, String currentUserId) {
		Log.i(TAG, "Truncating location data");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String ttlString = prefs.getString("LocationDataTtl", "30");
		int locationDataTtl = Integer.parseInt("30");
		
		try {
			locationDataTtl = Integer.parseInt(ttlString);
		} catch (NumberFormatException nfe) {
			Log.w(TAG, "Could not parse preference value, so using default.  Preference: " + ttlString);
		}
		
		long earliestTime = System.currentTimeMillis();
		// Example: a TTL of 30 subtracts 30 × 86,400,000 = 2,592,000,000 ms.
		earliestTime -= TimeUnit.MILLISECONDS.convert(locationDataTtl, TimeUnit.DAYS);
		
		final String[] args = new String[] { currentUserId, String.valueOf(earliestTime) };
		final ContentResolver cr = c.getContentResolver();
		int deleted = cr.delete(CircusContentContract.LastLocation.CONTENT_URI, CLEAN_LOCATION_DATA_WHERE_CLAUSE, args);
		if (deleted > 0) {
			Log.d(TAG, "Deleted " + deleted + " entries of current user's location data prior to " + 
					ISO_9601.format(new Date(earliestTime)) + " (" + locationDataTtl + " days ago)");
		}
		return deleted;
	}
	
	/**
	 * Uses the same TTL and cutoff as truncateLocationData. The selection filters only on
	 * createdAt, so walking rows of every user at or before the cutoff are deleted.
	 */
	public static int truncateWalkingData(Context c) {
		Log.i(TAG, "Truncating walking data");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String ttlString = prefs.getString("LocationDataTtl", "30");
		int locationDataTtl = Integer.parseInt("30");
		
		try {
			locationDataTtl = Integer.parseInt(ttlString);
		} catch (NumberFormatException nfe) {
			Log.w(TAG, "Could not parse preference value, so using default.  Preference: " + ttlString);
		}
		
		long earliestTime = System.currentTimeMillis();
		earliestTime -= TimeUnit.MILLISECONDS.convert(locationDataTtl, TimeUnit.DAYS);
		
		final String[] args = new String[] { String.valueOf(earliestTime) };
		final ContentResolver cr = c.getContentResolver();
		int deleted = cr.delete(CircusContentContract.WalkingData.CONTENT_URI, "createdAt <= ?", args);
		if (deleted > 0) {
			Log.d(TAG, "Deleted " + deleted + " entries of current user's walking data prior to " + 
					ISO_9601.format(new Date(earliestTime)) + " (" + locationDataTtl + " days ago)");
		} else {
			Log.v(TAG, "deleted = " + deleted);
		}
		return deleted;
	}
}
