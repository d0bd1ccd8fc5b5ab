/*
 * Holds how a task repeats: a schedule, either a number of repetitions or an end date, and which
 * instance of the series this is. It converts this data to and from a JSON string. A count of -1
 * means the end date applies, and an end date of 0 means the count applies. The setters and the
 * JSON constructor keep that pairing. Both constructors start from init's defaults, so any field
 * missing from the JSON keeps its default.
 */
package com.lanrodex.circus.models.impl;

import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.models.Task;
import com.lanrodex.circus.models.TaskRecurrenceData;
import com.lanrodex.circus.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRecurrenceDataImpl implements TaskRecurrenceData {

    /**
     * Marks an instance number as unknown; getAsJsonString leaves it out.
     */
    public static final int UNKNOWN_INSTANCE = -1;

    private static final String TAG = TaskRecurrenceDataImpl.class.getSimpleName();

    protected static final String FIELD_SCHEDULE = "schedule";
    protected static final String FIELD_TIMES = "times";
    protected static final String FIELD_END_DATE = "endDate";
    protected static final String FIELD_INSTANCE_NUMBER = "instance";

    protected Task.RecurrenceSchedule mSchedule;
    protected int mNumberOfTimes;
    protected long mEndDate;
    protected int mInstanceNumber;

    public TaskRecurrenceDataImpl() {
        init();
    }

    public TaskRecurrenceDataImpl(String json) {
        init();

        if (!TextUtils.isEmpty(json)) {
            JSONObject item = null;
            try {
                item = new JSONObject(json);
            } catch (JSONException je) {
                // On a parse failure the object stays null, so every field keeps its init default.
                Log.w(TAG, "Could not parse JSON object: " + json, je);
            }

            if (null != item) {

                // A missing or unrecognised schedule string falls back to DEFAULT_SCHEDULE through
                // parseSchedule.
                mSchedule = parseSchedule(JSONUtils.safeGetString(item, FIELD_SCHEDULE));

                // An end date takes priority over a count. For example, {"endDate":X,"times":5}
                // gives end date X and a count of -1.
                if (item.has(FIELD_END_DATE)) {
                    mEndDate = JSONUtils.safeGetLong(item, FIELD_END_DATE, 0);
                    mNumberOfTimes = -1;
                } else if (item.has(FIELD_TIMES)) {
                    mNumberOfTimes = JSONUtils.safeGetInt(item, FIELD_TIMES, -1);
                }

                if(item.has(FIELD_INSTANCE_NUMBER)) {
                    mInstanceNumber = JSONUtils.safeGetInt(item, FIELD_INSTANCE_NUMBER, UNKNOWN_INSTANCE);
                }

            }

        }

    }

    protected void init() {
        mSchedule = DEFAULT_SCHEDULE;
        mNumberOfTimes = 10; //* default to 10 recurrences
        mEndDate = 0; //* default to 0, signifying no end date
        mInstanceNumber = UNKNOWN_INSTANCE;
    }

    @Override
    public String getAsJsonString() {

        JSONObject item = new JSONObject();

        JSONUtils.safePutString(item, FIELD_SCHEDULE, mSchedule.toString());

        // Writes the count when it is set, or when there is no end date. Defaults give
        // {"schedule":...,"times":10}, and a count of -1 with end date 0 still writes "times":-1.
        if (mNumberOfTimes != -1 || mEndDate == 0) {
            JSONUtils.safePutInt(item, FIELD_TIMES, mNumberOfTimes);
        }

        // A non-zero end date is written; reading it back forces the count to -1 again.
        if (mEndDate != 0) {
            JSONUtils.safePutLong(item, FIELD_END_DATE, mEndDate);
        }

        if(mInstanceNumber != UNKNOWN_INSTANCE) {
            JSONUtils.safePutInt(item, FIELD_INSTANCE_NUMBER, mInstanceNumber);
        }

        return item.toString();
    }

    @Override
    public Task.RecurrenceSchedule getSchedule() {
        return mSchedule;
    }

    @Override
    public int getNumberOfTimes() {
        return mNumberOfTimes;
    }

    @Override
    public long getEndDate() {
        return mEndDate;
    }

    @Override
    public void setSchedule(Task.RecurrenceSchedule schedule) {
        mSchedule = schedule;
    }

    @Override
    public void setNumberOfTimes(int numberOfTimes) {
        mNumberOfTimes = numberOfTimes;
        // Setting a real count clears the end date, and -1 leaves the end date as it is.
        if (mNumberOfTimes != -1) {
            mEndDate = 0;
        }
    }

    @Override
    public void setEndDate(long endDate) {
        mEndDate = endDate;
        // Setting a real end date forces the count to -1, and 0 leaves the count as it is.
        if (mEndDate != 0) {
            mNumberOfTimes = -1;
        }
    }

    public static Task.RecurrenceSchedule parseSchedule(String scheduleString) {

        Task.RecurrenceSchedule schedule;
        if (TextUtils.isEmpty(scheduleString)) {
            schedule = DEFAULT_SCHEDULE;
        } else {
            try {
                // valueOf must match a constant name exactly. Any name it rejects is logged and
                // replaced by the default.
                schedule =
                    Task.RecurrenceSchedule.valueOf(scheduleString);
            } catch (Exception e) {
                Log.w(TAG, "Could not parse schedule: " + scheduleString, e);
                schedule = DEFAULT_SCHEDULE;
            }
        }
        return schedule;

    }

    @Override
    public int getInstanceNumber() {
        return mInstanceNumber;
    }

    /**
     * Sets the value that getInstanceNumber returns.
     */
    @Override
    public void setRepeatInstance(int instanceNumber) {
        mInstanceNumber = instanceNumber;
    }

}
