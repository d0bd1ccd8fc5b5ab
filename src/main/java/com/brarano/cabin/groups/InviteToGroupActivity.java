package com.brarano.cabin.groups;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.brarano.api.model.Invitee;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.utils.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites people into the existing group of the extras ExtraGroupId and ExtraGroupName. Holds the
 * invitee list for CreateInvitesFragment and InviteCabinMembersFragment and sends the invitations
 * on a background task; the screen closes once they went out.
 */
public class InviteToGroupActivity
				extends CabinFragmentActivity
				implements GroupInviteListener {
	private static final String TAG = InviteToGroupActivity.class.getSimpleName();
	protected List<Invitee> mInvitees;
	protected String mGroupId;
	protected String mGroupName;

	/**
	 * Non-null while a send is running; onFinishedInviting ignores taps until onPostExecute or
	 * onCancelled clears it.
	 */
	private SendInvitesTask mInviteTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is created before the group check, so getInvitees returns a list even while the
		// screen is finishing.
		mInvitees = new ArrayList<Invitee>();
		mGroupId = GroupsHelper.getGroupIdFrom(this);
		mGroupName = getIntent().getStringExtra("ExtraGroupName");
		if (TextUtils.isEmpty(mGroupId)) {
			Log.w(TAG, "No group to invite to.");
			// The return keeps the layout and fragments from being set up for a screen that is
			// closing.
			finish();
			return;
		}
		setContentView(R.layout.activity_generic_fragment_container);
		// After recreation the fragment manager restores the fragments itself, so only the
		// invitees are restored here.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, CreateInvitesFragment.newInstance(mGroupId, mGroupName))
					.commit();
		} else {
			CreateGroupDetails saved = savedInstanceState.getParcelable(CreateGroupDetails.BUNDLE_CREATE_GROUP_DETAILS);
			if (saved != null) {
				mInvitees.addAll(saved.getInvitees());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved in the same form getInviteDetails gives the Cabin users list, and read back in
		// onCreate.
		outState.putParcelable(CreateGroupDetails.BUNDLE_CREATE_GROUP_DETAILS, getInviteDetails());
	}

	/**
	 * Method controlling menu handling.
	 *
	 * @param item The {@link MenuItem} selected.
	 *
	 * @return
	 *     Returns {@code true} to consume a menu item selection.
	 *     Returns {@code false} to allow normal menu processing to proceed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up leaves the list of Cabin users for the invite list, or the screen.
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public boolean onAddInvitee(final Invitee newInvitee) {
		// An email already in the list, in any letter case, is refused, and the false return
		// reports it.
		if (hasInvitee(newInvitee.getEmail())) {
			return false;
		}
		mInvitees.add(newInvitee);
		return true;
	}

	@Override
	public boolean removeInvitee(final String inviteeEmail) {
		// Remove based on the email: the name is not guaranteed to be
		// the same string on delete as it was on add.
		for (final Invitee anInvitee : mInvitees) {
			// Matching is case-insensitive to agree with hasInvitee. The method returns right
			// after remove, so the for-each iterator is never advanced again after the list
			// changes.
			if (anInvitee.getEmail().equalsIgnoreCase(inviteeEmail)) {
				mInvitees.remove(anInvitee);
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Invitee> getInvitees() {
		return mInvitees;
	}

	@Override
	public GroupInviteListener onFinishedInviting() {
		// An empty list closes the screen without starting a task or sending the analytics event.
		if (mInvitees.isEmpty()) {
			// Nothing to send.
			finish();
		} else if (mInviteTask == null) {
			// The task gets a copy, so the list can still change while it runs.
			mInviteTask = new SendInvitesTask(this, mGroupId, new ArrayList<Invitee>(mInvitees)) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// Cleared first so the user can retry after a failure.
					mInviteTask = null;
					// A false or null result leaves the screen open with the invitees kept.
					if (Boolean.TRUE.equals(result)) {
						finish();
					}
				}

				@Override
				protected void onCancelled() {
					mInviteTask = null;
				}
			};
			mInviteTask.execute();
			// The event is sent when the task starts, whatever its result.
			AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "perform_invite", null);
		}
		return this;
	}

	@Override
	public boolean hasInvitee(String inviteeEmail) {
		for (final Invitee anInvitee : mInvitees) {
			if (anInvitee.getEmail().equalsIgnoreCase(inviteeEmail)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public GroupInviteListener onSelectCabinUsers() {
		// Put on the back stack, so Back or Up returns to the invite list.
		getSupportFragmentManager().beginTransaction()
				.addToBackStack("SelectCabinUsers")
				.replace(R.id.container, InviteCabinMembersFragment.newInstance(getInviteDetails()))
				.commit();
		return this;
	}

	@Override
	public GroupInviteListener onSelectedCabinUsers(List<Invitee> invitees) {
		// Invitees already in the list are skipped by onAddInvitee without notice.
		for (Invitee invitee : invitees) {
			onAddInvitee(invitee);
		}
		// Back to the invite list, which shows the new invitees when it resumes.
		onBackPressed();
		return this;
	}

	/**
	 * The group and the invitees so far, in the form the Cabin users list takes them.
	 */
	protected CreateGroupDetails getInviteDetails() {
		CreateGroupDetails details = new CreateGroupDetails(mGroupName, null);
		for (Invitee invitee : mInvitees) {
			details.addInvitee(invitee);
		}
		return details;
	}
}
