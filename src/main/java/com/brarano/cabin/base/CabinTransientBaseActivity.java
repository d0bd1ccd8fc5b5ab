package com.brarano.cabin.base;

/**
 * Base for short-lived screens that pop up over whatever is shown (an alarm, a one-off action):
 * they keep no place in the history and don't ask for the expired-session dialog.
 */
public class CabinTransientBaseActivity extends CabinBaseActivity {

    public CabinTransientBaseActivity() {
        // Set in the constructor so the flag holds before any base lifecycle code reads it.
        mShouldListenToExpiredSessions = false;
    }
}
