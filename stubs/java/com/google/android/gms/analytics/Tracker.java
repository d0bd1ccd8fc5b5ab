// Stand-in for Google Play services analytics (not served with this API by any registry): a tracker that records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {}

    public void send(Map<String, String> params) {}
}
