/*
 * Drives the settings screen and the services behind it against the fixture's two-member group.
 * The tests cover editing name and photo, removing the photo, toggling popup, location-sharing and
 * chat preferences, and refusing an empty name. They also check which pushes and reminder alerts
 * those preferences silence. Each test builds a fresh fixture in @Before and waits for background
 * work in @After. Results are checked in local preferences or the cache, and on the server as the
 * second member reads them.
 */
package com.brarano.cabin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.api.v2.model.CabinUser;
import com.brarano.cabin.CabinActivity;
import com.brarano.cabin.HomeFixture;
import com.brarano.cabin.R;
import com.brarano.cabin.accounts.UpdateProfileService;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.photos.PhotoResultActivity;
import com.brarano.cabin.tasks.AlertActivity;
import com.brarano.cabin.tasks.ShowAlertService;
import com.brarano.cabin.users.CurrentUserHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.FileOutputStream;

/**
 * Settings and profile: my name and photo, the notification and group preferences, and the
 * notifications those preferences turn off.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    SettingsFixture f;

    @Before
    public void twoMembersOfOneGroup() throws Exception {
        f = new SettingsFixture();
    }

    @After
    public void tearDown() throws Exception {
        // Background work still running after a test is awaited before the next test's fixture is
        // built.
        HomeFixture.awaitBackgroundWork();
    }

    ActivityController<SettingsActivity> openSettings(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible;
        // idle() then lets its loaders deliver.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        f.idle();
        return c;
    }

    /** Clicks a settings switch (the widget holds the opposite of what the row shows). */
    static void toggle(SettingsToggleSwitch row) {
        row.mSwitch.performClick();
    }

    /** The group's home, and the settings item of its menu. */
    Intent settingsFromHome() {
        // The home screen is opened for the fixture's group, as the menu item expects a group to
        // be shown.
        Intent intent = new Intent(f.app, CabinActivity.class).putExtra("ExtraGroupId", f.groupId);
        CabinActivity home = Robolectric.buildActivity(CabinActivity.class, intent).setup().get();
        f.idle();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.cabin_menu_settings));
        // The settings intent is whatever the menu item started, so the test follows the real
        // navigation path.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void editMyNameAndPhoto() throws Exception {
        // Loads the current user into memory before settings opens, so the later read after the
        // update reflects the service's change.
        CurrentUserHelper.get(f.app); // the app holds its user in memory
        ActivityController<SettingsActivity> c = openSettings(settingsFromHome());
        SettingsActivity settings = c.get();
        TextView first = settings.findViewById(R.id.settings_profile_given_name);
        TextView last = settings.findViewById(R.id.settings_profile_last_name);
        assertEquals("Ann", first.getText().toString());
        assertEquals("Lee", last.getText().toString());
        first.setText("Anna");
        last.setText("Berg");

        settings.findViewById(R.id.signup_profile_image).performClick();
        // Clicking the profile image starts PhotoResultActivity for a result; its intent is
        // replayed here into a real activity.
        Intent photoIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        PhotoResultActivity photo = Robolectric.buildActivity(PhotoResultActivity.class, photoIntent).setup().get();
        photo.findViewById(R.id.takePictureImageButton).performClick();
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        // The camera's output Uri is expected to be a file Uri whose path can be written directly.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(shot.getPath())) {
            // Writes a 40×30 JPEG at quality 90 to that path, standing in for the camera's
            // capture, so the photo result refers to a real image file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        f.idle();
        // The photo screen's result code and intent are handed back to settings as the system
        // would.
        shadowOf(settings).receiveResult(photoIntent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        // Settings is paused twice; the assert below requires that only one UpdateProfileService
        // start was made.
        c.pause().resume().pause().stop().destroy(); // away and back: the edit is sent once
        assertEquals(1, shadowOf(f.app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(UpdateProfileService.class.getName())).count());
        f.runStartedServices();

        JSONObject onServer = f.boSees(f.myId);
        assertEquals("Anna", onServer.getString("firstName"));
        assertEquals("Berg", onServer.getString("lastName"));
        String photoUrl = onServer.getString("profilePhotoUri");
        // The uploaded photo's URL must point at the test server's base URL.
        assertTrue(photoUrl, photoUrl.startsWith(f.server.getBaseUrl() + "/"));
        CabinUser me = CurrentUserHelper.get(f.app);
        // The in-memory current user now gives the new first name as its nickname.
        assertEquals("Anna", me.getNickname());
        assertEquals(photoUrl, me.getProfilePhotoUri().toString());
    }

    /** A photo I remove is gone from the server and from the app. */
    @Test
    public void removingMyPhotoClearsIt() throws Exception {
        String photoUrl = f.server.getBaseUrl() + "/cabin-uploads/me.jpg";
        // A profile update carrying only the photo extra sets the photo on the server.
        f.app.startService(new Intent(f.app, UpdateProfileService.class).putExtra("profilePhoto", photoUrl));
        f.runStartedServices();
        assertEquals(photoUrl, f.boSees(f.myId).getString("profilePhotoUri"));
        assertEquals("Lee", f.boSees(f.myId).optString("lastName")); // a photo-only update keeps my last name
        ActivityController<SettingsActivity> c = openSettings(new Intent(f.app, SettingsActivity.class));
        c.get().findViewById(R.id.signup_profile_image).performClick();
        Intent photoIntent = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        PhotoResultActivity photo = Robolectric.buildActivity(PhotoResultActivity.class, photoIntent).setup().get();
        // The remove button shows because a photo is now set.
        assertEquals(View.VISIBLE, photo.findViewById(R.id.remove_photo).getVisibility());
        photo.findViewById(R.id.remove_photo).performClick();
        // Removing answers a result code with no data intent.
        shadowOf(c.get()).receiveResult(photoIntent, shadowOf(photo).getResultCode(), null);
        // Pausing settings is what starts the profile update carrying the removal.
        c.pause();
        f.runStartedServices();

        // The server keeps the field as JSON null rather than dropping it.
        assertTrue(f.boSees(f.myId).isNull("profilePhotoUri"));
        assertNull(CurrentUserHelper.get(f.app).getProfilePhotoUri());
    }

    @Test
    public void notificationAndGroupPreferences() throws Exception {
        ActivityController<SettingsActivity> c = openSettings(new Intent(f.app, SettingsActivity.class));
        ProfileSettingsFragment profile = c.get().mProfileSettings;
        toggle(profile.mPopupsToggle);
        // NotifyPopup defaults to true, so reading false proves the switch wrote it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(f.app).getBoolean("NotifyPopup", true));

        ((ViewGroup) c.get().findViewById(R.id.settings_groups_holder)).getChildAt(0).performClick();
        GroupSettingsFragment group = openSettings(shadowOf(c.get()).getNextStartedActivity()).get().mGroupSettings;
        // Location sharing starts on for the group.
        assertTrue(group.mLocationSharingSwitch.isChecked());
        toggle(group.mLocationSharingSwitch);
        toggle(group.mChatNotificationSwitch);
        // My sharing row shows the change from its load, and does not send it back.
        LocationSharingToggleRow row = profile.mLocationRows.get(f.groupId);
        // The one started intent is run directly on the test thread through handleIntent; the chat
        // switch only writes a local preference, as the check further down shows.
        Robolectric.buildIntentService(UpdateGroupSettingsService.class, shadowOf(f.app).getNextStartedService()).create().handleIntent();
        // The profile screen's row changes only when its load delivers the change, so this waits
        // for it.
        HomeFixture.idleUntil(() -> !row.isChecked());
        // The row's update from its load starts no new service, so nothing is sent back to the
        // server.
        assertNull(shadowOf(f.app).peekNextStartedService());

        assertFalse(GroupLocalPreferenceToggleSwitch.getGroupSpecificBooleanPrefValue(f.app, f.groupId, "AlertNewComments", true));
        // No local membership row of mine is left sharing location.
        assertEquals(0, f.rows(CircusContentContract.UserGroupData.CONTENT_URI, "userId = ? AND isSharingLocation = 1", f.myId)[0]);
        assertFalse(f.myMembership().getBoolean("isSharingLocation"));
        // Toggling the profile row itself does start a service, which the next line runs.
        toggle(row); // on again
        f.runStartedServices();
        assertTrue(f.myMembership().getBoolean("isSharingLocation"));
    }

    @Test
    public void anEmptyNameIsNotSavedAndKeepsTheScreenOpen() throws Exception {
        ActivityController<SettingsActivity> c = openSettings(new Intent(f.app, SettingsActivity.class));
        TextView first = c.get().findViewById(R.id.settings_profile_given_name);
        first.setText("");
        c.get().onBackPressed();
        // The back press is refused while the name is empty, and the field shows an error.
        assertFalse(c.get().isFinishing());
        assertTrue(first.getError() != null);
        c.pause();
        // Pausing with an invalid name starts no update service.
        assertNull(shadowOf(f.app).getNextStartedService());
        assertEquals("Ann", f.boSees(f.myId).getString("firstName"));
    }

    /** The alerts a group's switches turn off: that kind of push, and only that kind. */
    @Test
    public void aGroupAlertPreferenceSilencesOnlyItsPushes() throws Exception {
        f.bo("POST", "v2/chats/" + f.everyoneChatId + "/comments", "title", "Hi");
        // With default preferences the chat push raises a notification broadcast.
        assertEquals("[NEW_CHAT_MESSAGE=true]", f.deliverMyPushes().toString());

        alerts("AlertNewComments", false);
        f.bo("POST", "v2/chats/" + f.everyoneChatId + "/comments", "title", "Hi again");
        f.bo("POST", "v2/reminders", "gid", f.groupId, "title", "Milk", "assignedTo", f.myId);
        // Only the chat push is silenced; the reminder assignment still notifies.
        assertEquals("[NEW_CHAT_MESSAGE=false, TASK_ASSIGNED=true]", f.deliverMyPushes().toString());

        alerts("AlertTaskAssigned", false);
        f.bo("POST", "v2/reminders", "gid", f.groupId, "title", "Bread", "assignedTo", f.myId);
        // Once both kinds are off, the assignment push is silenced too.
        assertEquals("[TASK_ASSIGNED=false]", f.deliverMyPushes().toString());
    }

    void alerts(String kind, boolean on) {
        // Writes the per-group key the group switch uses; commit() is synchronous, so the next
        // delivery already sees it.
        PreferenceManager.getDefaultSharedPreferences(f.app).edit()
                .putBoolean(GroupLocalPreferenceToggleSwitch.getGroupSpecificPrefKey(f.groupId, kind), on).commit();
    }

    /** With popups off, a reminder that falls due shows neither its popup nor its notification. */
    @Test
    public void popupsOffSilenceReminderAlerts() throws Exception {
        f.bo("POST", "v2/reminders", "gid", f.groupId, "title", "Milk", "assignedTo", f.myId);
        // Delivering the assignment push brings the reminder into the local cache.
        f.deliverMyPushes();
        // Element 1 of rows is the first matching _id, appended to the tasks Uri to address that
        // one reminder.
        Uri task = Uri.withAppendedPath(CircusContentContract.Tasks.CONTENT_URI, String.valueOf(f.rows(CircusContentContract.Tasks.CONTENT_URI, "textContent = ?", "Milk")[1]));
        NotificationManager nm = (NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs first with popups off, then on, so the same reminder is checked both ways.
        for (boolean popups : new boolean[]{false, true}) {
            PreferenceManager.getDefaultSharedPreferences(f.app).edit().putBoolean("NotifyPopup", popups).commit();
            int before = shadowOf(nm).size();
            f.app.startService(new Intent(f.app, ShowAlertService.class).setData(task));
            f.runStartedServices();
            Intent shown = shadowOf(f.app).getNextStartedActivity();
            // The alert screen must start exactly when popups are on.
            assertEquals(popups, shown != null && shown.getComponent().getClassName().equals(AlertActivity.class.getName()));
            // One more notification is posted when popups are on, and none when they are off.
            assertEquals(popups ? before + 1 : before, shadowOf(nm).size());
        }
    }
}
