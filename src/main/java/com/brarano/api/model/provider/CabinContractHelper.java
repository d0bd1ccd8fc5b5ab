package com.brarano.api.model.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.utils.CursorUtils;

/**
 * Contains general helper methods around the Cabin contracts.
 */
public class CabinContractHelper implements BaseCabinContract {

    private static final String TAG = CabinContractHelper.class.getSimpleName();

    /**
     * Check the given Uri for an item with the given id.
     */
    public static boolean doesIdExist(Context context, Uri uri, String id) {

        boolean foundId = false;

        // Null context or uri, or an empty id, gives false and a warning.
        if ((context != null) && (uri != null) && !TextUtils.isEmpty(id)) {

            foundId = doesColumnValueExist(context, uri, ID, id);

        } else {

            Log.w(TAG, "Could not check for ID in " + uri + " with id " + id);
        }

        return foundId;
    }

    /**
     * Does a check to see if the given value exists in the given column for the
     * provided uri.
     */
    public static boolean doesColumnValueExist(Context context, Uri uri, String columnName,
            String value) {

        boolean doesColumnValueExist = false;

        // An empty value returns false, so this cannot check for empty strings.
        if ((context != null) && (uri != null) && !TextUtils.isEmpty(columnName) &&
                !TextUtils.isEmpty(value)) {

            Cursor cursor = null;
            try {

                // The value is passed as a selection argument rather than concatenated into the
                // query, while the column name is inserted directly.
                cursor = context.getContentResolver().query(uri,
                        new String[] {
                            _ID
                        }, columnName + " = ? ",
                        new String[] {
                            value
                        },
                        _ID + " ASC LIMIT 1");

                if ((cursor != null) && (cursor.getCount() > 0)) {

                    doesColumnValueExist = true;
                }

            } finally {

                // Runs even if the query throws, so the cursor is closed on every path.
                CursorUtils.safeClose(cursor);
            }

        } else {

            Log.w(TAG, "Could not check for ID in " + uri + " with value " + value +
                    " in column " + columnName);
        }

        return doesColumnValueExist;
    }

    /**
     * Does a check to see if the given values exist in the given columns for the
     * provided uri.
     * 
     * @param values This needs to be an array of values that are equal to the
     *            length of columnsNames array.
     */
    public static boolean doColumnValuesExist(Context context, Uri uri, String[] columnsNames,
            String[] values) {

        boolean doesColumnValueExist = false;
        // The lengths of values and columnsNames are not compared here.
        if ((context != null) && (uri != null) && (columnsNames != null) &&
                (columnsNames.length != 0) && (values != null)) {

            // Builds "a = ? AND b = ?" in column order, so values must line up with columnsNames
            // one to one.
            StringBuffer selection = new StringBuffer();

            for (String columnName : columnsNames) {

                if (selection.length() > 0) {

                    selection.append(" AND ");
                }

                selection.append(columnName + " = ?");
            }

            Cursor cursor = null;
            try {

                cursor = context.getContentResolver().query(uri,
                        new String[] {
                            _ID
                        }, selection.toString(), values,
                        _ID + " ASC LIMIT 1");

                // A null cursor counts as not found.
                if ((cursor != null) && (cursor.getCount() > 0)) {

                    doesColumnValueExist = true;
                }

            } finally {

                CursorUtils.safeClose(cursor);
            }

        } else {

            Log.w(TAG, "Could not check for ID in " + uri + " with multiple columns");
        }

        return doesColumnValueExist;
    }

}
