/*
 * Shared API vocabulary: the HTTP verbs an action may use, JSON field names common to server
 * objects, sentinel values, and a set of login outcomes that pair a numeric code with a text
 * literal.
 */
package com.brarano.api;

public interface BaseRoutes {
    enum Action {
        POST, PUT, GET, DELETE
    }

    /**
     * Keys that ServerObject reads for the id and the two timestamps.
     */
    interface BaseParameters {
        String ID = "_id";
        String CREATED_AT = "createdAt";
        String UPDATED_AT = "updatedAt";
    }

    static final long UNINITIALIZED_TIME = -1;

    static final String HEADER_SET_COOKIE = "Set-Cookie";

    static final Double NO_LOCATION_VALUE = Double.MAX_VALUE;
    /**
     * ServerObject.getBoolean compares a field's string form with VALUE_TRUE.
     */
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";

    // Login status messages
    static class LoginStatus {
        /**
         * Codes fall into the ranges 1 to 5, 100 to 106 and 200 to 204, the last holding the
         * Validation literals; the literal is what toString returns.
         */
        public static final LoginStatus LOGGED_IN = new LoginStatus(1, "LoggedIn");
        @Deprecated
        public static final LoginStatus INVITED = new LoginStatus(2, "Invited-v1");
        @Deprecated
        public static final LoginStatus VERIFYING_EMAIL = new LoginStatus(3, "VerifyingEmail");
        public static final LoginStatus NEW_USER = new LoginStatus(4, "UnknownUser");
        public static final LoginStatus SIGNED_UP = new LoginStatus(5, "CompletedSignedUp");
        public static final LoginStatus GENERAL_ERROR = new LoginStatus(100, "Error:General");
        public static final LoginStatus SERVER_ERROR = new LoginStatus(101, "Error:Server");
        public static final LoginStatus INCORRECT_PASSWORD = new LoginStatus(102, "Error:IncorrectPassword");
        public static final LoginStatus ERROR_NO_NETWORK = new LoginStatus(103, "Error:NoNetwork");
        @Deprecated
        public static final LoginStatus FROZEN_ACCOUNT = new LoginStatus(104, "Frozen-v1");
        public static final LoginStatus REQUIRE_UPGRADE = new LoginStatus(105, "UpgradeRequired");
        public static final LoginStatus USER_EXISTS = new LoginStatus(106, "UserExists");
        public static final LoginStatus ERROR_NO_EMAIL = new LoginStatus(200, "Validation:NoEmailProvided");
        public static final LoginStatus ERROR_NO_PASSWORD = new LoginStatus(201, "Validation:NoPasswordProvided");
        public static final LoginStatus ERROR_INVALID_EMAIL = new LoginStatus(202, "Validation:InvalidEmail");
        public static final LoginStatus ERROR_INVALID_PASSWORD_FORMAT = new LoginStatus(203, "Validation:InvalidPasswordFormat");
        public static final LoginStatus ERROR_NO_NICKNAME = new LoginStatus(204, "Validation:NoNicknameProvided");

        protected int mType;
        protected String mLiteral;

        public LoginStatus(int type, String literal) {
            mType = type;
            mLiteral = literal;
        }

        public int getType() {
            return mType;
        }

        /**
         * Equality looks only at the numeric code, so two instances with the same code but
         * different literals are equal, and a ServerErrorLoginStatus with any message equals
         * SERVER_ERROR.
         */
        public boolean equals(Object o) {
            if (!(o instanceof LoginStatus)) {
                return false;
            }
            return ((LoginStatus) o).getType() == getType();
        }

        public String toString() {
            return mLiteral;
        }
    }

    // Login status messages
    static class ServerErrorLoginStatus extends LoginStatus {
        protected String mServerError;

        public ServerErrorLoginStatus(String serverError) {
            // Reuses SERVER_ERROR's code 101, so it compares equal to that constant while carrying
            // the server's text; the message "timeout" gives the literal "ErrorServer:timeout".
            super(LoginStatus.SERVER_ERROR.getType(), "ErrorServer:" + serverError);
            mServerError = serverError;
        }

        public String getServerError() {
            return mServerError;
        }
    }
}
