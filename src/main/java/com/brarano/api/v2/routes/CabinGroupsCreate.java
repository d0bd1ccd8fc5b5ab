/*
 * Creates a group on the server from a name, an optional media descriptor and an optional group
 * type id. The name is validated first. The request always carries the name, adds the type only
 * when it is positive, and adds the profile photo only when the descriptor is non-empty. Success
 * is recognised only as HTTP 201 Created: the OK handler forwards to the catch-all handler, which
 * turns a 201 body into a CabinGroupImpl and maps every other code to an UnexpectedResponse.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.impl.CabinGroupImpl;

import org.apache.http.HttpStatus;

public class CabinGroupsCreate extends BaseCabinApiAction<CabinGroup>
        implements CabinRoutes.GroupCreate
{
    private static final String TAG = CabinGroupsCreate.class.getSimpleName();

    /**
     * Required; a null or empty name fails validation and nothing is sent.
     */
    protected String mGroupName;
    /**
     * Sent as the group's profile photo when not empty.
     */
    protected String mGroupMediaDescriptor;
    /**
     * Server id of the group type; zero or a negative value means no type parameter is sent.
     */
    protected int mGroupTypeServerId;

    public CabinGroupsCreate(Context context, String groupName, String groupMediaDescriptor, int groupTypeServerId) {
        super(context);

        mGroupName = groupName;
        mGroupMediaDescriptor = groupMediaDescriptor;
        mGroupTypeServerId = groupTypeServerId;
    }

    @Override
    protected String getUri() {
        return URI;
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return ACTION;
    }

    @Override
    protected void resetState() {

    }

    /**
     * Returns null when a name is set, otherwise a ValidationFailedResponse; e.g. a name of ""
     * yields the "No group name provided" failure.
     */
    @Override
    protected BasicApiResponse.ValidationFailedResponse<CabinGroup> performValidation() {
        BasicApiResponse.ValidationFailedResponse<CabinGroup> response = null;

        if (TextUtils.isEmpty(mGroupName)) {
            Log.w(TAG, "No group name was provided, therefore could not create group.");
            response = new BasicApiResponse.ValidationFailedResponse<CabinGroup>("No group name provided");
        }

        return response;
    }

    @Override
    protected void populateRequestParameters() {
        mRequestParameters.put("name", mGroupName);
        // Only positive ids are sent, so passing 0 leaves the type out of the request; e.g. 3 is
        // sent as "3".
        if (mGroupTypeServerId > 0) {
            mRequestParameters.put("type", String.valueOf(mGroupTypeServerId));
        }
        if (!TextUtils.isEmpty(mGroupMediaDescriptor)) {
            mRequestParameters.put(GROUP_PROFILE_PHOTO, mGroupMediaDescriptor);
        }
    }

    @Override
    protected BasicApiResponse<CabinGroup> handleOkResponse(Context context, ServerResponse response) {
        // OK is not valid, paths through 201
        return handleAllOtherResponses(context, response);
    }

    @Override
    protected BasicApiResponse<CabinGroup> handleAllOtherResponses(Context context, ServerResponse response) {
        BasicApiResponse<CabinGroup> apiResponse = null;

        // A 201 with a body becomes the new group stamped with the server's GMT time, while a 201
        // without a body becomes an ErrorResponse.
        switch (response.getResponseCode()) {
            case HttpStatus.SC_CREATED:
            {
                // grab server object
                ServerObject groupContent = response.getResponseObject();

                if(groupContent == null){
                    Log.d (TAG, "No server object returned in response");
                    apiResponse = new BasicApiResponse.ErrorResponse<>(response);
                }else{
                    CabinGroup group = new CabinGroupImpl(groupContent);
                    apiResponse = new BasicApiResponse<>(group, response.getGMTServerTime());
                }
                break;
            }

            default:
            {
                // The base handler runs, but its return value is discarded in favour of an
                // UnexpectedResponse.
                super.handleAllOtherResponses(context, response);
                apiResponse = new BasicApiResponse.UnexpectedResponse<>(response);
            }
        }

        return apiResponse;
    }
}
