/*
 * Summarises how far each person moved during a period given by a start and a length. asJson
 * writes start and length, plus a summaries array of uid, avg and total entries when there is
 * data. Distances in that array are always in metres. parse rebuilds the list from the same shape,
 * defaulting missing numbers to 0. MovementUnit gives metres per unit, and PersonMovementData
 * divides its stored metre values by that factor when a caller asks for another unit.
 */
package com.lanrodex.circus.models.impl;

import android.util.Log;

import com.lanrodex.circus.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMovementMetadata extends AbstractAdditionalMetadata {
    private static final String TAG = FamilyMovementMetadata.class
            .getSimpleName();

    public static final String METADATA_TYPE = "FamilyMovement";

    /**
     * The factor is metres per unit. For example, 3218.68 m read in Miles is 3218.68 / 1609.34 =
     * 2.0.
     */
    public enum MovementUnit {
        Metres(1.0), Miles(1609.34);

        protected double mConversion;

        private MovementUnit(double conversion) {
            mConversion = conversion;
        }

        public double getDivisor() {
            return mConversion;
        }
    }

    protected static final String PERIOD_START = "start";
    protected static final String PERIOD_LENGTH = "length";
    protected static final String SUMMARIES = "summaries";
    protected static final String PERSON = "uid";
    protected static final String TOTAL_DISTANCE = "total";
    protected static final String AVERAGE_DISTANCE = "avg";

    protected long mStartTime;
    protected long mLength;

    /**
     * Created empty by the no-arg constructor and replaced by parse. asJson calls isEmpty on it,
     * so it must not be null there.
     */
    protected List<PersonMovementData> mData;

    public FamilyMovementMetadata() {
        super();
        mData = new ArrayList<PersonMovementData>();
    }

    public FamilyMovementMetadata(String jsonAsString) {
        super(jsonAsString);
    }

    public void addPersonData(PersonMovementData data) {
        mData.add(data);
    }

    /**
     * Get all member movement data.
     *
     * @return The collection of {@link PersonMovementData}s
     */
    public List<PersonMovementData> getData() {
        return mData;
    }

    /**
     * Gets the average total distance moved by the group
     * during the specified period.
     *
     * @param unit	The desired unit of measurement.
     * @return	The average total distance.
     */
    public double getAverageTotalDistanceOfGroup(MovementUnit unit) {

        // Sums each person's total in the requested unit, then divides by the number of people.
        // Totals of 1000 m and 3000 m give 2000 m. With no entries the result is 0.0 / 0, which is
        // NaN.
        double sum = 0;
        for (PersonMovementData pmd : mData) {
            sum += pmd.getTotalDistance(unit);
        }

        return sum / mData.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanrodex.circus.models.impl.AbstractAdditionalMetadata#
     * asJson()
     */
    @Override
    public JSONObject asJson() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PERIOD_START, mStartTime);
            jsonObject.put(PERIOD_LENGTH, mLength);

            // An empty list leaves out the summaries key. parse treats a missing array as an empty
            // list.
            if (!mData.isEmpty()) {
                JSONArray dataArray = new JSONArray();
                for (PersonMovementData pmd : mData) {
                    JSONObject individualObject = new JSONObject();

                    individualObject.put(PERSON, pmd.getPerson());
                    // Passing Metres returns the stored values unconverted, so the JSON always
                    // holds metres whatever unit callers use.
                    individualObject.put(AVERAGE_DISTANCE,
                            pmd.getAverageDistance(MovementUnit.Metres));
                    individualObject.put(TOTAL_DISTANCE,
                            pmd.getTotalDistance(MovementUnit.Metres));

                    dataArray.put(individualObject);
                }
                jsonObject.put(SUMMARIES, dataArray);
            }

            jsonObject = wrapMetadataType(jsonObject);

        } catch (JSONException e) {
            Log.e(TAG, "Could not construct JSON object from content.", e);
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanrodex.circus.models.impl.AbstractAdditionalMetadata#
     * parse(org.json.JSONObject)
     */
    @Override
    protected void parse(JSONObject json) {
        // A fresh list keeps a repeated parse from appending to earlier entries.
        mData = new ArrayList<PersonMovementData>();
        mStartTime = JSONUtils.safeGetLong(json, PERIOD_START, 0);
        mLength = JSONUtils.safeGetLong(json, PERIOD_LENGTH, 0);

        JSONArray dataArray = JSONUtils.safeGetArray(json, SUMMARIES);
        if (null != dataArray) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject individualObject = JSONUtils.safeGetObjectFromArray(
                        dataArray, i);

                String person = JSONUtils.safeGetString(individualObject,
                        PERSON);

                double avg = JSONUtils.safeGetDouble(individualObject,
                        AVERAGE_DISTANCE, 0);

                double total = JSONUtils.safeGetDouble(individualObject,
                        TOTAL_DISTANCE, 0);

                // Entries keep the order of the JSON array.
                mData.add(new PersonMovementData(person, avg, total));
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
     * Holds one person's average and total distance, both stored in metres and converted only when
     * read.
     */
    public static class PersonMovementData {

        protected String mPersonId;
        protected double mAverageDistance;
        protected double mTotalDistance;

        public PersonMovementData(String person, double average, double total) {
            mPersonId = person;
            mAverageDistance = average;
            mTotalDistance = total;
        }

        public String getPerson() {
            return mPersonId;
        }

        public double getAverageDistance(MovementUnit unit) {
            double retVal = mAverageDistance;

            // A null unit or Metres returns the raw value. Any other unit divides, so 16093.4 m in
            // Miles gives 10.0.
            if (null != unit && unit != MovementUnit.Metres) {
                retVal = mAverageDistance / unit.getDivisor();
            }

            return retVal;
        }

        public double getTotalDistance(MovementUnit unit) {
            double retVal = mTotalDistance;

            if (null != unit && unit != MovementUnit.Metres) {
                retVal = mTotalDistance / unit.getDivisor();
            }

            return retVal;
        }
    }
}
