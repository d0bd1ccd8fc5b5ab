/*
 * Builds two members and a group on the test backend, then drives the app's device side for tests
 * under Robolectric. The constructor signs up Ben and then Ann, creates the group, invites Ben,
 * reads the invite id from Ben's first queued push, and logs in as Ben to accept it, so it ends
 * with Ben logged in. Every helper shares one Application: logIn switches its session and its
 * saved current user. Pushes are pulled from the backend's queue and fed to the app's GCM service.
 * runStartedServices then runs whatever services were started until none remain.
 */
package com.brarano.cabin.location;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.brarano.api.BaseRoutes;
import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v1.CircusRoutes;
import com.brarano.api.v1.communication.CircusRequestFacade;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.routes.CabinGroupsCreate;
import com.brarano.api.v2.routes.CabinInviteAccept;
import com.brarano.api.v2.routes.CabinInviteCreate;
import com.brarano.api.v2.routes.CabinLogin;
import com.brarano.api.v2.routes.CabinUsersCreate;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.gcm.HandleGCMPushService;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.GroupsSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.CurrentUserHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Two members of one group on the backend stand-in, Ann (this device's user) and Ben, and the
 * device's part: logging in as one of them, syncing, running the services the app started.
 */
class LocationFamily {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Random addresses keep each family's members apart from any other users on the backend.
     */
    final String annEmail = UUID.randomUUID() + "@example.com", benEmail = UUID.randomUUID() + "@example.com";
    final String annId, benId;
    final CabinGroup group;

    LocationFamily() throws Exception {
        TestBackend.pointAppAt(app);
        benId = signUp("Ben", benEmail);
        annId = signUp("Ann", annEmail);
        group = new CabinGroupsCreate(app, "Lees", null, 1).sendRequest(CabinRequestFacade.getInstance()).getResult();
        new CabinInviteCreate(app, group.getId(), new InviteeImpl(benEmail, "Ben")).sendRequest(CabinRequestFacade.getInstance());
        // The invite is expected to be Ben's first push; its "invite" value is a JSON string whose
        // "_id" field is the invite id.
        String invite = new JSONObject(TestBackend.get().takePushes(benId).get(0).get("invite")).getString("_id");
        // Accepting the invite happens as Ben, so his session must be active first.
        logIn(benEmail, benId);
        new CabinInviteAccept(app, invite).sendRequest(CabinRequestFacade.getInstance());
    }

    private String signUp(String name, String email) {
        // A one-element array lets the anonymous subclass hand the id out; the id stays null
        // unless onSignupSuccess ran before sendRequest returned.
        final String[] id = new String[1];
        new CabinUsersCreate(app, name, "Lee", email, "abcd1234", null) {
            @Override
            protected boolean onSignupSuccess(String userId) {
                id[0] = userId;
                return true;
            }
        }.sendRequest(CabinRequestFacade.getInstance());
        return id[0];
    }

    /** This device's session and user become the given member's. */
    void logIn(String email, String userId) {
        new CabinLogin(app, email, "abcd1234") {
            @Override
            protected boolean onLoginSuccess(String id, ArrayList<CabinGroup> groups) {
                return true;
            }
        }.sendRequest(CabinRequestFacade.getInstance());
        // The login callback ignores the user id, so the current user is saved here separately.
        CurrentUserHelper.saveCurrentUserId(app, userId);
    }

    /** The logged-in member reports a place to the server. */
    void reportPlace(double lat, double lon) {
        // The request carries the coordinates as strings and is sent as a PUT on the logged-in
        // session, so the place belongs to whoever logged in last.
        Hashtable<String, String> p = new Hashtable<>();
        p.put("lat", String.valueOf(lat));
        p.put("lon", String.valueOf(lon));
        CircusRequestFacade.getInstance().executeSync(app, CircusRoutes.Urls.UPDATE_LOCATION, p, BaseRoutes.Action.PUT);
    }

    /** Ann's device: logged in as Ann, users and groups synced into the local cache. */
    LocationFamily annSynced() {
        return synced(annEmail, annId);
    }

    /**
     * The steps run in order: log in, sync the users, sync the groups, then run the services that
     * those syncs started; returning this allows chains such as annSynced().deliver(...).
     */
    LocationFamily synced(String email, String userId) {
        logIn(email, userId);
        new CabinUserSynchronizer(app).synchronize(SynchronizeAction.ALL_NEW);
        new GroupsSynchronizer(app).synchronize(SynchronizeAction.ALL_NEW);
        runStartedServices();
        return this;
    }

    /** Runs the services the app started, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    void runStartedServices() {
        Intent intent;
        // The queue is polled again after each run, so services started by other services also get
        // run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // An IntentService handles its intent synchronously through handleIntent; any
                // other service gets onStartCommand with flags 0 and startId 1.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
                } else {
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each service lets its posted main-thread work finish before the next
            // one starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The member's queued pushes, once some arrived (a device's services may still be sending). */
    List<Map<String, String>> awaitPushes(String userId) {
        List<Map<String, String>> pushes = TestBackend.get().takePushes(userId);
        // The loop polls for up to 60 s of real time. Each round moves Robolectric's clock on by
        // 250 ms, then sleeps 50 ms so background threads can send. It returns the first non-empty
        // batch, or an empty list after the deadline.
        for (long end = System.currentTimeMillis() + 60000; pushes.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)); // the services' timers too
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pushes = TestBackend.get().takePushes(userId);
        }
        return pushes;
    }

    /** Delivers pushes to this device as GCM would, and runs what they start. */
    void deliver(List<Map<String, String>> pushes) {
        for (Map<String, String> push : pushes) handle(push);
        runStartedServices();
    }

    /**
     * Each push entry becomes a string extra on a C2DM RECEIVE intent. Unlike deliver, this does
     * not run the services the push starts.
     */
    void handle(Map<String, String> push) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> e : push.entrySet()) gcm.putExtra(e.getKey(), e.getValue());
        Robolectric.buildIntentService(HandleGCMPushService.class, gcm).create().handleIntent();
    }

    /** A fix of this device, stored through the app's own service. */
    void fix(double lat, double lon, long time) {
        // The timestamp is passed as a long extra, so the stored fix carries the given time rather
        // than the current one.
        Intent intent = new Intent(app, UpdateLocationService.class).setAction(UpdateLocationService.ACTION_UPDATE_LOCATION)
                .putExtra(UpdateLocationService.EXTRA_LATITUDE, lat).putExtra(UpdateLocationService.EXTRA_LONGITUDE, lon)
                .putExtra(UpdateLocationService.EXTRA_TIMESTAMP, time);
        Robolectric.buildIntentService(UpdateLocationService.class, intent).create().handleIntent();
    }

    /** The latitude of the member's newest place in this device's cache. */
    double lastLatitudeOf(String userId) {
        // Sorting by updatedAt DESC puts the newest row first; at least one row must exist for the
        // user.
        Cursor row = app.getContentResolver().query(CircusContentContract.LastLocation.CONTENT_URI,
                new String[] { "latitude" }, "user = ?", new String[] { userId }, "updatedAt DESC");
        try {
            row.moveToFirst();
            return Double.parseDouble(row.getString(0));
        } finally {
            // The cursor is closed in finally, even when parsing the latitude throws.
            row.close();
        }
    }
}
