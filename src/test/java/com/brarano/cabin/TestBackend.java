package com.brarano.cabin;

import android.content.Context;

import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.utils.PreferenceUtils;

import stub.server.StubServer;

/**
 * The backend stand-in, started once in the test's JVM on a free loopback port, and the app's
 * DebugApiUrl setting pointed at it.
 */
public final class TestBackend {
    private static StubServer sServer;

    /**
     * Synchronized so concurrent first calls start only one server; port 0 has the system choose a
     * free port.
     */
    public static synchronized StubServer get() {
        if (sServer == null) {
            sServer = StubServer.start(0);
        }
        return sServer;
    }

    /**
     * Writes the setting as the debug screen does and lets the app apply it.
     */
    public static StubServer pointAppAt(Context context) {
        // commit() writes before returning, so the setting is in place when setDebugApiUrl applies
        // it.
        PreferenceUtils.getMultiProcessAwarePreferences(context, Constants.DEBUG_PREFERENCE_FILE).edit()
                .putString(Constants.Prefs.DEBUG_OVERRIDEN_API_URL, get().getBaseUrl() + "/api/").commit();
        CabinFragmentActivity.setDebugApiUrl(context);
        return get();
    }
}
