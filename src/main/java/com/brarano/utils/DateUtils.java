package com.brarano.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Simple date helpers working on {@link Calendar} fields.
 *
 */
public class DateUtils {
    private static final String TAG = DateUtils.class.getSimpleName();

    /**
     * Compares dates (years, months, and days.)
     *
     * @param date1 The one date.
     * @param date2 The other date.
     *
     * @return -1 if date1 is earlier than date2, 0 if they are the same day, or 1 if date1 is later than date2.
     */
    public static int compareDates(Calendar date1, Calendar date2) {
        // Default -1 covers every branch where date1 is found earlier at the year, month or day
        // level.
        int comparison = -1;

        // Fields compare in order year, month, day; time of day and time zone differences of the
        // fields are ignored.
        if (date1.get(Calendar.YEAR) >= date2.get(Calendar.YEAR)) {
            if (date1.get(Calendar.YEAR) > date2.get(Calendar.YEAR)) {
                comparison = 1;
            } else if (date1.get(Calendar.MONTH) >= date2.get(Calendar.MONTH)) {
                if (date1.get(Calendar.MONTH) > date2.get(Calendar.MONTH)) {
                    comparison = 1;
                } else if (date1.get(Calendar.DAY_OF_MONTH) >= date2.get(Calendar.DAY_OF_MONTH)) {
                    comparison = date1.get(Calendar.DAY_OF_MONTH) > date2.get(Calendar.DAY_OF_MONTH) ? 1 : 0;
                }
            }
        }

        return comparison;
    }

    /**
     * Whether two {@link Calendar} entries are representing the same day.
     *
     * @param date1 The one date.
     * @param date2 The other date.
     * @return True if they're the same day, otherwise false.
     */
    public static boolean isSameDay(Calendar date1, Calendar date2) {
        return compareDates(date1, date2) == 0;
    }

    /**
     * Returns a given date as an internal-specific String representaion. I.e.,
     * y_m_d, with a 1-based month. Not meant for external use.
     *
     * @param date The {@link Calendar} date to use.
     * @return The String representation of the day for the given Calendar
     */
    public static String getDateAsInternalString(Calendar date) {
        return date.get(Calendar.YEAR) + "_"
                + (date.get(Calendar.MONTH) + 1) + "_" + date.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns a {@link Calendar} object for a given epoch time.
     *
     * @param time The epoch time in milliseconds for which we want a {@link Calendar}.
     * @return The {@link Calendar} instance for the given Unix epoch time.
     */
    public static Calendar getCalendar(long time) {
        // Uses the default time zone and locale, so the day fields depend on the device setting.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);

        return date;
    }

    /**
     * Returns the start (local midnight) of the day that holds the given epoch time.
     *
     * @param time The epoch time in milliseconds.
     * @return The epoch time in milliseconds of that day's start.
     */
    public static long getDateNormalizedToDay(long time) {
        Calendar date = getCalendar(time);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        return date.getTimeInMillis();
    }

    /**
     * Returns the start of the hour that holds the given epoch time.
     *
     * @param time The epoch time in milliseconds.
     * @return The epoch time in milliseconds of that hour's start.
     */
    public static long getStartOfHour(long time) {
        Calendar date = getCalendar(time);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        return date.getTimeInMillis();
    }

    /**
     * The default time zone's offset from GMT at the given epoch time, daylight saving included.
     *
     * @param time The epoch time in milliseconds.
     * @return The offset in milliseconds.
     */
    public static long getTimezoneOffset(long time) {
        return TimeZone.getDefault().getOffset(time);
    }

    /**
     * Whether the given epoch time falls on the day before today.
     *
     * @param time The epoch time in milliseconds.
     * @return True if it is yesterday, otherwise false.
     */
    public static boolean isYesterday(long time) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        return isSameDay(getCalendar(time), yesterday);
    }
}
