package com.brarano.cabin.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.communication.CircusRequestFacade;
import com.brarano.api.v2.BaseCabinV2Routes;
import com.brarano.cabin.R;
import com.brarano.cabin.accounts.LoginEventListener;
import com.brarano.cabin.accounts.LoginTask;
import com.brarano.cabin.base.CabinDialogFragment;
import com.brarano.cabin.gcm.UpdateGCMService;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.CircusAnimationUtils;
import com.brarano.cabin.utils.DeviceAccountUtils;
import com.brarano.cabin.views.CheckableImageView;
import com.brarano.utils.NetworkUtils;
import com.brarano.utils.PreferenceUtils;
import com.flurry.android.FlurryAgent;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * A login screen that offers login via email/password.
 */
public class LoginFragment extends CabinDialogFragment
    implements DeviceAccountUtils.RetrieveAccountsTask.OnAccountsRetrievedListener, LoginEventListener {

  private static final String TAG = LoginFragment.class.getSimpleName();
  
  protected static final String ARGUMENT_POST_LOGIN_INTENT = "PostLoginIntent";
  protected static final String BUNDLE_EMAIL = "Email";
  protected static final String BUNDLE_PASSWORD = "Password";
  protected static final String BUNDLE_EMAIL_ACCOUNTS = "EmailAccounts";

  /** Helps persisting email and password information across screens */
  protected String mEmail;
  protected String mPassword;
  protected String[] mEmailAccounts;
  
  /** Used to keep track of the login details */
  protected Map<String, String> mFlurryLoginDetails = new HashMap<String, String>();

  /** Keep track of the login task to avoid starting it twice. */
  private LoginTask mAuthTask = null;
  
  /** The progress dialog of a running password reset, dismissed when the fragment is destroyed. */
  private ProgressDialog mResetProgressDialog;
  
  // UI references.
  private AutoCompleteTextView mEmailView;
  private EditText mPasswordView;
  private View mLoginFormView;
  private View mLoginStatusView;
  private TextView mLoginStatusMessageView;
  protected View mForgotPasswordHelp;
  private View mLoginButton;
  
  public static LoginFragment newInstance(Intent postLoginIntent) {
    LoginFragment fragment = new LoginFragment();
    
    Bundle arguments = new Bundle();
    // Arguments are always set, even when empty, so getArguments() is non-null for instances built
    // here; the intent is stored only when given.
    fragment.setArguments(arguments);
    if (postLoginIntent != null) {
      arguments.putParcelable(ARGUMENT_POST_LOGIN_INTENT, postLoginIntent);
    }
    
    return fragment;
  }

  /**
   * Unique instance of the dialog (as opposed to fullscreen activity).
   * Hides the keyboard upon close.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = new Dialog(getActivity(), getTheme()) {
        @Override
        public void cancel() {
          // Cancel can fire after the fragment is detached or before its view exists; both are
          // checked before the keyboard is hidden by the view's window token.
          if (LoginFragment.this.getActivity() != null && LoginFragment.this.getView() != null) {
            InputMethodManager imm = (InputMethodManager) LoginFragment.this.getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(LoginFragment.this.getView().getWindowToken(), 0);
          }

          super.cancel();
        }
      };
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      return dialog;
  }
  
  /** {@inheritDoc} */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Set up the login form.
    View view = inflater.inflate(R.layout.fragment_login, container, false);
    mEmailView = (AutoCompleteTextView) view.findViewById(R.id.email);

    mPasswordView = (EditText) view.findViewById(R.id.password);

    mLoginFormView = view.findViewById(R.id.login_form);
    mLoginStatusView = view.findViewById(R.id.login_status);
    mLoginStatusMessageView = (TextView) view.findViewById(R.id.login_status_message);

    mLoginButton = view.findViewById(R.id.sign_in_button);
    
    mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter on the email field (IME_NULL) or the "next" action moves focus to the password
        // field and does not start a login.
        if (actionId == R.id.next || actionId == EditorInfo.IME_NULL) {
          mPasswordView.requestFocus();
          return true;
        }
        return false;
      }
    });

    mPasswordView
        .setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int id,
              KeyEvent keyEvent) {
            // Enter on the password field or the "login" action submits, the same path as the
            // sign-in button.
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
              attemptLogin();
              return true;
            }
            return false;
          }
        });

    
    mLoginButton.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public void onClick(View v) {
        attemptLogin();
      }
    });
    
    
    CheckableImageView showPassword = (CheckableImageView)view.findViewById(R.id.show_password);
    showPassword.setOnCheckedChangeListener(new CheckableImageView.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CheckableImageView imageView, boolean isChecked) {
        //Preserving the position of the cursor in the password field
        int position = mPasswordView.getSelectionEnd();
            
        // Workaround to preserve the typeface.
        int type = InputType.TYPE_CLASS_TEXT;
        
        if (isChecked) {
          type = type | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
          showPassword.setBackgroundResource(R.drawable.login_password_visible_toggle_background);
          showPassword.setImageResource(R.drawable.create_profile_show_pw_icon_pressed);         
        } else{  
          type = type | InputType.TYPE_TEXT_VARIATION_PASSWORD;
          showPassword.setBackgroundResource(R.drawable.login_password_toggle_background);
          showPassword.setImageResource(R.drawable.show_password_eye);
        }
        
        Typeface tf = mPasswordView.getTypeface();
        mPasswordView.setInputType(type);
        mPasswordView.setTypeface(tf);
        // getSelectionEnd() is -1 when there is no selection; setSelection is skipped then, since
        // a negative index would throw.
        if (position >= 0) {
          mPasswordView.setSelection(position);          
        }
        
        // Report usage to analytics
        if (isChecked) {
          AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "button_pressed", "show_password", null);
          mFlurryLoginDetails.put("Revealed_Password", "true");
        }
      }
    });
    
    mForgotPasswordHelp = view.findViewById(R.id.forgotPassword);
    mForgotPasswordHelp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onForgotPassword(v);
        
        // Report in Flurry and analytics.
        AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "button_pressed", "trouble_logging_in", null);
        mFlurryLoginDetails.put("TroubleLoggingIn", "true");
      }
    });
    
    
    return view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Make sure device is registered so we can hook into the push notification system.
    UpdateGCMService.ensureDeviceRegistered(getActivity());
    
    // Retrieve last email used to log in with from preferences
    mEmail = PreferenceUtils.getMultiProcessAwarePreferences(getActivity(), "PersistentPreferences")
        .getString("LastEmailLogin", null);


    // Restore email and password from last save state (if exists) to return where we were before.
    if (savedInstanceState != null) {
      // A saved state replaces the stored last email, even with null, so a rotation keeps what was
      // typed rather than the remembered value.
      mEmail = savedInstanceState.getString(BUNDLE_EMAIL);
      mPassword = savedInstanceState.getString(BUNDLE_PASSWORD);
      mEmailAccounts = savedInstanceState.getStringArray(BUNDLE_EMAIL_ACCOUNTS);

      // Saved accounts are applied at once so the dropdown works before the background account
      // lookup finishes.
      if (mEmailAccounts != null && mEmailAccounts.length > 0) {
        onAccountsRetrieved(mEmailAccounts);
      }
    }
    
    if (TextUtils.isEmpty(mEmail)) {
        // Try to prime email field with email address from main user's device account
        String preFillEmail = DeviceAccountUtils.getSingleEmail(getActivity());
        // The device account is only filled in when the field is still empty, so text restored by
        // the view system is not overwritten.
        if (!TextUtils.isEmpty(preFillEmail) && TextUtils.isEmpty(mEmailView.getText())) {
          mEmailView.setText(preFillEmail);
          mPasswordView.requestFocus();
        }
    } else {
      mEmailView.setText(mEmail);
      mPasswordView.requestFocus();
    }
    // A null mPassword clears the field.
    mPasswordView.setText(mPassword);

    // Retrieve all device email accounts to populate email field
    new DeviceAccountUtils.RetrieveAccountsTask(this).execute();
  }

  /** {@inheritDoc} */
  @Override
  public void onAccountsRetrieved(String[] emails) {
    // The account lookup is asynchronous and may finish after the fragment is detached; without an
    // activity the results are dropped.
    if (getActivity() != null) {
      // Update e-mail accounts and set adapter to the available accounts.
      mEmailAccounts = emails;
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
          android.R.layout.simple_list_item_1, mEmailAccounts);
      mEmailView.setAdapter(adapter);
      
      // Show accounts selection dropdown on touch on the drawable
      mEmailView.setOnTouchListener(new RightDrawableOnTouchListener(mEmailView) {
        @Override
        public boolean onDrawableTouch(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              mEmailView.showDropDown();
            }
            // Every touch inside the drawable area is consumed, so it never places the cursor or
            // opens the keyboard.
            return true;
        }
      });
      
      
      // Transition to open keyboard and focus on password field.
      mEmailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
          
          mPasswordView.requestFocus();
          // This call has no activity check; it relies on a dropdown click only being possible
          // while the fragment is attached.
          InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(mPasswordView, 0);
        }
      });
    }
  }

  /**
   * Attempts to sign in the account specified by the login form.
   * If there are form errors (invalid email, missing fields, etc.), the
   * errors are presented and no actual login attempt is made.
   */
  public void attemptLogin() {
    // A non-null task means a login is in progress; further taps do nothing until clearLoginTask()
    // releases it.
    if (mAuthTask == null) {
      // Close keyboard
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);

      // Reset errors.
      mEmailView.setError(null);
      mPasswordView.setError(null);

      // Store values at the time of the login attempt.
      mEmail = mEmailView.getText().toString();
      mPassword = mPasswordView.getText().toString();

      boolean cancel = false;
      View focusView = null;

      // Check for a valid password.
      if (TextUtils.isEmpty(mPassword)) {
        mPasswordView.setError(getString(R.string.error_password_required));
        focusView = mPasswordView;
        cancel = true;
      } else if (mPassword.length() < 4) {
        mPasswordView.setError(getString(R.string.error_invalid_password));
        focusView = mPasswordView;
        cancel = true;
      }

      // Check for a valid email address.
      if (TextUtils.isEmpty(mEmail)) {
        mEmailView.setError(getString(R.string.error_email_required));
        focusView = mEmailView;
        cancel = true;
      } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
        mEmailView.setError(getString(R.string.error_invalid_email));
        focusView = mEmailView;
        cancel = true;
      }

      if (cancel) {
        // There was an error; don't attempt login and focus the first
        // form field with an error.
        focusView.requestFocus();
      } else {
        // Check for network connection...
        if (!NetworkUtils.hasNetworkConnection(getActivity())) {
          Toast.makeText(getActivity(), getString(R.string.login_error_no_network),
              Toast.LENGTH_LONG).show();
          
        } else {
          // ... when connected, start the login task to authenticate the
          // user.
          mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
          showLoginProgress(true);
          mAuthTask = new LoginTask(this, mEmail, mPassword);
          // The post-login intent passed to newInstance is forwarded to the task so it can open
          // that screen after success.
          if (getArguments() != null && getArguments().containsKey(ARGUMENT_POST_LOGIN_INTENT)) {
            mAuthTask.setPostLoginIntent((Intent) getArguments().getParcelable(ARGUMENT_POST_LOGIN_INTENT));
          }
          // The initial location is only available when hosted by StartActivity; in any other host
          // it is null.
          mAuthTask.setInitialLocation(getActivity() instanceof StartActivity ? ((StartActivity)getActivity()).getInitialLocation() : null).execute();
          
          // Report in Flurry and analytics.
          AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "button_pressed", "attempt_login", null);
          mFlurryLoginDetails.put("StartLogin", "true");
        }
      }
    }
  }

  /**
   * Allows user to start a password reset request.
   * @param view The view interacted with.
   */
  public void onForgotPassword(View view) {
    // Reset errors.
    mEmailView.setError(null);
    mPasswordView.setError(null);

    // Store values at the time of the login attempt.
    mEmail = mEmailView.getText().toString();

    // Check for a valid email address.
    if (TextUtils.isEmpty(mEmail)) {
      mEmailView.setError(getString(R.string.error_email_required));
      mEmailView.requestFocus();
      
    } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
      mEmailView.setError(getString(R.string.error_invalid_email));
      mEmailView.requestFocus();
      
    } else {
      AlertDialog.Builder confirmResetDialogBuilder = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.password_reset_title)
        .setMessage(getString(R.string.password_reset, mEmailView.getText()))
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "button_pressed", "cancel_reset_email", null);
            FlurryAgent.logEvent("Login_CancelResetPassword");
          }
        })
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Send request to reset CABiN password
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "button_pressed", "send_reset_email", null);
            FlurryAgent.logEvent("Login_ResetPassword");
            
            new AsyncTask<Void, Void, Boolean>() {
              protected boolean mHasNetwork = true;
              protected ProgressDialog mProgressDialog;
              
              /** {@inheritDoc} */
              @Override
              protected Boolean doInBackground(Void... params) {
                // mHasNetwork is written on the background thread and read in onPostExecute, so it
                // separates a missing network from a failed request.
                mHasNetwork = NetworkUtils.hasNetworkConnection(getActivity());
                if (!mHasNetwork) {
                  return false;
                }
                    
                Hashtable<String, String> values = new Hashtable<String, String>();
                values.put("email", LoginFragment.this.mEmailView.getText().toString());
                ServerResponse resopnse = CircusRequestFacade.getInstance().postSync(getActivity(),
                    BaseCabinV2Routes.getWebUrl("https://www.app-server.example/web/reset/"), values);
                
                // Only HTTP 200 counts as success; any other code, including other 2xx codes, is
                // reported as failure.
                switch (resopnse.getResponseCode()) {
                  case HttpURLConnection.HTTP_OK:
                    return true;
                    
                  default:
                    Log.d(TAG, "Unexpected response received while resetting password: " + resopnse.getResponseCode());
                    return false;
                } // end switch on response code
              } // end of doInBackground
              
              /** {@inheritDoc} */
              @Override
              protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);
                if (!isAdded()) {
                  return;
                }
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                  mProgressDialog.dismiss();
                }
                
                if (!mHasNetwork) {
                  Toast.makeText(getActivity(), getString(R.string.error_password_reset_no_network), Toast.LENGTH_LONG).show();
                } else { 
                  // A server failure shows no message; only the progress dialog is closed.
                  if (result) {
                    new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.password_reset_title)
                    .setMessage(R.string.password_reset_done)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
                  
                    // Ensure password field does not contain the wrong password.
                    clearPassword();
                  }
                  
                }
              }
              
              /** {@inheritDoc} */
              @Override
              protected void onPreExecute() {
                super.onPreExecute();
                // The progress dialog has no title or message and is closed in onPostExecute
                // whatever the result.
                mProgressDialog = ProgressDialog.show(getActivity(), null, null);
                mResetProgressDialog = mProgressDialog;
              }
              
            }.execute();
            
          }
        });
      confirmResetDialogBuilder.show();
    } // end check for valid email
  } 

  /**
   * Shows the progress UI and hides the login form.
   */
  @Override
  public void showLoginProgress(final boolean show) {
    // True fades the form out and the status view in; false does the reverse.
    if (show) {
      CircusAnimationUtils.fadeInOutViews(mLoginFormView, mLoginStatusView, true);
    } else {
      CircusAnimationUtils.fadeInOutViews(mLoginStatusView, mLoginFormView, true);
    }
  }
  
  /** Action to take when the email does not exist. */
  @Override
  public void showInvalidEmail() {
    mEmailView.setError(getString(R.string.error_unrecognized_email));
    mEmailView.requestFocus();
    // The typed password is cleared along with the unknown email.
    mPasswordView.setText(null);
    
    AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "error", "bad_email", null);
    FlurryAgent.logEvent("Login_UnrecognizedEmail");
  }

  /** Action to take when the password does not match given email. */
  @Override
  public void showIncorrectPasssword() {
    mPasswordView.setError(getString(R.string.error_incorrect_password));
    mPasswordView.requestFocus();
    
    // The password-help link is only shown after a wrong password.
    mForgotPasswordHelp.setVisibility(View.VISIBLE);
    
    AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "error", "wrong_password", null);
  }


  /** Clears password field. */
  @Override
  public void clearPassword() {
    // Empty any potentially wrong password.
    mPasswordView.setText(null);
    mPasswordView.requestFocus();
  }

  /**
   * Releases the reference to the login task.
   */
  @Override
  public void clearLoginTask() {
    mAuthTask = null;
  }
  

  /** {@inheritDoc} */
  @Override
  public void onDestroy() {
    if (mResetProgressDialog != null && mResetProgressDialog.isShowing()) {
      mResetProgressDialog.dismiss();
    }
    super.onDestroy();
    
    // The collected login details go out as a single Flurry event when the fragment is destroyed,
    // so flags set during the screen are reported together.
    FlurryAgent.logEvent("LoginDetails", mFlurryLoginDetails);
  }
  
}
