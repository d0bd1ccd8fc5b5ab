/*
 * Stores an Avatar as metadata keyed by "Avatar", with the avatar type's id under "avatarType" and
 * the media Uri as a string under "avatarMedia". asJson() writes the type id only when an avatar
 * is set, and the media only when the avatar has one, then wraps the result. parse() builds a new
 * Avatar from those two fields.
 */
package com.brarano.api.v1.model.impl;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v1.model.Avatar;
import com.brarano.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Additional metadata holding an {@linkplain Avatar}: its type id and, if present, its media
 * location. It is serialized under the "Avatar" metadata type.
 */
public class AvatarMetadata extends AbstractAdditionalMetadata {
    private static final String TAG = AvatarMetadata.class.getSimpleName();

    public static final String METADATA_TYPE = "Avatar";

    protected static final String FIELD_AVATAR_TYPE = "avatarType";
    protected static final String FIELD_AVATAR_LOCATION = "avatarMedia";

    protected Avatar mAvatar;

    public AvatarMetadata() {
    }

    public AvatarMetadata(final Avatar avatar) {
        mAvatar = avatar;
    }

    public AvatarMetadata(final String json) {
        super(json);
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = null;

        json = new JSONObject();
        try {
            // With no avatar the result is an empty wrapped object, {"Avatar": {}}.
            if (mAvatar != null) {
                json.put(FIELD_AVATAR_TYPE, mAvatar.getType().getId());
                if (mAvatar.getMedia() != null) {
                    json.put(FIELD_AVATAR_LOCATION, mAvatar.getMedia().toString());
                }
            }

            json = wrapMetadataType(json);
        } catch (final JSONException e) {
            Log.e(TAG, "Could not construct JSON object from content.", e);
            json = null;
        }

        return json;
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    @Override
    protected void parse(JSONObject contents) {
        // A missing type id is read as 0 and passed to Avatar.getAvatarType(). parse() creates an
        // avatar even from empty contents, so getAvatar() is non-null after a successful unwrap.
        final Avatar.AvatarType type =
                Avatar.getAvatarType(JSONUtils.safeGetInt(contents, FIELD_AVATAR_TYPE, 0));
        mAvatar = new Avatar(type);

        final String urlAsString = JSONUtils.safeGetString(contents, FIELD_AVATAR_LOCATION);
        // An empty or missing location leaves the media unset, which matches asJson() omitting it
        // when null.
        if (!TextUtils.isEmpty(urlAsString)) {
            mAvatar.setMedia(Uri.parse(urlAsString));
        }
    }

    public Avatar getAvatar() {
        return mAvatar;
    }
}
