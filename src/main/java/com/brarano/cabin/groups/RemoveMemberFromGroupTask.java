/*
 * Removes a user from a group. It first asks the server through CabinGroupsRemoveUser, and only
 * after a TRUE result deletes the matching user-group rows from the local content provider.
 * mRequestFacade and mHasNetwork come from the group-management base class. Returns false on
 * missing network, server refusal or database error, and true otherwise.
 */
package com.brarano.cabin.groups;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.util.Log;

import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.routes.CabinGroupsRemoveUser;
import com.brarano.cabin.R;
import com.brarano.cabin.models.provider.CircusContentContract;

import java.util.ArrayList;

public class RemoveMemberFromGroupTask extends AbstractGroupManagementTask {

	private static final String TAG = RemoveMemberFromGroupTask.class.getSimpleName();

	protected String mGroupId;

	protected String mUserId;

	public RemoveMemberFromGroupTask(Context context, String groupId, String userId) {
		super(context);
		mGroupId = groupId;
		mUserId = userId;
	}

	@Override
	protected Boolean doAction(Context context) {
		// The anonymous subclass sets mHasNetwork to false before the default no-network handling
		// runs, so this failure can be told apart from a server refusal.
		CabinGroupsRemoveUser removeMemberRoute = new CabinGroupsRemoveUser(context, mGroupId, mUserId) {
			@Override
			protected BasicApiResponse.NoNetworkResponse<Boolean> onNetworkUnavailable(Context context) {
				mHasNetwork = false;
				return super.onNetworkUnavailable(context);
			}
		};
		BasicApiResponse<Boolean> result = removeMemberRoute.sendRequest(mRequestFacade);
		// Boolean.TRUE.equals treats a null or false result as failure without unboxing. Because
		// of this check, the local delete runs only once the server has confirmed the removal.
		if (result == null || !Boolean.TRUE.equals(result.getResult())) {
			return false;
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(ContentProviderOperation.newDelete(CircusContentContract.UserGroupData.CONTENT_URI)
				       .withSelection("userId = ? AND groupId = ?",
						              new String[]{
								              mUserId,
								              mGroupId
						              }).build());
		try {
			// The summed row count is only logged. Deleting zero rows still returns true.
			ContentProviderResult[] results = context.getContentResolver().applyBatch("com.brarano.cabin.content", operations);
			int sum = 0;
			for (int i = 0; i < results.length; i++) {
				ContentProviderResult contentProviderResult = results[i];
				sum += contentProviderResult.count;
			}

			Log.i(TAG, "Deleted " + sum + " rows");
		} catch (Exception e) {
			Log.e(TAG, "Could not remove user from database.", e);
			return false;
		}

		return true;
	}

	@Override
	protected int getProgressStringId() {
		return R.string.removing_account;
	}
}
