/*
 * Builds a two-member group on the TestBackend server for chat tests. "Me" signs up through the
 * app's API routes and becomes the current user, creates a group and invites a second address. The
 * second member then acts over plain HttpURLConnection through bo(), which keeps its session
 * cookie in boSid: it signs up, accepts the invite and later posts or reads comments. sync() pulls
 * the result into the local provider so the group's chat id can be read. The constructor must run
 * before any other member, and runStarted with sRan runs each started IntentService intent at most
 * once.
 */
package com.brarano.cabin.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.routes.CabinGroupsCreate;
import com.brarano.api.v2.routes.CabinInviteCreate;
import com.brarano.api.v2.routes.CabinUsersCreate;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.groups.ManageGroupService;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.ChatsSynchronizer;
import com.brarano.cabin.sync.GroupsSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.CurrentUserHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

/**
 * Two members of one group on the stand-in: "me", signed up through the app's routes on this
 * device, and "Bo", another member's phone, reached over plain HTTP with its own session.
 */
final class ChatFixture {
    final Context context;
    String myId, groupId, everyoneChatId, boId, boSid;

    ChatFixture(Context context) throws Exception {
        this.context = context;
        // Done before any route call, so the routes below reach the test backend.
        TestBackend.pointAppAt(context);
        // sRan is static, so clearing it means no intent from an earlier fixture counts as already
        // run.
        sRan.clear();
        // This host calls no outside address: images from one (static maps) are refused here.
        ImageLoader.getInstance().destroy();
        // The loader is a process-wide singleton, so it is destroyed first so that this
        // configuration, with its filtering downloader, is the one in use.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).imageDownloader(new BaseImageDownloader(context) {
            @Override
            public InputStream getStream(String uri, Object extra) throws IOException {
                // Only http(s) URIs outside the backend's base URL are refused; file:, content:
                // and backend URLs go to the default downloader.
                if (uri.startsWith("http") && !uri.startsWith(TestBackend.get().getBaseUrl())) throw new IOException("outside: " + uri);
                return super.getStream(uri, extra);
            }
        }).build());
        // myId is read in the statement after this, so this relies on sendRequest having finished
        // the signup when it returns.
        new CabinUsersCreate(context, "Ann", "Lee", UUID.randomUUID() + "@example.com", "abcd1234", null) {
            @Override
            protected boolean onSignupSuccess(String userId) {
                myId = userId;
                return true;
            }
        }.sendRequest(CabinRequestFacade.getInstance());
        CurrentUserHelper.saveCurrentUserId(context, myId);
        groupId = new CabinGroupsCreate(context, "Lees", null, 1).sendRequest(CabinRequestFacade.getInstance())
                .getResult().getId();
        String boEmail = UUID.randomUUID() + "@example.com";
        new CabinInviteCreate(context, groupId, new InviteeImpl(boEmail, "Bo")).sendRequest(CabinRequestFacade.getInstance());
        // No session exists yet, so this call's Set-Cookie fills boSid and the accept below runs
        // as Bo; the first entry of the returned invites array is the invite just sent.
        JSONObject bo = (JSONObject) bo("POST", "v2/users", "firstName", "Bo", "email", boEmail, "password", "abcd1234");
        boId = bo.getString("_id");
        bo("POST", "v2/invites/" + bo.getJSONArray("invites").getJSONObject(0).getString("_id") + "/accept");
        sync();
        // Takes the first synced chat row of the group; this needs sync() to have stored at least
        // one, otherwise getString on the empty cursor fails.
        Cursor c = context.getContentResolver().query(CircusContentContract.Chats.CONTENT_URI, null,
                "groupId = ?", new String[]{groupId}, null);
        c.moveToFirst();
        everyoneChatId = c.getString(c.getColumnIndex("id"));
        c.close();
    }

    /**
     * Users, then groups, then the ManageGroupService that group sync started, then chats;
     * runStarted throws if group sync started no new ManageGroupService, so every sync() needs
     * one.
     */
    void sync() {
        new CabinUserSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
        new GroupsSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
        runStarted(ManageGroupService.class);
        new ChatsSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
    }

    void boPosts(String text) throws Exception {
        bo("POST", "v2/chats/" + everyoneChatId + "/comments", "uid", boId, "gid", groupId, "title", text);
    }

    JSONArray messages() throws Exception {
        return (JSONArray) bo("GET", "v2/chats/" + everyoneChatId + "/comments");
    }

    /**
     * form holds name/value pairs in turn, so its length must be even;
     * ("firstName","Bo","email","a@b") becomes "firstName=Bo&email=a%40b", with only the values
     * URL-encoded.
     */
    Object bo(String method, String path, String... form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(TestBackend.get().getBaseUrl() + "/api/" + path).openConnection();
        http.setRequestMethod(method);
        if (boSid != null) http.setRequestProperty("Cookie", "connect.sid=" + boSid);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // GET sends no body, while any other method writes the form, even when it is empty.
        if (!method.equals("GET")) http.setDoOutput(true);
        if (!method.equals("GET")) try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Reading a header sends the request; a cookie "connect.sid=abc; Path=/" yields "abc",
        // which needs the header to start with that name and contain a ';'.
        String cookie = http.getHeaderField("Set-Cookie");
        if (cookie != null) boSid = cookie.substring("connect.sid=".length(), cookie.indexOf(';'));
        // Codes of 400 and above are read from the error stream, so their JSON body is returned
        // instead of an exception.
        InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
        // A "data" member may be an object or an array, hence the Object return that callers cast.
        return answer.has("data") ? answer.get("data") : answer;
    }
    /**
     * Eight rounds of idling the main looper with 60 ms sleeps, about half a second, to let
     * background threads post their results back.
     */
    static void settle() {
        for (int i = 0; i < 8; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Identity-based, so two equal intents started separately stay separate entries.
     */
    private static final Set<Intent> sRan = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * getAllStartedServices lists every intent ever started, so sRan skips those already run; the
     * first new one for the service is handled and the looper settled, and AssertionError is
     * thrown when there is none.
     */
    static Intent runStarted(Class<? extends IntentService> service) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName()) && sRan.add(intent)) {
                Robolectric.buildIntentService(service, intent).create().handleIntent();
                settle();
                return intent;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

}
