/*
 * Declares the backend account operations (login, sign-up, logout, invitations, password change,
 * email verification, freezing, unlocking and removal) and the status values they return. Login
 * and sign-up answer with a LoginStatus, and invitation calls with an InviteeStatus that separates
 * authorization, group-limit, request, client and server failures. A LoginStatus is compared by
 * its integer type code alone, so a subclass that carries extra details still equals the plain
 * constant with the same code. Callers reach the backend through the shared INSTANCE.
 */
package com.lanrodex.circus.models;

import android.content.Context;

import com.lanrodex.circus.models.impl.CircusServiceImpl;

/**
 * All circus backend operations: login, sign up, and invite
 *
 */
public interface CircusService {
    public enum InviteeStatus {
        Success,
        ResendSuccess,
        Unauthorized,
        AlreadyInvitedToAnotherGroup,
        OverGroupLimit,
        GenericBadRequest,
        NotAllowedToInvite,
        ClientError,
        ServerError,
    }

    /**
     * Type codes fall in three ranges: 1 to 5 for login and sign-up outcomes, 100 to 104 for
     * general, server, password, network and frozen-account errors, and 200 to 204 for missing or
     * invalid input. The constructor is private, so new statuses can only be created inside
     * CircusService, as its two subclasses do.
     */
    public class LoginStatus {
        protected int mType;

        private LoginStatus(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }

        /**
         * Only the type code is compared, so a ServerErrorLoginStatus with any message equals
         * SERVER_ERROR. Checks against a constant must therefore use equals, not ==, because the
         * subclasses are separate instances.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LoginStatus)) {
                return false;
            }

            return ((LoginStatus) obj).getType() == getType();
        }

        public static final LoginStatus LOGGED_IN = new LoginStatus(1);
        /**
         * Its code, 2, is reused by InvitedLoginStatus. Being protected, it is visible only within
         * this package and to subclasses.
         */
        protected static final LoginStatus INVITED = new LoginStatus(2);
        public static final LoginStatus VERIFYING_EMAIL = new LoginStatus(3);
        public static final LoginStatus NEW_USER = new LoginStatus(4);
        public static final LoginStatus SIGNED_UP = new LoginStatus(5);

        public static final LoginStatus GENERAL_ERROR = new LoginStatus(100);
        /**
         * Its code, 101, is reused by ServerErrorLoginStatus. Like INVITED, it is visible only
         * within this package and to subclasses.
         */
        protected static final LoginStatus SERVER_ERROR = new LoginStatus(101);
        public static final LoginStatus INCORRECT_PASSWORD = new LoginStatus(102);
        public static final LoginStatus ERROR_NO_NETWORK = new LoginStatus(103);
        public static final LoginStatus FROZEN_ACCOUNT = new LoginStatus(104);

        public static final LoginStatus ERROR_NO_EMAIL = new LoginStatus(200);
        public static final LoginStatus ERROR_NO_PASSWORD = new LoginStatus(201);
        public static final LoginStatus ERROR_INVALID_EMAIL = new LoginStatus(202);
        public static final LoginStatus ERROR_INVALID_PASSWORD = new LoginStatus(203);
        public static final LoginStatus ERROR_NO_NICKNAME = new LoginStatus(204);
    }

    /**
     * Adds the server's error text while keeping SERVER_ERROR's code of 101, so equals treats it
     * as SERVER_ERROR.
     */
    public class ServerErrorLoginStatus extends LoginStatus {
        protected String mServerError;

        public ServerErrorLoginStatus(String error) {
            super(SERVER_ERROR.getType());
            mServerError = error;
        }

        public String getServerError() {
            return mServerError;
        }
    }

    /**
     * Adds the inviter's email and nickname and the user's own nickname while keeping INVITED's
     * code of 2.
     */
    public class InvitedLoginStatus extends LoginStatus {
        protected String mInviterEmail;
        protected String mInviterNickname;
        protected String mMyNickname;

        public InvitedLoginStatus(String inviterEmail, String inviterNickname, String myNickname) {
            super(INVITED.getType());
            mInviterEmail = inviterEmail;
            mInviterNickname = inviterNickname;
            mMyNickname = myNickname;
        }

        @SuppressWarnings("unused")
        public String getInviterNickname() {
            return mInviterNickname;
        }

        @SuppressWarnings("unused")
        public String getInviterEmail() {
            return mInviterEmail;
        }

        @SuppressWarnings("unused")
        public String getMyNickname() { return mMyNickname; }
    }

    /**
     * Interface fields are implicitly static and final, so this one CircusServiceImpl is built
     * when CircusService is initialized and is shared by every caller.
     */
    static final CircusService INSTANCE = new CircusServiceImpl();

    /**
     * Login to Circus given an email and password
     * @return LoginStatus
     */
    LoginStatus login(Context context, String email, String password);

    public LoginStatus signUp(Context context, String email, String password, String nickname, boolean shouldShareLocation);
    public boolean logout(Context context);

    void removeLocalLoggedInState(Context context, String email);

    CircusUser getCurrentUser(Context context);

    CircusUser getUserFromId(Context context, String userId);

    InviteeStatus addInvitee(Context context, Invitee invitee);

    InviteeStatus resendInvitation(Context context, String email, String name);

    boolean cancelInvitation(Context context, String email);

    boolean isEmailVerified(Context context);

    boolean changePassword(Context context, String oldPass, String newPass);

    boolean freezeAccount(Context context, String userId);

    boolean unlockAccount(Context context, String userId);

    boolean removeAccount(Context context, String userId);
}
