/*
 * Carries per-user walking durations for one period, given by a start time and a length, and
 * converts them to and from JSON under the "WalkingDuration" type. Callers fill it with addData or
 * through parse. They then read getData, or getMaxWalkingData for the longest duration. asJson
 * writes start, length and, when there are entries, a "summaries" array of uid/duration objects,
 * then wraps the result with the type. parse reads the same keys back.
 */
package com.lanrodex.circus.models.impl;

import android.util.Log;

import com.lanrodex.circus.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata class used to bundle together all the walking duration information.
 */
public class WalkingDurationMetadata extends AbstractAdditionalMetadata {

    public static final String TAG = WalkingDurationMetadata.class.getSimpleName();

    public static final String METADATA_TYPE = "WalkingDuration";

    protected static final String PERIOD_START = "start";
    protected static final String PERIOD_LENGTH = "length";
    protected static final String SUMMARIES = "summaries";
    public static final String USER_ID = "uid";
    public static final String DURATION = "duration";

    public static final class PersonWalkingData {
        public String mUserId;
        public long mDuration;

        public PersonWalkingData(String uid, long duration) {
            mUserId = uid;
            mDuration = duration;
        }
    }

    /**
     * Null until addData or parse runs, so getData can return null.
     */
    private List<PersonWalkingData> mData;
    /**
     * Start and length have no setters here; they are filled only by parse and are otherwise
     * written as 0.
     */
    private long mStartTime;
    private long mLength;

    /**
     * Standard constructor.
     */
    public WalkingDurationMetadata() {
    }

    /**
     * Constructor to create an instance based on the JSON data contained in jsonAsString, which is
     * what is provided when this object is present in the Content object.
     *
     * @param jsonAsString the JSON data provided elsewhere.
     */
    public WalkingDurationMetadata(String jsonAsString) {
        super(jsonAsString);
    }

    public void addData(PersonWalkingData data) {
        // Creates the list on first use.
        if (null == mData) {
            mData = new ArrayList<PersonWalkingData>();
        }
        mData.add(data);
    }

    public List<PersonWalkingData> getData() { return mData; }

    /**
     * Get the data that corresponds to the longest walking duration.
     *
     * @return data that has the highest duration, or null if there no data present.
     */
    public PersonWalkingData getMaxWalkingData() {
        PersonWalkingData result = null;
        if (null != mData) {
            if (mData.size() > 0) {
                result = mData.get(0);
                // Scans from the second entry onward. Because the comparison is strict, ties keep
                // the earlier entry; durations 5, 9, 9 return the first entry with 9.
                for (int i = 1; i < mData.size(); i++) {
                    PersonWalkingData data = mData.get(i);
                    if (data.mDuration > result.mDuration) {
                        result = data;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public JSONObject asJson() {

        JSONObject baseObject = new JSONObject();
        JSONObject wrappedObject;
        try {
            baseObject.put(PERIOD_START, mStartTime);
            baseObject.put(PERIOD_LENGTH, mLength);

            // An empty or null list leaves out "summaries"; parse then produces an empty list
            // rather than null.
            if (mData != null && !mData.isEmpty()) {
                JSONArray summaryArray = new JSONArray();
                for (PersonWalkingData data: mData) {
                    JSONObject summaryItem = new JSONObject();
                    summaryItem.put(USER_ID, data.mUserId);
                    summaryItem.put(DURATION, data.mDuration);
                    summaryArray.put(summaryItem);
                }
                baseObject.put(SUMMARIES, summaryArray);
            }
            // The plain object goes through the inherited wrapMetadataType, and its result is what
            // asJson returns.
            wrappedObject = wrapMetadataType(baseObject);
        } catch (JSONException e) {
            Log.e(TAG, "Could not construct JSON object from content.", e);
            // Returns null on failure, so callers must check the result.
            wrappedObject = null;
        }
        return wrappedObject;

    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    /*
     * @see AdditionalMetadata#parse(org.json.JSONObject)
     */
    @Override
    protected void parse(JSONObject data) {
        // Always replaces the list, discarding any entries added earlier with addData.
        mData = new ArrayList<PersonWalkingData>();
        mStartTime = JSONUtils.safeGetLong(data, PERIOD_START, 0);
        mLength = JSONUtils.safeGetLong(data, PERIOD_LENGTH, 0);

        JSONArray summaries = JSONUtils.safeGetArray(data, SUMMARIES);
        if (summaries != null) {
            for (int i = 0; i < summaries.length(); i++) {
                JSONObject item = JSONUtils.safeGetObjectFromArray(summaries, i);
                String uid = JSONUtils.safeGetString(item, USER_ID);
                // A missing duration becomes 0, and the entry is still added.
                long duration = JSONUtils.safeGetLong(item, DURATION, 0);
                mData.add(new PersonWalkingData(uid, duration));
            }
        }
    }

}
