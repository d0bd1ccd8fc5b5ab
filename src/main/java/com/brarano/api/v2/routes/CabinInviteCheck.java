/*
 * Asks the server whether an invitee's email can be invited, using the fixed URI and action from
 * CabinRoutes.InviteCheck. The constructor stores the invitee; performValidation turns away a
 * missing invitee or empty email; populateRequestParameters sends only the email; and
 * handleOkResponse turns the returned object into an InviteCheckStatus. Unauthorized handling is
 * the base class's, and losing the network gives a response whose status is null.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.model.Invitee;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.InviteCheckStatus;

public class CabinInviteCheck extends BaseCabinApiAction<InviteCheckStatus> implements CabinRoutes.InviteCheck
{
    private static final String TAG = CabinInviteCheck.class.getSimpleName();
    protected String mGroupId;
    protected Invitee mInvitee;

    public CabinInviteCheck( Context context, String groupId, Invitee invitee )
    {
        super( context );
        mGroupId = groupId;
        mInvitee = invitee;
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
    protected BasicApiResponse.ValidationFailedResponse<InviteCheckStatus> performValidation()
    {
        // Stays null when an invitee with a non-empty email is present. Otherwise it becomes a
        // failed response that still carries a status, InviteCheckStatus(false), so callers get a
        // negative answer rather than only an error.
        BasicApiResponse.ValidationFailedResponse failedValidationResponse = null;
        if ( mInvitee == null || TextUtils.isEmpty( mInvitee.getEmail() ) )
        {
            Log.w( TAG, "No email was provided, therefore could not check invite." );
            failedValidationResponse = new BasicApiResponse.ValidationFailedResponse<InviteCheckStatus>( new InviteCheckStatus( false ) );
        }
        return failedValidationResponse;
    }

    @Override
    protected void populateRequestParameters()
    {
        // mInvitee is dereferenced here with no null check; the only guard against a null invitee
        // in this class is performValidation.
        mRequestParameters.put( "email", mInvitee.getEmail() );
    }

    @Override
    protected BasicApiResponse<InviteCheckStatus> handleOkResponse( Context context, ServerResponse response )
    {
        BasicApiResponse<InviteCheckStatus> apiResponse;
        ServerObject checkResult = response.getResponseObject();
        // An OK status with no body object becomes an ErrorResponse wrapping the raw response, not
        // a negative status.
        if ( checkResult == null )
        {
            Log.w( TAG, "No invite check result was returned." );
            apiResponse = new BasicApiResponse.ErrorResponse<InviteCheckStatus>( response );
        }
        else
        {
            // The status is built from the whole returned object and stamped with the server's GMT
            // time from the response.
            apiResponse = new BasicApiResponse<InviteCheckStatus>( new InviteCheckStatus( checkResult ), response.getGMTServerTime() );
        }
        return apiResponse;
    }

    @Override
    protected BasicApiResponse<InviteCheckStatus> handleUnauthorizedResponse( Context context, ServerResponse response )
    {
        return super.handleUnauthorizedResponse( context, response );
    }

    @Override
    protected BasicApiResponse.NoNetworkResponse<InviteCheckStatus> onNetworkUnavailable( Context context )
    {
        super.onNetworkUnavailable( context );
        // Unlike the validation failure, no status can be formed here, so the payload passed is
        // null.
        return new BasicApiResponse.NoNetworkResponse<InviteCheckStatus>( null );
    }
}
