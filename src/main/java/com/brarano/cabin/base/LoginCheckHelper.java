package com.brarano.cabin.base;

import android.app.Activity;
import android.util.Log;

import com.brarano.cabin.accounts.CabinSignupActivity;
import com.brarano.cabin.accounts.LogoutTask;
import com.brarano.cabin.login.StartActivity;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.PreferenceUtils;

/**
 * Checks login state before a screen shows UI and, on failure, sends the user to the login screen.
 */
public class LoginCheckHelper {

    private static final String TAG = LoginCheckHelper.class.getSimpleName();

    /**
     * Returns whether the caller may go on building UI. False means the activity is already
     * finishing and a logout task has been started.
     */
    public static boolean isLoggedIn(Activity activity) {
        // Returns true for the login and sign-up screens themselves so they never redirect to
        // themselves.
        boolean canShowUI = true;

        // Users might be trying to log in or sign up.
        if ((activity instanceof StartActivity) || (activity instanceof CabinSignupActivity)) {
            return canShowUI;
        }

        // Trigger a logout if the quick login check fails.
        if (!CurrentUserHelper.hasLoggedIn(activity)) {
            Log.d(activity.getClass().getSimpleName(), "Failed quick login check, kicking back to login page");
            // Not logged in - the logout task clears what is left of the local logged-in state in
            // the background and then starts the login screen.
            canShowUI = false;
            // May be null when no email was saved; it is passed to the logout task as is.
            String email = PreferenceUtils.getMultiProcessAwarePreferences(activity, "PersistentPreferences")
                    .getString("LastEmailLogin", null);
            // The calling activity is finished, so callers must stop setting up UI when this
            // returns false.
            activity.finish();

            new LogoutTask(activity, email).execute();
        }

        return canShowUI;
    }
}
