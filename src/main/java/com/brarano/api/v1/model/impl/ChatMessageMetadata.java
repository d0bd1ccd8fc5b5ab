/*
 * Describes a chat message (comment) as a flat set of fields that can be filled from a database
 * row, from JSON or through setters, and written back as JSON under the "Comment" key. The Cursor
 * constructor reads named columns and skips the base parsing. The String constructor goes through
 * the base class, which unwraps the "Comment" object and hands it to parse(). asJson() writes the
 * same keys that parse() reads, so the two round-trip, with location info and nested metadata
 * carried as JSON strings rather than nested objects.
 */
package com.brarano.api.v1.model.impl;

import static com.brarano.utils.JSONUtils.safeGetBoolean;
import static com.brarano.utils.JSONUtils.safeGetDouble;
import static com.brarano.utils.JSONUtils.safeGetLong;
import static com.brarano.utils.JSONUtils.safeGetString;
import static com.brarano.utils.JSONUtils.safePutBoolean;
import static com.brarano.utils.JSONUtils.safePutDouble;
import static com.brarano.utils.JSONUtils.safePutLong;
import static com.brarano.utils.JSONUtils.safePutString;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brarano.api.model.LocationInfo;
import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.utils.BaseLocationUtils;
import com.brarano.utils.CursorUtils;

import org.json.JSONObject;

/**
 * Additional metadata describing a chat message (comment), serialized as JSON under the
 * "Comment" metadata type
 */
public class ChatMessageMetadata extends AbstractAdditionalMetadata {
    private static final String TAG = ChatMessageMetadata.class.getSimpleName();

    public static final String METADATA_TYPE = "Comment";

    protected static final String FIELD_COMMENT_ID = "CommentId";
    protected static final String FIELD_CARD_ID = "ParentCardId";
    protected static final String FIELD_CARD_DB_ID = "ParentCardDbId";
    protected static final String FIELD_TEXT = "Text";
    protected static final String FIELD_MEDIA_DESCRIPTOR = "MediaDescriptor";
    protected static final String FIELD_MEDIA_TYPE = "MediaType";
    protected static final String FIELD_AUTHOR_ID = "AuthorId";
    protected static final String FIELD_LATITUDE = "Latitude";
    protected static final String FIELD_LONGITUDE = "Longitude";
    protected static final String FIELD_LOCATION_INFO = "LocationInfo";
    protected static final String FIELD_ADDITIONAL_METADATA = "AdditionalMetadata";
    protected static final String FIELD_CREATED_AT = "CreatedAt";
    protected static final String FIELD_UPDATED_AT = "UpdatedAt";
    protected static final String FIELD_FROM_PRIVATE_CHAT = "FromPrivateChat";
    protected static final String FIELD_RECIPIENTS = "Recipients";

    protected String mCommentId;
    protected String mParentCardId;
    protected String mText;
    protected Uri mMediaDescriptor;
    protected MediaType mType;
    protected String mAuthorId;
    protected double mLatitude;
    protected double mLongitude;
    protected LocationInfo mLocationInfo;
    protected LocationBasedContent.AdditionalMetadata mAdditionalMetadata;
    protected long mCreatedAt;
    protected long mUpdatedAt;
    /**
     * The Cursor constructor does not read this, so it stays 0 there until setParentCardDbId() is
     * called; parse() uses -1 when the key is missing.
     */
    protected long mParentCardDbId;
    protected boolean mFromPrivateChat;
    /**
     * Stored and written as a single string; no structure is imposed on it here.
     */
    protected String mRecipients;

    public ChatMessageMetadata() {
    }

    public ChatMessageMetadata(final String json) {
        super(json);
    }

    /**
     * Column names differ from the JSON keys: "chatId" feeds mParentCardId and "textContent" feeds
     * mText. Location info is never read from the row, so mLocationInfo stays null.
     */
    public ChatMessageMetadata(final Cursor cursor) {
        mCommentId = CursorUtils.safeGetString(cursor, "id");
        mParentCardId = CursorUtils.safeGetString(cursor, "chatId");
        mText = CursorUtils.safeGetString(cursor, "textContent");

        final String mediaUri = CursorUtils.safeGetString(cursor, "mediaDescriptor");
        if (!TextUtils.isEmpty(mediaUri)) {
            mMediaDescriptor = Uri.parse(mediaUri);
        }

        final String typeAsString = CursorUtils.safeGetString(cursor, "type");
        // TEXT is passed as the fallback for a missing or unrecognized type.
        mType = MediaType.fromValue(typeAsString, MediaType.TEXT);

        mAuthorId = CursorUtils.safeGetString(cursor, "author");
        // Missing coordinates become NO_LOCATION. asJson() writes coordinates only when
        // isValidLatLong() accepts the pair.
        mLatitude = CursorUtils.safeGetDouble(cursor, "latitude",
                LocationBasedContent.NO_LOCATION);
        mLongitude = CursorUtils.safeGetDouble(cursor, "longitude",
                LocationBasedContent.NO_LOCATION);

        final String additionalMetadataJson = CursorUtils
                .safeGetString(cursor, "additionalMetadata");
        if (!TextUtils.isEmpty(additionalMetadataJson)) {
            // Nested metadata is kept as its own wrapped JSON string, as produced by
            // asJsonString(), and ModelFactory turns it back into an object.
            mAdditionalMetadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadataJson);
        }

        // Missing timestamps default to the current time in milliseconds. The clock is read
        // separately for each field, so created and updated can differ by a few milliseconds.
        mCreatedAt = CursorUtils.safeGetLong(cursor, "createdAt", System.currentTimeMillis());
        mUpdatedAt = CursorUtils.safeGetLong(cursor, "updatedAt", System.currentTimeMillis());

