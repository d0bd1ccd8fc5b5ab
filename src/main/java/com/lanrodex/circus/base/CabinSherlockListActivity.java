/*
 * A list-activity base that lays a shadow drawable over the content frame, reports start and stop
 * to the analytics tracker, and listens for session-expiry broadcasts while resumed. The receiver
 * is created in onResume after the login check and released in onPause, so it exists only while
 * the activity is in the foreground.
 */
package com.lanrodex.circus.base;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockListActivity;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.profile.SessionExpiredBroadcastReceiver;

public class CabinSherlockListActivity extends SherlockListActivity {
    /**
     * Setting this to false stops the receiver from being registered, but the login check in
     * onResume still runs first.
     */
    protected boolean mShouldListenToExpiredSessions = true;
    protected SessionExpiredBroadcastReceiver mSessionExpiredReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply our gradient drawable to the top of the screen.
        View v = findViewById(android.R.id.content);
        // The shadow is applied only when the content root is a FrameLayout.
        if (v instanceof FrameLayout) {
            FrameLayout fl = (FrameLayout) v;
            fl.setForeground(getResources().getDrawable(R.drawable.ab_solid_shadow_holo));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Skips a receiver that has already unregistered itself; the catch covers a receiver the
        // system no longer holds.
        if (mSessionExpiredReceiver != null
                && !mSessionExpiredReceiver.hasUnregisteredReceiver()) {
            try {
                unregisterReceiver(mSessionExpiredReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
        }
        // Cleared so that the later onDestroy check finds nothing to release.
        mSessionExpiredReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A failed login check starts the login screen and finishes this activity; the receiver is
        // registered only when the check passes.
        if (LoginCheckHelper.isLoggedIn(this) && mShouldListenToExpiredSessions) {
            mSessionExpiredReceiver = new SessionExpiredBroadcastReceiver(this);
            registerReceiver(mSessionExpiredReceiver, mSessionExpiredReceiver.getIntentFilter());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because onPause clears the field, this only acts if a receiver was set again without a
        // later pause.
        if (mSessionExpiredReceiver != null
                && !mSessionExpiredReceiver.hasUnregisteredReceiver()) {
            try {
                unregisterReceiver(mSessionExpiredReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
        }
    }
}
