/*
 * Reads accounts from Android's AccountManager. getSingleEmail picks one email-shaped account
 * name. hasAccount checks whether a name exists among accounts of the app's own account type.
 * RetrieveAccountsTask collects email-shaped account names off the main thread and hands them to a
 * fragment. The only state kept is the task's own set of emails, which doInBackground fills before
 * onPostExecute reads it.
 */
package com.brarano.cabin.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.brarano.cabin.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Provides utility methods to access device accounts
 */
public class DeviceAccountUtils {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;

    public static String getSingleEmail(Context context) {
        String foundEmail = null;
        final AccountManager am = AccountManager.get(context);
        final Account[] accounts = am.getAccounts();
        for (Account account : accounts) {
            if(EMAIL_PATTERN.matcher(account.name).matches()) {
                if (foundEmail != null) {
                    // We have more than one matching account!
                    if (GOOGLE_ACCOUNT_TYPE.equals(account.type)) {
                        // If this is a Google Account, we'll prefer this over other account types
                        foundEmail = account.name;
                        break;
                    }
                } else {
                    // We'll just take the first email we find
                    foundEmail = account.name;
                    if (GOOGLE_ACCOUNT_TYPE.equals(account.type)) {
                        // If this is a Google Account, we'll prefer this over other account types
                        break;
                    }
                }
            }
        }
        return foundEmail;
    }

    /**
     * Compares by name only. Returns false for a null context or when no account of the app's type
     * has that name.
     */
    public static boolean hasAccount(Context context, Account account) {
        boolean hasAccount = false;
        if (context != null) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager
                    .getAccountsByType(context.getString(R.string.account_type));
            if (accounts != null) {
                for (int i = 0; i < accounts.length; i++) {
                    if (account.name.equals(accounts[i].name))
                        return true;
                }
            }
        }
        return hasAccount;
    }

    /**
     * Asynchronously retrieves email addresses of all accounts connected to users Android device.
     *
     * Calls the {@link OnAccountsRetrievedListener} callback if the provided Fragment implements
     * that listener interface.
     */
    public static class RetrieveAccountsTask extends AsyncTask<String, Void, Void> {

        private static final String TAG = RetrieveAccountsTask.class.getSimpleName();

        /**
         * Weak so that a running task does not keep a destroyed fragment alive; each step checks
         * it for null.
         */
        WeakReference<Fragment> mFragment;
        /**
         * A set, so a name found on several accounts is reported once; order is not kept.
         */
        Set<String> mEmails;

        public interface OnAccountsRetrievedListener {
            void onAccountsRetrieved(String[] emails);
        }

        public RetrieveAccountsTask(Fragment fragment) {
            this.mFragment = new WeakReference<Fragment>(fragment);
            mEmails = new HashSet<String>();
        }

        @Override
        protected Void doInBackground(String... excludedEmails) {
            final Fragment fragment = mFragment.get();
            if (fragment != null) {
                Context context = fragment.getActivity();
                if (context != null) {
                    String cabinEmail = null;
                    // Only the first vararg is used as the name to exclude; any further ones are
                    // ignored.
                    if (excludedEmails != null && excludedEmails.length > 0) {
                        cabinEmail = excludedEmails[0];
                    }
                    final AccountManager am = AccountManager.get(context);
                    final Account[] accounts = am.getAccounts();
                    for (Account account : accounts) {
                        // The exclusion applies only to accounts of the app's own type; the same
                        // name under another type is still collected.
                        if (context.getString(R.string.account_type).equals(account.type)) {
                            if (!TextUtils.isEmpty(cabinEmail) && cabinEmail.equals(account.name)) {
                                Log.d(TAG, "Ignoring Cabin account: " + account.name);
                                continue;
                            }
                        }
                        if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                            mEmails.add(account.name);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            final Fragment fragment = mFragment.get();
            if (fragment != null) {
                // If no emails were found, or the fragment is gone or is not a listener, no
                // callback is made at all.
                if (mEmails.size() != 0) {
                    if (fragment instanceof OnAccountsRetrievedListener) {
                        ((OnAccountsRetrievedListener) fragment).onAccountsRetrieved(
                                mEmails.toArray(new String[mEmails.size()]));
                    }
                }
            }
        }
    }
}
