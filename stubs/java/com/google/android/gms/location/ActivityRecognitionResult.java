// Stand-in for Google Play services location (not served with this API by any registry): a Serializable result carried in an Intent extra under EXTRA_RESULT.
package com.google.android.gms.location;

import android.content.Intent;
import java.io.Serializable;

/**
 * The real result is Parcelable; this one is Serializable instead.
 */
public class ActivityRecognitionResult implements Serializable {
    /** Intent extra holding the result; a test sends one with intent.putExtra(EXTRA_RESULT, new ActivityRecognitionResult(...)). */
    public static final String EXTRA_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final DetectedActivity mostProbableActivity;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA_RESULT) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }

    public DetectedActivity getMostProbableActivity() { return mostProbableActivity; }
}
