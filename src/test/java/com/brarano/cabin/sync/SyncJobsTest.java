/*
 * Checks that the sync paths pull another member's server changes into the local provider and
 * react to a session ended on the server. setUp signs Ann and Bob up, puts them in a group Bob
 * made, logs Ann into the app and builds her account. Bob changes things through Member.call
 * requests, and the tests then run the sync adapter services as the system binds them, the
 * replacement service used when auto sync is off, or single synchronizers. Results are read back
 * from provider rows with Member.one.
 */
package com.brarano.cabin.sync;

import static com.brarano.cabin.sync.Member.idOf;
import static com.brarano.cabin.sync.Member.one;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.routes.CabinLogout;
import com.brarano.cabin.models.provider.CircusContentContract.*;
import com.brarano.cabin.login.SetupAccountsThread;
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
    private Account mAccount;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mMe = Member.signUp("Ann");
        mOther = Member.signUp("Bob");
        // mGid is the id of the group Bob made with Ann.
        mGid = mOther.groupWith(mMe);
        mMe.logInOnTheApp(mApp);
        // The account takes the type the app's authenticator serves.
        mAccount = new Account(mMe.email, "com.brarano.cabin.account");
    }

    /** One pass of the adapter that the service binds for the system's sync manager. */
    private void sync(Class<? extends AbstractSyncAdapterService> service, String authority) {
        // Binds with the sync adapter action as the system does, then runs one pass of the adapter
        // with no provider client and a fresh SyncResult.
        AbstractSyncAdapterService s = Robolectric.buildService(service).create().get();
        s.onBind(new Intent("android.content.SyncAdapter"));
        s.getSyncAdapter().onPerformSync(mAccount, new Bundle(), authority, null, new SyncResult());
    }

    /**
     * Makes three changes: Bob's profile name, a reminder assigned to Ann and a comment in the
     * group's everyone chat.
     */
    private void otherMemberChanges() {
        mOther.call("PUT", "v2/profile", "firstName", "Robert");
        mOther.call("POST", "v2/reminders", "gid", mGid, "title", "Buy milk", "assignedTo", mMe.id);
        mOther.call("POST", "v2/chats/" + mOther.everyoneChat(mGid) + "/comments", "title", "Hi all", "uid", mOther.id);
    }

    private void assertPulled() {
        // Each change must arrive in its own table: Users, Tasks and Messages.
        assertEquals("Robert", one(Users.CONTENT_URI, "nickName", "id = ?", mOther.id));
        assertEquals(mMe.id, one(Tasks.CONTENT_URI, "assignedTo", "textContent = ?", "Buy milk"));
        assertEquals(mOther.id, one(Messages.CONTENT_URI, "author", "textContent = ?", "Hi all"));
    }

    @Test
    public void theSyncAdaptersPullWhatAnotherMemberChanged() {
        // The login adds the account, of the type the authenticator serves, and syncs it automatically.
        new SetupAccountsThread(mApp, mMe.email, "abcd1234", true).run();
        // The authenticator service must return a binder for the authenticator action.
        assertNotNull(Robolectric.buildService(AccountAuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // Uses the account that the login itself added, replacing the one built in setUp.
        mAccount = AccountManager.get(mApp).getAccountsByType("com.brarano.cabin.account")[0];
        assertTrue(ContentResolver.getSyncAutomatically(mAccount, "com.brarano.cabin.sync.content"));
        otherMemberChanges();
        // Users first, then content, then location.
        sync(UsersSyncAdapterService.class, "com.brarano.cabin.sync.users");
        sync(ContentSyncAdapterService.class, "com.brarano.cabin.sync.content");
        sync(LocationSyncAdapterService.class, "com.brarano.cabin.sync.location");
        assertPulled();
    }

    @Test
    public void withAutoSyncOffTheReplacementServicePullsTheSame() throws Exception {
        // With master sync off, the system's sync would not run.
        ContentResolver.setMasterSyncAutomatically(false);
        otherMemberChanges();
        mApp.startService(new Intent(mApp, AutoSyncReplacementService.class).setAction(AutoSyncReplacementService.ACTION_SYNC_FULL));
        // Runs the service that was started, so the full sync happens before the checks.
        Member.runStartedServices(mApp);
        assertPulled();
    }

    @Test
    public void aSessionThatEndedOnTheServerEndsItInTheAppOnTheNextSync() {
        // The empty override keeps the app unaware of the logout, so only the server has ended the
        // session.
        new CabinLogout(mApp) { // the server forgets the session; the app is not told
            @Override
            protected void onLogoutSuccess() {
            }
        }.sendRequest(CabinRequestFacade.getInstance());
        sync(UsersSyncAdapterService.class, "com.brarano.cabin.sync.users");
        // Runs what the failed sync posted to the main looper, which includes the app's own
        // logout.
        ShadowLooper.idleMainLooper();
        assertFalse(CurrentUserHelper.hasLoggedIn(mApp));
    }

    @Test
    public void aSyncEndedByAnExpiredSessionLeavesNoLogoutReceiverBehind() {
        // A dirty notable place, so PUSH_DIRTY has a request to make with the expired session.
        ContentValues place = new ContentValues();
        place.put("user", mMe.id);
        place.put("latitude", "51.5");
        place.put("longitude", "-0.1");
        place.put("label", "Home");
        place.put("isDirty", 1);
        mApp.getContentResolver().insert(NotableLocation.CONTENT_URI, place);
        new CabinLogout(mApp) { // the server forgets the session; the app is not told
            @Override
            protected void onLogoutSuccess() {
            }
        }.sendRequest(CabinRequestFacade.getInstance());
        new NotableLocationSynchronizer(mApp).synchronize(SynchronizeAction.PUSH_DIRTY);
        // No receiver for the logout action stays registered after the sync ends.
        assertFalse(shadowOf(mApp).hasReceiverForIntent(new Intent("com.lanrodex.circus.logout")));
    }

    @Test
    public void remindersArePagedThenOnlyChangesAfterTheLastSyncCome() {
        String first = idOf(mOther.call("POST", "v2/reminders", "gid", mGid, "title", "R", "assignedTo", mMe.id));
        for (int i = 0; i < 104; i++) { // more than the stand-in's page of 100
            mOther.call("POST", "v2/reminders", "gid", mGid, "title", "R" + i, "assignedTo", mMe.id);
        }
        // 105 means the first reminder plus the 104 in the loop, fetched across pages.
        assertEquals(105, new CabinRemindersSynchronizer(mApp).synchronize(SynchronizeAction.ALL_NEW).getEntriesRetrieved());

        mOther.call("PUT", "v2/reminders/" + first, "title", "R changed");
        // Only the one reminder changed since the last sync comes back.
        assertEquals(1, new CabinRemindersSynchronizer(mApp).synchronize(SynchronizeAction.ALL_NEW).getEntriesRetrieved());
        assertEquals("R changed", one(Tasks.CONTENT_URI, "textContent", "id = ?", first));

        // A reminder deleted here goes from the server, then from the cache.
        ContentValues deleted = new ContentValues();
        deleted.put("isDeleted", 1);
        deleted.put("isDirty", 1);
        mApp.getContentResolver().update(Tasks.CONTENT_URI, deleted, "id = ?", new String[] {first});
        // The deleted, dirty row is pushed to the server and then removed from the cache.
        new CabinRemindersSynchronizer(mApp).synchronize(SynchronizeAction.ALL_NEW);
        assertNull(one(Tasks.CONTENT_URI, "id", "id = ?", first));
        assertFalse(mOther.call("GET", "v2/reminders").toString().contains(first)); // the newest, were it there
    }

    @Test
    public void feedItemsTheServerNoLongerListsAreDeleted() {
        mOther.call("POST", "v2/reminders", "gid", mGid, "title", "Buy milk", "assignedTo", mMe.id);
        ContentValues gone = new ContentValues();
        // A local feed row whose id the server does not list.
        gone.put("id", "n-gone");
        gone.put("groupId", mGid);
        mApp.getContentResolver().insert(ActivityFeedData.CONTENT_URI, gone);

        new ActivityFeedSynchronizer(mApp).synchronize(SynchronizeAction.ALL_NEW);
        // The sync deletes the row the server no longer lists.
        assertNull(one(ActivityFeedData.CONTENT_URI, "id", "id = ?", "n-gone"));
        // The reminder arrives in the feed as a TASK_ASSIGNED item.
        assertEquals("TASK_ASSIGNED", one(ActivityFeedData.CONTENT_URI, "type", null));
    }
}
