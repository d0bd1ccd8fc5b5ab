package com.brarano.cabin.base;

import android.app.ActionBar;
import android.app.ListActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.brarano.cabin.R;
import com.brarano.cabin.profile.SessionExpiredBroadcastReceiver;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.views.DarkSimpleActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * List activity base with the same shadow, tracking and session-expiry handling as
 * CabinFragmentActivity, minus the login-check skip.
 */
public class CabinListActivity extends ListActivity {
    private static final String TAG = CabinListActivity.class.getSimpleName();
    protected SessionExpiredBroadcastReceiver mSessionExpiredReceiver;

    // set to false to prevent registering the session expired receiver
    protected boolean mShouldListenToExpiredSessions = true;
    protected Tracker mAnalyticsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView in subclasses; the shadow is added only if the content view
        // is a FrameLayout.
        View view = findViewById(android.R.id.content);
        if (view instanceof FrameLayout) {
            FrameLayout content = (FrameLayout) view;
            // If it's a FrameLayout, then we know we can do this to add shadows
            content.setForeground(getResources().getDrawable(R.drawable.ab_solid_shadow_holo));
        }
    }

    @Override
    protected void onStart() {
        try {
            // The tracker comes from AnalyticsHelper; a failure here also skips the screen view
            // and is only logged.
            mAnalyticsTracker = AnalyticsHelper.initTracker(this);

            // Send a screen view.
            mAnalyticsTracker.setScreenName(getClass().getSimpleName());
            mAnalyticsTracker.send(new HitBuilders.AppViewBuilder().build());
        } catch (Throwable t) {
            Log.e(TAG, "Exception setting up Tracker: ", t);
        }

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();
        super.onStart();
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
        if (mSessionExpiredReceiver != null && !mSessionExpiredReceiver.hasUnregisteredReceiver()) {
            try {
                this.unregisterReceiver(mSessionExpiredReceiver);
            } catch (IllegalArgumentException exception) {
                // Receiver was not registered; nothing to unregister.
            }
        }
        // Always cleared so a stale receiver is never unregistered twice.
        mSessionExpiredReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // only register if the user is logged in and this list wants to listen to expired session
        // messages
        if (LoginCheckHelper.isLoggedIn(this)
                && mShouldListenToExpiredSessions) {
            mSessionExpiredReceiver = new SessionExpiredBroadcastReceiver(this);
            registerReceiver(mSessionExpiredReceiver, mSessionExpiredReceiver.getIntentFilter());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Register and unregister on pause/resume, but just to be safe, ensure (without crashing)
        // that the receiver is unregistered on exit.
        if (mSessionExpiredReceiver != null
                && !mSessionExpiredReceiver.hasUnregisteredReceiver()) {
            try {
                this.unregisterReceiver(mSessionExpiredReceiver);
            } catch (IllegalArgumentException exception) {
                // Receiver was not registered; ignore since we are exiting.
            }
        }
    }

    /**
     * This sets the default to using the back button on the left
     */
    protected DarkSimpleActionBar useDarkSimpleActionBar(String title) {
        // Back is the left button by default; the title is set only if it is not empty.
        DarkSimpleActionBar actionBar = new DarkSimpleActionBar(this)
                .setBackAsLeftButton(this);
        if (!TextUtils.isEmpty(title)) {
            actionBar.setTitle(title);
        }

        // Unlike CabinFragmentActivity, getActionBar is not null-checked, so this throws in a
        // window without an action bar. Replaces all display options with custom-only and attaches
        // the bar.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBar);
        return actionBar;
    }
}
