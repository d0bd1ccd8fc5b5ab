/*
 * Builds a two-member group for the settings tests. The device's user signs up, creates a group
 * and invites a second email through the app's own routes. The second member signs up, accepts and
 * reads the group's chats over plain HTTP, keeping its session cookie in boSid. Users and groups
 * are then synced into the local cache and the started services are drained. The helpers run
 * started IntentServices to completion, feed queued pushes to the push service, count notification
 * broadcasts, query local rows and read server state as the second member sees it.
 */
package com.brarano.cabin.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.routes.CabinGroupsCreate;
import com.brarano.api.v2.routes.CabinInviteCreate;
import com.brarano.api.v2.routes.CabinUsersCreate;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.gcm.HandleGCMPushService;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.GroupsSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.NotificationUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stub.server.StubServer;

/**
 * Me (Ann), signed up through the app's routes on this device with my group synced into the cache,
 * and Bo, a second member of the group on another phone (plain HTTP with his own session).
 */
final class SettingsFixture {
    /**
     * Field initializers run before the constructor body, so the app already points at the test
     * server when the first request is sent.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server = TestBackend.pointAppAt(app);
    /**
     * boSid stays null until a response to bo sets a cookie; the first bo call therefore goes out
     * without a session.
     */
    String myId, groupId, everyoneChatId, boSid;

