/*
 * Base list fragment that gets an analytics tracker once the activity is created. Each onStart
 * then reports a screen view under the subclass's simple name.
 */
package com.brarano.cabin.base;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;

import com.brarano.cabin.utils.AnalyticsHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Base list fragment that sets up analytics
 */
public abstract class CabinListFragment extends ListFragment {
    private static final String TAG = CabinListFragment.class.getSimpleName();
    protected Tracker mAnalyticsTracker;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAnalyticsTracker = AnalyticsHelper.initTracker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any failure here, including a null tracker, is logged instead of propagating out of
        // onStart.
        try {
            // Send a screen view.
            mAnalyticsTracker.setScreenName(getClass().getSimpleName());
            mAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Throwable t) {
            Log.e(TAG, "Exception setting up Tracker: ", t);
        }
    }
}
