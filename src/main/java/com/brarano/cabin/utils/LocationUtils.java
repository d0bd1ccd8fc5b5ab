/*
 * Holds location helpers for the app. It translates the server's preset location tokens to and
 * from localized labels, computes a latitude/longitude bounding box around a point, and builds
 * Google Static Maps and geo: URIs. It also turns compass bearings into direction labels and shows
 * a dialog that points to location settings. The label converters are inverses for the three
 * presets and pass any other text through unchanged, which isCustomLabel relies on. The
 * getStaticMapsUri overloads chain from fewest to most parameters, filling in zoom, equal width
 * and height, and finally a scale that keeps each side within 640 pixels.
 */
package com.brarano.cabin.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.brarano.api.v1.model.Location;
import com.brarano.api.v2.BaseCabinV2Routes;
import com.brarano.cabin.R;
import com.brarano.utils.BaseLocationUtils;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.Locale;

public class LocationUtils extends BaseLocationUtils {
    private static final String TAG = LocationUtils.class.getSimpleName();

    public static final String CUSTOM_MARKER_URL = "http://static.example/mapmarker2.png";
    public static final int DEFAULT_GOOGLE_MAPS_INTENT_ZOOM = 15;
    public static final int DEFAULT_MAP_BASED_CARD_ZOOM = 17;
    public static final int DEFAULT_STATIC_MAP_ZOOM = 16;
    public static final double DEFAULT_US_LAT = 38.6052613;
    public static final double DEFAULT_US_LONG = -93.8278561;
    public static final int DEFAULT_US_ZOOM = 3;
    public static final String STATIC_MAP_URL_STEM = "http://maps.googleapis.com/maps/api/staticmap?visual_refresh=true&sensor=false&key=YOUR_API_KEY";

    /**
     * Mean Earth radius in metres, used to turn a distance into an angle in
     * findBoundingCoordinates.
     */
    protected static final long EARTH_RADIUS = 6371010L;
    /**
     * Latitude and longitude limits are in radians, matching the units of the bounding-box math.
     */
    protected static final double MINIMUM_LATITUDE = Math.toRadians(-90.0);
    protected static final double MAXIMUM_LATITUDE = Math.toRadians(90.0);
    protected static final double MINIMUM_LONGITUDE = Math.toRadians(-180.0);
    protected static final double MAXIMUM_LONGITUDE = Math.toRadians(180.0);

    // Values for Custom Marker
    public static final String MARKERS_STEM = "&markers=icon:" + CUSTOM_MARKER_URL + "%7C";

    /**
     * Returns the localized label for a preset token. Any other value is returned unchanged,
     * including null.
     */
    public static String convertLocationToLabel(final Context context, final String locationFromServer) {
        String userFacingValue = locationFromServer;

        if (PresetLocations.HOME.equals(locationFromServer)) {
            userFacingValue = context.getString(R.string.location_home);
        } else if (PresetLocations.WORK.equals(locationFromServer)) {
            userFacingValue = context.getString(R.string.location_work);
        } else if (PresetLocations.SCHOOL.equals(locationFromServer)) {
            userFacingValue = context.getString(R.string.location_school);
        }

        return userFacingValue;
    }

    /**
     * Reverses convertLocationToLabel: a localized preset label becomes its server token, and
     * other text, such as a user-entered name, passes through unchanged.
     */
    public static String convertLabelToLocation(final Context context, final String labelInUi) {
        String locationForServer = labelInUi;

        if (context.getString(R.string.location_home).equals(labelInUi)) {
            locationForServer = PresetLocations.HOME;
        } else if (context.getString(R.string.location_work).equals(labelInUi)) {
            locationForServer = PresetLocations.WORK;
        } else if (context.getString(R.string.location_school).equals(labelInUi)) {
            locationForServer = PresetLocations.SCHOOL;
        }

        return locationForServer;
    }

    /**
     * A label is custom when convertLabelToLocation leaves it unchanged, which means it is not one
     * of the three localized preset names. A null or empty label is never custom. For example, the
     * localized home label maps to the home token, so it is not custom.
     */
    public static boolean isCustomLabel(final Context context, final String label) {
        final boolean isCustom;

        if (TextUtils.isEmpty(label)) {
            isCustom = false;
        } else {
            final String rawLabel = convertLabelToLocation(context, label);
            isCustom = rawLabel.equals(label);
        }

        return isCustom;
    }

