package com.brarano.cabin.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.brarano.cabin.R;
import com.brarano.utils.CryptoUtils;
import com.brarano.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Helper class that adds an account of the requested username and password
 * to the Account Manager and sets it up for Synchronization, if requested.
 */
public class SetupAccountsThread extends Thread {
  private static final String TAG = SetupAccountsThread.class.getSimpleName();

  /** Retain weak reference to context */
  protected WeakReference<Context> mContextRef;
  protected String mEmail;
  protected String mPassword;
  protected boolean mSetupSync;

  /**
   * Initializes with parameters
   * @param context A ref to application context,
   *   @see SetupAccountsThread#mContextRef.
   * @param email The email of the account to add.
   * @param password The password to login with.
   * @param setupSync Whether to setup content sync automatically.
   *   @see ContentResolver#setSyncAutomatically
   */
  public SetupAccountsThread(Context context, String email, String password, boolean setupSync) {
    mContextRef = new WeakReference<Context>(context);
    mEmail = email;
    mPassword = password;
    mSetupSync = setupSync;
  }

  /** {@inheritDoc} */
  @Override
  public void run() {
    // Context gets collected, accounts cannot be updated
    Context applicationContext = mContextRef.get();
    // Only a weak reference is kept; if the context was collected the account is never added.
    if (applicationContext == null) {
      Log.d(TAG, "Could not complete login as context is null.");
      return;
    }

    PreferenceUtils.getMultiProcessAwarePreferences(applicationContext);

    // Store user credentials in Account Manager.
    Log.d(TAG, "Adding user into Account Manager");

    Account newAccount = new Account(mEmail, applicationContext.getString(R.string.account_type));

    // The account password is stored as a salted PBKDF2 hash of the password, not as plain text.
    AccountManager.get(applicationContext).addAccountExplicitly(newAccount,
        CryptoUtils.computePasswordHash(mPassword), null);

    if (mSetupSync) {
      SetupAccountsThread.addSyncForAccount(applicationContext, newAccount);
    }
  }
  
  /**
   * Adds the account for syncing and background synchronization.
   * @param account The account to add.
   * @return True if sync was set up, false if the parameters are invalid.
   */
  public static boolean addSyncForAccount(Context context, Account account) {
    // Null arguments return false before any sync is changed.
    if (context == null || account == null)
      return false;
    
    // Ensure auto sync is enabled for the users, content and location providers for this account
    ContentResolver.setSyncAutomatically(account,
        context.getString(R.string.no_op_users_provider), true);
    ContentResolver.setSyncAutomatically(account,
        context.getString(R.string.no_op_content_provider), true);
    ContentResolver.setSyncAutomatically(account,
        context.getString(R.string.no_op_location_provider), true);
    
    // Retrieve desired sync frequencies
    final SharedPreferences prefs = PreferenceUtils
        .getMultiProcessAwarePreferences(context);
    
    // For latest circles/users: sync hourly by default
    long refreshInterval = getRefreshInterval(prefs,
        "SynchronizationFrequency",
        "60");
    // For location: sync every 20 minutes by default
    long locationRefreshInterval = getRefreshInterval(prefs,
        "LocationSynchronizationFrequency",
        "20");
    
    // Add to periodic sync
    final Context contextToUse = context;
    final Bundle bundle = new Bundle();

    // The content and users providers share the general interval and location uses its own; with
    // defaults that is 3600 and 1200 seconds.
    ContentResolver.addPeriodicSync(account,
        contextToUse.getString(R.string.no_op_content_provider), bundle,
        refreshInterval);
    ContentResolver.addPeriodicSync(account,
        contextToUse.getString(R.string.no_op_location_provider), bundle,
        locationRefreshInterval);
    ContentResolver.addPeriodicSync(account,
        contextToUse.getString(R.string.no_op_users_provider), bundle,
        refreshInterval);
    
    // Only the general interval is logged, not the location interval.
    Log.d(TAG, "Periodic sync setup, for every " + refreshInterval + " seconds.");
    
    return true;
  }
  
  /**
   * Retrieve sync interval from settings.
   * @param prefs The shared preferences object.
   * @param syncIntervalKey The key of the sync interval (setting) in preferences.
   * @param defaultIntervalValue The default value to use if the above value is not found.
   * @return The refresh interval value in seconds.
   */
  protected static long getRefreshInterval(final SharedPreferences prefs,
      final String syncIntervalKey, final String defaultIntervalValue) {
    final String refreshIntervalString = prefs.getString(syncIntervalKey, defaultIntervalValue);
    // The default is parsed first, so a bad stored value falls back to it; the default itself must
    // be a valid integer or this throws.
    int refreshIntervalMinutes = Integer.parseInt(defaultIntervalValue);
    
    try {
      refreshIntervalMinutes = Integer.parseInt(refreshIntervalString);
    } catch (NumberFormatException e) {
      Log.w(TAG, "Could not parse refresh interval from preference value: "
          + syncIntervalKey + " with value " + refreshIntervalString);
    }
    
    // Preferences hold minutes; periodic sync takes seconds, so "20" gives 1200.
    return TimeUnit.SECONDS.convert(refreshIntervalMinutes, TimeUnit.MINUTES);
  }
}
