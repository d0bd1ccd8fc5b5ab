package com.brarano.cabin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.routes.CabinGroupsList;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.users.profile.UserProfileActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The location jobs, from a group's member on this device (Ann) against the backend stand-in.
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

    /** The main looper, and the loaders' background threads that post to it. */
    static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.os.SystemClock.sleep(25);
        }
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    @Test
    public void aMembersProfileShowsHowFarAwayTheyAre() {
        Intent intent = new Intent(f.app, UserProfileActivity.class)
                .putExtra("com.lanrodex.profile.ProfileId", f.benId).putExtra("ExtraGroupId", f.group.getId());
        UserProfileActivity profile = open(UserProfileActivity.class, intent);

        assertEquals("Ben", profile.getActionBar().getTitle());
        assertEquals("Distance to them: 1.7 miles NE",
                ((TextView) profile.findViewById(R.id.profile_map_status)).getText().toString());
    }

    /** The rows of the family map list opened from the side menu, the group last shown being the current one. */
    private String mapList() {
        PreferenceManager.getDefaultSharedPreferences(f.app).edit()
                .putString(Constants.Prefs.STATE_CURRENT_GROUP_ID, f.group.getId()).commit();
        MapListActivity activity = open(MapListActivity.class, new Intent(f.app, MapListActivity.class));
        idle(); // the users' group data loads after the users
        idle();
        ListView list = (ListView) activity.findViewById(R.id.location_map_list_members);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.location_map_list_name)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.location_map_list_status)).getText()).append('\n');
        }
        return rows.toString().replaceAll("Located .*", "Located");
    }

    @Test
    public void theFamilyMapListShowsEveryMembersPlace() {
        assertEquals("Ann: Located\nBen: Located\n", mapList());
    }

    @Test
    public void aMemberWhoTurnsSharingOffIsNoLongerLocated() {
        f.synced(f.benEmail, f.benId);
        Intent own = new Intent(f.app, UserProfileActivity.class)
                .putExtra("com.lanrodex.profile.ProfileId", f.benId).putExtra("ExtraGroupId", f.group.getId());
        UserProfileActivity profile = open(UserProfileActivity.class, own);
        ((android.widget.ToggleButton) profile.findViewById(R.id.location_toggle)).setChecked(false);
        f.runStartedServices();

        f.annSynced().deliver(f.awaitPushes(f.annId));
        CabinGroup onServer = new CabinGroupsList(f.app).sendRequest(CabinRequestFacade.getInstance()).getResult().get(0);
        assertFalse(onServer.getUserDataFor(f.benId).isSharingLocation());
        assertEquals("Ann: Located\nBen: No location shared\n", mapList());
    }

    /**
     * Ann asks; the server pushes the request to Ben's device, which starts its location service
     * for Ann. (That service's upload, and so the answering push, does not go through in this
     * one-process host: its background thread reads the multi-process cookie preferences empty.)
     */
    @Test
    public void askingAMemberForAFreshLocationReachesTheirDevice() {
        UserProfileActivity profile = open(UserProfileActivity.class, new Intent(f.app, UserProfileActivity.class)
                .putExtra("com.lanrodex.profile.ProfileId", f.benId).putExtra("ExtraGroupId", f.group.getId()));
        shadowOf(profile).clickMenuItem(R.id.action_refresh_location);
        f.runStartedServices();

        f.logIn(f.benEmail, f.benId);
        List<Map<String, String>> pushes = f.awaitPushes(f.benId);
        assertEquals("LOCATION_REQUEST", pushes.get(0).get("type"));
        Intent gcm = new Intent();
        for (Map.Entry<String, String> e : pushes.get(0).entrySet()) gcm.putExtra(e.getKey(), e.getValue());
        Robolectric.buildIntentService(com.brarano.cabin.gcm.HandleGCMPushService.class, gcm).create().handleIntent();
        Intent started = shadowOf(f.app).getNextStartedService();
        assertEquals(ForcePlayServicesLocationService.class.getName(), started.getComponent().getClassName());
        assertEquals(f.annId, started.getStringExtra(ForcePlayServicesLocationService.EXTRA_REQUESTER_ID));
    }

    /** The app starts with Ann logged in: Play location fixes reach the server through the location sync. */
    @Test
    public void backgroundLocationUpdatesReachTheServer() {
        f.app.onCreate();
        f.runStartedServices();
        android.app.PendingIntent fixes = android.app.PendingIntent.getService(f.app, 0,
                new Intent(f.app, PlayLocationUpdateService.class), android.app.PendingIntent.FLAG_NO_CREATE);
        android.location.Location fix = new android.location.Location("fused");
        fix.setLatitude(41.0);
        fix.setLongitude(-73.0);
        fix.setTime(System.currentTimeMillis());
        try {
            fixes.send(f.app, 0, new Intent().putExtra("com.google.android.location.LOCATION", fix));
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        f.runStartedServices();
        new com.brarano.cabin.sync.LocationSynchronizer(f.app).synchronize(com.brarano.cabin.sync.SynchronizeAction.ALL_NEW);

        f.synced(f.benEmail, f.benId);
        assertEquals("Ann: Located\nBen: Located\n", mapList());
        android.database.Cursor row = f.app.getContentResolver().query(
                com.brarano.cabin.models.provider.CircusContentContract.LastLocation.CONTENT_URI,
                new String[] { "latitude" }, "user = ?", new String[] { f.annId }, "updatedAt DESC");
        row.moveToFirst();
        assertEquals(41.0, Double.parseDouble(row.getString(0)), 1e-9);
        row.close();
    }

    /** Ann moved yesterday; her movement summary goes up with the location sync and Ben sees her figures on her profile. */
    @Test
    public void aProfileShowsTheMembersMovementFigures() {
        long yesterday = System.currentTimeMillis() - android.text.format.DateUtils.DAY_IN_MILLIS;
        for (int i = 0; i < 2; i++) {
            Intent fix = new Intent(f.app, UpdateLocationService.class).setAction(UpdateLocationService.ACTION_UPDATE_LOCATION)
                    .putExtra(UpdateLocationService.EXTRA_LATITUDE, 40.0 + i * 0.1).putExtra(UpdateLocationService.EXTRA_LONGITUDE, -75.0)
                    .putExtra(UpdateLocationService.EXTRA_TIMESTAMP, yesterday - (2 - i) * android.text.format.DateUtils.HOUR_IN_MILLIS);
            Robolectric.buildIntentService(UpdateLocationService.class, fix).create().handleIntent();
        }
        new com.brarano.cabin.sync.LocationSynchronizer(f.app).synchronize(com.brarano.cabin.sync.SynchronizeAction.ALL_NEW);

        f.synced(f.benEmail, f.benId);
        new com.brarano.cabin.sync.QuantifiedDataSynchronizer(f.app).synchronize(com.brarano.cabin.sync.SynchronizeAction.ALL_NEW);
        UserProfileActivity profile = open(UserProfileActivity.class, new Intent(f.app, UserProfileActivity.class)
                .putExtra("com.lanrodex.profile.ProfileId", f.annId).putExtra("ExtraGroupId", f.group.getId()));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); // the pin drops, then the figures come in
        idle();
        idle();
        android.view.View traveled = profile.getSupportFragmentManager().findFragmentById(R.id.profile_distance_traveled).getView();
        assertEquals("6.9", ((TextView) traveled.findViewById(R.id.profile_distance_traveled)).getText().toString());
        assertEquals("1.0 mi average", ((TextView) traveled.findViewById(R.id.profile_distance_traveled_average)).getText().toString());
    }
}
