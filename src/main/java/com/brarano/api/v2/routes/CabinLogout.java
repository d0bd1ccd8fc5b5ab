/*
 * Logs the user out on the server and, in every handler shown, clears local session state as well.
 * When they can be read, the GCM registration ID and device ID are sent so the server can
 * deregister this device. Each handler, including the no-network path, calls performLocalLogout.
 * That method empties the cookie store and then calls the subclass's onLogoutSuccess. The Boolean
 * result is true for an OK reply or no network, and false for unauthorized or other statuses.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.MultiProcessAwareCookieStore;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.gcm.GCM;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.utils.DeviceUtils;

public abstract class CabinLogout extends BaseCabinApiAction<Boolean> implements CabinRoutes.Logout
{
    private static final String TAG = CabinLogout.class.getSimpleName();

    public CabinLogout( Context context )
    {
        super( context );
    }

    @Override
    protected String getUri()
    {
        return URI;
    }

    @Override
    protected BaseRoutes.Action getAction()
    {
        return ACTION;
    }

    @Override
    protected void populateRequestParameters()
    {
        // With no context, neither ID is added, so this method leaves the parameter map untouched.
        Context context = mContextReference.get();
        if ( context == null )
        {
            Log.w( TAG, "No context available to retrieve GCM ID" );
        }
        else
        {
            String gcmId = GCM.getRegistrationId( context );
            // Each ID is added only when non-empty and independently of the other, so either can
            // be sent alone.
            if ( !TextUtils.isEmpty( gcmId ) )
            {
                mRequestParameters.put( "gcmId", gcmId );
            }
            else
            {
                Log.w( TAG, "No GCM ID available to deregister while logging out." );
            }

            String deviceId = DeviceUtils.getDeviceId( context );
            if ( !TextUtils.isEmpty( deviceId ) )
            {
                mRequestParameters.put( "deviceId", deviceId );
            }
            else
            {
                Log.w( TAG, "Could not retrieve device ID to deregister device while logging out" );
            }
        }
    }

    @Override
    protected BasicApiResponse<Boolean> handleOkResponse( Context context, ServerResponse response )
    {
        Log.v( TAG, "Server returned OK for logout" );
        performLocalLogout( context );
        // A null response gets server time 0 instead of throwing.
        return new BasicApiResponse<Boolean>( true, response != null ? response.getGMTServerTime() : 0 );
    }

    @Override
    protected BasicApiResponse<Boolean> handleUnauthorizedResponse( Context context, ServerResponse response )
    {
        /**
         * Even if the logout doesn't work, we will perform local logout handling
         */
        performLocalLogout( context );
        // Local logout has already happened, but false reports that the server did not accept the
        // request.
        return new BasicApiResponse<Boolean>( false, response != null ? response.getGMTServerTime() : 0 );
    }

    @Override
    protected BasicApiResponse<Boolean> handleAllOtherResponses( Context context, ServerResponse response )
    {
        super.handleAllOtherResponses( context, response );
        performLocalLogout( context );
        // Unexpected statuses still end the local session, so a failed server logout does not
        // leave the device signed in.
        return new BasicApiResponse.UnexpectedResponse<Boolean>( false, response );
    }

    @Override
    protected BasicApiResponse.NoNetworkResponse<Boolean> onNetworkUnavailable( Context context )
    {
        super.onNetworkUnavailable( context );
        Log.i( TAG, "Network not available, performing local logout handling only" );
        performLocalLogout( context );
        // Reports true because local logout has completed, even though the server was never
        // contacted.
        return new BasicApiResponse.NoNetworkResponse<Boolean>( true );
    }

    protected void performLocalLogout( Context context )
    {
        MultiProcessAwareCookieStore cookieStore = new MultiProcessAwareCookieStore( context );
        // The cookie count is read before clearing, only for this log line.
        Log.v( TAG, "Logout removed " + cookieStore.getCookies().size() + " cookies" );
        cookieStore.clear();
        // Runs after the cookies are cleared, so the hook sees an empty cookie store.
        onLogoutSuccess();
    }

    protected abstract void onLogoutSuccess();
}
