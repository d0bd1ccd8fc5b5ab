package com.lanrodex.circus.utils;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * A utility class to help with localization
 */
public class LocalizationUtils {
    private static final String TAG = LocalizationUtils.class.getSimpleName();

    /**
     * Parse a localized float string into native float format. ParseFloat depends on decimals being xx.yy
     *
     * @param stringToParse
     *         - the string to convert to a float
     * @param defaultValue
     *         - the value to return if the string can't be parsed
     *
     * @return a localized float representing this string value, or default if the string can't be parsed
     */
    public static float parseFloatFromString(final String stringToParse, final float defaultValue) {
        float localizedFloat = defaultValue;

        try {
            // Uses the device locale so "1,5" parses as 1.5 where comma is the decimal separator.
            // Parsing stops at the first unparseable character, so "2.5kg" yields 2.5 instead of
            // the default.
            localizedFloat = DecimalFormat.getInstance(Locale.getDefault()).parse(stringToParse).floatValue();
        } catch (ParseException exc) {
            // do nothing, but log this
            Log.w(TAG, "Could not parse value from string: " + stringToParse);
        }

        // Returns defaultValue only when a ParseException was caught.
        return localizedFloat;
    }
}
