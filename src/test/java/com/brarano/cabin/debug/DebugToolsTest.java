/*
 * Robolectric tests of DebugActivity with two users in the local provider and "me" as the current
 * user. Each test picks an entry by its label, as a click on the list would, and then checks what
 * follows: a posted notification, each explorer activity started and opened without finishing, or
 * the table built by DistanceDebugParser. tearDown waits for background work so that none of it
 * runs into the next test.
 */
package com.brarano.cabin.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.brarano.cabin.HomeFixture;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.location.LocationOverviewActivity;
import com.brarano.cabin.location.MovementSummary;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.users.CurrentUserHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/**
 * The debug screen's tools, each reached from its list as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {
    private Context mContext;
    private DebugActivity mDebug;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Done before the activity is built, so anything it sends reaches the test backend.
        TestBackend.pointAppAt(mContext);
        addUser("me", "Ann");
        addUser("other", "Bob");
        CurrentUserHelper.saveCurrentUserId(mContext, "me");
        mDebug = Robolectric.buildActivity(DebugActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for the work that a test's clicks started in the background.
        HomeFixture.awaitBackgroundWork();
    }

    private void addUser(String id, String name) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("nickName", name);
        values.put("profilePhoto", "file:///" + id + ".png");
        mContext.getContentResolver().insert(CircusContentContract.Users.CONTENT_URI, values);
    }

    private void choose(String item) {
        // The position is the label's index in mItemNames, and a missing label gives -1; the view
        // arguments are null and the id 0.
        mDebug.onItemClick(null, null, mDebug.mItemNames.indexOf(item), 0);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aSpoofedNotificationIsShown() throws Exception {
        choose("Spoof notification");
        // The dialog item is picked by enum ordinal, so the dialog's item order has to match the
        // enum's declaration order.
        Shadows.shadowOf(latestDialog()).clickOnItem(DebugActivity.SpoofNotification.Reminder_assigned.ordinal());

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 60 s, sleeping 50 ms and idling the main looper each round, because the
        // notification is posted from background work.
        for (long end = System.currentTimeMillis() + 60000; Shadows.shadowOf(manager).size() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, Shadows.shadowOf(manager).size());
    }

    @Test
    public void theExplorersOpen() {
        List<String> items = Arrays.asList("Manage GeoFences", "Movement explorer", "Distance Data Explorer",
                "Local Walking Data Explorer", "All members on map");
        List<Class<? extends Activity>> screens = Arrays.asList(ManageGeoFencesActivity.class, MovementExplorerActivity.class,
                DistanceDataExplorerActivity.class, WalkingDataActivity.class, LocationOverviewActivity.class);
        for (int i = 0; i < items.size(); i++) {
            choose(items.get(i));
            // getNextStartedActivity consumes the intent, so each pass sees only the one its own
            // click started.
            Intent started = Shadows.shadowOf(mDebug).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
            // The screen is built from the started intent with its extras and must not be
            // finishing after setup.
            Activity screen = Robolectric.buildActivity(screens.get(i), started).setup().get();
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void theDistanceDebugDataIsParsedIntoOneSortedTable() {
        // Two summaries: the first carries locationDebug as an array (ts 30 tagged "loc", and ts
        // 10), the second as a JSON string holding one entry (ts 20, prv, no coordinates).
        DistanceDebugParser parser = new DistanceDebugParser("{\"data\":["
                + "{\"startTime\":2000,\"initialLoc\":{\"lat\":1,\"lng\":2,\"ts\":1},\"points\":2,\"locations\":1,"
                + "\"locationDebug\":[{\"lat\":1,\"lng\":2,\"ts\":30,\"t\":\"loc\"},{\"lat\":1,\"lng\":2,\"ts\":10}]},"
                + "{\"startTime\":5600,\"points\":1,\"locations\":0,\"locationDebug\":\"[{\\\"ts\\\":20,\\\"prv\\\":1}]\"}]}");

        assertEquals(2, parser.mSummaries.size());
        List<MovementSummary.LocationData> table = parser.getLocationTable();
        // The three entries are expected in ts order 10, 20, 30, so the ts 30 "loc" entry is last
        // and the coordinate-less ts 20 entry reads latitude Double.MAX_VALUE.
        assertEquals(3, table.size());
        assertEquals(10, table.get(0).getTimestamp());
        assertEquals(20, table.get(1).getTimestamp());
        assertTrue(table.get(2).isDistinctLocation());
        assertEquals(Double.MAX_VALUE, table.get(1).getLocation().getLatitude(), 0);
        // Input that is not JSON gives an empty table, not an exception.
        assertTrue(new DistanceDebugParser("not json").getLocationTable().isEmpty());
        // Expected null even though the first summary carries initialLoc.
        assertNull(parser.getInitialLocation());
    }
}
