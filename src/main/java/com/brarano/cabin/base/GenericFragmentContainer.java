package com.brarano.cabin.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.brarano.cabin.R;
import com.brarano.cabin.login.StartActivity;
import com.brarano.cabin.users.CurrentUserHelper;

/**
 * Activity that hosts the single fragment made by instantiateFragment, titled with
 * getActionBarTitle. A user who is not logged in is handed to onNotLoggedIn first.
 */
public abstract class GenericFragmentContainer extends CabinFragmentActivity {

    private static final String TAG = GenericFragmentContainer.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A subclass can skip the check with mSkipLoginCheck. If onNotLoggedIn returns false, the
        // screen is shown anyway.
        if (!mSkipLoginCheck && !CurrentUserHelper.hasLoggedIn(this) && onNotLoggedIn()) {
            finish();
            // Returning here keeps any layout or fragment from being built for a finishing
            // activity.
            return;
        }

        setContentView(R.layout.activity_generic_fragment_container);
        if (getActionBar() != null) {
            getActionBar().setTitle(getActionBarTitle());
            // Without a navigation slider the home button goes back.
            getActionBar().setDisplayHomeAsUpEnabled(!hasNavigationSlider());
        }

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = instantiateFragment();
            // A null fragment leaves the container empty instead of failing.
            if (fragment == null) {
                Log.w(TAG, "No fragment to show.");
            } else {
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        }
    }

    public Fragment getCurrentFragment() {
        // Null until the add transaction is applied, or when instantiateFragment gave null.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Called from onCreate when no user is logged in. The default sends the user to the login
     * screen.
     *
     * @return true to finish this activity, false to show it anyway
     */
    protected boolean onNotLoggedIn() {
        // The default opens login and returns true, so this activity finishes.
        startActivity(StartActivity.getLoginIntent(this));
        return true;
    }

    protected abstract String getActionBarTitle();

    protected abstract boolean hasNavigationSlider();

    protected abstract Fragment instantiateFragment();
}
