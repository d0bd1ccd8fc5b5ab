package com.brarano.cabin;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinChat;
import com.brarano.api.v2.model.impl.CabinChatMessageImpl;
import com.brarano.api.v2.model.impl.InvitedUserGroupDetails;
import com.brarano.api.v2.model.impl.CabinReminderImpl;
import com.brarano.api.v2.routes.CabinChatList;
import com.brarano.api.v2.routes.CabinChatMessageCreate;
import com.brarano.api.v2.routes.CabinGroupsCreate;
import com.brarano.api.v2.routes.CabinTaskCreate;
import com.brarano.api.v2.routes.CabinInviteAccept;
import com.brarano.api.v2.routes.CabinInviteCreate;
import com.brarano.api.v2.routes.CabinLogin;
import com.brarano.api.v2.routes.CabinUsersCreate;
import com.brarano.cabin.login.LoginDetectionActivity;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.CurrentUserHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A logged-in member of a group, made through the app's routes against the backend stand-in.
 */
public class HomeFixture {
    /**
     * The current test's application. A fixture serves one test only.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final CabinRequestFacade facade;
    /**
     * Random, so each test signs up a fresh account. backAsMember logs in with it again.
     */
    public final String email = UUID.randomUUID() + "@example.com";
    public String userId;
    public CabinGroup group;

    public HomeFixture() {
        TestBackend.pointAppAt(app);
        facade = CabinRequestFacade.getInstance();
    }

    public String signUp(String nickname, String email) {
        // One-slot array, since the anonymous subclass can only capture final locals. It stays
        // null if the signup callback never runs.
        final String[] id = new String[1];
        // Same password backAsMember logs in with. ApiModelsTest shows it passes the password
        // rules.
        new CabinUsersCreate(app, nickname, "Lee", email, "abcd1234", null) {
            @Override
            protected boolean onSignupSuccess(String newUserId) {
                id[0] = newUserId;
                return true;
            }
        }.sendRequest(facade);
        return id[0];
    }

    /** Signs up a user with a group of their own, and makes them the app's user as LoginTask does. */
    public HomeFixture memberOfAGroup() {
        userId = signUp("Ann", email);
        // Created by Ann, who is the user right after her signup.
        group = new CabinGroupsCreate(app, "Lees", null, 1).sendRequest(facade).getResult();
        // Saved before the sync, the order the login flow uses.
        CurrentUserHelper.saveCurrentUserId(app, userId);
        new CabinUserSynchronizer(app).synchronize(SynchronizeAction.ALL_NEW);
        return this;
    }

    /** Another user accepts an invite to the group, and stays logged in until {@link #backAsMember()}. */
    public String aNewMemberJoins() {
        String email = UUID.randomUUID() + "@example.com";
        // The invite is made while Ann is still the user. After signUp below, requests go as Bo.
        String inviteId = ((InvitedUserGroupDetails) new CabinInviteCreate(app, group.getId(), new InviteeImpl(email, "Bo"))
                .sendRequest(facade).getResult().getAdditionalMetadata()).getInviteId();
        String id = signUp("Bo", email);
        // Accepted as Bo, who then stays the logged-in user.
        new CabinInviteAccept(app, inviteId).sendRequest(facade);
        return id;
    }

    public void postMessage(String authorId, String text) throws Exception {
        // Takes the first chat the list returns. A group with no chat throws
        // NoSuchElementException here.
        CabinChat everyone = new CabinChatList(app, group.getId(), 0).sendRequest(facade).getResult().keys().nextElement();
        new CabinChatMessageCreate(app, new CabinChatMessageImpl(group.getId(), everyone.getId(),
                new JSONObject().put("title", text).put("uid", authorId))).sendRequest(facade);
    }

