package com.brarano.api.model;

import android.os.Parcelable;

/**
 * Defines an object that can be invited to a group.
 */
public interface Invitee extends Parcelable {

    /**
     * Key for passing an Invitee, which is Parcelable, between components.
     */
    public static final String ARGUMENT_INVITEE = "ArgumentInvitee";

    /**
     * Get the name to use for this invitee.
     */
    public String getName();

    /**
     * Get the email to use for the invite.
     */
    public String getEmail();

}
