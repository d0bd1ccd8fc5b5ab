/*
 * Checks the location helpers on fixed inputs: place validity, and bearings rounded to eight
 * compass directions. Two further tests build a LocationFamily against the test backend. One
 * checks that movement summaries ignore jitter. The other checks that a fix keeps its own time
 * after upload.
 */
package com.brarano.cabin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.text.format.DateUtils;

import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.LocationSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.utils.BaseLocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The rules the location jobs rest on: valid places, distances and directions, movement summaries.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

    @Test
    public void aPlaceIsValidUnlessMarkedMissing() {
        // (0, 0) counts as valid, so zero is no missing marker; Double.MAX_VALUE in either
        // coordinate, given as numbers or as strings, marks a place missing.
        assertTrue(BaseLocationUtils.isValidLatLong(0, 0));
        assertFalse(BaseLocationUtils.isValidLatLong(Double.MAX_VALUE, 10));
        assertFalse(BaseLocationUtils.isValidLatLong("10.0", String.valueOf(Double.MAX_VALUE)));
        assertTrue(BaseLocationUtils.isValidLatLong("10.0", "20.0"));
    }

    @Test
    public void aBearingRoundsToTheNearestOfEightDirections() {
        // Worked cases: 100 is nearest 90, giving E; 350 lies within 22.5 of 360, giving N; 225 is
        // exactly SW.
        assertEquals("E", LocationUtils.getCardinalDirection(100));
        assertEquals("N", LocationUtils.getCardinalDirection(350));
        assertEquals("SW", LocationUtils.getCardinalDirection(225));
        assertEquals("W", LocationUtils.getCardinalDirection(-90)); // negative bearings turn west of north
    }

    @Test
    public void movementCountsOnlyStepsBeyondTheThresholdFromTheLastDistinctPlace() throws Exception {
        LocationFamily f = new LocationFamily();
        // The constructor leaves Ben logged in, so Ann logs in before her place and fixes are
        // recorded.
        f.logIn(f.annEmail, f.annId);
        f.reportPlace(40.0, -75.0);
        f.annSynced();
        f.fix(40.0002, -75.0, System.currentTimeMillis()); // about 22 m: jitter
        f.fix(40.01, -75.0, System.currentTimeMillis());   // about 1.1 km on

        LocationSummarizer summarizer = new LocationSummarizer(f.app);
        List<MovementSummary> summaries = summarizer.calculateSummaries(3600, 2);
        float distance = 0;
        int distinct = 0;
        for (MovementSummary summary : summaries) {
            distance += summary.getDistanceTravelled();
            distinct += summary.getNumberOfDistinctLocations();
        }
        // Only the 0.01° step counts: one degree of latitude is about 111.1 km, so the expected
        // total is 1111 m within 10 m. The 22 m step adds no distance and no distinct place.
        assertEquals(1, distinct);
        assertEquals(1111, distance, 10);
        summarizer.dispose();
    }

    @Test
    public void anUploadedFixKeepsItsOwnTime() throws Exception {
        LocationFamily f = new LocationFamily();
        f.annSynced(); // Ann has no place yet, so the walk is her newest
        // Backdating the fix by three hours keeps its time well apart from the moment of upload,
        // so the check below can tell them apart within its 1000 ms tolerance.
        long walk = System.currentTimeMillis() - 3 * DateUtils.HOUR_IN_MILLIS;
        f.fix(40.0, -75.0, walk);
        new LocationSynchronizer(f.app).synchronize(SynchronizeAction.ALL_NEW);

        Cursor row = f.app.getContentResolver().query(CircusContentContract.LastLocation.CONTENT_URI,
                new String[] { "updatedAt", "isDirty" }, "user = ?", new String[] { f.annId }, null);
        try {
            row.moveToFirst();
            // An isDirty of 0 means the sync has sent the row.
            assertEquals(0, row.getInt(1)); // sent
            assertEquals(walk, row.getLong(0), 1000);
        } finally {
            row.close();
        }
    }
}