    /** The platform's media scanner, which the host lacks: a file handed to the camera stays a file. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers the given path as a file Uri under EXTRA_STREAM; the other provider methods
         * answer null or 0 and change nothing.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    SettingsFixture() throws Exception {
        // AsyncTask work runs inline on the calling thread, so each request below has completed
        // before the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered under the media store authority, so calls the app makes to that authority
        // reach MediaScanner.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        // The success hook records the new id and saves it as the current user, so the group and
        // invite requests that follow run as this user.
        new CabinUsersCreate(app, "Ann", "Lee", UUID.randomUUID() + "@example.com", "abcd1234", null) {
            @Override
            protected boolean onSignupSuccess(String id) {
                myId = id;
                return CurrentUserHelper.saveCurrentUserId(app, id);
            }
        }.sendRequest(CabinRequestFacade.getInstance());
        groupId = new CabinGroupsCreate(app, "Lees", null, 1).sendRequest(CabinRequestFacade.getInstance()).getResult().getId();
        String boEmail = UUID.randomUUID() + "@example.com";
        // The invite is created before the second member signs up, so the sign-up answer already
        // carries it in its invites array, which the next-but-one line reads at index 0.
        new CabinInviteCreate(app, groupId, new InviteeImpl(boEmail, "Bo")).sendRequest(CabinRequestFacade.getInstance());
        // No cookie is sent yet; the Set-Cookie of this answer gives boSid for every later bo
        // call.
        JSONObject bo = (JSONObject) bo("POST", "v2/users", "firstName", "Bo", "email", boEmail, "password", "abcd1234");
        bo("POST", "v2/invites/" + bo.getJSONArray("invites").getJSONObject(0).getString("_id") + "/accept");
        // The first chat the group lists is taken as the everyone chat that the push tests post
        // to.
        everyoneChatId = ((JSONArray) bo("GET", "v2/groups/" + groupId + "/chats")).getJSONObject(0).getString("_id");
        // Users are synced before groups.
        new CabinUserSynchronizer(app).synchronize(SynchronizeAction.ALL_NEW);
        new GroupsSynchronizer(app).synchronize(SynchronizeAction.ALL_NEW);
        // Drains the services the syncs started before any test begins.
        runStartedServices();
        // Discards the welcome push so deliverMyPushes starts from an empty queue.
        server.takePushes(myId); // Bo's welcome
    }

    void idle() {
        // Five rounds, because idling one looper can post work to another; work still queued after
        // the fifth round stays queued.
        for (int i = 0; i < 5; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                shadowOf(l).idle();
            }
            // The main looper is idled after each pass so results posted back to it are delivered.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the IntentServices the app has started, as Android would, until none is left. */
    void runStartedServices() throws Exception {
        Intent intent;
        // Services started while one runs join the queue and are run in turn, until
        // getNextStartedService answers null.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // asSubclass throws ClassCastException for a started service that is not an
            // IntentService.
            Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // startCommand(0, 1) passes flags 0 and start id 1; an IntentService hands the intent
            // to its worker looper, which idle() then runs.
            ServiceController<? extends IntentService> c = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            idle();
            // Destroying the controller ends the service before the next intent is taken.
            c.destroy();
        }
    }

    /** Hands my queued pushes to the app as its push receiver does; answers "TYPE=notified" for each. */
    List<String> deliverMyPushes() throws Exception {
        List<String> out = new ArrayList<>();
        for (Map<String, String> push : server.takePushes(myId)) {
            Intent intent = new Intent(app, HandleGCMPushService.class);
            // Each field of the push becomes a string extra, as the push data would arrive.
            push.forEach(intent::putExtra);
            // The count is cumulative over the whole test, so only its growth across this one push
            // is compared.
            int before = notificationBroadcasts();
            app.startService(intent);
            runStartedServices();
            // For example, a chat push that raised a broadcast adds "NEW_CHAT_MESSAGE=true"; one
            // that did not adds "NEW_CHAT_MESSAGE=false".
            out.add(push.get("type") + "=" + (notificationBroadcasts() > before));
        }
        return out;
    }

    int notificationBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Counts every broadcast sent so far whose action is the app's notification action.
            if (NotificationUtils.getNotificationBroadcastAction(app).equals(i.getAction())) n++;
        }
        return n;
    }

    /** The local rows that match, and the first one's row id. */
    long[] rows(Uri uri, String where, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
            // Answers {count, first _id}, or {0, -1} when nothing matches; getCount is read before
            // moving the cursor.
            return new long[]{c.getCount(), c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow("_id")) : -1};
        }
    }

    /** A user as Bo's phone gets it from the server. */
    JSONObject boSees(String userId) throws Exception {
        return byId((JSONArray) bo("GET", "v2/users"), userId);
    }

    /** My settings in the group, as the server keeps them. */
    JSONObject myMembership() throws Exception {
        return byId(((JSONArray) bo("GET", "v2/groups")).getJSONObject(0).getJSONArray("users"), myId);
    }

    /**
     * A linear scan by "_id" that answers null when no element matches.
     */
    static JSONObject byId(JSONArray a, String id) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString("_id").equals(id)) return a.getJSONObject(i);
        }
        return null;
    }

    /** A call from Bo's phone; answers the envelope's data. */
    Object bo(String method, String path, String... form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/" + path).openConnection();
        http.setRequestMethod(method);
        // The session cookie is sent only once an earlier answer has set boSid.
        if (boSid != null) http.setRequestProperty("Cookie", "connect.sid=" + boSid);
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                // form holds name, value pairs; only the values are URL-encoded. For example
                // "title", "Hi again" gives "title=Hi+again", and a second pair is joined with
                // '&'.
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        // Reading a response header sends the request. When the server sets a new cookie, boSid is
        // replaced with the text between the "connect.sid=" prefix and the first ';'.
        String cookie = http.getHeaderField("Set-Cookie");
        if (cookie != null) boSid = cookie.substring("connect.sid=".length(), cookie.indexOf(';'));
        // Error answers (status 400 or above) are read from the error stream, so their bodies are
        // parsed too.
        InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
        Object answer = new JSONTokener(new String(in.readAllBytes(), "UTF-8")).nextValue();
        // An object with a "data" field is unwrapped to that field; anything else, such as an
        // array, is answered as parsed.
        return answer instanceof JSONObject && ((JSONObject) answer).has("data") ? ((JSONObject) answer).get("data") : answer;
    }
}
