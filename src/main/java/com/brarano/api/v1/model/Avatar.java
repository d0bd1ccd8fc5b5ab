/*
 * Models one emotion avatar: a type plus an optional owner, media URI and local file name and
 * path. A switch maps stored numeric ids back to types. MyAvatarsMetadata builds these objects
 * from JSON and checks isLocalMedia before a sync.
 */
package com.brarano.api.v1.model;

import android.net.Uri;

import com.lanrodex.circus.lib.core.R;

public class Avatar implements ExtensibleEmoticon {

	private static final String TAG = Avatar.class.getSimpleName();

	/**
	 * Each type pairs the numeric id written to JSON with a string resource for its name; Unknown
	 * has id 0 and no name resource (-1).
	 */
	public static enum AvatarType {
		Unknown(0, -1),
		Happy(1, R.string.avatar_happy),
		Angry(2, R.string.avatar_angry),
		Sad(3, R.string.avatar_sad), 
		Disgusted(4, R.string.avatar_disgusted),
		Fearful(5, R.string.avatar_fearful),
		Surprised(6, R.string.avatar_surprised);

		protected int mId;
		protected int mNameId;

		AvatarType(int id, int nameId) {
			mId = id;
			mNameId = nameId;
		}

		public int getId() { return mId; }
		public int getNameId() { return mNameId; }
	}

	protected CircusUser mUserId;
	protected AvatarType mType;
	protected Uri mMedia;
	protected String mLocalFilename;
	protected String mLocalPath;
	
	public Avatar(AvatarType type) {
		mType = type;
	}
	
	public Avatar(CircusUser userId, AvatarType type) {
		this(type);
		mUserId = userId;
	}
	
	public Uri getMedia() {
		return mMedia;
	}

	public void setMedia(Uri media) {
		mMedia = media;
	}

	public CircusUser getUserId() {
		return mUserId;
	}

	public AvatarType getType() {
		return mType;
	}
	
	public boolean isLocalMedia() {
		return (mMedia == null) ? false : mMedia.toString().startsWith("file://");
	}

	/**
	 * Inverse of getId for ids 1 to 6; any other id, including a missing field read as 0, gives
	 * Unknown. Example: 4 gives Disgusted.
	 */
	public static AvatarType getAvatarType(int id) {
		switch (id) {
		case 1:
			return AvatarType.Happy;
		case 2:
			return AvatarType.Angry;
		case 3:
			return AvatarType.Sad;
		case 4:
			return AvatarType.Disgusted;
		case 5:
			return AvatarType.Fearful;
		case 6:
			return AvatarType.Surprised;
		}
		return AvatarType.Unknown;
	}

	public String getLocalFilename() {
		return mLocalFilename;
	}

	public void setLocalFilename(String localFilename) {
		mLocalFilename = localFilename;
	}

	public String getLocalPath() {
		return mLocalPath;
	}

	public void setLocalPath(String localPath) {
		mLocalPath = localPath;
	}	
}
