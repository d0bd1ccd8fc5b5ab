/*
 * Parses a distance debug JSON payload into movement summaries and a flat, time-ordered list of
 * location points. The constructor runs parse at once. Each entry of "data" becomes a
 * MovementSummary with its initial location, and its "locationDebug" points go into one shared
 * table. Those point counts are checked against the entry's own "points" and "locations" values.
 * parseLocationData turns one point object into LocationData and serves both initial and debug
 * points.
 */
package com.brarano.cabin.debug;

import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v1.model.Location;
import com.brarano.cabin.Constants;
import com.brarano.cabin.location.MovementSummary;
import com.brarano.cabin.location.MovementSummary.LocationData;
import com.brarano.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistanceDebugParser {
    private static final String TAG = DistanceDebugParser.class.getSimpleName();
    
    protected MovementSummary.LocationData mInitialLocation;
    protected List<MovementSummary.LocationData> mLocationTable;
    protected List<MovementSummary.WalkingData> mWalkingTable;
    protected List<MovementSummary> mSummaries;
    
    public DistanceDebugParser(String distanceJson) {
        mLocationTable = new ArrayList<>();
        mWalkingTable = new ArrayList<>();
        mSummaries = new ArrayList<>();

        parse(distanceJson);
    }
    
    /**
     * Empty input leaves all lists empty; malformed JSON is logged and also leaves them empty.
     */
    protected void parse(String distanceJson) {
        if (!TextUtils.isEmpty(distanceJson)) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(distanceJson);
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse json: " + distanceJson, e);
                return;
            }
            
            JSONArray data = null;
            if (jObj.has("data")) {
                data = JSONUtils.safeGetArray(jObj, "data");
            }
            
            // A missing "data" key leaves data null, which the loop condition treats as no
            // buckets.
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject bucketObj = JSONUtils.safeGetObjectFromArray(data, i);

                // Set up the bucket and add it to the list of buckets...
                MovementSummary bucket =
                        new MovementSummary(JSONUtils.safeGetLong(bucketObj, "startTime", -1), Constants.MOVEMENT_SUMMARY_INTERVAL);
                mSummaries.add(bucket);
                
                JSONObject initialLocationObj = JSONUtils.safeGetObject(bucketObj, "initialLoc");
                bucket.setInitialLocation(parseLocationData(initialLocationObj));
                
                // Location data from raw location collection
                JSONArray locationData = JSONUtils.safeGetArrayFromArray(bucketObj, "locationDebug");
                
                int points = 0;
                int locations = 0;
            
                // Not every bucket has location debug data
                if (locationData != null) {
                    // Each debug point within the location data
                    for (int j = 0; j < locationData.length(); j++) {
                        JSONObject gpsPointObject = JSONUtils.safeGetObjectFromArray(locationData, j);
                        MovementSummary.LocationData gpsPoint = parseLocationData(gpsPointObject);
                        // Points from all buckets go into one table, which does not record the
                        // bucket each came from.
                        mLocationTable.add(gpsPoint);
                        points++;
                        if (gpsPoint.isDistinctLocation()) {
                            locations++;
                        }
                    }
                }

                // Counts are only checked and logged, never corrected; a missing count reads as
                // -1, which no tally can match, so that case is always logged.
                if (locations != JSONUtils.safeGetInt(bucketObj, "locations", -1)) {
                    Log.e(TAG, "Parsed and retrieved locations is incorrect.  Parsed: " + JSONUtils.safeGetInt(bucketObj, "locations", -1)
                            + ", Retrieved:" + locations);
                }
                if (points != JSONUtils.safeGetInt(bucketObj, "points", -1)) {
                    Log.e(TAG, "Parsed and retrieved points is incorrect.  Parsed: " + JSONUtils.safeGetInt(bucketObj, "points", -1)
                        + ", Retrieved:" + points);
                }
            }
            
            // Sorting after all buckets are read orders the whole table by timestamp, oldest
            // first, across bucket boundaries.
            Collections.sort(mLocationTable, new Comparator<LocationData>() {
                @Override
                public int compare(LocationData location1, LocationData location2) {
                    return Long.compare(location1.getTimestamp(), location2.getTimestamp());
                }
            });
        }
    }
    
    /**
     * Returns null for a null object; otherwise missing fields get sentinels: Double.MAX_VALUE for
     * lat and lng, -1 for ts, prevTs and distPrev, and the Unknown id for provider.
     */
    protected LocationData parseLocationData(JSONObject gpsPointObject) {
        LocationData gpsPoint = null;
        if (gpsPointObject != null) {
            int provider = Location.CircusLocationProvider.Unknown.getDbId();
            if (gpsPointObject.has("prv")) {
                provider = JSONUtils.safeGetInt(gpsPointObject, "prv", Location.CircusLocationProvider.Unknown.getDbId());
            }
            
            gpsPoint = new LocationData(
                    JSONUtils.safeGetDouble(gpsPointObject, "lat", Double.MAX_VALUE),
                    JSONUtils.safeGetDouble(gpsPointObject, "lng", Double.MAX_VALUE),
                    JSONUtils.safeGetLong(gpsPointObject, "ts", -1),
                    provider);
            
            // A point counts as a distinct location only when its "t" field is exactly "loc"; with
            // the literal first, a null from safeGetString gives false rather than an exception.
            gpsPoint.setIsDistinctLocation("loc".equals(JSONUtils.safeGetString(gpsPointObject, "t")));
            gpsPoint.setPreviousLocationTimestamp(JSONUtils.safeGetLong(gpsPointObject, "prevTs", -1));
            gpsPoint.setDistanceFromLastLocation((float)JSONUtils.safeGetDouble(gpsPointObject, "distPrev", -1));
        }
        
        return gpsPoint;
    }
    
    public LocationData getInitialLocation() {
        return mInitialLocation;
    }

    /**
     * Once construction finishes, holds the debug points from every bucket in timestamp order;
     * callers get the live list.
     */
    public List<MovementSummary.LocationData> getLocationTable() {
        return mLocationTable;
    }

    public List<MovementSummary.WalkingData> getWalkingTable() {
        return mWalkingTable;
    }
}
