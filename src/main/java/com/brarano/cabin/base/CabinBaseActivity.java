package com.brarano.cabin.base;

import android.app.Activity;
import android.util.Log;

import com.brarano.cabin.profile.SessionExpiredBroadcastReceiver;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;

/**
 * Base activity that listens for expired sessions.
 *
 */
public class CabinBaseActivity extends Activity {
    /**
     * Base for plain activities: starts tracking on start and listens for expired sessions only
     * while resumed.
     */
    private static final String TAG = CabinBaseActivity.class.getSimpleName();
    protected SessionExpiredBroadcastReceiver mSessionExpiredReceiver;
    protected boolean mShouldListenToExpiredSessions = true;
    protected Tracker mAnalyticsTracker;

    @Override
    protected void onStart() {
        super.onStart();

        // A tracker failure is only logged, so mAnalyticsTracker may stay null.
        try {
            mAnalyticsTracker = AnalyticsHelper.initTracker(this);
        } catch (Throwable t) {
            Log.e(TAG, "Exception setting up Tracker: ", t);
        }

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The session expired receiver is unregistered and registered on every onPause/onResume
        // so that it only reacts while the activity is active.
        if (mSessionExpiredReceiver != null
                && !mSessionExpiredReceiver.hasUnregisteredReceiver()) {
            unregisterReceiver(mSessionExpiredReceiver);
        }
        // Cleared every pause so onResume always makes a new receiver and onDestroy sees none
        // unless a later resume set one.
        mSessionExpiredReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // only register if the user is logged in and this Activity wants
        // to listen to expired session messages.
        if (LoginCheckHelper.isLoggedIn(this) && mShouldListenToExpiredSessions) {
            mSessionExpiredReceiver = new SessionExpiredBroadcastReceiver(this);
            registerReceiver(mSessionExpiredReceiver, mSessionExpiredReceiver.getIntentFilter());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for an unknown receiver; that
        // exception is swallowed here.
        if (mSessionExpiredReceiver != null && !mSessionExpiredReceiver.hasUnregisteredReceiver()) {
            try {
                unregisterReceiver(mSessionExpiredReceiver);
            } catch (IllegalArgumentException exception) {
                // Receiver was not registered; ignore since we are exiting.
            }
        }
    }
}
