package com.brarano.cabin.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarano.cabin.R;
import com.brarano.cabin.login.StartActivity;

/**
 * Authenticator of the app's device account (type {@code R.string.account_type}). The account is
 * only a holder for sync: it is added by the login itself, the server session lives in cookies and
 * no auth tokens are issued. Adding an account from the system settings opens the login screen.
 */
public class CircusAccountAuthenticator extends AbstractAccountAuthenticator {
	/** Tag to be used in logging */
	private static final String TAG = CircusAccountAuthenticator.class.getSimpleName();

	protected Context mContext;

	public CircusAccountAuthenticator(Context context) {
		super(context);
		// Needed later to reach AccountManager and the account type string.
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Bundle result = new Bundle();
		// One user is logged in at a time, so a second account is refused.
		if (AccountManager.get(mContext).getAccountsByType(mContext.getString(R.string.account_type)).length > 0) {
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "Only one account is supported");
		} else {
			// Returning an intent instead of an account makes the system open the login screen,
			// which adds the account itself.
			Intent loginIntent = StartActivity.getLoginIntent(mContext);
			result.putParcelable(AccountManager.KEY_INTENT, loginIntent);
		}
		return result;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		Bundle result = new Bundle();
		// Every token request fails the same way, whatever the account or token type.
		result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
		result.putString(AccountManager.KEY_ERROR_MESSAGE, "No auth tokens: the session is kept in cookies");
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// There are no token types, so there is no label.
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// The account has no properties to edit.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// The account has no features, so every feature query answers false.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
