package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Month calendar for picking a reminder's date: the platform calendar under the app's own name, so
 * that layouts can use it where a DatePicker is not wanted (see UnifiedCalendarViewInterface).
 */
public class CalendarView extends android.widget.CalendarView {
    private static final String TAG = CalendarView.class.getSimpleName();

    public CalendarView(Context context) {
        super(context);
    }

    /**
     * Each platform constructor is forwarded so layouts can inflate this view with attributes and
     * a default style, as with the platform calendar.
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
