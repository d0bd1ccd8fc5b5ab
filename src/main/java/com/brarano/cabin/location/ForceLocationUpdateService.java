/*
 * Handles two intent actions on the IntentService worker thread. ACTION_REQUEST_LOCATION asks the
 * server to locate another user in a group. It is rate limited per user and group through the
 * lastForcedLocationTimestamp column of UserGroupData, and the server's answer updates that row's
 * timestamp or sharing flag. ACTION_UPDATE_LOCATION reads a location from the intent extras,
 * rejects it if latitude or longitude is missing, and stores it for the user through
 * CabinUserSynchronizer. That branch always ends by releasing the wakeful intent through
 * GCMReceiver.
 */
package com.brarano.cabin.location;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v1.communication.ServerTimeHelper;
import com.brarano.api.v1.model.Location;
import com.brarano.api.v1.model.Task;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinUserLocation;
import com.brarano.api.v2.model.SimpleCabinLocation;
import com.brarano.api.v2.model.impl.CabinUserLocationImpl;
import com.brarano.api.v2.routes.CabinUsersRequestLocation;
import com.brarano.cabin.Constants;
import com.brarano.cabin.gcm.GCMReceiver;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.DeviceUtils;

import java.util.Date;

public class ForceLocationUpdateService extends IntentService {

    /**
     * Action and extra names that senders set on the intents this service handles.
     */
    public static final String ACTION_REQUEST_LOCATION = "ActionRequestLocation";
    public static final String ACTION_PUSH_DIRTY = "ActionPushDirty";
    public static final String ACTION_UPDATE_LOCATION = "ActionUpdateLocation";
    public static final String EXTRA_GROUP_ID = "ExtraGroupId";
    public static final String EXTRA_LATITUDE = "ExtraLatitude";
    public static final String EXTRA_LONGITUDE = "ExtraLongitude";
    public static final String EXTRA_ACCURACY = "ExtraAccuracy";
    public static final String EXTRA_USER_ID = "ExtraUserId";
    public static final String EXTRA_UPDATED_TIME = "ExtraUpdatedTime";
    public static final String EXTRA_ALTITUDE = "ExtraAltitude";
    public static final String EXTRA_BEARING = "ExtraBearing";
    public static final String EXTRA_SPEED = "ExtraSpeed";
    public static final String EXTRA_LABEL = "ExtraLabel";
    private static final String TAG = ForceLocationUpdateService.class.getSimpleName();

