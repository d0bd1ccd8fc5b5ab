package com.brarano.utils;

import android.database.Cursor;

/**
 * Cursor getters that answer a default instead of throwing when the cursor or the column is
 * missing, or the value is null.
 */
public class CursorUtils {

    /**
     * Closes the cursor if there is one and it's still open.
     */
    public static void safeClose(Cursor cursor) {
        // Null and already closed cursors are skipped, so repeated calls do nothing.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * The column's index, or -1 when the cursor is null or lacks the column.
     */
    protected static int getIndex(Cursor cursor, String column) {
        // getColumnIndex also answers -1 for a column the cursor lacks.
        return cursor == null ? -1 : cursor.getColumnIndex(column);
    }

    public static String safeGetString(Cursor cursor, String column) {
        int index = getIndex(cursor, column);
        // The index test short-circuits, so isNull is never called with -1. The cursor must
        // already be positioned on a row.
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public static long safeGetLong(Cursor cursor, String column, long defaultValue) {
        int index = getIndex(cursor, column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getLong(index);
    }

    public static int safeGetInt(Cursor cursor, String column, int defaultValue) {
        int index = getIndex(cursor, column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getInt(index);
    }

    public static double safeGetDouble(Cursor cursor, String column, double defaultValue) {
        int index = getIndex(cursor, column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getDouble(index);
    }

    /**
     * Booleans are stored as integers: any value but 0 is true.
     */
    public static boolean safeGetIntBackedBoolean(Cursor cursor, String column, boolean defaultValue) {
        int index = getIndex(cursor, column);
        // For example, 2 and -1 both read as true.
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getInt(index) != 0;
    }
}
