/*
 * Turns a time or location trigger for a task into an alert. The intent's data URI names the task
 * row, which is looked up with the current user as assignee and used only while it is neither
 * completed nor deleted. A location trigger alerts only on entry and honours a ResetLocation flag
 * that suppresses the alert until the user leaves again. The resulting AlertActivity intent is
 * both started and posted as a notification when the NotifyPopup preference is on, and neither
 * when it is off. The cursor is closed on every path, including the early returns.
 */
package com.brarano.cabin.tasks;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.utils.NotificationUtils;
import com.brarano.utils.CursorUtils;

public class ShowAlertService extends IntentService {

    public static final String TAG = ShowAlertService.class.getSimpleName();

    /**
     * IntentService needs a name for its worker thread; the class tag is used.
     */
    public ShowAlertService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent: " + intent.getAction());


        // Without a signed-in user or a data URI, nothing is queried and no alert is shown.
        CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(this);
        if (intent.getData() != null && currentUser != null) {
            Cursor cursor = null;
            try {
                // The last path segment of the data URI is the row _id; because assignedTo must
                // match the current user, a task assigned to someone else finds no row.
                cursor = getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI, null,
                        "_id = ? AND assignedTo = ?", new String[] {intent.getData().getLastPathSegment(), currentUser.getId()}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // A completedDate of 0, the default passed here, means the task is not
                    // completed.
                    long completeDate = CursorUtils.safeGetLong(cursor, "completedDate", 0L);
                    boolean isDeleted = CursorUtils.safeGetIntBackedBoolean(cursor, "isDeleted", false);
                    if(completeDate == 0 && isDeleted == false) {
                        // The presence of the entering extra, whatever its value, selects the
                        // location path; its absence means a time alert.
                        boolean isLocation = intent.hasExtra("entering");
                        boolean shouldReset = CursorUtils.safeGetIntBackedBoolean(cursor, "ResetLocation", false);
                        String uri = intent.getData().toString();
                        String taskId = CursorUtils.safeGetString(cursor, "id");
                        Intent alertIntent = new Intent(this, AlertActivity.class);
                        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        alertIntent.putExtra("ExtraAlertText", CursorUtils.safeGetString(cursor, "textContent"));
                        alertIntent.putExtra("ExtraTaskId", taskId);
                        alertIntent.putExtra("ExtraAlertUri", uri);
                        if(isLocation) {
                            boolean entering = intent.getBooleanExtra("entering", true);
                            // With a reset pending, no alert is shown in either direction; leaving
                            // clears the flag, so the next entry alerts normally.
                            if(shouldReset) {
                                if (entering == false) { // we're leaving so return but reset the alert
                                    ContentValues values = new ContentValues(1);
                                    values.put("ResetLocation", 0);
                                    // The reset matches on _id alone, not on assignee.
                                    getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, values, "_id = ?", new String[]{intent.getData().getLastPathSegment()});
                                    return;
                                }
                                // reset pending: no alert on entering either
                                return;
                            } else {
                                // if we're leaving don't show this alert
                                if(!entering) {
                                    return;
                                }
                            }
                            // Coordinates are passed on as the strings stored in the row.
                            String latitude = CursorUtils.safeGetString(cursor, "latitude");
                            String longitude = CursorUtils.safeGetString(cursor, "longitude");

                            alertIntent.putExtra("ExtraAlertType", AlertActivity.AlertType.LocationAlert);
                            alertIntent.putExtra("ExtraAlertLatitude", latitude);
                            alertIntent.putExtra("ExtraAlertLongitude", longitude);
                            alertIntent.putExtra("ExtraAlertEntering", entering);

                        } else {
                            alertIntent.putExtra("ExtraAlertType", AlertActivity.AlertType.TimeAlert);
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        // NotifyPopup defaults to true when it has never been set.
                        boolean alert = prefs.getBoolean("NotifyPopup", true);
                        // notification copies alert, so the popup activity and the notification
                        // are both issued or neither; with NotifyPopup off, the service only logs.
                        boolean notification = alert;
                        alertIntent.putExtra("ExtraShouldVibrate", !notification);


                        if (alert) {
                            startActivity(alertIntent);
                        }

                        if (notification) {
                            NotificationUtils.generateNotificationForAlert(this, alertIntent, taskId);
                        }

                        Log.d(TAG, "showing alert with complete date = " + completeDate);
                        Log.d(TAG, "Alert for " + uri + " with alert=" + alert + " and notification=" + notification);
                        // Returning here skips the no-alert log below; the finally block still
                        // closes the cursor.
                        return;
                    }
                    // Reached only for a task that is completed or deleted.
                    Log.d(TAG, "no alert with date = " + completeDate + " and isDeleted=" + isDeleted);
                } else {
                    Log.d(TAG, "could not find database entry");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Log.d(TAG, "no intent data");
        }
    }
}
