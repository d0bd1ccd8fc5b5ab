package com.brarano.cabin.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.routes.CabinLogout;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.users.CurrentUserHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private Application mApp;
    private Member mMe, mOther;
    private String mGid;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mMe = Member.signUp("Ann");
        mOther = Member.signUp("Bob");
        mGid = mOther.groupWith(mMe);
        mMe.logInOnTheApp(mApp);
    }

    static String one(Uri uri, String column, String where, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, where, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void sync(Class<? extends AbstractSyncAdapterService> service, String authority) {
        AbstractSyncAdapterService s = Robolectric.buildService(service).create().get();
        s.onBind(new Intent("android.content.SyncAdapter"));
        s.getSyncAdapter().onPerformSync(new Account(mMe.email, "com.brarano.cabin.account"), new Bundle(),
                authority, null, new SyncResult());
    }

    /** What the other member changed on the server, as the cache shows it after a sync. */
    private void otherMemberChanges() {
        mOther.call("PUT", "v2/profile", "firstName", "Robert");
        mOther.call("POST", "v2/reminders", "gid", mGid, "title", "Buy milk", "assignedTo", mMe.id);
        mOther.call("POST", "v2/chats/" + mOther.everyoneChat(mGid) + "/comments", "title", "Hi all", "uid", mOther.id);
    }

    private void assertPulled() {
        assertEquals("Robert", one(CircusContentContract.Users.CONTENT_URI, "nickName", "id = ?", mOther.id));
        assertEquals(mMe.id, one(CircusContentContract.Tasks.CONTENT_URI, "assignedTo", "textContent = ?", "Buy milk"));
        assertEquals(mOther.id, one(CircusContentContract.Messages.CONTENT_URI, "author", "textContent = ?", "Hi all"));
    }

    @Test
    public void theSyncAdaptersPullWhatAnotherMemberChanged() {
        otherMemberChanges();
        sync(UsersSyncAdapterService.class, "com.brarano.cabin.sync.users");
        sync(ContentSyncAdapterService.class, "com.brarano.cabin.sync.content");
        sync(LocationSyncAdapterService.class, "com.brarano.cabin.sync.location");
        assertPulled();
    }

    @Test
    public void withAutoSyncOffTheReplacementServicePullsTheSame() throws Exception {
        ContentResolver.setMasterSyncAutomatically(false);
        otherMemberChanges();
        mApp.startService(new Intent(mApp, AutoSyncReplacementService.class).setAction(AutoSyncReplacementService.ACTION_SYNC_FULL));
        Member.runStartedServices(mApp);
        assertPulled();
    }

    @Test
    public void aSessionThatEndedOnTheServerEndsItInTheAppOnTheNextSync() {
        // The server forgets the app's session (the app is told nothing).
        new CabinLogout(mApp) {
            @Override
            protected void onLogoutSuccess() {
            }
        }.sendRequest(CabinRequestFacade.getInstance());
        sync(UsersSyncAdapterService.class, "com.brarano.cabin.sync.users");
        ShadowLooper.idleMainLooper();
        assertFalse(CurrentUserHelper.hasLoggedIn(mApp));
    }

    private int count(Uri uri, String where, String... args) {
        try (Cursor c = mApp.getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void remindersArePagedThenOnlyChangesAfterTheLastSyncCome() {
        Uri tasks = CircusContentContract.Tasks.CONTENT_URI;
        String first = null;
        for (int i = 0; i < 105; i++) { // more than one page of the stand-in
            String id = mOther.call("POST", "v2/reminders", "gid", mGid, "title", "R" + i, "assignedTo", mMe.id)
                    .getAsJsonObject().get("_id").getAsString();
            first = first == null ? id : first;
        }
        new CabinRemindersSynchronizer(mApp).synchronize(SynchronizeAction.ALL_NEW);
        assertEquals(105, count(tasks, null));

        mOther.call("PUT", "v2/reminders/" + first, "title", "R0 changed");
        assertEquals(1, new CabinRemindersSynchronizer(mApp).synchronize(SynchronizeAction.ALL_NEW).getEntriesRetrieved());
        assertEquals("R0 changed", one(tasks, "textContent", "id = ?", first));
        assertEquals(105, count(tasks, null));

        // A reminder deleted here goes from the server, then from the cache.
        ContentValues deleted = new ContentValues();
        deleted.put("isDeleted", 1);
        deleted.put("isDirty", 1);
        mApp.getContentResolver().update(tasks, deleted, "id = ?", new String[] {first});
        new CabinRemindersSynchronizer(mApp).synchronize(SynchronizeAction.ALL_NEW);
        assertEquals(0, count(tasks, "id = ?", first));
        assertFalse(mOther.call("GET", "v2/reminders").toString().contains(first)); // newest first, when there
    }

    @Test
    public void feedItemsTheServerNoLongerListsAreDeleted() {
        Uri feed = CircusContentContract.ActivityFeedData.CONTENT_URI;
        mOther.call("POST", "v2/reminders", "gid", mGid, "title", "Buy milk", "assignedTo", mMe.id);
        ContentValues gone = new ContentValues();
        gone.put("id", "n-gone");
        gone.put("groupId", mGid);
        gone.put("type", "TASK_CHANGED");
        mApp.getContentResolver().insert(feed, gone);

        new ActivityFeedSynchronizer(mApp).synchronize(SynchronizeAction.ALL_NEW);
        assertEquals(0, count(feed, "id = ?", "n-gone"));
        assertEquals("TASK_ASSIGNED", one(feed, "type", null));
    }
}
