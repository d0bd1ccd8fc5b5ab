/*
 * Holds the fields shared by content items (group, text, author, media URI, media type,
 * coordinates, extra metadata and viewed time) on top of the id and timestamps kept by
 * AbstractBaseCabinModel. Each of the three main constructors fills the same fields from a
 * different source: a server JSON object, a Parcel, or a local database Cursor. Each one calls the
 * matching super constructor first, so the base fields are read before these. writeToParcel and
 * the Parcel constructor must agree field for field and in the same order, with the base class's
 * part first. The media URI and metadata stay null whenever their source string is empty.
 */
package com.brarano.api.v2.model.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.BaseCabinContentModel;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.JSONUtils;

import org.json.JSONObject;

public class AbstractBaseCabinContentModel extends AbstractBaseCabinModel implements BaseCabinContentModel, CabinRoutes.BaseContentModel, Parcelable {

	private static final String TAG = AbstractBaseCabinContentModel.class.getSimpleName();

	protected String mGroupId;
	protected String mText;
	protected String mAuthorId;
	protected Uri mMediaDescriptor;
	protected MediaType mType;
	protected double mLatitude;
	protected double mLongitude;
	protected LocationBasedContent.AdditionalMetadata mMetadata;

	/**
	 * Set only by the Parcel and Cursor constructors and by setViewedDate; the JSON constructor
	 * leaves it at 0, and the Cursor constructor falls back to 0.
	 */
	protected long mViewedDate;

