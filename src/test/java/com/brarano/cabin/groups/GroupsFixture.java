/*
 * Drives the app against TestBackend for group tests. signUp and member create users through the
 * app's API routes, and each leaves the new user as the current user, so later route calls act as
 * them. logIn runs LoginTask with a listener that does nothing and opens the activity it starts.
 * until() is the shared wait loop: it idles the main looper, runs every started IntentService
 * synchronously and checks a condition, giving up after 60 s. Field initializers run in
 * declaration order before the constructor body, so app exists before ann signs up, and ann signs
 * up before AsyncTasks are made inline.
 */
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
import com.brarano.api.v2.routes.*;
import com.brarano.cabin.R;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.accounts.LoginEventListener;
import com.brarano.cabin.accounts.LoginTask;
import com.brarano.cabin.models.provider.CircusContentContract.Groups;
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
 * Users signed up on the stand-in and logged in with LoginTask; runs the services the app starts
 * and its background work until a condition holds.
 */
class GroupsFixture {
    /**
     * Declared before ann, whose initializer uses it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    String email; // of the last user signed up or invited
    /**
     * Runs before the constructor body, so before the executor override.
     */
    final String ann = signUp(newEmail());

    GroupsFixture() {
        // AsyncTask background work then runs on the calling thread; results posted to the main
        // looper still need idling, which until() does.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static String newEmail() {
        return UUID.randomUUID() + "@example.com";
    }

    <T> T send(BaseCabinApiAction<T> route) {
        // getResult can be null when a route fails, which signUp and member assert against.
        return route.sendRequest(CabinRequestFacade.getInstance()).getResult();
    }

    /** The session becomes theirs. */
    String signUp(String address) {
        TestBackend.pointAppAt(app);
        // The email field is set as a side effect, and on success the new id becomes the current
        // user.
        assertNotNull(send(new CabinUsersCreate(app, "Bo", "Lee", email = address, "abcd1234", null) {
            @Override
            protected boolean onSignupSuccess(String id) {
                return CurrentUserHelper.saveCurrentUserId(app, id);
            }
        }));
        return address;
    }

    /** Logs in as the login screen does and opens what LoginTask starts. */
    <T extends Activity> T logIn(String address) {
        // A plain activity stands as the login screen, and the activity LoginTask starts is read
        // from its shadow.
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
        T opened = open(next(screen));
        // A condition that is already true makes until() run exactly one round, which handles the
        // services that opening the screen started.
        until(() -> true); // the syncs it starts
        return opened;
    }

    String serverGroup(String name) {
        return send(new CabinGroupsCreate(app, name, null, 1)).getId();
    }

    String serverInvite(String groupId, String address) {
        UserGroupData invite = send(new CabinInviteCreate(app, groupId, new InviteeImpl(email = address, "Bo")));
        // The cast requires the invite's metadata to be InvitedUserGroupDetails.
        return ((InvitedUserGroupDetails) invite.getAdditionalMetadata()).getInviteId();
    }

    /** Signs up a member of the group (the session is theirs). */
    String member(String groupId) {
        // serverInvite sets email to the new address, so signUp(email) signs that address up and
        // the accept below runs in their session.
        String invite = serverInvite(groupId, newEmail());
        signUp(email);
        assertNotNull(send(new CabinInviteAccept(app, invite)));
        return CurrentUserHelper.getCurrentUserId(app);
    }

    CabinGroup serverGroupOf(String groupId) {
        List<CabinGroup> groups = send(new CabinGroupsList(app)); // empty when none, null on failure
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

    <T extends Activity> T open(Intent intent) {
        // Unchecked cast; the class comes from the intent's component.
        return (T) Robolectric.buildActivity(cls(intent), intent).setup().get();
    }

    GroupManagementActivity manage(String groupId) {
        GroupManagementActivity manage = open(new Intent(app, GroupManagementActivity.class).putExtra("ExtraGroupId", groupId));
        // Waits until the list fragment in R.id.container has an adapter.
        until(() -> ((ListFragment) manage.getSupportFragmentManager().findFragmentById(R.id.container)).getListAdapter() != null);
        return manage;
    }

    /** The management row that shows the email. */
    View row(GroupManagementActivity manage, String address) {
        ListView list = (ListView) manage.findViewById(android.R.id.list);
        // A one-element array, because the lambda cannot assign a captured local; when several
        // rows match, the last one wins.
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
        // A null button means the dialog is already showing, and only OK is pressed.
        if (button != null) button.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    String localGroupName(String groupId) {
        try (Cursor c = app.getContentResolver().query(Groups.CONTENT_URI, null, "id = ?", new String[] {groupId}, null)) {
            // null when the group has no local row.
            return c.moveToFirst() ? c.getString(c.getColumnIndex("name")) : null;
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
    void until(BooleanSupplier condition) {
        // Each round idles, runs started services, checks the condition and sleeps 20 ms, until 60
        // s have passed and it throws "timed out".
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            idle();
            // getNextStartedService consumes each intent, so each runs once; services started
            // while handling one are picked up in the same loop.
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildIntentService((Class<IntentService>) cls(s), s).create().handleIntent();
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

    @SuppressWarnings("rawtypes")
    private static Class cls(Intent intent) {
        try {
            // A component class that cannot be loaded fails the test with AssertionError.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
