/*
 * Signs a user in with email and password, then hands the user ID and parsed groups to the
 * subclass hook onLoginSuccess. An optional initial location and GCM ID can be set through chained
 * setters; they are sent with the device information alongside the credentials. Validation
 * failures, network loss and each handled response status map to a LoginStatus, so callers branch
 * on that status. performSetup empties the cookie store first. A reply with no user, or a user
 * without an ID, counts as a general error even though the server answered OK.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.MultiProcessAwareCookieStore;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.DeviceInfo;
import com.brarano.api.v2.model.SimpleCabinLocation;
import com.brarano.api.v2.model.impl.CabinGroupImpl;
import com.brarano.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Overriding classes should override {@link #onLoginSuccess(String, java.util.ArrayList)} to handle all of the processing needed after the initial login is a success
 * Overriding classes can also override {@link #onNetworkUnavailable(android.content.Context)} to take actions before a network unavailable response is returned
 */
public abstract class CabinLogin extends BaseCabinApiAction<BaseRoutes.LoginStatus> implements CabinRoutes.Login
{
    private static final String TAG = CabinLogin.class.getSimpleName();
    protected String mEmail;
    private String mPassword;
    /**
     * Null unless setInitialLocation is called; it is handed to DeviceInfo as it stands.
     */
    protected SimpleCabinLocation mInitialLocation;
    /**
     * Null unless setGcmId is called; it is read only when the request parameters are populated.
     */
    protected String mGcmId;

    public CabinLogin( Context context, String email, String password )
    {
        super( context );
        mEmail = email;
        mPassword = password;
    }

    /**
     * Returns this so setters can chain, e.g. login.setInitialLocation(loc).setGcmId(id). A value
     * set after populateRequestParameters has run is not sent.
     */
    public CabinLogin setInitialLocation( SimpleCabinLocation initialLocation )
    {
        mInitialLocation = initialLocation;
        return this;
    }

