package com.brarano.cabin.accounts;

import android.app.Activity;

/**
 * Interface to handle signup task events for the onboarding activity.
 * 
 */
public interface SignupEventListener {

    /**
     * Called with true when a signup attempt starts and false when it finishes.
     */
    public void showSignupProgress(boolean shown);

    public void handleInvalidEmail();

    public void handleInvalidPassword();

    public void handleInvalidNickname();
    
    public void handleInvalidLastname();

    public void clearSignupTask();

    public Activity getActivity();

}
