package com.brarano.cabin.groups;

import com.brarano.api.v2.model.impl.UserGroupDataImpl;

/**
 * Local models for a group that has just been created on the server.
 */
public class NewlyCreatedGroup {

	/**
	 * The creator's own membership of the new group: admin, sharing location and reminders, with
	 * no reminders yet.
	 */
	public static class NewlyCreatedUserGroupData extends UserGroupDataImpl {

		public NewlyCreatedUserGroupData(String groupId, String userId, long createdAt) {
			// The id joins the group and user ids. For example, group g1 and user u7 give g1_u7.
			mId = groupId + "_" + userId;
			mGroupId = groupId;
			mUserId = userId;
			mCreatedAt = createdAt;
			mUpdatedAt = createdAt;
			mIsAdmin = true;
			mIsSharingLocation = true;
			mIsSharingReminders = true;
		}
	}
}
