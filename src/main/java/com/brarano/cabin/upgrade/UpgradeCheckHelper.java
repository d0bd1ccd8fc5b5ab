/*
 * Keeps the upgrade state in the PersistentPreferences store and acts on it. shouldCheckForUpdate
 * answers whether a day has passed since the last recorded check. UpgradeCheck calls the save
 * methods, which set ForceUpdateAvailable and ShowUpgradeAvailableDialog and store in
 * UpgradeDialogShownFor the version the dialog was last raised for, so the same or a lower version
 * does not raise it again. displayUpgradeDialogIfNeeded reads those flags to build the dialog.
 * getGooglePlayIntentIfPossible supplies the store link used by the dialog and by
 * ClearUpgradePreferencesActivity.
 */
package com.brarano.cabin.upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.brarano.cabin.R;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.utils.PreferenceUtils;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradeCheckHelper {

    //region Constants

    private static final String TAG = UpgradeCheckHelper.class.getSimpleName();

    protected static final long LAST_UPDATE_CHECK_FREQUENCY = 1440; // in minutes = 24 hours

    /**
     * Passing this as newVersionCode with a true upgrade argument always sets the dialog flag and
     * leaves UpgradeDialogShownFor unchanged.
     */
    public static final int FORCE_SHOW_DIALOG = -2;

    //endregion

    //region Methods

    public static boolean shouldCheckForUpdate(Context context) {

        if (context == null) {
            return false;
        }

        SharedPreferences prefs = PreferenceUtils.getMultiProcessAwarePreferences(context, "PersistentPreferences");
        // Checks stay on unless UpdateCheckEnabled has been stored as false.
        boolean checkNotAllowed = !prefs.getBoolean("UpdateCheckEnabled", true);
        if (checkNotAllowed) {
            Log.d(TAG, "Preference does not allow for update check.");
            return false;
        }

        // update check only once per day
        long minimumCheckTime = System.currentTimeMillis() - 86400000L;

        // Defaults to 0, so a device that never saved a check always passes. Example: a check 10
        // hours ago is later than now minus 24 hours, so false is returned.
        long lastCheck = prefs.getLong("LastUpdateCheck", 0);
        // last check within the past day, update has been checked recently enough
        if (lastCheck > minimumCheckTime) {
            Log.d(TAG, "Not check for update as update was previously checked at " + lastCheck);
            return false;
        }

        return true;
    }

    public static void saveUpdateCheck(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = PreferenceUtils.getMultiProcessAwarePreferences(context, "PersistentPreferences").edit();
        long now = System.currentTimeMillis();
        (edit.putLong("LastUpdateCheck", now)).commit();
        Log.d(TAG, "Saving last update check performed as " + now);
    }

    /**
     * Only the true case can raise the dialog, and false just clears ShowUpgradeAvailableDialog.
     * This method never touches ForceUpdateAvailable, so a flag left by an earlier Hard result
     * stays until a None result or ClearUpgradePreferencesActivity removes it.
     */
    public static void saveSoftUpgradePreference(Context context, boolean hasSoftUpgrade, int newVersionCode) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = PreferenceUtils.getMultiProcessAwarePreferences(context, "PersistentPreferences");
        SharedPreferences.Editor edit = prefs.edit();
        if (hasSoftUpgrade) {
            // have we already shown the dialog for this upgrade? then, don't show it anymore
            int prevVersionCode = prefs.getInt("UpgradeDialogShownFor", newVersionCode - 1);
            if (newVersionCode == FORCE_SHOW_DIALOG || newVersionCode > prevVersionCode) {
                edit.putBoolean("ShowUpgradeAvailableDialog", true);

                if (newVersionCode != FORCE_SHOW_DIALOG) {
                    edit.putInt("UpgradeDialogShownFor", newVersionCode);
                }

                // The commit happens only in this branch; a skipped offer writes nothing.
                edit.commit();
            } else {
                Log.d(TAG, "Not showing dialog for version " + newVersionCode + " as we've already displayed it for version " + prevVersionCode);
            }
        } else {
            edit.remove("ShowUpgradeAvailableDialog");
            edit.commit();
        }
    }

    public static void saveForceUpgradePreference(Context context, boolean forcedUpgrade, int newVersionCode) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = PreferenceUtils.getMultiProcessAwarePreferences(context, "PersistentPreferences");
        SharedPreferences.Editor edit = prefs.edit();
        if (forcedUpgrade) {
            // Set even when the dialog is skipped below, so hasForceUpgradeFlag reports true
            // whether or not the dialog will show.
            edit.putBoolean("ForceUpdateAvailable", true);
            // have we already shown the dialog for this upgrade? then, don't show it anymore
            int prevVersionCode = prefs.getInt("UpgradeDialogShownFor", newVersionCode - 1);
            if (newVersionCode == FORCE_SHOW_DIALOG || newVersionCode > prevVersionCode) {
                edit.putBoolean("ShowUpgradeAvailableDialog", true);

                if (newVersionCode != FORCE_SHOW_DIALOG) {
                    edit.putInt("UpgradeDialogShownFor", newVersionCode);
                }
            } else {
                Log.d(TAG, "Not showing dialog for version " + newVersionCode + " as we've already displayed it for version " + prevVersionCode);
            }
        } else {
            // A None result from UpgradeCheck arrives here with code 0. It clears both flags but
            // keeps UpgradeDialogShownFor, so versions already offered stay suppressed.
            edit.remove("ForceUpdateAvailable");
            edit.remove("ShowUpgradeAvailableDialog");
        }
        edit.commit();
    }

    public static boolean hasForceUpgradeFlag(Context context) {
        if (context == null)
            return false;
        
        SharedPreferences prefs = PreferenceUtils.getMultiProcessAwarePreferences(context, "PersistentPreferences");
        return prefs.getBoolean("ForceUpdateAvailable", false);
    }

    public static Intent getGooglePlayIntentIfPossible(Context context) {

        // check if google play is on the phone
        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // NO_HISTORY keeps the store activity out of the back stack once the user leaves it, and
        // NEW_DOCUMENT opens it as its own entry in recents.
        googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NO_HISTORY);

        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(googlePlayIntent, 0);
        if (matches == null || matches.isEmpty()) {
            googlePlayIntent = null;
        }

        return googlePlayIntent;
    }

    /**
     * Does nothing unless ShowUpgradeAvailableDialog is set. The context is used without a null
     * check and must be one an AlertDialog can be shown from, such as an Activity.
     */
    public static void displayUpgradeDialogIfNeeded(final Context context) {
        SharedPreferences prefs = PreferenceUtils.getMultiProcessAwarePreferences(context, "PersistentPreferences");
        final boolean forceUpgrade = prefs.getBoolean("ForceUpdateAvailable", false);
        boolean showDialog = prefs.getBoolean("ShowUpgradeAvailableDialog", false);
        if (!showDialog) {
            return;
        }

        final Intent googlePlayIntent = getGooglePlayIntentIfPossible(context);
        final Map<String, String> parameters = new HashMap<String, String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.upgrade_available_title)
                .setMessage(R.string.upgrade_available_dialog);
        // A forced upgrade gets a lone OK button only when the store link resolves. Without the
        // link, a forced upgrade falls back to the OK plus Later dialog.
        if (forceUpgrade && googlePlayIntent != null) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // upgrade the app now
                    context.startActivity(googlePlayIntent);

                    // reset the preference back to default values
                    resetUpgradeAvailableDialogPreference(context);

                    // The parameters map is created per dialog, so the logged event holds only the
                    // key of the button pressed.
                    parameters.put("Upgrade", "true");
                    FlurryAgent.logEvent("Misc_UpgradeCheck", parameters);
                    AnalyticsHelper.sendEvent(context, "settings", "button_pressed", "must_upgrade_clicked", null);
                }
            });
        } else {
            builder
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // upgrade the app now, if Google Play is available
                            if (googlePlayIntent != null) {
                                context.startActivity(googlePlayIntent);
                            }

                            // reset the preference back to default values
                            resetUpgradeAvailableDialogPreference(context);

                            parameters.put("Upgrade", "true");
                            FlurryAgent.logEvent("Misc_UpgradeCheck", parameters);
                            AnalyticsHelper.sendEvent(context, "settings", "button_pressed", "upgrade_clicked", null);
                        }
                    })
                    .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // reset the preference back to default values
                            resetUpgradeAvailableDialogPreference(context);

                            // Later clears the flag too, so the dialog returns only for a higher
                            // version or a FORCE_SHOW_DIALOG call.
                            parameters.put("Ignore", "true");
                            FlurryAgent.logEvent("Misc_UpgradeCheck", parameters);
                            AnalyticsHelper.sendEvent(context, "settings", "button_pressed", "ignore_upgrade_clicked", null);
                        }
                    });
        }
        builder.show();
    }

    /**
     * Clears only ShowUpgradeAvailableDialog. After either button, ForceUpdateAvailable and
     * UpgradeDialogShownFor remain, and the dialog stays hidden until a save method sets the flag
     * again.
     */
    protected static void resetUpgradeAvailableDialogPreference(Context context) {
        if (context == null)
            return;

        SharedPreferences.Editor edit = PreferenceUtils.getMultiProcessAwarePreferences(context, "PersistentPreferences").edit();
        edit.remove("ShowUpgradeAvailableDialog");
        edit.commit();
        Log.d(TAG, "Removed show upgrade dialog preference.");
    }

    //endregion
}
