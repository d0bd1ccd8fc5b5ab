/*
 * Represents an invitation waiting for the user, holding the invite id, the group's id and name,
 * and the inviter's nickname. These values come from nested "group" and "invitedBy" objects in a
 * server record and can be carried across Parcels. The Parcel constructor reads after the
 * superclass part in the same order writeToParcel writes.
 */
package com.brarano.api.v2.model.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.brarano.utils.JSONUtils;

import org.json.JSONObject;

public class PendingInviteDetails extends AbstractBaseCabinModel implements Parcelable {

    // Constants
    private static final String TAG = PendingInviteDetails.class.getSimpleName();

    // Instance variables
    protected String mGroupId;
    protected String mGroupName;
    protected String mInviterNickname;


    public PendingInviteDetails(JSONObject data) {
        // The record's top-level "_id" becomes the model id, while the nested group's own "_id"
        // becomes the group id.
        this.mId = JSONUtils.safeGetString(data, "_id");
        JSONObject groupDetails = JSONUtils.safeGetObject(data, "group");
        // A missing "group" or "invitedBy" object leaves the matching fields null instead of
        // failing.
        if (groupDetails != null) {
            this.mGroupId = JSONUtils.safeGetString(groupDetails, "_id");
            this.mGroupName = JSONUtils.safeGetString(groupDetails, "name");
        }

        JSONObject inviterDetails = JSONUtils.safeGetObject(data, "invitedBy");
        if (inviterDetails != null) {
            this.mInviterNickname = JSONUtils.safeGetString(inviterDetails, "firstName");
        }
    }


    public PendingInviteDetails(Parcel in) {
        super(in);
        this.mGroupId = in.readString();
        this.mGroupName = in.readString();
        this.mInviterNickname = in.readString();
    }


    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first, then group id, group name and inviter nickname, the order
        // the Parcel constructor reads.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mGroupId);
        dest.writeString(this.mGroupName);
        dest.writeString(this.mInviterNickname);
    }


    /**
     * Rebuilds invites through the Parcel constructor.
     */
    public static final Creator<PendingInviteDetails> CREATOR = new Creator<PendingInviteDetails>() {
        @Override
        public PendingInviteDetails createFromParcel(Parcel in) {
            return new PendingInviteDetails(in);
        }

        @Override
        public PendingInviteDetails[] newArray(int size) {
            return new PendingInviteDetails[size];
        }
    };


    public String getGroupId() {
        return this.mGroupId;
    }


    public String getGroupName() {
        return this.mGroupName;
    }


    public String getInviterNickname() {
        return this.mInviterNickname;
    }

}
