/*
 * Receives intents on the IntentService worker thread and dispatches them by action to one of
 * three handlers. A location update is read from extras and validated. If the "LocationTracking"
 * preference allows it, the fix becomes a Location model and is inserted as a new row through the
 * content resolver. Adding or removing a label builds a NotableLocation from the extras and the
 * current user, then changes it in Cache. When the cache change succeeds, a
 * NotableLocationSynchronizer runs; adding a label also starts AutoSyncReplacementService.
 */
package com.brarano.cabin.location;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.Location;
import com.brarano.api.v1.model.Location.CircusLocationProvider;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v1.model.NotableLocation;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.Cache.CacheUpdateOptions;
import com.brarano.cabin.models.Cache.QueryResult;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.AutoSyncReplacementService;
import com.brarano.cabin.sync.NotableLocationSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.utils.DeviceUtils;

import java.util.Date;

/**
 * Intent Service used to store logged locations and to add or remove location labels.
 */
public class UpdateLocationService extends IntentService {
    /**
     * Besides logging, TAG names the worker thread through super(TAG) in the constructor.
     */
    public static final String TAG = UpdateLocationService.class.getSimpleName();

    /**
     * Extra keys are case sensitive and mix cases ("Timestamp" but "latitude"), so callers must
     * use these constants rather than retyping the strings.
     */
    public static final String ACTION_UPDATE_LOCATION = "com.brarano.cabin.location.UpdateLocation";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_TIMESTAMP = "Timestamp";
    public static final String EXTRA_PROVIDER_ID = "ProviderId";
    public static final String EXTRA_ACCURACY = "accuracy";
    public static final String EXTRA_ALTITUDE = "altitude";
    public static final String EXTRA_BEARING = "bearing";
    public static final String EXTRA_SPEED = "speed";

    /**
     * Both label actions read EXTRA_LATITUDE, EXTRA_LONGITUDE and EXTRA_LABEL through
     * extractNotableLocation.
     */
    public static final String ACTION_ADD_LABEL = "com.brarano.cabin.location.AddLabel";
    public static final String EXTRA_LABEL = "label";

    public static final String ACTION_REMOVE_LABEL =
            "com.brarano.cabin.location.RemoveLabel";

