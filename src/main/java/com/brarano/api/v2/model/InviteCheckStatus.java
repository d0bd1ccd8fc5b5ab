/*
 * Holds the server's verdict on one invitee email as four flags, and reduces them to a single
 * CheckedInviteeStatus in getStatus.
 */
package com.brarano.api.v2.model;

import com.brarano.api.communication.ServerObject;

public class InviteCheckStatus {

    private static final String TAG = InviteCheckStatus.class.getSimpleName();

    public enum CheckedInviteeStatus {
        Unknown,
        InvalidEmail,
        AlreadyMember,
        OverGroupLimit,
        possibleiOSOnlyUser,
        Ok;
    }

    /**
     * Defaults describe a valid, non-duplicate, non-iOS email within the limit; the constructors
     * overwrite only some of them.
     */
    protected boolean mValidEmail       = true;
    protected boolean mDuplicateEmail   = false;
    protected boolean mPossibleiOSUser  = false;
    protected boolean mExceedsLimit     = false;

    public InviteCheckStatus() { }

    public InviteCheckStatus(boolean validEmail) {

        this();

        mValidEmail = false;
    }

    /**
     * "valid" and "ios" are always read. "duplicate" and "exceedsLimit" are read only when the
     * server object has a "duplicate" field; otherwise both keep their false defaults.
     */
    public InviteCheckStatus(ServerObject statusObject) {

        this();

        mValidEmail     = statusObject.getBoolean("valid");
        mPossibleiOSUser= statusObject.getBoolean("ios");

        if (statusObject.hasField("duplicate")) {
            mDuplicateEmail = statusObject.getBoolean("duplicate");
            mExceedsLimit   = statusObject.getBoolean("exceedsLimit");
        }
    }

    public boolean isValidEmail() { return mValidEmail; }

    public boolean isDuplicateEmail() { return mDuplicateEmail; }

    public boolean isPossibleiOSUser() { return mPossibleiOSUser; }

    public boolean isExceedsLimit() { return mExceedsLimit; }

    /**
     * Checks the flags in priority order: an invalid email wins over exceeding the limit, which
     * wins over the iOS flag. For example, valid=false with exceedsLimit=true gives InvalidEmail.
     * The duplicate flag is not consulted here.
     */
    public CheckedInviteeStatus getStatus() {

        CheckedInviteeStatus status;

        if (!mValidEmail)
            status =  CheckedInviteeStatus.InvalidEmail;
        else if (mExceedsLimit)
            status =  CheckedInviteeStatus.OverGroupLimit;
        else if (mPossibleiOSUser)
            status = CheckedInviteeStatus.possibleiOSOnlyUser;
        else
            status =  CheckedInviteeStatus.Ok;

        return status;
    }

}
