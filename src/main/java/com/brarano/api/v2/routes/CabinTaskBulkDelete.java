/*
 * Deletes several tasks in one request. The ids of the given reminders are joined into a JSON
 * array string and sent as the "_ids" parameter to the task-delete route prefix, with no single id
 * appended. performValidation rejects a null or empty list before any parameters are built. The
 * reply body is never parsed: the result is a Boolean chosen by status code alone.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.CabinReminder;

import java.net.HttpURLConnection;
import java.util.List;

public class CabinTaskBulkDelete extends BaseCabinApiAction<Boolean> implements CabinRoutes.TaskDelete {
    /**
     * Reminders whose ids are sent. Only getId is read from each, and the list must be non-empty
     * for a request to be built.
     */
    protected List<CabinReminder> mReminders;

    private static final String TAG = CabinTaskBulkDelete.class.getSimpleName();

    /**
     * Create a task bulk delete command
     *
     * @param context The context to use
     * @param reminders The reminders to delete. Must have an id
     */
    public CabinTaskBulkDelete(Context context, List<CabinReminder> reminders) {
        super(context);

        mReminders = reminders;
    }

    @Override
    protected String getUri() {
        return URI_PREFIX;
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
        // A null return means validation passed; a non-null ValidationFailedResponse carries the
        // reason the request is refused.
        if ((mReminders != null) && !mReminders.isEmpty()) {
            return null;
        }

        Log.w(TAG, "No reminders were provided, therefore could not perform operation");
        return new BasicApiResponse.ValidationFailedResponse<>("No reminders were provided");
    }

    @Override
    protected void populateRequestParameters() {
        // Creates a JSON array of ids to be used as a parameter
        StringBuffer bulkIds = new StringBuffer("[");
        for (CabinReminder reminder : mReminders) {
            // Before the first id the buffer holds only "[", so its length of 1 skips the comma.
            // For ids a1 and b2 the parameter becomes ["a1","b2"].
            if (bulkIds.length() > 1) {
                bulkIds.append(",");
            }
            bulkIds.append("\"" + reminder.getId() + "\"");
        }
        bulkIds.append("]");

        mRequestParameters.put("_ids", bulkIds.toString());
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
        // Both the OK path and every other reply end here. Status 204 and 404 both yield true, so
        // a task that is already gone counts as deleted. Any other code is first passed to the
        // superclass handler and then yields an UnexpectedResponse carrying false.
        switch (response.getResponseCode()) {
            case HttpURLConnection.HTTP_NO_CONTENT:
                Log.d(TAG, "Tasks has been deleted");
                result = new BasicApiResponse<>(true, response.getGMTServerTime());
                break;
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
