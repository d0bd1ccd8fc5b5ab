package com.brarano.cabin.sync;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.routes.CabinLogin;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.users.CurrentUserHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A member acting on the stand-in with its own session, as another phone would. */
public final class Member {
    static final String PASSWORD = "abcd1234";
    public final String id, email;
    private final String mSid;

    private Member(String id, String email, String sid) {
        this.id = id; this.email = email; mSid = sid;
    }

    public static Member signUp(String firstName) {
        String email = UUID.randomUUID() + "@example.com";
        String[] sid = new String[1];
        JsonObject u = send(null, sid, "POST", "v2/users", "firstName", firstName, "email", email, "password", PASSWORD)
                .getAsJsonObject();
        return new Member(u.get("_id").getAsString(), email, sid[0]);
    }

    /** The member's group with another member in it; answers the group id. */
    public String groupWith(Member other) {
        String gid = call("POST", "v2/groups", "name", "Lees", "type", "1").getAsJsonObject().get("_id").getAsString();
        String invite = call("POST", "v2/groups/" + gid + "/invites", "email", other.email).getAsJsonObject()
                .get("_id").getAsString();
        other.call("POST", "v2/invites/" + invite + "/accept");
        return gid;
    }

    public String everyoneChat(String gid) {
        return call("GET", "v2/groups/" + gid + "/chats").getAsJsonArray().get(0).getAsJsonObject().get("_id").getAsString();
    }

    /** Logs this member in on the app as LoginTask does (the session, the current user), then a first sync of users, groups and chats. */
    public void logInOnTheApp(Context context) {
        logIn(context);
        new CabinUserSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
        new GroupsSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
        new ChatsSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
    }

    /** The login alone: the session and the current user, the local cache untouched. */
    public void logIn(Context context) {
        TestBackend.pointAppAt(context);
        new CabinLogin(context, email, PASSWORD) {
            @Override
            protected boolean onLoginSuccess(String userId, ArrayList<CabinGroup> groups) {
                return CurrentUserHelper.saveCurrentUserId(context, userId);
            }
        }.sendRequest(CabinRequestFacade.getInstance());
    }

    public JsonElement call(String method, String path, String... form) {
        return send(mSid, null, method, path, form);
    }

    private static JsonElement send(String sid, String[] newSid, String method, String path, String... form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.get().getBaseUrl() + "/api/" + path).openConnection();
            c.setRequestMethod(method);
            if (sid != null) c.setRequestProperty("Cookie", "connect.sid=" + sid);
            if (form.length > 0) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < form.length; i += 2) {
                    b.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
                }
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(b.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (c.getResponseCode() >= 300) throw new IllegalStateException(method + " " + path + ": " + c.getResponseCode());
            if (newSid != null) newSid[0] = c.getHeaderField("Set-Cookie").replaceAll("connect.sid=([^;]*);.*", "$1");
            if (c.getResponseCode() == 204) return null;
            try (InputStream in = c.getInputStream()) {
                JsonElement e = new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                return e.isJsonObject() && e.getAsJsonObject().has("data") ? e.getAsJsonObject().get("data") : e;
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the services the app has started so far (and those they start), each as Android would:
     * created, handed its intent, and waited for until it stops itself. Those of the given classes
     * are not run; their intents are answered.
     */
    public static List<Intent> runStartedServices(Application app, Class<?>... notRun) throws Exception {
        List<Intent> left = new ArrayList<>();
        ShadowLooper.idleMainLooper();
        for (Intent next; (next = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            if (Arrays.asList(notRun).contains(cls)) {
                left.add(next);
                continue;
            }
            Service service = Robolectric.buildService(cls.asSubclass(Service.class), next).create().startCommand(0, 1).get();
            for (long end = System.currentTimeMillis() + 20000; !Shadows.shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            ShadowLooper.idleMainLooper();
        }
        return left;
    }

    /** A push as the Google service hands it to the app: the payload as string extras. */
    public static Intent gcmIntent(Map<String, String> push) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> e : push.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        return intent;
    }
}
