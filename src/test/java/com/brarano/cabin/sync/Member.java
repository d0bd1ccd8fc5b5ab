/*
 * Represents a member acting over plain HTTP with its own session cookie, as another phone would,
 * and collects steps shared by the sync tests. signUp creates an account with a random email and
 * keeps the session from the answer's cookie; call reuses that session, and groupWith and
 * everyoneChat build on call. logIn and logInOnTheApp act on the app's side instead.
 * runStartedServices, waitFor and one drive the app's started services and read the local cache.
 */
package com.brarano.cabin.sync;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.routes.CabinLogin;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.users.CurrentUserHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A member acting on the stand-in with a session of its own, as another phone would; and the tests' shared steps. */
public final class Member {
    public final String id, email;
    /**
     * The session cookie value taken from the sign-up answer, sent with every call.
     */
    private final String mSid;

    private Member(String id, String email, String sid) {
        this.id = id; this.email = email; mSid = sid;
    }

    public static Member signUp(String firstName) {
        String email = UUID.randomUUID() + "@example.com";
        // A one-element array serves as an out parameter for the session that send reads from the
        // answer.
        String[] sid = new String[1];
        // No session is sent on sign-up; every member gets the same password, which logIn reuses.
        JsonElement u = send(null, sid, "POST", "v2/users", "firstName", firstName, "email", email, "password", "abcd1234");
        return new Member(idOf(u), email, sid[0]);
    }

    /**
     * Throws if the element is not an object or has no "_id".
     */
    public static String idOf(JsonElement e) {
        return e.getAsJsonObject().get("_id").getAsString();
    }

    /** A group of this member ("Lees") that the other joined; answers its id. */
    public String groupWith(Member other) {
        String gid = idOf(call("POST", "v2/groups", "name", "Lees", "type", "1"));
        // The invite is created with this member's session and accepted with the other member's
        // session.
        other.call("POST", "v2/invites/" + idOf(call("POST", "v2/groups/" + gid + "/invites", "email", other.email)) + "/accept");
        return gid;
    }

    public String everyoneChat(String gid) {
        return idOf(call("GET", "v2/groups/" + gid + "/chats").getAsJsonArray().get(0));
    }

    /** Logs in on the app as LoginTask does, then a first sync of users, groups and chats. */
    public void logInOnTheApp(Context context) {
        // After logging in, users, groups and chats are synced in that order.
        logIn(context);
        new CabinUserSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
        new GroupsSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
        new ChatsSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
    }

    /** The login alone: the session and the current user; the cache is not touched. */
    public void logIn(Context context) {
        TestBackend.pointAppAt(context);
        new CabinLogin(context, email, "abcd1234") {
            @Override
            protected boolean onLoginSuccess(String userId, ArrayList<CabinGroup> groups) {
                return CurrentUserHelper.saveCurrentUserId(context, userId);
            }
        }.sendRequest(CabinRequestFacade.getInstance());
    }

    public JsonElement call(String method, String path, String... form) {
        // newSid is null, so the session kept from sign-up is never replaced.
        return send(mSid, null, method, path, form);
    }

    private static JsonElement send(String sid, String[] newSid, String method, String path, String... form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.get().getBaseUrl() + "/api/" + path).openConnection();
            c.setRequestMethod(method);
            if (sid != null) c.setRequestProperty("Cookie", "connect.sid=" + sid);
            if (form.length > 0) {
                StringBuilder b = new StringBuilder();
                // Each pair is prefixed with '&' and the leading one is dropped when writing; for
                // example "name", "Lees", "type", "1" gives "name=Lees&type=1".
                for (int i = 0; i < form.length; i += 2) b.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(b.substring(1).getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status of 300 or above throws with method, path and code, so callers only ever
            // see success answers.
            if (c.getResponseCode() >= 300) throw new IllegalStateException(method + " " + path + ": " + c.getResponseCode());
            // Keeps what the Set-Cookie header holds between "connect.sid=" and its first ';';
            // sign-up expects this header.
            if (newSid != null) newSid[0] = c.getHeaderField("Set-Cookie").replaceAll("connect.sid=([^;]*);.*", "$1");
            // A 204 answer has no body to parse, so null is answered.
            if (c.getResponseCode() == 204) return null;
            JsonElement e = new JsonParser().parse(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // An object with a "data" field is unwrapped to that field; anything else is answered
            // as parsed.
            return e.isJsonObject() && e.getAsJsonObject().has("data") ? e.getAsJsonObject().get("data") : e;
        } catch (IOException e) {
            // IOExceptions are rethrown unchecked so the helpers can be used without throws
            // clauses.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the services started so far (and those they start) as Android would, each to its
     * stopSelf; those of the given classes are not run and their intents are answered.
     */
    public static List<Intent> runStartedServices(Application app, Class<?>... notRun) throws Exception {
        List<Intent> left = new ArrayList<>();
        // The main looper is idled first so services queued by posted work are started before the
        // queue is read.
        ShadowLooper.idleMainLooper();
        for (Intent next; (next = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            // Intents for the excluded classes are not run; they are answered in the order they
            // were started.
            if (Arrays.asList(notRun).contains(cls)) {
                left.add(next);
                continue;
            }
            // Any Service subclass can be run here, not only IntentServices.
            Service service = Robolectric.buildService(cls.asSubclass(Service.class), next).create().startCommand(0, 1).get();
            // Waits until the service stops itself; after 60 seconds it moves on even if it has
            // not.
            waitFor(() -> Shadows.shadowOf(service).isStoppedBySelf());
        }
        return left;
    }

    /** Idles the main looper until the condition holds (60 s at most). */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Sleeps 10 ms of real time per round so background threads progress, then delivers their
        // posts; the deadline is 60000 ms from the start.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // One more idle runs whatever was posted during the last check, whether the condition held
        // or time ran out.
        ShadowLooper.idleMainLooper();
    }

    /** The column of the cache's first matching row, or null. */
    public static String one(Uri uri, String column, String where, String... args) {
        // Only the one column is projected, so it is read at index 0; a null selection matches
        // every row.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, where, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
