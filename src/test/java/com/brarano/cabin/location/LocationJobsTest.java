package com.brarano.cabin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.routes.CabinGroupsList;
import com.brarano.cabin.Constants;
import com.brarano.cabin.HomeFixture;
import com.brarano.cabin.R;
import com.brarano.cabin.sync.LocationSynchronizer;
import com.brarano.cabin.sync.QuantifiedDataSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.profile.UserProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The location jobs, on the device of a group's member against the backend stand-in: Ann's
 * device unless a test logs in as Ben.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    private LocationFamily f;

    @Before
    public void setUp() throws Exception {
        f = new LocationFamily();
        f.reportPlace(40.02, -74.98); // Ben, logged in last
        f.logIn(f.annEmail, f.annId);
        f.reportPlace(40.0, -75.0);
        f.annSynced();
    }

    @After
    public void tearDown() throws Exception {
        HomeFixture.awaitBackgroundWork();
    }

    /**
     * The main looper, and the loaders' background threads that post to it: SystemClock.sleep only
     * moves Robolectric's clock on, so the threads get real time too.
     */
    static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(25);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A member's profile, opened as the feed and the chat open it. */
    private UserProfileActivity profileOf(String userId) {
        return profileScreen(userId).get();
    }

    private ActivityController<UserProfileActivity> profileScreen(String userId) {
        Intent intent = new Intent(f.app, UserProfileActivity.class)
                .putExtra("com.lanrodex.profile.ProfileId", userId).putExtra("ExtraGroupId", f.group.getId());
        ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        idle();
        return profile;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The view is drawn whole within the screen, not clipped off by the profile's map section. */
    private static void assertOnScreen(View view) {
        Rect visible = new Rect();
        assertTrue(view.isShown() && view.getGlobalVisibleRect(visible) && visible.height() == view.getHeight());
    }

    /** The rows of the family map list opened from the side menu, the group last shown being the current one. */
    private String mapList() {
        PreferenceManager.getDefaultSharedPreferences(f.app).edit()
                .putString(Constants.Prefs.STATE_CURRENT_GROUP_ID, f.group.getId()).commit();
        MapListActivity activity = Robolectric.buildActivity(MapListActivity.class, new Intent(f.app, MapListActivity.class)).setup().get();
        MapListFragment fragment = (MapListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (int i = 0; i < 120 && !hasGroupData(fragment); i++) idle(); // it loads after the users
        idle();
        ListView list = (ListView) activity.findViewById(R.id.location_map_list_members);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(text(row, R.id.location_map_list_name)).append(": ").append(text(row, R.id.location_map_list_status)).append('\n');
        }
        return rows.toString().replaceAll("Located .*", "Located");
    }

    private boolean hasGroupData(MapListFragment list) {
        for (com.brarano.api.v2.model.CabinUser user : list.mUsers.values()) {
            if (user.getGroupDataFor(f.group.getId()) == null) return false;
        }
        return list.mUsers.size() == 2;
    }

    @Test
    public void aMembersProfileShowsHowFarAwayTheyAre() {
        UserProfileActivity profile = profileOf(f.benId);
        assertEquals("Ben", profile.getActionBar().getTitle());
        assertEquals("Distance to them: 1.7 miles NE", text(profile.getWindow().getDecorView(), R.id.profile_map_status));
        assertOnScreen(profile.findViewById(R.id.profile_map_status));
        assertOnScreen(profile.findViewById(R.id.lastUpdate));
    }

    @Test
    public void theFamilyMapListShowsEveryMembersPlace() {
        assertEquals("Ann: Located\nBen: Located\n", mapList());
    }

    @Test
    public void aMemberWhoTurnsSharingOffIsNoLongerLocated() {
        f.synced(f.benEmail, f.benId);
        ActivityController<UserProfileActivity> own = profileScreen(f.benId);
        ToggleButton sharing = (ToggleButton) own.get().findViewById(R.id.location_toggle);
        for (int i = 0; i < 120 && !sharing.isChecked(); i++) idle(); // shown once the group data is in
        idle();
        idle();
        assertOnScreen(sharing);
        assertNull(shadowOf(f.app).peekNextStartedService()); // the setting shown is not sent back
        sharing.setChecked(false);
        idle();
        f.runStartedServices();
        own.pause().stop().destroy(); // Ben puts his device away

        f.annSynced().deliver(f.awaitPushes(f.annId));
        assertFalse(new CabinGroupsList(f.app).sendRequest(CabinRequestFacade.getInstance()).getResult().get(0)
                .getUserDataFor(f.benId).isSharingLocation());
        assertEquals("Ann: Located\nBen: No location shared\n", mapList());
    }

    /** Ann asks; the server pushes the request to Ben's device, whose answer comes back to Ann's as a push. */
    @Test
    public void askingAMemberForAFreshLocationShowsTheirNewPlace() {
        f.awaitPushes(f.annId); // what was pushed to Ann before
        UserProfileActivity profile = profileOf(f.benId);
        shadowOf(profile).clickMenuItem(R.id.action_refresh_location);
        f.runStartedServices();

        f.logIn(f.benEmail, f.benId);
        Location here = new Location("gps");
        here.setLatitude(40.1);
        here.setLongitude(-74.9);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) f.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", here);
        f.deliver(f.awaitPushes(f.benId));

        List<Map<String, String>> answer = f.awaitPushes(f.annId);
        f.logIn(f.annEmail, f.annId);
        f.deliver(answer);
        View screen = profile.getWindow().getDecorView();
        for (int i = 0; i < 120 && text(screen, R.id.profile_map_status).contains("1.7"); i++) idle();
        assertEquals("Distance to them: 8.7 miles NE", text(screen, R.id.profile_map_status));
    }

    /** The app starts with Ann logged in: the device's later fixes reach the server through the location sync. */
    @Test
    public void backgroundLocationUpdatesReachTheServer() {
        f.app.onCreate();
        f.runStartedServices();
        Location fix = new Location("gps");
        fix.setLatitude(41.0);
        fix.setLongitude(-73.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) f.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        f.runStartedServices();
        new LocationSynchronizer(f.app).synchronize(SynchronizeAction.ALL_NEW);

        f.synced(f.benEmail, f.benId);
        assertEquals(41.0, f.lastLatitudeOf(f.annId), 1e-9);
    }

    /** A second start comes in while Play services still connects: the device's fixes still go out. */
    @Test
    public void aSecondStartWhileConnectingStillSendsFixes() {
        StartPlayUpdatesService service = Robolectric.buildIntentService(StartPlayUpdatesService.class).create().get();
        service.onHandleIntent(new Intent(f.app, StartPlayUpdatesService.class));
        service.onHandleIntent(new Intent(f.app, StartPlayUpdatesService.class));
        idle();
        Location fix = new Location("gps");
        fix.setLatitude(41.0);
        fix.setLongitude(-73.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) f.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals(PlayLocationUpdateService.class.getName(), shadowOf(f.app).getNextStartedService().getComponent().getClassName());
    }

    /** Ann moved yesterday; her movement summary goes up with the location sync and Ben sees her figures. */
    @Test
    public void aProfileShowsTheMembersMovementFigures() {
        long yesterday = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        f.fix(40.0, -75.0, yesterday - 2 * DateUtils.HOUR_IN_MILLIS);
        f.fix(40.1, -75.0, yesterday - DateUtils.HOUR_IN_MILLIS);
        new LocationSynchronizer(f.app).synchronize(SynchronizeAction.ALL_NEW);

        f.synced(f.benEmail, f.benId);
        new QuantifiedDataSynchronizer(f.app).synchronize(SynchronizeAction.ALL_NEW);
        UserProfileActivity profile = profileOf(f.annId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the pin drops, then the figures come in
        idle();
        idle();
        View traveled = profile.getSupportFragmentManager().findFragmentById(R.id.profile_distance_traveled).getView();
        assertEquals("6.9", text(traveled, R.id.profile_distance_traveled));
        assertEquals("1.0 mi average", text(traveled, R.id.profile_distance_traveled_average));
    }
}
