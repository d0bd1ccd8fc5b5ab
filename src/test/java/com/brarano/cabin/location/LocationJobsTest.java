package com.brarano.cabin.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.brarano.cabin.users.profile.UserProfileActivity;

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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
}
