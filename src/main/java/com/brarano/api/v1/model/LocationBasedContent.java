/*
 * Common contract for chats, comments and tasks that can be tied to a place: author, timestamps as
 * long values, text, media, metadata and coordinates. Setters return the object itself so calls
 * can be chained. Metadata is a pluggable AdditionalMetadata that reports its own type and JSON
 * form.
 */
package com.brarano.api.v1.model;

import android.net.Uri;

import com.brarano.api.BaseRoutes;
import com.brarano.api.model.LocationInfo;
import com.brarano.api.model.MediaType;

import java.util.Date;

import org.json.JSONObject;

public interface LocationBasedContent {

	// Struct carrying key/value pairs to be used for the various types of metadata available (Reminder data, article data, etc.)
	static interface AdditionalMetadata {
		
		// Is this additional metadata of a certain type?
		public abstract boolean isMetadataType(String metadataType);
		
		// Which type of metadata is this?
		public abstract String getMetadataType();
		
		// Output JSON
		public abstract String asJsonString();
		public abstract JSONObject asJson();
	}

	/**
	 * Viewed-date value meaning the content has not been viewed yet.
	 */
	public static final int NEVER_VIEWED = 0;
	
	/**
	 * Coordinate value meaning no location, shared with BaseRoutes so both layers use the same
	 * sentinel.
	 */
	public static final double NO_LOCATION = BaseRoutes.NO_LOCATION_VALUE;

	public abstract boolean isLocalOnly();

	public abstract LocationInfo getLocationInfo();

	public abstract Uri getUri();

	public abstract MediaType getMediaType();
	
	public abstract AdditionalMetadata getMetadata();

	public abstract CircusUser getAuthor();

	public abstract String getId();

	/**
	 * Dates are read here as long values, while setCreatedAt and setUpdatedAt take Date objects.
	 */
	public abstract long getCreatedDate();

	public abstract long getUpdatedDate();

	public abstract long getViewedDate();

	public abstract double getLatitude();

	public abstract double getLongitude();

	public abstract String getTextContent();

	public abstract Uri getMediaDescriptor();

	public abstract LocationBasedContent setTextContent(String text);

	public abstract LocationBasedContent setMediaDescriptor(Uri uri);

	public abstract LocationBasedContent setViewedDate(long date);

	public abstract LocationBasedContent setMetadata(AdditionalMetadata metadata);

	public abstract LocationBasedContent setLocationInfo(LocationInfo locationInfo);

	public abstract LocationBasedContent setUri(Uri uri);

	public abstract LocationBasedContent setCreatedAt(Date createdAt);

	public abstract LocationBasedContent setUpdatedAt(Date updatedAt);

	public abstract LocationBasedContent setLatitude(double latitude);

	public abstract LocationBasedContent setLongitude(double longitude);
}
