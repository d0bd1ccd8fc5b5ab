/*
 * Wraps the inherited request executor so that a synchronous request answered with HTTP 401
 * triggers a session-expired handler. A single instance is created through a holder class; its
 * constructor installs the handler, and executeSync runs the inherited request and then passes 401
 * responses to it.
 */
package com.brarano.api.v1.communication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.OnSessionExpiredListener;
import com.brarano.api.communication.BasicRequestFacade;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.CircusRoutes;
import com.brarano.api.v1.CircusServiceListener;

import java.util.Hashtable;

/**
 * Request facade for the Circus API.
 * This handles session expired events; if we receive a 401 status code from
 * the server, we'll kick the user back out to the sign in screen
 * 
 */
public class CircusRequestFacade extends BasicRequestFacade {

    private static final String TAG = CircusRequestFacade.class.getSimpleName();

    /**
     * The holder class is initialized on the first call, so the instance is created lazily, and
     * the JVM's class-initialization lock ensures it is created only once even across threads.
     */
    public static CircusRequestFacade getInstance() {
        return RequestFacadeHolder.INSTANCE;
    }

    private static class RequestFacadeHolder {

        private static final CircusRequestFacade INSTANCE = new CircusRequestFacade();
    }

    private CircusRequestFacade() {
        mSessionExpiredListener = new OnSessionExpiredListener() {

            @Override
            public void onSessionExpired( final Context context,
                                          final String requestedUrl,
                                          final ServerResponse responseObj ) {
                // Requests with an empty URL, the login call and any GCM registration call are
                // left alone, so a 401 from them does not force a logout; the registration check
                // matches by prefix because getRegisterGcmUrl("") yields the path up to the id.
                if (!TextUtils.isEmpty( requestedUrl )
                        && !requestedUrl.equals( CircusRoutes.Urls.LOGIN )
                        && !requestedUrl.startsWith( CircusRoutes.Urls.getRegisterGcmUrl( "" ) )) {
                    Log.d( TAG,
                            "User's session has expired, kicking them back to the login screen.  URL call was: "
                                    + requestedUrl );
                    context.sendBroadcast( new Intent(
                            "com.brarano.cabin.SESSION_EXPIRED" ) );
                    // onLogout(null) runs only when the application object implements
                    // CircusServiceListener; otherwise the broadcast is the only signal sent.
                    if (context.getApplicationContext() instanceof CircusServiceListener) {
                        ((CircusServiceListener) context
                                .getApplicationContext()).onLogout( null );
                    }
                }
            }
        };
    }

    @Override
    public ServerResponse executeSync( final Context context,
                                       final String url,
                                       final Hashtable<String, String> paramsMap,
                                       final BaseRoutes.Action method ) {
        final ServerResponse responseObj = super.executeSync( context, url,
                paramsMap, method );

        // The handler runs on the calling thread before the response is returned, and the response
        // is returned unchanged either way.
        if (responseObj.getResponseCode() == 401 && mSessionExpiredListener != null)
            mSessionExpiredListener
                    .onSessionExpired( context, url, responseObj );

        return responseObj;
    }
}
