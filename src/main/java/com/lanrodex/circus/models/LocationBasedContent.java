/*
 * The shared contract for comments and tasks, which both extend it. It covers text, author, media
 * type, position, created, updated and viewed times, optional typed JSON metadata, location
 * details, a media descriptor and the item's own Uri.
 */
package com.lanrodex.circus.models;

import android.net.Uri;

import java.util.Date;

import org.json.JSONObject;

/**
 * Interface for cards and comments.
 *
 */
public interface LocationBasedContent {
    /**
     * Typed extra data that can be read back as a JSONObject or as a JSON string. isMetadataType
     * checks the data against a given type string.
     */
    public interface AdditionalMetadata {
        String getMetadataType();
        JSONObject asJson();
        String asJsonString();
        boolean isMetadataType(String typeString);
    }

    /**
     * Interface fields are implicitly static and final, so this is a constant. Double.MAX_VALUE
     * lies far outside any real latitude or longitude, which lets it mark a missing coordinate.
     */
    public static double NO_LOCATION = Double.MAX_VALUE;
    /**
     * A viewed date of 0 means the item has never been viewed.
     */
    public static final int NEVER_VIEWED = 0;

    double getLatitude();
    double getLongitude();
    long getCreatedDate();
    long getViewedDate();
    long getUpdatedDate();
    void setCreatedAt(Date createdAt);
    void setUpdatedAt(Date updatedAt);
    void setLatitude(double latitude);
    void setLongitude(double longitude);
    void setViewedDate(long viewedDate);

    void setTextContent(String textContent);
    String getTextContent();

    CircusUser getAuthor();

    boolean isLocalOnly();

    MediaType getMediaType();

    String getId();

    void setMetadata(AdditionalMetadata metadata);
    AdditionalMetadata getMetadata();

    LocationInfo getLocationInfo();
    void setLocationInfo(LocationInfo locationInfo);

    void setMediaDescriptor(Uri uri);

    /**
     * Meaning depends on media type: an image or voice note URL, or a ContentProvider-compatible link to the item.
     */
    Uri getMediaDescriptor();

    Uri getUri();
    void setUri(Uri uri);
}
