package com.brarano.api.v2.model;

import android.os.Parcelable;

import com.brarano.api.v1.model.LocationBasedContent;

/**
 * A user's membership in one group, which can be passed between components as a Parcelable under
 * EXTRA_USER_GROUP_DATA.
 */
public interface UserGroupData extends BaseCabinModel, Parcelable {

    /**
     * Intent extra key for passing one of these objects.
     */
    public static final String EXTRA_USER_GROUP_DATA    = "ExtraUserGroupData";

    /**
     * Gets the group id to which this user data relates.
     * @return Returns the id of the relevant group.
     */
    public String getGroupId();

    /**
     * Gets the id of the user from which this user data is sourced.
     * @return Returns the user id that relates to this data.
     */
    public String getUserId();

    /**
     * Gets the invited status of the user relative to this group.
     * @return Returns true if this user is invited.
     */
    public boolean isInvited();

    /**
     * Gets the status of the admin role for the user relative to this group.
     * @return Returns true if this user is an admin.
     */
    public boolean isAdmin();

    /**
     * Gets the frozen status of the user relative to this group.
     * @return Returns true if this user is frozen in this group, else false.
     */
    public boolean isFrozen();

    /**
     * Gets the open reminders for this user.
     * @return Returns the number of open reminders for this user.
     */
    public int getOpenReminders();

    /**
     * Gets the completed reminders for this user.
     * @return Returns the number of completed reminders for this user.
     */
    public int getCompletedReminders();

    /**
     * Gets the status of the reminder sharing option for this user.
     * @return Returns true if the user is sharing reminders with this group, else false.
     */
    public boolean isSharingReminders();

    /**
     * Gets the status of the location sharing option for this user.
     * @return Returns true if the user is sharing location with this group, else false.
     */
    public boolean isSharingLocation();

    /**
     * Gets the last force location timestamp for this group and user.
     * @return Returns the last timestamp.
     */
    public long getLastForceLocationTimestamp();

    /**
     * Gets the additional metadata for this user group relation.
     * @return Returns any additional metadata for this user group data.
     */
    public LocationBasedContent.AdditionalMetadata getAdditionalMetadata();

}
