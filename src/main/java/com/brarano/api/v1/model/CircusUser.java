/*
 * Read-only view of a user account: state flags (invited, removed, frozen, web-only, sharing),
 * identity and timestamps, profile photo, clients as a list or a JSON string, avatar metadata and
 * reminder counts.
 */
package com.brarano.api.v1.model;

import android.net.Uri;

import com.brarano.api.model.Client;

import java.util.Date;
import java.util.List;

public interface CircusUser {

	public abstract boolean isInvited();

	public abstract boolean isRemoved();

	public abstract boolean isFrozen();

	public abstract boolean isWebOnlyUser();

	public abstract boolean isSharingData();

	public abstract String getId();

	public abstract Date getUpdatedAt();

	public abstract Date getCreatedAt();

	public abstract Uri getProfilePhotoUri();

	public abstract String getEmail();

	public abstract String getNickname();

	public abstract List<Client> getClients();

	/**
	 * Avatars come back as a MyAvatarsMetadata table keyed by AvatarType.
	 */
	public abstract MyAvatarsMetadata getAvatars();

	public abstract String getClientsAsJsonString();

	public abstract int getOpenReminders();

	public abstract int getCompletedReminders();

	public abstract boolean isSharingReminders();
}
