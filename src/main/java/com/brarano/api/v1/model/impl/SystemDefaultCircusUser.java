/*
 * A CircusUser whose every answer is fixed: a constant email, nickname and id, no profile photo or
 * avatars, and creation and update times at the epoch. All status flags are false and both
 * reminder counts are 0.
 */
package com.brarano.api.v1.model.impl;

import android.net.Uri;

import com.brarano.api.model.Client;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.MyAvatarsMetadata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A simple "no-op" CircusUser used to make it easier to represent the system
 * default user.
 */
public class SystemDefaultCircusUser implements CircusUser {
    private static final String TAG             = SystemDefaultCircusUser.class.getSimpleName();

    public SystemDefaultCircusUser() {
        // Do nothing
    }

    @Override
    public String getEmail() {
        return "team@app.example";
    }

    @Override
    public String getNickname() {
        return "Cabin";
    }

    @Override
    public String getId() {
        return "team24life";
    }

    @Override
    public Uri getProfilePhotoUri() {
        return null;
    }

    @Override
    public Date getUpdatedAt() {
        // new Date(0) is the Unix epoch. A fresh Date is built on each call, so a caller that
        // modifies the returned object does not affect later results.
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

    @Override
    public boolean isSharingReminders() {
        return false;
    }

    @Override
    public MyAvatarsMetadata getAvatars() {
        // Callers of getAvatars and getProfilePhotoUri must handle null for this user.
        return null;
    }

    @Override
    public boolean isWebOnlyUser() {
        return false;
    }

    @Override
    public List<Client> getClients() {
        // Returns a new empty list on each call rather than null, whereas getClientsAsJsonString
        // returns null.
        return new ArrayList<Client>();
    }

    @Override
    public String getClientsAsJsonString() {
        return null;
    }

    @Override
    public int getOpenReminders() {
        return 0;
    }

    @Override
    public int getCompletedReminders() {
        return 0;
    }
}
