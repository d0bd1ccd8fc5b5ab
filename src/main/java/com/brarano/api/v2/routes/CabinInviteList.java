/*
 * Fetches the pending invites and turns each returned object into invited-user group data.
 * handleOkResponse reads the response array and passes it to parseInvitesFromArray. That method is
 * public and static, so other code can reuse the same conversion on an array it already holds. An
 * absent or empty array gives a response with no data rather than an error.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.InvitedUserGroupDataImpl;

import java.util.ArrayList;
import java.util.List;

public class CabinInviteList extends BaseCabinApiAction<ArrayList<UserGroupData>> implements CabinRoutes.InviteList
{
    private static final String TAG = CabinInviteList.class.getSimpleName();

    public CabinInviteList( Context context )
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
    protected BasicApiResponse<ArrayList<UserGroupData>> handleOkResponse( Context context, ServerResponse response )
    {
        BasicApiResponse<ArrayList<UserGroupData>> apiResponse;
        ArrayList<UserGroupData> result = new ArrayList<UserGroupData>();

        List<ServerObject> serverInvites = response.getResponseArray();
        if ( serverInvites == null || serverInvites.isEmpty() )
        {
            Log.w( TAG, "Server response did not contain any invites" );
            // Built with the no-argument constructor, unlike the success path, which supplies both
            // the list and the server time.
            apiResponse = new BasicApiResponse<ArrayList<UserGroupData>>();
        }
        else
        {
            result.addAll( parseInvitesFromArray( serverInvites ) );
            apiResponse = new BasicApiResponse<ArrayList<UserGroupData>>( result, response.getGMTServerTime() );
        }
        return apiResponse;
    }

    /**
     * Returns a new list with one entry per element, in input order. Null or empty input gives an
     * empty list, never null; three server objects give three entries.
     */
    public static ArrayList<UserGroupData> parseInvitesFromArray( List<ServerObject> serverInvites )
    {
        ArrayList<UserGroupData> invites = new ArrayList<UserGroupData>();
        if ( serverInvites != null && !serverInvites.isEmpty() )
        {
            for ( ServerObject serverInvite : serverInvites )
            {
                // Each element is dereferenced directly, so every entry in the list must be
                // non-null.
                UserGroupData invite = new InvitedUserGroupDataImpl( serverInvite.getOriginalObject() );
                invites.add( invite );
            }
        }
        return invites;
    }
}
