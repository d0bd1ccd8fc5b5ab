package com.brarano.cabin.utils;

import android.content.Context;

import com.brarano.cabin.CircusApplication;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends analytics events through the application's tracker.
 */
public class AnalyticsHelper {

    /**
     * The application's tracker; a context of another application gets a tracker of its own.
     */
    public static Tracker initTracker(Context context) {
        Context application = context.getApplicationContext();
        // Under any other application class, each call builds a new Tracker, so nothing is shared
        // between calls.
        return application instanceof CircusApplication ? ((CircusApplication) application).getTracker() : new Tracker();
    }

    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        sendEvent(initTracker(context), category, action, label, value);
    }

    /**
     * Sends one event hit; a null tracker or value is left out.
     */
    public static void sendEvent(Tracker tracker, String category, String action, String label, Long value) {
        if (tracker != null) {
            Map<String, String> hit = new HashMap<String, String>();
            // Measurement Protocol keys: hit type event, followed by category, action and label.
            hit.put("&t", "event");
            hit.put("&ec", category);
            hit.put("&ea", action);
            hit.put("&el", label);
            if (value != null) {
                // The event value is sent as a decimal string, and only when one is given.
                hit.put("&ev", String.valueOf(value));
            }
            tracker.send(hit);
        }
    }
}