    public ForceLocationUpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent rawIntent) {
        String action = rawIntent.getAction();
        Log.d(TAG, "onHandleIntent: " + action);
        if (ACTION_REQUEST_LOCATION.equals(action)) {
            String userId = rawIntent.getStringExtra(EXTRA_USER_ID);
            String groupId = rawIntent.getStringExtra(EXTRA_GROUP_ID);
            Log.v(TAG, "Requesting location for " + userId + " in group " + groupId);

            // Both ids are needed to address the UserGroupData row; if either is empty, the intent
            // is dropped.
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(groupId)) {
                // Assess whether we should send a request to the server.
                long localTimeStart = System.currentTimeMillis();
                // The local readings taken before and after bracket this call, so a server clock
                // that agrees with the local one falls between them.
                long testLatestServerTimestamp = ServerTimeHelper.getServerTime(this); //get latest timestamp from server
                long localTimeEnd = System.currentTimeMillis();

                // Validate the server time
                if (testLatestServerTimestamp > localTimeEnd || testLatestServerTimestamp < localTimeStart) {
                    // A mismatch is only logged; the request still goes ahead.
                    Log.w(TAG, "Server time is not the same as client time.  Server: " + (new Date(testLatestServerTimestamp)) + ", Approximate client: " + (new Date(localTimeEnd)));
                }

                Cursor cursor = null;
                // A row matches only if a forced request for this pair is newer than localTimeEnd
                // minus FORCE_REQUEST_LOCATION_LIMIT. The cutoff is computed from local time,
                // while the Ok case below stores server time.
                try {
                    //get the last time of location trigger for this userId in this groupId
                    cursor = getContentResolver().query(
                            CircusContentContract.UserGroupData.CONTENT_URI,
                            new String[]{
                                    "lastForcedLocationTimestamp"
                            },
                            "userId = ? AND groupId = ? AND lastForcedLocationTimestamp > ?",
                            new String[]{
                                    userId,
                                    groupId,
                                    Long.toString(localTimeEnd - Constants.FORCE_REQUEST_LOCATION_LIMIT)
                            },
                            null);

                    //if you found an entry and a valid startTime, do not trigger
                    if (cursor != null && cursor.moveToFirst()) {
                        // Used only for the log message; the localTimeEnd default would log a gap
                        // of 0.
                        long lastForcedLocationTimestamp = CursorUtils.safeGetLong(cursor, "lastForcedLocationTimestamp", localTimeEnd);
                        Log.d(TAG, "User location request is rate limited: " + (localTimeEnd - lastForcedLocationTimestamp) + " < 30000");
                        return;
                    }
                } finally {
                    // Runs on every path, including the rate-limited early return.
                    CursorUtils.safeClose(cursor);
                }

                // Send the request
                BasicApiResponse<CabinRoutes.UserRequestLocation.RequestLocationResponse> response = new CabinUsersRequestLocation(this, groupId, userId).sendRequest(CabinRequestFacade.getInstance());
                if (response != null && response.getResult() != null) {
                    CabinRoutes.UserRequestLocation.RequestLocationResponse responseObject = response.getResult();
                    int numRowsUpdated = 0;
                    ContentValues values = new ContentValues(1);
                    switch (responseObject) {
                        case TargetUserLoggedOut:
                            Log.v(TAG, "User " + userId + " is logged out!");
                            // -1 falls below any cutoff, so the next request for this pair is not
                            // rate limited.
                            values.put("lastForcedLocationTimestamp", -1);
                            numRowsUpdated = getContentResolver().update(CircusContentContract.UserGroupData.CONTENT_URI,
                                    values,
                                    "userId = ? AND groupId = ?",
                                    new String[]{userId, groupId});

                            // Each user and group pair is expected to have exactly one row.
                            if (numRowsUpdated != 1) {
                                Log.w(TAG, "Could not update corresponding UserGroup entry in database");
                            }
                            break;
                        case Ok:
                            // Storing the server time starts the rate-limit window for this pair.
                            values.put("lastForcedLocationTimestamp", testLatestServerTimestamp);
                            // A successful request also marks the user as sharing location.
                            values.put("isSharingLocation", 1);
                            getContentResolver().update(CircusContentContract.UserGroupData.CONTENT_URI,
                                    values,
                                    "userId = ? AND groupId = ?",
                                    new String[]{userId, groupId});
                            break;
                        case LocationSharingDisabled:
                            Log.v(TAG, "User " + userId + " has disabled sharing!");
                            // Only the sharing flag changes; the stored timestamp, and so any
                            // rate-limit window, stays as it was.
                            values.put("isSharingLocation", 0);
                            numRowsUpdated = getContentResolver().update(CircusContentContract.UserGroupData.CONTENT_URI,
                                    values,
                                    "userId = ? AND groupId = ?",
                                    new String[]{userId, groupId});

                            if (numRowsUpdated != 1) {
                                Log.w(TAG, "Could not update corresponding UserGroup entry in database");
                            }
                            break;
                        // Other results leave the database unchanged.
                        default:
                            break;
                    }
                }
                else {
                    // Reached when there is no response or the response has no result.
                    Log.w(TAG, "Could not send request for location.");
                }
            }
        }
        else if (ACTION_UPDATE_LOCATION.equals(action)) {
            // The finally block releases the wakeful intent on every path, including both early
            // returns.
            try {
                String userId = rawIntent.getStringExtra(EXTRA_USER_ID);
                Log.d(TAG, "updating user location: userId=" + userId);
                if (TextUtils.isEmpty(userId)) {
                    Log.e(TAG, "Invalid user id!");
                    return;
                }
                // A missing timestamp defaults to the time of handling.
                long updated = rawIntent.getLongExtra(EXTRA_UPDATED_TIME, System.currentTimeMillis());
                double lat = rawIntent.getDoubleExtra(EXTRA_LATITUDE, Task.NO_LOCATION);
                double lon = rawIntent.getDoubleExtra(EXTRA_LONGITUDE, Task.NO_LOCATION);
                // Optional measures default to -1 when absent.
                double accuracy = rawIntent.getDoubleExtra(EXTRA_ACCURACY, -1);
                double altitude = rawIntent.getDoubleExtra(EXTRA_ALTITUDE, -1);
                double bearing = rawIntent.getDoubleExtra(EXTRA_BEARING, -1);
                double speed = rawIntent.getDoubleExtra(EXTRA_SPEED, -1);
                rawIntent.getStringExtra(EXTRA_LABEL);

                // Task.NO_LOCATION is the default for absent coordinates, so a missing latitude or
                // longitude rejects the update.
                if (lat == Task.NO_LOCATION || lon == Task.NO_LOCATION) {
                    Log.e(TAG, "Invalid location: updated=" + updated);
                    return;
                }

                // The accuracy, bearing and speed extras are doubles, narrowed to float for
                // SimpleCabinLocation.
                SimpleCabinLocation location = new SimpleCabinLocation(lat, lon, (float) accuracy)
                        .setAltitude(altitude).setBearing((float) bearing).setSpeed((float) speed).setUpdatedAt(updated);

                CabinUserLocation newUserLocation = new CabinUserLocationImpl(userId, location);
                // Stored as coming from the server (SyncFromServer) and tagged with this device's
                // id.
                if (CabinUserSynchronizer.insertOrUpdateLocation(this, DeviceUtils.getDeviceId(this), Location.CircusLocationProvider.SyncFromServer, newUserLocation)) {
                    Log.v(TAG, userId + "'s location updated in database.");
                }
                else {
                    Log.v(TAG, "User's location could not be updated in database.");
                }
            } finally {
                GCMReceiver.completeWakefulIntent(rawIntent);
            }
        }
    }
}
