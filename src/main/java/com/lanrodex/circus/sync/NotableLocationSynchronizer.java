package com.lanrodex.circus.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.communication.ServerConstants;
import com.lanrodex.circus.communication.ServerObject;
import com.lanrodex.circus.communication.ServerResponse;
import com.lanrodex.circus.models.Cache;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.Location;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.NotableLocation;
import com.lanrodex.circus.models.impl.NotableLocationImpl;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.JSONUtils;
import com.lanrodex.circus.utils.LocationUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;

/**
 * Pushes local deletions and edits of notable locations to the server and rebuilds the non-dirty
 * rows from the server list; rows are scoped to the current user when pushing.
 */
public class NotableLocationSynchronizer extends AbstractSynchronizer implements ServerConstants.Parameters{
    
    /* Selection string to get all dirty notable locations of a user with a given label. */
    public static final String DIRTY_LABEL_SELECTION = 
            "user = ? AND label = ? AND isDirty = ? ";    
    
    /* Selection string to get all dirty notable locations of a user. */
    public static final String DIRTY_LOCATION_SELECTION = 
            "user = ? AND isDirty = ? ";
    
    /** The projection for getting the minimal items necessary to construct a notable location item. */
    public static final String[] NOTABLE_LOCATION_PROJECTION = {
        "_id",
        "id",
        "user",
        "label",
        "latitude",
        "longitude",
        "updatedAt",
    };
    
    private static final String TAG = NotableLocationSynchronizer.class.getSimpleName();

    public NotableLocationSynchronizer(Context context) {
        super(context);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getSynchronizationPreference() {
        return "NotableLocationLastSync";
    }

    /**
     * Synchronizes all deleted NotableLocations.  Clears the dirty flag of all successfully deleted items.
     * 
     * @param  action action specifying the current arguments for the synchronization that is being performed
     * 
     * @return number of notable locations synchronized.
     */
    @Override
    @SuppressWarnings("unused")
    protected int synchronizeDeleted(SynchronizeAction action) {
        Context context = null;
        // Context is held weakly; if it has been collected there is no resolver to sync against,
        // so nothing is counted.
        if (mContext.get() == null) {
            // No context, nowhere to sync, so return early
            return 0;
        } else {
            context = mContext.get();
        }

        int entriesDeleted = 0;
        
        // Second argument is the flag value 1, so only rows whose flag is set are selected.
        String[] selectionArgs = new String[] {
                mCurrentUser.getId(),
                String.valueOf(1)
        };
        
        Cursor cursor = null;
        
        try {
            cursor = context.getContentResolver().query(CircusContentContract.NotableLocation.CONTENT_URI, 
                                                        NOTABLE_LOCATION_PROJECTION, 
                                                        "user = ? AND isDeleted = ? ", 
                                                        selectionArgs,
                                                        null);
            
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    
                    // Exit early if the sync was cancelled.
                    if (isCancelled()) {
                        logV("Terminating synchronization of deleted items as sync was cancelled.");
                        // Note that we don't set mHasSyncError to true here because a sync was
                        // intentionally cancelled
                        return entriesDeleted;
                    }
                    
                    // Captured before the request so the dirty flag is cleared with the timestamp
                    // the row had when it was read; a missing column gives the epoch.
                    Date dirtyDate = new Date(CursorUtils.safeGetLong(cursor, "updatedAt", 0));
                    String serverId = CursorUtils.safeGetString(cursor, "id");
                    long localId = CursorUtils.safeGetLong(cursor, "_id", 0);
                    
                    ServerResponse response = null;
                    // Only locations known to the server are deleted there
                    if (!TextUtils.isEmpty(serverId)) {
                        String urlDeletePlace = ServerConstants.Urls.getDeletePlacesUrl(serverId);
                        response = executeSync(context, 
                                               urlDeletePlace, 
                                               null, 
                                               ServerConstants.Action.POST);
                        
                        // A null response object is only logged; the status code alone decides the
                        // outcome below.
                        if (response.getResponseObject() == null) {
                            Log.w(TAG, "Notable location was not deleted from server.");
                        }
                        
                        String[] updateSelectionIdArgs = new String[]{String.valueOf(localId), String.valueOf(1)};
                        
                        switch (response.getResponseCode())
                        {
                            case 200:
                                // Only a 200 clears the flag; any other code leaves the row
                                // flagged so the next sync retries it.
                                Cache.INSTANCE.updateDirtyFlag(
                                        context,
                                        CircusContentContract.NotableLocation.CONTENT_URI,
                                        "_id = ? AND isDeleted = ? ",
                                        updateSelectionIdArgs,
                                        false,
                                        dirtyDate.getTime());
                                entriesDeleted++;
                                break;
                                
                            case 401:
                                Log.i(TAG, "Session has expired.  Sending user to login screen.");
                                // Unchecked exception escapes the loop; the finally block still
                                // closes the cursor.
                                throw new SessionExpiredException();
                                
                            default:
                                Log.w(TAG, "Unexpected status code while deleting notable location: " + response.getResponseCode());
                        }
                    } else {
                        // Never reached the server, so the local row is simply removed.
                        context.getContentResolver().delete(
                                CircusContentContract.NotableLocation.CONTENT_URI,
                                "_id = ? ",
                                new String[]{String.valueOf(localId)});
                        entriesDeleted++;
                    }

                } while(cursor.moveToNext());
            }
            
        } finally {
            // Runs on every exit, including the early return on cancellation and the session
            // exception.
            if (cursor != null) {
                cursor.close();
            }
            
        }
        
