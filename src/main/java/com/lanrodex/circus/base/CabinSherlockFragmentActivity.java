package com.lanrodex.circus.base;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.profile.SessionExpiredBroadcastReceiver;
import com.lanrodex.circus.views.CabinSimpleActionBarView;

/**
 * Superclass FragmentActivity for Cabin-specific customizations and convenience methods.
 */
public class CabinSherlockFragmentActivity extends SherlockFragmentActivity {

    /**
     * Subclasses set this false before onResume to skip the session-expired receiver, for example
     * on screens shown while logged out.
     */
    protected boolean mShouldListenToExpiredSessions = true;
    protected SessionExpiredBroadcastReceiver mSessionExpiredReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply our gradient drawable to the top of the screen.
        View v = findViewById(android.R.id.content);
        // Only a FrameLayout content view can take a foreground drawable; any other view keeps no
        // shadow.
        if (v instanceof FrameLayout) {
            FrameLayout fl = (FrameLayout) v;
            fl.setForeground(getResources().getDrawable(R.drawable.ab_solid_shadow_holo));
        }
    }

    @Override
    protected void onStart() {
        // Tracking starts before super.onStart and stops after super.onStop, so the tracked span
        // wraps the whole visible period.
        EasyTracker.getInstance().activityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver may have unregistered itself already; unregistering twice throws
        // IllegalArgumentException, which is caught as well.
        if (mSessionExpiredReceiver != null
                && !mSessionExpiredReceiver.hasUnregisteredReceiver()) {
            try {
                unregisterReceiver(mSessionExpiredReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
        }
        // Cleared every pause so onResume builds a new receiver and the destroy path never
        // unregisters a stale one.
        mSessionExpiredReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isLoggedIn may start the login screen and finish this activity when the check fails; the
        // receiver is registered only when it passes.
        if (mShouldListenToExpiredSessions && LoginCheckHelper.isLoggedIn(this)) {
            mSessionExpiredReceiver = new SessionExpiredBroadcastReceiver(this);
            registerReceiver(mSessionExpiredReceiver, mSessionExpiredReceiver.getIntentFilter());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Normally already null after onPause, so this runs only if destroy comes without a
        // matching pause.
        if (mSessionExpiredReceiver != null
                && !mSessionExpiredReceiver.hasUnregisteredReceiver()) {
            try {
                unregisterReceiver(mSessionExpiredReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
        }
    }

    /**
     * Replaces the standard title with a custom view showing this activity's title, plus logo and
     * an up affordance.
     */
    protected void useCustomActionBar() {
        // Our action bar is set up to show a custom view, the home
        // area and the logo, so set those display options here.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO |
                ActionBar.DISPLAY_SHOW_HOME |
                ActionBar.DISPLAY_SHOW_CUSTOM);

        // Populate the custom view.
        View customActionBarView = new CabinSimpleActionBarView(this)
                .setTitle(getTitle());
        getSupportActionBar().setCustomView(customActionBarView);

        // "Up" capabilities must be explicitly enabled.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set the icon drawable.
        getSupportActionBar().setIcon(R.drawable.logo_alerts);
    }
}
