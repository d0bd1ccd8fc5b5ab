/*
 * Provides the one shared request facade for the v2 API. Its private constructor installs a
 * session-expired callback in the inherited mSessionExpiredListener field. When that callback runs
 * for any URL other than the login route, it broadcasts a session-expired intent and logs the user
 * out.
 */
package com.brarano.api.v2.communication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.OnSessionExpiredListener;
import com.brarano.api.communication.BasicRequestFacade;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.CircusServiceListener;
import com.brarano.api.v2.CabinRoutes;

public class CabinRequestFacade extends BasicRequestFacade {
	
	private static final String TAG = CabinRequestFacade.class.getSimpleName();
	
	private CabinRequestFacade() {
		mSessionExpiredListener = new OnSessionExpiredListener() {
			
			@Override
			public void onSessionExpired(final Context context, final String urlCall, final ServerResponse responseObj) {
				// A failed login call is not treated as an expired session
				if (!TextUtils.isEmpty(urlCall) && !urlCall.equals(CabinRoutes.Login.URI)) {
					Log.d(TAG, "User's session has expired, kicking them back to the login screen.  URL call was: " + urlCall);
					context.sendBroadcast(new Intent("com.brarano.cabin.SESSION_EXPIRED"));
					// onLogout runs only when the Application object implements
					// CircusServiceListener; otherwise only the broadcast is sent.
					if (context.getApplicationContext() instanceof CircusServiceListener) {
						((CircusServiceListener) context.getApplicationContext()).onLogout(null);
					}
				}
			}
		};
	}
	
	public static CabinRequestFacade getInstance() {
		return RequestFacadeHolder.INSTANCE;
	}
	
	/**
	 * The JVM loads this holder on the first getInstance call, so the instance is built lazily and
	 * only once.
	 */
	private static class RequestFacadeHolder {
		private static final CabinRequestFacade INSTANCE = new CabinRequestFacade();
	}

}
