/*
 * A login status fixed to the SIGNED_UP type and name that also carries the list of pending
 * invites passed to it.
 */
package com.brarano.api.v2.model.impl;

import com.brarano.api.BaseRoutes;

import java.util.ArrayList;

public class SignedUpLoginStatus extends BaseRoutes.LoginStatus {

    // Constants
    private static final String TAG = SignedUpLoginStatus.class.getSimpleName();

    // Instance variables
    protected ArrayList<PendingInviteDetails> mPendingInvites;

    public SignedUpLoginStatus(ArrayList<PendingInviteDetails> pendingInvites) {
        super(BaseRoutes.LoginStatus.SIGNED_UP.getType(),
                BaseRoutes.LoginStatus.SIGNED_UP.toString());
        // The list is kept as given, so the same object, including null, is returned by
        // getPendingInvites.
        this.mPendingInvites = pendingInvites;
    }

    public ArrayList<PendingInviteDetails> getPendingInvites() {
        return this.mPendingInvites;
    }
}
