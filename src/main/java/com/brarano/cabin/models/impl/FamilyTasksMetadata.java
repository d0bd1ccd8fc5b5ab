/*
 * Holds per-person task totals for a period, given as a start time and a length, and converts them
 * to and from JSON as a typed metadata block. asJson writes start, length and a data array of
 * uid/total objects, then passes the object to the inherited wrapMetadataType. parse reads the
 * same keys and defaults missing numbers to zero. The list is created lazily by addData, or afresh
 * by parse.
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
public class FamilyTasksMetadata extends AbstractAdditionalMetadata
{
	public static final String METADATA_TYPE = "FamilyTasks";
	public static final String DATA = "data";
	public static final String TOTAL = "total";
	public static final String PERSON = "uid";
	protected static final String PERIOD_START = "start";
	protected static final String PERIOD_LENGTH = "length";
	public static final String TAG = WalkingDurationMetadata.class.getSimpleName();
	/**
	 * Null until addData or parse runs, so getData can return null for a default-constructed
	 * instance.
	 */
	protected List<PersonTasksData> mData;
	protected long mStartTime;
	protected long mLength;

	public static final class PersonTasksData
	{
		public int mTotalTasks;
		public String mUserId;
		public PersonTasksData(String userId, int total)
		{
			mUserId = userId;
			mTotalTasks = total;
		}
	}

	public FamilyTasksMetadata()
	{
	}

	public FamilyTasksMetadata(String jsonAsString)
	{
		super(jsonAsString);
	}

	@Override
	public String getMetadataType()
	{
		return METADATA_TYPE;
	}

	public List<PersonTasksData> getData()
	{
		return mData;
	}

	public void addData(PersonTasksData data)
	{
		// The no-argument constructor does not create the list, so the first add creates it.
		if (mData == null)
		{
			mData = new ArrayList<PersonTasksData>();
		}
		mData.add(data);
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
			// The data key is omitted when the list is null or empty.
			if (mData != null && !mData.isEmpty())
			{
				JSONArray dataArray = new JSONArray();
				for (PersonTasksData data : mData)
				{
					JSONObject dataObject = new JSONObject();
					dataObject.put(PERSON, data.mUserId);
					dataObject.put(TOTAL, data.mTotalTasks);
					dataArray.put(dataObject);
				}
				jsonObject.put(DATA, dataArray);
			}
			arrayObject = wrapMetadataType(jsonObject);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Could not construct JSON object from content.", e);
		}
		// Null if any put throws, because the wrapped object is assigned only after every field is
		// written.
		return arrayObject;
	}

	@Override
	protected void parse(JSONObject json)
	{
		// Starts a new list on each parse, which drops entries added earlier.
		mData = new ArrayList<PersonTasksData>();
		mStartTime = JSONUtils.safeGetLong(json, PERIOD_START, 0L);
		mLength = JSONUtils.safeGetLong(json, PERIOD_LENGTH, 0L);
		JSONArray dataArray = JSONUtils.safeGetArray(json, DATA);
		if (dataArray != null)
		{
			for (int i = 0; i < dataArray.length(); i++)
			{
				JSONObject dataObject = JSONUtils.safeGetObjectFromArray(dataArray, i);
				String person = JSONUtils.safeGetString(dataObject, PERSON);
				int total = JSONUtils.safeGetInt(dataObject, TOTAL, 0);
				mData.add(new PersonTasksData(person, total));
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
}
