package com.brarano.api.v1.model.impl;

import android.net.Uri;

import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.MyAvatarsMetadata;

import java.util.Date;

/**
 * An implementation of user for use when updating profile information.
 *
 */
public class UpdatableCircusUser extends CircusUserImpl {

    private static final String TAG = UpdatableCircusUser.class.getSimpleName();

    /**
     * Creates an updatable user with the given ID.
     *
     * @param id the ID of the underlying CircusUser
     */
    public UpdatableCircusUser(String id) {
        // Builds on the user with this ID through CircusUserImpl; the setters below then change
        // fields in place.
        super(id);
    }

    /**
     * Creates an updatable user from the given user.
     *
     * @param template the CircusUser object to use as a template for this new object
     */
    public UpdatableCircusUser(CircusUser template) {
        // Starts from the template's values so that only the fields changed by the setters differ.
        super(template);
    }

    /**
     * Returns the CircusUser type, unlike most setters here, so a chain continuing after this call
     * loses access to the UpdatableCircusUser setters.
     */
    public CircusUser setAvatars(MyAvatarsMetadata avatars) {
        mAvatars = avatars;
        return this;
    }

    /**
     * Sets the last client that the user logged in with.
     *
     * @param lastClient the last client used
     * @return This object for method chaining
     */
    @Override
    public CircusUser setClients(String lastClient) {
        // Overridden only to make this setter part of the updatable user; the behaviour is the
        // parent's.
        return super.setClients(lastClient);
    }

    /**
     * Sets the number of reminders the User has completed.
     *
     * @param completedReminders the number of completed reminders
     * @return This object for method chaining
     */
    public UpdatableCircusUser setCompletedReminders(int completedReminders) {
        mCompletedReminders = completedReminders;
        return this;
    }

    /**
     * Sets the creation date of accessing user.
     *
     * @param createdDate New user creation date.
     * @return This object for method chaining
     */
    public UpdatableCircusUser setCreatedAt(Date createdDate) {
        // The Date is stored as given, so later changes by the caller to that Date object also
        // change this user.
        mCreatedDate = createdDate;
        return this;
    }

    /**
     * Sets, or updates, the email for a user.
     *
     * @param newEmail New email address.
     * @return This object for method chaining
     */
    public UpdatableCircusUser setEmail(String newEmail) {
        mEmail = newEmail;
        return this;
    }

    /**
     * Sets the frozen state of the user.
     *
     * @param isFrozenUser flag for frozen user
     * @return This object for method chaining
     */
    public UpdatableCircusUser setFrozenState(boolean isFrozenUser) {
        mIsFrozen = isFrozenUser;
        return this;
    }

    /**
     * Sets the invited state of the user.
     *
     * @param isInvitedUser flag for invited user
     * @return This object for method chaining
     */
    public UpdatableCircusUser setInvitedState(boolean isInvitedUser) {
        mIsInvited = isInvitedUser;
        return this;
    }

    /**
     * Sets, or updates, the nickname for a user.
     *
     * @param newNickname New nickname.
     * @return This object for method chaining
     */
    public UpdatableCircusUser setNickname(String newNickname) {
        mNickname = newNickname;
        return this;
    }

    /**
     * Sets the number of open (incomplete) reminders the User has.
     *
     * @param openReminders the number of open (incomplete) reminders
     * @return This object for method chaining
     */
    public UpdatableCircusUser setOpenReminders(int openReminders) {
        mOpenReminders = openReminders;
        return this;
    }

    /**
     * Sets, or updates, the profile photo URI for a user.
     *
     * @param profilePhotoUrl Uri for new profile photo.
     * @return This object for method chaining
     */
    public UpdatableCircusUser setProfilePhotoUri(Uri profilePhotoUrl) {
        mProfilePhotoUrl = profilePhotoUrl;
        return this;
    }

    /**
     * Sets the removed state of the user.
     *
     * @param isRemovedUser flag for removed user
     * @return This object for method chaining
     */
    public UpdatableCircusUser setRemovedState(boolean isRemovedUser) {
        mIsRemoved = isRemovedUser;
        return this;
    }

    /**
     * Sets the sharing of data flag.
     *
     * @param sharingData true if sharing of data is allowed.
     * @return This object for method chaining
     */
    public UpdatableCircusUser setSharingData(boolean sharingData) {
        // Despite its name, this setter sets mIsSharingLocation.
        mIsSharingLocation = sharingData;
        return this;
    }

    /**
     * Sets the reminder sharing flag.
     *
     * @param isSharingReminders true if reminder sharing is allowed.
     * @return This object for method chaining
     */
    public UpdatableCircusUser setSharingReminders(boolean isSharingReminders) {
        mIsSharingReminders = isSharingReminders;
        return this;
    }

    /**
     * Sets the update date of accessing user.
     *
     * @param updatedDate New update date.
     * @return This object for method chaining
     */
    public UpdatableCircusUser setUpdatedAt(Date updatedDate) {
        // As with setCreatedAt, the Date object is kept as given, not copied.
        mUpdatedDate = updatedDate;
        return this;
    }
}
