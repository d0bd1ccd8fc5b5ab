/*
 * Wraps either a platform DatePicker or the app's CalendarView and exposes one set of year, month
 * and day accessors plus a setter. Whichever field is non-null selects the branch in every method.
 * Any other view leaves both fields null: the getters then return 0 and the setter does nothing.
 * The month is zero-based, as with Calendar.MONTH.
 */
package com.brarano.cabin.tasks;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import com.brarano.cabin.views.CalendarView;

import java.util.Calendar;
import java.util.Date;

/**
 * Simple way to interact with calendar elements without having to care about which API version we have.
 */
public class UnifiedCalendarViewInterface {

    private static final String TAG = UnifiedCalendarViewInterface.class.getSimpleName();

    protected DatePicker mOldCalendar;
    protected CalendarView mCalendar;

    public UnifiedCalendarViewInterface(View view)
    {
        if (view instanceof DatePicker) {
            mOldCalendar = (DatePicker) view;
        } else if (view instanceof CalendarView) {
            mCalendar = (CalendarView) view;
        } else {
            Log.w(TAG, "Incompatible view provided: " + view.getClass().getName());
        }
        init();
    }

    @TargetApi(12)
    protected void init()
    {
        // DatePicker.getCalendarView needs API 11 or later; this checks for 12. The minimum date
        // is set just before now so today stays selectable, and week numbers are hidden. Below 12
        // the DatePicker gets no limits.
        if (null != mOldCalendar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mOldCalendar.getCalendarView().setMinDate(System.currentTimeMillis() - 1000); // Account for time weirdness.
            mOldCalendar.getCalendarView().setShowWeekNumber(false);
        } else if (null != mCalendar) {
            // The minimum is the first day of the current month at the current time of day, and
            // then today is selected.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.DATE, 1); // To make sure the month is properly applied.
            mCalendar.setMinDate(now.getTimeInMillis());
            mCalendar.setDate(System.currentTimeMillis(), true, true);
        }
    }

    /**
     * Returns null when wrapping a DatePicker, which is why each getter checks the result.
     */
    protected Calendar getCalendarDate()
    {
        Calendar instance = null;
        if (null != mCalendar) {
            instance = Calendar.getInstance();
            instance.setTime(new Date(mCalendar.getDate()));
        }
        return instance;
    }

    public int getYear()
    {
        // The same pattern holds in all three getters: read from the CalendarView through
        // getCalendarDate, otherwise from the DatePicker, otherwise return 0.
        int year = 0;
        if (null != mCalendar) {
            Calendar selectedDate = getCalendarDate();
            if (selectedDate != null) {
                year = selectedDate.get(Calendar.YEAR);
            }
        } else if (null != mOldCalendar) {
            year = mOldCalendar.getYear();
        }
        return year;
    }

    public int getMonth()
    {
        int month = 0;
        if (null != mCalendar) {
            Calendar selectedDate = getCalendarDate();
            if (selectedDate != null) {
                month = selectedDate.get(Calendar.MONTH);
            }
        } else if (null != mOldCalendar) {
            month = mOldCalendar.getMonth();
        }
        return month;
    }

    public int getDayOfMonth()
    {
        int dayOfMonth = 0;
        if (null != mCalendar) {
            Calendar selectedDate = getCalendarDate();
            if (selectedDate != null) {
                dayOfMonth = selectedDate.get(Calendar.DATE);
            }
        } else if (null != mOldCalendar) {
            dayOfMonth = mOldCalendar.getDayOfMonth();
        }
        return dayOfMonth;
    }

    /**
     * date must be non-null. For the DatePicker, the date is split into local year, month and day
     * fields.
     */
    public void setSelectedDate(Date date)
    {
        if (null != mCalendar) {
            mCalendar.setDate(date.getTime());
        } else if (null != mOldCalendar) {
            Calendar tempDate = Calendar.getInstance();
            tempDate.setTimeInMillis(date.getTime());
            mOldCalendar.updateDate(
                    tempDate.get(Calendar.YEAR),
                    tempDate.get(Calendar.MONTH),
                    tempDate.get(Calendar.DATE));
        }
    }
}
