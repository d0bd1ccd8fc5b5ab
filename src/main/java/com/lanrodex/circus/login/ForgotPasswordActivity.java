package com.lanrodex.circus.login;

import com.lanrodex.circus.profile.SettingsOnWebActivity;

/**
 * Activity for resetting a forgotten password.
 */
public class ForgotPasswordActivity extends SettingsOnWebActivity {
    /**
     * All behaviour comes from SettingsOnWebActivity; the tag only labels this subclass.
     */
    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
}
