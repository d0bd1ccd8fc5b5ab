package com.lanrodex.circus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.brarano.api.v1.model.Location.CircusLocationProvider;
import com.brarano.cabin.location.UpdateLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older version's Play fix receiver hands each fix to the app's UpdateLocationService. */
@RunWith(RobolectricTestRunner.class)
public class PlayLocationUpdateServiceTest {
    @Test
    public void forwardsAFixAndIgnoresIntentsWithout() {
        Application app = RuntimeEnvironment.getApplication();
        PlayLocationUpdateService service = Robolectric.buildService(PlayLocationUpdateService.class).create().get();
        Location fix = new Location("fused");
        fix.setLatitude(47.5);
        fix.setLongitude(-122.25);
        fix.setTime(1234L);

        service.onHandleIntent(new Intent());
        assertNull(shadowOf(app).getNextStartedService());

        service.onHandleIntent(new Intent().putExtra("com.google.android.location.LOCATION", fix));
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(UpdateLocationService.class.getName(), sent.getComponent().getClassName());
        assertEquals("com.brarano.cabin.location.UpdateLocation", sent.getAction());
        assertEquals(47.5, sent.getDoubleExtra("latitude", 0), 0);
        assertEquals(-122.25, sent.getDoubleExtra("longitude", 0), 0);
        assertEquals(1234L, sent.getLongExtra("Timestamp", 0));
        assertEquals(CircusLocationProvider.PlayServices.getDbId(), sent.getIntExtra("ProviderId", -1));
    }
}
