package com.brarano.api.communication;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers for turning server date strings into millisecond timestamps shifted into the
 * device's default time zone.
 */
public class ServerResponseHelper {
    private final static String TAG = ServerResponseHelper.class.getSimpleName();

    /**
     * The quoted 'Z' is matched as a literal character, so no zone offset is read from the string
     * itself.
     */
    protected static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'.'S'Z'";

    /**
     * Used to parse dates received from the server.
     */
    @SuppressLint("SimpleDateFormat")
    @Deprecated
    public static final SimpleDateFormat SERVER_DATE_PARSER = new SimpleDateFormat(SERVER_DATE_FORMAT);

    /**
     * Convert the UTC time to the local timezone.
     *
     * @param utcDate The date to convert.
     * @return The date as a local time, or null if the input was null.
     */
    public static Date convertUTCToLocalTimeZone(Date utcDate) {
        Date result;
        if (utcDate == null) {
            result = null;
        } else {
            // The offset is looked up at the given instant, so daylight saving is applied per
            // date. In UTC+2, 10:00 becomes 12:00.
            final int timeZoneOffset = TimeZone.getDefault().getOffset(utcDate.getTime());
            result = new Date(utcDate.getTime() + timeZoneOffset);
        }
        return result;
    }

    public static long convertUTCToLocalTimeZone(long utcDate) {
        long result = 0;
        // Zero and negative inputs return 0 rather than being shifted.
        if (utcDate > 0) {
            final int timeZoneOffset = TimeZone.getDefault().getOffset(utcDate);
            result = utcDate+ timeZoneOffset;
        }
        return result;
    }


    /**
     * Parse the value of a date field from a server object, and returns either the value that was parsed, or the default value
     * if there was not one. This method can be safely called with null arguments (the default value is returned).
     *
     * @param object       The object to get the timestamp from.
     * @param fieldName    The name of the field whose date should be parsed.
     * @param defaultValue The default value to return.
     * @return The value that was parsed, or the default value.
     */
    public static long parseTimestampFromServerObject(ServerObject object, String fieldName, long defaultValue) {
        String dateStr;
        long objDate = defaultValue;
        // A null object or an empty field name returns defaultValue without reading anything.
        if (object != null && !TextUtils.isEmpty(fieldName)) {
            dateStr = object.getString(fieldName);
            objDate = parseTimestampFromServerDateString(dateStr, defaultValue);
        }
        return objDate;
    }

    /**
     * Parses a timestamp from a date string retrieved from the server.
     *
     * @param dateStr      The date string to parse. It must be one of the formats indicated in {@link #SERVER_DATE_PARSER}. If it is null,
     *                     the default value will be returned.
     * @param defaultValue The default value to return if either the date string is null, or the date could not be parsed.
     * @return The timestamp of the parsed date string, or the default value.
     */
    public static long parseTimestampFromServerDateString(String dateStr, long defaultValue) {
        Date parsedDate;
        // Empty strings and strings that fail to parse both yield defaultValue.
        if (!TextUtils.isEmpty(dateStr)) {
            parsedDate = parseServerDateToLocalTimeZone(dateStr);
            if (parsedDate != null) {
                defaultValue = parsedDate.getTime();
            }
        }
        return defaultValue;
    }

    /**
     * Returns the date represented by the specified date string, in the local time zone.
     *
     * @param dateStr The date string to parse. It must be one of the formats indicated in {@link #SERVER_DATE_PARSER}. If it is null,
     *                a warning will be logged, and null will be returned instead.
     * @return The date, or null if the date string was null or could not be parsed.
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseServerDateToLocalTimeZone(String dateStr) {
        Date result = null;
        if (TextUtils.isEmpty(dateStr)) {
            Log.w(TAG, "Empty date retrieved from server.");
        } else {
            try {
                // A new formatter is built on each call so concurrent calls don't share parser
                // state.
                Date instanceParsedDate = new SimpleDateFormat(SERVER_DATE_FORMAT).parse(dateStr);
                result = convertUTCToLocalTimeZone(instanceParsedDate);
            } catch (ParseException e) {
                Log.w(TAG, "Could not parse date retrieved from server: " + dateStr);
            }
        }
        return result;
    }
}
