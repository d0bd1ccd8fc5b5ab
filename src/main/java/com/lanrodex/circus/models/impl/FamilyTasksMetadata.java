/*
 * Records how many tasks each person completed over a period given by a start and a length. asJson
 * writes start and length, plus a data array of uid and total entries when there is data, then
 * passes the object through wrapMetadataType. Unlike the movement metadata, the list is not
 * created by the no-arg constructor. addData creates it lazily and parse rebuilds it, so getData
 * can return null on a freshly built instance.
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
 * Per-person task totals over a period.
 */
public class FamilyTasksMetadata extends AbstractAdditionalMetadata {
    public static final String TAG = WalkingDurationMetadata.class.getSimpleName();

    public static final String METADATA_TYPE = "FamilyTasks";

    public static final String DATA = "data";
    public static final String PERSON = "uid";
    public static final String TOTAL = "total";

    protected static final String PERIOD_START = "start";
    protected static final String PERIOD_LENGTH = "length";

    protected long mStartTime;
    protected long mLength;

    /**
     * Null until the first addData call or a parse.
     */
    protected List<PersonTasksData> mData;

    public FamilyTasksMetadata() {
        super();
    }

    public FamilyTasksMetadata(String jsonAsString) {
        super(jsonAsString);
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    public List<PersonTasksData> getData() {
        return mData;
    }

    /**
     * Creates the list on the first call, so callers need not initialise it before adding.
     */
    public void addData(PersonTasksData data) {

        if (null == mData) {
            mData = new ArrayList<FamilyTasksMetadata.PersonTasksData>();
        }

        mData.add(data);
    }

    @Override
    public JSONObject asJson() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PERIOD_START, mStartTime);
            jsonObject.put(PERIOD_LENGTH, mLength);
            // The list is created lazily, so it may still be absent here
            if (null != mData && !mData.isEmpty()) {
                JSONArray dataArray = new JSONArray();
                for (PersonTasksData ptd : mData) {
                    JSONObject individualObject = new JSONObject();

                    individualObject.put(PERSON, ptd.mUserId);
                    individualObject.put(TOTAL, ptd.mTotalTasks);

                    dataArray.put(individualObject);
                }
                jsonObject.put(DATA, dataArray);
            }

            jsonObject = wrapMetadataType(jsonObject);

        } catch (JSONException e) {
            Log.e(TAG, "Could not construct JSON object from content.", e);
            // Null signals that building or wrapping the JSON failed.
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    protected void parse(JSONObject json) {
        // A fresh list keeps a repeated parse from adding to earlier entries.
        mData = new ArrayList<PersonTasksData>();
        mStartTime = JSONUtils.safeGetLong(json, PERIOD_START, 0);
        mLength = JSONUtils.safeGetLong(json, PERIOD_LENGTH, 0);

        JSONArray dataArray = JSONUtils.safeGetArray(json, DATA);
        if (null != dataArray) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject individualObject = JSONUtils.safeGetObjectFromArray(
                        dataArray, i);

                String person = JSONUtils.safeGetString(individualObject,
                        PERSON);

                // A missing total is read as 0 tasks.
                int total = JSONUtils.safeGetInt(individualObject,
                        TOTAL, 0);

                mData.add(new PersonTasksData(person, total));
            }
        }

    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getLength() {
        return mLength;
    }

    public void setLength(long length) {
        mLength = length;
    }

    /**
     * asJson reads the public fields directly, so whatever a caller assigns to them is what gets
     * serialised.
     */
    public static final class PersonTasksData {

        public String mUserId;
        public int mTotalTasks;
        public PersonTasksData(String id, int total) {
            mUserId = id;
            mTotalTasks = total;
        }
    }
}
