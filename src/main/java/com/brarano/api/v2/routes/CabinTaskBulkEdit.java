/*
 * Applies one set of field values to many existing tasks in a single request. The ids of all
 * reminders go into an "_ids" JSON array, and the other parameters are copied from the first
 * reminder through CabinTaskEdit.setReminderParameters. Validation first rejects a null or empty
 * list, then any reminder whose id is empty or starts with "tempTask". On success the response
 * array is turned into CabinReminderImpl objects, one per returned element.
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
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.api.v2.model.impl.CabinReminderImpl;

import java.util.ArrayList;
import java.util.List;

public class CabinTaskBulkEdit extends BaseCabinApiAction<List<CabinReminder>> implements CabinRoutes.TaskEdit {
    protected List<CabinReminder> mReminders;

    private static final String TAG = CabinTaskBulkEdit.class.getSimpleName();

    /**
     * Creates an action to edit a reminder
     *
     * @param context The context to use
     * @param reminders The reminders to edit. Must have an id
     */
    public CabinTaskBulkEdit(Context context,
            List<CabinReminder> reminders) {
        super(context);

        mReminders = reminders;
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

    @Override
    protected BasicApiResponse.ValidationFailedResponse<List<CabinReminder>> performValidation() {
        if ((mReminders != null) && !mReminders.isEmpty()) {
            // A non-empty list must still pass the per-reminder id check, whose null return means
            // every id is acceptable.
            return performEditValidation();
        }

        Log.w(TAG, "No reminders were provided, therefore could not perform operation");
        return new BasicApiResponse.ValidationFailedResponse<>("No reminders were provided");
    }

    protected BasicApiResponse.ValidationFailedResponse<List<CabinReminder>> performEditValidation() {
        // The loop stops at the first failing reminder, so one bad id fails the whole batch and
        // later ids are not logged.
        for (CabinReminder reminder : mReminders) {
            if (TextUtils.isEmpty(reminder.getId()) || reminder.getId().startsWith("tempTask")) {
                Log.w(TAG, "Reminder could not be edited as it has not been created on the " +
                        "server yet:" + reminder.getId());
                return new BasicApiResponse.ValidationFailedResponse<>("Invalid reminder id");
            }
        }

        return null;
    }

    @Override
    protected void populateRequestParameters() {
        // Creates a JSON array of ids to be used as a parameter
        StringBuffer bulkIds = new StringBuffer("[");
        for (CabinReminder reminder : mReminders) {
            // Uses the same joining rule as the bulk delete: a length of 1 means only "[" is
            // present, so ids x and y become ["x","y"].
            if (bulkIds.length() > 1) {
                bulkIds.append(",");
            }
            bulkIds.append("\"" + reminder.getId() + "\"");
        }
        bulkIds.append("]");

        mRequestParameters.put("_ids", bulkIds.toString());

        // Just use the first reminder in our list as a template
        CabinReminder templateReminder = mReminders.get(0);

        // Due date and recurrence data are not sent in a bulk edit.
        CabinTaskEdit.setReminderParameters(mRequestParameters, templateReminder);
        // These removals must come after setReminderParameters, which may have put both keys from
        // the template. Doing them afterwards ensures neither due date nor recurrence is sent,
        // whatever the template holds.
        mRequestParameters.remove("recurrenceData");
        mRequestParameters.remove("dueDate");
    }

    @Override
    protected BasicApiResponse<List<CabinReminder>> handleOkResponse(Context context, ServerResponse response) {
        List<ServerObject> serverReminders = response.getResponseArray();
        BasicApiResponse<List<CabinReminder>> result;

        // We should have a server object that contains the updated version of the reminders.
        if ((serverReminders != null) && !serverReminders.isEmpty()) {
            List<CabinReminder> updatedReminders = new ArrayList<>();
            for (int i = 0; i < serverReminders.size(); i++) {
                CabinReminder updatedReminder = new CabinReminderImpl(serverReminders.get(i).getOriginalObject());
                updatedReminders.add(updatedReminder);
            }
            result = new BasicApiResponse<>(updatedReminders, response.getGMTServerTime());
        } else {
            Log.d(TAG, "No server object returned in response");
            result = new BasicApiResponse.ErrorResponse<>(response);
        }

        return result;
    }
}
