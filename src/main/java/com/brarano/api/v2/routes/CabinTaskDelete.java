/*
 * Deletes one task by appending its id to the task-delete route prefix. performValidation rejects
 * a null or empty id. The reply is reduced to a Boolean by status code: 204 and 404 both mean
 * true. Anything else is passed to the superclass handler and reported as an UnexpectedResponse
 * carrying false.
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

import java.net.HttpURLConnection;

public class CabinTaskDelete extends BaseCabinApiAction<Boolean> implements CabinRoutes.TaskDelete {
    /**
     * Server id of the task to delete, used as the final part of the request URI.
     */
    protected String mTaskId;

    private static final String TAG = CabinTaskDelete.class.getSimpleName();

    /**
     * Creates an action to delete a task
     *
     * @param context The context to use
     * @param taskId The reminder id to delete
     */
    public CabinTaskDelete(Context context, String taskId) {
        super(context);

        mTaskId = taskId;
    }

    @Override
    protected String getUri() {
        // The id is concatenated as is: no separator or encoding is added here, so an id "abc"
        // gives URI_PREFIX followed directly by abc.
        return URI_PREFIX + mTaskId;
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
        if (!TextUtils.isEmpty(mTaskId)) {
            return null;
        }

        Log.w(TAG, "No task was provided, therefore could not delete.");
        return new BasicApiResponse.ValidationFailedResponse<>("No task ID provided");
    }

    @Override
    protected BasicApiResponse<Boolean> handleOkResponse(Context context, ServerResponse response) {
        // returns an empty response
        return handleAllOtherResponses(context, response);
    }

    @Override
    protected BasicApiResponse<Boolean> handleAllOtherResponses(Context context,
            ServerResponse response) {
        BasicApiResponse<Boolean> result;
        switch (response.getResponseCode()) {
            case HttpURLConnection.HTTP_NO_CONTENT:
                Log.d(TAG, "Task has been deleted");
                result = new BasicApiResponse<>(true, response.getGMTServerTime());
                break;
            // A 404 is treated as success, so deleting a task that no longer exists on the server
            // still reports true.
            case HttpURLConnection.HTTP_NOT_FOUND:
                Log.d(TAG, "Task could not be deleted as it was not found.");
                result = new BasicApiResponse<>(true, response.getGMTServerTime());
                break;
            default:
                super.handleAllOtherResponses(context, response);
                result = new BasicApiResponse.UnexpectedResponse<>(false, response);
                break;
        }
        return result;
    }
}
