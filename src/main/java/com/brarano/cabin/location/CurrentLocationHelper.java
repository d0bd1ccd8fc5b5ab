/*
 * Fetches the device's last known location once through a Play Services LocationClient and passes
 * it to a callback as a SimpleCabinLocation. Each call builds and connects a new client, reads the
 * location in onConnected, and then disconnects. If the connection fails or no location is cached,
 * the callback is not called.
 */
package com.brarano.cabin.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.brarano.api.v2.model.SimpleCabinLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

public class CurrentLocationHelper {

    private static final String TAG = CurrentLocationHelper.class.getSimpleName();

    /**
     * Replaced on each getLastLocation call; the connection callback reaches the client through
     * this field.
     */
    protected LocationClient mLocationClient;

    public interface OnCurrentLocationRetrievedCallback {
        void onCurrentLocationRetrieved(SimpleCabinLocation location);
    }

    public void getLastLocation(final Context context, final OnCurrentLocationRetrievedCallback callback) {
        // Without a context the method returns and the callback is never called.
        if (context == null) {
            Log.w(TAG, "Could not retrieve location as context was not provided.");
            return;
        }
        
        mLocationClient = new LocationClient(context, new GooglePlayServicesClient.ConnectionCallbacks() {

            @Override
            public void onDisconnected() {
                Log.d(TAG, "LocationClient disconnected");
            }

            @Override
            public void onConnected(Bundle bundle) {
                Log.d(TAG, "LocationClient connected, getting last location");
                Location location = mLocationClient.getLastLocation();

                Log.d(TAG, "LocationClient retrieval complete");
                // getLastLocation can return null when no fix is cached; the callback is then
                // skipped.
                if (location != null) {
                    SimpleCabinLocation currentLocation = new SimpleCabinLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy())
                            .setAltitude(location.getAltitude()).setBearing(location.getBearing()).setSpeed(location.getSpeed()).setUpdatedAt(location.getTime());
                    if (callback != null) {
                        callback.onCurrentLocationRetrieved(currentLocation);
                    }
                }

                // Disconnects whether or not a location was found, so each client serves one
                // lookup.
                mLocationClient.disconnect();
            }
        }, new GooglePlayServicesClient.OnConnectionFailedListener() {

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // A failed connection is only logged; the caller's callback is not called.
                Log.d(TAG, "LocationClient connection failed");
            }
        });

        mLocationClient.connect();
    }

}