        return entriesDeleted;
    }

    /**
     * Synchronizes all dirty NotableLocations to the server.  Clears the dirty flag of all successfully
     * pushed items.
     * 
     * @param  action action specifying the current arguments for the synchronization that is being performed
     * 
     * @return number of notable locations synchronized.
     */
    @Override
    @SuppressWarnings("unused")
    protected int synchronizeDirty(SynchronizeAction action) {
        Context context = null;
        if (mContext.get() == null) {
            // No context, nowhere to sync, so return early
            return 0;
        } else {
            context = mContext.get();
        }

        int entriesPushed = 0;
        
        String[] selectionArgs = new String[] {
                mCurrentUser.getId(),
                String.valueOf(1)
        };
        
        Cursor cursor = null;
        
        try {
            cursor = context.getContentResolver().query(CircusContentContract.NotableLocation.CONTENT_URI, 
                                                        NOTABLE_LOCATION_PROJECTION, 
                                                        DIRTY_LOCATION_SELECTION,
                                                        selectionArgs,
                                                        null);
            
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    
                    // Exit early if the sync was cancelled.
                    if (isCancelled()) {
                        logV("Terminating synchronization of dirty items as sync was cancelled.");
                        // Note that we don't set mHasSyncError to true here because a sync was
                        // intentionally cancelled
                        return entriesPushed;
                    }
                    
                    // Coordinates are read as strings and parsed; a null or non-numeric value
                    // throws here rather than being skipped.
                    double latitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "latitude"));
                    double longitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "longitude"));
                    String label = CursorUtils.safeGetString(cursor, "label");
                    String userID = CursorUtils.safeGetString(cursor, "user");
                    long localId = CursorUtils.safeGetLong(cursor, "_id", 0);
                    String serverId = CursorUtils.safeGetString(cursor, "id");
                    
                    // Rows with out-of-range coordinates stay dirty and are skipped silently on
                    // every sync.
                    if (!LocationUtils.isValidLatLong(latitude, longitude)) {
                        Log.w(TAG, "Invalid lat/long provided for the notable location: " + label + " at (" + latitude + "," + longitude + ")");
                        continue;
                    }
                    
                    ServerResponse response = null;
                    
                    // Build the request parameters
                    Hashtable<String, String> requestObjects = new Hashtable<String, String>();
                    requestObjects.put("uid", String.valueOf(userID));
                    requestObjects.put("lat", String.valueOf(latitude));
                    requestObjects.put("lon", String.valueOf(longitude));
                    requestObjects.put("label", label);
                    
                    // No server id means the place was created on the device, so it is added with
                    // POST; otherwise it is updated with PUT at its own URL.
                    if (TextUtils.isEmpty(serverId)) {
                        // The location needs to be added.
                        response = executeSync(context, 
                                               ServerConstants.Urls.ADD_PLACE, 
                                               requestObjects, 
                                               ServerConstants.Action.POST);
                    } else {
                        String updatePlaceUrl = ServerConstants.Urls.getUpdatePlaceUrl(serverId);
                        // The location needs to be updated.
                        response = executeSync(context, 
                                               updatePlaceUrl, 
                                               requestObjects, 
                                               ServerConstants.Action.PUT);
                    }
                    
                    ServerObject object = response.getResponseObject();
                    
                    if (object == null) {
                        Log.w(TAG, "Place was not serialized to server.");
                    }
                    
                    // The update selection matches isDeleted = 0, so clearing applies only to rows
                    // that are not deleted.
                    String[] updateSelectionIdArgs = new String[]{String.valueOf(localId), String.valueOf(0)};
                    
                    switch (response.getResponseCode())
                    {
                        case 200:
                            // The dirty flag takes the server's updatedAt; without a response
                            // object the row stays dirty and is retried.
                            if (object == null) break;
                            Cache.INSTANCE.updateDirtyFlag(
                                    context,
                                    CircusContentContract.NotableLocation.CONTENT_URI,
                                    "_id = ? AND isDeleted = ? ",
                                    updateSelectionIdArgs,
                                    false,
                                    object.getUpdatedAt());
                            entriesPushed++;
                            break;
                        
                        case 201:
                            if (object == null) break;
                            Cache.INSTANCE.updateDirtyFlag(
                                    context,
                                    CircusContentContract.NotableLocation.CONTENT_URI,
                                    "_id = ? AND isDeleted = ? ",
                                    updateSelectionIdArgs,
                                    false,
                                    object.getUpdatedAt());
                            
                            // Server assigned a new id to the notable location
                            ContentValues cv = new ContentValues(1);
                            // A 201 carries a newly assigned server id, stored so later pushes
                            // become updates instead of new adds.
                            cv.put("id", object.getId());
                            int numUpdated = context.getContentResolver().update(CircusContentContract.NotableLocation.CONTENT_URI,
                                    cv,
                                    "_id = ? AND isDeleted = ? ",
                                    updateSelectionIdArgs);
                            
                            if (numUpdated > 0) {
                                // serverId is empty for a newly added place, so the log shows the
                                // old value as empty or null.
                                logD(serverId + " updated to " + object.getId() + "; " + numUpdated + " locations updated.");
                            }
                            
                            entriesPushed++;
                            break;
                        
                        case 401:
                            Log.i(TAG, "Session has expired.  Sending user to login screen.");
                            throw new SessionExpiredException();
                            
                        default:
                            Log.w(TAG, "Unexpected status code while saving place: " + response.getResponseCode());
                    }

                } while(cursor.moveToNext());
            }
            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            
        }
        
        return entriesPushed;
    }

    /**
     * Synchronizes all NotableLocations from the server.  Preserves dirty NotableLocations
     * that have been entered on device.
     * 
     * @param  action action specifying the current arguments for the synchronization that is being performed
     * 
     * @return number of notable locations synchronized.
     */
    @Override
    @SuppressWarnings("unused")
    protected int synchronizeNewServerItems(SynchronizeAction action) {
        Context context = null;
        if (mContext.get() == null) {
            // No context, nowhere to sync, so return early
            return 0;
        } else {
            context = mContext.get();
        }
        
        int entriesAdded = 0;
        
        ServerResponse response = executeSync(context, ServerConstants.Urls.GET_PLACES, null, ServerConstants.Action.GET);
        List<ServerObject> objects = response.getResponseArray();
        
        if (objects != null) {
            // Remove all non-dirty notable locations before restoring them from the server.
            context.getContentResolver().delete(
                    CircusContentContract.NotableLocation.CONTENT_URI,
                    "isDirty = ? ",
                    new String[]{String.valueOf(0)});
            
            for (ServerObject object : objects) {
                
                // Exit early if the sync was cancelled.
                if (isCancelled()) {
                    logV("Terminating synchronization of new notable locations as sync was cancelled.");
                    // Note that we don't set mHasSyncError to true here because a sync was
                    // intentionally cancelled
                    return entriesAdded;
                }
                
                // Places flagged deleted on the server are not recreated locally.
                boolean deleted = object.getBoolean("isDeleted");
                // Skip deleted places
                if (deleted) {
                    continue;
                }
                
                String userID = object.getString("uid");
                JSONArray location = object.getJSONArray("loc");
                
                if (location == null) {
                    Log.w(TAG, "Could not get location for place.");
                    mHasSyncError = true;
                    continue;
                }
                
                // The server array is ordered longitude first, then latitude, e.g. [-122.4, 37.7].
                String longitude = JSONUtils.safeGetStringFromArray(location, 0);
                String latitude = JSONUtils.safeGetStringFromArray(location, 1);
                String label = object.getString("label");
                String id = object.getId();
                long timestamp = object.getUpdatedAt();
                
                if (TextUtils.isEmpty(label)) {
                    Log.w(TAG, "Not adding label as it is empty for location");
                    continue;
                }
                
                CircusUser author = CircusService.INSTANCE.getUserFromId(context, userID);
                
                // Double.valueOf throws on a null coordinate string, which would end the whole
                // pass.
                Location location2 = ModelFactory.INSTANCE.createLocation(
                        Double.valueOf(latitude),
                        Double.valueOf(longitude),
                        new Date(timestamp),
                        Location.CircusLocationProvider.SyncFromServer);
                
                NotableLocation nl = ModelFactory.INSTANCE.createNotableLocation(
                        author,
                        label,
                        location2);

                if (nl instanceof NotableLocationImpl) {
                    ((NotableLocationImpl) nl).setId(id);
                }
                
                // Checked again after building the model so no insert starts once a cancel has
                // been seen.
                if (isCancelled()) {
                    logV("Terminating synchronization before notable location insertion as sync was cancelled.");
                    // Note that we don't set mHasSyncError to true here because a sync was
                    // intentionally cancelled
                    return entriesAdded;
                }
                
                Cache.QueryResult noteResult = Cache.INSTANCE.insertOrUpdateNotableLocation(
                        context,
                        author,
                        nl,
                        Cache.CacheUpdateOptions.DEFAULT);

                // A result other than INSERTED is logged but still counted as added.
                if (noteResult != Cache.QueryResult.INSERTED) {
                    Log.w(TAG, "The result wasn't insert: " + noteResult);
                }
                // Counts every place handed to the cache, whatever result came back.
                entriesAdded++;
            }
        } else {
            Log.w(TAG, "Places were not retrieved from server.");
            // A missing array marks the sync as failed; the clean rows are kept.
            mHasSyncError = true;
        }
        
        return entriesAdded;
    }
    
}
