package com.brarano.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;

/**
 * What the app tells the server about the device: its id, the app's version, the battery.
 */
public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * The device's Android id.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The app's version code, or 0 when the package can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            // versionCode is the integer code, not the version name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not read the version code.", e);
            return 0;
        }
    }

    /**
     * The battery's charge between 0 and 1, or -1 when it is unknown.
     */
    public static float getCurrentBatteryLevel(Context context) {
        // A null receiver registers nothing. The call just returns the last battery broadcast, or
        // null if there is none.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // For example, level 45 and scale 100 give 0.45. A scale of 0 or below is reported as
        // unknown instead of being divided by.
        return level < 0 || scale <= 0 ? -1f : level / (float) scale;
    }

    public static int convertDpToPixels(Context context, int dp) {
        // Rounds to the nearest pixel. For example, 3 dp at density 1.5 is 4.5, which becomes 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
