/*
 * Base dialog fragment that gets an analytics tracker once the activity is created and, each time
 * the dialog starts, reports a screen view named after the concrete subclass.
 */
package com.brarano.cabin.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.brarano.cabin.utils.AnalyticsHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class CabinDialogFragment extends DialogFragment {
    private static final String TAG = CabinDialogFragment.class.getSimpleName();
    protected Tracker mAnalyticsTracker;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAnalyticsTracker = AnalyticsHelper.initTracker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The catch covers a null tracker as well as send failures, so a failed analytics setup
        // only produces a log entry.
        try {
            // Send a screen view.
            mAnalyticsTracker.setScreenName(getClass().getSimpleName());
            mAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Throwable t) {
            Log.e(TAG, "Exception setting up Tracker: ", t);
        }
    }
}