    /**
     * Returns two corners of a box around the point, in degrees: [0] holds the minimum latitude
     * and longitude and [1] the maximum, for a radius of distanceAwayInMetres.
     */
    public static LatLng[] findBoundingCoordinates(final double latitudeInDegrees, final double longitudeInDegrees, final long distanceAwayInMetres) {
        final LatLng[] boundingRect;

        // Angular distance is arc length divided by radius. EARTH_RADIUS here is 6371010 metres,
        // so 1000 m gives about 1.57e-4 radians.
        final double angularDistanceInRadians = ((double) distanceAwayInMetres / EARTH_RADIUS);
        final double latitudeInRadians = Math.toRadians(latitudeInDegrees);
        final double longitudeInRadians = Math.toRadians(longitudeInDegrees);

        final double minimumLatitude = latitudeInRadians - angularDistanceInRadians;
        final double maximumLatitude = latitudeInRadians + angularDistanceInRadians;

        // Longitudes wrap around the 180th meridian; near a pole the whole longitude range is used.
        final double minimumLongitude;
        final double maximumLongitude;
        if (minimumLatitude > MINIMUM_LATITUDE && maximumLatitude < MAXIMUM_LATITUDE) {
            // A circle of angular radius d at latitude lat spans asin(sin d / cos lat) of
            // longitude each way, so boxes widen toward the poles. At the equator the span equals
            // d; at 60 degrees it is about 2d.
            final double deltaLongitude = Math.asin(Math.sin(angularDistanceInRadians) / Math.cos(latitudeInRadians));
            double thisMinimumLongitude = longitudeInRadians - deltaLongitude;
            // After wrapping, a box that crosses the 180th meridian has a minimum longitude
            // greater than its maximum. For example, a centre at 179.9 degrees with a span of 0.5
            // gives 179.4 to -179.6.
            if (thisMinimumLongitude < MINIMUM_LONGITUDE) {
                thisMinimumLongitude += 2.0 * Math.PI;
            }

            double thisMaximumLongitude = longitudeInRadians + deltaLongitude;
            if (thisMaximumLongitude > MAXIMUM_LONGITUDE) {
                thisMaximumLongitude -= 2.0 * Math.PI;
            }

            minimumLongitude = thisMinimumLongitude;
            maximumLongitude = thisMaximumLongitude;
        } else {
            // When the box reaches a pole, latitudes are clamped to plus or minus 90 degrees and
            // every longitude is included, because all meridians meet there.
            final double workaroundLatitude = Math.max(minimumLatitude, MINIMUM_LATITUDE);
            final double workaroundMaximumLatitude = Math.min(maximumLatitude, MAXIMUM_LATITUDE);
            final double workaroundMinimumLongitude = MINIMUM_LONGITUDE;
            final double workaroundMaximumLongitude = MAXIMUM_LONGITUDE;

            boundingRect = new LatLng[2];
            boundingRect[0] = new LatLng(Math.toDegrees(workaroundLatitude), Math.toDegrees(workaroundMinimumLongitude));
            boundingRect[1] = new LatLng(Math.toDegrees(workaroundMaximumLatitude), Math.toDegrees(workaroundMaximumLongitude));

            return boundingRect;
        }

        boundingRect = new LatLng[2];
        boundingRect[0] = new LatLng(Math.toDegrees(minimumLatitude), Math.toDegrees(minimumLongitude));
        boundingRect[1] = new LatLng(Math.toDegrees(maximumLatitude), Math.toDegrees(maximumLongitude));

        return boundingRect;
    }

    /**
     * Requests a square map at the default zoom of 16.
     */
    public static String getStaticMapsUri(final Context context, final double latitude, final double longitude, final int mapRequestedSizeInPixels) {
        return getStaticMapsUri(context, latitude, longitude, mapRequestedSizeInPixels, DEFAULT_STATIC_MAP_ZOOM);
    }

    public static String getStaticMapsUri(final Context context, final double latitude, final double longitude, final int mapRequestedSizeInPixels,
                                          final int zoomLevel) {
        return getStaticMapsUri(context, latitude, longitude, mapRequestedSizeInPixels, mapRequestedSizeInPixels, zoomLevel);
    }

    /**
     * For example, a 1000x800 request gives ceil(1000 / 640) = 2, so size 500x400 at scale 2,
     * while 640x640 gives ceil(1.0) = 1. Integer division drops remainders, so a width of 1001 at
     * scale 2 becomes 500.
     */
    public static String getStaticMapsUri(final Context context, final double latitude, final double longitude, final int mapRequestedMaxWidthInPixels,
                                          final int mapRequestedMaxHeightInPixels, final int zoomLevel) {
        // Keep each requested side within 640 pixels and make up the rest with the scale parameter.
        final int googleStaticMapsFreeLimit = 640;

        final float biggerRequestedSide = Math.max(mapRequestedMaxWidthInPixels, mapRequestedMaxHeightInPixels);
        final int scale = biggerRequestedSide < googleStaticMapsFreeLimit ? 1 : (int) Math.ceil(biggerRequestedSide / googleStaticMapsFreeLimit);

        return getStaticMapsUri(context, latitude, longitude, mapRequestedMaxWidthInPixels / scale, mapRequestedMaxHeightInPixels / scale,
                zoomLevel, scale);
    }

