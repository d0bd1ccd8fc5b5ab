package com.brarano.cabin.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.routes.CabinLogout;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.login.StartActivity;

import java.lang.ref.WeakReference;

/**
 * Logs the user out: tells the server (the route clears the session cookies whatever it answers),
 * clears the local logged-in state and the device account, then shows the login screen.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {

    /**
     * A weak reference keeps the background task from holding the finished activity in memory.
     */
    private WeakReference<Context> mContext;
    /** The email of the user logging out, offered again on the login screen; may be empty. */
    protected String mEmail;

    public LogoutTask(Context context, String email) {
        mContext = new WeakReference<Context>(context);
        mEmail = email;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Context context = mContext.get();
        // If the activity was collected before the task ran, the local logged-in state is not
        // cleared.
        if (context != null) {
            new CabinLogout(context) {
                @Override
                protected void onLogoutSuccess() {
                    // Local logged-in state is cleared only when the server reports success. The
                    // device accounts and the broadcast below happen either way.
                    CircusService.INSTANCE.logout(context);
                }
            }.sendRequest(CabinRequestFacade.getInstance());

            AccountManager accountManager = AccountManager.get(context);
            for (Account account : accountManager.getAccountsByType(context.getString(R.string.account_type))) {
                // No callback is passed, so removal is not waited for before the login screen
                // opens.
                accountManager.removeAccount(account, null, null);
            }
            context.sendBroadcast(new Intent(Constants.Broadcasts.LOGOUT));
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Context context = mContext.get();
        if (context != null) {
            // An empty email is passed as null, so the login screen gets no email to offer.
            context.startActivity(StartActivity.getLoginIntent(context, TextUtils.isEmpty(mEmail) ? null : mEmail));
            // Only an Activity is finished. Any other context just starts the login screen.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }
}
