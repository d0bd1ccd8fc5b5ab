package com.brarano.cabin.groups;

import com.brarano.api.model.Invitee;

import java.util.List;

/**
 * Implemented by the activity hosting the invite screens (CreateInvitesFragment and
 * InviteCabinMembersFragment). The activity keeps the pending invitees; emails are matched
 * ignoring case.
 */
public interface GroupInviteListener {

	List<Invitee> getInvitees();

	boolean hasInvitee(String email);

	boolean removeInvitee(String email);

	/**
	 * @return true if the invitee was added
	 */
	boolean onAddInvitee(Invitee invitee);

	/**
	 * Called when the user is done adding invitees and they should be sent.
	 */
	GroupInviteListener onFinishedInviting();

	/**
	 * Called to show the list of existing Cabin users to pick invitees from.
	 */
	GroupInviteListener onSelectCabinUsers();

	/**
	 * Called with the invitees picked on the Cabin users screen opened by onSelectCabinUsers.
	 */
	GroupInviteListener onSelectedCabinUsers(List<Invitee> invitees);
}
