/*
 * Serves a read-only, single-row view of one user's position, using the main provider's location
 * tables. query takes the user id from the first selection argument. It reads that user's newest
 * non-deleted last location and then looks through that user's notable locations. The nearest
 * notable location within 300 metres supplies the label. Insert, update and delete change nothing;
 * they return null or 0.
 */
package com.lanrodex.circus.models.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.lanrodex.circus.utils.CursorUtils;

/**
 * This class provides a way to get information from
 * {@link CircusContentContract.LastLocation} and
 * {@link CircusContentContract.NotableLocation} as if it was its own contract.
 */
public class CircusMyLocationProvider extends ContentProvider {

	private static final String TAG = CircusMyLocationProvider.class.getSimpleName();

	/**
	 * Column names of the cursor returned by query; they use the same strings as the Location
	 * columns, so query also uses them to read the notable-location cursor.
	 */
	public interface Contract {

		public static final String AUTHORITY = "com.brarano.cabin.content.mylocation";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");

		public static final String LATITUDE = "latitude";

		public static final String LONGITUDE = "longitude";

		public static final String LABEL = "label";

		public static final String UPDATED_AT = "updatedAt";

	}

	protected static String[] LOCATION_PROJECTION = {
			CircusContentContract.Location.LATITUDE,
			CircusContentContract.Location.LONGITUDE,
			CircusContentContract.Location.UPDATED_AT };

	protected static String[] NOTABLE_LOCATION_PROJECTION = {
			CircusContentContract.Location.LABEL,
			CircusContentContract.Location.LATITUDE,
			CircusContentContract.Location.LONGITUDE,
			CircusContentContract.Location.UPDATED_AT };

	/**
	 * Two placeholders, in order: the user id, then the isDeleted value.
	 */
	protected static String LOCATION_SELECTION = CircusContentContract.Location.USER + " = ? AND "
			+ CircusContentContract.Location.IS_DELETED + " = ? ";

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Returns the same directory type for any URI.
		return "vnd.android.cursor.dir/vdn.mylocation";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// addRow below fills values in this column order: label, latitude, longitude, updatedAt.
		MatrixCursor result = new MatrixCursor(new String[] {
				Contract.LABEL,
				Contract.LATITUDE,
				Contract.LONGITUDE,
				Contract.UPDATED_AT });

		// Observers are notified when the last-location table changes; changes to notable
		// locations alone do not notify this cursor.
		result.setNotificationUri(getContext().getContentResolver(), CircusContentContract.LastLocation.CONTENT_URI);

		// Only selectionArgs[0] is used; the URI, projection, selection and sortOrder passed in
		// are ignored. Without a user id an empty cursor is returned.
		if (selectionArgs == null || selectionArgs.length < 1 || selectionArgs[0] == null || selectionArgs[0].isEmpty()) {
			Log.w(TAG, "Invalid arguments, the first argument must be the user ID");
			return result;
		}

		// VALUE_FALSE becomes "0", so rows flagged as deleted are left out.
		String[] locationSelectionArgs = new String[] {
				selectionArgs[0],
				String.valueOf(CircusContentContract.VALUE_FALSE) };

		String[] notableSelectionArgs = new String[] {
				selectionArgs[0],
				String.valueOf(CircusContentContract.VALUE_FALSE) };

		Cursor lastLocation = null;
		Cursor notableLocations = null;

		try {
			// The sort order string also carries LIMIT 1, so only the newest location row is read.
			lastLocation = getContext().getContentResolver().query(CircusContentContract.LastLocation.CONTENT_URI, LOCATION_PROJECTION,
					LOCATION_SELECTION, locationSelectionArgs, CircusContentContract.Location.UPDATED_AT + " DESC LIMIT 1");

			if (lastLocation == null || !lastLocation.moveToFirst()) {
				Log.d(TAG, "No results returned.");
				return result;
			}

			double latitude = Double.parseDouble(CursorUtils.safeGetString(lastLocation, CircusContentContract.Location.LATITUDE));
			double longitude = Double.parseDouble(CursorUtils.safeGetString(lastLocation, CircusContentContract.Location.LONGITUDE));
			long updatedAt = CursorUtils.safeGetLong(lastLocation, CircusContentContract.Location.UPDATED_AT, 0);


			Location lastLoc = new Location("");
			lastLoc.setLatitude(latitude);
			lastLoc.setLongitude(longitude);

			try {
				notableLocations = getContext().getContentResolver().query(
						CircusContentContract.NotableLocation.CONTENT_URI,
						NOTABLE_LOCATION_PROJECTION,
						LOCATION_SELECTION,
						notableSelectionArgs,
						null);

				// No notable locations: returns one row with a null label and the raw coordinates.
				if (notableLocations == null || !notableLocations.moveToFirst()) {
					Log.d(TAG, "No notable location found for this location.");
					result.addRow(new Object[] {
							null,
							latitude,
							longitude,
							updatedAt });
					return result;
				}

				// Find the closest notable place
				long placeUpdatedAt = 0;
				String placeName = null;
				float shortestDistance = Float.MAX_VALUE;
				do {
					double notableLatitude = Double.parseDouble(CursorUtils.safeGetString(notableLocations, Contract.LATITUDE));
					double notableLongitude = Double.parseDouble(CursorUtils.safeGetString(notableLocations, Contract.LONGITUDE));
					float[] distance = new float[1];
					Location.distanceBetween(latitude, longitude, notableLatitude, notableLongitude, distance);
					if (distance[0] < 300f && distance[0] < shortestDistance) {
						shortestDistance = distance[0];
						placeName = CursorUtils.safeGetString(notableLocations, Contract.LABEL);
						placeUpdatedAt = CursorUtils.safeGetLong(notableLocations, Contract.UPDATED_AT, 0);
					}
				} while (notableLocations.moveToNext());
				// The timestamp is the later of the location's and the chosen place's; with no
				// place chosen it is max(0, updatedAt), which is updatedAt for any timestamp that
				// is not negative.
				result.addRow(new Object[] {
						placeName,
						latitude,
						longitude,
						Math.max(placeUpdatedAt, updatedAt) });

				return result;
			} finally {
				// The nested finally blocks close both cursors on every return path and on
				// exceptions.
				CursorUtils.safeClose(notableLocations);
			}
		} finally {
			CursorUtils.safeClose(lastLocation);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
