/*
 * Registers with Google Play Services, each time an intent is handled, for periodic location
 * updates and, on debug builds only, activity-recognition updates. Registration is asynchronous:
 * onHandleIntent builds a client and calls connect(). The matching callbacks object's onConnected
 * then requests updates through a PendingIntent aimed at PlayLocationUpdateService or
 * ActivityRecognitionIntentService, and disconnects straight away. Each client has an in-progress
 * flag that is set before connect() and cleared in onConnected or onDisconnected. These flags and
 * the client fields are the state shared between the service and its callbacks. When Play Services
 * is unavailable only a warning is logged.
 */
package com.brarano.cabin.location;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.brarano.cabin.Constants;
import com.brarano.utils.BuildUtils;

import java.lang.ref.WeakReference;

/**
 * Background service that registers for Play Services location and activity updates.
 */
public class StartPlayUpdatesService extends IntentService {

    public static final String TAG = StartPlayUpdatesService.class.getSimpleName();

    /**
     * Holds the service through a WeakReference so a pending connection does not keep it
     * reachable. Once the service has been collected, both callbacks do nothing.
     */
    private static class LocationConnectionCallbacks implements GooglePlayServicesClient.ConnectionCallbacks {

        WeakReference<StartPlayUpdatesService> mRef;

        public LocationConnectionCallbacks(StartPlayUpdatesService service) {
            mRef = new WeakReference<StartPlayUpdatesService>(service);
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "LocationClient disconnected");
            StartPlayUpdatesService service = mRef.get();
            if (service != null) {
                // turn off the request flag
                service.mLocationConnectionInProgress = false;
                // Clearing the client together with the flag returns the service to its state
                // before any attempt, so the next onHandleIntent builds a fresh client.
                service.mLocationClient = null;
            }
        }

        @Override
        public void onConnected(Bundle bundle) {
            StartPlayUpdatesService service = mRef.get();
            if (service != null) {
                // Request location updates using static settings
                Log.d(TAG, "LocationClient connected, requesting location updates");
                Intent intent = new Intent(service, PlayLocationUpdateService.class);
                // The intent and request code 0 are identical on every call, so getService hands
                // back the same PendingIntent each time, and FLAG_UPDATE_CURRENT updates it in
                // place.
                PendingIntent locationPendingIntent =
                        PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                LocationRequest request = new LocationRequest()
                .setInterval(Constants.LOCATION_UPDATE_INTERVAL) // 45m
                .setFastestInterval(Constants.FASTEST_LOCATION_UPDATE_INTERVAL) // 5m as fastest
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                try {
                    service.mLocationClient.requestLocationUpdates(request, locationPendingIntent);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "IllegalArgumentException: ", e);
                } finally {
                    service.mLocationConnectionInProgress = false;
                    service.mLocationClient.disconnect();
                }
            }
        }
    }

    /**
     * Same pattern as LocationConnectionCallbacks, but for ActivityRecognitionClient, its own flag
     * and its own client field.
     */
    private static class ActivityRecognitionConnectionCallbacks implements GooglePlayServicesClient.ConnectionCallbacks {

        WeakReference<StartPlayUpdatesService> mRef;

        public ActivityRecognitionConnectionCallbacks(StartPlayUpdatesService service) {
            mRef = new WeakReference<StartPlayUpdatesService>(service);
        }

        @Override
        public void onDisconnected() {
            StartPlayUpdatesService service = mRef.get();
            if (service != null) {
                // turn off the request flag
                service.mActivityConnectionInProgress = false;
                service.mActivityRecognitionClient = null;
            }
        }

        @Override
        public void onConnected(Bundle bundle) {
            StartPlayUpdatesService service = mRef.get();
            if (service != null) {
                // Request activity updates
                Log.v(TAG, "ActivityRecognitionClient connected, requesting service updates");
                Intent intent = new Intent(service, ActivityRecognitionIntentService.class);
                // As for location, request code 0 with FLAG_UPDATE_CURRENT yields the same
                // PendingIntent for ActivityRecognitionIntentService on every run.
                PendingIntent mActivityRecognitionPendingIntent =
                        PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    service.mActivityRecognitionClient.requestActivityUpdates
                    (Constants.ACTIVITY_RECOGNITION_INTERVAL, // 1m
                            mActivityRecognitionPendingIntent);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "IllegalArgumentException: ", e);
                } finally {
                    // Runs after success or IllegalArgumentException alike, releasing the guard
                    // and the connection.
                    service.mActivityConnectionInProgress = false;
                    service.mActivityRecognitionClient.disconnect();
                }
            }
        }
    }

    /**
     * Shared by both clients. It only logs the message given at construction and leaves the flags
     * and client fields as they are.
     */
    private static class ConnectionFailedListener implements GooglePlayServicesClient.OnConnectionFailedListener {

        String mMessage;

        public ConnectionFailedListener(String s) {
            mMessage = s;
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.e(TAG, mMessage);
        }

    }

    /**
     * Both fields are written here and read by the callbacks. The flag stays true from just before
     * connect() until onConnected or onDisconnected clears it.
     */
    LocationClient mLocationClient;
    private boolean mLocationConnectionInProgress;

    /**
     * Counterpart pair for activity recognition, managed the same way as the location client and
     * flag.
     */
    private ActivityRecognitionClient mActivityRecognitionClient;
    private boolean mActivityConnectionInProgress;

    public StartPlayUpdatesService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent");

        // Only register for updates if device supports Google Play.
        int hasPlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (hasPlayServices == ConnectionResult.SUCCESS) {
            // A new client is created only when no earlier attempt on this instance is still
            // pending; that attempt's onConnected requests the updates on its own client.
            if (!mLocationConnectionInProgress) {
                // Setting the flag before connect() makes a second intent handled while this
                // connection is pending skip creating another client.
                mLocationConnectionInProgress = true;
                mLocationClient = new LocationClient(this,
                        new LocationConnectionCallbacks(this),
                        new ConnectionFailedListener("LocationClient connection failed"));
                mLocationClient.connect();
            }
            if (BuildUtils.isDebugBuild()) {
                // Activity recognition on debug builds only
                if (!mActivityConnectionInProgress) {
                    mActivityConnectionInProgress = true;
                    mActivityRecognitionClient = new ActivityRecognitionClient(this,
                            new ActivityRecognitionConnectionCallbacks(this),
                            new ConnectionFailedListener("ActivityRecognitionClient connection failed"));
                    mActivityRecognitionClient.connect();
                }
            } else {
                Log.v(TAG, "Already requested service updates.");
            }
        } else {
            // The logged value is the ConnectionResult code returned by
            // isGooglePlayServicesAvailable.
            Log.w(TAG, "Devices does not have Google Play Services.  Result: " + hasPlayServices);
        }
    }
}
