/*
 * Supplies the Foursquare side of the third-party account flow: it builds the OAuth2 authorize
 * URL, recognizes the error and redirect URLs during the handshake, checks and removes the link
 * through server requests, and shows the connection result. The client id and redirect URL are
 * read from CircusProperties. The same redirect URL is both sent in the authorize request and
 * matched by isConnectionCompleted, so one property drives both. ConnectAccountSwitchListener
 * calls disconnectAccount from a background task and stores its result under getPreferenceKey.
 */
package com.lanrodex.circus.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.cabin.R;
import com.lanrodex.circus.CircusProperties;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.communication.RequestFacade;
import com.lanrodex.circus.communication.ServerConstants;
import com.lanrodex.circus.communication.ServerObject;
import com.lanrodex.circus.communication.ServerResponse;

/**
 * Foursquare connection and validation steps
 */
public class ConnectFoursquareSettings implements ConnectAccountSettings {

    private static final String TAG = ConnectFoursquareSettings.class.getSimpleName();
    protected static final String ERROR_STRING = "?error=";

    @Override
    public String getConnectionUrl(Context context) {
        String clientId = CircusProperties.getInstance().getStringProperty("foursquare.client.id");

        // Both values are appended as they are, and response_type=code asks Foursquare for an
        // authorization code; a client id "abc" gives
        // "...client_id=abc&response_type=code&redirect_uri=" followed by the redirect URL.
        return "https://foursquare.com/oauth2/authenticate?client_id=" + clientId+"&response_type=code&redirect_uri=" + getRedirectUrl(context);
    }

    /**
     * Returns the redirect URL (callback), where Foursquare will return to our application.
     * This URL is used as redirect_uri of oauth2/authenticate, and as URL that we can detect
     * to see if the authorization handshake is complete
     * @param context Context
     * @return a Foursquare redirect URL
     */
    protected String getRedirectUrl(Context context) {
        final String redirectUrl = CircusProperties.getInstance().getStringProperty("foursquare.redirect.url");
        return redirectUrl;
    }

    @Override
    public boolean isErrorUrl(Context context, String url) {
        // Check for error
        if (TextUtils.isEmpty(url) || !url.contains(ERROR_STRING)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isConnectionCompleted(Context context, String url) {
        // Check url loading for redirect URL string
        if (null != url && url.startsWith(getRedirectUrl(context))) {
            return true;
        }
        return false;
    }

    @Override
    public String getRemoveConfirmationText(Context context) {
        return context.getString(R.string.settings_accounts_foursquare_remove);
    }

    @Override
    public String getAnalyticsLabel() {
        return "initiate_connect_foursquare";
    }

    @Override
    public Constants.ThirdPartyAccounts.Type getAccountType() {
        return Constants.ThirdPartyAccounts.Type.Foursquare;
    }

    @Override
    public String getPreferenceKey() {
        // The listener reads this key for the switch's initial state and sets it to false after a
        // successful disconnect.
        return "AccountFoursquare";
    }


    @Override
    public boolean verifyAccountConnected(Context context) {
        boolean connected = false;

        ServerResponse response = RequestFacade.getInstance().getSync(context, ServerConstants.Urls.MY_PROFILE, null);

        // Only a 200 response whose profile has a non-empty foursquareId counts as connected. A
        // 401 is only logged, and any other code leaves the result false.
        switch (response.getResponseCode()) {
            case 200:
                ServerObject myProfile = response.getResponseObject();
                if (myProfile != null && !TextUtils.isEmpty(myProfile.getString("foursquareId"))) {
                    connected = true;
                }
                break;
            case 401:
                Log.i(TAG, "Session has expired.  Sending user to login screen.");
                break;
        }

        return connected;
    }

    @Override
    public boolean disconnectAccount(Context context) {
        // Send request to server to make the disconnection
        ServerResponse response = RequestFacade.getInstance().postSync(context, ServerConstants.Urls.FOURSQUARE_DISCONNECT, null);
        boolean isDisconnected = false;

        // Any code other than 200 reports failure, and the listener then turns the switch back on.
        switch (response.getResponseCode()) {
            case 200:
                isDisconnected = true;
                break;
        }

        return isDisconnected;
    }

    @Override
    public void displayConnectionResultDialog(Context context, boolean success) {
        // Display dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, null);
        if (success) {
            builder.setMessage(context.getString(R.string.settings_accounts_foursquare_connected));
        } else {
            builder.setMessage(context.getString(R.string.settings_accounts_foursquare_connect_failure));
        }
        builder.show();
    }
}
