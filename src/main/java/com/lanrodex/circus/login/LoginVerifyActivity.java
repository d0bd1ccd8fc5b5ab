/*
 * Lets a user confirm that their email has been verified and, if the service reports it as
 * verified, moves on to sign-up. onCreate copies the email and password extras from the launching
 * intent. Tapping the verified button hands them to a LoginVerifyTask, which shows a progress
 * dialog and asks CircusService on a background thread whether the email is verified. It then
 * dismisses the dialog and either starts SignUpActivity and finishes this screen, or shows a
 * toast. The task reaches the activity only through a weak reference, so each step checks that the
 * activity still exists.
 */
package com.lanrodex.circus.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.brarano.cabin.R;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.base.CabinBaseActivity;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;

import java.lang.ref.WeakReference;

@Deprecated
public class LoginVerifyActivity extends CabinBaseActivity {

    private static final String TAG = LoginVerifyActivity.class.getSimpleName();
    
    private String mEmail;
    private String mPassword;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_verify);
        
        final Bundle extras = getIntent().getExtras();
        
        // With no extras, both fields stay null and are passed to the task as null.
        if (extras != null) {
            mEmail = extras.getString(Constants.EXTRA_EMAIL);
            mPassword = extras.getString(Constants.EXTRA_PASSWORD);
        }
    }
    
    public void onVerifiedClick(View aCaller) {
        new LoginVerifyTask(this).execute(mEmail, mPassword);
    }
    
    public void onResendInvitationClick(View aCaller) {
    }

    /**
     * Static, so it holds no hidden reference to the activity; the activity is reached only
     * through mContextRef, which may be cleared while the check runs.
     */
    private static class LoginVerifyTask extends AsyncTask<String, Void, Boolean> {
        
        WeakReference<Activity> mContextRef;
        ProgressDialog mDialog;
        
        public LoginVerifyTask(Activity aContext) {
            mContextRef = new WeakReference<Activity>(aContext);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final Context context = mContextRef.get();
            
            if (context != null) {
                mDialog = ProgressDialog.show(context, "Verifying", null, true);
            }
        }
        
        @Override
        protected Boolean doInBackground(String... args) {
            
            CircusUser user = null;
            final Context context = mContextRef.get();
            
            if (context != null) {
                user = CircusService.INSTANCE.getCurrentUser(context);
            }
            Boolean verified = CircusService.INSTANCE.isEmailVerified(context);
            Log.v(TAG, "verified = " + verified);
            return verified ? true : false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            // mDialog stays null when the activity was already gone in onPreExecute.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            
            final Activity activity = mContextRef.get();
            
            if (activity != null) {
                if (result) {
                    final Intent intent = new Intent(activity, SignUpActivity.class);
                    activity.startActivity(intent);
                    // Finishing removes this screen, so Back from sign-up does not return to it.
                    activity.finish();
                }
                else {
                    Toast.makeText(activity, "You Lie!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
