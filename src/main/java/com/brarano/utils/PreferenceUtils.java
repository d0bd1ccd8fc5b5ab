package com.brarano.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Utility class for managing saved preferences
 */
public class PreferenceUtils {

    private static final String TAG = PreferenceUtils.class.getSimpleName();

    /** The preferences file that holds the logged-in user's id. */
    private static final String ID_PREF = "CabinIdPref";

    /**
     * Check if the user is logged in, according to Shared Preferences.
     */

    public static boolean quickLoggedInCheck(Context context) {
        // An empty stored ID counts as logged out, the same as a missing one.
        return !TextUtils.isEmpty(getLoggedInId(context));
    }

    /**
     * Returns the ID of the logged-in user, or null if there is none.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String getLoggedInId(Context context) {
       // The ID lives in the ID_PREF file, not the default preferences, under the key
       // "StateCurrentId".
       return getMultiProcessAwarePreferences(context, ID_PREF).getString("StateCurrentId", null);
    }
    

    /**
     * Retrieve process-safe preferences
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static SharedPreferences getMultiProcessAwarePreferences(Context context) {
        // The file name matches the default preferences file, so both branches read the same data.
        // Only the multi-process flag differs.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS) : PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Retrieve named process-safe preferences
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static SharedPreferences getMultiProcessAwarePreferences(Context context, String preferencesName) {
        // On older platforms the multi-process flag is not added, so another process may see stale
        // values.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS) : context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

}