    /**
     * Appends size, scale, zoom, centre and a single custom marker at the same point to the stem.
     * Coordinates use StringBuilder's double formatting, which writes '.' as the decimal separator
     * in every locale.
     */
    public static String getStaticMapsUri(final Context context, final double latitude, final double longitude, final int mapRequestedMaxWidthInPixels,
                                          final int mapRequestedMaxHeightInPixels, final int zoomLevel, final int scale) {
        final StringBuilder sb = new StringBuilder();
        sb.append(BaseCabinV2Routes.getWebUrl(STATIC_MAP_URL_STEM))
                .append("&size=")
                .append(mapRequestedMaxWidthInPixels)
                .append('x')
                .append(mapRequestedMaxHeightInPixels)
                .append("&scale=")
                .append(scale)
                .append("&zoom=")
                .append(zoomLevel)
                .append("&center=")
                .append(latitude)
                .append(',')
                .append(longitude)
                .append(MARKERS_STEM)
                .append(latitude)
                .append(',')
                .append(longitude);

        return sb.toString();
    }

    @Deprecated
    public static String getGoogleMapsIntent(final double latitude, final double longitude, final String label) {
        String intent = String.format(Locale.ENGLISH, "geo:%f,%f?z=%d", latitude, longitude, DEFAULT_GOOGLE_MAPS_INTENT_ZOOM);
        if (!TextUtils.isEmpty(label)) {
            intent += String.format(Locale.ENGLISH, "&q=%f,%f(%s)", latitude, longitude, URLEncoder.encode(label));
        } else {
            intent += String.format(Locale.ENGLISH, "&q=%f,%f", latitude, longitude);
        }
        return intent;
    }

    @Deprecated
    public static Intent getGoogleMapsIntentFromLocation(final Location location, final String label) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final String locationIntent = getGoogleMapsIntent(location.getLatitude(), location.getLongitude(), label);
        intent.setData(Uri.parse(locationIntent));

        return intent;
    }

    /**
     * Maps a bearing in degrees to one of eight labels from the string array. Index 0 is the box
     * centred on north, and each following index is 45 degrees further round. For example, 100
     * becomes 122.5, and 122.5 / 45 = 2.72 gives box 2; 350 becomes 12.5, which gives box 0.
     */
    public static String convertBearingToEightWindBoxLabel(final Context context, final float bearing) {
        // Shift the bearing so that the box of N covers 337.5 deg to 22.5 deg.
        final float rotatedBearing = (bearing + 22.5f) % 360;

        // 360 deg across 8 boxes means 45 deg per box
        final int boxNumber = (int) ((rotatedBearing / 45) % 8);
        final String[] directions = context.getResources().getStringArray(R.array.compass_eightwind_box_labels);

        return directions[boxNumber];
    }

    public static String getCardinalDirection(final float bearing) {
        // Rounds to the nearest multiple of 45 degrees. For example, 100 gives round(2.22) = 2, so
        // 90 and E. 350 rounds up to 360, which the modulo below turns into N.
        final double angle = bearing % 360.0;
        final double discreteAngle = Math.round(angle / 45.0) * 45;

        final String direction;
        // Negative angles are brought into 0-360, so -90 yields W.
        switch ((((int) discreteAngle) % 360 + 360) % 360) {
            case 0:
                direction = "N";
                break;
            case 45:
                direction = "NE";
                break;
            case 90:
                direction = "E";
                break;
            case 135:
                direction = "SE";
                break;
            case 180:
                direction = "S";
                break;
            case 225:
                direction = "SW";
                break;
            case 270:
                direction = "W";
                break;
            case 315:
                direction = "NW";
                break;
            default:
                direction = new String();
                break;
        }

        return direction;
    }

    /**
     * Shows a message that location services are off, with OK to dismiss it. When a settings
     * intent is available, a second button opens it. A null context shows nothing.
     */
    public static void showLocationServicesDialog(final Context context) {
        if (context != null) {
            final Intent settingsIntent = BaseLocationUtils.getLocationSettingsIntent(context);
            final AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(R.string.profile_location_no_location_services)
                    .setPositiveButton(android.R.string.ok, null);

            if (settingsIntent != null) {
                builder.setNeutralButton(R.string.send_location_change_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        context.startActivity(settingsIntent);
                    }
                });
            }

            builder.show();
        }
    }

    /**
     * Tokens the server stores for the preset locations; interface fields are implicitly static
     * and final.
     */
    public interface PresetLocations {
        public String HOME = "@home@";
        public String WORK = "@work@";
        public String SCHOOL = "@school@";
    }
}
