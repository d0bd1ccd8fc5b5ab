/*
 * Defines a user's profile: id, nickname, email, photo Uri, role, created and updated dates, and
 * frozen, invited, sharing and removed flags, with setters for the editable fields.
 */
package com.lanrodex.circus.models;

import android.net.Uri;

import java.util.Date;

/**
 * Interface for CircusUser.
 *
 */
public interface CircusUser {
    public enum Role {
        DAD("@dad@"),
        MOM("@mom@");

        final String mDatabaseString;

        Role(String databaseString) {
            mDatabaseString = databaseString;
        }

        public String getDatabaseString() {
            return mDatabaseString;
        }
    }


    void setNickname(String nickname);
    void setEmail(String email);
    @Deprecated
    void setGroupName(String groupName);
    void setRole(Role role);
    void setProfilePhotoUri(Uri uri);

    String getId();

    String getNickname();

    Uri getProfilePhotoUri();

    String getEmail();

    @Deprecated
    String getGroupName();

    Role getRole();

    Date getCreatedAt();

    Date getUpdatedAt();

    boolean isFrozen();

    boolean isInvited();

    boolean isSharingData();

    boolean isRemoved();
}
