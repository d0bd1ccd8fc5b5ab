/*
 * Describes a user profile with a nickname, email, photo, avatars and client list. It holds
 * per-device data keyed by device ID and per-group data keyed by group ID, and the add methods
 * return a CabinUser so calls can be chained.
 */
package com.brarano.api.v2.model;

import android.net.Uri;

import com.brarano.api.model.Client;
import com.brarano.api.v1.model.MyAvatarsMetadata;

import java.util.Collection;
import java.util.List;

public interface CabinUser extends BaseCabinModel {
	
	String getNickname();
	
	String getEmail();
	
	String getLastname();
	
	Uri getProfilePhotoUri();
	
	MyAvatarsMetadata getAvatars();
	
	List<Client> getClients();

	String getClientsAsJsonString();
	
	UserDeviceData getFirstDeviceData();

	boolean isWebOnlyUser();
	
	UserDeviceData getDataFor(String deviceId);
	
	Collection<UserDeviceData> getAllDeviceData();

	CabinUser addDeviceData(UserDeviceData deviceData);
	
	UserGroupData getGroupDataFor(String groupId);

	CabinUser addGroupData(UserGroupData groupData);
	
}
