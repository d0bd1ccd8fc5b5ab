/*
 * Robolectric tests that drive the chat features from a group's home screen against TestBackend,
 * with ChatFixture holding the context, ids and server-side view. Each test opens the chat list
 * through CabinActivity with openChatList, or goes on into a ChatActivity with openChat, and acts
 * on views or dialogs found with attach, dialog and row. Clicks only start services, so each test
 * runs them in a set order with runStarted. It then checks the server copy through the fixture
 * (messages, bo) or local content-provider rows. Files the app would get from the camera,
 * microphone or a gallery are written by the tests themselves, and content providers registered
 * under the "media" and "gallery" authorities answer the app's lookups.
 */
package com.brarano.cabin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brarano.cabin.chat.ChatFixture.runStarted;
import static com.brarano.cabin.chat.ChatFixture.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.event.ProgressListenerCallbackExecutor;
import com.brarano.api.v2.BaseCabinV2Routes;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.api.v2.routes.CabinChatList;
import com.brarano.cabin.CabinActivity;
import com.brarano.cabin.CreateContentDialogFragment;
import com.brarano.cabin.NavigationFragment;
import com.brarano.cabin.FileUploadService;
import com.brarano.cabin.HomeFixture;
import com.brarano.cabin.R;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.comments.AddAudioCommentDialogFragment;
import com.brarano.cabin.comments.PostCommentService;
import com.brarano.cabin.accounts.UpdateProfileService;
import com.brarano.cabin.emoticons.AvatarPageFragment;
import com.brarano.cabin.emoticons.BasicEmoticonPageFragment;
import com.brarano.cabin.location.UpdateLocationService;
import com.brarano.cabin.photos.FullScreenImageActivity;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.ChatsSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/**
 * The chat jobs, run from the group's home against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Built fresh before each test; it supplies the context, the group, Bo's and the group chat's
     * ids, posting as Bo and syncing.
     */
    private ChatFixture mF;

    @Before
    public void setUp() throws Exception {
        // Built from the Robolectric application, so every fixture uses the same context that the
        // activities and services see.
        mF = new ChatFixture(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Waits for background work the test set going, so it finishes before JUnit builds the
        // next test's fixture.
        HomeFixture.awaitBackgroundWork();
    }

    /**
     * Launches the home with the group id, name and the Chats section focussed, then returns the
     * first ChatListFragment among the child fragments of the fragment in cabin_home_container,
     * the only manager it searches; fails with an AssertionError when none is there.
     */
    private ChatListFragment openChatList() {
        Intent intent = new Intent(mF.context, CabinActivity.class).putExtra("ExtraGroupId", mF.groupId)
                .putExtra("GroupName", "Lees").putExtra("ExtraFocussedSection", NavigationFragment.Item.Chats.toString());
        CabinActivity home = Robolectric.buildActivity(CabinActivity.class, intent).setup().get();
        settle();
        Fragment homeFragment = home.getSupportFragmentManager().findFragmentById(R.id.cabin_home_container);
        for (Fragment f : homeFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof ChatListFragment) return (ChatListFragment) f;
        }
        throw new AssertionError("no chat list");
    }

    /**
     * Robolectric records the activity a list click starts instead of launching it, so the
     * ChatActivity is built from that recorded intent; position 0 is the chat the list shows
     * first.
     */
    private ChatActivity openChat() {
        ChatListFragment list = openChatList();
        shadowOf(list.getListView()).performItemClick(0);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(list.getActivity()).getNextStartedActivity()).setup().get();
        settle();
        return chat;
    }

    /**
     * Counts rows from the ListView, which reports its adapter's count, and reads each text from a
     * freshly built row view, so rows that were never laid out are still read, in adapter order.
     */
    static List<String> shownMessages(ChatActivity chat) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ListView) chat.findViewById(R.id.comment_list)).getCount(); i++) {
            texts.add(((TextView) row(chat, i).findViewById(R.id.comment_text)).getText().toString());
        }
        return texts;
    }

    /**
     * The chat's attachment dialogs sit under the tag "dialog" in the child manager of the
     * fragment in R.id.container, not in the activity's own manager; this returns null if none is
     * showing.
     */
    static Fragment dialog(ChatActivity chat) {
        return chat.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Takes the last entry of the server's message array as the newest post; on an empty array
     * getJSONObject(-1) throws a JSONException.
     */
    private JSONObject lastOnServer() throws Exception {
        JSONArray all = mF.messages();
        return all.getJSONObject(all.length() - 1);
    }

    @Test
    public void aTextMessageReachesTheOtherMemberAndTheirAnswerComesBack() throws Exception {
        ChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.text_input)).setText("Hello Bo");
        chat.findViewById(R.id.submit_button).performClick();
        // The submit click only starts PostCommentService; the message reaches the server once the
        // test runs it here.
        runStarted(PostCommentService.class);

        assertEquals("Hello Bo", lastOnServer().getString("title"));

        // Bo's reply shows only after sync brings it onto the phone and settle lets the list
        // refresh, and it is expected after Ann's own message.
        mF.boPosts("Hi Ann");
        mF.sync();
        settle();
        assertEquals(List.of("Hello Bo", "Hi Ann"), shownMessages(chat));
    }

    /**
     * Opens the clip popup, clicks the given item in the latest popup window, then settles so the
     * dialog it opens can be found with dialog().
     */
    static void attach(ChatActivity chat, int item) {
        chat.findViewById(R.id.clip_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        settle();
    }

    /**
     * Its call() answers with a bundle whose EXTRA_STREAM is a file Uri made from the path passed
     * as arg; query, getType and insert return null, and delete and update report 0 rows.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPhotoIsUploadedToTheStoreAndPostedWithItsAddress() throws Exception {
        // Registered under the "media" authority before the chat opens.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
        ChatActivity chat = openChat();
        attach(chat, R.id.add_photo);
        ((DialogFragment) dialog(chat)).getDialog().findViewById(R.id.takePictureImageButton).performClick();
        // The camera intent is recorded, not run: the test writes a 64 by 48 JPEG to the
        // EXTRA_OUTPUT path the chat chose, then reports RESULT_OK as if the camera had saved it.
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        settle();
        // In the order the chat starts them: the message waits on the phone for the upload.
        runStarted(PostCommentService.class);
        // The store's client tells of a finished upload on a thread of its own: held until the service is done.
        CountDownLatch held = new CountDownLatch(1);
        ((ExecutorService) ReflectionHelpers.callStaticMethod(ProgressListenerCallbackExecutor.class, "getExecutorService"))
                .submit(() -> { held.await(); return null; });
        runStarted(FileUploadService.class);
        // Releases the task parked on the client's callback executor only after FileUploadService
        // has returned.
        held.countDown();

        // The newest post must be a PHOTO whose mediaUri lies under the backend's base URL, and
        // fetching that URL must answer 200, so the uploaded bytes are really served.
        JSONObject posted = lastOnServer();
        assertEquals("PHOTO", posted.getString("mediaType"));
        String url = posted.getString("mediaUri");
        assertTrue(url, url.startsWith(TestBackend.get().getBaseUrl() + "/"));
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

        // After a sync, tapping the first row's image must open FullScreenImageActivity with the
        // same address the post carried.
        mF.sync();
        settle();
        row(chat, 0).findViewById(R.id.comment_image).performClick();
        FullScreenImageActivity full = Robolectric.buildActivity(FullScreenImageActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        assertEquals(url, full.getIntent().getStringExtra(FullScreenImageActivity.EXTRA_IMAGE_URI));
    }

    /** A gallery whose photo is kept at a web address. */
    public static class WebGalleryStandIn extends MediaStoreStandIn {
        static String sAddress;
        /**
         * Answers every query with one row holding sAddress; MatrixCursor.addRow requires the row
         * length to match the projection, so the projection asked for must have exactly one
         * column.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor photo = new MatrixCursor(p);
            photo.addRow(new Object[]{sAddress});
            return photo;
        }
    }

    /** The gallery photo's download breaks off partway: the chat says so instead of taking the part that came. */
    @Test
    public void aGalleryPhotoWhoseDownloadBreaksOffIsNotPosted() throws Exception {
        // Encodes the photo in memory first, so its byte count is known when the response header
        // is written.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Port 0 lets the system pick a free port on the loopback address, with a backlog of 1;
        // the address the gallery hands out is built from that port.
        ServerSocket web = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        WebGalleryStandIn.sAddress = "http://127.0.0.1:" + web.getLocalPort() + "/photo.jpg";
        // Serves exactly one connection: it reads request lines up to the blank line, announces a
        // single chunk 1000 bytes longer than the JPEG, sends only the JPEG, and closes. For a
        // 1200-byte JPEG the chunk header reads 898, which is 2200 in hex, leaving 1000 bytes that
        // never come.
        new Thread(() -> {
            try (web; Socket s = web.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while (!request.readLine().isEmpty()) { }
                // The connection drops after the photo's first part, before the rest arrives.
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                        + "Transfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(jpeg.size() + 1000) + "\r\n").getBytes());
                jpeg.writeTo(s.getOutputStream());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }).start();
        Robolectric.buildContentProvider(WebGalleryStandIn.class).create("gallery");
        ChatActivity chat = openChat();
        attach(chat, R.id.add_photo);
        ((DialogFragment) dialog(chat)).getDialog().findViewById(R.id.chooseExistingImageButton).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/1")));
        settle();
        // If no alert was shown, the comparison is made against "no alert", so the failure shows
        // that nothing appeared instead of a NullPointerException.
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chat.getString(R.string.status_process_photo_cannot_retrieve),
                shown == null ? "no alert" : shadowOf(shown).getMessage().toString());
    }

    /**
     * Builds a new row view from the adapter with no view to reuse, so it works whether or not the
     * ListView was laid out, and clicks on it reach the listeners the adapter sets on that view.
     */
    static View row(ChatActivity chat, int position) {
        ListView list = (ListView) chat.findViewById(R.id.comment_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Unlike the attachment dialogs, the sticker dialog is looked up by the tag "dialog" in the
     * activity's own fragment manager.
     */
    @Test
    public void aStickerIsPosted() throws Exception {
        ChatActivity chat = openChat();
        chat.findViewById(R.id.reply_emoticon).performClick();
        settle();
        Fragment stickers = chat.getSupportFragmentManager().findFragmentByTag("dialog");
        // Clicks the first sticker of the first basic page found; the post must be an EMOTICON
        // whose additionalMetadata string names an emoticonId.
        for (Fragment page : stickers.getChildFragmentManager().getFragments()) {
            if (page instanceof BasicEmoticonPageFragment) {
                GridView grid = (GridView) page.getView().findViewById(R.id.emoticon_grid);
                grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
                break;
            }
        }
        runStarted(PostCommentService.class);
        JSONObject posted = lastOnServer();
        assertEquals("EMOTICON", posted.getString("mediaType"));
        assertTrue(posted.getString("additionalMetadata").contains("emoticonId"));
    }

    @Test
    public void anAvatarStickerIsMadeFromAPhotoAndPosted() throws Exception {
        // The photo taken for the avatar goes through the same "media" provider as chat photos.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
        ChatActivity chat = openChat();
        chat.findViewById(R.id.reply_emoticon).performClick();
        settle();
        Fragment stickers = chat.getSupportFragmentManager().findFragmentByTag("dialog");
        Fragment avatars = null;
        for (Fragment page : stickers.getChildFragmentManager().getFragments()) {
            // Keeps the last AvatarPageFragment found; with none, avatars stays null and the next
            // line fails.
            if (page instanceof AvatarPageFragment) avatars = page;
        }
        GridView grid = (GridView) avatars.getView().findViewById(R.id.avatar_grid);
        // Tapping an empty avatar slot opens a photo dialog nested under the tag "dialog" in the
        // sticker dialog's child manager.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.avatar_no_image).performClick();
        settle();
        ((DialogFragment) stickers.getChildFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(R.id.takePictureImageButton).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        settle();
        // The upload runs before confirm is clicked and the profile update after it, in the order
        // the steps start them.
        runStarted(FileUploadService.class);
        avatars.getView().findViewById(R.id.confirm).performClick();
        runStarted(UpdateProfileService.class);
        settle();

        // A fresh view of slot 0, built after settling, carries the saved avatar; tapping it posts
        // an EMOTICON whose Avatar.avatarMedia lies under the backend's base URL.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.avatar_image).performClick();
        runStarted(PostCommentService.class);
        JSONObject posted = lastOnServer();
        assertEquals("EMOTICON", posted.getString("mediaType"));
        assertTrue(new JSONObject(posted.getString("additionalMetadata")).getJSONObject("Avatar").getString("avatarMedia")
                .startsWith(TestBackend.get().getBaseUrl()));
    }

    @Test
    public void anAudioMessageIsRecordedUploadedAndPlayable() throws Exception {
        ChatActivity chat = openChat();
        attach(chat, R.id.add_audio);
        // The dialog's root view, reached from the record button, is kept so the stop and done
        // buttons can be found on it.
        View dialog = ((DialogFragment) dialog(chat)).getDialog().findViewById(R.id.record_button).getRootView();
        dialog.findViewById(R.id.record_button).performClick();
        settle();
        // What the microphone would have written.
        try (FileOutputStream out = new FileOutputStream(
                (String) ReflectionHelpers.getStaticField(AddAudioCommentDialogFragment.class, "mFileName"))) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        dialog.findViewById(R.id.stop_button).performClick();
        dialog.findViewById(R.id.done_button).performClick();
        // The upload runs before the post, so the VOICE message carries a backend address and its
        // first row shows the audio view.
        runStarted(FileUploadService.class);
        runStarted(PostCommentService.class);

        JSONObject posted = lastOnServer();
        assertEquals("VOICE", posted.getString("mediaType"));
        assertTrue(posted.getString("mediaUri").startsWith(TestBackend.get().getBaseUrl()));
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.comment_audio).getVisibility());
    }

    @Test
    public void myLocationIsSentToTheChat() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.37);
        here.setLongitude(4.89);
        here.setTime(System.currentTimeMillis());
        // The last known GPS fix is set on the shadow LocationManager before the chat opens, so
        // the location dialog can offer it.
        shadowOf((LocationManager) mF.context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ChatActivity chat = openChat();
        attach(chat, R.id.send_location);
        // Picks the first entry of the location list; the post must be SEND_LOCATION with a
        // latitude within 1e-6 of 52.37.
        shadowOf((ListView) dialog(chat).getView().findViewById(R.id.location_list)).performItemClick(0);
        settle();
        runStarted(PostCommentService.class);
        runStarted(UpdateLocationService.class);

        JSONObject posted = lastOnServer();
        assertEquals("SEND_LOCATION", posted.getString("mediaType"));
        assertEquals(52.37, posted.getJSONObject("location").getDouble("lat"), 1e-6);
        // Its map opens a maps app; this phone has none.
        row(chat, 0).findViewById(R.id.comment_image).performClick();
        assertEquals(chat.getString(R.string.no_activity_for_map), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPrivateChatIsStartedWithAMemberAndReachesThem() throws Exception {
        CabinActivity home = (CabinActivity) openChatList().getActivity();
        // Opens the create menu item directly on the home, then clicks the chat entry of the
        // create dialog's grid at CreateContentDialogFragment.POSITION_CHAT.
        home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.cabin_menu_create));
        settle();
        GridView grid = (GridView) ((DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog().findViewById(R.id.grid);
        grid.performItemClick(grid.getAdapter().getView(CreateContentDialogFragment.POSITION_CHAT, null, grid),
                CreateContentDialogFragment.POSITION_CHAT, 0);
        settle();
        CreateChatActivity create = Robolectric.buildActivity(CreateChatActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        settle();
        // What the recipients list hands on when Bo is picked.
        create.onFinishAssigningUsers(new HashSet<>(List.of(mF.boId)));
        settle();
        Intent chat = shadowOf(create).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(create.isFinishing());

        // The sync the task asks for pushes the new chat.
        new ChatsSynchronizer(mF.context).synchronize(SynchronizeAction.PUSH_DIRTY);
        assertEquals(2, ((JSONArray) mF.bo("GET", "v2/chats")).length());
    }

    @Test
    public void theChatListShowsTheGroupChatAndOpensIt() throws Exception {
        mF.boPosts("Hi all");
        mF.sync();
        // Bo's message is posted and synced before the list opens, so the list must show a single
        // chat whose second text line is "Hi all".
        ChatListFragment list = openChatList();
        ListView view = list.getListView();
        assertEquals(1, view.getAdapter().getCount());
        // ListView creates child rows only when laid out, so it is measured unspecified and laid
        // out at 480 by 800 before getChildAt(0) is read.
        view.measure(0, 0);
        view.layout(0, 0, 480, 800);
        TextView row = (TextView) view.getChildAt(0).findViewById(android.R.id.text2);
        assertEquals("Hi all", row.getText().toString());

        // Clicking the row must start ChatActivity with the group chat's id in EXTRA_CARD_ID.
        shadowOf(view).performItemClick(0);
        Intent chat = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(mF.everyoneChatId, chat.getStringExtra(ChatActivity.EXTRA_CARD_ID));
    }

    @Test
    public void anEmptyMessageIsRefusedInPlace() {
        ChatActivity chat = openChat();
        EditText input = (EditText) chat.findViewById(R.id.text_input);
        // Submitting with nothing typed must set the text_comment_empty error on the input field.
        chat.findViewById(R.id.submit_button).performClick();
        assertEquals(chat.getString(R.string.text_comment_empty), input.getError().toString());
        // No started service may be PostCommentService, so nothing was queued for sending.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            assertTrue(!started.getComponent().getClassName().equals(PostCommentService.class.getName()));
        }
    }

    @Test
    public void messagesShowOldestFirstAndTheGroupListPagesTheLatest() throws Exception {
        // Twelve messages from Bo are synced; the chat must show all of them oldest first, m1 to
        // m12.
        for (int i = 1; i <= 12; i++) {
            mF.boPosts("m" + i);
        }
        mF.sync();
        List<String> shown = shownMessages(openChat());
        assertEquals(12, shown.size());
        assertEquals(List.of("m1", "m2", "m12"), List.of(shown.get(0), shown.get(1), shown.get(11)));

        // The first value of the route's result map is page 0, which must hold the latest ten
        // messages in oldest-first order: of m1 to m12, m1 and m2 are left out, so it runs from m3
        // to m12.
        List<CabinChatMessage> page = new CabinChatList(mF.context, mF.groupId, 0).sendRequest(CabinRequestFacade.getInstance())
                .getResult().values().iterator().next();
        assertEquals(10, page.size());
        assertEquals("m3", page.get(0).getText());
        assertEquals("m12", page.get(9).getText());
    }

    @Test
    public void aFailedUploadKeepsTheMessageOnThePhone() throws Exception {
        ChatActivity chat = openChat();
        File recording = new File(chat.getCacheDir(), "voice.m4a");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The store cannot be reached.
        BaseCabinV2Routes.setOverriddenServer("http://127.0.0.1:9/api/");
        chat.onSubmitAudioComment(mF.everyoneChatId, recording.getPath(), 1000);
        runStarted(FileUploadService.class);
        // The app points back at the backend before the post runs, so the zero messages on the
        // server follow from the failed upload, not from an unreachable server.
        TestBackend.pointAppAt(mF.context);
        runStarted(PostCommentService.class);

        assertEquals(1, shadowOf((NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(0, mF.messages().length());
        Cursor local = mF.context.getContentResolver().query(CircusContentContract.Messages.CONTENT_URI, null,
                "chatId = ?", new String[]{mF.everyoneChatId}, null);
        assertTrue(local.moveToFirst());
        assertTrue(local.getString(local.getColumnIndex("mediaDescriptor")).startsWith("file://"));
        local.close();
    }

    @Test
    public void twoUploadsThatFailInOneServiceAreBothKeptForARetry() throws Exception {
        ChatActivity chat = openChat();
        // Both audio submissions are made while the server is unreachable.
        BaseCabinV2Routes.setOverriddenServer("http://127.0.0.1:9/api/");
        for (String name : List.of("one.m4a", "two.m4a")) {
            File recording = new File(chat.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(recording)) {
                out.write(new byte[]{1, 2, 3});
            }
            chat.onSubmitAudioComment(mF.everyoneChatId, recording.getPath(), 1000);
        }
        // The second is queued while the first uploads, so one service handles both.
        FileUploadService service = Robolectric.buildIntentService(FileUploadService.class).create().get();
        for (Intent upload : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (upload.getComponent().getClassName().equals(FileUploadService.class.getName())) {
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, upload));
            }
        }
        // The backend address is restored before the FileUploads table must show both failed
        // uploads kept, 2 rows.
        TestBackend.pointAppAt(mF.context);

        Cursor uploads = mF.context.getContentResolver().query(CircusContentContract.FileUploads.CONTENT_URI, null, null, null, null);
        assertEquals(2, uploads.getCount());
        uploads.close();
    }
}
