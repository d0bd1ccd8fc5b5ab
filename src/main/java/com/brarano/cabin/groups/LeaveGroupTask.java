package com.brarano.cabin.groups;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.util.Log;

import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.routes.CabinGroupsLeave;
import com.brarano.cabin.R;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.BackgroundBatchOperationsThread;

import java.util.ArrayList;

/**
 * Takes the current user out of a group on the server, which deletes the group when the user is
 * its last full member, then removes the group, its memberships and its feed items locally.
 */
public class LeaveGroupTask extends AbstractGroupManagementTask {

	private static final String TAG = LeaveGroupTask.class.getSimpleName();

	protected String mGroupId;
	protected int mFullMembersCount;
	protected int mInvitesCount;

	/**
	 * @param fullMembersCount members who have joined, the current user included
	 * @param invitesCount pending invitations of the group
	 */
	public LeaveGroupTask(Context context, String groupId, int fullMembersCount, int invitesCount) {
		// The counts only choose the progress text and appear in the log; the request does not use
		// them.
		super(context);
		mGroupId = groupId;
		mFullMembersCount = fullMembersCount;
		mInvitesCount = invitesCount;
	}

	@Override
	protected Boolean doAction(Context context) {
		Log.d(TAG, "Leaving group " + mGroupId + " with " + mFullMembersCount + " members and "
				+ mInvitesCount + " invites");
		// Records a missing network in mHasNetwork before the default no-network response is
		// returned.
		CabinGroupsLeave route = new CabinGroupsLeave(context, mGroupId) {
			@Override
			protected BasicApiResponse.NoNetworkResponse<Boolean> onNetworkUnavailable(Context context) {
				mHasNetwork = false;
				return super.onNetworkUnavailable(context);
			}
		};
		BasicApiResponse<Boolean> result = route.sendRequest(mRequestFacade);
		// A null response, a null result or false leaves the local data as it is.
		if (result == null || result.getResult() == null || !result.getResult()) {
			Log.w(TAG, "Could not leave group " + mGroupId);
			return false;
		}

		// Local rows go only after the server has confirmed: memberships, then feed items, then
		// the group row, all matched on the group id.
		String[] groupArgs = new String[] { mGroupId };
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(ContentProviderOperation.newDelete(CircusContentContract.UserGroupData.CONTENT_URI)
				.withSelection("groupId = ?", groupArgs).build());
		operations.add(ContentProviderOperation.newDelete(CircusContentContract.ActivityFeedData.CONTENT_URI)
				.withSelection("groupId = ?", groupArgs).build());
		operations.add(ContentProviderOperation.newDelete(CircusContentContract.Groups.CONTENT_URI)
				.withSelection("id = ?", groupArgs).build());
		// Applied synchronously, so the rows are gone when doAction returns.
		BackgroundBatchOperationsThread.applyBatchSynchronously(context, operations);
		return true;
	}

	@Override
	protected int getProgressStringId() {
		return isDeletingGroup() ? R.string.groups_deleting_progress : R.string.groups_leaving_progress;
	}

	/**
	 * The last full member leaving deletes the group, invitations or not.
	 */
	protected boolean isDeletingGroup() {
		// A count of 0 also counts as deleting.
		return mFullMembersCount <= 1;
	}
}
