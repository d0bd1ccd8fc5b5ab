/*
 * Models a reminder and moves it between four forms: server JSON, a Parcel, a database row read
 * through a Cursor, and ContentValues that bulkInsert writes as rows. Some fields use different
 * key names in each form, such as reminderPopupInterval in JSON versus reminderInterval in the
 * database, and participants versus assigneesData for the assignee data. Assignee, recurrence and
 * location data travel as JSON strings and are rebuilt on read, and an empty string means the
 * value is absent. Server date strings become millisecond longs, and 0 stands for no date.
 */
package com.brarano.api.v2.model.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.ServerResponseHelper;
import com.brarano.api.model.LocationInfo;
import com.brarano.api.v1.model.TaskAssigneeData;
import com.brarano.api.v1.model.TaskRecurrenceData;
import com.brarano.api.v1.model.impl.TaskAssigneeDataImpl;
import com.brarano.api.v1.model.impl.TaskRecurrenceDataImpl;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.JSONUtils;

import org.json.JSONObject;

public class CabinReminderImpl extends AbstractBaseCabinContentModel implements CabinReminder, Parcelable {

	private static final String TAG = CabinReminderImpl.class.getSimpleName();

	protected int mReminderPopupInterval;
	protected String mCorrelationId;
	protected String mAssignedTo;
	protected TaskAssigneeData mAssigneeData;
	protected long mDueDate;
	protected TaskRecurrenceData mRecurrenceData;
	protected String mCompletedBy;
	protected long mCompletedAt;
	protected boolean mVisible;
	protected LocationInfo mLocationInfo;
	protected boolean mResetLocation;
	protected String mLastEditedBy;

	public CabinReminderImpl(JSONObject json) {
		super(json);
		// Reminders carry no type. With mType null, getContentValues leaves the type column out.
		mType = null;
		// If the base parse left either coordinate unset, both are read again from the lat and lon
		// keys, and each defaults to the no-location value.
		if (mLatitude == BaseRoutes.NO_LOCATION_VALUE || mLongitude == BaseRoutes.NO_LOCATION_VALUE) {
			mLatitude = JSONUtils.safeGetDouble(json, "lat", BaseRoutes.NO_LOCATION_VALUE);
			mLongitude = JSONUtils.safeGetDouble(json, "lon", BaseRoutes.NO_LOCATION_VALUE);
		}
		mReminderPopupInterval = JSONUtils.safeGetInt(json, "reminderPopupInterval", 0);
		mCorrelationId = JSONUtils.safeGetString(json, "correlationId");
		mAssignedTo = JSONUtils.safeGetString(json, "assignedTo");
		mCompletedBy = JSONUtils.safeGetString(json, "completedBy");
		// A missing or empty due date string stores 0. Otherwise the server date string is turned
		// into a timestamp. The completed date below follows the same rule.
		String serverDueDate = JSONUtils.safeGetString(json, "dueDate");
		if (!TextUtils.isEmpty(serverDueDate)) {
			mDueDate = ServerResponseHelper.parseTimestampFromServerDateString(serverDueDate, 0);
		} else {
			mDueDate = 0;
		}
		String serverCompletedAt = JSONUtils.safeGetString(json, "completedDate");
		if (!TextUtils.isEmpty(serverCompletedAt)) {
			mCompletedAt = ServerResponseHelper.parseTimestampFromServerDateString(serverCompletedAt, 0);
		} else {
			mCompletedAt = 0;
		}
		String recurrenceData = JSONUtils.safeGetString(json, "recurrenceData");
		if (!TextUtils.isEmpty(recurrenceData)) {
			mRecurrenceData = new TaskRecurrenceDataImpl(recurrenceData);
		}
		// Visibility is the inverse of isExpired, whose default is true. A reminder without that
		// key is therefore not visible, while isExpired false gives visible true.
		mVisible = !JSONUtils.safeGetBoolean(json, "isExpired", true);
		String assigneeData = JSONUtils.safeGetString(json, "participants");
		if (!TextUtils.isEmpty(assigneeData)) {
			mAssigneeData = new TaskAssigneeDataImpl(assigneeData);
		}
		String locationInfoString = JSONUtils.safeGetString(json, "locationInfo");
		if (!TextUtils.isEmpty(locationInfoString)) {
			mLocationInfo = new LocationInfo(locationInfoString);
		}
		mLastEditedBy = JSONUtils.safeGetString(json, "lastEditedBy");
	}

	/**
	 * Reads in the exact order writeToParcel writes, after the base class's own fields. Booleans
	 * arrive as ints, where 1 means true.
	 */
	public CabinReminderImpl(Parcel in) {
		super(in);
		mReminderPopupInterval = in.readInt();
		mCorrelationId = in.readString();
		mAssignedTo = in.readString();
		String assigneeData = in.readString();
		if (!TextUtils.isEmpty(assigneeData)) {
			mAssigneeData = new TaskAssigneeDataImpl(assigneeData);
		}
		mDueDate = in.readLong();
		String recurrenceData = in.readString();
		if (!TextUtils.isEmpty(recurrenceData)) {
			mRecurrenceData = new TaskRecurrenceDataImpl(recurrenceData);
		}
		mCompletedBy = in.readString();
		mCompletedAt = in.readLong();
		mVisible = in.readInt() == 1;
		String locationInfoString = in.readString();
		if (!TextUtils.isEmpty(locationInfoString)) {
			mLocationInfo = new LocationInfo(locationInfoString);
		}
		mResetLocation = in.readInt() == 1;
		mLastEditedBy = in.readString();
	}

