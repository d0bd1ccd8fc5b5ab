/*
 * Parses a JSON troubleshooting dump of movement data into one time-sorted list of location
 * points. The text must be a JSON object whose "data" array holds one query per element. Each
 * query yields a MovementSummary seeded with its start time and parsed initial location, and each
 * element of its "locationDebug" array goes through parseLocationData into the shared location
 * table. Counted points and distinct locations are compared with the query's stored "points" and
 * "locations" values, and a mismatch is only logged. Parsing runs inside the constructor, so the
 * getters can be read straight after construction.
 */
package com.lanrodex.circus.debug;

import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.location.MovementSummary;
import com.lanrodex.circus.location.MovementSummary.LocationData;
import com.lanrodex.circus.location.MovementSummary.WalkingData;
import com.lanrodex.circus.models.Location;
import com.lanrodex.circus.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parser for the troubleshooting movement data files
 * 
 */
public class DistanceDebugParser {

	private static final String TAG = DistanceDebugParser.class.getSimpleName();

	protected LocationData mInitialLocation;
	/**
	 * Holds every point from every query in the dump; once parse finishes it is sorted by
	 * timestamp in ascending order.
	 */
	protected List<LocationData> mLocationTable;
	protected List<WalkingData> mWalkingTable;
	/**
	 * Holds one summary per element of "data", in file order.
	 */
	protected List<MovementSummary> mSummaries;

	/**
	 * The lists are created before parse runs so that parse can append to them; null or empty text
	 * leaves all three lists empty.
	 */
	public DistanceDebugParser(String text) {
		mLocationTable = new ArrayList<LocationData>();
		mWalkingTable = new ArrayList<WalkingData>();
		mSummaries = new ArrayList<MovementSummary>();

		parse(text);
	}

	protected void parse(String text) {
		if (!TextUtils.isEmpty(text)) {
			JSONObject json;

			try {
				json = new JSONObject(text);
			} catch (JSONException e) {
				Log.e(TAG, "Could not parse json: " + text, e);
				return;
			}

			JSONArray data = null;
			// With no "data" key, data stays null and the loop below never runs, but the sort
			// still runs on the empty table.
			if (json.has("data")) {
				data = JSONUtils.safeGetArray(json, "data");
			}

			// The null check is part of the loop condition, so a missing array and an empty array
			// behave the same.
			for (int i = 0; data != null && i < data.length(); i++) {
				JSONObject query = JSONUtils.safeGetObjectFromArray(data, i);
				// one bucket per day (86400 seconds)
				MovementSummary summary = new MovementSummary(JSONUtils.safeGetLong(query, "startTime", -1),
						86400L);

				mSummaries.add(summary);

				JSONObject initial = JSONUtils.safeGetObject(query, "initialLoc");

				// parseLocationData returns null for a null object, so a query without an initial
				// location gives its summary a null initial location.
				summary.setInitialLocation(parseLocationData(initial));

				JSONArray entries = JSONUtils.safeGetArrayFromArray(query, "locationDebug");
				// Every entry adds to points, but only entries whose "t" is "loc" add to
				// locations; for example, five entries with two marked "loc" give points 5 and
				// locations 2.
				int points = 0, locations = 0;

				if (entries != null) {
					for (int j = 0; j < entries.length(); j++) {
						JSONObject obj = JSONUtils.safeGetObjectFromArray(entries, j);

						LocationData data2 = parseLocationData(obj);

						mLocationTable.add(data2);

						points++;

						if (data2.isDistinctLocation()) {
							locations++;
						}
					}
				}

				// The expected values default to -1 when missing, and the counts are never
				// negative, so a query missing these fields always logs a mismatch.
				if (locations != JSONUtils.safeGetInt(query, "locations", -1)) {
					Log.e(TAG,
							"Parsed and retrieved locations is incorrect.  Parsed: "
									+ JSONUtils.safeGetInt(query, "locations", -1) + ", Retrieved:" + locations);
				}

				if (points != JSONUtils.safeGetInt(query, "points", -1)) {
					Log.e(TAG,
							"Parsed and retrieved points is incorrect.  Parsed: "
									+ JSONUtils.safeGetInt(query, "points", -1) + ", Retrieved:" + points);
				}
			}

			// Sorting after all queries have been read puts points from different queries into one
			// timeline.
			Collections.sort(mLocationTable, new Comparator<LocationData>() {
				@Override
				public int compare(LocationData lhs, LocationData rhs) {
					return (int) (lhs.getTimestamp() - rhs.getTimestamp());
				}
			});
		}
	}

	/**
	 * Builds one point from a JSON object, using these defaults for missing fields: lat and lng
	 * Double.MAX_VALUE, ts -1, provider the Unknown db id, prevTs -1, and distPrev -1.
	 */
	protected LocationData parseLocationData(JSONObject obj) {
		if (obj == null) {
			return null;
		}

		int prov = Location.CircusLocationProvider.Unknown.getDbId();
		// The provider stays Unknown when "prv" is absent; the same value is also the fallback if
		// the read fails.
		if (obj.has("prv")) {
			prov = JSONUtils.safeGetInt(obj, "prv", Location.CircusLocationProvider.Unknown.getDbId());
		}

		LocationData data = new LocationData(JSONUtils.safeGetDouble(obj, "lat", Double.MAX_VALUE), JSONUtils.safeGetDouble(obj, "lng",
				Double.MAX_VALUE), JSONUtils.safeGetLong(obj, "ts", -1), prov);

		// A point counts as a distinct location only when "t" is exactly "loc"; calling equals on
		// the literal also handles a null string.
		data.setIsDistinctLocation("loc".equals(JSONUtils.safeGetString(obj, "t")));
		data.setPreviousLocationTimestamp(JSONUtils.safeGetLong(obj, "prevTs", -1));
		data.setDistanceFromLastLocation((float) JSONUtils.safeGetDouble(obj, "distPrev", -1));

		return data;
	}

	public LocationData getInitialLocation() {
		return mInitialLocation;
	}

	public List<LocationData> getLocationTable() {
		return mLocationTable;
	}

	public List<WalkingData> getWalkingTable() {
		return mWalkingTable;
	}
}
