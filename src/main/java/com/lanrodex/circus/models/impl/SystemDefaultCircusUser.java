/*
 * Implements CircusUser with fixed values that no caller can change. Each setter discards its
 * argument, and each getter returns a constant string, null, false or the epoch.
 */
package com.lanrodex.circus.models.impl;

import android.net.Uri;

import com.lanrodex.circus.models.CircusUser;

import java.util.Date;

public class SystemDefaultCircusUser implements CircusUser {

    private final static String TAG = SystemDefaultCircusUser.class.getSimpleName();

    @Override
    public String getEmail() {
        return "team@app.example";
    }

    @Override
    public void setEmail(String newEmail) {
        // Ignore
    }

    @Override
    public String getNickname() {
        return "Cabin";
    }

    @Override
    public void setNickname(String newNickname) {
        // Ignore
    }

    /**
     * The role, the group name and the photo URI are all returned as null, so callers must handle
     * a user without these values.
     */
    @Override
    public Role getRole() {
        return null;
    }

    @Override
    public void setRole(Role newRole) {

    }

    @Override
    @Deprecated
    public String getGroupName() {
        return null;
    }

    @Override
    @Deprecated
    public void setGroupName(String newGroupName) {

    }

    @Override
    public String getId() {
        return "team24life";
    }

    @Override
    public void setProfilePhotoUri(Uri newProfilePhotoUri) {
        // Ignore
    }

    @Override
    public Uri getProfilePhotoUri() {
        return null;
    }

    /**
     * A new Date at time 0 is built on each call, so a caller that changes the returned object
     * does not affect later calls.
     */
    @Override
    public Date getUpdatedAt() {
        return new Date(0);
    }

    @Override
    public Date getCreatedAt() {
        return new Date(0);
    }

    @Override
    public boolean isInvited() {
        return false;
    }

    @Override
    public boolean isRemoved() {
        return false;
    }

    @Override
    public boolean isFrozen() {
        return false;
    }

    @Override
    public boolean isSharingData() {
        return false;
    }
}
