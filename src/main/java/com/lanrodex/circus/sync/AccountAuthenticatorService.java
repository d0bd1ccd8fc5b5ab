/*
 * Bound service that gives the account manager the binder of the account authenticator. One
 * CircusAccountAuthenticator is created on the first matching bind and kept in a static field for
 * later binds in the process; binds with any other action receive null.
 */
package com.lanrodex.circus.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AccountAuthenticatorService extends Service
{
    private static final String TAG = AccountAuthenticatorService.class.getSimpleName();

	private static CircusAccountAuthenticator sAccountAuthenticator = null;

	private CircusAccountAuthenticator getAuthenticator()
	{
		if(sAccountAuthenticator == null)
		{
			sAccountAuthenticator = new CircusAccountAuthenticator(this);
		}
		
		return sAccountAuthenticator;
	}
	
    @Override
    public IBinder onBind(Intent intent)
    {
    	IBinder ret = null;
    	if(intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
    	{
    		ret = getAuthenticator().getIBinder();
    	}
    	
    	return ret;
    }
}
