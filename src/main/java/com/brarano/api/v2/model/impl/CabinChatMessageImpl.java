/*
 * Models one message in a chat: the shared content fields plus the id of the chat it belongs to. A
 * message can be built from a server JSON object with the group and chat ids passed in, from a
 * Parcel, or from a database row. getContentValues writes the row columns that the Cursor
 * constructor reads back.
 */
package com.brarano.api.v2.model.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.brarano.api.BaseRoutes;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.utils.CursorUtils;

import org.json.JSONObject;

public class CabinChatMessageImpl extends AbstractBaseCabinContentModel implements CabinChatMessage, Parcelable {

	public static final Parcelable.Creator<CabinChatMessage> CREATOR = new Parcelable.Creator<CabinChatMessage>() {
		@Override
		public CabinChatMessage createFromParcel(Parcel source) {
			return new CabinChatMessageImpl(source);
		}

		@Override
		public CabinChatMessage[] newArray(int size) {
			return new CabinChatMessageImpl[size];
		}
	};

	private static final String TAG = CabinChatMessageImpl.class.getSimpleName();

	protected String mChatId;

	/**
	 * Builds from an empty JSON object, so fields take their JSON defaults: TEXT type, no
	 * location, createdAt 0 and updatedAt the current time.
	 */
	@Deprecated
	protected CabinChatMessageImpl() {
		super(new JSONObject());
	}

	/**
	 * The given groupId replaces any "gid" the superclass read from the JSON.
	 */
	public CabinChatMessageImpl(String groupId, String chatId, JSONObject apiResponse) {
		super(apiResponse);
		mGroupId = groupId;
		mChatId = chatId;
	}

	public CabinChatMessageImpl(Parcel source) {
		super(source);
		mChatId = source.readString();
	}

	public CabinChatMessageImpl(Cursor findAllCursor) {
		super(findAllCursor);
		mChatId = CursorUtils.safeGetString(findAllCursor, "chatId");
	}

	@Override
	public String getChatId() {
		return mChatId;
	}

	@Override
	public long getViewedDate() {
		return mViewedDate;
	}

	/**
	 * Overridden to narrow the return type to CabinChatMessage, so calls can be chained on a
	 * message.
	 */
	@Override
	public CabinChatMessage setViewedDate(long viewedDate) {
		mViewedDate = viewedDate;
		return this;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mChatId);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues toInsert = new ContentValues();
		toInsert.put("id", mId);
		toInsert.put("groupId", mGroupId);
		toInsert.put("chatId", mChatId);
		toInsert.put("author", mAuthorId);
		if(mMediaDescriptor != null) {
			toInsert.put("mediaDescriptor", mMediaDescriptor.toString());
		}
		toInsert.put("textContent", mText);
		toInsert.put("type", mType.toString());

		// Coordinates are written only when both differ from NO_LOCATION_VALUE, and as strings,
		// which the Cursor constructor parses back with Double.parseDouble.
		if(mLatitude != BaseRoutes.NO_LOCATION_VALUE.doubleValue()
				&& mLongitude != BaseRoutes.NO_LOCATION_VALUE.doubleValue()) {
			toInsert.put("latitude", String.valueOf(mLatitude));
			toInsert.put("longitude", String.valueOf(mLongitude));
		}

		if(mMetadata != null) {
			toInsert.put("additionalMetadata", mMetadata.asJsonString());
		}

		toInsert.put("createdAt", String.valueOf(mCreatedAt));
		toInsert.put("updatedAt", String.valueOf(mUpdatedAt));
		toInsert.put("viewedDate", String.valueOf(mViewedDate));

		return toInsert;
	}
}
