/*
 * Sends a group's current name and type to a URI built from the group's id, and returns the group
 * the server sends back. Validation requires a group with a non-empty id. Success is handled in
 * handleOkResponse: a response body becomes a fresh CabinGroupImpl, and a missing body becomes an
 * ErrorResponse.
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

public class CabinGroupsEdit extends BaseCabinApiAction<CabinGroup>
        implements CabinRoutes.GroupEdit
{
    private static final String TAG = CabinGroupsEdit.class.getSimpleName();

    /**
     * Supplies the id for the URI as well as the name and type sent, so the edited values come
     * entirely from this object.
     */
    protected CabinGroup mGroup;

    public CabinGroupsEdit(Context context, CabinGroup group) {
        super(context);

        mGroup = group;
    }

    /**
     * The URI is URI_PREFIX followed by the group id; e.g. id "g7" gives URI_PREFIX + "g7".
     */
    @Override
    protected String getUri() {
        return URI_PREFIX + mGroup.getId();
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return ACTION;
    }

    @Override
    protected void resetState() {

    }

    @Override
    protected BasicApiResponse.ValidationFailedResponse<CabinGroup> performValidation() {
        BasicApiResponse.ValidationFailedResponse<CabinGroup> response = null;

        if (mGroup == null|| TextUtils.isEmpty(mGroup.getId())) {
            Log.w(TAG, "No group was provided, therefore could not create group.");
            response = new BasicApiResponse.ValidationFailedResponse<CabinGroup>("No group provided");
        }

        return response;
    }

    @Override
    protected void populateRequestParameters() {
        // The type is sent as the string form of its server id, so getType() must be non-null when
        // this runs.
        mRequestParameters.put("name", mGroup.getName());
        mRequestParameters.put("type", String.valueOf(mGroup.getType().getServerId()));
    }

    /**
     * Returns a new object parsed from the response rather than mGroup, so the caller receives the
     * server's version of the group.
     */
    @Override
    protected BasicApiResponse<CabinGroup> handleOkResponse(Context context, ServerResponse response) {
        BasicApiResponse<CabinGroup> apiResponse = null;

        // grab server object
        ServerObject groupContent = response.getResponseObject();

        if(groupContent == null){
            Log.d (TAG, "No server object returned in response");
            apiResponse = new BasicApiResponse.ErrorResponse<>(response);
        }else{
            CabinGroup group = new CabinGroupImpl(groupContent);
            apiResponse = new BasicApiResponse<>(group, response.getGMTServerTime());
        }

        return apiResponse;
    }
}
