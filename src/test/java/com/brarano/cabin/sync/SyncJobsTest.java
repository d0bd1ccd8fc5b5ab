package com.brarano.cabin.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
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
}
