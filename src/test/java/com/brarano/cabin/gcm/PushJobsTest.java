/*
 * Tests how the app handles GCM pushes, end to end against TestBackend. Members sign up on the
 * backend, and their actions through Member.call make it queue pushes for "me". deliverQueued
 * takes exactly one queued push and checks its type. deliver sends that payload as an ordered
 * RECEIVE broadcast, runs the services the app started, keeps the location service intents
 * returned in mNotRun and collects the notifications shown. Assertions then compare notification
 * text and read the local provider rows through Member.one.
 */
package com.brarano.cabin.gcm;

import static com.brarano.cabin.sync.Member.idOf;
import static com.brarano.cabin.sync.Member.one;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;

import com.brarano.api.gcm.GCM;
import com.brarano.cabin.CabinActivity;
import com.brarano.cabin.R;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.chat.ConsumeChatNotificationsBroadcastReceiver;
import com.brarano.cabin.location.ForceLocationUpdateService;
import com.brarano.cabin.location.ForcePlayServicesLocationService;
import com.brarano.cabin.models.provider.CircusContentContract.*;
import com.brarano.cabin.sync.Member;
import com.brarano.cabin.upgrade.UpgradeCheckHelper;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.NotificationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Pushes as the stand-in queues them (server-api.md §5), handed to the app as the Google service hands them. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private Application mApp;
    private Member mMe, mOther;
    private String mGid;
    private List<Intent> mNotRun;
    private List<Notification> mShown;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mMe = Member.signUp("Ann");
        mOther = Member.signUp("Bob");
        // Other makes a group with me in it, and its id is used by every test.
        mGid = mOther.groupWith(mMe);
        mMe.logInOnTheApp(mApp);
        // Drains the pushes queued while the group was set up, so each test counts only the pushes
        // its own actions cause.
        TestBackend.get().takePushes(mMe.id);
    }

    /** An ordered broadcast to GCMReceiver with the payload as string extras; answers the notifications shown. */
    private List<String> deliver(Map<String, String> push) throws Exception {
        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        // Cleared first, so mShown holds only the notifications this delivery posted.
        manager.cancelAll();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Every payload entry becomes a string extra, as the push service delivers them.
        push.forEach(gcm::putExtra);
        // Ordered, so a receiver with a higher priority can consume the broadcast before the app's
        // own handling.
        mApp.sendOrderedBroadcast(gcm, null);
        // The intents returned for the two location services are kept in mNotRun, where the
        // location tests read their extras.
        mNotRun = Member.runStartedServices(mApp, ForceLocationUpdateService.class, ForcePlayServicesLocationService.class);
        mShown = Shadows.shadowOf(manager).getAllNotifications();
        List<String> shown = new ArrayList<>();
        // Each notification renders as "title: text", e.g. "New message from Bob: Milk?".
        for (Notification n : mShown) shown.add(Shadows.shadowOf(n).getContentTitle() + ": " + Shadows.shadowOf(n).getContentText());
        return shown;
    }

    /** Delivers the one push the stand-in queued for me, of this type. */
    private List<String> deliverQueued(String type) throws Exception {
        // takePushes drains the queue, so a missing push or a second one fails here.
        List<Map<String, String>> pushes = TestBackend.get().takePushes(mMe.id);
        assertEquals(1, pushes.size());
        assertEquals(type, pushes.get(0).get("type"));
        return deliver(pushes.get(0));
    }

    @Test
    public void aChatMessageOfAnotherMemberIsShownAsANotification() throws Exception {
        String chat = mOther.everyoneChat(mGid);
        mOther.call("POST", "v2/chats/" + chat + "/comments", "title", "Milk?", "uid", mOther.id);
        assertEquals(List.of("New message from Bob: Milk?"), deliverQueued("NEW_CHAT_MESSAGE"));
        // The message is also stored locally, with Bob as its author.
        assertEquals(mOther.id, one(Messages.CONTENT_URI, "author", "textContent = ?", "Milk?"));

        // Tapping it opens the chat; dismissing it marks it read.
        Intent tap = Shadows.shadowOf(mShown.get(0).contentIntent).getSavedIntent();
        // Tapping opens CabinActivity with the chat id in ExtraFocusedCardId.
        assertEquals(CabinActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(chat, tap.getStringExtra("ExtraFocusedCardId"));
        mShown.get(0).deleteIntent.send();
        // Runs what the delete intent started before the notification row is read.
        Member.runStartedServices(mApp);
        assertEquals("1", one(Notifications.CONTENT_URI, "isRead", "title = ?", "New message from Bob"));

        // While that chat is open (its screen registers this receiver), its messages make no notification.
        IntentFilter filter = new IntentFilter(NotificationUtils.getNotificationBroadcastAction(mApp));
        // Priority 1 puts this receiver ahead in the ordered broadcast; the empty result at the
        // end shows it consumed the message.
        filter.setPriority(1);
        mApp.registerReceiver(new ConsumeChatNotificationsBroadcastReceiver(chat), filter);
        mOther.call("POST", "v2/chats/" + chat + "/comments", "title", "Bread?", "uid", mOther.id);
        assertEquals(List.of(), deliverQueued("NEW_CHAT_MESSAGE"));
    }

    /** A message in my second group leaves the first group's notification tappable and dismissable. */
    @Test
    public void chatNotificationsOfTwoGroupsKeepTheirOwnIntents() throws Exception {
        Member cat = Member.signUp("Cat");
        String catGroup = cat.groupWith(mMe);
        // Logging in again syncs Cat's group too, and the pushes this queues are drained next.
        mMe.logInOnTheApp(mApp); // the second group is synced too
        TestBackend.get().takePushes(mMe.id);
        mOther.call("POST", "v2/chats/" + mOther.everyoneChat(mGid) + "/comments", "title", "Milk?", "uid", mOther.id);
        deliverQueued("NEW_CHAT_MESSAGE");
        // Kept before the next delivery, whose cancelAll removes it from the manager; its
        // PendingIntents can still be sent.
        Notification first = mShown.get(0);
        cat.call("POST", "v2/chats/" + cat.everyoneChat(catGroup) + "/comments", "title", "Tea?", "uid", cat.id);
        assertEquals(List.of("New message from Cat: Tea?"), deliverQueued("NEW_CHAT_MESSAGE"));

        // Both intents of the earlier notification still act on Bob's entry only, so Cat's entry
        // stays unread.
        first.contentIntent.send();
        first.deleteIntent.send();
        Member.runStartedServices(mApp);
        assertEquals("1", one(Notifications.CONTENT_URI, "isRead", "title = ?", "New message from Bob"));
        assertEquals("0", one(Notifications.CONTENT_URI, "isRead", "title = ?", "New message from Cat"));
    }

    @Test
    public void theDeviceRegistersItsPushIdWithTheServer() throws Exception {
        UpdateGCMService.ensureDeviceRegistered(mApp);
        // Running the started services completes the registration, after which the backend lists
        // exactly this id for me.
        Member.runStartedServices(mApp);
        String regId = GCM.getRegistrationId(mApp);
        assertFalse(regId.isEmpty());
        assertEquals(List.of(regId), TestBackend.get().gcmIds(mMe.id));

        // A push reaching a logged-out device is dropped and the device unregistered.
        CurrentUserHelper.clearCurrentUserState(mApp);
        assertEquals(List.of(), deliver(Map.of("type", "PROMO_MESSAGE", "message", "Hi")));
        assertEquals(List.of(), TestBackend.get().gcmIds(mMe.id));
    }

    @Test
    public void reminderPushesStoreTheReminderAndTellTheAssignee() throws Exception {
        // Assigned, changed and finished each yield one notification, and the completer is stored
        // on the task row.
        String id = idOf(mOther.call("POST", "v2/reminders", "gid", mGid, "title", "Buy milk", "assignedTo", mMe.id));
        assertEquals(List.of("New reminder from Bob: Buy milk"), deliverQueued("TASK_ASSIGNED"));
        mOther.call("PUT", "v2/reminders/" + id, "title", "Buy oat milk");
        assertEquals(List.of("New reminder from Bob: Buy oat milk"), deliverQueued("TASK_CHANGED"));
        mOther.call("PUT", "v2/reminders/" + id, "completedDate", "1700000000000", "completedBy", mOther.id);
        assertEquals(List.of("Bob completed a reminder: Buy oat milk"), deliverQueued("TASK_FINISHED"));
        assertEquals(mOther.id, one(Tasks.CONTENT_URI, "completedBy", "id = ?", id));

        // The deleter stands in as assignee (server-api.md §10.19): the assignee is not told, the row is marked.
        mOther.call("DELETE", "v2/reminders/" + id);
        // Deleting yields no notification but marks the local row as deleted.
        assertEquals(List.of(), deliverQueued("TASK_DELETED"));
        assertEquals("1", one(Tasks.CONTENT_URI, "isDeleted", "id = ?", id));
    }

    @Test
    public void memberPushesKeepTheMembershipsAndTellOfJoinsAndRemovals() throws Exception {
        Member cat = Member.signUp("Cat");
        // Other invites Cat's email to the group, and Cat accepts the invite id that came back.
        cat.call("POST", "v2/invites/" + idOf(mOther.call("POST", "v2/groups/" + mGid + "/invites", "email", cat.email)) + "/accept");
        assertEquals(List.of("New member: Cat joined your group"), deliverQueued("WELCOME_NEW_MEMBER"));
        assertEquals("Cat", one(Users.CONTENT_URI, "nickName", "id = ?", cat.id));

        // A settings change shows nothing but stores isSharingLocation 0 for Cat in this group.
        cat.call("PUT", "v2/groups/" + mGid + "/settings", "isSharingLocation", "false");
        assertEquals(List.of(), deliverQueued("SETTINGS_UPDATE"));
        assertEquals("0", one(UserGroupData.CONTENT_URI, "isSharingLocation", "userId = ? AND groupId = ?", cat.id, mGid));
        mOther.call("DELETE", "v2/groups/" + mGid + "/users/" + cat.id);
        deliverQueued("REMOVED_MEMBER");
        // Removing Cat deletes the local membership row.
        assertNull(one(UserGroupData.CONTENT_URI, "_id", "userId = ? AND groupId = ?", cat.id, mGid));

        mOther.call("POST", "v2/groups/" + mGid + "/users/" + mMe.id + "/freeze");
        assertEquals(List.of(), deliverQueued("FROZEN_ACCOUNT")); // the handler does nothing with it
        mOther.call("DELETE", "v2/groups/" + mGid + "/users/" + mMe.id);
        assertEquals(List.of("Removed from group: " + mApp.getString(R.string.notification_remove_account_message)),
                deliverQueued("REMOVED_USER"));
        // Being removed also sends a broadcast with this action.
        assertTrue(Shadows.shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i -> "com.lanrodex.circus.removedFromGroup".equals(i.getAction())));
    }

    @Test
    public void inviteAndChatPushesStoreWhatTheyCarry() throws Exception {
        Member cat = Member.signUp("Cat");
        String catGroup = idOf(cat.call("POST", "v2/groups", "name", "Cats", "type", "1"));
        String invite = idOf(cat.call("POST", "v2/groups/" + catGroup + "/invites", "email", mMe.email));
        assertEquals(List.of("New invitation: Cats invited you to a group"), deliverQueued("NEW_INVITE"));
        assertEquals(invite, one(Invites.CONTENT_URI, "id", "id = ?", invite));
        cat.call("DELETE", "v2/invites/" + invite);
        deliverQueued("INVITE_DELETED");
        assertNull(one(Invites.CONTENT_URI, "id", "id = ?", invite));

        // participants is sent as a JSON array string holding my id.
        String chat = idOf(mOther.call("POST", "v2/groups/" + mGid + "/chats", "participants", "[\"" + mMe.id + "\"]"));
        deliverQueued("NEW_CHAT_ACTIVITY");
        assertEquals(chat, one(Chats.CONTENT_URI, "id", "id = ?", chat));
    }

    @Test
    public void locationPushesAskForAFixOrStoreTheReportedOne() throws Exception {
        mOther.call("POST", "v2/users/" + mMe.id + "/location/request", "groupId", mGid);
        deliverQueued("LOCATION_REQUEST");
        // The location request reaches the first intent in mNotRun with the requester's id.
        assertEquals(mOther.id, mNotRun.get(0).getStringExtra("ExtraRequesterId"));

        // Me asks first, then Other reports with requesterId set to me, which queues the update
        // push for me.
        mMe.call("POST", "v2/users/" + mOther.id + "/location/request", "groupId", mGid);
        mOther.call("PUT", "v1/profile/location", "lat", "52.5", "lon", "13.4", "requesterId", mMe.id);
        deliverQueued("LOCATION_UPDATE");
        // The reported latitude 52.5 arrives as a double extra.
        assertEquals(52.5, mNotRun.get(0).getDoubleExtra("ExtraLatitude", 0), 0);

        // All numbers must parse, or nothing is stored.
        deliver(Map.of("type", "LOCATION_UPDATE", "reporterId", mOther.id, "lat", "x", "lon", "1", "updatedAt", "1"));
        // lat "x" does not parse, so no location intent is started.
        assertEquals(List.of(), mNotRun);
    }

    @Test
    public void promoAndUpgradePushes() throws Exception {
        // The message becomes the title and the subtext the text.
        assertEquals(List.of("Spring: New stickers"), deliver(Map.of("type", "PROMO_MESSAGE", "message", "Spring", "subtext", "New stickers")));

        // The app is version 1: a soft upgrade is noted, a forced one logs out.
        deliver(Map.of("type", "UPGRADE_AVAILABLE", "data", "{\"latestVersion\":5,\"forcedVersion\":1}"));
        assertFalse(UpgradeCheckHelper.hasForceUpgradeFlag(mApp));
        assertTrue(CurrentUserHelper.hasLoggedIn(mApp));
        deliver(Map.of("type", "UPGRADE_AVAILABLE", "data", "{\"latestVersion\":5,\"forcedVersion\":3}"));
        assertTrue(UpgradeCheckHelper.hasForceUpgradeFlag(mApp));
        assertFalse(CurrentUserHelper.hasLoggedIn(mApp));
    }
}
