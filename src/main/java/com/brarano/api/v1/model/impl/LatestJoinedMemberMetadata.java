/*
 * Holds the id, nickname, email, profile photo URI and join time of the most recently joined
 * member. The fields are filled either from a database Cursor row or from JSON through parse, and
 * asJson writes them back out. asJson and parse use the same five key constants, so what one
 * writes the other can read. The Cursor constructor uses its own column names. Instances report
 * the type key "LatestJoinedMember".
 */
package com.brarano.api.v1.model.impl;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brarano.utils.CursorUtils;
import com.brarano.utils.JSONUtils;

import org.json.JSONObject;

/**
 * A container for AdditionalMetadata that contains data related to the user who
 * last joined a circus.
 */
public class LatestJoinedMemberMetadata extends AbstractAdditionalMetadata {
    private static final String TAG                       = LatestJoinedMemberMetadata.class.getSimpleName();
    /**
     * Returned by getMetadataType. ModelFactoryImpl registers an instance of this class and asks
     * it, through isMetadataType, whether the first top-level key of a JSON string belongs to it.
     */
    public final static String  METADATA_TYPE             = "LatestJoinedMember";

    /**
     * JSON metadata fields
     */
    protected static final String FIELD_EMAIL             = "Email";
    protected static final String FIELD_JOIN_DATE         = "CreatedAt";
    protected static final String FIELD_NICKNAME          = "Nickname";
    protected static final String FIELD_PROFILE_PHOTO_URL = "ProfilePhotoUrl";
    protected static final String FIELD_USER_ID           = "UserId";


    /**
     * Data fields
     */
    protected String mUserId;
    /**
     * Join time as a long. It stays 0 when the cursor column or JSON key yields nothing, because
     * both readers pass 0L as the fallback.
     */
    protected long   mJoinedDate;
    protected String mNickname;
    protected String mEmail;
    /**
     * Null until a non-empty photo string has been read. Both readers skip Uri.parse when the text
     * is null or empty.
     */
    protected Uri    mProfilePhotoUri;

    /**
     * Empty constructor
     */
    public LatestJoinedMemberMetadata() {
        super();
    }

    /**
     * Constructs and object using raw JSON
     * 
     * @see JSONUtils
     * @param jsonAsString
     */
    public LatestJoinedMemberMetadata(String jsonAsString) {
        // Passes the raw JSON text to the superclass. This constructor sets none of the fields
        // itself; reading the keys for this type is done in parse below.
        super(jsonAsString);
    }

    /**
     * Constructs an object using the data in the cursor
     * 
     * @param result
     */
    public LatestJoinedMemberMetadata(Cursor result) {
        // These column names differ from the JSON keys ("id" versus "UserId", "createdAt" versus
        // "CreatedAt"), so a cursor row and a JSON payload cannot be read with the same names.
        mUserId = CursorUtils.safeGetString(result, "id");
        mNickname = CursorUtils.safeGetString(result, "nickName");
        mEmail = CursorUtils.safeGetString(result, "email");

        String profilePhotoUriAsString = CursorUtils.safeGetString(result, "profilePhoto");
        // TextUtils.isEmpty is true for both null and an empty string, so a missing or blank
        // column leaves the URI null instead of parsing nothing.
        if (!TextUtils.isEmpty(profilePhotoUriAsString)) {
            mProfilePhotoUri = Uri.parse(profilePhotoUriAsString);
        }

        mJoinedDate = CursorUtils.safeGetLong(result, "createdAt", 0L);
    }

    @Override
    public JSONObject asJson() {
        JSONObject jsonObj = new JSONObject();

        // Extract the fields from the class and "jsonify" them
        JSONUtils.safePutString(jsonObj, FIELD_USER_ID, mUserId);
        JSONUtils.safePutString(jsonObj, FIELD_NICKNAME, mNickname);
        JSONUtils.safePutString(jsonObj, FIELD_EMAIL, mEmail);

        // When there is no URI, null is handed to safePutString rather than calling toString on a
        // null reference.
        JSONUtils.safePutString(jsonObj, FIELD_PROFILE_PHOTO_URL, ((mProfilePhotoUri != null) ? mProfilePhotoUri.toString()
                                                                                             : null));
        JSONUtils.safePutLong(jsonObj, FIELD_JOIN_DATE, mJoinedDate);

        // Be sure to ALWAYS wrap the "inner" JSON content with the metadata
        // type content.
        return wrapMetadataType(jsonObj);
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    @Override
    protected void parse(JSONObject data) {
        mUserId = JSONUtils.safeGetString(data, FIELD_USER_ID);
        mNickname = JSONUtils.safeGetString(data, FIELD_NICKNAME);
        mEmail = JSONUtils.safeGetString(data, FIELD_EMAIL);

        String profilePhotoUriAsString = JSONUtils.safeGetString(data, FIELD_PROFILE_PHOTO_URL);
        // An empty or missing photo string leaves mProfilePhotoUri at whatever it already held. It
        // is not reset to null here.
        if (!TextUtils.isEmpty(profilePhotoUriAsString)) {
            mProfilePhotoUri = Uri.parse(profilePhotoUriAsString);
        }
        
        mJoinedDate = JSONUtils.safeGetLong(data, FIELD_JOIN_DATE, 0L);
    }

    /*
     * Getters
     */
    public String getUserId() {
        return mUserId;
    }

    public long getJoinedDate() {
        return mJoinedDate;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getEmail() {
        return mEmail;
    }

    public Uri getProfilePhotoUri() {
        return mProfilePhotoUri;
    }
}
