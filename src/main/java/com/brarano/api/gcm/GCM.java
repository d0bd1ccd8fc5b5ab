package com.brarano.api.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarano.utils.DeviceUtils;
import com.brarano.utils.PreferenceUtils;

/**
 * Keeps the device's GCM registration id. An id is only good for the app version that registered
 * it: after an upgrade it reads as empty, so the app registers again.
 */
public class GCM {

    protected static final String PREFERENCES = "GCMPreferences";
    protected static final String KEY_REGISTRATION_ID = "registrationId";
    protected static final String KEY_APP_VERSION = "appVersion";

    protected static SharedPreferences getPreferences(Context context) {
        return PreferenceUtils.getMultiProcessAwarePreferences(context, PREFERENCES);
    }

    /**
     * @return The registration id, or an empty string when there is none for this app version.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences.getInt(KEY_APP_VERSION, Integer.MIN_VALUE) != DeviceUtils.getVersionCode(context)) {
            return "";
        }
        return preferences.getString(KEY_REGISTRATION_ID, "");
    }

    /**
     * @return True when the id was stored.
     */
    public static boolean saveRegistrationId(Context context, String registrationId) {
        return getPreferences(context).edit()
                .putString(KEY_REGISTRATION_ID, registrationId)
                .putInt(KEY_APP_VERSION, DeviceUtils.getVersionCode(context))
                .commit();
    }

    /**
     * @return True when the id was removed.
     */
    public static boolean clearRegistrationId(Context context) {
        return getPreferences(context).edit().clear().commit();
    }
}
