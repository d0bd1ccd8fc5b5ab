package com.brarano.cabin.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServicesUtils {
    private static final String TAG = PlayServicesUtils.class.getSimpleName();

    protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1969;

    /**
     * Check if Google Play Services are available on this device.
     *
     * @return true if the device supports Play Services. False otherwise.
     */
    public static boolean checkPlayServices(final Activity activity) {
        boolean isCompatible = false;

        if (activity != null) {
            final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

            if (resultCode == ConnectionResult.SUCCESS) {
                isCompatible = true;
            } else {
                // Call Play to resolve the connection.
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    // The dialog's result returns to the activity with this request code.
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Log.i(TAG, "This device is not supported.");
                }
            }
        }

        return isCompatible;
    }
}
