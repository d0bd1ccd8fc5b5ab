/*
 * Drives the group home screen through Robolectric, using a HomeFixture that creates users,
 * groups, messages and reminders on the server and then logs back in as the member. Most tests set
 * up server data through the fixture, open CabinActivity with an intent from the fixture, run the
 * services the activity started, and then wait until the expected card or fragment shows, because
 * the screen fills in from background work. Started activities and services are read from
 * Robolectric's shadows in the order they were queued: getNextStartedActivity removes the intent
 * it returns, while peekNextStartedActivity leaves it in place. tearDown waits for background work
 * so that one test's tasks do not run into the next test.
 */
package com.brarano.cabin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.api.model.GroupType;
import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v2.model.impl.InvitedUserGroupDetails;
import com.brarano.api.v2.routes.CabinInviteCreate;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.api.v2.routes.CabinChatList;
import com.brarano.cabin.activity.LatestActivityFragment;
import com.brarano.cabin.chat.ChatActivity;
import com.brarano.cabin.comments.AddTextCommentDialogFragment;
import com.brarano.cabin.groups.CreateGroupDetails;
import com.brarano.cabin.groups.CreateGroupTask;
import com.brarano.cabin.location.MapListActivity;
import com.brarano.cabin.login.StartActivity;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.profile.AboutAppActivity;
import com.brarano.cabin.profile.GroupManagementActivity;
import com.brarano.cabin.settings.SettingsActivity;
import com.brarano.cabin.sync.GroupsSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.tasks.ProfileToDoFragment;
import com.brarano.cabin.users.CurrentUserHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