    /**
     * The system creates IntentService instances through this no-argument constructor.
     */
    public UpdateLocationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent: " + intent.getAction());
        // Intents are handled one at a time, and any action other than the three below only logs a
        // warning.
        if (ACTION_UPDATE_LOCATION.equals(intent.getAction())) {
            updateLocation(intent);
        } else if (ACTION_ADD_LABEL.equals(intent.getAction())) {
            addLabel(intent);
        } else if (ACTION_REMOVE_LABEL.equals(intent.getAction())) {
            removeLabel(intent);
        } else {
            Log.w(TAG, "No action specified on call.");
        }
    }

    protected void updateLocation(Intent intent) {
        // A missing coordinate defaults to Double.MAX_VALUE, which lies outside any real latitude
        // or longitude range.
        double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, Double.MAX_VALUE);
        double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, Double.MAX_VALUE);
        // Without a timestamp extra, the fix is dated at the moment it is handled rather than when
        // it was taken.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

        if (!LocationUtils.isValidLatLong(latitude, longitude)) {
            Log.e(TAG, "Location is not valid!");
            return;
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Tracking counts as enabled until a false value has been stored under this key.
        final boolean userTracking = preferences.getBoolean("LocationTracking", true);

        if (!userTracking) {
            Log.d(TAG, "Not storing location as user has chosen to disable location tracking.");
            return;
        }

        // A missing provider id falls back to the database id of CircusLocationProvider.Unknown.
        Location location = ModelFactory.INSTANCE.createLocation(
                latitude, longitude, new Date(timestamp),
                CircusLocationProvider.getFromDbId(intent.getIntExtra(EXTRA_PROVIDER_ID,
                        CircusLocationProvider.Unknown.getDbId())));
        // -1 marks a reading the caller did not send; the synchronizer leaves those out.
        location.addExtraData(intent.getDoubleExtra(EXTRA_ALTITUDE, -1d),
                intent.getDoubleExtra(EXTRA_ACCURACY, -1d), intent.getDoubleExtra(EXTRA_BEARING, -1d),
                intent.getDoubleExtra(EXTRA_SPEED, -1d));

        insertMyLocation(location);
    }

    /**
     * Every call adds a fresh row for the current user, marked dirty so the LocationSynchronizer
     * sends it on.
     */
    protected Uri insertMyLocation(Location location) {
        // With no current user, nothing is inserted and null is returned; updateLocation ignores
        // the returned Uri.
        CircusUser me = CircusService.INSTANCE.getCurrentUser(this);
        if (me == null) {
            Log.w(TAG, "Not storing location as there is no current user.");
            return null;
        }

        final ContentValues updateValues = new ContentValues();
        // Both updatedAt and createdAt take the fix's own time, so a row reflects when the
        // location was recorded, not when it was stored.
        updateValues.put("updatedAt", location.getUpdateTime().getTime());
        updateValues.put("isDirty", 1);
        updateValues.put("isDeleted", 0);
        updateValues.put("user", me.getId());
        updateValues.put("deviceId", DeviceUtils.getDeviceId(this));
        // Coordinates are written as text, for example 51.5 becomes "51.5". Accuracy, altitude,
        // bearing and speed are written as numbers, including any -1 placeholders.
        updateValues.put("latitude", String.valueOf(location.getLatitude()));
        updateValues.put("longitude", String.valueOf(location.getLongitude()));
        updateValues.put("accuracy", location.getAccuracy());
        updateValues.put("altitude", location.getAltitude());
        updateValues.put("bearing", location.getBearing());
        updateValues.put("speed", location.getSpeed());
        updateValues.put("createdAt", location.getUpdateTime().getTime());
        updateValues.put("providerType", location.getProvider().getDbId());

        Uri uri = getContentResolver().insert(CircusContentContract.LastLocation.CONTENT_URI, updateValues);
        Log.d(TAG, "Inserted new row for user's current location at " + uri);
        return uri;
    }

    protected void addLabel(Intent intent) {
        // The label is saved under CurrentUserHelper's user id with LOCAL_INSERTION before
        // anything is synchronized.
        NotableLocation notableLocation = extractNotableLocation(intent);

        QueryResult result = Cache.INSTANCE.insertOrUpdateNotableLocation(
                getApplicationContext(),
                CurrentUserHelper.getCurrentUserId(this),
                notableLocation,
                CacheUpdateOptions.LOCAL_INSERTION
        );

        // If the location was inserted or updated, sync.
        if (result == QueryResult.INSERTED || result == QueryResult.UPDATED) {
            // Dirty notable locations are pushed immediately on this worker thread, and the auto
            // sync replacement service is asked to sync them as well. Any other QueryResult skips
            // both steps.
            new NotableLocationSynchronizer(this).synchronize(SynchronizeAction.PUSH_DIRTY);
            // Ask the auto sync replacement service to sync notable locations.
            Intent autoSyncReplacementIntent = new Intent(this, AutoSyncReplacementService.class);
            autoSyncReplacementIntent.setAction(AutoSyncReplacementService.ACTION_SYNC_NOTABLE_LOCATIONS);
            startService(autoSyncReplacementIntent);
        }
    }

    /**
     * Removes a notable location.
     * @param intent The intent containing the location to remove.
     */
    protected void removeLabel(Intent intent) {
        NotableLocation notableLocation = extractNotableLocation(intent);

        boolean success = Cache.INSTANCE
                .deleteNotableLocation(getApplicationContext(), notableLocation);

        if (success) {
            // Unlike addLabel, a successful removal synchronizes with ALL_NEW and starts no auto
            // sync service.
            new NotableLocationSynchronizer(this).synchronize(SynchronizeAction.ALL_NEW);
        }
    }

    /**
     * Missing coordinates default to 0 here, not Double.MAX_VALUE, and are never validated. The
     * label is null when the extra is absent, the time is the moment of handling, and the provider
     * is Unknown. The current user is passed on as returned, without the null check used by
     * insertMyLocation.
     */
    protected NotableLocation extractNotableLocation(Intent intent) {
        double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
        double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
        String label = intent.getStringExtra(EXTRA_LABEL);

        Location location = ModelFactory.INSTANCE.createLocation(
                latitude, longitude, new Date(System.currentTimeMillis()),
                CircusLocationProvider.Unknown
        );
        return ModelFactory.INSTANCE.createNotableLocation(
                CircusService.INSTANCE.getCurrentUser(getApplicationContext()),
                label,
                location
        );
    }
}
