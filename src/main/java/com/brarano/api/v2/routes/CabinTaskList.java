/*
 * Fetches tasks from the task-list route, passing updatedAfter to BaseCabinContentApiAction. Each
 * element of the response array becomes a CabinReminderImpl. The response's paging flag is copied
 * onto the result, so callers can tell whether more pages remain. CabinTaskListMine reuses this
 * parsing with another route.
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
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.api.v2.model.impl.CabinReminderImpl;

import java.util.ArrayList;
import java.util.List;

public class CabinTaskList extends BaseCabinContentApiAction<List<CabinReminder>> implements CabinRoutes.TaskList {
    private static final String TAG = CabinTaskList.class.getSimpleName();

    public CabinTaskList(final Context context, final long updatedAfter) {
        super(context, updatedAfter);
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
    protected void populateRequestParameters() {
        super.populateRequestParameters();
    }

    @Override
    protected BasicApiResponse<List<CabinReminder>> handleOkResponse(Context context, ServerResponse response) {
        List<CabinReminder> result = new ArrayList<>();

        // An empty array is reported as an UnexpectedResponse, not as an empty list, so a fetch
        // that finds no reminders produces a failure result.
        if ((response == null) || response.getResponseArray().isEmpty()) {
            Log.w(TAG, "No reminders returned.");
            return new BasicApiResponse.UnexpectedResponse<>(response);
        } else {
            List<ServerObject> reminders = response.getResponseArray();
            for (ServerObject serverReminder : reminders) {
                CabinReminder reminder =
                        new CabinReminderImpl(serverReminder.getOriginalObject());
                result.add(reminder);
            }
            Log.d(TAG, "Parsed " + result.size() + " reminders");
            // The result keeps the server time together with the response's hasMorePages flag, and
            // the reminders stay in server order.
            return new BasicApiResponse<>(result, response.getGMTServerTime()).setHasMore(
                    response.hasMorePages());
        }
    }
}
