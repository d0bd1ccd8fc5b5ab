/*
 * Holds one calendar item read from a database cursor row, copying each column into a public field
 * when it is constructed. Latitude and longitude start at Double.MAX_VALUE and change only when
 * their string columns parse as numbers, so that value marks a missing coordinate;
 * CalendarItemsAdapter checks for it before showing a map. equals compares every field, and the
 * string fields go through isFieldEqual so that nulls compare without throwing.
 */
package com.lanrodex.circus.calendar;

import android.database.Cursor;
import android.util.Log;

import com.lanrodex.circus.utils.CursorUtils;

public class CalendarData {
    private static final String TAG = CalendarData.class.getSimpleName();

    public long _id;
    public String id;
    public String text;
    public String author;
    /**
     * Double.MAX_VALUE is the missing-coordinate marker, so a real coordinate can never hold it.
     */
    public double latitude = Double.MAX_VALUE  ;
    public double longitude = Double.MAX_VALUE;
    public String locationMetadata;
    public long dueDate;
    public String recurrenceData;
    
    public String correlationId;
    public String assignedTo;
    public String completedBy;
    
    public CalendarData(Cursor cursor) {
        _id = CursorUtils.safeGetLong(cursor, "_id", -1);
        id = CursorUtils.safeGetString(cursor, "id");
        text = CursorUtils.safeGetString(cursor, "textContent");
        
        author = CursorUtils.safeGetString(cursor, "author");
        
        // One try covers both parses, so if longitude fails after latitude succeeded, latitude
        // keeps the parsed value while longitude stays at the marker. A null string from the
        // cursor makes parseDouble throw NullPointerException, which is caught the same way.
        try {
            latitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "latitude"));
            longitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "longitude"));
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "Could not parse calendar data lat/long from database value.", nfe);
        } catch (NullPointerException npe) {
            Log.w(TAG, "Could not parse calendar data lat/long from database value.", npe);
        }
            
        locationMetadata = CursorUtils.safeGetString(cursor, "locationInfo");        
        // The adapter formats this value with new Date(dueDate), so it is milliseconds since the
        // epoch.
        dueDate = CursorUtils.safeGetLong(cursor, "dueDate", 0);
        
        recurrenceData = CursorUtils.safeGetString(cursor, "recurrenceData");
        
        correlationId = CursorUtils.safeGetString(cursor, "correlationId");
        assignedTo = CursorUtils.safeGetString(cursor, "assignedTo");
        completedBy = CursorUtils.safeGetString(cursor, "completedBy");
    }
    
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        // instanceof is false for null, so equals(null) returns false without reaching any field.
        if (o instanceof CalendarData) 
        {
            CalendarData calendarData = (CalendarData)o;
            
            // The coordinates are compared with ==, so two items that both keep the
            // Double.MAX_VALUE marker count as equal on location.
            isEqual = ((_id == calendarData._id) 
                            && isFieldEqual(id, calendarData.id)
                            && isFieldEqual(text, calendarData.text)
                            && isFieldEqual(author,calendarData.author)
                            && latitude == calendarData.latitude 
                            && longitude == calendarData.longitude
                            && isFieldEqual(locationMetadata, calendarData.locationMetadata)
                            && dueDate == calendarData.dueDate
                            && isFieldEqual(recurrenceData, calendarData.recurrenceData)
                            && isFieldEqual(correlationId, calendarData.correlationId)
                            && isFieldEqual(assignedTo, calendarData.assignedTo)
                            && isFieldEqual(completedBy, calendarData.completedBy));               
        }
        return isEqual;
    }
    
    /**
     * Two nulls give true, and a null first with a non-null second gives false. Any other case
     * goes to String.equals, so ("a", null) gives "a".equals(null), which is false.
     */
    protected boolean isFieldEqual(String string1, String string2) {
        boolean isEqual = false;

        if (string1 == null && string2 == null) {
            isEqual = true;
        } else if (string1 == null && string2 != null) {
            isEqual = false;
        } else {
            isEqual = string1.equals(string2);
          }
        return isEqual;
    }
}
