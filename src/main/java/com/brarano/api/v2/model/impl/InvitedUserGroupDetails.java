/*
 * Holds metadata for an invited group member: invite id, nickname and email. asJson writes these
 * under "inviteId", "firstName" and "email" and passes the object to wrapMetadataType, and parse
 * reads the same three keys back, so the key names in both methods must change together. The
 * String constructor hands its JSON text to the superclass.
 */
package com.brarano.api.v2.model.impl;

import com.brarano.api.v1.model.impl.AbstractAdditionalMetadata;
import com.brarano.utils.JSONUtils;

import org.json.JSONObject;

public class InvitedUserGroupDetails extends AbstractAdditionalMetadata {

    // Constants
    private static final String TAG = InvitedUserGroupDetails.class.getSimpleName();
    private static final String INVITE_ID = "inviteId";
    public static final String METADATA_TYPE = "InvitedGroupUser";

    /**
     * Plain holder for an invite's id, name and email, with public fields that callers can change
     * directly.
     */
    public static class InviteHolder {
        public String inviteId;
        public String name;
        public String email;

        public InviteHolder(String inviteId, String name, String email) {
            this.inviteId = inviteId;
            this.name = name;
            this.email = email;
        }
    }

    // Instance variables
    protected String mInviteId;
    protected String mNickname;
    protected String mEmail;

    /**
     * Leaves all three fields null.
     */
    public InvitedUserGroupDetails() {
    }

    public InvitedUserGroupDetails(String jsonData) {
        super(jsonData);
    }

    /**
     * Used by InvitedUserGroupDataImpl with the "_id", "firstName" and "email" values from a
     * server record.
     */
    public InvitedUserGroupDetails(String inviteId, String nickname, String email) {
        this.mInviteId = inviteId;
        this.mNickname = nickname;
        this.mEmail = email;
    }

    @Override
    public JSONObject asJson() {
        JSONObject data = new JSONObject();
        JSONUtils.safePutString(data, INVITE_ID, this.mInviteId);
        // The nickname is stored under "firstName", the same key the server record uses.
        JSONUtils.safePutString(data, "firstName", this.mNickname);
        JSONUtils.safePutString(data, "email", this.mEmail);
        return this.wrapMetadataType(data);
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }

    /**
     * Missing keys are read through JSONUtils.safeGetString rather than failing on absent entries.
     */
    @Override
    protected void parse(JSONObject object) {
        this.mInviteId = JSONUtils.safeGetString(object, INVITE_ID);
        this.mNickname = JSONUtils.safeGetString(object, "firstName");
        this.mEmail = JSONUtils.safeGetString(object, "email");
    }

    public String getNickname() {
        return mNickname;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getInviteId() {
        return mInviteId;
    }
}
