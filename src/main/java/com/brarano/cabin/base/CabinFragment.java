/*
 * Base fragment that fetches an analytics tracker in onActivityCreated and, on each onStart, sends
 * a screen view named after the concrete subclass. onActivityCreated runs before onStart, so the
 * tracker is normally set by then.
 */
package com.brarano.cabin.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.brarano.cabin.utils.AnalyticsHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Base fragment that sets up analytics
 */
public abstract class CabinFragment extends Fragment {
    private static final String TAG = CabinFragment.class.getSimpleName();
    protected Tracker mAnalyticsTracker;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tracker setup failures are logged and leave the tracker null.
        try {
            mAnalyticsTracker = AnalyticsHelper.initTracker(getActivity());
        } catch (Throwable t) {
            Log.e(TAG, "Exception setting up Tracker: ", t);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null tracker throws here and is caught, so no screen view is sent.
        try {
            // Send a screen view.
            mAnalyticsTracker.setScreenName(getClass().getSimpleName());
            mAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Throwable t) {
            Log.e(TAG, "Exception setting up Tracker: ", t);
        }
    }
}
