/*
 * Sends the current user's newest stored location to the server when that row is dirty, then
 * extends the base synchronize pass with clean-up and a movement summary. After super.synchronize,
 * an ALL_NEW action deletes the user's location rows and all walking rows older than the
 * "LocationDataTtl" preference in days, which is 30 when missing or unparsable. A movement summary
 * from LocationSummarizer is attempted only when more than an hour has passed since the last
 * accepted one. The time of that accepted summary is kept in a multi-process-aware preference
 * file. Each of the three server calls throws SessionExpiredException on 401.
 */
package com.lanrodex.circus.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanrodex.circus.CircusProperties;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.communication.ServerConstants;
import com.lanrodex.circus.communication.ServerObject;
import com.lanrodex.circus.communication.ServerResponse;
import com.lanrodex.circus.location.LocationSummarizer;
import com.lanrodex.circus.models.Cache;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.DeviceUtils;
import com.lanrodex.circus.utils.JSONUtils;
import com.lanrodex.circus.utils.LocationUtils;
import com.lanrodex.circus.utils.PreferenceUtils;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LocationSynchronizer extends AbstractSynchronizer implements ServerConstants.Parameters
{
	public static final String LOCATION_SUMMARY_PREFERENCE_FILE = "location_summary_preference";
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final long MILLIS_PER_HOUR = 60 * 60 * 1000;
	private static final String TAG = LocationSynchronizer.class.getSimpleName();
	
	/**
	 * Columns read by synchronizeDirty from the newest location row.
	 */
	public static final String[] LOCATION_PROJECTION = new String[] 
	{ 
		"_id",
		"latitude",
		"longitude",
		"isDirty",
		"updatedAt",
	};
	
	/**
	 * Selects one user's rows created at or before a cutoff time in ms; truncateLocationData binds
	 * it as { user id, cutoff }.
	 */
	protected static final String CLEAN_LOCATION_DATA_WHERE_CLAUSE = "user = ? AND createdAt <= ? ";
	
	public LocationSynchronizer(Context context)
	{
		super(context);
	}

	@Override
	public String getSynchronizationPreference()
	{
		return "LocationLastSync";
	}

	@Override
	protected int synchronizeDirty(SynchronizeAction action)
	{
		int synced = 0;
		Context context = mContext.get();
		if(context == null)
		{
			return synced;
		}
		
		// Binds user = current user and isDeleted = 0; mCurrentUser is dereferenced here, so this
		// pass needs a current user.
		String[] selectionArgs = { mCurrentUser.getId(), String.valueOf(0) };
		Cursor locationCursor = null;
		try
		{
			// "LIMIT 1" rides in the sort order string, so the cursor holds at most the newest row
			// by updatedAt; older dirty rows are not sent.
			locationCursor = context.getContentResolver().query(CircusContentContract.LastLocation.CONTENT_URI, 
                                                                LOCATION_PROJECTION, 
                                                                "user = ? AND isDeleted = ? ", 
                                                                selectionArgs, 
                                                                "updatedAt DESC LIMIT 1");
			if(locationCursor != null && locationCursor.moveToFirst())
			{
				// Cancellation is checked only once, because only one row is handled.
				if(isCancelled())
				{
					logV("Terminating synchronization of dirty items as sync was cancelled.");
					return synced;
				}
				
				boolean isDirty = CursorUtils.safeGetIntBackedBoolean(locationCursor, "isDirty", false);
				
				if(isDirty)
				{
					long now = System.currentTimeMillis();
					long id = CursorUtils.safeGetLong(locationCursor, "_id", 0);
					// Coordinates are stored as text and parsed before validation; an invalid pair
					// leaves out lat and lon, but the battery level and age are still sent.
					double latitude = Double.parseDouble(CursorUtils.safeGetString(locationCursor, "latitude"));
					double longitude = Double.parseDouble(CursorUtils.safeGetString(locationCursor, "longitude"));
					// If updatedAt is missing, the default of now applies, which makes age 0.
					long lastLocationUpdateTime = CursorUtils.safeGetLong(locationCursor, "updatedAt", now);
					
					Hashtable<String, String> params = new Hashtable<String, String>();
					
					if(LocationUtils.isValidLatLong(latitude, longitude))
					{
						params.put("lat", String.valueOf(latitude));
						params.put("lon", String.valueOf(longitude));
					}
					
					params.put("batteryLevel", String.valueOf(DeviceUtils.getCurrentBatteryLevel(context)));
					
					// Figure out how old this location data is
					long age = now - lastLocationUpdateTime;
					// A future updatedAt gives a negative age, which is clamped; e.g. now
					// 1,000,000 and updatedAt 1,005,000 give -5,000, which is sent as 0.
					if(age < 0)
					{
						age = 0;
					}
					
					params.put("age", String.valueOf(age));

					// Matches the row by _id while isDeleted is 0, so a 200 can mark it clean.
					String[] selectionArgs2 = { String.valueOf(id), String.valueOf(0) };
					
					Log.i(TAG, "Posting latest location");
					ServerResponse response = executeSync(context, ServerConstants.Urls.UPDATE_LOCATION, params, ServerConstants.Action.PUT);
					ServerObject serverObject = response.getResponseObject();
					if(serverObject == null)
					{
						Log.w(TAG, "Location was not serialized to server.");
					}

					switch(response.getResponseCode())
					{
						case HttpURLConnection.HTTP_OK:
						{
							// The row is marked clean with the server's update time; without a
							// server object it stays dirty and is retried.
							if(serverObject != null)
							{
								Cache.INSTANCE.updateDirtyFlag(context, CircusContentContract.LastLocation.CONTENT_URI, "_id = ? AND isDeleted = ? ", selectionArgs2, false, serverObject.getUpdatedAt());
								synced++;
							}
							break;
						}
						case HttpURLConnection.HTTP_UNAUTHORIZED:
						{
							Log.i(TAG, "Session has expired.  Sending user to login screen.");
							throw new SessionExpiredException();
						}
						default:
						{
							// The row stays dirty, so a later pass sends it again if it is still
							// the newest.
							Log.w(TAG, "Unexpected status code while saving location: " + response.getResponseCode());
							break;
						}
					}
				}
				else
				{
					logD("Latest location already synced (not dirty) so not performing action.");
				}
			}
		}
		finally
		{
			if(locationCursor != null)
			{
				locationCursor.close();
			}
		}
		
		return synced;
	}

	@Override
	protected String getTag()
	{
		return TAG;
	}
	
	@Override
	public Synchronizer.SynchronizationStatus synchronize(SynchronizeAction action)
	{
		// The base pass runs first and its status is returned unchanged; the truncation and
		// summary below never alter it.
		Synchronizer.SynchronizationStatus status = super.synchronize(action);
		Context context = mContext.get();
		// Truncation happens only for ALL_NEW, and only when both a context and a current user
		// exist.
		if(action.equals(SynchronizeAction.ALL_NEW) && context != null && mCurrentUser != null)
		{
			truncateLocationData(context, mCurrentUser.getId());
			truncateWalkingData(context);
		}

		if(context != null)
		{
			SharedPreferences preferences = PreferenceUtils.getMultiProcessAwarePreferences(context, LOCATION_SUMMARY_PREFERENCE_FILE);
			// A missing key reads as 0, so the first call with no stored time always attempts a
			// summary.
			long lastSummary = preferences.getLong("LastMovementSumamry", 0);
			
			// E.g. lastSummary 10,000,000 and now 13,700,000: the gap of 3,700,000 ms exceeds
			// 3,600,000, so a summary is built.
			if(System.currentTimeMillis() - lastSummary > MILLIS_PER_HOUR)
			{
				LocationSummarizer debugSummarizer = null;
				
				if(CircusProperties.getInstance().getBuildType() == Constants.BuildType.DEVELOPMENT)
				{
					// Development builds also attach summaries over the whole retained data period
					
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
					String ttlInDaysStr = sharedPrefs.getString("LocationDataTtl", "30");
					
					int ttlInDays = 30;
					
					try
					{
						ttlInDays = Integer.parseInt(ttlInDaysStr);
					}
					catch(NumberFormatException e)
					{
						Log.w(TAG, "Could not parse preference value, so using default.  Preference: " + ttlInDaysStr);
					}
					
					long minimumTime = System.currentTimeMillis();
					// The debug window starts ttlInDays before now; the default of 30 days is
					// 2,592,000,000 ms.
					minimumTime = minimumTime - TimeUnit.MILLISECONDS.convert(ttlInDays, TimeUnit.DAYS);
					
					debugSummarizer = new LocationSummarizer(context);
					debugSummarizer.calculateSummaries(86400, minimumTime);
				}
				
				LocationSummarizer summarizer = new LocationSummarizer(context);
				// The regular summary starts at the time of the last accepted one.
				summarizer.calculateSummaries(86400, lastSummary);
				
				if(summarizer.hasResult())
				{
					// Taken before the request, so the next window starts when this summary was
					// built, not when the server replied.
					long newPreferenceValue = System.currentTimeMillis();
					JSONObject dataObject = summarizer.asJson(true, false);
					
					if(dataObject != null)
					{
						if(debugSummarizer != null)
						{
							// The development summary rides inside the same payload under "debug".
							JSONUtils.safePutObject(dataObject, "debug", debugSummarizer.asJson(false, true));
						}
						
						Log.i(TAG, "Sending updated movement summary to server.");
						Hashtable<String, String> params = new Hashtable<String, String>();
						params.put("movement", dataObject.toString());
						
						ServerResponse response = executeSync(context, ServerConstants.Urls.SEND_DATA, params, ServerConstants.Action.POST);
						
						if(response.getResponseObject() == null)
						{
							Log.w(TAG, "Movement summary was not serialized to server.");
						}
						switch(response.getResponseCode())
						{
							case HttpURLConnection.HTTP_OK:
							{
								preferences = PreferenceUtils.getMultiProcessAwarePreferences(context, LOCATION_SUMMARY_PREFERENCE_FILE);
								// commit writes synchronously; the stored time only advances on
								// 200, so any other code leaves lastSummary as it was, and the
								// next call retries the same window.
								preferences.edit().putLong("LastMovementSumamry", newPreferenceValue).commit();
								Log.d(TAG, "Movement summary was accepted by server.");
								break;
							}
							case HttpURLConnection.HTTP_UNAUTHORIZED:
							{
								Log.i(TAG, "Session has expired.  Sending user to login screen.");
								throw new SessionExpiredException();
							}
							default:
							{
								Log.w(TAG, "Unexpected status code while saving movement summary: " + response.getResponseCode());
								break;
							}
						}
					}
				}
			}
		}
		
		return status;
	}

	/**
	 * Deletes the given user's location rows created at or before now minus the TTL and returns
	 * the count; it is static, so it needs only a context. A TTL of 0 puts the cutoff at now.
	 */
	public static int truncateLocationData(Context context, String currentUserId)
	{
		Log.i(TAG, "Truncating location data");
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String ttlInDaysStr = sharedPrefs.getString("LocationDataTtl", "30");
		
		int ttlInDays = 30;
		
		try
		{
			ttlInDays = Integer.parseInt(ttlInDaysStr);
		}
		catch(NumberFormatException e)
		{
			Log.w(TAG, "Could not parse preference value, so using default.  Preference: " + ttlInDaysStr);
		}
		
		long deleteBefore = System.currentTimeMillis();
		// With a preference of "7", the cutoff is now minus 604,800,000 ms.
		deleteBefore = deleteBefore - TimeUnit.MILLISECONDS.convert(ttlInDays, TimeUnit.DAYS);
		
		String[] selectionArgs = { currentUserId, String.valueOf(deleteBefore) };
		
		int deleted = context.getContentResolver().delete(CircusContentContract.LastLocation.CONTENT_URI, CLEAN_LOCATION_DATA_WHERE_CLAUSE, selectionArgs);
		
		if(deleted > 0)
		{
			Log.d(TAG, "Deleted " + deleted + " entries of current user's location data prior to " + ISO_9601.format(new Date(deleteBefore)) + " (" + ttlInDays + " days ago)");
		}
		
		return deleted;
	}
	
	/**
	 * Uses the same TTL preference and default as truncateLocationData, but the selection has no
	 * user column, so walking rows are deleted by creation time alone; it returns the count.
	 */
	public static int truncateWalkingData(Context context)
    {
		Log.i(TAG, "Truncating walking data");
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String ttlInDaysStr = sharedPrefs.getString("LocationDataTtl", "30");
        
        int ttlInDays = 30;
        
        try
        {
            ttlInDays = Integer.parseInt(ttlInDaysStr);
        }
        catch(NumberFormatException e)
        {
            Log.w(TAG, "Could not parse preference value, so using default.  Preference: " + ttlInDaysStr);
        }
        
        long deleteBefore = System.currentTimeMillis();
        deleteBefore = deleteBefore - TimeUnit.MILLISECONDS.convert(ttlInDays, TimeUnit.DAYS);
        
        String[] selectionArgs = { String.valueOf(deleteBefore) };
        
        int deleted = context.getContentResolver().delete(CircusContentContract.WalkingData.CONTENT_URI, "createdAt <= ?", selectionArgs);
        
        if(deleted > 0)
        {
            Log.d(TAG, "Deleted " + deleted + " entries of current user's walking data prior to " + ISO_9601.format(new Date(deleteBefore)) + " (" + ttlInDays + " days ago)");
        }
        else
        {
        	Log.v(TAG, "deleted = " + deleted);
        }
        
        return deleted;
    }
}
