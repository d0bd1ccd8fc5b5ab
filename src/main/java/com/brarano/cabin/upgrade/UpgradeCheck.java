/*
 * Decides between no, a soft or a hard upgrade. check runs guard steps in order (context, network,
 * version code, URL, response) and returns NotChecked at the first that fails, then parses the
 * reply and records the outcome in the PersistentPreferences store through UpgradeCheckHelper.
 * Each external call sits in a protected do* method, so a subclass can replace network, version
 * lookup or the request. check waits for the request's response, and UpgradeAvailableCheckTask
 * runs it off the main thread.
 */
package com.brarano.cabin.upgrade;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.communication.CircusRequestFacade;
import com.brarano.api.v2.BaseCabinV2Routes;
import com.brarano.utils.DeviceUtils;
import com.brarano.utils.NetworkUtils;

/**
 * Fetches the latest-version file and compares the latest and forced versions it lists
 * against the installed version, to decide between no, a soft or a hard upgrade.
 */
public class UpgradeCheck {

    //region Constants

    private static final String TAG = UpgradeCheck.class.getSimpleName();

    //endregion

    //region Helper methods

    public UpgradeResult check(Context context) {

        // Every early return before the 200 branch leaves LastUpdateCheck unchanged, so
        // shouldCheckForUpdate does not start a new 24-hour wait after a failed attempt.
        if (context == null) {
            Log.d(TAG, "Could not check for upgrade as context no longer exists.");
            return UpgradeResult.NotChecked;
        }

        boolean hasNetwork = doCheckNetwork(context);
        if (!hasNetwork) {
            Log.d(TAG, "Could not check for upgrade as no network exists.");
            return UpgradeResult.NotChecked;
        }

        int currentVersion = doGetCurrentVersionCode(context);
        // A version code of zero or below is treated as unreadable.
        if (currentVersion <= 0) {
            Log.w(TAG, "Could not check for upgrade as invalid version code retrieved: " + currentVersion);
            return UpgradeResult.NotChecked;
        }

        final String versionCheckUrl = BaseCabinV2Routes.getWebUrl("https://updates.example/latest-version.json");
        if (TextUtils.isEmpty(versionCheckUrl)) {
            Log.w(TAG, "Version check URL was empty.");
            return UpgradeResult.NotChecked;
        }

        Log.d(TAG, "Attempting version check against url: " + versionCheckUrl);

        ServerResponse response = doCheckVersion(context, versionCheckUrl);
        // A null response gives NotChecked, while a non-200 code below gives Error.
        if (response == null)
            return UpgradeResult.NotChecked;

        switch (response.getResponseCode()) {
            case 200:
                ServerObject object = response.getResponseObject();
                int latestVersion = parseLatestVersion(object);
                // An unknown latestVersion returns before the try block, so no flag changes and
                // LastUpdateCheck is not saved.
                if (latestVersion == UNKNOWN_LATEST_VERSION) {
                    return UpgradeResult.Error;
                }
                int minimumVersion = parseMinimumVersion(object);

                Log.d(TAG, "Latest version: " + latestVersion + ", minimum version: " + minimumVersion);
                
                // no minimum version given, so treat the current version as the minimum
                // to avoid incorrectly flagging that the app needs to be force updated
                if (minimumVersion == UNKNOWN_LATEST_VERSION) {
                    // Example: current 50, latest 55, no forcedVersion: the minimum becomes 50,
                    // the test below finds 50 >= 50, and the result is Soft rather than Hard.
                    minimumVersion = currentVersion;
                }

                // Worked cases with current 50 and forcedVersion 52: latest 50 gives None and
                // clears both flags, and latest 55 gives Hard and saves 52. With current 53 and
                // latest 55, the result is Soft and 55 is saved.
                try {
                    // all good
                    if (latestVersion <= currentVersion) {
                        UpgradeCheckHelper.saveForceUpgradePreference(context, false, 0);
                        return UpgradeResult.None;
                    }

                    // soft upgrade
                    if (currentVersion >= minimumVersion) {
                        UpgradeCheckHelper.saveSoftUpgradePreference(context, true, latestVersion);
                        return UpgradeResult.Soft;
                    }

                    // minimumVersion > currentVersion, must upgrade
                    UpgradeCheckHelper.saveForceUpgradePreference(context, true, minimumVersion);

                    return UpgradeResult.Hard;
                } finally {
                    // Runs for each of the three returns above and stamps LastUpdateCheck, so
                    // shouldCheckForUpdate refuses checks for the next 24 hours.
                    UpgradeCheckHelper.saveUpdateCheck(context);
                }

            // Any code other than 200 is an Error and, unlike the 200 path, leaves LastUpdateCheck
            // unchanged.
            default:
                Log.w(TAG, "Unexpected response returned when checking version at " + versionCheckUrl + ". Response code: " + response.getResponseCode() + " with error " + response.getErrorMessage() + " (" + response.getErrorCode() + ")");
                return UpgradeResult.Error;
        }
    }

    protected boolean doCheckNetwork(Context context) {
        return NetworkUtils.hasNetworkConnection(context);
    }

    protected int doGetCurrentVersionCode(Context context) {
        return DeviceUtils.getVersionCode(context);
    }

    protected ServerResponse doCheckVersion(Context context, String versionCheckUrl) {
        return CircusRequestFacade.getInstance().getSync(context, versionCheckUrl, null);
    }

    /**
     * Returns UNKNOWN_LATEST_VERSION for a null object, a null or empty value, or a string
     * Integer.parseInt rejects, such as "55.1"; check treats that as Error.
     */
    protected int parseLatestVersion(ServerObject object) {
        if (object == null) {
            Log.w(TAG, "Could not parse latest version as object is null.");
            return UNKNOWN_LATEST_VERSION;
        }

        String latestVersionString = object.getString("latestVersion");
        if (TextUtils.isEmpty(latestVersionString)) {
            Log.w(TAG, "Could not parse latest version as value was empty.");
            return UNKNOWN_LATEST_VERSION;
        }

        try {
            return Integer.parseInt(latestVersionString);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Could not parse integer from version string:" + latestVersionString, nfe);
        }

        return UNKNOWN_LATEST_VERSION;
    }

    /**
     * Parses forcedVersion the same way, but here an unknown result is not an error, because check
     * substitutes the current version.
     */
    protected int parseMinimumVersion(ServerObject object) {
        if (object == null) {
            Log.w(TAG, "Could not parse minimum version as object is null.");
            return UNKNOWN_LATEST_VERSION;
        }

        String latestVersionString = object.getString("forcedVersion");
        if (TextUtils.isEmpty(latestVersionString)) {
            Log.w(TAG, "Could not parse minimum version as value was empty.");
            return UNKNOWN_LATEST_VERSION;
        }

        try {
            return Integer.parseInt(latestVersionString);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Could not parse integer from version string:" + latestVersionString, nfe);
        }

        return UNKNOWN_LATEST_VERSION;
    }

    //endregion
    
    //region Inner classes

    public enum UpgradeResult {
        None,
        /**
         * NotChecked means a guard failed before any parsing: no context, network, valid version
         * code, URL or response.
         */
        NotChecked,
        /**
         * Error means a non-200 response or an unreadable latestVersion.
         */
        Error,
        /**
         * Soft only asks for the dialog, while Hard also sets ForceUpdateAvailable.
         */
        Soft,
        Hard
    }

    //endregion

    //region Constants
    
    public static final int UNKNOWN_LATEST_VERSION = -1;

    //endregion
}