	/**
	 * Unlike the JSON path, a missing isVisible column defaults to visible. ResetLocation defaults
	 * to false.
	 */
	public CabinReminderImpl(Cursor row) {
		super(row);
		mReminderPopupInterval = CursorUtils.safeGetInt(row, "reminderInterval", 0);
		mCorrelationId = CursorUtils.safeGetString(row, "correlationId");
		mAssignedTo = CursorUtils.safeGetString(row, "assignedTo");
		String assigneeData = CursorUtils.safeGetString(row, "assigneesData");
		if (!TextUtils.isEmpty(assigneeData)) {
			mAssigneeData = new TaskAssigneeDataImpl(assigneeData);
		}
		mDueDate = CursorUtils.safeGetLong(row, "dueDate", 0);
		String recurrenceData = CursorUtils.safeGetString(row, "recurrenceData");
		if (!TextUtils.isEmpty(recurrenceData)) {
			mRecurrenceData = new TaskRecurrenceDataImpl(recurrenceData);
		}
		mCompletedBy = CursorUtils.safeGetString(row, "completedBy");
		mCompletedAt = CursorUtils.safeGetLong(row, "completedDate", 0);
		mVisible = CursorUtils.safeGetIntBackedBoolean(row, "isVisible", true);
		String locationInfoString = CursorUtils.safeGetString(row, "locationInfo");
		if (!TextUtils.isEmpty(locationInfoString)) {
			mLocationInfo = new LocationInfo(locationInfoString);
		}
		mResetLocation = CursorUtils.safeGetIntBackedBoolean(row, "ResetLocation", false);
		mLastEditedBy = CursorUtils.safeGetString(row, "lastEditedBy");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor. Nested objects go out as JSON strings, or
		// null when absent.
		super.writeToParcel(dest, flags);
		dest.writeInt(mReminderPopupInterval);
		dest.writeString(mCorrelationId);
		dest.writeString(mAssignedTo);
		dest.writeString(mAssigneeData != null ? mAssigneeData.getAsJsonString() : null);
		dest.writeLong(mDueDate);
		dest.writeString(mRecurrenceData != null ? mRecurrenceData.getAsJsonString() : null);
		dest.writeString(mCompletedBy);
		dest.writeLong(mCompletedAt);
		dest.writeInt(mVisible ? 1 : 0);
		dest.writeString(mLocationInfo != null ? mLocationInfo.getAsJSON().toString() : null);
		dest.writeInt(mResetLocation ? 1 : 0);
		dest.writeString(mLastEditedBy);
	}

	@Override
	public int getReminderPopupInterval() {
		return mReminderPopupInterval;
	}

	@Override
	public String getCorrelationId() {
		return mCorrelationId;
	}

	@Override
	public String getAssignedTo() {
		return mAssignedTo;
	}

	@Override
	public TaskAssigneeData getAssigneeData() {
		return mAssigneeData;
	}

	@Override
	public long getDueDate() {
		return mDueDate;
	}

	@Override
	public TaskRecurrenceData getRecurrenceData() {
		return mRecurrenceData;
	}

	@Override
	public String getCompletedBy() {
		return mCompletedBy;
	}

	@Override
	public long getCompletedAt() {
		return mCompletedAt;
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}

	@Override
	public boolean isResetLocation() {
		return mResetLocation;
	}

	@Override
	public void setResetLocation(boolean resetLocation) {
		mResetLocation = resetLocation;
	}

	@Override
	public LocationInfo getLocationInfo() {
		return mLocationInfo;
	}

	@Override
	public String getLastEditedBy() {
		return mLastEditedBy;
	}

	@Override
	public String getDeletedBy() {
		// Always null for reminders.
		return null;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", mId);
		values.put("groupId", mGroupId);
		values.put("author", mAuthorId);
		// Optional values are left out when null, so getAsString in bulkInsert returns null for
		// them and NULL is bound.
		if (mMediaDescriptor != null) {
			values.put("mediaDescriptor", mMediaDescriptor.toString());
		}
		values.put("textContent", mText);
		if (mType != null) {
			values.put("type", mType.toString());
		}
		// The coordinates are always stored, whatever their value.
		values.put("latitude", String.valueOf(mLatitude));
		values.put("longitude", String.valueOf(mLongitude));
		if (mMetadata != null) {
			values.put("additionalMetadata", mMetadata.asJsonString());
		}
		values.put("createdAt", String.valueOf(mCreatedAt));
		values.put("updatedAt", String.valueOf(mUpdatedAt));
		values.put("viewedDate", String.valueOf(mViewedDate));
		values.put("reminderInterval", String.valueOf(mReminderPopupInterval));
		values.put("correlationId", mCorrelationId);
		values.put("assignedTo", mAssignedTo);
		if (mAssigneeData != null) {
			values.put("assigneesData", mAssigneeData.getAsJsonString());
		}
		values.put("dueDate", String.valueOf(mDueDate));
		if (mRecurrenceData != null) {
			values.put("recurrenceData", mRecurrenceData.getAsJsonString());
		}
		values.put("completedBy", mCompletedBy);
		values.put("completedDate", String.valueOf(mCompletedAt));
		// Booleans are stored as 1 or 0, matching the int-backed boolean reads in the Cursor
		// constructor.
		values.put("isVisible", mVisible ? 1 : 0);
		if (mLocationInfo != null) {
			values.put("locationInfo", mLocationInfo.getAsJSON().toString());
		}
		values.put("ResetLocation", mResetLocation ? 1 : 0);
		// Every row built here is marked as not deleted.
		values.put("isDeleted", 0);
		values.put("lastEditedBy", mLastEditedBy);
		return values;
	}

