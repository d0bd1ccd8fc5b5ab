package com.brarano.cabin.accounts;

import android.app.Activity;

/**
 * Interface to handle login task events for the login screen.
 * 
 */
public interface LoginEventListener {

    /**
     * Called with true when a login attempt starts and false when it finishes without logging in.
     */
    public void showLoginProgress(boolean show);

    /** The server does not know the email. */
    public void showInvalidEmail();

    /** The password does not match the email. */
    public void showIncorrectPasssword();

    /**
     * Empties the password field of the login form.
     */
    public void clearPassword();

    /**
     * Called when the task ends, whether it finished or was cancelled, so another attempt can
     * start.
     */
    public void clearLoginTask();

    /**
     * A null result makes the task skip its request and all screen updates.
     */
    public Activity getActivity();

}
