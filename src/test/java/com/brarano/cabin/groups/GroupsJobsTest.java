package com.brarano.cabin.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.cabin.CabinActivity;
import com.brarano.cabin.R;
import com.brarano.cabin.SelectGroupActivity;
import com.brarano.cabin.profile.GroupManagementActivity;
import com.brarano.cabin.profile.GroupManagementFragment;
import com.brarano.cabin.users.UnlockUserTask;
import com.brarano.cabin.views.ZoomableViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The group jobs, each from the screen the app opens after login, as a signed-up user against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobsTest {
    private GroupsFixture f;

    @Before
    public void setUp() {
        f = new GroupsFixture();
        f.signUp("Ann");
    }

    @Test
    public void pickAGroupOpensItsHome() {
        CabinGroup group = f.serverGroup("Lees");
        SelectGroupActivity select = f.open(f.logIn());
        ZoomableViewGroup cards = (ZoomableViewGroup) select.findViewById(R.id.select_group_cards);
        f.until(() -> cards.getAdapter().getCount() == 1);
        cards.getViewAtPosition(0).performClick();
        Intent home = f.nextActivity(select);
        assertEquals(CabinActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(group.getId(), home.getStringExtra("ExtraGroupId"));
    }

    @Test
    public void createAGroupWithAnInvite() {
        SelectGroupActivity select = f.open(f.logIn());
        select.findViewById(R.id.select_group_create).performClick();
        CreateNewGroupActivity create = f.open(f.nextActivity(select));
        ((EditText) create.findViewById(R.id.group_create_name)).setText("Hikers");
        ((CreateGroupFragment) create.getSupportFragmentManager().findFragmentById(R.id.container)).onActionClicked();
        f.idle();
        create.findViewById(R.id.group_create_add_invite).performClick();
        f.idle();
        ((EditText) create.findViewById(R.id.group_create_invite_name)).setText("Bo");
        ((EditText) create.findViewById(R.id.group_create_invite_email)).setText("bo@example.com");
        create.findViewById(R.id.group_create_done).performClick();
        f.until(() -> shadowOf(create).peekNextStartedActivity() != null);

        Intent next = f.nextActivity(create);
        assertEquals(SelectGroupActivity.class.getName(), next.getComponent().getClassName());
        String groupId = next.getStringExtra(SelectGroupActivity.EXTRA_FOCUS_GROUP_ID);
        f.runServices();
        assertEquals("Hikers", f.localGroupName(groupId));
        assertEquals(1, f.localRows("user_group_data", "groupId = ? AND userId = ?", groupId, f.userId));
        assertEquals("bo@example.com", f.sentInviteEmails());
    }

    @Test
    public void inviteIntoAGroupFromItsManagement() {
        CabinGroup group = f.serverGroup("Lees");
        f.open(f.logIn());
        GroupManagementActivity manage = f.manage(group.getId());
        manage.findViewById(R.id.group_add_member).performClick();
        InviteToGroupActivity invite = f.open(f.nextActivity(manage));
        ((EditText) invite.findViewById(R.id.group_create_invite_name)).setText("Cy");
        ((EditText) invite.findViewById(R.id.group_create_invite_email)).setText("cy@example.com");
        invite.findViewById(R.id.group_create_done).performClick();
        f.until(invite::isFinishing);
        assertEquals("cy@example.com", f.sentInviteEmails());
    }

    @Test
    public void acceptAnInvite() {
        String groupId = f.serverGroup("Lees").getId();
        String bo = GroupsFixture.newEmail();
        f.serverInvite(groupId, bo);
        f.signUp("Bo", bo);
        SelectGroupActivity select = f.open(f.logIn());
        f.until(() -> select.findViewById(R.id.accept_button) != null);
        select.findViewById(R.id.accept_button).performClick();
        f.until(() -> "Lees".equals(f.localGroupName(groupId)));
        assertEquals(0, f.localRows("invites", null));
        assertEquals(2, GroupsHelper.countFullMembersInGroup(f.serverGroupOf(groupId)));
    }

    @Test
    public void declineAnInvite() {
        String groupId = f.serverGroup("Lees").getId();
        String bo = GroupsFixture.newEmail();
        f.serverInvite(groupId, bo);
        f.signUp("Bo", bo);
        SelectGroupActivity select = f.open(f.logIn());
        f.until(() -> select.findViewById(R.id.decline_button) != null);
        select.findViewById(R.id.decline_button).performClick();
        f.until(() -> f.localRows("invites", null) == 0);
        assertEquals(null, f.localGroupName(groupId));
        f.logIn(f.ann);
        assertEquals("", f.sentInviteEmails());
    }

    @Test
    public void resendAndCancelAnInvite() {
        String groupId = f.serverGroup("Lees").getId();
        f.serverInvite(groupId, "cy@example.com");
        f.open(f.logIn());
        GroupManagementActivity manage = f.manage(groupId);
        f.confirm(f.rowButton(manage, "cy@example.com", R.id.group_mgmt_button2));
        f.confirm(f.rowButton(manage, "cy@example.com", R.id.group_mgmt_button3));
        f.until(() -> f.sentInviteEmails().isEmpty());
    }

    @Test
    public void freezeUnlockAndRemoveAMember() {
        String groupId = f.serverGroup("Lees").getId();
        String bo = GroupsFixture.newEmail();
        String invite = f.serverInvite(groupId, bo);
        String boId = f.signUp("Bo", bo);
        f.serverAccept(invite);
        f.open(f.logIn(f.ann));
        GroupManagementActivity manage = f.manage(groupId);
        GroupManagementFragment fragment = (GroupManagementFragment) manage.getSupportFragmentManager().findFragmentById(R.id.container);

        fragment.onFreezeAccount(boId, "Bo");
        f.confirm(null);
        f.until(() -> f.serverGroupOf(groupId).getUserDataFor(boId).isFrozen());
        new UnlockUserTask(manage, groupId, boId).execute();
        f.until(() -> !f.serverGroupOf(groupId).getUserDataFor(boId).isFrozen());

        f.confirm(f.rowButton(manage, bo, R.id.group_mgmt_button3));
        f.until(() -> f.serverGroupOf(groupId).getUserDataFor(boId) == null);
    }

    @Test
    public void editAGroupsName() {
        String groupId = f.serverGroup("Lees").getId();
        f.open(f.logIn());
        GroupManagementActivity manage = f.manage(groupId);
        manage.findViewById(R.id.group_action).performClick();
        EditGroupActivity edit = f.open(f.nextActivity(manage));
        ((EditText) edit.findViewById(R.id.group_create_name)).setText("Lee clan");
        ((CreateGroupFragment) edit.getSupportFragmentManager().findFragmentById(R.id.container)).onActionClicked();
        f.until(() -> "Lee clan".equals(f.serverGroupOf(groupId).getName()));
        assertEquals("Lee clan", f.localGroupName(groupId));
    }

    @Test
    public void leaveAGroupAsItsLastMemberDeletesIt() {
        String groupId = f.serverGroup("Lees").getId();
        f.open(f.logIn());
        GroupManagementActivity manage = f.manage(groupId);
        manage.findViewById(R.id.group_leave_button).performClick();
        f.confirm(null);
        f.until(() -> shadowOf(manage).peekNextStartedActivity() != null);
        assertEquals(SelectGroupActivity.class.getName(), f.nextActivity(manage).getComponent().getClassName());
        assertEquals(null, f.localGroupName(groupId));
        assertEquals(null, f.serverGroupOf(groupId));
    }
}
