// Stand-in for Google Play services location (not served with this API by any registry): a Serializable activity type and confidence.
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() { return type; }

    public int getConfidence() { return confidence; }
}
