/*
 * Handles each intent on the IntentService worker thread, one at a time, so its provider reads and
 * writes stay off the UI thread. Create and sync both go through storeGroups. storeGroups reads
 * the local group ids once, queues all writes in one operation list and applies it synchronously;
 * sync also deletes local groups missing from the list. Update writes the row with isDirty set and
 * pushes only when a row matched. addInsertUserGroupOperation is static and appends to a caller's
 * list, so it works without a service instance.
 */
package com.brarano.cabin.groups;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.BackgroundBatchOperationsThread;
import com.brarano.cabin.sync.GroupsSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.utils.CursorUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps the local groups and memberships in step with the server.
 * <ul>
 * <li>CREATE_GROUP: stores the groups of ExtraListOfGroups (created or joined) with their
 * memberships.</li>
 * <li>SYNC_GROUPS: the same for the user's full list of groups, and deletes local groups that are
 * no longer in it.</li>
 * <li>UPDATE_GROUP: saves the new name and type (extras id, name, type) locally as dirty, then
 * pushes them with the groups synchronizer.</li>
 * </ul>
 */
public class ManageGroupService extends IntentService {

	private static final String TAG = ManageGroupService.class.getSimpleName();

	public static final String ACTION_CREATE_GROUP = "com.brarano.cabin.CREATE_GROUP";
	public static final String ACTION_SYNC_GROUPS = "com.brarano.cabin.SYNC_GROUPS";
	public static final String ACTION_UPDATE_GROUP = "com.brarano.cabin.UPDATE_GROUP";
	public static final String EXTRA_LIST_OF_GROUPS = "ExtraListOfGroups";

