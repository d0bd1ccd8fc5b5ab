package com.brarano.cabin.utils;

import com.brarano.cabin.Constants;

/**
 * A series of methods to help with retrieving information on, preparing, and displaying
 * users
 */
@Deprecated
public class CircusUserUtils {
    private static final String TAG = CircusUserUtils.class.getSimpleName();

    public static final int MAX_NAME_LENGTH = 12;

    /**
     * Get the earliest time (as a Unix time stamp in milliseconds since 1970) a User will be
     * considered connected.
     */
    public static long getEarliestConnectedTime() {
        // Users seen within the last 90 minutes count as connected, e.g. now minus 5,400,000 ms.
        return System.currentTimeMillis() - Constants.DISCONNECTED_USER_INTERVAL;
    }

    public static String shortenedNameFromName(final String name) {
        return shortenedNameFromName(name, MAX_NAME_LENGTH);
    }

    /**
     * Keeps the head and tail around an ellipsis so the result is exactly maxLength chars. For
     * maxLength 12: 5 chars, ellipsis, 6 chars. A maxLength below 2 gives a negative length and
     * throws. A null name throws.
     */
    public static String shortenedNameFromName(final String name, final int maxLength) {
        String shortenedName = name;
        if (name.length() > maxLength) {
            final StringBuilder shortName = new StringBuilder();
            int firstPartLength = (maxLength / 2) - 1;
            int secondPartLength = (maxLength) - (firstPartLength + 1);
            shortName.append(name.subSequence(0, firstPartLength));
            shortName.append("\u2026");
            shortName.append(name.subSequence(name.length() - secondPartLength, name.length()));
            shortenedName = shortName.toString();
        }
        return shortenedName;
    }
}
