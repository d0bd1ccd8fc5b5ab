/*
 * Builds a calendar row from a database cursor by reading each column into a public field, and
 * compares two such rows field by field. The constructor is the only place the fields are filled.
 * With a null cursor every field keeps its Java default, except latitude and longitude, which stay
 * at LocationBasedContent.NO_LOCATION. Coordinates are read as text and parsed, and a failed parse
 * keeps that sentinel instead of stopping construction.
 */
package com.brarano.cabin.calendar;

import android.database.Cursor;
import android.util.Log;

import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.utils.CursorUtils;

@Deprecated
public class CalendarData {
    private static final String TAG = CalendarData.class.getSimpleName();

    public long _id;
    public String id;
    public String text;
    public String author;
    /**
     * NO_LOCATION marks a missing coordinate; CalendarItemsAdapter compares against it to decide
     * whether a map can be shown.
     */
    public double latitude = LocationBasedContent.NO_LOCATION;
    public double longitude = LocationBasedContent.NO_LOCATION;
    public String locationMetadata;
    public long dueDate;
    public String recurrenceData;
    public String correlationId;
    public String assignedTo;
    public String completedBy;
    public long createdDate;
    public long viewedDate;
    public long updatedAt;
    public String groupId;

    public CalendarData(Cursor cursor) {
        if (cursor != null) {
            // -1 is the fallback for the row id, while the date columns below fall back to 0.
            _id = CursorUtils.safeGetLong(cursor, "_id", -1);
            id = CursorUtils.safeGetString(cursor, "id");
            text = CursorUtils.safeGetString(cursor, "textContent");
            author = CursorUtils.safeGetString(cursor, "author");
            try {
                // Double.parseDouble throws NullPointerException, not NumberFormatException, on a
                // null string, so both are caught here.
                latitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "latitude"));
                // Longitude is parsed only after latitude succeeds, so a bad latitude leaves both
                // at NO_LOCATION, but a bad longitude leaves a parsed latitude beside a
                // NO_LOCATION longitude.
                longitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "longitude"));
            } catch (NumberFormatException nfe){
                Log.w(TAG,"Could not parse calendar data lat/long from database value.",nfe);
            } catch (NullPointerException npe){
                Log.w(TAG,"Could not parse calendar data lat/long from database value.",npe);
            }
            locationMetadata = CursorUtils.safeGetString(cursor, "locationInfo");
            dueDate =  CursorUtils.safeGetLong(cursor, "dueDate", 0);
            recurrenceData = CursorUtils.safeGetString(cursor, "recurrenceData");
            correlationId = CursorUtils.safeGetString(cursor, "correlationId");
            assignedTo = CursorUtils.safeGetString(cursor, "assignedTo");
            completedBy = CursorUtils.safeGetString(cursor, "completedBy");
            createdDate = CursorUtils.safeGetLong(cursor, "createdAt", 0);
            viewedDate = CursorUtils.safeGetLong(cursor, "viewedDate", 0);
            updatedAt = CursorUtils.safeGetLong(cursor, "updatedAt", 0);
            groupId = CursorUtils.safeGetString(cursor, "groupId");
        }
    }

    /**
     * True only for another CalendarData whose sixteen fields all match; strings go through
     * isFieldEqual so that two nulls count as equal, and coordinates use ==, so a NaN coordinate
     * never matches itself. A null or foreign object gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean retValue = false;

        if (o instanceof CalendarData) {
            CalendarData or = (CalendarData) o;
            if (_id == or._id &&
                    isFieldEqual(id, or.id) &&
                    isFieldEqual(text, or.text) &&
                    isFieldEqual(author, or.author) &&
                    latitude == or.latitude &&
                    longitude == or.longitude &&
                    isFieldEqual(locationMetadata, or.locationMetadata) &&
                    dueDate == or.dueDate &&
                    isFieldEqual(recurrenceData, or.recurrenceData) &&
                    isFieldEqual(correlationId, or.correlationId) &&
                    isFieldEqual(assignedTo, or.assignedTo) &&
                    isFieldEqual(completedBy, or.completedBy) &&
                    createdDate == or.createdDate &&
                    viewedDate == or.viewedDate &&
                    updatedAt == or.updatedAt &&
                    isFieldEqual(groupId, or.groupId)) {
                retValue = true;
            }

        }
        return retValue;
    }

    /**
     * Two nulls are equal and a null against a value is unequal; otherwise String.equals decides,
     * which also gives false when only the second argument is null.
     */
    protected boolean isFieldEqual(String me, String or) {
        return (me == null && or == null) ? true : (me == null && or != null) ? false : me.equals(or);
    }
}
