/*
 * Asks the server to send an existing invite again, addressed by invite ID in the path. Validation
 * turns away an empty ID. The OK handler and the other-status handler share one switch, so every
 * reply yields a Boolean: true for 204, and false wrapped in an UnexpectedResponse for any other
 * code.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;

public class CabinInviteResend extends BaseCabinApiAction<Boolean> implements CabinRoutes.InviteResend
{
    private static final String TAG = CabinInviteResend.class.getSimpleName();
    protected String mInviteId;

    public CabinInviteResend( Context context, String inviteId )
    {
        super( context );
        mInviteId = inviteId;
    }

    @Override
    protected String getUri()
    {
        // With invite ID "42" the path is URI_PREFIX followed by "42/resend".
        return URI_PREFIX + mInviteId + "/resend";
    }

    @Override
    protected BaseRoutes.Action getAction()
    {
        return ACTION;
    }

    @Override
    protected BasicApiResponse.ValidationFailedResponse<Boolean> performValidation()
    {
        BasicApiResponse.ValidationFailedResponse failedValidationResponse = null;
        if ( TextUtils.isEmpty( mInviteId ) )
        {
            Log.w( TAG, "No invite id was provided, therefore could not resend invite." );
            failedValidationResponse = new BasicApiResponse.ValidationFailedResponse<Boolean>( "No group provided" );
        }
        return failedValidationResponse;
    }

    @Override
    protected BasicApiResponse<Boolean> handleOkResponse( Context context, ServerResponse response )
    {
        // An OK status goes through the same switch, so any OK code other than 204 still ends up
        // as an unexpected false.
        return handleAllOtherResponses( context, response );
    }

    @Override
    protected BasicApiResponse<Boolean> handleAllOtherResponses( Context context, ServerResponse response )
    {
        BasicApiResponse<Boolean> apiResponse;
        switch ( response.getResponseCode() )
        {
            case 204: // Invite has been re-sent
                Log.d( TAG, "Invite has been resent" );
                // 204 carries no body, so success is judged from the status code alone.
                apiResponse = new BasicApiResponse<Boolean>( true, response.getGMTServerTime() );
                break;
            default:
                // The base handler runs for its side effects, and its returned response is
                // discarded in favour of a false result that wraps the raw response.
                super.handleAllOtherResponses( context, response );
                apiResponse = new BasicApiResponse.UnexpectedResponse<Boolean>( false, response );
                break;
        }
        return apiResponse;
    }
}
