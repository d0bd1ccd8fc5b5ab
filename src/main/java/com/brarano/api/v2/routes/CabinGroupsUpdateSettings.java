/*
 * Sends a user's per-group sharing flags for location and reminders, then checks them against what
 * the server echoes back. The URI is the data's group id plus "/settings", and both flags are sent
 * as "true" or "false". handleOkResponse parses the echoed object into a UserGroupDataImpl under
 * the same group id. It returns true only when both echoed flags equal the ones sent. A missing
 * body or any mismatch gives an ErrorResponse.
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
import com.brarano.api.v2.model.impl.UserGroupDataImpl;

public class CabinGroupsUpdateSettings extends BaseCabinApiAction<Boolean>
        implements CabinRoutes.GroupUpdateSettings
{
    private static final String TAG = CabinGroupsUpdateSettings.class.getSimpleName();

    /**
     * Source of the group id and both flags; it must be non-null to pass validation.
     */
    protected UserGroupData mData;

    public CabinGroupsUpdateSettings(Context context, UserGroupData data) {
        super(context);

        mData = data;
    }

    @Override
    protected String getUri() {
        return GROUP_URI_PREFIX + mData.getGroupId() + "/settings";
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return ACTION;
    }

    @Override
    protected void resetState() {

    }

    @Override
    protected BasicApiResponse.ValidationFailedResponse<Boolean> performValidation() {
        BasicApiResponse.ValidationFailedResponse<Boolean> response = null;

        if (mData == null) {
            Log.w(TAG, "No user group data was provided, therefore could not update settings");
            response = new BasicApiResponse.ValidationFailedResponse<>("No user group data was provided");
        }

        return response;
    }

    @Override
    protected void populateRequestParameters() {
        // String.valueOf turns each boolean into "true" or "false".
        mRequestParameters.put("isSharingLocation", String.valueOf(mData.isSharingLocation()));
        mRequestParameters.put("isSharingReminders", String.valueOf(mData.isSharingReminders()));
    }

    @Override
    protected BasicApiResponse<Boolean> handleOkResponse(Context context, ServerResponse response) {
        BasicApiResponse<Boolean> apiResponse = null;

        // grab server object
        ServerObject echoedUserData = response.getResponseObject();

        if(echoedUserData == null){
            Log.d(TAG, "No server object returned in response");
            apiResponse = new BasicApiResponse.ErrorResponse<>(response);
        }else{
            // The echo is parsed with the group id that was sent, so only the two flags are
            // compared below.
            UserGroupData parsedEcho = new UserGroupDataImpl(mData.getGroupId(), echoedUserData.getOriginalObject());
            if (parsedEcho != null
                    && parsedEcho.isSharingLocation() == mData.isSharingLocation()
                    && parsedEcho.isSharingReminders() == mData.isSharingReminders()) {
                apiResponse = new BasicApiResponse<>(true, response.getGMTServerTime());
            } else {
                // For example, sending location true and getting false in the echo lands here,
                // even though the request itself succeeded.
                Log.w(TAG, "Echoed response did not have proper values.");
                apiResponse = new BasicApiResponse.ErrorResponse<>(response);
            }
        }

        return apiResponse;
    }
}
