/*
 * Answers a query about one user's latest location with a cursor of at most one row. It reads the
 * newest non-deleted last_location row for the user ID passed as the first selection argument. It
 * then scans that user's non-deleted notable locations and attaches the label of the nearest one
 * within 300 metres. The returned cursor is registered for change notifications on the
 * last-location URI only. Insert, update and delete store nothing and report no change.
 */
package com.brarano.cabin.models.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.brarano.utils.CursorUtils;

/**
 * A { @see ContentProvider } to get the latest location of a user from the database.
 */
@Deprecated
public class CircusMyLocationProvider extends ContentProvider {

    private static final String TAG = CircusMyLocationProvider.class.getSimpleName();

    /**
     * These are the columns read from last_location. Latitude and longitude are read as strings
     * and parsed.
     */
    protected static String[] LOCATION_PROJECTION = new String[] {
            Contract.LATITUDE,
            Contract.LONGITUDE,
            Contract.UPDATED_AT
    };

    protected static String[] NOTABLE_LOCATION_PROJECTION = new String[] {
            Contract.LABEL,
            Contract.LATITUDE,
            Contract.LONGITUDE,
            Contract.UPDATED_AT
    };

    /**
     * The two placeholders are bound to the user ID and to "0", so rows whose isDeleted column is
     * non-zero are skipped in both queries.
     */
    protected static String LOCATION_SELECTION = "user = ? AND isDeleted = ? ";


    public static interface Contract {
        public static final String LABEL = "label";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String UPDATED_AT = "updatedAt";


        /**
         * This uses its own authority, separate from the main content provider's.
         */
        static public final Uri CONTENT_URI = Uri.parse("content://com.brarano.cabin.content.mylocation/");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored, and the null return signals that no row was inserted.
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * @param uri The URI to query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String orderBy) {

        MatrixCursor result = null;

        // The result always has these four columns, even when it is returned empty.
        result = new MatrixCursor(new String[] {
                CircusMyLocationProvider.Contract.LABEL,
                CircusMyLocationProvider.Contract.LATITUDE,
                CircusMyLocationProvider.Contract.LONGITUDE,
                CircusMyLocationProvider.Contract.UPDATED_AT
        });

        // Changes to last_location notify observers of this cursor. Changes to notable_location do
        // not.
        result.setNotificationUri(getContext().getContentResolver(), CircusContentContract.LastLocation.CONTENT_URI);

        // A missing or empty user ID produces an empty cursor, not null.
        if ((args == null || args.length < 1) || (args[0] == null || args[0].isEmpty())) {
            Log.w(TAG, "Invalid arguments, the first argument must be the user ID");
            return result;
        }

        String[] whereArgs = new String[]{
                 args[0],
                String.valueOf(0)
        };

        String[] notableLocationsWhereArgs = new String[]{
                args[0],
                String.valueOf(0)
        };

        Cursor cursor = null;
        try {
            // Adding LIMIT 1 to the sort order leaves only the newest row by updatedAt.
            cursor = getContext().getContentResolver().query(
                    CircusContentContract.LastLocation.CONTENT_URI,
                    LOCATION_PROJECTION,
                    LOCATION_SELECTION,
                    whereArgs,
                    Contract.UPDATED_AT + " DESC LIMIT 1"
            );

            if (cursor == null || !cursor.moveToFirst()) {
                Log.d(TAG, "No results returned.");

                return result;
            }

            // A value that is not numeric makes parseDouble throw, and the exception escapes
            // query.
            double latitude = Double.parseDouble(CursorUtils.safeGetString(cursor, Contract.LATITUDE));
            double longitude = Double.parseDouble(CursorUtils.safeGetString(cursor, Contract.LONGITUDE));
            // A missing updatedAt becomes 0.
            long updatedAt = CursorUtils.safeGetLong(cursor, Contract.UPDATED_AT, 0L);

            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            Cursor notableLocations = null;
            try {
                notableLocations = getContext().getContentResolver().query(
                        CircusContentContract.NotableLocation.CONTENT_URI,
                        NOTABLE_LOCATION_PROJECTION,
                        LOCATION_SELECTION,
                        notableLocationsWhereArgs,
                        null
                );

                // Without notable locations, the single row carries a null label and the
                // last-location time.
                if (notableLocations == null || !notableLocations.moveToFirst()) {
                    Log.d(TAG, "No notable location found for this location.");

                    result.addRow(new Object[]{
                            null,
                            latitude,
                            longitude,
                            updatedAt
                    });

                    return result;
                }

                // Starting at Float.MAX_VALUE means the first candidate under 300 metres is always
                // taken.
                float shortestDistance = Float.MAX_VALUE;
                String label = null;
                long updatedAtDate = 0;

                // Pick the closest notable location within 300 metres
                do {
                    double notableLatitude = Double.parseDouble(CursorUtils.safeGetString(notableLocations, Contract.LATITUDE));
                    double notableLongitude = Double.parseDouble(CursorUtils.safeGetString(notableLocations, Contract.LONGITUDE));

                    float[] distance = new float[1];
                    Location.distanceBetween(latitude, longitude, notableLatitude, notableLongitude, distance);

                    // Example: candidates at 120 m and then 80 m both match, and 80 m replaces 120
                    // m. A candidate at 350 m is never taken. When nothing matches, the label
                    // stays null and updatedAtDate stays 0.
                    if (distance[0] < 300 && distance[0] < shortestDistance) {
                        label = CursorUtils.safeGetString(notableLocations, Contract.LABEL);
                        updatedAtDate = CursorUtils.safeGetLong(notableLocations, Contract.UPDATED_AT, 0L);
                        shortestDistance = distance[0];
                    }
                } while (notableLocations.moveToNext());

                // The time reported is the later of the two. For example, a location updated at
                // 1000 with a matched notable location at 1500 reports 1500. With no match it
                // reports the location's own time.
                result.addRow(new Object[]{
                        label,
                        latitude,
                        longitude,
                        Math.max(updatedAtDate, updatedAt)
                });
            } finally {
                // Both cursors are closed on every path, including the early returns, with the
                // inner one closed first.
                CursorUtils.safeClose(notableLocations);
            }
        } finally {
            CursorUtils.safeClose(cursor);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No rows are changed, so 0 is reported.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // No rows are removed, so 0 is reported.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The same type string is returned for every URI.
        return "vnd.android.cursor.dir/vdn.mylocation";
    }

}
