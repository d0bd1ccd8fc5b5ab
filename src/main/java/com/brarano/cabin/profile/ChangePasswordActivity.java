/*
 * Lets a signed-in user change the account password or ask for a reset email.
 * attemptPasswordChange checks the three fields in a fixed order and then starts a
 * ChangePasswordTask, which sends the v2 change-password route off the UI thread.
 * onForgotPasswordClick asks for confirmation in a dialog and then starts a ForgotPasswordTask,
 * which posts the user's email and logs out on HTTP 200. Both tasks hold the activity only through
 * a weak reference and use showProgress to swap the form for a status view before and after their
 * work. mFlurryParameters gathers a flag per tracked button, and onStop sends them as one Flurry
 * event.
 */
package com.brarano.cabin.profile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.accounts.PasswordHelper;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.communication.CircusRequestFacade;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v2.BaseCabinV2Routes;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.routes.CabinUsersChangePassword;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.utils.NetworkUtils;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ChangePasswordActivity extends CabinFragmentActivity {

	public static final String TAG = ChangePasswordActivity.class.getSimpleName();
	
	/**
	 * Non-null only while a password change is running. attemptPasswordChange returns early while
	 * it is set, and ChangePasswordTask clears it in onPostExecute or onCancelled so the user can
	 * try again.
	 */
	private ChangePasswordTask mAuthTask = null;
	
	private EditText mOldPasswordView;
    private EditText mNewPasswordView;
    private EditText mConfirmPasswordView;
    /**
     * The form and the status view are toggled as a pair by showProgress: one is shown while the
     * other is hidden.
     */
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    /**
     * Tapping this holder toggles mPasswordShown, which changes the input type of all three
     * password fields together.
     */
    private View mShowPasswordCheckbox;
    protected boolean mPasswordShown;
    
    /**
     * Each tracked action stores the value "true" under its own key. Repeated presses overwrite
     * the same key, so the logged event shows whether each action happened, not how often.
     */
    protected Map<String, String> mFlurryParameters = new HashMap<String, String>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(android.R.color.white);
        
        setContentView(R.layout.activity_change_password);
        
        useDarkSimpleActionBar(getTitle().toString());

        // Set up the login form.
        mOldPasswordView = (EditText) findViewById(R.id.old_password);
        
        mNewPasswordView = (EditText) findViewById(R.id.new_password);
        mConfirmPasswordView = (EditText) findViewById(R.id.confirm_password);
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        
        mShowPasswordCheckbox = findViewById(R.id.change_password_show_password_holder);
        final ImageView showPasswordCheckbox = (ImageView) findViewById(R.id.change_passwords_checkmark);
        mShowPasswordCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// TYPE_CLASS_TEXT is combined with one variation. VISIBLE_PASSWORD shows the
				// characters and PASSWORD masks them.
				mPasswordShown = !mPasswordShown;
				int type = InputType.TYPE_CLASS_TEXT;
				if (mPasswordShown) {
					type |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
				} else {
					type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}
				//changing the input type loses the typeface, so we save it now
				Typeface tf = mOldPasswordView.getTypeface();
				// All three fields take the same type and the typeface saved from the old-password
				// field, so they stay consistent with each other.
				mOldPasswordView.setInputType(type);
				mOldPasswordView.setTypeface(tf);
				mNewPasswordView.setInputType(type);
				mNewPasswordView.setTypeface(tf);
				mConfirmPasswordView.setInputType(type);
				mConfirmPasswordView.setTypeface(tf);
				
				// Only the switch to visible is reported to analytics. Switching back just clears
				// the checkmark image.
				if (mPasswordShown) {
					showPasswordCheckbox.setImageResource(R.drawable.checkmark);
					mFlurryParameters.put("ShowPassword", "true");
					AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed", "show_password", null);
				} else {
					showPasswordCheckbox.setImageDrawable(null);
				}
			}
		});
        // The fields start masked, so the first tap makes them visible.
        mPasswordShown = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            // The change attempt starts here, and control then continues into the default branch,
            // so the returned value comes from the superclass.
            case (R.id.save_changes):
            	attemptPasswordChange();
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
	
    /**
     * Records the cancel flag and an analytics event, then closes the screen without any server
     * call.
     */
    public void onCancelClick(View v) {
    	mFlurryParameters.put("Cancel", "true");
	    AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "cancel_change_password", null);
		this.finish();
    }
    
	/**
	 * Does nothing when no user is signed in or the user has no email, because the reset request
	 * is keyed on that address.
	 */
	public void onForgotPasswordClick(View v) {
		final CircusUser user = CircusService.INSTANCE.getCurrentUser(this);
		if (user == null || TextUtils.isEmpty(user.getEmail())) {
			return;
		}
		
		// Connectivity is checked before the dialog is built, so an offline user gets a toast and
		// no dialog.
		if (!NetworkUtils.hasNetworkConnection(this)) {
			Toast.makeText(this, getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
		} else {
			final String email = user.getEmail();
			
			// The message is filled with the user's email. Only the positive button starts the
			// reset, and the negative button just records the cancel.
			new AlertDialog.Builder(this)
	        .setTitle(R.string.password_reset_title)
	        .setMessage(getString(R.string.password_reset_and_logout, email))
	        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mFlurryParameters.put("ForgotPasswordCancel", "true");
					AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "cancel_forgot_password", null);
				}
			})
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// The reset request runs on a background thread. On success, that task logs
		        	// the user out and finishes this activity.
		        	new ForgotPasswordTask(ChangePasswordActivity.this).execute(email);
		        	mFlurryParameters.put("ForgotPasswordConfirm", "true");
					AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "send_reset_email", null);
		        }
		    }).show();
			
			// This flag is recorded as soon as the dialog is shown, whichever button the user
			// picks later.
			mFlurryParameters.put("ForgotPassword", "true");
			AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "forgot_password_show", null);
		}
	}
	
	/**
	 * Errors from an earlier attempt are cleared first. The checks then run in an else-if chain,
	 * so only the first failing field shows an error. For example, an empty old password together
	 * with mismatched new fields flags only the old-password field.
	 */
	public void attemptPasswordChange() {
        // A change is already in flight. Taps from the menu item or its action view are ignored
        // until the task clears mAuthTask.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mOldPasswordView.setError(null);
        mNewPasswordView.setError(null);
        mConfirmPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String oldPassword = mOldPasswordView.getText().toString();
        
        String newPassword = mNewPasswordView.getText().toString();
        String confirmPassword = mConfirmPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Order of checks: each field is non-empty, new equals confirm, new differs from old, and
        // finally the PasswordHelper rules.
        if (TextUtils.isEmpty(oldPassword)) {
			mOldPasswordView.setError(getString(R.string.error_field_required));
	        focusView = mOldPasswordView;
	        cancel = true;
        } else if (TextUtils.isEmpty(newPassword)) {
            mNewPasswordView.setError(getString(R.string.error_field_required));
            focusView = mNewPasswordView;
            cancel = true;
        } else if (TextUtils.isEmpty(confirmPassword)) {
        	mConfirmPasswordView.setError(getString(R.string.error_field_required));
            focusView = mConfirmPasswordView;
            cancel = true;
        } else if (!newPassword.equals(confirmPassword)) {
            mConfirmPasswordView.setError(getString(R.string.error_password_mismatch));
            focusView = mConfirmPasswordView;
            cancel = true;
        } else if (newPassword.equals(oldPassword)) {
            mNewPasswordView.setError(getString(R.string.error_password_mismatch));
            focusView = mNewPasswordView;
            cancel = true;
        } else if (PasswordHelper.validatePassword(newPassword) != PasswordHelper.PasswordValidationResult.Valid) {
            mNewPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mNewPasswordView;
            cancel = true;
        }
		
        // Connectivity is checked after validation but takes priority. When offline, the toast
        // appears and any field error stays set, but focus does not move and no task starts.
        if (!NetworkUtils.hasNetworkConnection(this)) {
			Toast.makeText(this, getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
		} else if (cancel) {
            // There was an error; don't attempt password change and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
        	//hide the keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			// Hides the soft keyboard using the content view's window token before the progress
			// view replaces the form.
			imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
			
			mFlurryParameters.put("ChangePassword", "true");
			AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "change_password", null);
			// The task is stored before execute, so the early-return guard holds for the whole
			// request.
			mAuthTask = new ChangePasswordTask(this);
            mAuthTask.execute(oldPassword, newPassword);
        }
    }
	
	/**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Each view is made visible before its alpha animation starts, so the fade can be
            // seen. The end listener then sets the final visibility; GONE frees the layout space
            // of the faded-out view.
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Runs on every stop. The map is never cleared, so a later stop logs the earlier flags
    	// again along with any new ones.
    	FlurryAgent.logEvent("ChangePasswordDetails", mFlurryParameters);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        
        // The save item displays a custom TextView action view. Its own click listener starts the
        // change, and its label is set from a string resource.
        MenuItem item = menu.findItem(R.id.save_changes);
        TextView itemView = (TextView) item.getActionView();
        itemView.setText(R.string.action_change_password);
        itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptPasswordChange();
			}
		});
        return true;
    }
	
	/**
     * Changes the user's password in the background.
     */
    public static class ChangePasswordTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Weak, so the task does not keep a finished activity alive. Every callback checks for
		 * null and skips its UI work if the activity is gone.
		 */
		WeakReference<ChangePasswordActivity> mRef;
    	
		public ChangePasswordTask(ChangePasswordActivity context) {
			mRef = new WeakReference<ChangePasswordActivity>(context);
		}
		
    	@Override
        protected void onPreExecute() {        
            ChangePasswordActivity context = mRef.get();
            if (context != null) {
	            //display a progress indicator
	            context.mLoginStatusMessageView.setText(R.string.updating_password);
	            context.showProgress(true);
            }
        }
    	
        @Override
        protected Boolean doInBackground(String... params) {
        	boolean result = false;
        	// Params are read as (old, new), the order attemptPasswordChange passes them in.
        	String oldPassword = params[0];
        	String newPassword = params[1];

        	// Empty input, or an activity that is already gone, returns false without sending any
        	// request.
        	if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
        		return false;
        	}
        	Context context = mRef.get();
        	if (context == null) {
        		return false;
        	}
        	
        	CabinUsersChangePassword route = new CabinUsersChangePassword(context, oldPassword, newPassword);
            // A null response or a null result counts as failure and leaves result false.
            BasicApiResponse<Boolean> apiResult = route.sendRequest(CabinRequestFacade.getInstance());
            if (apiResult != null && apiResult.getResult() != null) {
            	result = apiResult.getResult();
            }
        	
        	return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	ChangePasswordActivity context = mRef.get();
        	if (context != null) {
	            context.mAuthTask = null;
	            context.showProgress(false);
	
	            // On success a dialog fragment confirms the change and the activity stays open. On
	            // failure a toast appears and the form is shown again.
	            if (success) {
	            	ChangePasswordSuccessfulDialogFragment.newInstance().show(context.getSupportFragmentManager(), "dialog");
	            } else {
	                Toast.makeText(context, context.getString(R.string.password_update_failed), Toast.LENGTH_LONG).show();
	            }
        	}
        }

        @Override
        protected void onCancelled() {
        	ChangePasswordActivity context = mRef.get();
        	if (context != null) {
        		context.mAuthTask = null;
	            context.showProgress(false);
        	}
        }
    }
    
    private static class ForgotPasswordTask extends AsyncTask<String, Void, Boolean> {
    	
    	/**
    	 * Weak reference to the activity. Each callback skips its UI work when the reference has
    	 * been cleared.
    	 */
    	private WeakReference<ChangePasswordActivity> mRef;
    	
    	public ForgotPasswordTask(ChangePasswordActivity activity) {
    		mRef = new WeakReference<ChangePasswordActivity>(activity);
    	}
    	
        @Override
        protected void onPreExecute() {
            ChangePasswordActivity activity = mRef.get();
            if (activity != null) {
	            //display a progress indicator
		    	activity.mLoginStatusMessageView.setText(R.string.resetting_password);
		        activity.showProgress(true);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
        	
        	// Only params[0], the email passed from the dialog, is used.
        	String email = params[0];
        	
        	if (TextUtils.isEmpty(email)) {
        		return false;
        	}
        	
        	Context context = mRef.get();
        	if (context == null) {
        		return false;
        	}
        	
        	boolean result = false;
        	
            Hashtable<String, String> values = new Hashtable<String, String>();
        	values.put("email", email);
    		// Posts the email as a form value to the web reset route through the v1 request
    		// facade. This is a synchronous call made on the background thread.
    		ServerResponse resopnse = CircusRequestFacade.getInstance().postSync(context, BaseCabinV2Routes.getWebUrl("https://www.service-host.example/web/reset/"), values);
        	
        	// Only HTTP 200 counts as success, and it also logs the user out locally. Every other
        	// code is logged and reported as failure.
        	switch (resopnse.getResponseCode()) {
            	case HttpURLConnection.HTTP_OK:
            		CircusService.INSTANCE.logout(context);
            		result = true;
            		break;
        		default:
        			Log.d(TAG, "Unexpected response received while resetting password: " + resopnse.getResponseCode());
        			result = false;
        			break;
        	}
       	
        	return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            ChangePasswordActivity activity = mRef.get();
            if (activity != null) {
	            activity.mAuthTask = null;
	            activity.showProgress(false);
	            // On success the screen closes, after the logout done in doInBackground. On
	            // failure a toast appears and the form is shown again.
	            if (success) {
	                activity.finish();
	            } else {
	                Toast.makeText(activity, activity.getString(R.string.forgot_password_failed), Toast.LENGTH_LONG).show();
	            }
            }
        }

        @Override
        protected void onCancelled() {
            ChangePasswordActivity activity = mRef.get();
            if (activity != null) {
	        	activity.mAuthTask = null;
	            activity.showProgress(false);
            }
        }
    }
}
