package com.brarano.cabin.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to facilitate Android integration of circus accounts.
 * 
 */
public class AccountAuthenticatorService extends Service {
	/** Tag to be used in logging */
	private static final String TAG = AccountAuthenticatorService.class
			.getSimpleName();

	/** The singleton object to use for authentication */
	private static CircusAccountAuthenticator sAccountAuthenticator = null;

	/**
	 * Gets or creates the instance of the authenticator object
	 * 
	 * @return The account authenticator
	 */
	private CircusAccountAuthenticator getAuthenticator() {
		// Static, so every instance of this service shares one authenticator; it is created on the
		// first bind.
		if (sAccountAuthenticator == null)
			sAccountAuthenticator = new CircusAccountAuthenticator(this);
		return sAccountAuthenticator;
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		// The authenticator binder is returned only for the authenticator intent; any other bind
		// gets null.
		if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
			ret = getAuthenticator().getIBinder();
		return ret;
	}
}
