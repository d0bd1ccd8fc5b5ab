/*
 * Abstract base that stores every value a LocationBasedContent exposes: author, location info,
 * dates, coordinates, text, URIs, media type, metadata and viewed time. Most getters return their
 * field directly, but the two date getters return epoch milliseconds through Date.getTime. Each
 * setter assigns one field and returns this, so calls can be chained. A new instance starts as
 * TEXT content with NO_LOCATION coordinates, a viewed date of 0 and the local-only flag cleared.
 * The created and updated dates stay null until their setters run.
 */
package com.brarano.api.v1.model.impl;

import android.net.Uri;

import com.brarano.api.model.LocationInfo;
import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.LocationBasedContent;

import java.util.Date;

/**
 * Implementation of LocationBasedContent.
 */
public abstract class LocationBasedContentImpl implements LocationBasedContent {
    private static final String TAG = LocationBasedContentImpl.class.getSimpleName();

    /**
     * "Raw" data
     */
    protected String               mId;
    protected CircusUser           mAuthor;
    protected LocationInfo         mLocationInfo;
    /**
     * Stored as a Date but exposed by getCreatedDate as milliseconds. The constructor does not set
     * it.
     */
    protected Date                 mCreatedDate;
    protected Date                 mUpdatedDate;
    protected double               mLatitude;
    protected double               mLongitude;
    protected String               mTextContent;
    protected Uri                  mUri;
    protected MediaType            mType;
    protected Uri                  mMediaDescriptor;
    protected AdditionalMetadata   mMetadata;
    /**
     * A plain long rather than a Date. The constructor sets it to 0, and setViewedDate replaces it
     * without any check.
     */
    protected long                 mViewedDate;
    /** Used to mark any Content object as "local only" */
    protected boolean              mLocalOnlyContent;

    /**
     * Creates an instance of this class with text media type and no location.
     */
    public LocationBasedContentImpl() {
        // Initialize stuff
        mType = MediaType.TEXT;
        // Both coordinates hold the interface's NO_LOCATION value until setLatitude and
        // setLongitude replace them.
        mLatitude = NO_LOCATION;
        mLongitude = NO_LOCATION;
        mViewedDate = 0;

        // Mark the content as shared
        mLocalOnlyContent = false;
    }

    @Override
    public CircusUser getAuthor() {
        return mAuthor;
    }

    @Override
    public long getCreatedDate() {
        // Calls getTime on mCreatedDate, so setCreatedAt must have stored a non-null Date first;
        // otherwise this throws NullPointerException.
        return mCreatedDate.getTime();
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public LocationInfo getLocationInfo() {
        return mLocationInfo;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public Uri getMediaDescriptor() {
        return mMediaDescriptor;
    }

    @Override
    public MediaType getMediaType() {
        return mType;
    }

    @Override
    public AdditionalMetadata getMetadata() {
        return mMetadata;
    }

    @Override
    public String getTextContent() {
        return mTextContent;
    }

    @Override
    public long getUpdatedDate() {
        // Same precondition as getCreatedDate: setUpdatedAt must have stored a non-null Date
        // before this is called.
        return mUpdatedDate.getTime();
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public long getViewedDate() {
        return mViewedDate;
    }

    @Override
    public boolean isLocalOnly() {
        return mLocalOnlyContent;
    }

    /**
     * Stores the reference as given, without copying. A later change to that Date object shows
     * through getCreatedDate.
     */
    @Override
    public LocationBasedContent setCreatedAt(Date date) {
        mCreatedDate = date;
        return this;
    }

    @Override
    public LocationBasedContent setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    /**
     * Marks a particular Content object as a local one
     * 
     * @param localOnly
     */
    private final LocationBasedContent setLocalOnly(boolean localOnly) {
        // Private, so outside callers cannot reach it. Subclasses can still assign the protected
        // mLocalOnlyContent directly.
        mLocalOnlyContent = localOnly;
        return this;
    }

    @Override
    public LocationBasedContent setLocationInfo(LocationInfo info) {
        mLocationInfo = info;
        return this;
    }

    @Override
    public LocationBasedContent setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    @Override
    public LocationBasedContent setMediaDescriptor(Uri descriptor) {
        mMediaDescriptor = descriptor;
        return this;
    }

    @Override
    public LocationBasedContent setMetadata(AdditionalMetadata mediaType) {
        // Replaces any earlier metadata. Passing null clears it, since no check is made.
        mMetadata = mediaType;
        return this;
    }

    @Override
    public LocationBasedContent setTextContent(String textContent) {
        mTextContent = textContent;
        return this;
    }

    @Override
    public LocationBasedContent setUpdatedAt(Date date) {
        mUpdatedDate = date;
        return this;
    }

    @Override
    public LocationBasedContent setUri(Uri uri) {
        mUri = uri;
        return this;
    }

    @Override
    public LocationBasedContent setViewedDate(long lastViewed) {
        // Any long is accepted, including 0, which is the constructor's starting value.
        mViewedDate = lastViewed;
        return this;
    }
}
