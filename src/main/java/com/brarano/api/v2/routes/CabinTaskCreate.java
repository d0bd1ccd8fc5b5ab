/*
 * Creates a task by reusing CabinTaskEdit. The reminder is stored through the parent constructor,
 * and the parent's null check and setReminderParameters still apply. Unlike an edit, the route
 * carries no id suffix and the id check is switched off. The reply is accepted only with status
 * 201 and a response object, which is parsed into a CabinReminderImpl.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.api.v2.model.impl.CabinReminderImpl;

import java.net.HttpURLConnection;

public class CabinTaskCreate extends CabinTaskEdit implements CabinRoutes.TaskCreate {
    private static final String TAG = CabinTaskCreate.class.getSimpleName();
    protected CabinReminder mReminder;

    /**
     * Creates an action to create a reminder
     *
     * @param context The context to use
     * @param reminder The reminder to create
     */
    public CabinTaskCreate(Context context,
            CabinReminder reminder) {
        super(context, reminder);
    }

    @Override
    protected String getUri() {
        // Unlike the parent's getUri, no reminder id is appended, so building the URI does not
        // read the reminder's id at all.
        return CabinRoutes.TaskCreate.URI;
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return CabinRoutes.TaskCreate.ACTION;
    }

    @Override
    protected BasicApiResponse.ValidationFailedResponse<CabinReminder> performEditValidation() {
        // No validation is performed on creation
        return null;
    }

    @Override
    protected void populateRequestParameters() {
        super.populateRequestParameters();
    }

    @Override
    protected BasicApiResponse<CabinReminder> handleOkResponse(Context context, ServerResponse response) {
        return handleAllOtherResponses(context, response);
    }

    @Override
    protected BasicApiResponse<CabinReminder> handleAllOtherResponses(Context context,
            ServerResponse response) {
        BasicApiResponse<CabinReminder> result;
        switch (response.getResponseCode()) {
            // Only 201 counts as success, and a 201 without a response object becomes an
            // ErrorResponse. Any other code, 200 included, reaches the superclass handler and
            // yields an UnexpectedResponse.
            case HttpURLConnection.HTTP_CREATED:
                // We should have a server object that contains the created version of the
                // reminder.
                ServerObject echoedReminder = response.getResponseObject();

                if (echoedReminder == null) {
                    Log.d(TAG, "No server object returned in response");
                    result = new BasicApiResponse.ErrorResponse<>(response);
                } else {
                    CabinReminder updatedReminder = new CabinReminderImpl(echoedReminder.getOriginalObject());
                    result = new BasicApiResponse<>(updatedReminder, response.getGMTServerTime());
                }
                break;
            default:
                super.handleAllOtherResponses(context, response);
                result = new BasicApiResponse.UnexpectedResponse<>(response);
                break;
        }
        return result;
    }
}
