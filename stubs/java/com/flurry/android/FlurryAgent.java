// Stand-in for Flurry Analytics (not served with this API by any registry): every call is a no-op and nothing is recorded.
package com.flurry.android;

import android.content.Context;
import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() {}

    public static void onStartSession(Context context, String apiKey) {}

    public static void onEndSession(Context context) {}

    public static void onPageView() {}

    public static void logEvent(String eventId) {}

    public static void logEvent(String eventId, Map<String, String> parameters) {}
}
