/*
 * Holds a user's avatars, at most one per AvatarType, and converts them to and from a JSON object
 * whose list field is an array of per-avatar objects. Parsing and writing both drop avatars with
 * no media URI and log a warning instead. canSyncToServer reports false while any avatar still
 * points at a device file.
 */
package com.brarano.api.v1.model;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.utils.JSONUtils;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAvatarsMetadata {

	private static final String TAG = MyAvatarsMetadata.class.getSimpleName();

	/**
	 * Keys of each object in the list array; the type is written as AvatarType.getId().
	 */
	protected static final String FIELD_AVATAR_TYPE = "avatarType";
	protected static final String FIELD_AVATAR_LOCATION = "avatarMedia";
	protected static final String FIELD_AVATAR_LOCAL_FILENAME = "avatarFilename";
	protected static final String FIELD_AVATAR_LOCAL_PATH = "avatarPath";
		
	protected static final String FIELD_AVATAR_ARRAY = "list";
	
	/**
	 * Keyed by type, so a second avatar of the same type replaces the first.
	 */
	protected Hashtable<Avatar.AvatarType, Avatar> mAvatarTable = new Hashtable<Avatar.AvatarType, Avatar>();
	
	public MyAvatarsMetadata() {
	}
	
	/**
	 * Null or empty input leaves the table empty. Each array entry becomes an Avatar, and a
	 * missing or unknown avatarType reads as 0 and so becomes Unknown. On a JSONException the
	 * error is logged and avatars already added stay in the table.
	 */
	public MyAvatarsMetadata(String jsonAsString) {
		this();
		if (!TextUtils.isEmpty(jsonAsString)) {
			JSONObject json = null;
			try {
				json = new JSONObject(jsonAsString);

				JSONArray avatarArray = JSONUtils.safeGetArray(json, FIELD_AVATAR_ARRAY);
				JSONObject avatarJson = null;

				if (avatarArray != null) {
					for (int i = 0; i < avatarArray.length(); i++) {
						avatarJson = JSONUtils.safeGetObjectFromArray(avatarArray, i);

						int avatarTypeId = JSONUtils.safeGetInt(avatarJson, FIELD_AVATAR_TYPE, 0);

						Avatar avatar = new Avatar(Avatar.getAvatarType(avatarTypeId));
						avatar.setLocalFilename(JSONUtils.safeGetString(avatarJson, FIELD_AVATAR_LOCAL_FILENAME));
						avatar.setLocalPath(JSONUtils.safeGetString(avatarJson, FIELD_AVATAR_LOCAL_PATH));

						String uriString = JSONUtils.safeGetString(avatarJson, FIELD_AVATAR_LOCATION);
						
						// Entries without media are never stored; a later entry of the same type
						// overwrites an earlier one.
						if (!TextUtils.isEmpty(uriString)) {
							avatar.setMedia(Uri.parse(uriString));
							mAvatarTable.put(avatar.getType(), avatar);
						} else {
							Log.w(TAG, "Not parsing avatar as there is no media URL for this avatar of type " + avatar.getType());
						}
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Could not parse JSON avatar metadata: " + jsonAsString);
			}
		}
	}

	/**
	 * An empty table gives an empty object with no list key. Example: one Happy avatar with media
	 * and no local names yields a list holding one object with avatarType 1 and avatarMedia. Array
	 * order follows Hashtable iteration. Any JSONException makes the result null.
	 */
	public JSONObject asJson() {
		JSONObject json = null;
		
		json = new JSONObject();
		
		try {
			if (!mAvatarTable.isEmpty()) {
				JSONArray avatarArray = new JSONArray();
				JSONObject avatarJson = null;

				for (Avatar avatar : mAvatarTable.values()) {
					avatarJson = new JSONObject();
					avatarJson.put(FIELD_AVATAR_TYPE, avatar.getType().getId());

					if (!TextUtils.isEmpty(avatar.getLocalFilename())) {
						avatarJson.put(FIELD_AVATAR_LOCAL_FILENAME, avatar.getLocalFilename());
					}
					
					if (!TextUtils.isEmpty(avatar.getLocalPath())) {
						avatarJson.put(FIELD_AVATAR_LOCAL_PATH, avatar.getLocalPath());
					}
					
					if (avatar.getMedia() != null) {
						avatarJson.put(FIELD_AVATAR_LOCATION, avatar.getMedia().toString());
						avatarArray.put(avatarJson);
					} else {
						Log.w(TAG, "Not adding avatar as there is no media URL for this avatar of type " + avatar.getType());
					}
				}

				json.put(FIELD_AVATAR_ARRAY, avatarArray);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Could not construct JSON object from content.", e);
			json = null;
		}
		
		return json;
	}

	public String asJsonString() {
		JSONObject json = asJson();
		
		return (json != null) ? json.toString() : null;
	}

	public Avatar getAvatar(Avatar.AvatarType type) {
		return mAvatarTable.get(type);
	}
	
	public void addAvatar(Avatar avatar) {
		if (avatar == null) return;
		if (avatar.getType() == null) return;
		
		mAvatarTable.put(avatar.getType(), avatar);
	}
	
	public boolean hasAvatars() {
		return !mAvatarTable.isEmpty();
	}
	
	public boolean canSyncToServer() {
		for (Avatar avatar: mAvatarTable.values()) {
			if (avatar.isLocalMedia()) return false;
		}
		
		return true;
	}
}
