/*
 * Models a user that can be built from a database cursor row, a Parcel, a server JSON object or a
 * plain id, nickname and email. It holds profile fields, avatar metadata, a list of clients, and
 * two keyed tables of per-device and per-group data. Each source fills a different subset of
 * fields. The cursor path reads columns such as "nickName" and "clients" but never fills device or
 * group data, while the JSON path reads "firstName" and turns an optional "location" object into
 * one device entry. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them, after the superclass portion.
 */
package com.brarano.api.v2.model.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brarano.api.communication.ServerResponseHelper;
import com.brarano.api.model.Client;
import com.brarano.api.v1.model.MyAvatarsMetadata;
import com.brarano.api.v2.model.CabinContract;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.SimpleCabinLocation;
import com.brarano.api.v2.model.UserDeviceData;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CabinUserImpl extends AbstractBaseCabinModel implements CabinUser, CabinContract.V2Users {

    // Constants
    private static final String TAG = CabinUserImpl.class.getSimpleName();
    /**
     * Key used for device data whose device id is null or empty, both in the JSON location path
     * and in addDeviceData, so a later id-less entry replaces an earlier one.
     */
    public static final String DEFAULT_DEVICE_ID = "unknown_device";

    // Default Constructor
    protected CabinUserImpl() {
    }

    /**
     * Builds a user from only id, nickname and email; last name, photo and avatars stay null, and
     * the client list and both tables start empty.
     */
    public CabinUserImpl(String userId, String nickname, String email) {
        this();
        this.mId = userId;
        this.mNickname = nickname;
        this.mEmail = email;
    }

    // Instance variables
    protected String mNickname;
    protected String mLastname;
    protected String mEmail;
    protected Uri mProfilePhotoUri;
    protected MyAvatarsMetadata mAvatars;
    /**
     * Initialised here so that every constructor starts with an empty list that the parsers append
     * to.
     */
    protected List<Client> mClients = new ArrayList<>();

    /**
     * Keyed by device id. Hashtable rejects null keys, which is why addDeviceData replaces an
     * empty id with DEFAULT_DEVICE_ID before putting.
     */
    protected Hashtable<String, UserDeviceData> mDeviceData = new Hashtable<>();
    /**
     * Keyed by group id; addGroupData and the Parcel constructor put entries under the id each one
     * reports.
     */
    protected Hashtable<String, UserGroupData> mGroupData = new Hashtable<>();

    // DB Constructor
    public CabinUserImpl(Cursor row) {
        this();
        // Columns are read by name through CursorUtils, and the row's "id" column becomes the
        // model id.
        this.mId = CursorUtils.safeGetString(row, "id");
        this.mEmail = CursorUtils.safeGetString(row, "email");
        this.mNickname = CursorUtils.safeGetString(row, "nickName");
        this.mLastname = CursorUtils.safeGetString(row, "lastName");

        // A null or empty photo column leaves mProfilePhotoUri null instead of parsing an empty
        // Uri.
        String photoUrlString = CursorUtils.safeGetString(row, "profilePhoto");
        if (!TextUtils.isEmpty(photoUrlString)) {
            this.mProfilePhotoUri = Uri.parse(photoUrlString);
        }

        String avatarsString = CursorUtils.safeGetString(row, "avatars");
        // Here an avatars value of "[]" also counts as no avatars, leaving mAvatars null; the
        // Parcel and JSON paths only skip an empty string.
        if (!TextUtils.isEmpty(avatarsString) && !"[]".equals(avatarsString)) {
            this.mAvatars = new MyAvatarsMetadata(avatarsString);
        }

        // Load clients
        this.mClients.addAll(Client.parseClients(CursorUtils.safeGetString(row, "clients")));

        // A missing timestamp column falls back to the current time, so such a row looks freshly
        // written; the two defaults come from separate clock reads.
        this.mUpdatedAt = CursorUtils.safeGetLong(row, "updatedAt", System.currentTimeMillis());
        this.mCreatedAt = CursorUtils.safeGetLong(row, "createdAt", System.currentTimeMillis());
    }

    // Parcelable constructor
    public CabinUserImpl(Parcel source) {
        // The superclass reads its fields first, matching super.writeToParcel being called first
        // in writeToParcel.
        super(source);
        this.mNickname = source.readString();
        this.mLastname = source.readString();
        this.mEmail = source.readString();
        this.mProfilePhotoUri = source.readParcelable(Uri.class.getClassLoader());

        // Avatars travel as the JSON string from asJsonString; a null or empty string leaves
        // mAvatars null.
        String avatarsString = source.readString();
        if (!TextUtils.isEmpty(avatarsString)) {
            this.mAvatars = new MyAvatarsMetadata(avatarsString);
        }

        // A null array leaves the list empty, and elements that are not Client objects are
        // skipped.
        Parcelable[] clients = source.readParcelableArray(Client.class.getClassLoader());
        if (clients != null) {
            for (Parcelable p : clients) {
                if (p instanceof Client) {
                    this.mClients.add((Client) p);
                }
            }
        }

        // Only UserDeviceDataImpl elements are restored, each re-keyed by the device id it
        // reports.
        Parcelable[] deviceData = source.readParcelableArray(UserDeviceDataImpl.class.getClassLoader());
        if (deviceData != null) {
            for (Parcelable p : deviceData) {
                if (p instanceof UserDeviceDataImpl) {
                    UserDeviceDataImpl data = (UserDeviceDataImpl) p;
                    this.mDeviceData.put(data.getDeviceID(), data);
                }
            }
        }

        // Only UserGroupDataImpl elements are restored, each re-keyed by the group id it reports.
        Parcelable[] groupData = source.readParcelableArray(UserGroupDataImpl.class.getClassLoader());
        if (groupData != null) {
            for (Parcelable p : groupData) {
                if (p instanceof UserGroupDataImpl) {
                    UserGroupDataImpl data = (UserGroupDataImpl) p;
                    this.mGroupData.put(data.getGroupId(), data);
                }
            }
        }
    }

    // Server Response Constructor
    public CabinUserImpl(JSONObject eventJson) {
        // Base-class fields are read from the same JSON object before the user fields.
        super(eventJson);
        // The server's "firstName" field fills the nickname.
        this.mNickname = JSONUtils.safeGetString(eventJson, "firstName");
        this.mLastname = JSONUtils.safeGetString(eventJson, "lastName");
        this.mEmail = JSONUtils.safeGetString(eventJson, "email");

        String profilePhotoUriString = JSONUtils.safeGetString(eventJson, "profilePhotoUri");
        if (!TextUtils.isEmpty(profilePhotoUriString)) {
            this.mProfilePhotoUri = Uri.parse(profilePhotoUriString);
        }

        String avatarsString = JSONUtils.safeGetString(eventJson, "avatars");
        if (!TextUtils.isEmpty(avatarsString)) {
            this.mAvatars = new MyAvatarsMetadata(avatarsString);
        }

        // Load clients
        String clientsString = JSONUtils.safeGetString(eventJson, "clients");
        // Clients are parsed only when the field is a non-empty string; otherwise the list stays
        // empty.
        if (!TextUtils.isEmpty(clientsString)) {
            this.mClients.addAll(Client.parseClients(clientsString));
        }

        // Load latest location items
        JSONObject location = JSONUtils.safeGetObject(eventJson, "location");
        // A location without "updatedAt" is ignored entirely, so no device entry is created.
        if (location != null) {
            if (location.has("updatedAt")) {
                // An unparsable server date yields 0 as the location timestamp.
                long updatedAt = ServerResponseHelper.parseTimestampFromServerDateString(
                        JSONUtils.safeGetString(location, "updatedAt"), 0);
                SimpleCabinLocation locationObj = new SimpleCabinLocation(location, updatedAt);
                String deviceId = JSONUtils.safeGetString(location, "deviceId");
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = DEFAULT_DEVICE_ID;
                }
                // A missing battery reading is stored as -1.
                float batteryLevel = JSONUtils.safeGetFloat(location, "battery", -1);
                UserDeviceData data = new UserDeviceDataImpl(deviceId)
                        .setLocation(locationObj)
                        .setBatteryLevel(batteryLevel);
                // This goes through addDeviceData, so the same keying and id fallback apply as for
                // callers.
                this.addDeviceData(data);
            }
        }
    }

    @Override
    public String getNickname() {
        return mNickname;
    }

    @Override
    public String getLastname() {
        return mLastname;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public Uri getProfilePhotoUri() {
        return mProfilePhotoUri;
    }

    @Override
    public MyAvatarsMetadata getAvatars() {
        return mAvatars;
    }

    /**
     * Returns the live list, so changes made by a caller change this user.
     */
    @Override
    public List<Client> getClients() {
        return this.mClients;
    }

    /**
     * Returns null rather than "[]" when there are no clients; with two clients the result is a
     * two-element JSON array of their getAsJson output.
     */
    @Override
    public String getClientsAsJsonString() {
        String clientsString = null;
        if (this.mClients != null && this.mClients.size() != 0) {
            JSONArray arr = new JSONArray();
            for (Client client : this.mClients) {
                arr.put(client.getAsJson());
            }
            clientsString = arr.toString();
        }
        return clientsString;
    }

    /**
     * True only when there is exactly one client and it is of web type; a web client plus any
     * other client gives false.
     */
    @Override
    public boolean isWebOnlyUser() {
        return this.mClients != null
                && this.mClients.size() == 1
                && this.mClients.get(0).getType() == Client.ClientType.web;
    }

    /**
     * A null argument is ignored. An entry with the same device id replaces the old one, and
     * returning this allows chained calls.
     */
    @Override
    public CabinUser addDeviceData(UserDeviceData data) {
        if (data != null) {
            String deviceId = data.getDeviceID();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = DEFAULT_DEVICE_ID;
            }
            this.mDeviceData.put(deviceId, data);
        }
        return this;
    }

    /**
     * Hashtable iteration order is not insertion order, so "first" is whichever entry the table
     * yields first, not necessarily the first added; an empty table gives null.
     */
    @Override
    public UserDeviceData getFirstDeviceData() {
        return this.mDeviceData.isEmpty() ? null : this.mDeviceData.values().iterator().next();
    }

    @Override
    public UserDeviceData getDataFor(String deviceId) {
        // A null or empty id returns null without a lookup; an unknown id also returns null.
        return TextUtils.isEmpty(deviceId) ? null : this.mDeviceData.get(deviceId);
    }

    @Override
    public Collection<UserDeviceData> getAllDeviceData() {
        // Returns the table's live values view, which reflects later additions.
        return this.mDeviceData.values();
    }

    @Override
    public CabinUser addGroupData(UserGroupData data) {
        if (data != null) {
            // A group id already present has its entry replaced; null data is ignored.
            this.mGroupData.put(data.getGroupId(), data);
        }
        return this;
    }

    @Override
    public UserGroupData getGroupDataFor(String groupId) {
        // A null or empty group id returns null without a lookup.
        return TextUtils.isEmpty(groupId) ? null : this.mGroupData.get(groupId);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order field for field.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mNickname);
        dest.writeString(this.mLastname);
        dest.writeString(this.mEmail);
        dest.writeParcelable(this.mProfilePhotoUri, flags);
        // Avatars are flattened to a JSON string, or null when absent, which the reader treats as
        // no avatars.
        dest.writeString(mAvatars != null ? mAvatars.asJsonString() : null);
        dest.writeParcelableArray(this.mClients.toArray(new Client[0]), flags);
        // Every stored device value must be a UserDeviceDataImpl, because toArray into that array
        // type throws ArrayStoreException for any other implementation; the same holds for group
        // values and UserGroupDataImpl.
        dest.writeParcelableArray(this.mDeviceData.values().toArray(new UserDeviceDataImpl[0]), flags);
        dest.writeParcelableArray(this.mGroupData.values().toArray(new UserGroupDataImpl[0]), flags);
    }

    /**
     * Rebuilds users through the Parcel constructor, and arrays are created as CabinUserImpl
     * arrays typed as CabinUser.
     */
    public static final Parcelable.Creator<CabinUser> CREATOR = new Parcelable.Creator<CabinUser>() {
        @Override
        public CabinUser createFromParcel(Parcel source) {
            return new CabinUserImpl(source);
        }

        @Override
        public CabinUser[] newArray(int size) {
            return new CabinUserImpl[size];
        }
    };
}