    public void assignReminder(String authorId, String text) throws Exception {
        // isExpired false makes the reminder visible; without the flag it is not. It is assigned
        // to Ann so it shows on her list.
        new CabinTaskCreate(app, new CabinReminderImpl(new JSONObject().put("gid", group.getId()).put("title", text)
                .put("uid", authorId).put("assignedTo", userId).put("isExpired", false))).sendRequest(facade);
    }

    /** Logs the app's user back in, and syncs the users as LoginTask does. */
    public void backAsMember() {
        // The same email and password signUp used for Ann.
        new CabinLogin(app, email, "abcd1234") {
            @Override
            protected boolean onLoginSuccess(String id, ArrayList<CabinGroup> groups) {
                return true;
            }
        }.sendRequest(facade);
        // Runs after the login, so it syncs as Ann again.
        new CabinUserSynchronizer(app).synchronize(SynchronizeAction.ALL_NEW);
    }

    /** The intent SelectGroupActivity opens the group with. */
    public Intent openGroupIntent() {
        return new Intent(app, CabinActivity.class).putExtra("ExtraGroupId", group.getId())
                .putExtra("GroupName", group.getName());
    }

    /** The launcher opens the groups, and a tap on the group's card opens its home. */
    public Intent openGroupFromTheLauncher() throws Exception {
        // The intent the launcher started opens the groups screen, as the launcher left it.
        LoginDetectionActivity launcher = Robolectric.buildActivity(LoginDetectionActivity.class).setup().get();
        SelectGroupActivity groups = Robolectric.buildActivity(SelectGroupActivity.class,
                Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The groups screen starts services to load the groups. They must run before the wait, or
        // the card may never appear.
        runStartedServices();
        // The click goes to the icon's parent, the card.
        idleUntil(() -> groups.findViewById(R.id.select_group_card_icon) != null);
        ((View) groups.findViewById(R.id.select_group_card_icon).getParent()).performClick();
        return Shadows.shadowOf(groups).getNextStartedActivity();
    }

    /** Lets the main looper (a frame at a time) and the background threads run until the condition holds. */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 60 s of real time. Each round advances the main looper 20 ms, then sleeps 20 ms
        // so background threads can run.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Checked after idling, so even a condition that already holds costs one frame.
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // A timeout fails the test as an assertion instead of hanging it.
        throw new AssertionError("Timed out");
    }

    /**
     * Lets the app's AsyncTasks and loaders finish, and the main looper run what they posted. The
     * job tests end with this: once a test is over, Robolectric drops its content providers, and a
     * query still running would set one up again on the ended test's application (or on none, with
     * a null context), which the next test would then be given.
     */
    public static void awaitBackgroundWork() throws Exception {
        // The loaders' ModernAsyncTask is not a public class.
        Field loaders = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        loaders.setAccessible(true);
        // Both the AsyncTask pool and the loaders' pool must drain.
        ThreadPoolExecutor[] pools = {(ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR, (ThreadPoolExecutor) loaders.get(null)};
        // One-element array, so the lambda keeps a count between calls.
        int[] idleChecks = {0};
        idleUntil(() -> {
            boolean idle = true;
            for (ThreadPoolExecutor pool : pools) {
                // A pool is idle only with nothing running and nothing queued.
                idle &= pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
            // Twice in a row, so that a task just handed to a starting thread is not missed.
            idleChecks[0] = idle && Shadows.shadowOf(Looper.getMainLooper()).isIdle() ? idleChecks[0] + 1 : 0;
            // A busy check resets the count, so the two idle checks are consecutive, about 40 ms
            // apart.
            return idleChecks[0] == 2;
        });
    }

    /** Runs the IntentServices the app has started so far, in order. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws Exception {
        Intent intent;
        // Each call removes one intent. Services started while earlier ones are handled are run
        // too, and null means none are left.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // Intents for other kinds of service are removed and dropped, not run.
            if (IntentService.class.isAssignableFrom(cls)) {
                // handleIntent runs the work on this thread, so it is done when this line returns.
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
            }
        }
    }
}
