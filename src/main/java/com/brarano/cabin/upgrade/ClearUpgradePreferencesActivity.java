/*
 * Clears the ForceUpdateAvailable and ShowUpgradeAvailableDialog flags from the
 * PersistentPreferences store. It then opens this app's Play Store listing when some installed
 * activity can handle it, and finishes at the end of onCreate, so no upgrade dialog stays pending
 * once the user is sent to the store.
 */
package com.brarano.cabin.upgrade;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.brarano.cabin.base.CabinTransientBaseActivity;
import com.brarano.utils.PreferenceUtils;

public class ClearUpgradePreferencesActivity extends CabinTransientBaseActivity {

    private static final String TAG = ClearUpgradePreferencesActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences.Editor editor = PreferenceUtils.getMultiProcessAwarePreferences(this, "PersistentPreferences").edit();
        editor.remove("ForceUpdateAvailable");
        editor.remove("ShowUpgradeAvailableDialog");
        // commit() writes synchronously, so both flags are gone before the store activity is
        // started.
        editor.commit();

        Intent googlePlayIntent = UpgradeCheckHelper.getGooglePlayIntentIfPossible(this);
        if (googlePlayIntent != null) {
            startActivity(googlePlayIntent);
        } else {
            Log.d(TAG, "Google Play is not available on this device.");
        }

        finish();

    }
}