	public ManageGroupService() {
		super(TAG);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_CREATE_GROUP.equals(action) || ACTION_SYNC_GROUPS.equals(action)) {
			// Unchecked cast: the extra must be a serializable List of CabinGroup. If the extra is
			// missing, the service logs and writes nothing.
			List<CabinGroup> groups = (List<CabinGroup>) intent.getSerializableExtra(EXTRA_LIST_OF_GROUPS);
			if (groups == null) {
				Log.w(TAG, "No groups provided for " + action);
				return;
			}
			// With sync, an empty list still runs, and every local group is then deleted as no
			// longer belonging to the user.
			storeGroups(groups, ACTION_SYNC_GROUPS.equals(action));
		} else if (ACTION_UPDATE_GROUP.equals(action)) {
			// The extra keys are "id", "name" and "type". A missing type is stored as 0, and a
			// missing name as null.
			String groupId = intent.getStringExtra("id");
			if (TextUtils.isEmpty(groupId)) {
				Log.w(TAG, "No group id provided to update");
				return;
			}
			ContentValues values = new ContentValues();
			values.put("name", intent.getStringExtra("name"));
			values.put("type", intent.getIntExtra("type", 0));
			// Marks the row for the push below; storeGroups sets it back to 0 when server data is
			// written.
			values.put("isDirty", 1);
			int updated = getContentResolver().update(CircusContentContract.Groups.CONTENT_URI, values,
					"id = ?", new String[] { groupId });
			// update returns the number of matched rows; 0 means no local group has this id, so
			// nothing is pushed.
			if (updated > 0) {
				new GroupsSynchronizer(this).synchronize(SynchronizeAction.PUSH_DIRTY);
			} else {
				Log.w(TAG, "Could not find group " + groupId + " to update");
			}
		} else {
			Log.w(TAG, "Unknown action: " + action);
		}
	}

	/**
	 * Updates known group rows (keeping their local ids) and inserts new ones; each group's
	 * memberships are replaced by the ones it carries.
	 */
	protected void storeGroups(List<CabinGroup> groups, boolean isFullList) {
		// Filled with every local group id. Ids matched by the incoming list are removed, so
		// whatever remains was not in the list.
		HashSet<String> localIds = new HashSet<String>();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(CircusContentContract.Groups.CONTENT_URI,
					new String[] { "id" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					localIds.add(CursorUtils.safeGetString(cursor, "id"));
				} while (cursor.moveToNext());
			}
		} finally {
			CursorUtils.safeClose(cursor);
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (CabinGroup group : groups) {
			ContentValues values = new ContentValues();
			values.put("id", group.getId());
			values.put("name", group.getName());
			// The server's id of the type is stored, and null when the group has no type.
			values.put("type", group.getType() != null ? group.getType().getServerId() : null);
			values.put("mediaDescriptor", group.getMediaDescriptor() != null ? group.getMediaDescriptor().toString() : null);
			values.put("admin", group.getAdminId());
			values.put("createdAt", group.getCreatedAt());
			values.put("updatedAt", group.getUpdatedAt());
			// Rows written from server data are stored as clean, which also clears the flag of a
			// local edit still waiting to be pushed.
			values.put("isDirty", 0);
			// The id is removed on its first match, so a second copy of the same group in the list
			// is queued as an insert.
			if (localIds.remove(group.getId())) {
				operations.add(ContentProviderOperation.newUpdate(CircusContentContract.Groups.CONTENT_URI)
						.withSelection("id = ?", new String[] { group.getId() }).withValues(values).build());
			} else {
				operations.add(ContentProviderOperation.newInsert(CircusContentContract.Groups.CONTENT_URI)
						.withValues(values).build());
			}

			// Queued before the group's membership inserts, so the group ends up with exactly the
			// memberships it carries.
			operations.add(ContentProviderOperation.newDelete(CircusContentContract.UserGroupData.CONTENT_URI)
					.withSelection("groupId = ?", new String[] { group.getId() }).build());
			// The memberships were already removed by the delete above; the per-membership delete
			// in the helper matters when the helper is used on its own.
			for (UserGroupData userGroupData : group.getAllUserData()) {
				addInsertUserGroupOperation(userGroupData, operations);
			}
		}

		// Whatever is left locally is a group the user no longer belongs to.
		if (isFullList) {
			// For example, with local groups a, b and c and an incoming list of a and c, group b
			// and its memberships are deleted.
			for (String groupId : localIds) {
				operations.add(ContentProviderOperation.newDelete(CircusContentContract.Groups.CONTENT_URI)
						.withSelection("id = ?", new String[] { groupId }).build());
				operations.add(ContentProviderOperation.newDelete(CircusContentContract.UserGroupData.CONTENT_URI)
						.withSelection("groupId = ?", new String[] { groupId }).build());
			}
		}

		Log.d(TAG, "Storing " + groups.size() + " groups using " + operations.size() + " operations");
		BackgroundBatchOperationsThread.applyBatchSynchronously(this, operations);
	}

	/**
	 * Adds the operations that store one membership, replacing any row of the same user in the
	 * same group.
	 */
	public static void addInsertUserGroupOperation(UserGroupData data, ArrayList<ContentProviderOperation> operations) {
		// A membership without a user or group id is logged and left out, and nothing is added to
		// the list.
		if (data == null || TextUtils.isEmpty(data.getUserId()) || TextUtils.isEmpty(data.getGroupId())) {
			Log.w(TAG, "Not storing membership without user or group");
			return;
		}
		ContentValues values = new ContentValues();
		values.put("id", data.getId());
		values.put("userId", data.getUserId());
		values.put("groupId", data.getGroupId());
		// Booleans are stored as 1 or 0.
		values.put("isAdmin", data.isAdmin() ? 1 : 0);
		values.put("isFrozen", data.isFrozen() ? 1 : 0);
		values.put("isSharingLocation", data.isSharingLocation() ? 1 : 0);
		values.put("isSharingReminders", data.isSharingReminders() ? 1 : 0);
		values.put("tasksOpen", data.getOpenReminders());
		values.put("tasksCompleted", data.getCompletedReminders());
		values.put("lastForcedLocationTimestamp", data.getLastForceLocationTimestamp());
		values.put("additionalMetadata", data.getAdditionalMetadata() != null ? data.getAdditionalMetadata().asJsonString() : null);
		values.put("createdAt", data.getCreatedAt());
		values.put("updatedAt", data.getUpdatedAt());

		// Replacement goes by the pair of user and group rather than by the row id, so a
		// membership re-sent with a different id still leaves one row.
		operations.add(ContentProviderOperation.newDelete(CircusContentContract.UserGroupData.CONTENT_URI)
				.withSelection("userId = ? AND groupId = ?", new String[] { data.getUserId(), data.getGroupId() })
				.build());
		operations.add(ContentProviderOperation.newInsert(CircusContentContract.UserGroupData.CONTENT_URI)
				.withValues(values).build());
	}
}
