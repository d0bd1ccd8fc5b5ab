package com.lanrodex.circus.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanrodex.circus.CabinActivity;
import com.lanrodex.circus.base.LoginCheckHelper;

/**
 * Activity that's used to detect if login operation has already been done
 * and redirects to the main activity if already logged in.
 */
public class LoginDetectionActivity extends Activity {
    private final static String TAG = LoginDetectionActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the user is not logged in, this activity just stays open with no content of its own.
        if (LoginCheckHelper.isLoggedIn(this)) {
            startActivity(new Intent(this, CabinActivity.class));
            finish();
        }
    }
}
