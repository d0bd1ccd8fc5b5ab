// Stand-in for Google Play services location (not served with this API by any registry): a value holder for the request settings LocationClient reads.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    int numUpdates = Integer.MAX_VALUE;
    long expirationDuration = Long.MAX_VALUE;
    long interval;
    long fastestInterval;

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }

    /**
     * No check here; Play services rejects numUpdates of zero or less.
     */
    public LocationRequest setNumUpdates(int numUpdates) { this.numUpdates = numUpdates; return this; }

    public LocationRequest setExpirationDuration(long millis) { this.expirationDuration = millis; return this; }

    public LocationRequest setInterval(long millis) { this.interval = millis; return this; }

    public LocationRequest setFastestInterval(long millis) { this.fastestInterval = millis; return this; }
}
