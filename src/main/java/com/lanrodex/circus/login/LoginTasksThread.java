/*
 * Registers the signed-in email as a Cabin-type account in AccountManager on a thread of its own.
 * It then turns on automatic sync for the users, content and location authorities and schedules
 * periodic syncs, whose intervals are read from preferences as minutes and passed on as seconds.
 */
package com.lanrodex.circus.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.brarano.utils.CryptoUtils;
import com.lanrodex.circus.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Contains tasks that need to be executed after logging in.
 */
public class LoginTasksThread extends Thread {
    /**
     * Post-login setup on its own thread. It adds the account with a salted PBKDF2 hash of the password,
     * enables automatic sync for the users, content and location authorities, and schedules
     * periodic syncs from the preferences.
     */
    private static final String TAG = LoginTasksThread.class.getSimpleName();

    /**
     * Weak, so this thread does not keep the context alive; UserLoginTask passes the application
     * context.
     */
    protected WeakReference<Context> mContextRef;
    protected String mEmail;
    protected String mPassword;

    public LoginTasksThread(Context context, String email, String password) {
        mContextRef = new WeakReference<Context>(context);
        mEmail = email;
        mPassword = password;
    }

    @Override
    public void run() {
        Context applicationContext = mContextRef.get();
        if (applicationContext == null) {
            Log.d(TAG, "Could not complete login as context is null.");
        } else {
            SharedPreferences prefs = PreferenceUtils.getMultiProcessAwarePreferences(applicationContext);
            // Add user into account manager and enable automatic syncing.
            Log.d(TAG, "Adding user into Account Manager");
            Account newAccount = new Account(mEmail, "com.brarano.cabin.account");
            // The account stores the result of CryptoUtils.computePasswordHash for the password,
            // with no user-data bundle.
            AccountManager.get(applicationContext)
                    .addAccountExplicitly(newAccount, CryptoUtils.computePasswordHash(mPassword), null);
            ContentResolver.setSyncAutomatically(newAccount, "com.brarano.cabin.sync.users", true);
            ContentResolver.setSyncAutomatically(newAccount, "com.brarano.cabin.sync.content", true);
            ContentResolver.setSyncAutomatically(newAccount, "com.brarano.cabin.sync.location", true);

            // Add periodic sync
            long periodicSyncIntervalInSeconds =
                    getRefreshInterval(prefs, "SynchronizationFrequency", "60");
            // Location sync has its own preference, with a default of 20 minutes; content and
            // users share the other interval.
            long periodicLocationSyncIntervalInSeconds =
                    getRefreshInterval(prefs, "LocationSynchronizationFrequency", "20");
            // The same empty extras bundle is used for every periodic sync.
            Bundle periodicBundle = new Bundle();
            ContentResolver.addPeriodicSync(newAccount, "com.brarano.cabin.sync.content",
                    periodicBundle, periodicSyncIntervalInSeconds);
            ContentResolver.addPeriodicSync(newAccount, "com.brarano.cabin.sync.location",
                    periodicBundle, periodicLocationSyncIntervalInSeconds);
            ContentResolver.addPeriodicSync(newAccount, "com.brarano.cabin.sync.users",
                    periodicBundle, periodicSyncIntervalInSeconds);
            Log.d(TAG, "Periodic sync setup, for every " + periodicSyncIntervalInSeconds + " seconds.");
        }
    }

    /**
     * Reads a minute count stored as a string and returns it in seconds. With no stored value and
     * a default of 60, the result is 3600; a stored 15 gives 900. A stored value that does not
     * parse is logged and the default is used instead, so defaultKey itself must be numeric or the
     * first parse throws.
     */
    protected long getRefreshInterval(SharedPreferences prefs, String key, String defaultKey) {
        String refreshIntervalStr = prefs.getString(key, defaultKey);
        int refreshInterval = Integer.parseInt(defaultKey);
        try {
            refreshInterval = Integer.parseInt(refreshIntervalStr);
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "Could not parse refresh interval from preference value: " +
                    key + " with value " + refreshIntervalStr);
        }
        return TimeUnit.SECONDS.convert(refreshInterval, TimeUnit.MINUTES);
    }
}