	public static void bulkInsert(SQLiteDatabase db, String TABLE_NAME, ContentValues values[]) {
		// Twenty-six columns and twenty-six placeholders. Each value's bind index below is its
		// column's position in this list, so a column that is added or moved must be matched in
		// both places.
		String sql = "INSERT INTO " + TABLE_NAME
				+ "(additionalMetadata,assignedTo,assigneesData,author,completedBy,completedDate,correlationId,createdAt,dueDate,groupId,id,isDeleted,isDirty,isVisible,latitude,locationInfo,longitude,mediaDescriptor,recurrenceData,reminderInterval,ResetLocation,lastEditedBy,textContent,type,updatedAt,viewedDate) values (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?)";
		// Compiled once and reused for every row. Bound values stay on the statement between
		// executions, so every index is bound again for each row.
		SQLiteStatement stmt = db.compileStatement(sql);

		// An empty array compiles the statement and inserts nothing.
		for (ContentValues value : values) {

            /*Set values for the fields*/
			bindStringOrNull(stmt, 1, value.getAsString("additionalMetadata"));
			bindStringOrNull(stmt, 2, value.getAsString("assignedTo"));
			bindStringOrNull(stmt, 3, value.getAsString("assigneesData"));
			bindStringOrNull(stmt, 4, value.getAsString("author"));
			bindStringOrNull(stmt, 5, value.getAsString("completedBy"));
			// bindLong takes a primitive, so a missing or unparseable value, which getAsLong
			// returns as null, would throw on unboxing. getContentValues always puts the numeric
			// keys bound this way.
			stmt.bindLong(6, value.getAsLong("completedDate"));
			bindStringOrNull(stmt, 7, value.getAsString("correlationId"));
			stmt.bindLong(8, value.getAsLong("createdAt"));
			stmt.bindLong(9, value.getAsLong("dueDate"));
			bindStringOrNull(stmt, 10, value.getAsString("groupId"));
			bindStringOrNull(stmt, 11, value.getAsString("id"));
			stmt.bindLong(12, value.getAsLong("isDeleted"));
			// getContentValues does not put isDirty; a missing one is stored as NULL, as a plain insert does.
			if (value.getAsLong("isDirty") != null) {
				stmt.bindLong(13, value.getAsLong("isDirty"));
			} else {
				stmt.bindNull(13);
			}
			stmt.bindLong(14, value.getAsLong("isVisible"));
			// Coordinates were stored as strings and are parsed back to doubles here.
			stmt.bindDouble(15, value.getAsDouble("latitude"));
			bindStringOrNull(stmt, 16, value.getAsString("locationInfo"));
			stmt.bindDouble(17, value.getAsDouble("longitude"));
			bindStringOrNull(stmt, 18, value.getAsString("mediaDescriptor"));
			bindStringOrNull(stmt, 19, value.getAsString("recurrenceData"));
			stmt.bindLong(20, value.getAsLong("reminderInterval"));
			stmt.bindLong(21, value.getAsLong("ResetLocation"));
			bindStringOrNull(stmt, 22, value.getAsString("lastEditedBy"));
			bindStringOrNull(stmt, 23, value.getAsString("textContent"));
			bindStringOrNull(stmt, 24, value.getAsString("type"));
			stmt.bindLong(25, value.getAsLong("updatedAt"));
			stmt.bindLong(26, value.getAsLong("viewedDate"));
			stmt.execute();
		}
	}

	private static void bindStringOrNull(SQLiteStatement stmt, int index, String value) {
		// Null is bound explicitly because bindString rejects a null value. Binding at every call
		// also keeps the previous row's value from staying at that index.
		if (value == null) {
			stmt.bindNull(index);
		} else {
			stmt.bindString(index, value);
		}
	}

	/**
	 * Lets Android rebuild reminders and reminder arrays from a Parcel through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<CabinReminder> CREATOR = new Parcelable.Creator<CabinReminder>() {

		@Override
		public CabinReminder[] newArray(int size) {
			return new CabinReminderImpl[size];
		}

		@Override
		public CabinReminder createFromParcel(Parcel source) {
			return new CabinReminderImpl(source);
		}
	};
}
