/*
 * Applies a user's group sharing settings, passed as a UserGroupData extra, first to the local
 * UserGroupData table and then to the server, on the IntentService worker thread. It skips
 * everything when an identical row already exists. Otherwise it marks the updated row with isDirty
 * and the current time, and only calls the server when the local update touched at least one row.
 * A failed server call is only logged; the local change stays.
 */
package com.brarano.cabin.settings;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.routes.CabinGroupsUpdateSettings;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.utils.CursorUtils;

public class UpdateGroupSettingsService extends IntentService {
	private static final String TAG = UpdateGroupSettingsService.class
			.getSimpleName();

	public UpdateGroupSettingsService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && intent.hasExtra("ExtraUserGroupData")) {
			UserGroupData data = intent
					.getParcelableExtra("ExtraUserGroupData");

			// Locally update those values if necessary
			ContentValues updatedValues = new ContentValues();
			updatedValues.put("groupId", data.getGroupId());
			updatedValues.put("userId", data.getUserId());
			// Booleans are stored as 1 or 0 so that getAsString yields "1" or "0" for the
			// selection arguments below.
			updatedValues
					.put("isSharingLocation",
							data.isSharingLocation() ? 1 : 0);
			updatedValues.put("isSharingReminders",
					data.isSharingReminders() ? 1 : 0);
			updatedValues.put("updatedAt", System
					.currentTimeMillis());
			updatedValues.put("isDirty", 1);
			Cursor changedUserGroupData = null;
			try {
				changedUserGroupData = getContentResolver().query(
						CircusContentContract.UserGroupData.CONTENT_URI,
						new String[] { "_id" },
						"groupId = ? AND userId = ? AND isSharingLocation = ? AND isSharingReminders = ? ",
						new String[] {
								updatedValues
										.getAsString("groupId"),
								updatedValues
										.getAsString("userId"),
								updatedValues
										.getAsString("isSharingLocation"),
								updatedValues
										.getAsString("isSharingReminders") },
						"_id ASC LIMIT 1");
				// A matching row means the stored values already equal the new ones
				if (changedUserGroupData == null
						|| changedUserGroupData.getCount() > 0) {
					// A null cursor is treated the same as a match, so nothing is written.
					Log.d(TAG, "Values are unchanged, aborting update.");
					return;
				}
			} finally {
				CursorUtils.safeClose(changedUserGroupData);
			}

			int changed = getContentResolver().update(
					CircusContentContract.UserGroupData.CONTENT_URI,
					updatedValues,
					"groupId = ? AND userId = ?",
					new String[] {
							updatedValues
									.getAsString("groupId"),
							updatedValues
									.getAsString("userId") });

			// Example: with no stored row for this group and user the lookup finds nothing, the
			// update changes 0 rows and the server is not contacted.
			if (changed == 0) {
				Log.w(TAG,
						"No database rows changed, therefore not sending update to server");
				return;
			}

			// Attempt update on server
			BasicApiResponse<Boolean> serverUpdated = new CabinGroupsUpdateSettings(
					this, data).sendRequest(CabinRequestFacade.getInstance());

			// A null response, or a null or false result, all count as failure.
			if (serverUpdated == null || serverUpdated.getResult() == null
					|| !serverUpdated.getResult()) {
				Log.e(TAG, "Could not update group settings on server.");
			}

		} else {
			Log.w(TAG, "No group settings provided.");
		}

	}

}
