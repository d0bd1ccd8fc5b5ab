/*
 * Carries a reporting period, given as a start and a length, plus a list of per-user walking
 * durations. asJson writes them as a summaries array inside the additional-metadata wrapper, and
 * parse reads them back. Entries arrive through addData or parse, and getMaxWalkingData picks the
 * longest.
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
public class WalkingDurationMetadata extends AbstractAdditionalMetadata {

	public final static String METADATA_TYPE = "WalkingDuration";
	
	public final static String TAG = WalkingDurationMetadata.class.getSimpleName();

	public final static String USER_ID = "uid";
	public final static String DURATION = "duration";

	protected final static String SUMMARIES = "summaries";
	protected final static String PERIOD_START = "start";
	protected final static String PERIOD_LENGTH = "length";

	/**
	 * Null until addData or parse runs, so getData can return null.
	 */
	private List<PersonWalkingData> mData;

	private long mStartTime;
	private long mLength;

	public WalkingDurationMetadata() {

	}

	public WalkingDurationMetadata(String jsonAsString) {
		super(jsonAsString);
	}

	public void addData(PersonWalkingData data) {

		if (mData == null) {
			mData = new ArrayList<PersonWalkingData>();
		}

		mData.add(data);
	}

	public List<PersonWalkingData> getData() {
		return mData;
	}

	/**
	 * Strict greater-than keeps the first of tied entries; for example, durations 5, 9, 9 return
	 * the entry at index 1. Returns null for a null or empty list.
	 */
	public PersonWalkingData getMaxWalkingData() {
		PersonWalkingData max = null;

		if (mData != null && mData.size() > 0) {
			max = mData.get(0);
			
			for (int i = 1; i < mData.size(); i++) {
				
				PersonWalkingData data = mData.get(i);
				if (data.mDuration > max.mDuration) {
					max = data;
				}
			}
		}

		return max;
	}

	/**
	 * Start and length are always written, as 0 if never set. The summaries key is left out for a
	 * null or empty list.
	 */
	@Override
	public JSONObject asJson() {
		JSONObject json = new JSONObject();

		try {
			json.put(PERIOD_START, mStartTime);
			json.put(PERIOD_LENGTH, mLength);

			if (mData != null && !mData.isEmpty()) {

				JSONArray array = new JSONArray();

				for (PersonWalkingData data : mData) {

					JSONObject jsonData = new JSONObject();
					jsonData.put(USER_ID, data.mUserId);
					jsonData.put(DURATION, data.mDuration);
					array.put(jsonData);
				}

				json.put(SUMMARIES, array);
			}

			// Wrap the json with the metadata type.
			return wrapMetadataType(json);
		} catch (JSONException e) {
			Log.e(TAG, "Could not construct JSON object from content.", e);
		}

		return null;
	}

	@Override
	public String getMetadataType() {
		return METADATA_TYPE;
	}

	/**
	 * Replaces any earlier list with a new one, so parsing twice does not append. Start, length
	 * and duration fall back to 0, and a missing summaries array leaves an empty list rather than
	 * null.
	 */
	@Override
	protected void parse(JSONObject json) {
		
		mData = new ArrayList<PersonWalkingData>();
		mStartTime = JSONUtils.safeGetLong(json, PERIOD_START, 0L);
		mLength = JSONUtils.safeGetLong(json, PERIOD_LENGTH, 0L);

		JSONArray array = JSONUtils.safeGetArray(json, SUMMARIES);

		if (array != null) {

			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonData = JSONUtils.safeGetObjectFromArray(array, i);
				String userId = JSONUtils.safeGetString(jsonData, USER_ID);
				long duration = JSONUtils.safeGetLong(jsonData, DURATION, 0L);
				mData.add(new PersonWalkingData(userId, duration));
			}
		}
	}

	/**
	 * Plain holder whose public fields are read and written directly by the outer class.
	 */
	public static final class PersonWalkingData {

		public String mUserId;
		public long mDuration;

		public PersonWalkingData(String userId, long duration) {
			mUserId = userId;
			mDuration = duration;
		}
	}
}
