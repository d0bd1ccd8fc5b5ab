/*
 * Abstract base that stores the shared state of location-aware content: id, dates, author, media,
 * text, metadata, coordinates, location info and URI. It exposes these through the
 * LocationBasedContent getters and setters. The methods only store and return values, without
 * validation, and subclasses in the package can assign the protected fields directly.
 */
package com.lanrodex.circus.models.impl;

import android.net.Uri;

import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.LocationBasedContent;
import com.lanrodex.circus.models.LocationInfo;
import com.lanrodex.circus.models.MediaType;

import java.util.Date;

/**
 * This represents a piece of content that is location aware.
 */
abstract class LocationBasedContentImpl implements LocationBasedContent {
    private static final String TAG = LocationBasedContentImpl.class.getSimpleName();

    protected String mId;
    protected Date mCreatedDate;
    protected Date mUpdatedDate;
    protected Uri mMediaDescriptor;
    protected CircusUser mAuthor;
    /**
     * New content counts as text until a subclass assigns another type.
     */
    protected MediaType mType = MediaType.TEXT;
    protected String mTextContent;
    /**
     * Stays 0 until setViewedDate is called.
     */
    protected long mViewedDate = 0;
    protected boolean mLocalOnlyContent = false;
    protected AdditionalMetadata mMetadata;
    /**
     * Double.MAX_VALUE is outside every valid latitude and longitude, so it marks the position as
     * unset and tells it apart from a real 0,0.
     */
    protected double mLatitude = Double.MAX_VALUE;
    protected double mLongitude = Double.MAX_VALUE;
    protected LocationInfo mLocationInfo;
    protected Uri mUri;

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public CircusUser getAuthor() {
        return mAuthor;
    }

    @Override
    public MediaType getMediaType() {
        return mType;
    }

    @Override
    public String getTextContent() {
        return this.mTextContent;
    }

    @Override
    public void setTextContent(String text) {
        this.mTextContent = text;
    }

    @Override
    public long getCreatedDate() {
        // setCreatedAt must have been given a non-null date first, or this throws
        // NullPointerException.
        return mCreatedDate.getTime();
    }

    @Override
    public long getUpdatedDate() {
        // As with the created date, setUpdatedAt must have been given a non-null date before this
        // is read.
        return mUpdatedDate.getTime();
    }

    @Override
    public void setUpdatedAt(Date date) {
        mUpdatedDate = date;
    }

    @Override
    public void setCreatedAt(Date date) {
        mCreatedDate = date;
    }

    @Override
    public Uri getMediaDescriptor() {
        return mMediaDescriptor;
    }

    @Override
    public void setMediaDescriptor(Uri descriptor) {
        mMediaDescriptor = descriptor;
    }

    @Override
    public void setViewedDate(long viewedDate) {
        mViewedDate = viewedDate;
    }

    @Override
    public long getViewedDate() {
        return mViewedDate;
    }

    @Override
    public boolean isLocalOnly() {
        return mLocalOnlyContent;
    }

    private final void setLocalOnly(boolean isLocalOnlyContent) {
        this.mLocalOnlyContent = isLocalOnlyContent;
    }

    @Override
    public void setMetadata(AdditionalMetadata metadata) {
        this.mMetadata = metadata;
    }

    @Override
    public AdditionalMetadata getMetadata() {
        return mMetadata;
    }

    @Override
    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    @Override
    public void setLongitude(double longitude) {
        mLongitude = longitude;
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
    public void setLocationInfo(LocationInfo locationInfo) {
        mLocationInfo = locationInfo;
    }

    @Override
    public LocationInfo getLocationInfo() {
        return mLocationInfo;
    }

    @Override
    public void setUri(Uri uri) {
        mUri = uri;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }
}
