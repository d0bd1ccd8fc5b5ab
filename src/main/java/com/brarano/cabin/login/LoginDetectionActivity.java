package com.brarano.cabin.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brarano.cabin.SelectGroupActivity;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.PreferenceUtils;

/**
 * On app start, this activity is shown first.
 * Here, we check if we have logged before and will
 * send user to either the login screen, or
 * the screen to select an active group.
 * This is more-or-less equivalent to a splash screen.
 */
public class LoginDetectionActivity extends Activity {
  private static final String TAG = LoginDetectionActivity.class.getSimpleName();
  
  /** {@inheritDoc} */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if (!CurrentUserHelper.hasLoggedIn(this)) {
      Intent splashIntent = StartActivity.getLoginIntent(this);
        // Drop the login flag if no prior attempts to log in have been made
        if (!PreferenceUtils.getMultiProcessAwarePreferences(this, "PersistentPreferences").contains("LastEmailLogin")) {
          // Without a remembered email the login screen opens with no "login_flag" extra, so only
          // a device that has logged in before sees the flagged variant.
          splashIntent.removeExtra("login_flag");
        }
      
      startActivity(splashIntent);
    } else {
      startActivity(new Intent(this, SelectGroupActivity.class));
    }
    // Finishing removes this routing screen from the back stack, so pressing back from the next
    // screen never returns here.
    finish();
  }
}
