/*
 * Removes one user from a group and reports success as a Boolean. The request URI is
 * GROUP_URI_PREFIX, then the group id, "/users/" and the user id. Validation checks the group id
 * before the user id, so when both are empty only the group failure is reported. Only 204 No
 * Content counts as success: the OK handler forwards to the catch-all handler, which maps any
 * other code to an UnexpectedResponse carrying false.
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

import org.apache.http.HttpStatus;

public class CabinGroupsRemoveUser extends BaseCabinApiAction<Boolean>
        implements CabinRoutes.GroupRemoveMember
{
    private static final String TAG = CabinGroupsRemoveUser.class.getSimpleName();

    protected String mGroupId;
    protected String mUserId;

    public CabinGroupsRemoveUser(Context context, String groupId, String userId) {
        super(context);

        mGroupId = groupId;
        mUserId = userId;
    }

    /**
     * For example, group "g1" and user "u2" give GROUP_URI_PREFIX + "g1/users/u2".
     */
    @Override
    protected String getUri() {
        return GROUP_URI_PREFIX + mGroupId + "/users/" + mUserId;
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return ACTION;
    }

    @Override
    protected BasicApiResponse.ValidationFailedResponse<Boolean> performValidation() {
        BasicApiResponse.ValidationFailedResponse<Boolean> response = null;

        if (TextUtils.isEmpty(mGroupId)) {
            Log.w(TAG, "No group id was provided, therefore could not remove member.");
            response = new BasicApiResponse.ValidationFailedResponse<>("No group provided");
        } else if (TextUtils.isEmpty(mUserId)) {
            Log.w(TAG, "No user id was provided, therefore could not remove member.");
            response = new BasicApiResponse.ValidationFailedResponse<>("No user provided");
        }

        return response;
    }

    @Override
    protected BasicApiResponse<Boolean> handleOkResponse(Context context, ServerResponse response) {
        // OK is not valid, paths through 204
        return handleAllOtherResponses(context, response);
    }

    @Override
    protected BasicApiResponse<Boolean> handleAllOtherResponses(Context context, ServerResponse response) {
        BasicApiResponse<Boolean> apiResponse = null;

        switch (response.getResponseCode()) {
            // A 204 has no body; the status code alone makes the result true.
            case HttpStatus.SC_NO_CONTENT:
            {
                Log.d(TAG, "User has been removed");
                apiResponse = new BasicApiResponse<>(true, response.getGMTServerTime());
                break;
            }

            default:
            {
                // The base handler runs, but its return value is ignored.
                super.handleAllOtherResponses(context, response);
                apiResponse = new BasicApiResponse.UnexpectedResponse<>(false, response);
            }
        }

        return apiResponse;
    }
}
