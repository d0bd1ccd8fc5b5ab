/*
 * Hosts the group creation flow as one container of swapped fragments: create details, then a
 * summary, then optional invites and Cabin-user selection, each pushed on the back stack. One
 * CreateGroupDetails object, saved and restored with the activity state, holds the group's
 * settings and invitee list. The activity serves the listener calls its fragments make to read,
 * add and remove invitees. Skipping or finishing invites leads to performCreateGroup, which runs
 * the create task and, on success, opens SelectGroupActivity focused on the new group and
 * finishes.
 */
package com.brarano.cabin.groups;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.brarano.api.model.Invitee;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.cabin.R;
import com.brarano.cabin.SelectGroupActivity;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class CreateNewGroupActivity extends CabinFragmentActivity implements GroupCreationListener {
    private static final String TAG = CreateNewGroupActivity.class.getSimpleName();

    protected CreateGroupFragment mCreateGroupFragment;
    protected CreateGroupSummaryFragment mCreateGroupSummaryFragment;
    protected CreateInvitesFragment mCreateInvitesFragment;
    /**
     * Null until onSaveCreateGroup supplies details or a restore brings them back.
     */
    protected CreateGroupDetails mGroupDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);

        // Adds the first screen only on a fresh start; after recreation the fragment manager
        // brings fragments back and only the details are restored.
        if (savedInstanceState == null) {
            mCreateGroupFragment = CreateGroupFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mCreateGroupFragment)
                    .commit();
        } else {
            // Same key as onSaveInstanceState writes.
            mGroupDetails = savedInstanceState.getParcelable("BundleCreateGroupDetails");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                AnalyticsHelper.sendEvent(mAnalyticsTracker,
                        "groups",
                        "button_pressed",
                        "actionbar_back",
                        null);
                FlurryAgent.logEvent("CreateGroup_ActionbarBack");
                returnValue = true;
                break;
        }
        return returnValue;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("BundleCreateGroupDetails", mGroupDetails);
    }

    // GROUP CREATION LISTENER

    @Override
    public GroupCreationListener onSkipInvites() {
        // Invites are skipped from a screen other than the invite fragment, so performCreateGroup
        // clears any invitees.
        Log.d(TAG, "User chose not to add invites, creating group...");
        this.performCreateGroup();

        return this;
    }

    @Override
    public boolean onAddInvitee(Invitee invitee) {
        // Always returns true; the invite fragment checks duplicates and limits before calling.
        mGroupDetails.addInvitee(invitee);
        return true;
    }

    @Override
    public GroupCreationListener onSkipCreateGroup() {
        // Leaves without creating a group, through the overridden finish.
        finish();
        return this;
    }

    @Override
    public GroupCreationListener onSaveCreateGroup(CreateGroupDetails createGroupDetails) {
        // Replaced, not merged, so earlier invitees are dropped along with the old details.
        mGroupDetails = createGroupDetails;
        mCreateGroupSummaryFragment = CreateGroupSummaryFragment.newInstance(mGroupDetails);
        getSupportFragmentManager().beginTransaction()
                .addToBackStack("ShowSummary")
                .replace(R.id.container, mCreateGroupSummaryFragment)
                .commit();

        // Keeps an existing invite fragment's header in step with a renamed group.
        if (mCreateInvitesFragment != null && createGroupDetails != null) {
            mCreateInvitesFragment.setGroupName(createGroupDetails.getGroupName());
        }

        return this;
    }

    @Override
    public CreateGroupDetails getCreateGroupDetails() {
        return mGroupDetails;
    }

    protected void performCreateGroup() {
        // Checks which fragment is showing now, so invitees survive only when creation starts from
        // the invite screen.
        if (!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof CreateInvitesFragment)) {
            // Invitees are only kept when the group is created from the invite screen.
            mGroupDetails.clearInvitees();
        }

        new CreateGroupTask(this, mGroupDetails) {
            @Override
            protected void onPostExecute(CabinGroup cabinGroup) {
                super.onPostExecute(cabinGroup);
                // A null group sends nothing further from here and keeps the user on this
                // activity.
                if (cabinGroup != null) {
                    CreateNewGroupActivity.this.onCompletedAction(cabinGroup.getId());
                }
            }
        }.execute();
    }

    protected void onCompletedAction(String groupId) {
        Intent homeIntent = new Intent(this, SelectGroupActivity.class);
        homeIntent.putExtra("ExtraFocusGroupId", groupId);
        startActivity(homeIntent);
        finish(); // Don't keep finished activity in the stack.
    }

    @Override
    public GroupCreationListener onShowAddInviteScreen() {
        // No group id yet, since the group does not exist until creation.
        mCreateInvitesFragment = CreateInvitesFragment.newInstance(null, mGroupDetails.getGroupName());
        getSupportFragmentManager().beginTransaction()
                .addToBackStack("AddInvites")
                .replace(R.id.container, mCreateInvitesFragment)
                .commit();
        return this;
    }

    @Override
    public List<Invitee> getInvitees() {
        // Without details a fresh empty list is returned, so changes to it are not kept.
        return mGroupDetails == null
                ? new ArrayList<Invitee>()
                : mGroupDetails.getInvitees();
    }

    @Override
    public boolean hasInvitee(String email) {
        return mGroupDetails != null && mGroupDetails.hasInvitee(email);
    }

    @Override
    public boolean removeInvitee(String email) {
        return mGroupDetails != null && mGroupDetails.removeInvitee(email);
    }

    @Override
    public GroupCreationListener onFinishedInviting() {
        // Same creation path as skipping; the invite fragment is showing here, so invitees are
        // kept.
        performCreateGroup();
        return this;
    }

    @Override
    public GroupCreationListener onSelectCabinUsers() {
        // Pushed on the back stack so onSelectedCabinUsers can pop back to the invite list.
        getSupportFragmentManager().beginTransaction()
                .addToBackStack("SelectCabinUsers")
                .replace(R.id.container, InviteCabinMembersFragment.newInstance(mGroupDetails))
                .commit();
        return this;
    }

    @Override
    public GroupCreationListener onSelectedCabinUsers(List<Invitee> invitees) {
        if (mGroupDetails != null) {
            for (Invitee invitee : invitees) {
                mGroupDetails.addInvitee(invitee);
            }

            // Pops back to the invite screen, whose onResume rebuilds its list with the added
            // users.
            onBackPressed(); // Go back to the invite list.
        }

        return this;
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit, including after creation, plays the fade-in and slide-down animation.
        overridePendingTransition(android.R.anim.fade_in, R.anim.activity_slide_down);
    }
}