	public AbstractBaseCabinContentModel(JSONObject apiResponse) {
		super(apiResponse);
		mGroupId = JSONUtils.safeGetString(apiResponse, "gid");
		mText = JSONUtils.safeGetString(apiResponse, "title");
		mAuthorId = JSONUtils.safeGetString(apiResponse, "uid");
		String mediaDescriptorString = JSONUtils.safeGetString(apiResponse, "mediaUri");
		if(!TextUtils.isEmpty(mediaDescriptorString)) {
			mMediaDescriptor = Uri.parse(mediaDescriptorString);
		}
		// TEXT is handed to fromValue as the fallback; writeToParcel later calls toString() on
		// this field, so it must be set before a model is parcelled.
		mType = MediaType.fromValue(JSONUtils.safeGetString(apiResponse, "mediaType"), MediaType.TEXT);
		// Coordinates sit in a nested "location" object; without that object both become
		// NO_LOCATION_VALUE, and a missing "lat" or "lon" inside it gets the same value.
		JSONObject location = JSONUtils.safeGetObject(apiResponse, "location");
		if(location != null) {
			mLatitude = JSONUtils.safeGetDouble(location, "lat", BaseRoutes.NO_LOCATION_VALUE);
			mLongitude = JSONUtils.safeGetDouble(location, "lon", BaseRoutes.NO_LOCATION_VALUE);
		} else {
			mLatitude = BaseRoutes.NO_LOCATION_VALUE;
			mLongitude = BaseRoutes.NO_LOCATION_VALUE;
		}
		// Metadata arrives as a string and is parsed by ModelFactory only when non-empty, so
		// mMetadata otherwise stays null.
		String additionalMetadata = JSONUtils.safeGetString(apiResponse, "additionalMetadata");
		if(!TextUtils.isEmpty(additionalMetadata)) {
			mMetadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadata);
		}
	}

	/**
	 * Reads in exactly the order writeToParcel writes: base fields, then group, text, author,
	 * media string, type, latitude, longitude, metadata string and viewed date. A null string
	 * written for an absent URI or metadata fails the isEmpty check and leaves that field null.
	 */
	public AbstractBaseCabinContentModel(Parcel source) {
		super(source);
		mGroupId = source.readString();
		mText = source.readString();
		mAuthorId = source.readString();
		String mediaDescriptorString = source.readString();
		if(!TextUtils.isEmpty(mediaDescriptorString)) {
			mMediaDescriptor = Uri.parse(mediaDescriptorString);
		}
		mType = MediaType.fromValue(source.readString(), MediaType.TEXT);
		mLatitude = source.readDouble();
		mLongitude = source.readDouble();
		String additionalMetadata = source.readString();
		if(!TextUtils.isEmpty(additionalMetadata)) {
			mMetadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadata);
		}
		mViewedDate = source.readLong();
	}

	public AbstractBaseCabinContentModel(Cursor findAllCursor) {
		super(findAllCursor);
		mGroupId = CursorUtils.safeGetString(findAllCursor, "groupId");
		mText = CursorUtils.safeGetString(findAllCursor, "textContent");
		mAuthorId = CursorUtils.safeGetString(findAllCursor, "author");
		String mediaDescriptorString = CursorUtils.safeGetString(findAllCursor, "mediaDescriptor");
		if(!TextUtils.isEmpty(mediaDescriptorString)) {
			mMediaDescriptor = Uri.parse(mediaDescriptorString);
		}
		mType = MediaType.fromValue(CursorUtils.safeGetString(findAllCursor, "type"), MediaType.TEXT);
		// The database keeps coordinates as text, as CabinChatMessageImpl.getContentValues writes
		// them with String.valueOf; for example "45.5" parses to 45.5, while an empty value
		// becomes NO_LOCATION_VALUE.
		String latitudeString = CursorUtils.safeGetString(findAllCursor, "latitude");
		if(!TextUtils.isEmpty(latitudeString)) {
			try {
				mLatitude = Double.parseDouble(latitudeString);
			} catch(NumberFormatException nfe) {
				Log.w(TAG, "Could not parse double value: "+latitudeString);
			}
		} else {
			mLatitude = BaseRoutes.NO_LOCATION_VALUE;
		}
		String longitudeString = CursorUtils.safeGetString(findAllCursor, "longitude");
		if(!TextUtils.isEmpty(longitudeString)) {
			try {
				mLongitude = Double.parseDouble(longitudeString);
			} catch(NumberFormatException nfe) {
				Log.w(TAG, "Could not parse double value: "+longitudeString);
			}
		} else {
			mLongitude = BaseRoutes.NO_LOCATION_VALUE;
		}
		String additionalMetadata = CursorUtils.safeGetString(findAllCursor, "additionalMetadata");
		if(!TextUtils.isEmpty(additionalMetadata)) {
			mMetadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadata);
		}
		mViewedDate = CursorUtils.safeGetLong(findAllCursor, "viewedDate", 0);
	}

	protected AbstractBaseCabinContentModel() {
		// do nothing
	}

	@Override
	public String getGroupId() {
		return mGroupId;
	}

	@Override
	public String getText() {
		return mText;
	}

	@Override
	public String getAuthorId() {
		return mAuthorId;
	}

	@Override
	public Uri getMediaDescriptor() {
		return mMediaDescriptor;
	}

	@Override
	public MediaType getType() {
		return mType;
	}

	@Override
	public double getLatitude() {
		return mLatitude;
	}

	@Override
	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public LocationBasedContent.AdditionalMetadata getMetadata() {
		return mMetadata;
	}

	@Override
	public long getViewedDate() {
		return mViewedDate;
	}

	@Override
	public BaseCabinContentModel setViewedDate(long viewedDate) {
		mViewedDate = viewedDate;
		return this;
	}

	/**
	 * An absent URI or metadata is written as a null string so the Parcel constructor leaves it
	 * null; metadata travels as its JSON string and is parsed again on read.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mGroupId);
		dest.writeString(mText);
		dest.writeString(mAuthorId);
		dest.writeString(mMediaDescriptor != null ? mMediaDescriptor.toString() : null);
		dest.writeString(mType.toString());
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		dest.writeString(mMetadata != null ? mMetadata.asJsonString() : null);
		dest.writeLong(mViewedDate);
	}
}
