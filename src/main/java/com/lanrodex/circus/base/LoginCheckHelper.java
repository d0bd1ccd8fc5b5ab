/*
 * Decides whether an activity may show its UI and, if not, sends the user to the login screen.
 * Login and sign-up screens always pass. Otherwise a quick check of saved preferences decides. On
 * failure the login activity is started, the caller is finished, and the local logged-in state is
 * cleared on a background task.
 */
package com.lanrodex.circus.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.login.LoginActivity;
import com.lanrodex.circus.login.SignUpActivity;
import com.lanrodex.circus.utils.PreferenceUtils;

import java.lang.ref.WeakReference;

public class LoginCheckHelper {

    private static final String TAG = LoginCheckHelper.class.getSimpleName();

    public static boolean isLoggedIn(Activity activity) {
        boolean canShowUI = true;

        // Users might be trying to log in or sign up.
        if ((activity instanceof LoginActivity) || (activity instanceof SignUpActivity)) {
            // These screens must pass, or they would keep redirecting to themselves.
            return canShowUI;
        }

        // Trigger a logout if the quick login check fails.
        if (!PreferenceUtils.quickLoggedInCheck(activity)) {
            Log.d(activity.getClass().getSimpleName(), "Failed quick login check, kicking back to login page");
            // Not logged in - start the login activity.
            canShowUI = false;
            // CLEAR_TOP removes activities above an existing login screen, and REORDER_TO_FRONT
            // brings an existing one forward instead of stacking a new copy.
            Intent loginIntent = new Intent(activity, LoginActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            String email = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("StateCurrentEmail", null);
            if (!TextUtils.isEmpty(email)) {

            }
            activity.startActivity(loginIntent);
            // The caller is finished, and false is returned so that callers such as onResume skip
            // their logged-in setup.
            activity.finish();

            // Runs only when the application is CircusApplication, because the task casts to that
            // type.
            if (activity.getApplicationContext() instanceof CircusApplication) {
                // Clear the local logged-in state in the background.
                new LogoutTask(activity).execute();
            }
        }

        return canShowUI;
    }

    private static class LogoutTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so the finished activity can be collected while the task waits; if it is
         * gone, the state is not cleared.
         */
        private WeakReference<Context> mContext;

        public LogoutTask(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = mContext.get();
            if (context != null) {
                ((CircusApplication) context.getApplicationContext())
                        .removeLocalLoggedInState(null);
            }

            return null;
        }

    }
}
