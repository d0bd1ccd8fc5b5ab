package com.brarano.api.v2.model;

import android.content.ContentValues;

/**
 * A record that can check whether it already exists in the local database and give its values for
 * an insert or update.
 */
public interface QuantifiedData {

    /**
     * Used to do a quick test of a record before insert.
     * @return Returns a selection string that can be used to test if record exists in local db.
     */
    public String getExistsTestSelection();

    /**
     * Used to do a quick test of a record before insert.
     * @return Returns a set of arguments that can be used with output of {@link #getExistsTestSelection()}
     * to verify record exists in local database.
     */
    public String[] getExistsTestSelectionArgs();

    /**
     * Gets the insert or update values for this object.
     * @return Returns a set of values for the update or insert of this item.
     */
    public ContentValues getContentValues();

}
