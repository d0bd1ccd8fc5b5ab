package com.brarano.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.cabin.R;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class BaseLocationUtils {
    private static final String TAG = BaseLocationUtils.class.getSimpleName();

    /**
     * The stem already opens the query with "?", so every later parameter is appended with "&".
     */
    public final static String STATIC_MAP_URL_STEM =
            "http://maps.googleapis.com/maps/api/staticmap?visual_refresh=true&sensor=false&key=YOUR_API_KEY";
    public final static String CUSTOM_MARKER_URL = "http://assets.example/mapmarker.png";
    /**
     * %7C is the URL-encoded "|" that separates marker options. The marker's coordinates follow
     * the last one.
     */
    public final static String MARKERS_STEM =
            "&markers=icon:" + CUSTOM_MARKER_URL + "%7Ccolor:0xF15F60%7C";

    public static final int DEFAULT_US_ZOOM = 3;
    public static final double DEFAULT_US_LAT = 38.6052613;
    public static final double DEFAULT_US_LONG = -93.8278561;
    public static final int DEFAULT_STATIC_MAP_ZOOM = 16;
    public static final int DEFAULT_MAP_BASED_CARD_ZOOM = 17;
    public static final int DEFAULT_GOOGLE_MAPS_INTENT_ZOOM = 15;

    /**
     * This is in metres, like metresAway, so their ratio is an angle in radians.
     */
    protected static final long EARTH_RADIUS = 6371010L;
    /**
     * These are kept in radians so they compare directly with the radian latitudes computed below.
     */
    protected static final double MINIMUM_LATITUDE = Math.toRadians(-90.0);
    protected static final double MAXIMUM_LATITUDE = Math.toRadians(90.0);
    protected static final double MINIMUM_LONGITUDE = Math.toRadians(-180.0);
    protected static final double MAXIMUM_LONGITUDE = Math.toRadians(180.0);

    /**
     * Converts a location string from the server to the label to show in the UI for the location.
     *
     * @param locationFromServer
     *         - the location string from the server
     *
     * @return the UI label for this location
     */
    public static String convertLocationToLabel(final Context context, final String locationFromServer) {
        // Server tokens map to localized labels. Any other value is shown as is, so custom names
        // pass through unchanged.
        if ("@home@".equals(locationFromServer)) {
            return context.getString(R.string.location_home);
        } else if ("@work@".equals(locationFromServer)) {
            return context.getString(R.string.location_work);
        } else if ("@school@".equals(locationFromServer)) {
            return context.getString(R.string.location_school);
        }

        return locationFromServer;
    }

    /**
     * Converts a label shown in the UI to the location string used by the server.
     *
     * @param labelInUi
     *         - the label shown in the UI
     *
     * @return the location string for this label
     */
    public static String convertLabelToLocation(final Context context, final String labelInUi) {
        // This is the inverse of convertLocationToLabel. A custom label that matches a localized
        // predefined name is turned into its server token.
        if (context.getString(R.string.location_home).equals(labelInUi)) {
            // These tokens must match the ones read in convertLocationToLabel, or a round trip
            // changes the value.
            return "@home@";
        } else if (context.getString(R.string.location_work).equals(labelInUi)) {
            return "@work@";
        } else if (context.getString(R.string.location_school).equals(labelInUi)) {
            return "@school@";
        }

        return labelInUi;
    }

    /**
     * Checks UI label to see if this is a custom location.
     *
     * @param context
     *         - the context
     * @param label
     *         - the label to check
     *
     * @return true if this label is not one of the predefined values in resources, false otherwise
     */
    public static boolean isCustomLabel(final Context context, final String label) {
        // A label is custom when converting it leaves it unchanged. Empty or null labels are never
        // custom.
        return TextUtils.isEmpty(label) ? false : convertLabelToLocation(context, label).equals(label);
    }

    /**
     * Computes the south-west and north-east corners of a box around the given point.
     */
    public static LatLng[] findBoundingCoordinates(double latitude, double longitude, long metresAway) {

        // Index 0 holds the south-west corner and index 1 holds the north-east corner.
        LatLng bounds[] = new LatLng[2];

        // Angular distance in radians is arc length divided by radius. For example, 1000 metres
        // over 6371010 gives about 1.57e-4 rad.
        double radAngle = (double) metresAway / (double) EARTH_RADIUS;
        // Java's trigonometric functions take radians, so the inputs are converted first.
        double latRadian = Math.toRadians(latitude);
        double lonRadian = Math.toRadians(longitude);

        double minLatitude = latRadian - radAngle;
        // The latitude offset is the same angle at any longitude. For example, 1000 metres adds
        // about 0.009 degrees each way.
        double maxLatitude = latRadian + radAngle;

        double minLongitude;
        double maxLongitude;
        // Both latitude bounds must stay strictly inside the poles. Otherwise cos(latRadian) nears
        // zero and the asin argument can exceed 1.
        if (minLatitude > MINIMUM_LATITUDE && maxLatitude < MAXIMUM_LATITUDE) {
            // The longitude half-width grows as cos(latitude) shrinks, because meridians converge
            // toward the poles.
            double deltaLongitude = Math.asin(Math.sin(radAngle) / Math.cos(latRadian));
            minLongitude = lonRadian - deltaLongitude;
            // Wraps across the antimeridian, so the south-west longitude can end up greater than
            // the north-east one.
            if (minLongitude < MINIMUM_LONGITUDE) {
                minLongitude += 2d * Math.PI;
            }
            // The same wrap applies on the east side: a result past 180 degrees comes back as a
            // negative longitude.
            maxLongitude = lonRadian + deltaLongitude;
            if (maxLongitude > MAXIMUM_LONGITUDE) {
                maxLongitude -= 2d * Math.PI;
            }
        } else {
            // A pole is within range, so the box spans all longitudes
            minLatitude = Math.max(minLatitude, MINIMUM_LATITUDE);
            // Only the crossed pole is clamped to 90 degrees. The other latitude bound keeps its
            // computed value.
            maxLatitude = Math.min(maxLatitude, MAXIMUM_LATITUDE);
            minLongitude = MINIMUM_LONGITUDE;
            maxLongitude = MAXIMUM_LONGITUDE;
        }
        // LatLng takes degrees, so the radian bounds are converted back.
        bounds[0] = new LatLng(Math.toDegrees(minLatitude), Math.toDegrees(minLongitude));
        bounds[1] = new LatLng(Math.toDegrees(maxLatitude), Math.toDegrees(maxLongitude));

        return bounds;
    }

    public static String getStaticMapsUri(final Context context, double latitude, double longitude, final int size) {
        // Uses zoom level DEFAULT_STATIC_MAP_ZOOM, which is 16.
        return getStaticMapsUri(context, latitude, longitude, size, DEFAULT_STATIC_MAP_ZOOM);
    }

    public static String getStaticMapsUri(final Context context, double latitude, double longitude, final int size,
            final int zoom) {
        // A single size value gives a square image.
        return getStaticMapsUri(context, latitude, longitude, size, size, zoom);
    }

    public static String getStaticMapsUri(final Context context,
            double latitude,
            double longitude,
            final int sizeX,
            final int sizeY,
            final int zoom) {
        // The stem must come first, because it carries the path, the key and the "?" that opens
        // the query.
        StringBuilder sb = new StringBuilder();
        sb.append(STATIC_MAP_URL_STEM);
        sb.append("&size=").append(sizeX).append("x").append(sizeY);
        sb.append("&zoom=").append(zoom);
        // The centre is written as latitude first, then longitude.
        sb.append("&center=").append(latitude).append(",").append(longitude);
        // The marker is placed at the same coordinates as the map centre.
        sb.append(MARKERS_STEM).append(latitude).append(",").append(longitude);

        return sb.toString();
    }

    /**
     * Gets string for geo-intent to launch Google Maps
     */
    public static String getGoogleMapsIntent(final double lat, final double lng, final String label) {
        // Build parameters including the geo information, the zoom level, and the display label.
        String geoParams =
                String.format(Locale.ENGLISH, "geo:%f,%f?z=%d", lat, lng, DEFAULT_GOOGLE_MAPS_INTENT_ZOOM);
        // The label is URL-encoded so spaces and parentheses in it can't break the geo URI query.
        if (!TextUtils.isEmpty(label)) {
            // Locale.ENGLISH keeps a dot as the decimal separator on every device. %f prints six
            // decimals, so 1.5 becomes 1.500000.
            geoParams += String.format(Locale.ENGLISH, "&q=%f,%f(%s)", lat, lng, URLEncoder.encode(label));
        } else {
            // Without a label, the query holds only the coordinates.
            geoParams += String.format(Locale.ENGLISH, "&q=%f,%f", lat, lng);
        }
        return geoParams;
    }

    /**
     * Neither argument may be null, because equals is called on both.
     */
    public static boolean isValidLatLong(final String latitude, final String longitude) {
        // Double.MAX_VALUE marks a missing latitude/longitude
        String invalidLatLon = String.valueOf(Double.MAX_VALUE);

        // Compares against the exact String.valueOf(Double.MAX_VALUE) text, so the marker must
        // have been written in that same form.
        return !latitude.equals(invalidLatLon) && !longitude.equals(invalidLatLon);
    }

    /**
     * Only the marker value is rejected. The range of the coordinates is not checked.
     */
    public static boolean isValidLatLong(double latitude, double longitude) {
        // Double.MAX_VALUE marks a missing latitude/longitude
        double invalidLatLon = Double.MAX_VALUE;

        // Exact comparison works because the marker is stored as Double.MAX_VALUE itself rather
        // than computed.
        return latitude != invalidLatLon && longitude != invalidLatLon;
    }

    public static boolean hasLocationServices(final Context context) {
        // GPS is checked first. When it is on, the network check and its connectivity lookup are
        // skipped.
        return hasGpsLocationEnabled(context) || hasNetworkLocationEnabled(context);
    }

    public static boolean hasGpsLocationEnabled(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // This reports only whether the provider is enabled in settings, not whether a fix is
        // available.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean hasNetworkLocationEnabled(final Context context) {
        // Network location is treated as unavailable without a connection, even when the provider
        // is enabled.
        if (!NetworkUtils.hasNetworkConnection(context)) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * @param context
     *         - the context used to resolve the settings page
     *
     * @return an Intent to open the device's location source settings, or null if no activity handles it
     */
    public static Intent getLocationSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Verify that the device has a settings page.
        final List<ResolveInfo> availableActivities =
                context.getPackageManager().queryIntentActivities(intent, 0);
        // Returns null so callers don't start an intent that no activity can resolve.
        if (null == availableActivities || availableActivities.isEmpty()) {
            Log.w(TAG, "The device has no location source settings page.");
            intent = null;
        }
        return intent;
    }
}
