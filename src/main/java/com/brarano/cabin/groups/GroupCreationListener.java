package com.brarano.cabin.groups;

/**
 * Implemented by the activity hosting the create-group steps (CreateGroupFragment,
 * CreateGroupSummaryFragment and the invite screens of GroupInviteListener).
 */
public interface GroupCreationListener extends GroupInviteListener {

	CreateGroupDetails getCreateGroupDetails();

	/**
	 * Called with the name and type entered for the group.
	 */
	GroupCreationListener onSaveCreateGroup(CreateGroupDetails createGroupDetails);

	/**
	 * Like the other step methods, this returns a listener; EditGroupActivity's onSaveCreateGroup
	 * returns itself.
	 */
	GroupCreationListener onSkipCreateGroup();

	GroupCreationListener onShowAddInviteScreen();

	/**
	 * Called to create the group without sending invites.
	 */
	GroupCreationListener onSkipInvites();
}
