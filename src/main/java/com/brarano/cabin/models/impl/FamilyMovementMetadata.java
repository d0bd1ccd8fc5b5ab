/*
 * Holds per-person movement summaries for a period, given as a start time and a length, and
 * converts them to and from JSON as a typed metadata block. Distances are stored in metres, and
 * PersonMovementData divides them by the requested MovementUnit when they are read. asJson writes
 * the period and a summaries array of uid/avg/total objects, then passes the result to the
 * inherited wrapMetadataType. parse rebuilds the list from the same keys and defaults missing
 * numbers to zero.
 */
package com.brarano.cabin.models.impl;

import android.util.Log;

import com.brarano.api.v1.model.impl.AbstractAdditionalMetadata;
import com.brarano.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class FamilyMovementMetadata extends AbstractAdditionalMetadata
{
	protected static final String TOTAL_DISTANCE = "total";
	protected static final String AVERAGE_DISTANCE = "avg";
	protected static final String PERIOD_START = "start";
	protected static final String PERIOD_LENGTH = "length";
	protected static final String PERSON = "uid";
	protected static final String SUMMARIES = "summaries";
	public static final String METADATA_TYPE = "FamilyMovement";
	/**
	 * Created empty by the no-argument constructor and replaced by parse. The JSON-string
	 * constructor leaves its setup to the superclass.
	 */
	protected List<PersonMovementData> mData;
	protected long mStartTime;
	protected long mLength;
	private static final String TAG = FamilyMovementMetadata.class.getSimpleName();

	public FamilyMovementMetadata()
	{
		mData = new ArrayList<>();
	}

	public FamilyMovementMetadata(String jsonAsString)
	{
		super(jsonAsString);
	}

	public void addPersonData(PersonMovementData data)
	{
		mData.add(data);
	}

	public List<PersonMovementData> getData()
	{
		return mData;
	}

	/**
	 * Sums every person's total in the requested unit and divides by the number of people. For
	 * example, totals of 1000 m and 3000 m give 2000 for Metres. An empty list gives 0.0 / 0,
	 * which is NaN.
	 */
	public double getAverageTotalDistanceOfGroup(MovementUnit unit)
	{
		double value = 0.0D;
		for (PersonMovementData data : mData)
		{
			value += data.getTotalDistance(unit);
		}
		return value / mData.size();
	}

	@Override
	public JSONObject asJson()
	{
		JSONObject jsonObject = new JSONObject();

		JSONObject arrayObject = null;
		try
		{
			jsonObject.put(PERIOD_START, mStartTime);
			jsonObject.put(PERIOD_LENGTH, mLength);
			// The summaries key is left out when there is no data. parse treats a missing array as
			// an empty list, so the round trip still holds.
			if (!mData.isEmpty())
			{
				JSONArray summaries = new JSONArray();
				for (PersonMovementData data : mData)
				{
					JSONObject personObject = new JSONObject();
					personObject.put(PERSON, data.getPerson());
					// Always written in metres, so parse can store the values unchanged.
					personObject.put(AVERAGE_DISTANCE, data.getAverageDistance(MovementUnit.Metres));
					personObject.put(TOTAL_DISTANCE, data.getTotalDistance(MovementUnit.Metres));
					summaries.put(personObject);
				}
				jsonObject.put(SUMMARIES, summaries);
			}
			arrayObject = wrapMetadataType(jsonObject);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Could not construct JSON object from content.", e);
		}
		// Null when any put throws, because arrayObject is assigned only after the whole object is
		// built.
		return arrayObject;
	}

	@Override
	public String getMetadataType()
	{
		return FamilyMovementMetadata.METADATA_TYPE;
	}

	@Override
	protected void parse(JSONObject json)
	{
		// Replaces the list instead of appending to it, so parsing discards any entries added
		// before.
		mData = new ArrayList<PersonMovementData>();
		mStartTime = JSONUtils.safeGetLong(json, PERIOD_START, 0L);
		mLength = JSONUtils.safeGetLong(json, PERIOD_LENGTH, 0L);
		JSONArray summaries = JSONUtils.safeGetArray(json, SUMMARIES);
		if (summaries != null)
		{
			for (int i = 0; i < summaries.length(); i++)
			{
				JSONObject summaryObject = JSONUtils.safeGetObjectFromArray(summaries, i);
				String person = JSONUtils.safeGetString(summaryObject, PERSON);
				double average = JSONUtils.safeGetDouble(summaryObject, AVERAGE_DISTANCE, 0.0D);
				double total = JSONUtils.safeGetDouble(summaryObject, TOTAL_DISTANCE, 0.0D);
				mData.add(new PersonMovementData(person, average, total));
			}
		}
	}

	public long getStartTime()
	{
		return mStartTime;
	}

	public void setStartTime(long startTime)
	{
		mStartTime = startTime;
	}

	public long getLength()
	{
		return mLength;
	}

	public void setLength(long length)
	{
		mLength = length;
	}

	public static enum MovementUnit
	{
		Metres(1.0D),
		/**
		 * Metres per mile. Readings are divided by this value, so 3218.68 m reads as 2.0 Miles.
		 */
		Miles(1609.34D);
		protected double mConversion;

		private MovementUnit(double conversion)
		{
			mConversion = conversion;
		}

		public double getDivisor()
		{
			return mConversion;
		}
	}

	public static class PersonMovementData
	{
		protected String mPersonId;
		protected double mAverageDistance;
		protected double mTotalDistance;

		public PersonMovementData(String personId, double averageDistance, double totalDistance)
		{
			mPersonId = personId;
			mAverageDistance = averageDistance;
			mTotalDistance = totalDistance;
		}

		public String getPerson()
		{
			return mPersonId;
		}

		public double getAverageDistance(MovementUnit unit)
		{
			// A null unit is read as metres and returns the stored value without division.
			if ((unit == null) || (unit == MovementUnit.Metres))
			{
				return mAverageDistance;
			}
			return mAverageDistance / unit.getDivisor();
		}

		public double getTotalDistance(MovementUnit unit)
		{
			if ((unit == null) || (unit == MovementUnit.Metres))
			{
				return mTotalDistance;
			}
			return mTotalDistance / unit.getDivisor();
		}
	}
}