        // A row never marks the message as private or carries recipients; those are set afterwards
        // through the setters.
        mFromPrivateChat = false;
        mRecipients = null;
    }

    @Override
    public JSONObject asJson() {
        // Values go in through the safePut helpers rather than put(), so, unlike the other
        // metadata classes, this method has no JSONException to catch.
        final JSONObject json = new JSONObject();

        safePutString(json, FIELD_COMMENT_ID, mCommentId);
        safePutString(json, FIELD_CARD_ID, mParentCardId);
        // Always written, even when it holds 0 or the -1 from parse().
        safePutLong(json, FIELD_CARD_DB_ID, mParentCardDbId);
        safePutString(json, FIELD_TEXT, mText);
        if (mMediaDescriptor != null) {
            safePutString(json, FIELD_MEDIA_DESCRIPTOR, mMediaDescriptor.toString());
        }

        // mType must be set before this call, because toString() is called on it; the no-argument
        // constructor leaves it null.
        safePutString(json, FIELD_MEDIA_TYPE, mType.toString());
        safePutString(json, FIELD_AUTHOR_ID, mAuthorId);
        if (BaseLocationUtils.isValidLatLong(mLatitude, mLongitude)) {
            safePutDouble(json, FIELD_LATITUDE, mLatitude);
            safePutDouble(json, FIELD_LONGITUDE, mLongitude);
        }

        if (mLocationInfo != null) {
            // Location info is flattened to a JSON string, and parse() rebuilds it with the
            // LocationInfo(String) constructor.
            safePutString(json, FIELD_LOCATION_INFO, mLocationInfo.getAsJSON().toString());
        }

        // nested metadata is stored as its JSON string
        if (mAdditionalMetadata != null) {
            safePutString(json, FIELD_ADDITIONAL_METADATA, mAdditionalMetadata.asJsonString());
        }

        safePutLong(json, FIELD_CREATED_AT, mCreatedAt);
        safePutLong(json, FIELD_UPDATED_AT, mUpdatedAt);
        safePutBoolean(json, FIELD_FROM_PRIVATE_CHAT, mFromPrivateChat);
        safePutString(json, FIELD_RECIPIENTS, mRecipients);

        // Gives {"Comment": {...}}, the form the String constructor expects.
        return wrapMetadataType(json);
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    @Override
    protected void parse(final JSONObject contents) {
        mCommentId = safeGetString(contents, FIELD_COMMENT_ID);
        mParentCardId = safeGetString(contents, FIELD_CARD_ID);
        // -1 marks a missing parent card database id.
        mParentCardDbId = safeGetLong(contents, FIELD_CARD_DB_ID, -1L);
        mText = safeGetString(contents, FIELD_TEXT);

        // An empty or missing descriptor leaves mMediaDescriptor null, and asJson() then omits the
        // key.
        final String mediaUri = safeGetString(contents, FIELD_MEDIA_DESCRIPTOR);
        if (!TextUtils.isEmpty(mediaUri)) {
            mMediaDescriptor = Uri.parse(mediaUri);
        }

        final String typeAsString = safeGetString(contents, FIELD_MEDIA_TYPE);
        mType = MediaType.fromValue(typeAsString, MediaType.TEXT);

        mAuthorId = safeGetString(contents, FIELD_AUTHOR_ID);
        mLatitude = safeGetDouble(contents, FIELD_LATITUDE, LocationBasedContent.NO_LOCATION);
        mLongitude = safeGetDouble(contents, FIELD_LONGITUDE, LocationBasedContent.NO_LOCATION);

        final String locationInfoJson = safeGetString(contents, FIELD_LOCATION_INFO);
        if (!TextUtils.isEmpty(locationInfoJson)) {
            mLocationInfo = new LocationInfo(locationInfoJson);
        }

        final String additionalMetadataJson = safeGetString(contents, FIELD_ADDITIONAL_METADATA);
        if (!TextUtils.isEmpty(additionalMetadataJson)) {
            mAdditionalMetadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadataJson);
        }

        // As with the Cursor constructor, each missing timestamp takes its own reading of the
        // current time.
        mCreatedAt = safeGetLong(contents, FIELD_CREATED_AT, System.currentTimeMillis());
        mUpdatedAt = safeGetLong(contents, FIELD_UPDATED_AT, System.currentTimeMillis());
        // A missing FromPrivateChat reads as false.
        mFromPrivateChat = safeGetBoolean(contents, FIELD_FROM_PRIVATE_CHAT, false);
        mRecipients = safeGetString(contents, FIELD_RECIPIENTS);
    }

    public String getCommentId() {
        return mCommentId;
    }

    public String getParentCardId() {
        return mParentCardId;
    }

    public String getText() {
        return mText;
    }

    public Uri getMediaDescriptor() {
        return mMediaDescriptor;
    }

    public MediaType getCommentType() {
        return mType;
    }

    public String getAuthorId() {
        return mAuthorId;
    }

    public LocationBasedContent.AdditionalMetadata getAdditionalMetadata() {
        return mAdditionalMetadata;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public long getParentCardDbId() {
        return mParentCardDbId;
    }

    /**
     * Returns this so it can be chained, for example right after the Cursor constructor, which
     * does not fill this field.
     */
    public ChatMessageMetadata setParentCardDbId(final long dbId) {
        this.mParentCardDbId = dbId;
        return this;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public boolean isFromPrivateChat() {
        return mFromPrivateChat;
    }

    public void setFromPrivateChat(final boolean isPrivate) {
        this.mFromPrivateChat = isPrivate;
    }

    public String getRecipients() {
        return mRecipients;
    }

    public void setRecipients(final String recipients) {
        this.mRecipients = recipients;
    }
}
