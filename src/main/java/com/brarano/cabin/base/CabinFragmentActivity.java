package com.brarano.cabin.base;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.brarano.api.v2.BaseCabinV2Routes;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.profile.SessionExpiredBroadcastReceiver;
import com.brarano.cabin.views.CabinSimpleActionBarView;
import com.brarano.cabin.views.DarkSimpleActionBar;
import com.brarano.utils.PreferenceUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Base fragment activity: adds an action-bar shadow, reports a screen view and session on start,
 * and listens for expired sessions while resumed.
 */
public class CabinFragmentActivity extends FragmentActivity {
    private static final String TAG = CabinFragmentActivity.class.getSimpleName();
    protected SessionExpiredBroadcastReceiver mSessionExpiredReceiver;

    // set to false to prevent registering/unregistering receiver
    protected boolean mShouldListenToExpiredSessions = true;

    // Set this flag to true to skip the logged in check in onResume() and register the
    // session expired receiver even when the user is not logged in.
    protected boolean mSkipLoginCheck = false;

    protected Tracker mAnalyticsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before a subclass calls setContentView, on whatever android.R.id.content is at this
        // point; a non-FrameLayout gets no shadow.
        View view = findViewById(android.R.id.content);
        if (view instanceof FrameLayout) {
            FrameLayout content = (FrameLayout) view;
            // If it's a FrameLayout, then we know we can do this to add shadows
            content.setForeground(getResources().getDrawable(R.drawable.ab_solid_shadow_holo));
        }
    }


    @Override
    protected void onStart() {
        // Tracking runs before super.onStart, so the hit is sent before the fragments start.
        try {
            // The tracker comes from the application here, not from AnalyticsHelper as in the
            // other bases.
            mAnalyticsTracker = ((CircusApplication) getApplication()).getTracker();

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
            // The try guards the case where unregisterReceiver throws IllegalArgumentException
            // because the receiver was never registered.
            try {
                this.unregisterReceiver(mSessionExpiredReceiver);
            } catch (IllegalArgumentException exception) {
                // Receiver was not registered; nothing to unregister.
            }
        }
        mSessionExpiredReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // only register if the user is logged in or skipping login checks
        // and this Activity wants to listen to expired session messages
        if ((mSkipLoginCheck || LoginCheckHelper.isLoggedIn(this)) && mShouldListenToExpiredSessions) {
            mSessionExpiredReceiver = new SessionExpiredBroadcastReceiver(this);
            registerReceiver(mSessionExpiredReceiver, mSessionExpiredReceiver.getIntentFilter());

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Register and unregister on pause/resume, but just to be safe, ensure (without crashing)
        // that the receiver is unregistered on exit.
        if (mSessionExpiredReceiver != null && !mSessionExpiredReceiver.hasUnregisteredReceiver()) {
            try {
                this.unregisterReceiver(mSessionExpiredReceiver);
            } catch (IllegalArgumentException exception) {
                // Receiver was not registered; ignore since we are exiting.
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            // The action-bar home/up button behaves like Back, so subclass onBackPressed logic
            // applies.
            case android.R.id.home:
                this.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Use our custom Action Bar instead of the standard android ActionBar
     */
    protected void useCustomActionBar() {
        // setup our custom action bar view
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM |
                    ActionBar.DISPLAY_SHOW_HOME |
                    ActionBar.DISPLAY_USE_LOGO);
            getActionBar().setCustomView(
                    new CabinSimpleActionBarView(this).setTitle(getTitle()));
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setIcon(R.drawable.logo_alerts);
        }
    }

    protected DarkSimpleActionBar useDarkSimpleActionBar(String title) {
        DarkSimpleActionBar actionBar = new DarkSimpleActionBar(this);
        // An empty or null title leaves both the custom bar and the action bar title unchanged.
        if (!TextUtils.isEmpty(title)) {
            actionBar.setTitle(title);
            if (getActionBar() != null) {
                getActionBar().setTitle(title);
            }
        }

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(false);
        }

        // The bar is created but never set as the custom view here; callers must attach it
        // themselves.
        return actionBar;
    }

    public static void setDebugApiUrl(Context context) {
        BaseCabinV2Routes.setOverriddenServer(PreferenceUtils.getMultiProcessAwarePreferences(context,
                Constants.DEBUG_PREFERENCE_FILE).getString(Constants.Prefs.DEBUG_OVERRIDEN_API_URL, null));
    }
}
