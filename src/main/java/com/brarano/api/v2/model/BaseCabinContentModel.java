package com.brarano.api.v2.model;

import android.net.Uri;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.LocationBasedContent;

/**
 * Content shared by chats, messages and reminders: owning group, author, optional text, position
 * and media.
 */
public interface BaseCabinContentModel extends BaseCabinModel {

	/**
	 * @return An ID referencing a {@code CabinGroup}, defining the group this content is associated with
	 */
	String getGroupId();

	/**
	 * @return An ID referencing a {@code CabinUser}, defining the author of this content
	 */
    String getAuthorId();

	/**
	 * @return The text content, if any
	 */
	String getText();
	
	double getLatitude();
	
	double getLongitude();
	
	MediaType getType();

	/**
	 * Setter returns the model so calls can be chained; zero or unset semantics depend on the
	 * implementation.
	 */
	long getViewedDate();
	BaseCabinContentModel setViewedDate(long viewedDate);

	LocationBasedContent.AdditionalMetadata getMetadata();

	/**
	 * @return A Uri which reaches a media descriptor, if any
	 */
	Uri getMediaDescriptor();

}
