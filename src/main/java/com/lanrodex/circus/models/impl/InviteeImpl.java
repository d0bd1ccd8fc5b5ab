/*
 * Holds an invitee's email and name exactly as passed to the constructor and returns them through
 * the Invitee interface, without validation.
 */
package com.lanrodex.circus.models.impl;

import com.lanrodex.circus.models.Invitee;

public class InviteeImpl implements Invitee {
	private static final String TAG = InviteeImpl.class.getSimpleName();

    protected String mEmail;
    protected String mName;

    public InviteeImpl(String email, String name) {
        mEmail = email;
        mName = name;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public String getName() {
        return mName;
    }
}
