/*
 * Handles an alert intent whose data URI ends in a task's _id. It looks up that task for the
 * signed-in user and, if it is neither completed nor deleted, builds an AlertActivity intent as a
 * time or location alert. Depending on the "NotifyPopup" preference, it then starts the popup and
 * posts a notification. For location alerts with the ResetLocation flag set, leaving the area
 * clears the flag, and neither entering nor leaving alerts. Without the flag, only entering
 * alerts. The cursor is closed on every path.
 */
package com.lanrodex.circus.tasks;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanrodex.circus.AlertActivity;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.NotificationUtils;

public class ShowAlertService extends IntentService {
	public static final String TAG = ShowAlertService.class.getSimpleName();

	public ShowAlertService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.v(TAG, "onHandleIntent: " + intent.getAction());

		CircusUser user = CircusService.INSTANCE.getCurrentUser(this);
		Cursor c = null;
		
		// Without a data URI or a signed-in user there is nothing to query, so the method returns
		// before opening a cursor.
		if (intent.getData() == null || user == null) {
			Log.d(TAG, "no intent data");
			return;
		}
		
		try {
			// Requiring assignedTo to be the current user keeps another user's task from raising
			// an alert on this device.
			c = getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI, null, "_id = ? AND "
					+ "assignedTo = ?", 
					new String[] { intent.getData().getLastPathSegment(), 
					user.getId() }, null);
			
			if (c == null || !c.moveToFirst()) {
				Log.d(TAG, "could not find database entry");
			}
			else {
				// A completedDate of 0, which is also the default used when it is missing, means
				// the task is still open.
				long date = CursorUtils.safeGetLong(c, "completedDate", 0);
				boolean isDeleted = CursorUtils.safeGetIntBackedBoolean(c, "isDeleted", false);
				
				// show the alert if it is not completed and not deleted
				if (date == 0 && !isDeleted) {
					// The mere presence of the "entering" extra marks a location alert, whatever
					// its value.
					boolean isLocationAlert = intent.hasExtra("entering");
					boolean resetOnLocationChange = CursorUtils.safeGetIntBackedBoolean(c, "ResetLocation", false);
					String uri = intent.getData().toString();
					String taskId = CursorUtils.safeGetString(c, "id");
					
					Intent alertIntent = new Intent(this, AlertActivity.class);
					// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
					alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					alertIntent.putExtra("ExtraAlertText", CursorUtils.safeGetString(c, "textContent"));
					alertIntent.putExtra("ExtraTaskId", taskId);
					alertIntent.putExtra("ExtraAlertUri", uri);
									
					if(isLocationAlert) {
						boolean isEntering = intent.getBooleanExtra("entering", true);
						
						if (resetOnLocationChange){
							if (!isEntering){
								ContentValues values = new ContentValues(1);
								values.put("ResetLocation", 0);
								getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, values, "_id = ?",
										new String[] { intent.getData().getLastPathSegment() });
							}
							// With the reset flag set, an exit clears the flag and an entry does
							// nothing, so neither shows an alert.
							return;
						} else {
							if (!isEntering){
								return;
							}
							
							String latitude = CursorUtils.safeGetString(c, "latitude");
							String longitude = CursorUtils.safeGetString(c, "longitude");
							alertIntent.putExtra("ExtraAlertType", AlertActivity.AlertType.LocationAlert);
							alertIntent.putExtra("ExtraAlertLatitude", latitude);
							alertIntent.putExtra("ExtraAlertLongitude", longitude);
							alertIntent.putExtra("ExtraAlertEntering", isEntering);
						}
					}
					else {
						alertIntent.putExtra("ExtraAlertType", AlertActivity.AlertType.TimeAlert);
					}
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					boolean shouldAlert = prefs.getBoolean("NotifyPopup", true);
					// shouldNotify mirrors shouldAlert, so the popup and the notification are
					// shown together or not at all. The vibrate extra is false whenever the popup
					// starts.
					boolean shouldNotify = shouldAlert;
					
					alertIntent.putExtra("ExtraShouldVibrate", !shouldNotify);
					
					if (shouldAlert) {
						startActivity(alertIntent);
					}
					
					if (shouldNotify) {
						NotificationUtils.generateNotificationForAlert(this, alertIntent, taskId);
					}
												
					Log.d(TAG, "showing alert with complete date = " + date);
					Log.d(TAG, "Alert for " + uri + 
							" with alert=" + shouldAlert + " and notification=" + shouldNotify);
				}
				else {
					Log.d(TAG, "no alert with date = " + date + " and isDeleted=" + isDeleted);
				}
			}
		} 
		finally {
			// The finally block also covers the early returns in the location branch, so the
			// cursor is closed on every path.
			if (c != null) {
				c.close();
			}
		}
	}
}