    public CabinLogin setGcmId( String gcmId )
    {
        mGcmId = gcmId;
        return this;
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
    protected BasicApiResponse.ValidationFailedResponse<BaseRoutes.LoginStatus> performValidation()
    {
        BasicApiResponse.ValidationFailedResponse failedValidationResponse = null;
        // Checks stop at the first failure, in the order email, password, length. An empty email
        // with an empty password reports only ERROR_NO_EMAIL.
        if ( TextUtils.isEmpty( mEmail ) )
        {
            Log.w( TAG, "No email was provided, therefore could not login user." );
            failedValidationResponse = new BasicApiResponse.ValidationFailedResponse<BaseRoutes.LoginStatus>( BaseRoutes.LoginStatus.ERROR_NO_EMAIL );
        }
        else if ( TextUtils.isEmpty( mPassword ) )
        {
            Log.w( TAG, "No password was provided, therefore could not login user." );
            failedValidationResponse = new BasicApiResponse.ValidationFailedResponse<BaseRoutes.LoginStatus>( BaseRoutes.LoginStatus.ERROR_NO_PASSWORD );
        }
        else if ( mPassword.length() < 4 )
        {
            // A password shorter than four characters is rejected locally: "abc" gives
            // ERROR_INVALID_PASSWORD_FORMAT, while "abcd" passes on to the server.
            Log.w( TAG, "Password does not meet length criteria, therefore could not login user." );
            failedValidationResponse = new BasicApiResponse.ValidationFailedResponse<BaseRoutes.LoginStatus>( BaseRoutes.LoginStatus.ERROR_INVALID_PASSWORD_FORMAT );
        }
        return failedValidationResponse;
    }

    @Override
    protected void performSetup()
    {
        // The context reference can come back null. In that case no cookies are cleared and setup
        // only logs a warning.
        Context context = mContextReference.get();
        if ( context == null )
        {
            Log.w( TAG, "Context no longer exists, could not perform setup." );
        }
        else
        {
            // Log the user in fresh, clear existing cookies
            MultiProcessAwareCookieStore cookieStore = new MultiProcessAwareCookieStore( context );
            cookieStore.clear();
        }
    }

    @Override
    protected void populateRequestParameters()
    {
        mRequestParameters.put( "email", mEmail );
        mRequestParameters.put( "password", mPassword );

        // With no context, only the email and password are added; no device, location or GCM
        // values are added.
        Context context = mContextReference.get();
        if ( context == null )
        {
            Log.w( TAG, "Context no longer exists, could not add device info" );
        }
        else
        {
            DeviceInfo deviceInfo = new DeviceInfo( context )
                    .setLocation( mInitialLocation )
                    .setGcmId( mGcmId );
            // Device values, including the optional location and GCM ID, are merged into the same
            // parameter map after the credentials.
            mRequestParameters.putAll( deviceInfo.getServerValues() );
        }
    }

    @Override
    protected BasicApiResponse<BaseRoutes.LoginStatus> handleOkResponse( Context context, ServerResponse response )
    {
        BasicApiResponse<BaseRoutes.LoginStatus> apiResponse;
        ServerObject user = response.getResponseObject();

        // The hook needs a user ID, so an OK reply without a user object or with an empty ID
        // becomes GENERAL_ERROR.
        if ( user == null || TextUtils.isEmpty( user.getId() ) )
        {
            Log.w( TAG, "No user information returned even though login was successful." );
            apiResponse = new BasicApiResponse<BaseRoutes.LoginStatus>( BaseRoutes.LoginStatus.GENERAL_ERROR, response.getGMTServerTime() );
        }
        else
        {
            Log.i( TAG, "User has logged in successfully." );

            long startParseGroups = System.currentTimeMillis();
            ArrayList<CabinGroup> existingGroups = new ArrayList<CabinGroup>();
            // Groups come from the user's "groups" array. A missing or empty array is accepted and
            // gives onLoginSuccess an empty list.
            JSONArray arrayOfGroups = user.getJSONArray( "groups" );
            if ( arrayOfGroups != null && arrayOfGroups.length() >= 1 )
            {
                for ( int i = 0; i < arrayOfGroups.length(); i++ )
                {
                    // Each index becomes one CabinGroup, in array order, so two array entries give
                    // a list of size two.
                    CabinGroup group = new CabinGroupImpl( JSONUtils.safeGetObjectFromArray( arrayOfGroups, i ) );
                    existingGroups.add( group );
                }
                Log.d( TAG, "Parsed " + existingGroups.size() + " groups for the user" );
            }
            else
            {
                Log.d( TAG, "Server response did not contain any groups.  This could be OK as the user may be part of no groups." );
            }
            // This timing covers only group parsing; the hook is timed separately below, and that
            // time is logged only when the hook returns true.
            showTiming( startParseGroups, "Parsed groups and user group settings from server response." );

            long startLoginSuccess = System.currentTimeMillis();
            // The hook's boolean decides the outcome: true gives LOGGED_IN, and false gives
            // GENERAL_ERROR even though the server accepted the credentials.
            if ( onLoginSuccess( user.getId(), existingGroups ) )
            {
                showTiming( startLoginSuccess, "Completed login success call" );
                apiResponse = new BasicApiResponse<BaseRoutes.LoginStatus>( BaseRoutes.LoginStatus.LOGGED_IN, response.getGMTServerTime() );
            }
            else
            {
                apiResponse = new BasicApiResponse<BaseRoutes.LoginStatus>( BaseRoutes.LoginStatus.GENERAL_ERROR, response.getGMTServerTime() );
            }
        }
        return apiResponse;
    }

    @Override
    protected BasicApiResponse<BaseRoutes.LoginStatus> handleUnauthorizedResponse( Context context, ServerResponse response )
    {
        //This is OK in this login attempt context, as the user has likely entered an incorrect password
        return new BasicApiResponse<BaseRoutes.LoginStatus>( BaseRoutes.LoginStatus.INCORRECT_PASSWORD, response.getGMTServerTime() );
    }

    @Override
    protected BasicApiResponse<BaseRoutes.LoginStatus> handleErrorResponse( Context context, ServerResponse response )
    {
        // The server's error message is carried inside a ServerErrorLoginStatus, so callers can
        // read it from the status itself.
        return new BasicApiResponse.ErrorResponse<BaseRoutes.LoginStatus>( new BaseRoutes.ServerErrorLoginStatus( response.getErrorMessage() ), response );
    }

    @Override
    protected BasicApiResponse<BaseRoutes.LoginStatus> handleAllOtherResponses( Context context, ServerResponse response )
    {
        BasicApiResponse<BaseRoutes.LoginStatus> apiResponse;
        switch ( response.getResponseCode() )
        {
            // Both of these codes are expected login outcomes rather than failures, and each
            // returns a plain response stamped with the server time.
            case 404: //New user to sign up
                apiResponse = new BasicApiResponse<BaseRoutes.LoginStatus>( BaseRoutes.LoginStatus.NEW_USER, response.getGMTServerTime() );
                break;
            case 412: //App version is too old, user will need to upgrade
                apiResponse = new BasicApiResponse<BaseRoutes.LoginStatus>( BaseRoutes.LoginStatus.REQUIRE_UPGRADE, response.getGMTServerTime() );
                break;
            default:
                // The base handler runs for its side effects and its result is discarded; every
                // other status collapses to GENERAL_ERROR.
                super.handleAllOtherResponses( context, response );
                apiResponse = new BasicApiResponse<BaseRoutes.LoginStatus>( BaseRoutes.LoginStatus.GENERAL_ERROR, response.getGMTServerTime() );
                break;
        }
        return apiResponse;
    }

    @Override
    protected BasicApiResponse.NoNetworkResponse<BaseRoutes.LoginStatus> onNetworkUnavailable( Context context )
    {
        super.onNetworkUnavailable( context );
        // Network loss is also expressed as a LoginStatus, so callers handle it through the same
        // status switch.
        return new BasicApiResponse.NoNetworkResponse<BaseRoutes.LoginStatus>( BaseRoutes.LoginStatus.ERROR_NO_NETWORK );
    }

    /**
     * Called when a login is successful, so app significant data can be saved (e.g. information about the user and their groups).
     * Return false if your processing of the login success means the login can no longer continue.
     * @param userId the id of the logged in user
     * @param groupsForUser the groups returned for the user
     * @return true if the login succeeded, false to report a general error
     */
    protected abstract boolean onLoginSuccess( String userId, ArrayList<CabinGroup> groupsForUser );
}
