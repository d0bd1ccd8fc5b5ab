/*
 * Models a group with an admin id, name, type, media Uri, extra metadata and a table of per-user
 * entries keyed by user id. An instance is filled from a server response, a JSON object, a Parcel,
 * a database row or another CabinGroup. The server and JSON paths share parseFromJson, which also
 * flags the admin's entry. writeToParcel and the Parcel constructor must keep the same field
 * order, and CREATOR rebuilds instances through that constructor.
 */
package com.brarano.api.v2.model.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.communication.ServerObject;
import com.brarano.api.model.GroupType;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.CabinContract;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.JSONUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CabinGroupImpl extends AbstractBaseCabinModel implements CabinGroup, CabinRoutes.GroupList,
		CabinContract.V2Groups {

	private static final String TAG = CabinGroupImpl.class.getSimpleName();

	protected String mAdminId;
	protected String mName;
	protected GroupType mType;
	protected Uri mMediaDescriptor;
	/**
	 * Keyed by user id. A Hashtable throws NullPointerException on a null key or value, so every
	 * stored entry needs a user id, and a second entry with the same id replaces the first.
	 */
	protected Hashtable<String, UserGroupData> mUserData = new Hashtable<String, UserGroupData>();
	protected LocationBasedContent.AdditionalMetadata mAdditionalMetadata;

	public CabinGroupImpl(ServerObject response) {
		super(response);
		parseFromJson(response.getOriginalObject());
	}

	public CabinGroupImpl(JSONObject json) {
		// A null object logs a warning and leaves every field at its default, with mUpdatedAt at 0
		// and an empty user table.
		if (json == null) {
			Log.w(TAG, "Provided JSON object is empty");
		} else {
			// Id and dates are set before parseFromJson because it passes mId to each user entry
			// and only stamps the current time while mUpdatedAt is still 0.
			mId = JSONUtils.safeGetString(json, "_id");
			parseDatesFromJson(json);
			parseFromJson(json);
		}
	}

	public CabinGroupImpl(Parcel in) {
		super(in);
		mAdminId = in.readString();
		mName = in.readString();
		// Reads follow the exact order writeToParcel writes them. The type comes back from its int
		// server id, and writeToParcel writes the default's id when the type is null.
		mType = GroupType.fromServerId(in.readInt());
		String mediaDescriptor = in.readString();
		// An empty or null string means no Uri was written, so the field stays null.
		if (!TextUtils.isEmpty(mediaDescriptor)) {
			mMediaDescriptor = Uri.parse(mediaDescriptor);
		}
		String additionalMetadata = in.readString();
		if (!TextUtils.isEmpty(additionalMetadata)) {
			mAdditionalMetadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadata);
		}
		// User entries are written last. Each one is keyed by its user id, and any element that is
		// not a UserGroupData is skipped.
		Parcelable[] userGroupData = in.readParcelableArray(UserGroupDataImpl.class.getClassLoader());
		for(Parcelable parcel : userGroupData) {
			if (parcel instanceof UserGroupData) {
				mUserData.put(((UserGroupData) parcel).getUserId(), ((UserGroupData) parcel));
			}
		}
	}

	/**
	 * Fills only the group's own columns, so the user table stays empty. A missing type column
	 * falls back to the default group type.
	 */
	public CabinGroupImpl(Cursor row) {
		super(row);
		mAdminId = CursorUtils.safeGetString(row, "admin");
		mName = CursorUtils.safeGetString(row, "name");
		mType = GroupType.fromServerId(CursorUtils.safeGetInt(row, "type", GroupType.DEFAULT.getServerId()));
		String mediaDescriptor = CursorUtils.safeGetString(row, "mediaDescriptor");
		if (!TextUtils.isEmpty(mediaDescriptor)) {
			mMediaDescriptor = Uri.parse(mediaDescriptor);
		}
		String additionalMetadata = CursorUtils.safeGetString(row, "additionalMetadata");
		if (!TextUtils.isEmpty(additionalMetadata)) {
			mAdditionalMetadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadata);
		}
	}

	/**
	 * Copies the id, both dates, the scalar fields and each user entry into a fresh table. The
	 * entries themselves are the same objects the original holds.
	 */
	public CabinGroupImpl(CabinGroup original) {
		mId = original.getId();
		mCreatedAt = original.getCreatedAt();
		mUpdatedAt = original.getUpdatedAt();

		mAdminId = original.getAdminId();
		mName = original.getName();
		mType = original.getType();
		mMediaDescriptor = original.getMediaDescriptor();

		mUserData = new Hashtable<String, UserGroupData>();
		Iterator<UserGroupData> i = original.getAllUserData().iterator();
		while (i.hasNext()) {
			UserGroupData data = i.next();
			mUserData.put(data.getUserId(), data);
		}
	}

	protected void parseFromJson(JSONObject json) {
		mName = JSONUtils.safeGetString(json, "name");
		mType = GroupType.fromServerId(JSONUtils.safeGetInt(json, "type", GroupType.DEFAULT.getServerId()));
		mAdminId = JSONUtils.safeGetString(json, "admin");

		// The JSON key is profileUri, while the row and the parcel carry the same value as the
		// media descriptor.
		String mediaDescriptor = JSONUtils.safeGetString(json, "profileUri");
		if (!TextUtils.isEmpty(mediaDescriptor)) {
			mMediaDescriptor = Uri.parse(mediaDescriptor);
		}
		String additionalMetadata = JSONUtils.safeGetString(json, "additionalMetadata");
		if (!TextUtils.isEmpty(additionalMetadata)) {
			mAdditionalMetadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadata);
		}

		// A missing or empty users array adds no entries.
		JSONArray usersData = JSONUtils.safeGetArray(json, "users");
		if (usersData != null) {
			if (usersData.length() > 0) {
				for (int i = 0; i < usersData.length(); i++) {
					JSONObject item = JSONUtils.safeGetObjectFromArray(usersData, i);
					EditableUserGroupDataImpl data = new EditableUserGroupDataImpl(mId, item);
					// An entry is flagged as admin only when the admin id is non-empty and equals
					// its user id. For admin "u1", the entry for "u1" is flagged and the others
					// are left unchanged.
					if (!TextUtils.isEmpty(mAdminId) && TextUtils.equals(mAdminId, data.getUserId())) {
						data.setIsAdmin(true);
					}
					mUserData.put(data.getUserId(), data);
				}
			}
		}

		// If this is a new group, add creation and update times
		if (mUpdatedAt == 0) {
			mCreatedAt = System.currentTimeMillis();
			mUpdatedAt = System.currentTimeMillis();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is the read order of the Parcel constructor. Changing one without the
		// other misreads every later field.
		super.writeToParcel(dest, flags);
		dest.writeString(mAdminId);
		dest.writeString(mName);
		// A null type is written as the default's server id, so a parceled copy never comes back
		// with a null type.
		dest.writeInt(mType != null ? mType.getServerId() : GroupType.DEFAULT.getServerId());
		dest.writeString(mMediaDescriptor != null ? mMediaDescriptor.toString() : null);
		dest.writeString(mAdditionalMetadata != null ? mAdditionalMetadata.asJsonString() : null);
		// toArray into a UserGroupDataImpl array throws ArrayStoreException if any stored entry is
		// some other UserGroupData type.
		dest.writeParcelableArray(mUserData.values().toArray(new UserGroupDataImpl[0]), flags);
	}

	@Override
	public String getAdminId() {
		return mAdminId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public GroupType getType() {
		return mType;
	}

	@Override
	public Uri getMediaDescriptor() {
		return mMediaDescriptor;
	}

	@Override
	public CabinGroup addUserData(UserGroupData data) {
		// An admin entry with a user id also moves the group's admin id to that user. The entry
		// then replaces any entry with the same id, and the group is returned for chaining.
		if (data.isAdmin() && !TextUtils.isEmpty(data.getUserId())) {
			mAdminId = data.getUserId();
		}
		mUserData.put(data.getUserId(), data);
		return this;
	}

	public CabinGroup clearAllUserData(){
		mUserData.clear();
		return this;
	}

	@Override
	public Collection<UserGroupData> getAllUserData() {
		// A read-only live view: later changes to the table show through it, but callers cannot
		// change it.
		return Collections.unmodifiableCollection(mUserData.values());
	}

	@Override
	public UserGroupData getUserDataFor(String userId) {
		return mUserData.get(userId);
	}

	@Override
	public int hashCode() {
		// Groups that have an id hash by that id, so two instances of the same group share a hash.
		// Without an id, the superclass hash is used.
		return mId != null ? mId.hashCode() : super.hashCode();
	}

	/**
	 * Android uses this to rebuild groups, and arrays of groups, from a Parcel.
	 */
	public static final Parcelable.Creator<CabinGroup> CREATOR = new Parcelable.Creator<CabinGroup>() {

		@Override
		public CabinGroup[] newArray(int size) {
			return new CabinGroupImpl[size];
		}

		@Override
		public CabinGroup createFromParcel(Parcel source) {
			return new CabinGroupImpl(source);
		}
	};

	/**
	 * Lets parseFromJson set the admin flag on an entry by writing the inherited field directly.
	 */
	protected static class EditableUserGroupDataImpl extends UserGroupDataImpl {
		public EditableUserGroupDataImpl(String groupId, JSONObject serverResponseData) {
			super(groupId, serverResponseData);
		}

		public EditableUserGroupDataImpl setIsAdmin(boolean isAdmin) {
			mIsAdmin = isAdmin;
			return this;
		}
	}

}
