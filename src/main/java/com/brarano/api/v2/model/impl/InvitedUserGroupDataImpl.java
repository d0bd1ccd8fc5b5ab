/*
 * Builds group membership data from an invitation record in a server response and stores the
 * invitee's details as InvitedUserGroupDetails metadata. isUserGroupDataAnInvitation recognises
 * invitation entries by that metadata type.
 */
package com.brarano.api.v2.model.impl;

import com.brarano.api.v2.model.UserGroupData;
import com.brarano.utils.JSONUtils;

import java.util.UUID;

import org.json.JSONObject;

public class InvitedUserGroupDataImpl extends UserGroupDataImpl {

    // Constants
    private static final String TAG = InvitedUserGroupDataImpl.class.getSimpleName();

    public InvitedUserGroupDataImpl(JSONObject serverResponseData) {
        super(JSONUtils.safeGetString(serverResponseData, "gid"), serverResponseData);
        // No user id is read from the response. A random UUID joined by "_" to the current time in
        // milliseconds fills it, so each construction yields a fresh id.
        this.mUserId = UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
        String nickname = JSONUtils.safeGetString(serverResponseData, "firstName");
        String email = JSONUtils.safeGetString(serverResponseData, "email");
        String inviteId = JSONUtils.safeGetString(serverResponseData, "_id");
        this.mAdditionalMetadata = new InvitedUserGroupDetails(inviteId, nickname, email);
    }

    public static boolean isUserGroupDataAnInvitation(UserGroupData data) {
        if (data == null) {
            return false;
        } else {
            // Any non-null data counts as an invitation exactly when its metadata is an
            // InvitedUserGroupDetails; null returns false.
            return data.getAdditionalMetadata() instanceof InvitedUserGroupDetails;
        }
    }
}
