/*
 * Wraps either a platform DatePicker or the app's own CalendarView behind one API for setting and
 * reading a selected day. The constructor fills the field that matches the view's type, then runs
 * init to set minimum dates. Any other view type leaves both fields null, so the getters return 0
 * and setSelectedDate does nothing. Year, month and day are read separately, and the month is
 * zero-based as in Calendar.
 */
package com.lanrodex.circus.tasks;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import com.lanrodex.circus.views.CalendarView;

import java.util.Calendar;
import java.util.Date;

public class UnifiedCalendarViewInterface {
    private static final String TAG = UnifiedCalendarViewInterface.class.getSimpleName();

    protected DatePicker mOldCalendar;
    protected CalendarView mCalendar;

    public UnifiedCalendarViewInterface(View view) {
        if (view instanceof DatePicker) {
            mOldCalendar = (DatePicker) view;
        } else if (view instanceof  CalendarView) {
            mCalendar = (CalendarView) view;
        } else {
            Log.w(TAG, "Incompatible view provided: " + view.getClass().getName());
        }

        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void init() {
        // The DatePicker's calendar view is configured only on HONEYCOMB_MR1 or later. Its minimum
        // date is set one second in the past, so the current day is not excluded.
        if (mOldCalendar != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            mOldCalendar.getCalendarView().setMinDate(System.currentTimeMillis() - 1000);
            mOldCalendar.getCalendarView().setShowWeekNumber(false);
        } else if (mCalendar != null) {
            // For the custom view, the minimum date is the first day of the current month at the
            // current time of day. For example, opening the dialog on day 17 still allows
            // selecting days 1 through 16.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.DAY_OF_MONTH, 1);
            mCalendar.setMinDate(now.getTimeInMillis());
            // sets selected date to now
            mCalendar.setDate(System.currentTimeMillis(), true, true);
        }

    }

    /**
     * Returns null when only the DatePicker is present, because only the custom view is read
     * through a timestamp.
     */
    protected Calendar getCalendarDate() {
        Calendar selectedDate = null;
        if (mCalendar != null) {
            selectedDate = Calendar.getInstance();
            selectedDate.setTime(new Date(mCalendar.getDate()));
        }

        return selectedDate;
    }

    /**
     * Each getter re-reads the view on every call, preferring the custom calendar, and returns 0
     * when neither view is present.
     */
    public int getYear() {
        int year = 0;
        if (mCalendar != null) {
            Calendar selectedDate = getCalendarDate();

            if (selectedDate != null) {
                year = selectedDate.get(Calendar.YEAR);
            }
        } else if (mOldCalendar != null) {
            year = mOldCalendar.getYear();
        }

        return year;
    }

    public int getMonth() {
        int month = 0;
        if (mCalendar != null) {
            Calendar selectedDate = getCalendarDate();

            if (selectedDate != null) {
                month = selectedDate.get(Calendar.MONTH);
            }
        } else if (mOldCalendar != null) {
            month = mOldCalendar.getMonth();
        }

        return month;
    }

    public int getDayOfMonth() {
        int day = 0;
        if (mCalendar != null) {
            Calendar selectedDate = getCalendarDate();

            if (selectedDate != null) {
                day = selectedDate.get(Calendar.DAY_OF_MONTH);
            }
        } else if (mOldCalendar != null) {
            day = mOldCalendar.getDayOfMonth();
        }

        return day;
    }

    /**
     * The date must be non-null. The custom view takes the timestamp directly, while the
     * DatePicker gets the year, month and day of that instant in the default time zone.
     */
    public void setSelectedDate(Date date) {
        if (mCalendar != null) {
            mCalendar.setDate(date.getTime());
        } else if (mOldCalendar != null) {
            Calendar tempDate = Calendar.getInstance();
            tempDate.setTimeInMillis(date.getTime());
            mOldCalendar.updateDate(tempDate.get(Calendar.YEAR), tempDate.get(Calendar.MONTH),
                    tempDate.get(Calendar.DAY_OF_MONTH));
        }
    }
}
