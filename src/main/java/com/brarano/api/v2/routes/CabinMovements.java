/*
 * Fetches movement records updated after a given time, passing that value to the content base
 * class, and turns each returned object into CabinMovementData. A successful reply with an empty
 * array is reported as an UnexpectedResponse rather than an empty list. A non-empty reply also
 * carries the server's flag for whether more pages remain.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinContentApiAction;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.CabinMovementData;

import java.util.ArrayList;
import java.util.List;

public class CabinMovements extends BaseCabinContentApiAction<List<CabinMovementData>> implements CabinRoutes.Movements
{
    private static final String TAG = CabinMovements.class.getSimpleName();

    public CabinMovements( Context context, long updatedAfter )
    {
        super( context, updatedAfter );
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
    protected BasicApiResponse<List<CabinMovementData>> handleOkResponse( Context context, ServerResponse response )
    {
        BasicApiResponse<List<CabinMovementData>> apiResponse;
        List<CabinMovementData> result = new ArrayList<CabinMovementData>();

        // An empty array is treated as unexpected here, unlike CabinInviteList, which returns an
        // empty success.
        if ( response == null || response.getResponseArray().isEmpty() )
        {
            Log.w( TAG, "No movements returned." );
            apiResponse = new BasicApiResponse.UnexpectedResponse<List<CabinMovementData>>( response );
        }
        else
        {
            List<ServerObject> movements = response.getResponseArray();
            for ( ServerObject serverData : movements )
            {
                // One entry per array element, in order, each built from the raw object behind the
                // ServerObject.
                CabinMovementData data = new CabinMovementData( serverData.getOriginalObject() );
                result.add( data );
            }
            Log.d( TAG, "Parsed " + result.size() + " movements" );
            // The page flag is copied from the server response onto the result, so callers can
            // tell whether more pages remain.
            apiResponse = new BasicApiResponse<List<CabinMovementData>>( result, response.getGMTServerTime() )
                    .setHasMore( response.hasMorePages() );
        }
        return apiResponse;
    }
}
