/*
 * Logs a user in off the main thread with the given email and password. On success it saves the
 * user id and last login email, passes the returned groups to a group service, starts account
 * setup, a user sync and push registration, then opens the next screen. Any other status goes to
 * the listener, an upgrade dialog or a toast. The listener is held weakly and looked up again at
 * each step, so a closed screen only loses its UI updates. The setters must be called before
 * execute(), because doInBackground reads their fields.
 */
package com.brarano.cabin.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brarano.api.BaseRoutes.LoginStatus;
import com.brarano.api.BaseRoutes.ServerErrorLoginStatus;
import com.brarano.api.gcm.GCM;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.SimpleCabinLocation;
import com.brarano.api.v2.routes.CabinLogin;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.R;
import com.brarano.cabin.SelectGroupActivity;
import com.brarano.cabin.gcm.UpdateGCMService;
import com.brarano.cabin.groups.ManageGroupService;
import com.brarano.cabin.login.SetupAccountsThread;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.upgrade.UpgradeCheckHelper;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Represents an asynchronous login task used to authenticate the user. On success it stores the
 * user and their groups, sets up the device account and push registration, then opens the
 * post-login screen; otherwise it reports the failure to its listener.
 */
public class LoginTask extends AsyncTask<Void, Void, LoginStatus> {
    private static final String TAG = LoginTask.class.getSimpleName();

    protected String mEmail;
    protected String mPassword;
    /**
     * Looked up again in each callback; once it or its activity is gone, that callback does no UI
     * work.
     */
    protected WeakReference<LoginEventListener> mListener;
    protected SimpleCabinLocation mInitialLocation;
    protected Intent mPostLoginIntent;

    /**
     * Nothing is sent until execute(); the email and password are kept as given.
     */
    public LoginTask(LoginEventListener listener, String email, String password) {
        mListener = new WeakReference<LoginEventListener>(listener);
        mEmail = email;
        mPassword = password;
    }

    /** The screen opened after a successful login; the group list when not set. */
    public LoginTask setPostLoginIntent(Intent postLoginIntent) {
        mPostLoginIntent = postLoginIntent;
        return this;
    }

    /** Optional; sent with the login as the device's location. */
    public LoginTask setInitialLocation(SimpleCabinLocation initialLocation) {
        mInitialLocation = initialLocation;
        return this;
    }

    @Override
    protected LoginStatus doInBackground(Void... params) {
        // If the screen is gone, no request is sent and GENERAL_ERROR is returned.
        LoginEventListener listener = mListener.get();
        Activity activity = listener != null ? listener.getActivity() : null;
        if (activity == null) {
            Log.w(TAG, "Could not login as context no longer exists.");
            return LoginStatus.GENERAL_ERROR;
        }
        // The application context outlives the login screen, which closes after a success.
        final Context context = activity.getApplicationContext();

        // onLoginSuccess receives the server's user id and groups. It saves the id, then writes
        // the email with commit(), which writes synchronously on this background thread.
        CabinLogin login = new CabinLogin(context, mEmail, mPassword) {
            @Override
            protected boolean onLoginSuccess(String userId, ArrayList<CabinGroup> groupsForUser) {
                CurrentUserHelper.saveCurrentUserId(context, userId);
                PreferenceUtils.getMultiProcessAwarePreferences(context, "PersistentPreferences").edit()
                        .putString("LastEmailLogin", mEmail).commit();
                // The groups are stored locally the way a groups sync stores them.
                if (!groupsForUser.isEmpty()) {
                    Intent intent = new Intent(context, ManageGroupService.class);
                    intent.setAction("com.brarano.cabin.SYNC_GROUPS");
                    intent.putExtra("ExtraListOfGroups", groupsForUser);
                    context.startService(intent);
                }
                return true;
            }
        };
        // The location stays null unless setInitialLocation was called.
        login.setInitialLocation(mInitialLocation).setGcmId(GCM.getRegistrationId(context));
        BasicApiResponse<LoginStatus> response = login.sendRequest(CabinRequestFacade.getInstance());
        // A null response or null result both become GENERAL_ERROR, so result is never null below
        // and the equals calls cannot throw.
        LoginStatus result = (response == null || response.getResult() == null)
                ? LoginStatus.GENERAL_ERROR : response.getResult();

        // Runs only for LOGGED_IN, still on the background thread. The account thread runs on its
        // own with the password, while the user sync call and the cache refresh finish before
        // onPostExecute opens the next screen.
        if (result.equals(LoginStatus.LOGGED_IN)) {
            // Register the account and set up syncing in the background.
            new SetupAccountsThread(context, mEmail, mPassword, true).start();
            // The users of the groups, the current user among them, are needed by the next screen.
            new CabinUserSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
            // getApplicationContext returns the Application object, so the cached user is
            // refreshed only when it is a CircusApplication.
            if (context instanceof CircusApplication) {
                ((CircusApplication) context).refreshCachedCurrentUser();
            }
            UpdateGCMService.ensureDeviceRegistered(context);
        }
        return result;
    }

    @Override
    protected void onPostExecute(final LoginStatus result) {
        // Runs on the UI thread; with no listener or activity, nothing is shown and clearLoginTask
        // is not called.
        LoginEventListener listener = mListener.get();
        Activity context = listener != null ? listener.getActivity() : null;

        if (context != null) {
            // Update UI.
            if (result.equals(LoginStatus.LOGGED_IN)) {
                // The login screen finishes after the next screen starts, so its progress view is
                // left showing.
                context.startActivity(mPostLoginIntent != null ? mPostLoginIntent
                        : new Intent(context, SelectGroupActivity.class));
                context.finish();
            } else if (result.equals(LoginStatus.INCORRECT_PASSWORD)) {
                listener.showIncorrectPasssword();
            } else if (result.equals(LoginStatus.NEW_USER)) {
                listener.showInvalidEmail();
            } else if (result.equals(LoginStatus.REQUIRE_UPGRADE)) {
                // The force-upgrade preference is saved before the dialog check, so the dialog is
                // shown from that stored preference.
                UpgradeCheckHelper.saveForceUpgradePreference(context, true, UpgradeCheckHelper.FORCE_SHOW_DIALOG);
                UpgradeCheckHelper.displayUpgradeDialogIfNeeded(context);
            } else if (result instanceof ServerErrorLoginStatus) {
                ServerErrorLoginStatus serverError = (ServerErrorLoginStatus) result;

                Toast.makeText(context,
                        !TextUtils.isEmpty(serverError.getServerError()) ?
                                context.getString(R.string.login_error_server_error_details, serverError.getServerError()) :
                                context.getString(R.string.login_error_server_error), Toast.LENGTH_LONG).show();
            } else if (result.equals(LoginStatus.ERROR_NO_NETWORK)) {
                Toast.makeText(context, context.getString(R.string.login_error_no_network),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.login_error_general),
                        Toast.LENGTH_LONG).show();
            }

            // Cleared for every status so the screen can start another login; progress is hidden
            // only on failure.
            listener.clearLoginTask();
            if (!result.equals(LoginStatus.LOGGED_IN)) {
                listener.showLoginProgress(false);
            }
        }
    }

    @Override
    protected void onCancelled() {
        LoginEventListener listener = mListener.get();

        if (listener != null) {
            listener.clearLoginTask();
            listener.showLoginProgress(false);
        }
    }
}
