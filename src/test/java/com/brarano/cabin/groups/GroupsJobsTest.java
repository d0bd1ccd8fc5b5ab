/*
 * Drives each group job end to end through the real screens, with a GroupsFixture that seeds
 * server groups, members and invites, logs users in and hands back the screen the login opens.
 * Each test taps views or calls a fragment's action directly, then polls server group state, local
 * provider rows or the outstanding invite emails with the fixture's until and idle helpers.
 * Several invite tests route AsyncTask work into a list so a tap's background task runs only when
 * the test pulls it, which places its answer after a scroll, a layout pass or a recreate. They
 * then switch back to inline execution so the follow-up work runs at once.
 */
package com.brarano.cabin.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.api.v2.routes.CabinGroupsList;
import com.brarano.cabin.CabinActivity;
import com.brarano.cabin.HomeFixture;
import com.brarano.cabin.R;
import com.brarano.cabin.SelectGroupActivity;
import com.brarano.cabin.models.provider.CircusContentContract.Groups;
import com.brarano.cabin.models.provider.CircusContentContract.Invites;
import com.brarano.cabin.models.provider.CircusContentContract.Users;
import com.brarano.cabin.profile.GroupManagementActivity;
import com.brarano.cabin.profile.GroupManagementFragment;
import com.brarano.cabin.retrofit.MyInvite;
import com.brarano.cabin.settings.SettingsActivity;
import com.brarano.cabin.users.UnlockUserTask;
import com.brarano.cabin.views.ZoomableViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The group jobs, each from the screen the login opens, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobsTest {
    /**
     * JUnit builds a new test instance for every test method, so each test starts from a fresh
     * fixture.
     */
    private final GroupsFixture f = new GroupsFixture();

    @After
    public void tearDown() throws Exception {
        // Waits out work that a test's tasks left running before the next test starts.
        HomeFixture.awaitBackgroundWork();
    }

    @Test
    public void pickAGroupOpensItsHome() {
        String groupId = f.serverGroup("Lees");
        SelectGroupActivity select = f.logIn(f.ann);
        ZoomableViewGroup cards = (ZoomableViewGroup) select.findViewById(R.id.select_group_cards);
        // The cards load asynchronously; Ann belongs only to the one group seeded above, so
        // exactly one card is expected.
        f.until(() -> cards.getAdapter().getCount() == 1);
        select.findViewById(R.id.select_group_activity).performClick(); // the feed opens below the cards
        // Lets the layout settle before the card's text is measured for visibility.
        f.idle();
        View card = cards.getViewAtPosition(0);
        assertShown(card, R.id.select_group_card_name, "Lees");
        // The member count is formatted with 1, because Ann is the group's only member.
        assertShown(card, R.id.select_group_card_members, select.getString(R.string.groups_select_members, 1));
        card.performClick();
        // The fixture hands back the intent the select screen started when the card was tapped.
        Intent home = f.next(select);
        assertEquals(CabinActivity.class.getName(), home.getComponent().getClassName());
        // The home screen must receive the server's id for the group under "ExtraGroupId".
        assertEquals(groupId, home.getStringExtra("ExtraGroupId"));
    }

    /** The card's text is drawn in full, within the card and the strip of cards. */
    private static void assertShown(View card, int id, String text) {
        // Checks the text first, then checks that the view is drawn in full.
        TextView view = (TextView) card.findViewById(id);
        Rect shown = new Rect();
        assertEquals(text, view.getText().toString());
        // getGlobalVisibleRect returns false when the view is clipped away entirely, and a shorter
        // visible height means part of it is cut off.
        assertTrue(view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight());
    }

    @Test
    public void createAGroupWithAnInvite() {
        SelectGroupActivity select = f.logIn(f.ann);
        select.findViewById(R.id.select_group_create).performClick();
        // Builds the create screen from the intent the select screen started.
        CreateNewGroupActivity create = f.open(f.next(select));
        ((EditText) create.findViewById(R.id.group_create_name)).setText("Hikers");
        ((CreateGroupFragment) create.getSupportFragmentManager().findFragmentById(R.id.container)).onActionClicked();
        // Lets the group-creation step settle before the invite form is reached.
        f.idle();
        create.findViewById(R.id.group_create_add_invite).performClick();
        f.idle();
        ((EditText) create.findViewById(R.id.group_create_invite_name)).setText("Bo");
        ((EditText) create.findViewById(R.id.group_create_invite_email)).setText("bo@example.com");
        create.findViewById(R.id.group_create_done).performClick();
        // The create screen starts its next activity only once its done work has finished, so this
        // waits for that work.
        f.until(() -> shadowOf(create).peekNextStartedActivity() != null);

        Intent next = f.next(create);
        assertEquals(SelectGroupActivity.class.getName(), next.getComponent().getClassName());
        // The new group's id comes back as the focus extra, and its local name becomes "Hikers"
        // once the new group is stored on the device.
        f.until(() -> "Hikers".equals(f.localGroupName(next.getStringExtra(SelectGroupActivity.EXTRA_FOCUS_GROUP_ID))));
        // Exactly one invite, to Bo's address, is outstanding.
        assertEquals("bo@example.com", f.sentInviteEmails());
    }

    @Test
    public void inviteTypedAndCabinUsersIntoAGroupFromItsManagement() {
        String groupId = f.serverGroup("Lees");
        // Makes a new user a member of Ann's other group, so that user appears among the Cabin
        // users who can be invited into Lees.
        f.member(f.serverGroup("Hikers"));
        // f.member leaves the new member's email in f.email.
        String bo = f.email;
        f.logIn(f.ann);
        GroupManagementActivity manage = f.manage(groupId);
        manage.findViewById(R.id.group_add_member).performClick();
        InviteToGroupActivity invite = f.open(f.next(manage));
        invite.findViewById(R.id.group_create_view_members).performClick();
        f.idle();
        ListView cabinUsers = (ListView) invite.findViewById(R.id.group_create_invites_cabin_list);
        // Only that one shared member is listed.
        f.until(() -> cabinUsers.getChildCount() == 1);
        cabinUsers.performItemClick(cabinUsers.getChildAt(0), 0, 0);
        // Done is pressed twice: once after picking from the Cabin list and once after typing Cy,
        // and the screen finishes only after the second press.
        invite.findViewById(R.id.group_create_done).performClick();
        f.idle();
        ((EditText) invite.findViewById(R.id.group_create_invite_name)).setText("Cy");
        ((EditText) invite.findViewById(R.id.group_create_invite_email)).setText("cy@example.com");
        invite.findViewById(R.id.group_create_done).performClick();
        f.until(invite::isFinishing);
        assertEquals(bo.length() + 14, f.sentInviteEmails().length());
        assertTrue(f.sentInviteEmails().contains(bo) && f.sentInviteEmails().contains("cy@example.com"));
    }

    @Test
    public void acceptOneInviteAndDeclineAnother() {
        String lees = f.serverGroup("Lees");
        String hikers = f.serverGroup("Hikers");
        // A fresh address, invited to both groups before that person signs up.
        String bo = GroupsFixture.newEmail();
        f.serverInvite(lees, bo);
        f.serverInvite(hikers, bo);
        f.signUp(bo);
        SelectGroupActivity select = f.logIn(bo);
        // The feed shows invite rows once the accept buttons appear.
        f.until(() -> select.findViewById(R.id.accept_button) != null);
        // As on a phone, the answer comes after the feed has reloaded with the inviter the accept
        // stored, while the tapped row's progress fades in: the row has left the list by then.
        ListView feed = (ListView) select.findViewById(android.R.id.list);
        View row = feed.getChildAt(0);
        List<Runnable> accept = new ArrayList<>();
        // Queues the accept's background task instead of running it, so the test decides when it
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(accept::add);
        ShadowChoreographer.setPaused(true); // frames wait for the test's clock
        row.findViewById(R.id.accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // fading in
        // The accept writes the inviter into Users while it runs. The observer then waits for the
        // feed to request a layout, unpauses frames and advances one frame, so the feed reloads
        // before the accept's answer arrives.
        f.app.getContentResolver().registerContentObserver(Users.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) { // on the accept's thread, before its answer
                // Unregisters first, so that only the first Users change drives the reload.
                f.app.getContentResolver().unregisterContentObserver(this);
                f.until(feed::isLayoutRequested);
                ShadowChoreographer.setPaused(false);
                shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            }
        });
        // From here on, tasks run inline, so the work the answer starts finishes within the call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Runs the queued accept on the test's thread, which triggers the observer above.
        accept.get(0).run();
        // The reload has detached the tapped row by the time the answer comes.
        assertNull(row.getParent());
        // One group is joined and one invite remains.
        f.until(() -> f.localRows(Groups.CONTENT_URI) == 1 && f.localRows(Invites.CONTENT_URI) == 1);
        f.until(() -> feed.getAdapter().getCount() == 2); // the invite left, and the feed's header
        assertTrue(feed.isEnabled()); // its rows can still be tapped
        // The first decline button found belongs to the one invite left.
        select.findViewById(R.id.decline_button).performClick();
        f.until(() -> f.localRows(Invites.CONTENT_URI) == 0);
        assertEquals(1, f.localRows(Groups.CONTENT_URI));
        // The test does not fix which invite was shown first, so the joined group is whichever one
        // is now stored locally.
        String joined = f.localGroupName(lees) != null ? lees : hikers;
        // The joined group's full members are Ann and Bo.
        assertEquals(2, GroupsHelper.countFullMembersInGroup(f.serverGroupOf(joined)));
        f.logIn(f.ann);
        // Back as Ann, no invites remain outstanding, because both were answered.
        assertEquals("", f.sentInviteEmails());
    }

    @Test
    public void acceptAnInviteAndScrollOnRemovesThatInvite() {
        String bo = GroupsFixture.newEmail();
        // Twelve groups, each inviting Bo.
        for (int i = 0; i < 12; i++) f.serverInvite(f.serverGroup("G" + i), bo);
        f.signUp(bo);
        ListView feed = (ListView) f.logIn(bo).findViewById(android.R.id.list);
        // 13 items means 12 invites plus the feed's header.
        f.until(() -> feed.getCount() == 13 && feed.getChildCount() > 0);
        View row = feed.getChildAt(0);
        // The progress view's tag holds the id of the invite the row is bound to, which is what
        // the checks below compare.
        Object accepted = row.findViewById(R.id.invites_progress).getTag();
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        row.findViewById(R.id.accept_button).performClick();
        // Scrolls by half a row at a time until the tapped row's recycled view is bound to another
        // invite.
        f.until(() -> { // scrolling on, until the tapped row's view shows a later invite
            feed.scrollListBy(row.getHeight() / 2);
            return !accepted.equals(row.findViewById(R.id.invites_progress).getTag());
        });
        Object shown = row.findViewById(R.id.invites_progress).getTag();
        tasks.remove(0).run(); // the accept; the local clean-up it starts waits
        f.idle();
        String listed = "";
        // Lists every invite id except the last item, which is the header, each followed by a
        // space.
        for (int i = 0; i < feed.getCount() - 1; i++) listed += ((MyInvite) feed.getItemAtPosition(i)).id + " ";
        // The invite now shown in the recycled view is still listed, so the accept removed only
        // the invite it was tapped for.
        assertTrue(listed.contains(shown + " "));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Runs the clean-ups that were queued, inline.
        tasks.forEach(Runnable::run);
        // 12 items means 11 invites plus the header, and the accepted invite is no longer first.
        f.until(() -> feed.getCount() == 12 && !accepted.equals(((MyInvite) feed.getItemAtPosition(0)).id));
    }

    @Test
    public void invitesAnsweredAsTheScreenTurns() {
        String bo = GroupsFixture.newEmail();
        f.serverInvite(f.serverGroup("Lees"), bo);
        f.serverInvite(f.serverGroup("Hikers"), bo);
        f.signUp(bo);
        SelectGroupActivity select = f.logIn(bo);
        ListView feed = (ListView) select.findViewById(android.R.id.list);
        // 3 items means the two invites plus the header.
        f.until(() -> feed.getCount() == 3 && feed.getChildCount() > 0);
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        feed.getChildAt(0).findViewById(R.id.accept_button).performClick();
        // Moves the other invite to the top, so child 0 becomes that invite's row.
        feed.setSelection(1); // on to the other invite
        f.idle();
        feed.getChildAt(0).findViewById(R.id.decline_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // its progress fades in
        // The accept was queued first, so index 1 holds the decline.
        tasks.remove(1).run(); // the decline answers
        // Runs main-looper tasks one at a time until the declined row has left the feed.
        do shadowOf(Looper.getMainLooper()).runOneTask(); while (feed.getCount() == 3); // its row slides out
        select.recreate(); // as the screen turns, and the accept answers after
        // After the removal, index 0 holds the accept, which now answers to the recreated screen.
        tasks.remove(0).run();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The accepted group is stored locally even though the screen was recreated before the
        // answer.
        f.until(() -> f.localRows(Groups.CONTENT_URI) == 1);
    }

    @Test
    public void manageInvitesAndMembers() {
        String groupId = f.serverGroup("Lees");
        f.serverInvite(groupId, "cy@example.com");
        // f.member returns the new member's id and leaves that member's email in f.email.
        String boId = f.member(groupId);
        String bo = f.email;
        f.logIn(f.ann);
        GroupManagementActivity manage = f.manage(groupId);
        // The fixture's confirm handles the confirmation that this button opens.
        f.confirm(f.row(manage, "cy@example.com").findViewById(R.id.group_mgmt_button2)); // resend
        f.confirm(f.row(manage, "cy@example.com").findViewById(R.id.group_mgmt_button3)); // cancel
        // Resend followed by cancel leaves no invite outstanding.
        f.until(() -> f.sentInviteEmails().isEmpty());

        ((GroupManagementFragment) manage.getSupportFragmentManager().findFragmentById(R.id.container)).onFreezeAccount(boId, "Bo");
        // Passing null confirms the dialog that onFreezeAccount opened, without clicking any view.
        f.confirm(null);
        f.until(() -> f.serverGroupOf(groupId).getUserDataFor(boId).isFrozen());
        // The unlock task is run directly rather than through the screen.
        new UnlockUserTask(manage, groupId, boId).execute();
        f.until(() -> !f.serverGroupOf(groupId).getUserDataFor(boId).isFrozen());

        f.confirm(f.row(manage, bo).findViewById(R.id.group_mgmt_button3)); // remove
        // Once the member is removed, the server has no user data for that member in the group.
        f.until(() -> f.serverGroupOf(groupId).getUserDataFor(boId) == null);
    }

    /** The screen's action, as its action bar shows it. */
    private static String action(EditGroupActivity screen) {
        // Reads the title of the menu item whose id is Menu.FIRST.
        return shadowOf(screen).getOptionsMenu().findItem(Menu.FIRST).getTitle().toString();
    }

    @Test
    public void editAGroupsName() {
        String groupId = f.serverGroup("Lees");
        f.logIn(f.ann);
        GroupManagementActivity manage = f.manage(groupId);
        manage.findViewById(R.id.group_action).performClick();
        EditGroupActivity edit = f.open(f.next(manage));
        assertEquals(edit.getString(R.string.group_edit_title), edit.getTitle().toString());
        // The action reads Save both before and after the name changes.
        assertEquals(edit.getString(R.string.save), action(edit));
        ((EditText) edit.findViewById(R.id.group_create_name)).setText("Lee clan");
        // Lets the text change settle before the menu is read again.
        f.idle();
        assertEquals(edit.getString(R.string.save), action(edit));
        ((CreateGroupFragment) edit.getSupportFragmentManager().findFragmentById(R.id.container)).onActionClicked();
        // The name reaches the server first and the local copy second.
        f.until(() -> "Lee clan".equals(f.serverGroupOf(groupId).getName()));
        assertEquals("Lee clan", f.localGroupName(groupId));
    }

    @Test
    public void leaveAGroupAsItsLastMemberDeletesIt() {
        String groupId = f.serverGroup("Lees");
        f.logIn(f.ann);
        GroupManagementActivity manage = f.manage(groupId);
        // Ann is the group's only member, so leaving also deletes the group.
        f.confirm(manage.findViewById(R.id.group_leave_button));
        f.until(() -> shadowOf(manage).peekNextStartedActivity() != null);
        assertEquals(SelectGroupActivity.class.getName(), f.next(manage).getComponent().getClassName());
        // The group is gone locally and on the server.
        assertNull(f.localGroupName(groupId));
        assertNull(f.serverGroupOf(groupId));
        // Listing groups then returns an empty list rather than a failure.
        assertEquals(new ArrayList<>(), f.send(new CabinGroupsList(f.app))); // in no group now: none, not a failure
    }

    @Test
    public void renameAndLeaveAGroupFromItsSettings() {
        String groupId = f.serverGroup("Lees");
        f.logIn(f.ann);
        // Settings gets the server's group object itself as the group to open.
        SettingsActivity settings = f.open(new Intent(f.app, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_GROUP_TO_OPEN_SETTINGS_FOR, f.serverGroupOf(groupId)));
        EditText name = (EditText) settings.findViewById(R.id.settings_group_name);
        name.setText("Lee clan");
        // An Enter key-up in the name field submits the new name.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        f.until(() -> "Lee clan".equals(f.serverGroupOf(groupId).getName()));
        f.confirm(settings.findViewById(R.id.leave_group_button));
        f.until(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(SelectGroupActivity.class.getName(), f.next(settings).getComponent().getClassName());
        assertNull(f.serverGroupOf(groupId));
        assertNull(f.localGroupName(groupId));
    }
}
