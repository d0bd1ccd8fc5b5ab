/*
 * Updates one existing task. The reminder's id is appended to the task-edit route, its fields are
 * written into the request parameters by setReminderParameters, and the server's echoed copy is
 * parsed back into a CabinReminderImpl. Validation is split into a null check and an overridable
 * id check, which CabinTaskCreate replaces. setReminderParameters is public and static, so the
 * bulk edit and create routes build the same parameter set from a reminder.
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
import com.brarano.utils.DateUtils;

import java.util.Hashtable;

public class CabinTaskEdit extends BaseCabinApiAction<CabinReminder> implements CabinRoutes.TaskEdit {
    protected CabinReminder mReminder;

    private static final String TAG = CabinTaskEdit.class.getSimpleName();

    /**
     * Creates an action to edit a reminder
     *
     * @param context The context to use
     * @param reminder The reminder to edit. Must have an id
     */
    public CabinTaskEdit(Context context,
            CabinReminder reminder) {
        super(context);

        mReminder = reminder;
    }

    @Override
    protected String getUri() {
        // Dereferences mReminder with no null check, so this is only meaningful once
        // performValidation has accepted the reminder.
        return URI + mReminder.getId();
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return ACTION;
    }

    @Override
    protected void resetState() {

    }

    @Override
    protected BasicApiResponse.ValidationFailedResponse<CabinReminder> performValidation() {
        if (mReminder == null) {
            Log.w(TAG, "No reminder was provided, therefore could not perform operation");
            return new BasicApiResponse.ValidationFailedResponse<>("No reminder was provided");
        }

        // Subclasses change only the id rule, by overriding performEditValidation. The null check
        // above always runs first, so the override can read mReminder.
        return performEditValidation();
    }

    protected BasicApiResponse.ValidationFailedResponse<CabinReminder> performEditValidation() {
        // An empty id, or one starting with "tempTask", is refused before any request parameters
        // are built.
        if (TextUtils.isEmpty(mReminder.getId()) || mReminder.getId().startsWith("tempTask")) {
            Log.w(TAG, "Reminder could not be edited as it has not been created on the server " +
                    "yet:" + mReminder.getId());
            return new BasicApiResponse.ValidationFailedResponse<>("Invalid reminder id");
        }

        return null;
    }

    @Override
    protected void populateRequestParameters() {
        setReminderParameters(mRequestParameters, mReminder);
    }

    @Override
    protected BasicApiResponse<CabinReminder> handleOkResponse(Context context, ServerResponse response) {
        // We should have a server object that contains the updated version of the reminder.
        ServerObject echoedReminder = response.getResponseObject();
        BasicApiResponse<CabinReminder> result;
        if (echoedReminder == null) {
            Log.d(TAG, "No server object returned in response");
            result = new BasicApiResponse.ErrorResponse<>(response);
        } else {
            CabinReminder updatedReminder = new CabinReminderImpl(echoedReminder.getOriginalObject());
            result = new BasicApiResponse<>(updatedReminder, response.getGMTServerTime());
        }

        return result;
    }

    /**
     * Sets the request parameters based on the reminder provided
     *
     * @param requestParameters The request parameters
     * @param reminder The reminder to read parameters from
     */
    public static void setReminderParameters(Hashtable<String, String> requestParameters,
            CabinReminder reminder) {

        // Optional fields are put only when present, so an unset value leaves its key out of the
        // request entirely. For example, an empty or null group id sends no gid.
        if (!TextUtils.isEmpty(reminder.getGroupId())) {
            requestParameters.put("gid", reminder.getGroupId());
        }

        // title, uid and assignedTo are always put. java.util.Hashtable rejects null values, so a
        // null text, author id or assignee makes put throw NullPointerException.
        requestParameters.put("title", reminder.getText());
        requestParameters.put("uid", reminder.getAuthorId());
        requestParameters.put("assignedTo", reminder.getAssignedTo());

        if (reminder.getMediaDescriptor() != null) {
            requestParameters.put(
                    "mediaUri", reminder.getMediaDescriptor().toString());
        }

        if (reminder.getType() != null) {
            requestParameters.put("mediaType", reminder.getType().toString());
        }

        if (reminder.getMetadata() != null) {
            requestParameters.put("additionalMetadata", reminder.getMetadata().asJsonString());
        }

        // A value of zero counts as unset for dueDate, the popup interval and completedAt, so 0 is
        // never sent for any of them.
        if (reminder.getDueDate() != 0) {
            requestParameters.put(
                    "dueDate", String.valueOf(reminder.getDueDate()));
        }

        if (reminder.getReminderPopupInterval() != 0) {
            requestParameters.put("reminderPopupInterval",
                    String.valueOf(reminder.getReminderPopupInterval()));
        }

        if (reminder.getRecurrenceData() != null) {
            requestParameters.put("recurrenceData",
                    reminder.getRecurrenceData().getAsJsonString());
        }

        if (reminder.getCompletedAt() != 0) {
            requestParameters.put("completedDate", String.valueOf(reminder.getCompletedAt()));
        }

        if (!TextUtils.isEmpty(reminder.getCompletedBy())) {
            requestParameters.put("completedBy", String.valueOf(reminder.getCompletedBy()));
        }

        // The location keys are sent only when both coordinates differ from NO_LOCATION_VALUE.
        // locationInfo is nested inside this check, so it is dropped whenever the coordinates are.
        if (reminder.getLatitude() != BaseRoutes.NO_LOCATION_VALUE.doubleValue() && reminder.getLongitude()
                != BaseRoutes.NO_LOCATION_VALUE.doubleValue()) {
            requestParameters.put("location.lat", String.valueOf(reminder.getLatitude()));
            requestParameters.put("location.lon", String.valueOf(reminder.getLongitude()));
            if (reminder.getLocationInfo() != null) {
                requestParameters.put("locationInfo",
                        reminder.getLocationInfo().getAsJSON().toString());
            }
        }

        // participants depends on a non-empty correlationId, so assignee data alone is never sent.
        if (!TextUtils.isEmpty(reminder.getCorrelationId())) {
            requestParameters.put("correlationId",
                    reminder.getCorrelationId());

            if (reminder.getAssigneeData() != null) {
                requestParameters.put("participants",
                        reminder.getAssigneeData().getAsJsonString());
            }
        }

        // isExpired is the inverse of visibility: a visible reminder sends "false" and a hidden
        // one sends "true".
        requestParameters.put("isExpired", reminder.isVisible()
                ? Boolean.FALSE.toString() : Boolean.TRUE.toString());

        // Timezone offset
        requestParameters.put("timezoneOffset", String.valueOf(DateUtils.getTimezoneOffset(System.currentTimeMillis())));
    }
}
