/*
 * Forwards each Play Services location fix delivered to this worker service to
 * UpdateLocationService. The fix is read from the "com.google.android.location.LOCATION" extra.
 * Its latitude, longitude and time, plus the Play Services provider id, go into a new intent with
 * ACTION_UPDATE_LOCATION. StartPlayUpdatesService makes this service the target of those
 * deliveries.
 */
package com.brarano.cabin.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;


public class PlayLocationUpdateService extends IntentService {

    public static final String TAG = PlayLocationUpdateService.class.getSimpleName();

    public PlayLocationUpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent: " + intent);
        // A null intent, or one without the location extra, is dropped with only the log line
        // above.
        if (intent != null && intent.hasExtra("com.google.android.location.LOCATION")) {
            Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
            if (location == null) {
                Log.v(TAG, "location is null!");
            } else {
                Log.v(TAG, location.toString());

                // Forward the location to the update service
                Intent updateIntent = new Intent(this, UpdateLocationService.class);
                updateIntent.setAction(UpdateLocationService.ACTION_UPDATE_LOCATION);
                // Keys are matched exactly, so the receiver must read the same spellings,
                // including the capitalised "Timestamp" and "ProviderId". The time is the fix's
                // milliseconds since the Unix epoch.
                updateIntent.putExtra("latitude", location.getLatitude());
                updateIntent.putExtra("longitude", location.getLongitude());
                updateIntent.putExtra("Timestamp", location.getTime());
                updateIntent.putExtra("ProviderId",
                        com.brarano.api.v1.model.Location.CircusLocationProvider.PlayServices.getDbId());
                startService(updateIntent);
            }
        }
    }
}
