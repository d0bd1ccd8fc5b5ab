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
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.shadows.ShadowAlertDialog;
import android.support.v4.app.ListFragment;

import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.InvitedUserGroupDetails;
import com.brarano.api.v2.routes.CabinInviteList;
import com.brarano.api.v2.routes.CabinInviteAccept;
import com.brarano.api.v2.routes.CabinInviteCreate;
import com.brarano.api.v2.routes.CabinGroupsList;
import com.brarano.api.model.impl.InviteeImpl;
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

import java.util.ArrayList;
import java.util.List;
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
    /** The first user signed up. */
    String ann;

    GroupsFixture() {
        TestBackend.pointAppAt(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static String newEmail() {
        return UUID.randomUUID() + "@example.com";
    }

    String signUp(String name) {
        return signUp(name, newEmail());
    }

    /** Signs up on the stand-in and stores the user as the app does; the session is theirs. */
    String signUp(String name, String address) {
        email = address;
        ann = ann == null ? address : ann;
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
        return logIn(email);
    }

    Intent logIn(String address) {
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new LoginTask(new LoginEventListener() {
            public void showLoginProgress(boolean show) {}
            public void showInvalidEmail() {}
            public void showIncorrectPasssword() {}
            public void clearPassword() {}
            public void clearLoginTask() {}
            public Activity getActivity() { return screen; }
        }, address, "abcd1234").execute();
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return nextActivity(screen);
    }

    CabinGroup serverGroup(String name) {
        return new CabinGroupsCreate(app, name, null, 1).sendRequest(CabinRequestFacade.getInstance()).getResult();
    }

    /** Invites the email into the group as the session's user; returns the invite id. */
    String serverInvite(String groupId, String address) {
        UserGroupData invite = new CabinInviteCreate(app, groupId, new InviteeImpl(address, "Bo"))
                .sendRequest(CabinRequestFacade.getInstance()).getResult();
        return ((InvitedUserGroupDetails) invite.getAdditionalMetadata()).getInviteId();
    }

    void serverAccept(String inviteId) {
        assertTrue(new CabinInviteAccept(app, inviteId).sendRequest(CabinRequestFacade.getInstance()).getResult() != null);
    }

    CabinGroup serverGroupOf(String groupId) {
        List<CabinGroup> groups = new CabinGroupsList(app).sendRequest(CabinRequestFacade.getInstance()).getResult();
        for (CabinGroup group : groups == null ? new ArrayList<CabinGroup>() : groups) {
            if (group.getId().equals(groupId)) return group;
        }
        return null;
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

    /** The button of the management row that shows the email. */
    View rowButton(GroupManagementActivity manage, String address, int buttonId) {
        return row(manage, address).findViewById(buttonId);
    }

    View row(GroupManagementActivity manage, String address) {
        ListView list = (ListView) manage.findViewById(android.R.id.list);
        until(() -> rowOf(list, address) != null);
        return rowOf(list, address);
    }

    private View rowOf(ListView list, String address) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View email = list.getChildAt(i).findViewById(R.id.email);
            if (email != null && address.equals(((TextView) email).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Clicks the button, if any, then OK on the dialog it shows. */
    void confirm(View button) {
        if (button != null) button.performClick();
        idle();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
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
        // An empty list comes back as no result.
        List<UserGroupData> invites = new CabinInviteList(app).sendRequest(CabinRequestFacade.getInstance()).getResult();
        for (UserGroupData invite : invites == null ? new ArrayList<UserGroupData>() : invites) {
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
