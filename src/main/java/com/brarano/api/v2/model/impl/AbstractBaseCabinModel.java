/*
 * Serves as the base for the cabin models. It holds the server id, the creation and update
 * timestamps, and the local database row id, and fills them from a ServerObject, a JSON response,
 * a Cursor, a Parcel or another model. Subclasses call one of these constructors first and then
 * read their own fields, so in a Parcel the base fields always come first. Models built from the
 * server carry NO_DB_ID.
 */
package com.brarano.api.v2.model.impl;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponseHelper;
import com.brarano.api.v2.model.BaseCabinModel;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.JSONUtils;

import org.json.JSONObject;

public abstract class AbstractBaseCabinModel implements BaseCabinModel, Parcelable {

	private static final String TAG = AbstractBaseCabinModel.class.getSimpleName();

	public static final long NO_DB_ID = -1;

	protected String mId;
	protected long mCreatedAt;
	protected long mUpdatedAt;

	/**
	 * Local row id taken from the cursor's "_id" column. It is NO_DB_ID (-1) for models built from
	 * the server, and for any model rebuilt from a Parcel, since writeToParcel always writes
	 * NO_DB_ID.
	 */
	protected long mDbId;

	protected AbstractBaseCabinModel() {
		// do nothing
	}

	public AbstractBaseCabinModel(ServerObject apiResponse) {
		mDbId = NO_DB_ID;
		mId = apiResponse.getId();
		mCreatedAt = apiResponse.getCreatedAt();
		mUpdatedAt = apiResponse.getUpdatedAt();
	}

	public AbstractBaseCabinModel(JSONObject apiResponse) {
		mDbId = NO_DB_ID;
		mId = JSONUtils.safeGetString(apiResponse, "_id");
		parseDatesFromJson(apiResponse);
	}

	/**
	 * In the database "_id" is the local row id and "id" the server id, while JSON uses "_id" for
	 * the server id; missing timestamps default to the current time.
	 */
	public AbstractBaseCabinModel(Cursor findAllCursor) {
		mDbId = CursorUtils.safeGetLong(findAllCursor, "_id", NO_DB_ID);
		mId = CursorUtils.safeGetString(findAllCursor, "id");
		mCreatedAt = CursorUtils.safeGetLong(findAllCursor, "createdAt", System.currentTimeMillis());
		mUpdatedAt = CursorUtils.safeGetLong(findAllCursor, "updatedAt", System.currentTimeMillis());
	}

	public AbstractBaseCabinModel(Parcel source) {
		mDbId = source.readLong();
		mId = source.readString();
		mCreatedAt = source.readLong();
		mUpdatedAt = source.readLong();
	}

	public AbstractBaseCabinModel(AbstractBaseCabinModel original) {
		mDbId = original.mDbId;
		mId = original.mId;
		mCreatedAt = original.mCreatedAt;
		mUpdatedAt = original.mUpdatedAt;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public long getCreatedAt() {
		return mCreatedAt;
	}

	@Override
	public long getUpdatedAt() {
		return mUpdatedAt;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(NO_DB_ID);
		dest.writeString(mId);
		dest.writeLong(mCreatedAt);
		dest.writeLong(mUpdatedAt);
	}

	/**
	 * Equality uses only the server id and the two timestamps, not the row id, so a server copy
	 * with the same id and timestamps equals its database copy; two null ids count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean areEqual = false;
		if (o instanceof AbstractBaseCabinModel) {
			AbstractBaseCabinModel that = (AbstractBaseCabinModel) o;
			areEqual = TextUtils.equals(this.mId, that.getId()) &&
					this.mCreatedAt == that.getCreatedAt() &&
					this.mUpdatedAt == that.getUpdatedAt();
		}
		return areEqual;
	}

	protected void parseDatesFromJson(JSONObject apiResponse) {
		// The value given here is whatever the default value should be in the event that the response
		// does not contain the expected date in the expected format
		mCreatedAt = ServerResponseHelper.parseTimestampFromServerDateString(
				JSONUtils.safeGetString(apiResponse, "createdAt"),
				0);
		// A missing or unreadable createdAt becomes 0, while updatedAt falls back to the current
		// time.
		String updatedAtString = JSONUtils.safeGetString(apiResponse, "updatedAt");
		mUpdatedAt = ServerResponseHelper.parseTimestampFromServerDateString(updatedAtString,
				System.currentTimeMillis());
	}

	public long getDbId() {
		return mDbId;
	}

}
