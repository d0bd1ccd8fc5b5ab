/*
 * Describes one user's membership in a group: the user and group IDs, admin and sharing flags,
 * frozen state, open and completed reminder counts, a forced-location timestamp and optional
 * metadata. Instances come from a server JSON object, a parcel, a database cursor, or a copy of
 * another instance. writeToParcel and the Parcel constructor must list fields in the same order.
 * Booleans travel as 1 or 0 ints, and metadata travels as a JSON string. isInvited hands the
 * decision to InvitedUserGroupDataImpl.
 */
package com.brarano.api.v2.model.impl;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v2.model.CabinContract;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.JSONUtils;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Default V2 implementation class for {@link UserGroupData} contract.
 */
public class UserGroupDataImpl extends AbstractBaseCabinModel
        implements UserGroupData, CabinContract.V2UserGroupData {

    private static final String TAG = UserGroupDataImpl.class.getSimpleName();

    /**
     * Rebuilds instances through the Parcel constructor, and newArray returns a UserGroupDataImpl
     * array typed as the interface.
     */
    public static final Parcelable.Creator<UserGroupData> CREATOR = new Parcelable.Creator<UserGroupData>() {
        @Override
        public UserGroupData createFromParcel(Parcel source) {
            return new UserGroupDataImpl(source);
        }

        @Override
        public UserGroupData[] newArray(int size) {
            return new UserGroupDataImpl[size];
        }
    };

    // Data
    protected String mUserId;
    protected String mGroupId;
    protected boolean mIsAdmin;
    protected boolean mIsSharingLocation;
    protected boolean mIsSharingReminders;
    protected boolean mIsFrozen;
    protected int mOpenReminders;
    protected int mCompletedReminders;
    protected long mLastForceLocationTimestamp;
    /**
     * Stays null unless the parcel or cursor supplies a non-empty metadata string, which
     * ModelFactory then parses.
     */
    protected LocationBasedContent.AdditionalMetadata mAdditionalMetadata;

    protected UserGroupDataImpl() {
        // default constructor
    }

    /**
     * The record ID is made locally as a random UUID, an underscore and the current time in
     * milliseconds, so two parses of the same server object get different IDs. The server's "_id"
     * becomes the user ID instead. mIsAdmin and mAdditionalMetadata are not read here, so they
     * stay false and null.
     */
    public UserGroupDataImpl(String withCabinId, JSONObject serverResponseData) {
        mId = UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
        parseDatesFromJson(serverResponseData);
        mGroupId = withCabinId;
        mUserId = JSONUtils.safeGetString(serverResponseData, "_id");
        mIsSharingLocation = JSONUtils.safeGetBoolean(serverResponseData, "isSharingLocation", false);
        mIsSharingReminders = JSONUtils.safeGetBoolean(serverResponseData, "isSharingReminders", false);
        mIsFrozen = JSONUtils.safeGetBoolean(serverResponseData, "isFrozen", false);
        mOpenReminders = JSONUtils.safeGetInt(serverResponseData, "openReminders", 0);
        mCompletedReminders = JSONUtils.safeGetInt(serverResponseData, "completedReminders", 0);
        // Never taken from the JSON, so every server-built instance starts with a zero
        // forced-location timestamp.
        mLastForceLocationTimestamp = 0l; // Needs to be initialized to zero
    }

    public UserGroupDataImpl(Parcel input) {
        super(input);
        mUserId = input.readString();
        mGroupId = input.readString();
        // Any stored int other than 1 decodes as false.
        mIsAdmin = input.readInt() == 1;
        mIsSharingLocation = input.readInt() == 1;
        mIsSharingReminders = input.readInt() == 1;
        mIsFrozen = input.readInt() == 1;
        mOpenReminders = input.readInt();
        mCompletedReminders = input.readInt();
        mLastForceLocationTimestamp = input.readLong();
        String additionalMetadataString = input.readString();
        // writeToParcel writes null when there is no metadata, so a null or empty string here
        // leaves mAdditionalMetadata null.
        if (!TextUtils.isEmpty(additionalMetadataString)) {
            mAdditionalMetadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadataString);
        }
    }

    /**
     * Cursor fallbacks differ from the JSON constructor. Admin and both sharing flags fall back to
     * true, and frozen falls back to false. Reminder counts come from the "tasksOpen" and
     * "tasksCompleted" columns rather than the JSON key names.
     */
    public UserGroupDataImpl(Cursor data) {
        super(data);
        mUserId = CursorUtils.safeGetString(data, "userId");
        mGroupId = CursorUtils.safeGetString(data, "groupId");
        mIsAdmin = CursorUtils.safeGetIntBackedBoolean(data, "isAdmin", true);
        mIsSharingLocation = CursorUtils.safeGetIntBackedBoolean(data, "isSharingLocation", true);
        mIsSharingReminders = CursorUtils.safeGetIntBackedBoolean(data, "isSharingReminders", true);
        mIsFrozen = CursorUtils.safeGetIntBackedBoolean(data, "isFrozen", false);
        mOpenReminders = CursorUtils.safeGetInt(data, "tasksOpen", 0);
        mCompletedReminders = CursorUtils.safeGetInt(data, "tasksCompleted", 0);
        mLastForceLocationTimestamp = CursorUtils.safeGetLong(data, "lastForcedLocationTimestamp", 0l);
        String additionalMetadataString = CursorUtils.safeGetString(data, "additionalMetadata");
        if (!TextUtils.isEmpty(additionalMetadataString)) {
            mAdditionalMetadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadataString);
        }
    }

    /**
     * Copies fields one by one, but the metadata reference is assigned, so the copy and the source
     * share one metadata object. The sharing flags are read through their getters, so a subclass
     * override of those getters shapes the copy.
     */
    public UserGroupDataImpl(UserGroupDataImpl copyFrom) {
        super(copyFrom);
        mUserId = copyFrom.mUserId;
        mGroupId = copyFrom.mGroupId;
        mIsAdmin = copyFrom.mIsAdmin;
        mIsSharingLocation = copyFrom.isSharingLocation();
        mIsSharingReminders = copyFrom.isSharingReminders();
        mIsFrozen = copyFrom.mIsFrozen;
        mOpenReminders = copyFrom.mOpenReminders;
        mCompletedReminders = copyFrom.mCompletedReminders;
        mLastForceLocationTimestamp = copyFrom.mLastForceLocationTimestamp;
        mAdditionalMetadata = copyFrom.mAdditionalMetadata;
    }

    @Override
    public String getUserId() {
        return this.mUserId;
    }

    @Override
    public String getGroupId() {
        return this.mGroupId;
    }

    @Override
    public boolean isAdmin() {
        return this.mIsAdmin;
    }

    @Override
    public boolean isSharingLocation() {
        return this.mIsSharingLocation;
    }

    @Override
    public boolean isSharingReminders() {
        return this.mIsSharingReminders;
    }

    @Override
    public boolean isInvited() {
        // The invitation test lives in InvitedUserGroupDataImpl, which receives this whole
        // instance.
        return InvitedUserGroupDataImpl.isUserGroupDataAnInvitation(this);
    }

    @Override
    public boolean isFrozen() {
        return this.mIsFrozen;
    }

    @Override
    public int getOpenReminders() {
        return this.mOpenReminders;
    }

    @Override
    public int getCompletedReminders() {
        return this.mCompletedReminders;
    }

    @Override
    public long getLastForceLocationTimestamp() {
        return this.mLastForceLocationTimestamp;
    }

    @Override
    public LocationBasedContent.AdditionalMetadata getAdditionalMetadata() {
        return this.mAdditionalMetadata;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof UserGroupData) {
            UserGroupData detail = (UserGroupData) o;
            // Besides the base check, compares the ID again and every membership field. Metadata
            // must be null on both sides, or non-null on both and equal by the metadata's own
            // equals.
            equals = super.equals(o)
                    && TextUtils.equals(this.mId, detail.getId())
                    && TextUtils.equals(this.mUserId, detail.getUserId())
                    && TextUtils.equals(this.mGroupId, detail.getGroupId())
                    && this.mIsAdmin == detail.isAdmin()
                    && this.mIsSharingLocation == detail.isSharingLocation()
                    && this.mIsSharingReminders == detail.isSharingReminders()
                    && this.mIsFrozen == detail.isFrozen()
                    && this.mOpenReminders == detail.getOpenReminders()
                    && this.mCompletedReminders == detail.getCompletedReminders()
                    && this.mLastForceLocationTimestamp == detail.getLastForceLocationTimestamp()
                    && ((mAdditionalMetadata == null && detail.getAdditionalMetadata() == null)
                    || (mAdditionalMetadata != null && detail.getAdditionalMetadata() != null))
                    && (mAdditionalMetadata == null || mAdditionalMetadata.equals(detail.getAdditionalMetadata()));
        }
        return equals;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mUserId);
        dest.writeString(mGroupId);
        dest.writeInt(mIsAdmin ? 1 : 0);
        dest.writeInt(mIsSharingLocation ? 1 : 0);
        dest.writeInt(mIsSharingReminders ? 1 : 0);
        dest.writeInt(mIsFrozen ? 1 : 0);
        dest.writeInt(mOpenReminders);
        dest.writeInt(mCompletedReminders);
        dest.writeLong(mLastForceLocationTimestamp);
        // A null metadata is written as a null string, which the Parcel constructor reads back as
        // null metadata.
        dest.writeString((mAdditionalMetadata != null) ? mAdditionalMetadata.asJsonString() : null);
    }

}
