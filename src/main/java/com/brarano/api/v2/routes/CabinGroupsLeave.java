/*
 * Leaves a group by id and reports success as a Boolean. Validation only requires a non-empty
 * group id. HTTP 204 No Content is the only success code: the OK handler forwards to the catch-all
 * handler. That handler answers true with the server time on 204. For any other code it runs the
 * base handler and returns an UnexpectedResponse carrying false.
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

public class CabinGroupsLeave extends BaseCabinApiAction<Boolean>
        implements CabinRoutes.GroupLeave
{
    private static final String TAG = CabinGroupsLeave.class.getSimpleName();

    /**
     * Appended directly to URI_PREFIX to form the request URI.
     */
    protected String mGroupId;

    public CabinGroupsLeave(Context context, String groupId) {
        super(context);

        mGroupId = groupId;
    }

    @Override
    protected String getUri() {
        return URI_PREFIX + mGroupId;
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

        if (TextUtils.isEmpty(mGroupId)) {
            Log.w(TAG, "No group was provided, therefore could not leave group.");
            response = new BasicApiResponse.ValidationFailedResponse<Boolean>("No group provided");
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
            // A 204 has no body, so the status code alone makes the result true.
            case HttpStatus.SC_NO_CONTENT:
            {
                Log.d(TAG, "Group has been left/deleted");
                apiResponse = new BasicApiResponse<>(true, response.getGMTServerTime());
                break;
            }

            default:
            {
                // The base result is discarded, so the caller sees false for every non-204 code.
                super.handleAllOtherResponses(context, response);
                apiResponse = new BasicApiResponse.UnexpectedResponse<>(false, response);
            }
        }

        return apiResponse;
    }
}
