/*
 * Creates an invite for one person to join a group, posting to the group's invites path built from
 * the group ID. Validation checks the group ID before the invitee, and the request carries the
 * invitee's name and email. handleAllOtherResponses maps statuses: 201 gives the new invited-user
 * group data, 409 gives a UserAlreadyInvitedResponse marker, 422 gives an ErrorResponse, and
 * anything else goes to the base handling.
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
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.InvitedUserGroupDataImpl;

public class CabinInviteCreate extends BaseCabinApiAction<UserGroupData> implements CabinRoutes.InviteCreate
{
    private static final String TAG = CabinInviteCreate.class.getSimpleName();
    protected String mGroupId;
    protected Invitee mInvitee;

    public CabinInviteCreate( Context context, String groupId, Invitee invitee )
    {
        super( context );
        mGroupId = groupId;
        mInvitee = invitee;
    }

    @Override
    protected String getUri()
    {
        // The path is joined by plain concatenation: with group ID "g1" it becomes
        // GROUP_URI_PREFIX followed by "g1/invites". performValidation is what rejects a null or
        // empty ID.
        return GROUP_URI_PREFIX + mGroupId + "/invites";
    }

    @Override
    protected BaseRoutes.Action getAction()
    {
        return ACTION;
    }

    @Override
    protected BasicApiResponse.ValidationFailedResponse<UserGroupData> performValidation()
    {
        BasicApiResponse.ValidationFailedResponse failedValidationResponse = null;
        // Checks stop at the first failure, so a request missing both the group ID and the invitee
        // reports only "No group ID".
        if ( TextUtils.isEmpty( mGroupId ) )
        {
            Log.w( TAG, "No group provided.  Cannot send invite" );
            failedValidationResponse = new BasicApiResponse.ValidationFailedResponse<UserGroupData>( "No group ID" );
        }
        else if ( mInvitee == null || TextUtils.isEmpty( mInvitee.getEmail() ) )
        {
            Log.w( TAG, "No email was provided, therefore could not check invite." );
            failedValidationResponse = new BasicApiResponse.ValidationFailedResponse<UserGroupData>( "No invitee data" );
        }
        return failedValidationResponse;
    }

    @Override
    protected void populateRequestParameters()
    {
        // The invitee's getName value is sent under the "firstName" key; the name is never
        // validated, only the email.
        mRequestParameters.put( "firstName", mInvitee.getName() );
        mRequestParameters.put( "email", mInvitee.getEmail() );
    }

    @Override
    protected BasicApiResponse<UserGroupData> handleOkResponse( Context context, ServerResponse response )
    {
        return super.handleAllOtherResponses( context, response );
    }

    @Override
    protected BasicApiResponse<UserGroupData> handleAllOtherResponses( Context context, ServerResponse response )
    {
        BasicApiResponse<UserGroupData> apiResponse;
        switch ( response.getResponseCode() )
        {
            case 201: // Invite created
                // A 201 with no body object is reported as an error, not as a success with empty
                // data.
                ServerObject inviteResult = response.getResponseObject();
                if ( inviteResult == null )
                {
                    Log.w( TAG, "No invite result was returned." );
                    apiResponse = new BasicApiResponse.ErrorResponse<UserGroupData>( response );
                }
                else
                {
                    // Builds the group data from the raw object behind the ServerObject, the same
                    // conversion CabinInviteList applies to each list item.
                    apiResponse = new BasicApiResponse<UserGroupData>( new InvitedUserGroupDataImpl( inviteResult.getOriginalObject() ), response.getGMTServerTime() );
                }
                break;
            case 409: // User already invited
                Log.d( TAG, "Invite could not be sent as it already exists" );
                // A distinct subclass lets callers spot a duplicate invite with an instanceof
                // check. It is built with no data and no server time.
                apiResponse = new UserAlreadyInvitedResponse();
                break;
            case 422: // Invite not sent as it has failed validation
                Log.d( TAG, "Invite could not be sent as it failed validation" );
                // A server-side validation failure comes back as a plain ErrorResponse wrapping
                // the response.
                apiResponse = new BasicApiResponse.ErrorResponse<UserGroupData>( response );
                break;
            default:
                apiResponse = super.handleAllOtherResponses( context, response );
                break;
        }
        return apiResponse;
    }

    @Override
    protected BasicApiResponse.NoNetworkResponse<UserGroupData> onNetworkUnavailable( Context context )
    {
        super.onNetworkUnavailable( context );
        return new BasicApiResponse.NoNetworkResponse<UserGroupData>( null );
    }

    /**
     * Empty marker type: it adds nothing to BasicApiResponse and is used here only for the 409
     * case.
     */
    public static class UserAlreadyInvitedResponse extends BasicApiResponse<UserGroupData>
    {
    }

}