/**
 * The group's home, as SelectGroupActivity opens it for a logged-in member: the latest-activity
 * card, the first run, replying from the card, the side menu and About.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * A new fixture for each test; the tests read its user, group, application, e-mail and request
     * facade fields.
     */
    private HomeFixture f;

    @Before
    public void setUp() {
        f = new HomeFixture();
    }

    @After
    public void tearDown() throws Exception {
        // Waiting here stops background work this test started from running into the next test's
        // setup.
        HomeFixture.awaitBackgroundWork();
    }

    private CabinActivity openGroup(Intent intent) throws Exception {
        // setup() takes the activity through resume; the services it starts along the way are then
        // run, so the data they sync is in place before the test looks.
        CabinActivity home = Robolectric.buildActivity(CabinActivity.class, intent).setup().get();
        f.runStartedServices();
        return home;
    }

    private static <T extends Fragment> T shown(CabinActivity home, Class<T> type) {
        // The tabs are child fragments of the fragment in cabin_home_container, so the search goes
        // one manager down; it returns the first fragment of the type, or null if none is attached
        // yet, which callers poll for.
        for (Fragment tab : home.getSupportFragmentManager().findFragmentById(R.id.cabin_home_container)
                .getChildFragmentManager().getFragments()) {
            if (type.isInstance(tab)) {
                return type.cast(tab);
            }
        }
        return null;
    }

    /** Waits for the card to show the text in the view of that id. */
    private static void assertCardShows(CabinActivity home, int id, String text) throws Exception {
        // Both the view's presence and its text are checked, since the card may not be inflated
        // yet when polling starts.
        HomeFixture.idleUntil(() -> home.findViewById(id) != null && text.equals(((TextView) home.findViewById(id)).getText().toString()));
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time, so work posted with a delay up to
        // then runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aGroupWithAMessageAReminderAndANewMemberShowsThreeFeedItems() throws Exception {
        // The three feed items are the new member's join, their message and their reminder, all
        // made as that member before switching back.
        f.memberOfAGroup();
        String bo = f.aNewMemberJoins();
        f.postMessage(bo, "Hi all");
        f.assignReminder(bo, "Buy milk");
        f.backAsMember();

        CabinActivity home = openGroup(f.openGroupFromTheLauncher());

        // The card shows the newest of the three: the reminder Bo set.
        assertCardShows(home, R.id.task_text, "Buy milk");
        // The provider's feed table must hold all three items, although the card shows only the
        // newest.
        Cursor feed = home.getContentResolver().query(CircusContentContract.ActivityFeedData.CONTENT_URI, null, null, null, null);
        assertEquals(3, feed.getCount());
        feed.close();
        // The activity title is the group's name.
        assertEquals("Lees", home.getTitle());
    }

    @Test
    public void aNewGroupShowsTheFirstRunScreenUntilGetStarted() throws Exception {
        // The group is made with CreateGroupTask, and the looper is idled after get(), so what the
        // task posts to the main thread has run before the home opens.
        f.userId = f.signUp("Ann", f.email);
        CurrentUserHelper.saveCurrentUserId(f.app, f.userId);
        f.group = new CreateGroupTask(f.app, new CreateGroupDetails("Lees", GroupType.Family)).execute().get();
        ShadowLooper.idleMainLooper();
        f.runStartedServices();

        CabinActivity home = openGroup(f.openGroupIntent());
        // A new group shows the first-run fragment in the pager instead of the latest-activity
        // one.
        HomeFixture.idleUntil(() -> shown(home, FirstRunFragment.class) != null);

        home.findViewById(R.id.first_run_get_started_button).performClick();
        // The switch to the latest-activity tab is not immediate, so two seconds of looper time
        // are allowed to pass.
        idleFor(2000);
        assertNotNull(shown(home, LatestActivityFragment.class));
        // Because the read defaults to true, the check passes only if Get Started has written the
        // ShouldRunFirstRunExperience key as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("ShouldRunFirstRunExperience", true));
    }

    @Test
    public void replyingFromAFeedCardPostsToTheChat() throws Exception {
        f.memberOfAGroup();
        String bo = f.aNewMemberJoins();
        f.postMessage(bo, "Hi all");
        f.backAsMember();
        CabinActivity home = openGroup(f.openGroupIntent());
        // The card must show the message before reply is pressed, since the reply goes to that
        // card's chat.
        assertCardShows(home, R.id.chat_text, "Hi all");

        home.findViewById(R.id.reply_button).performClick();
        idleFor(1000);
        // The reply button opens a popup window rather than a dialog, so the popup is found
        // through the application shadow.
        View popup = shadowOf(f.app).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.reply_text).performClick();
        idleFor(1000);
        // Choosing text in the popup shows the comment dialog fragment under the tag dialog.
        AddTextCommentDialogFragment dialog = (AddTextCommentDialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.text_comment)).setText("On my way");
        dialog.getView().findViewById(R.id.positive_button).performClick();
        // Posting runs as a started service, and running it sends the comment before the chat is
        // fetched from the server.
        f.runStartedServices();

        // Fetches up to ten comments of the group's chats and takes the first chat's list; the new
        // comment is expected to be the last entry.
        List<CabinChatMessage> messages = new CabinChatList(f.app, f.group.getId(), 0).setNumberOfComments(10)
                .sendRequest(f.facade).getResult().values().iterator().next();
        assertEquals("On my way", messages.get(messages.size() - 1).getText());
    }

    private static String nextStarted(android.app.Activity activity) {
        // Peeks without removing, so a later getNextStartedActivity still returns the same intent;
        // null means nothing was started.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Clicks the view, then OK in the dialog it shows; returns the activity started. */
    private static Intent confirm(android.app.Activity activity, View view) {
        // The click must show the dialog; idling after OK runs what the button posts, and then the
        // started intent is taken off the queue.
        view.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theSideMenuOpensItsScreens() throws Exception {
        f.memberOfAGroup();
        f.aNewMemberJoins();
        f.backAsMember();
        CabinActivity home = openGroup(f.openGroupIntent());
        NavigationFragment nav = (NavigationFragment) home.getSupportFragmentManager().findFragmentById(R.id.cabin_navigation_container);
        ListView items = nav.getListView();
        // One entry for each side-menu row, in order; null means the row starts no activity, and
        // the count check fails if rows are added or removed.
        Class<?>[] opened = {null, MapListActivity.class, GroupManagementActivity.class, AboutAppActivity.class};
        assertEquals(opened.length, items.getCount());
        for (int i = 0; i < opened.length; i++) {
            // The slider is opened again before each row, so every click starts from the same
            // state.
            home.showNavigationSlider(true);
            // performItemClick needs the row view, built here from the adapter, plus the row's
            // position and id; the position is passed as the id too.
            items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            ShadowLooper.idleMainLooper();
            assertEquals(opened[i] == null ? null : opened[i].getName(), nextStarted(home));
            // Taking the intent off the queue keeps it from being seen by the next row's check;
            // for the null row it is null and is not used.
            Intent started = shadowOf(home).getNextStartedActivity();
            if (opened[i] == GroupManagementActivity.class) {
                // Group management must be opened for this group, which is passed in ExtraGroupId.
                assertEquals(f.group.getId(), started.getStringExtra("ExtraGroupId"));
            }
        }

        // Settings is in the options menu, not the side menu; true means the activity handled the
        // item.
        assertTrue(home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.cabin_menu_settings)));
        assertEquals(SettingsActivity.class.getName(), nextStarted(home));
        // Share and feedback both ask for confirmation first; share starts an ACTION_SEND, and
        // feedback is told apart by the message/rfc822 e-mail type.
        assertEquals(Intent.ACTION_SEND, confirm(home, nav.getView().findViewById(R.id.share_cabin)).getAction());
        assertEquals("message/rfc822", confirm(home, nav.getView().findViewById(R.id.send_feedback)).getType());
    }

    @Test
    public void aboutShowsTheTermsPrivacyAndLicencesAndSendsATroubleshootingReport() throws Exception {
        f.memberOfAGroup();
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, new Intent(f.app, AboutAppActivity.class)).setup().get();
        // Buttons and titles are paired by index: each button must show a dialog titled with the
        // matching string.
        int[] buttons = {R.id.about_app_view_tos, R.id.about_app_view_privacy, R.id.about_app_view_licenses};
        int[] titles = {R.string.about_app_tos, R.string.about_app_privacy_policy, R.string.about_app_licenses};
        for (int i = 0; i < buttons.length; i++) {
            about.findViewById(buttons[i]).performClick();
            assertEquals(about.getString(titles[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }

        assertEquals("message/rfc822", confirm(about, about.findViewById(R.id.sendFeedback)).getType());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        about.findViewById(R.id.sendTroubleshootingInfo).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report is built in the background, so the test polls until the e-mail intent has
        // been started.
        HomeFixture.idleUntil(() -> shadowOf(about).peekNextStartedActivity() != null);
        Intent report = shadowOf(about).getNextStartedActivity();
        // The report text must contain the logged-in user's e-mail.
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains(f.email));
        // The report stays in the app's own storage, is lent to the e-mail app alone and goes when it is done.
        java.io.File kept = new java.io.File(f.app.getCacheDir(), "CabinTroubleshooting/troubleshootingData.zip");
        // A read grant on the URI lets the e-mail app open the zip in the cache directory, and the
        // zip must not be empty.
        assertTrue((report.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 && kept.length() > 0);
        // The stream extra must be a URI that the resolver can open and read at least one byte
        // from.
        assertTrue(f.app.getContentResolver().openInputStream(report.getParcelableExtra(Intent.EXTRA_STREAM)).read() != -1);
        // Handing back RESULT_OK for the report intent has to get the zip deleted.
        shadowOf(about).receiveResult(report, android.app.Activity.RESULT_OK, null);
        assertFalse(kept.exists());
    }

    @Test
    public void aMemberAloneIsAskedToAddMembersUntilOneJoinsAndIsWelcomed() throws Exception {
        f.memberOfAGroup();
        // The only message is the user's own, so the group has no other member yet.
        f.postMessage(f.userId, "Anyone?");
        CabinActivity alone = openGroup(f.openGroupIntent());
        // A member who is alone sees the first-user card, and the latest-activity card is hidden.
        HomeFixture.idleUntil(() -> alone.findViewById(R.id.first_user_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, alone.findViewById(R.id.latest_activity).getVisibility());
        // An invite shows the waiting card; once it is cancelled, only the first-user card shows.
        new CabinInviteCreate(f.app, f.group.getId(), new InviteeImpl("cy@example.com", "Cy")).sendRequest(f.facade);
        // Syncing the groups and running the started services brings the new invite into the local
        // data that the waiting card reads.
        new GroupsSynchronizer(f.app).synchronize(SynchronizeAction.ALL_NEW);
        f.runStartedServices();
        View waiting = alone.findViewById(R.id.waiting_for_invitees_layout);
        HomeFixture.idleUntil(() -> waiting.getVisibility() == View.VISIBLE);
        ViewGroup heads = (ViewGroup) alone.findViewById(R.id.group_members);
        // Member and invitee heads share one container; only heads tagged with an InviteHolder are
        // clicked, which brings up the cancel button confirmed below.
        for (int i = 0; i < heads.getChildCount(); i++) {
            if (heads.getChildAt(i).getTag() instanceof InvitedUserGroupDetails.InviteHolder) heads.getChildAt(i).performClick();
        }
        // Cancelling the only invite leaves no one pending, so the screen goes back to the
        // first-user card.
        confirm(alone, alone.findViewById(R.id.map_list_invited_cancel_button));
        HomeFixture.idleUntil(() -> alone.findViewById(R.id.first_user_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, waiting.getVisibility());

        f.aNewMemberJoins();
        f.backAsMember();
        CabinActivity home = openGroup(f.openGroupIntent());
        // Once a member joins, the card welcomes them by name, using the welcome string formatted
        // with that name.
        assertCardShows(home, R.id.chat_text, home.getString(R.string.latest_activity_welcome_new_member, "Bo"));
        home.findViewById(R.id.reply).performClick();
        idleFor(1000);
        assertEquals(ChatActivity.class.getName(), nextStarted(home));
        Intent chat = shadowOf(home).getNextStartedActivity();
        // Reply on the welcome card opens the chat directly, carrying the card's id, instead of
        // opening a popup.
        assertNotNull(chat.getStringExtra("ExtraCardId"));
    }

    @Test
    public void aChatNotificationOpensTheChatTabOrTheOneChatItNames() throws Exception {
        f.memberOfAGroup();
        // The notification extras ask for the chats section and name the content to clear for
        // notification 10000.
        ActivityController<CabinActivity> controller = Robolectric.buildActivity(CabinActivity.class, f.openGroupIntent()
                .putExtra("ExtraFocussedSection", NavigationFragment.Item.Chats.toString())
                .putExtra("ExtraNotificationId", 10000).putExtra("ExtraNotificationContentIdsToClear", new String[]{"m1"})).setup();
        CabinActivity home = controller.get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // The pager's current item must be the chat tab's index in TabIndex.
        assertEquals(CabinHomeFragment.TabIndex.Chat.ordinal(), pager.getCurrentItem());
        // The reminders tab shows my to-do list.
        home.findViewById(R.id.tab_reminders).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(CabinHomeFragment.TabIndex.Reminders.ordinal(), pager.getCurrentItem());
        ProfileToDoFragment todo = shown(home, ProfileToDoFragment.class);
        assertNotNull("no to-do list in the pager", todo);
        assertTrue(todo.getView().isShown());
        // Other services were started too, so services are taken off the queue until
        // ClearNotificationsService; if the queue runs out first, the loop throws a
        // NullPointerException.
        Intent clear;
        do {
            clear = shadowOf(f.app).getNextStartedService();
        } while (!ClearNotificationsService.class.getName().equals(clear.getComponent().getClassName()));
        // The content ids given by the notification are passed on to the clearing service.
        assertEquals("m1", clear.getStringArrayExtra("ExtraContentIds")[0]);

        // newIntent delivers a second intent to the running activity; naming a card and a comment
        // opens that chat directly.
        controller.newIntent(new Intent(f.app, CabinActivity.class).putExtra("ExtraFocusedCardId", "c1")
                .putExtra("ExtraFocusedCardDbId", 5L).putExtra("ExtraFocusedCommentId", "m2"));
        assertEquals(ChatActivity.class.getName(), nextStarted(home));
        Intent chat = shadowOf(home).getNextStartedActivity();
        // The card's database id is passed on, and the group id the activity already holds is
        // added, since the new intent named no group.
        assertEquals(5L, chat.getLongExtra("ExtraCardDbId", 0));
        assertEquals(f.group.getId(), chat.getStringExtra("ExtraGroupId"));
    }

    @Test
    public void theHomeNeedsALoginAndFallsBackToTheLastGroup() throws Exception {
        // No one is logged in at this point.
        Intent open = new Intent(f.app, CabinActivity.class).putExtra("ExtraGroupId", "g1");
        CabinActivity home = Robolectric.buildActivity(CabinActivity.class, open).setup().get();
        // With no login, the home finishes at once and goes to StartActivity, carrying the
        // original intent so the group can be opened after login.
        assertTrue(home.isFinishing());
        assertEquals(StartActivity.class.getName(), nextStarted(home));
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals("g1", ((Intent) login.getParcelableExtra("ExtraPostLoginIntent")).getStringExtra("ExtraGroupId"));
        HomeFixture.awaitBackgroundWork(); // the logout it started, before a member logs in

        f.memberOfAGroup();
        // A logged-in user with no group named, and none opened before, still gets a home that
        // finishes.
        assertTrue(Robolectric.buildActivity(CabinActivity.class, new Intent(f.app, CabinActivity.class)).setup().get().isFinishing());
        openGroup(f.openGroupIntent());
        // Home from the side menu of another screen names no group.
        home = Robolectric.buildActivity(CabinActivity.class, new Intent(f.app, CabinActivity.class)).setup().get();
        assertFalse(home.isFinishing());
        assertEquals(f.group.getId(), home.getIntent().getStringExtra("ExtraGroupId"));
    }
}
