/*
 * Cancels an invite by id and reports success as a Boolean. The id must be non-empty and is
 * appended to URI_PREFIX. Only 204 No Content counts as success: the OK handler forwards to the
 * catch-all handler. That handler answers true with the server time on 204. For any other code it
 * runs the base handler and returns an UnexpectedResponse carrying false.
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

public class CabinInviteCancel extends BaseCabinApiAction<Boolean>
        implements CabinRoutes.InviteCancel
{
    private static final String TAG = CabinInviteCancel.class.getSimpleName();

    /**
     * Required; a null or empty id fails validation and nothing is sent.
     */
    protected String mInviteId;

    public CabinInviteCancel(Context context, String inviteId) {
        super(context);

        mInviteId = inviteId;
    }

    @Override
    protected String getUri() {
        return URI_PREFIX + mInviteId;
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return ACTION;
    }

    @Override
    protected BasicApiResponse.ValidationFailedResponse<Boolean> performValidation() {
        BasicApiResponse.ValidationFailedResponse<Boolean> response = null;

        if (TextUtils.isEmpty(mInviteId)) {
            Log.w(TAG, "No invite id was provided, therefore could not cancel invite.");
            response = new BasicApiResponse.ValidationFailedResponse<>("No invite id provided");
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
            case HttpStatus.SC_NO_CONTENT:
            {
                Log.d(TAG, "Invite has been cancelled");
                // No body is read; the status code alone decides the result.
                apiResponse = new BasicApiResponse<>(true, response.getGMTServerTime());
                break;
            }

            default:
            {
                // The base result is discarded, so the caller gets false instead of the base
                // handler's response.
                super.handleAllOtherResponses(context, response);
                apiResponse = new BasicApiResponse.UnexpectedResponse<>(false, response);
            }
        }

        return apiResponse;
    }
}
