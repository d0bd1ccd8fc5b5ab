package com.brarano.cabin.groups;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;

import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.InvitedUserGroupDetails;
import com.brarano.api.v2.routes.CabinInviteList;
import com.brarano.api.v2.routes.CabinGroupsCreate;
import com.brarano.api.v2.routes.CabinUsersCreate;
import com.brarano.cabin.R;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.profile.GroupManagementActivity;
import com.brarano.cabin.accounts.LoginEventListener;
import com.brarano.cabin.accounts.LoginTask;
import com.brarano.cabin.users.CurrentUserHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A user signed up on the stand-in and stored as the app stores it; runs the app's started
 * services and background work until a condition holds.
 */
class GroupsFixture {
    final Application app = RuntimeEnvironment.getApplication();
    String userId;
    String email;

    GroupsFixture() {
        TestBackend.pointAppAt(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    String signUp(String name) {
        email = UUID.randomUUID() + "@example.com";
        assertTrue(new CabinUsersCreate(app, name, "Lee", email, "abcd1234", null) {
            @Override
            protected boolean onSignupSuccess(String id) {
                userId = id;
                return CurrentUserHelper.saveCurrentUserId(app, id);
            }
        }.sendRequest(CabinRequestFacade.getInstance()).getResult() != null);
        return userId;
    }

    /** Logs in as the login screen does; returns the screen it opens. */
    Intent logIn() {
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new LoginTask(new LoginEventListener() {
            public void showLoginProgress(boolean show) {}
            public void showInvalidEmail() {}
            public void showIncorrectPasssword() {}
            public void clearPassword() {}
            public void clearLoginTask() {}
            public Activity getActivity() { return screen; }
        }, email, "abcd1234").execute();
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return nextActivity(screen);
    }

    CabinGroup serverGroup(String name) {
        return new CabinGroupsCreate(app, name, null, 1).sendRequest(CabinRequestFacade.getInstance()).getResult();
    }

    Intent nextActivity(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the services the app started. */
    void runServices() {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildIntentService(cls, service).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    GroupManagementActivity manage(String groupId) {
        GroupManagementActivity manage = Robolectric.buildActivity(GroupManagementActivity.class,
                new Intent(app, GroupManagementActivity.class).putExtra("ExtraGroupId", groupId)).setup().get();
        until(() -> ((ListFragment) manage.getSupportFragmentManager().findFragmentById(R.id.container)).getListAdapter() != null);
        return manage;
    }

    String localGroupName(String groupId) {
        try (Cursor c = app.getContentResolver().query(CircusContentContract.Groups.CONTENT_URI, new String[] {"name"},
                "id = ?", new String[] {groupId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    int localRows(String table, String where, String... args) {
        Uri uri = table.equals("groups") ? CircusContentContract.Groups.CONTENT_URI
                : table.equals("invites") ? CircusContentContract.Invites.CONTENT_URI
                : CircusContentContract.UserGroupData.CONTENT_URI;
        try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    /** The emails of the invites the user has sent, as the server lists them. */
    String sentInviteEmails() {
        StringBuilder emails = new StringBuilder();
        for (UserGroupData invite : new CabinInviteList(app).sendRequest(CabinRequestFacade.getInstance()).getResult()) {
            emails.append(emails.length() == 0 ? "" : ",")
                    .append(((InvitedUserGroupDetails) invite.getAdditionalMetadata()).getEmail());
        }
        return emails.toString();
    }

    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
