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
}
