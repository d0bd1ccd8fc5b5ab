package com.brarano.api.v1.model.impl;

import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v1.model.TaskRecurrenceData;
import com.brarano.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recurrence data for a task: a schedule plus either a repeat count or an end date, and an
 * optional instance number.
 */
public class TaskRecurrenceDataImpl implements TaskRecurrenceData {

    /** Field that stores the recurrence schedule. */
    protected static final String FIELD_SCHEDULE = "schedule";

    /** Field that stores the recurrence's optional number of times. */
    protected static final String FIELD_TIMES = "times";

    /** Field that stores the recurrence's optional end date. */
    protected static final String FIELD_END_DATE = "endDate";

    /** Field that stores the recurrence's repeat number. */
    protected static final String FIELD_INSTANCE_NUMBER = "instance";

    /**
     * Constant that is used to indicate unknown repeat instance.
     */
    public static final int UNKNOWN_INSTANCE = -1;

    private static final String TAG = TaskRecurrenceDataImpl.class.getSimpleName();
    protected RecurrenceSchedule mSchedule;
    protected int mNumberOfTimes;
    protected long mEndDate;
    protected int mInstanceNumber;

    /** Creates a new recurrence data entity. */
    public TaskRecurrenceDataImpl() {
        // Starts from the defaults: DEFAULT_SCHEDULE, 10 repeats, no end date, unknown instance.
        init();
    }

    /** Creates a new recurrence data entity and fills it
     * with the given field values in JSON format.
     * @param json JSON string containing data.
     */
    public TaskRecurrenceDataImpl(String json) {
        init();
        if (!TextUtils.isEmpty(json)) {
            JSONObject item = null;
            try {
                item = new JSONObject(json);
            } catch (JSONException je) {
                // Bad JSON is logged and the object keeps its defaults instead of throwing.
                Log.w(TAG, "Could not parse JSON object: " + json, je);
            }

            if (item != null) {
                this.mSchedule =
                        parseSchedule(JSONUtils.safeGetString(item,
                                                              FIELD_SCHEDULE));
                // An end date wins over a count: when both keys are present, times is ignored and
                // the count becomes -1.
                if (item.has(FIELD_END_DATE)) {
                    this.mEndDate = JSONUtils.safeGetLong(item, FIELD_END_DATE, 0L);
                    this.mNumberOfTimes = -1;
                } else if (item.has(FIELD_TIMES)) {
                    // A times key with no readable int gives -1, which getAsJsonString then leaves
                    // out.
                    this.mNumberOfTimes = JSONUtils.safeGetInt(item, FIELD_TIMES, -1);
                }
                if (item.has(FIELD_INSTANCE_NUMBER)) {
                    this.mInstanceNumber = JSONUtils.safeGetInt(item, FIELD_INSTANCE_NUMBER, -1);
                }
            }
        }
    }

    /** Initialises default data. */
    protected void init() {
        this.mSchedule = DEFAULT_SCHEDULE;
        // Default number of recurrences
        this.mNumberOfTimes = 10;
        this.mEndDate = 0;
        this.mInstanceNumber = UNKNOWN_INSTANCE;
    }

    /** @return Recurrence data as JSON string. */
    @Override
    public String getAsJsonString() {
        JSONObject item = new JSONObject();
        JSONUtils.safePutString(item, FIELD_SCHEDULE,
                                this.mSchedule.toString());
        // -1 marks "no count" and 0 marks "no end date"; both are left out, so the string
        // round-trips through the JSON constructor.
        if (this.mNumberOfTimes != -1) {
            JSONUtils.safePutInt(item, FIELD_TIMES, this.mNumberOfTimes);
        }
        if (this.mEndDate != 0) {
            JSONUtils.safePutLong(item, FIELD_END_DATE, this.mEndDate);
        }
        if (this.mInstanceNumber != UNKNOWN_INSTANCE) {
            JSONUtils.safePutInt(item, FIELD_INSTANCE_NUMBER, this.mInstanceNumber);
        }
        return item.toString();
    }

    /** @return RecurrenceSchedule. */
    @Override
    public RecurrenceSchedule getSchedule() {
        return this.mSchedule;
    }

    /** @return Number of times. */
    @Override
    public int getNumberOfTimes() {
        return this.mNumberOfTimes;
    }

    /** @return End date. */
    @Override
    public long getEndDate() {
        return this.mEndDate;
    }

    /** Sets the schedule.
     * @param schedule Schedule to set.
     * @return This.
     */
    @Override
    public TaskRecurrenceData setSchedule(RecurrenceSchedule schedule) {
        this.mSchedule = schedule;
        return this;
    }

    /** Sets the number of times.
     * If it is set to anything other than -1, the end date will be set
     * to 0.
     * @param numberOfTimes Number of times to set.
     * @return This.
     */
    @Override
    public TaskRecurrenceData setNumberOfTimes(int numberOfTimes) {
        this.mNumberOfTimes = numberOfTimes;
        // Any count other than -1 clears the end date, so the two never both hold.
        if (this.mNumberOfTimes != -1) {
            this.mEndDate = 0;
        }
        return this;
    }

    /** Sets the end date.
     * If it is set to a non-zero value, the number of recurrences
     * will be set to -1.
     * @param endDate End date.
     * @return This.
     */
    @Override
    public TaskRecurrenceData setEndDate(long endDate) {
        this.mEndDate = endDate;
        // A non-zero end date clears the count to -1; setting 0 leaves the count as it was.
        if (this.mEndDate != 0) {
            this.mNumberOfTimes = -1;
        }
        return this;
    }

    /** Parses a schedule given as string. If the string could not
     * be converted to a schedule, the default schedule is returned.
     * @param input String to parse.
     * @return RecurrenceSchedule.
     */
    public static RecurrenceSchedule parseSchedule(String input) {
        RecurrenceSchedule sch;
        if (TextUtils.isEmpty(input)) {
            sch = DEFAULT_SCHEDULE;
        } else {
            try {
                // valueOf is case-sensitive and throws on unknown names; any failure gives
                // DEFAULT_SCHEDULE.
                sch = RecurrenceSchedule.valueOf(input);
            } catch (Exception e) {
                Log.w(TAG, "Could not parse schedule: " + input, e);
                sch = DEFAULT_SCHEDULE;
            }
        }
        return sch;
    }

    /** @return Instance number. */
    @Override
    public int getInstanceNumber() {
        return this.mInstanceNumber;
    }

    /** Sets the repeat instance number.
     * @param number Instance number.
     * @return This.
     */
    @Override
    public TaskRecurrenceData setRepeatInstance(int number) {
        // No range check is made; UNKNOWN_INSTANCE (-1) causes the field to be left out of the
        // JSON.
        this.mInstanceNumber = number;
        return this;
    }

}
