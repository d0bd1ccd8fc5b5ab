package com.brarano.cabin.groups;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.InvitedUserGroupDetails;
import com.brarano.api.v2.routes.CabinGroupsCreate;
import com.brarano.api.v2.routes.CabinGroupsList;
import com.brarano.api.v2.routes.CabinInviteAccept;
import com.brarano.api.v2.routes.CabinInviteCreate;
import com.brarano.api.v2.routes.CabinInviteList;
import com.brarano.api.v2.routes.CabinUsersCreate;
import com.brarano.cabin.R;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.accounts.LoginEventListener;
import com.brarano.cabin.accounts.LoginTask;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.profile.GroupManagementActivity;
import com.brarano.cabin.users.CurrentUserHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Users signed up on the stand-in and logged in as the login screen does; runs the services the
 * app starts and its background work until a condition holds.
 */
class GroupsFixture {
    final Application app = RuntimeEnvironment.getApplication();
    String ann; // the first user signed up
    String email;

    GroupsFixture() {
        TestBackend.pointAppAt(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ann = signUp(newEmail());
    }

    static String newEmail() {
        return UUID.randomUUID() + "@example.com";
    }

    <T> T send(BaseCabinApiAction<T> route) {
        return route.sendRequest(CabinRequestFacade.getInstance()).getResult();
    }

    /** Signs up (the session becomes theirs) and stores the user as the app does; returns the email. */
    String signUp(String address) {
        email = address;
        assertNotNull(send(new CabinUsersCreate(app, "Bo", "Lee", email, "abcd1234", null) {
            @Override
            protected boolean onSignupSuccess(String id) {
                return CurrentUserHelper.saveCurrentUserId(app, id);
            }
        }));
        return address;
    }

    /** Logs in with LoginTask as the login screen does, and opens the screen it opens. */
    <T extends Activity> T logIn(String address) {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new LoginTask(new LoginEventListener() {
            public void showLoginProgress(boolean show) {}
            public void showInvalidEmail() {}
            public void showIncorrectPasssword() {}
            public void clearPassword() {}
            public void clearLoginTask() {}
            public Activity getActivity() { return screen; }
        }, address, "abcd1234").execute();
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return open(next(screen));
    }

    String serverGroup(String name) {
        return send(new CabinGroupsCreate(app, name, null, 1)).getId();
    }

    /** Returns the invite id. */
    String serverInvite(String groupId, String address) {
        email = address;
        UserGroupData invite = send(new CabinInviteCreate(app, groupId, new InviteeImpl(address, "Bo")));
        return ((InvitedUserGroupDetails) invite.getAdditionalMetadata()).getInviteId();
    }

    /** Signs up a member of the group, whose email is then in email; returns their id. */
    String member(String groupId) {
        String invite = serverInvite(groupId, newEmail());
        signUp(email);
        assertNotNull(send(new CabinInviteAccept(app, invite)));
        return CurrentUserHelper.getCurrentUserId(app);
    }

    CabinGroup serverGroupOf(String groupId) {
        List<CabinGroup> groups = send(new CabinGroupsList(app)); // null when empty
        for (CabinGroup group : groups == null ? new ArrayList<CabinGroup>() : groups) {
            if (group.getId().equals(groupId)) return group;
        }
        return null;
    }

    String sentInviteEmails() {
        String emails = "";
        List<UserGroupData> invites = send(new CabinInviteList(app)); // null when empty
        for (UserGroupData invite : invites == null ? new ArrayList<UserGroupData>() : invites) {
            emails += ((InvitedUserGroupDetails) invite.getAdditionalMetadata()).getEmail();
        }
        return emails;
    }

    Intent next(Activity from) {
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

    GroupManagementActivity manage(String groupId) {
        GroupManagementActivity manage = Robolectric.buildActivity(GroupManagementActivity.class,
                new Intent(app, GroupManagementActivity.class).putExtra("ExtraGroupId", groupId)).setup().get();
        until(() -> ((ListFragment) manage.getSupportFragmentManager().findFragmentById(R.id.container)).getListAdapter() != null);
        return manage;
    }

    /** The management row that shows the email. */
    View row(GroupManagementActivity manage, String address) {
        ListView list = (ListView) manage.findViewById(android.R.id.list);
        View[] row = new View[1];
        until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.email);
                if (address.equals(shown.getText().toString())) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Clicks the button, if any, then OK on the dialog it shows. */
    void confirm(View button) {
        if (button != null) button.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    String localGroupName(String groupId) {
        try (Cursor c = app.getContentResolver().query(CircusContentContract.Groups.CONTENT_URI, new String[] {"name"},
                "id = ?", new String[] {groupId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    int localRows(Uri table) {
        try (Cursor c = app.getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the services the app started until the condition holds. */
    @SuppressWarnings("unchecked")
    void until(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            idle();
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(s.getComponent().getClassName()), s)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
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
