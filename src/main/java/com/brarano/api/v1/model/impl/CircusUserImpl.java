/*
 * Builds one user record from one of three sources and exposes it through the CircusUser getters.
 * The sources are a database Cursor row read column by column with fallbacks, another CircusUser
 * copied field by field, or a bare id with current timestamps and sharing turned on. Identity
 * rests on the id alone, since equals and hashCode both use mId. Clients are parsed from a JSON
 * string into mClients and can be written back as a JSON array string.
 */
package com.brarano.api.v1.model.impl;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brarano.api.model.Client;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.MyAvatarsMetadata;
import com.brarano.api.v1.model.provider.CircusContract;
import com.brarano.utils.CursorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class CircusUserImpl implements CircusUser, CircusContract.V1Users {
	private static final String TAG = CircusUserImpl.class.getSimpleName();
	
	protected String mId;
	protected Date mCreatedDate;
	protected Date mUpdatedDate;
	protected String mEmail;
	protected String mNickname;
	protected Uri mProfilePhotoUrl;
	protected MyAvatarsMetadata mAvatars;
	protected boolean mIsSharingLocation;
	protected boolean mIsSharingReminders;
	protected List<Client> mClients;
	protected boolean mIsInvited = false;
	protected boolean mIsRemoved = false;
	protected boolean mIsFrozen = false;
	protected int mOpenReminders;
	protected int mCompletedReminders;
	
	public CircusUserImpl(Cursor cursor) {
		// Each CursorUtils read passes its fallback as the last argument: the current time for
		// createdAt, false for the status flags, true for the sharing flags and 0 for the task
		// counts.
		mId = CursorUtils.safeGetString(cursor, "id");
		
		long timeMs = CursorUtils.safeGetLong(cursor, "createdAt", System.currentTimeMillis());
		mCreatedDate = new Date(timeMs);
		
		mIsInvited = CursorUtils.safeGetIntBackedBoolean(cursor, "isInvited", false);
		mIsRemoved = CursorUtils.safeGetIntBackedBoolean(cursor, "isRemoved", false);
		mIsFrozen = CursorUtils.safeGetIntBackedBoolean(cursor, "isFrozen", false); 
		
		mEmail = CursorUtils.safeGetString(cursor, "email");
		mNickname = CursorUtils.safeGetString(cursor, "nickName");
		
		String urlString = CursorUtils.safeGetString(cursor, "profilePhoto");
		// The photo URI and avatars are parsed only from non-empty strings; otherwise they stay
		// null.
		if(!TextUtils.isEmpty(urlString)) {
			mProfilePhotoUrl = Uri.parse(urlString);
		}
		
		final String avatars = CursorUtils.safeGetString(cursor, "avatars");
		if (!TextUtils.isEmpty(avatars)) {
		    mAvatars = new MyAvatarsMetadata(avatars);
		}
		
		// Sharing defaults to enabled when the column is missing
		mIsSharingLocation = CursorUtils.safeGetIntBackedBoolean(cursor, "isSharingData", true);
		mIsSharingReminders = CursorUtils.safeGetIntBackedBoolean(cursor, "isSharingReminders", true);
		
		// The list must exist before setClients, which appends to it rather than replacing it.
		mClients = new ArrayList<Client>();
		setClients(CursorUtils.safeGetString(cursor, "clients"));

		mOpenReminders = CursorUtils.safeGetInt(cursor, "tasksOpen", 0);
		mCompletedReminders = CursorUtils.safeGetInt(cursor, "tasksCompleted", 0);
	}

	/**
	 * mClients takes whatever existing.getClients() returns instead of building a new list; for a
	 * CircusUserImpl source that is an unmodifiable view.
	 */
	public CircusUserImpl(CircusUser existing) {
		mId = existing.getId();
		mCreatedDate = existing.getCreatedAt();
		mUpdatedDate = existing.getUpdatedAt();
		mEmail = existing.getEmail();
		mNickname = existing.getNickname();
		mProfilePhotoUrl = existing.getProfilePhotoUri();
		mIsSharingLocation = existing.isSharingData();
		mIsSharingReminders = existing.isSharingReminders();
		mIsFrozen = existing.isFrozen();
		mIsRemoved = existing.isRemoved();
		mIsInvited = existing.isInvited();
		mClients = existing.getClients();
		mOpenReminders = existing.getOpenReminders();
		mCompletedReminders = existing.getCompletedReminders();
	}

	/**
	 * Both dates get the current time, sharing starts enabled, the client list starts empty and
	 * the reminder counts stay 0.
	 */
	public CircusUserImpl(String id) {
		mId = id;
		mCreatedDate = new Date(System.currentTimeMillis());
		mUpdatedDate = new Date(System.currentTimeMillis());
		mIsSharingLocation = true;
		mIsSharingReminders = true;
		mClients = new ArrayList<Client>();
	}

	@Override
	public boolean equals(Object o) {		
		// Any CircusUser with the same id is equal, whatever its class or other fields; null or a
		// non-CircusUser gives false.
		return o != null
				&& (o instanceof CircusUser)
				? mId.equals(((CircusUser)o).getId())
					: false;
	}

	@Override
	public int hashCode() {
		return mId == null ? 0 : mId.hashCode();
	}
	
	@Override
	public MyAvatarsMetadata getAvatars() {
		return mAvatars;
	}

	@Override
	public List<Client> getClients() {
		// Callers get a read-only view, so changes must go through setClients.
		return Collections.unmodifiableList(mClients);
	}
	
	@Override
	public String getClientsAsJsonString() {
		// Returns null, not an empty array string, when there are no clients.
		String clientsJson = null;
		
		if(mClients != null && mClients.size() != 0) {
			JSONArray array = new JSONArray();
			for(Client client : mClients) {
				array.put(client.getAsJson());
			}
			clientsJson = array.toString();
		}

		return clientsJson;
	}

	@Override
	public int getCompletedReminders() {
		return mCompletedReminders;
	}

	@Override
	public Date getCreatedAt() {
		return mCreatedDate;
	}

	@Override
	public String getEmail() {
		return mEmail;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getNickname() {
		return mNickname;
	}

	@Override
	public int getOpenReminders() {
		return mOpenReminders;
	}

	@Override
	public Uri getProfilePhotoUri() {
		return mProfilePhotoUrl;
	}

	@Override
	public Date getUpdatedAt() {
		return mUpdatedDate;
	}

	@Override
	public boolean isFrozen() {
		return mIsFrozen;
	}
	
	@Override
	public boolean isInvited() {
		return mIsInvited;
	}

	@Override
	public boolean isRemoved() {
		return mIsRemoved;
	}

	@Override
	public boolean isSharingData() {
		return mIsSharingLocation;
	}

	@Override
	public boolean isSharingReminders() {
		return mIsSharingReminders;
	}

	@Override
	public boolean isWebOnlyUser() {
		// Web-only means exactly one client of type web; a user with web and one other client
		// gives false.
		return mClients != null && mClients.size() == 1 && mClients.get(0).getType() == Client.ClientType.web;
	}

	/**
	 * Appends the parsed clients to the existing list and returns this for chaining.
	 */
	protected CircusUser setClients(String jsonString) {
		mClients.addAll(Client.parseClients(jsonString));
		return this;
	}
}
