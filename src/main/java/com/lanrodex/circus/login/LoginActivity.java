/*
 * Drives the sign-in screen: it checks the email and password fields, then runs UserLoginTask off
 * the UI thread and routes its CircusService.LoginStatus to the main screen, the sign-up screen,
 * an error message or the password field. While the screen starts, AccountsTask reads the device's
 * accounts in the background and passes email-shaped names back through setAccounts as
 * autocomplete suggestions. A separate confirm-then-post flow asks the server for a password
 * reset. The background tasks reach the activity only through weak references or by checking
 * mDestroyed, and a non-null mAuthTask blocks a second login until clearAuthenticationTask resets
 * it.
 */
package com.lanrodex.circus.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.CabinActivity;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.base.CabinSherlockActivity;
import com.lanrodex.circus.communication.RequestFacade;
import com.lanrodex.circus.communication.ServerConstants;
import com.lanrodex.circus.communication.ServerResponse;
import com.lanrodex.circus.gcm.GCMReceiver;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.utils.CircusAnimationUtils;
import com.lanrodex.circus.utils.NetworkUtils;
import com.lanrodex.circus.views.CheckableImageView;
import com.lanrodex.circus.views.UnifiedVideoViewInterface;

import org.apache.http.HttpStatus;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class LoginActivity extends CabinSherlockActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Intent extra holding an address that AccountsTask leaves out of the suggestions when it
     * belongs to a Cabin-type account; onCreate passes it as the task's only parameter.
     */
    public static final String EXTRA_LAST_LOGGED_OUT_EMAIL = "ExtraLastLogoutEmail";

    /**
     * Non-null from the start of a login request until UserLoginTask clears it through
     * clearAuthenticationTask on completion or cancellation; attemptLogin returns early while it
     * is set.
     */
    private UserLoginTask mAuthTask = null;

    /**
     * Half a second scaled by Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER, so a multiplier of 1
     * gives 500 ms.
     */
    public static final int LOGO_ANIMATE_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 500;

    /**
     * Keys under which onSaveInstanceState stores mEmail, mPassword and mEmailAccounts and under
     * which onCreate reads them back.
     */
    protected static final String BUNDLE_EMAIL = "Email";
    protected static final String BUNDLE_PASSWORD = "Password";
    protected static final String BUNDLE_EMAIL_ACCOUNTS = "EmailAccounts";

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    /**
     * Display size in pixels, captured in onCreate; mWindowHeight is the scroll target that brings
     * the bottom of the login form into view, since ScrollView clamps a larger offset to its end.
     */
    protected int mWindowWidth;
    protected int mWindowHeight;
    protected ImageView mAppName;
    /**
     * Values captured at the last login or reset attempt, or restored from saved state, rather
     * than the live text of the views.
     */
    protected String mEmail;
    protected String mPassword;
    /**
     * Suggestion list for the email field; it stays null until setAccounts receives addresses.
     */
    protected String[] mEmailAccounts;
    protected View mForgotPasswordHelp;

    protected UnifiedVideoViewInterface mVideoInterface;
    protected VideoPositionHandler mVideoPositionHandler;

    /**
     * Kept on the activity so onDestroy can dismiss the reset spinner if the reset request is
     * still running.
     */
    private ProgressDialog mResetProgressDialog;
    /**
     * Set in onDestroy; the reset task's onPostExecute checks it so it shows nothing on a
     * destroyed activity.
     */
    private boolean mDestroyed;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GCMReceiver.ensureDeviceUnregistered(this);

        setContentView(R.layout.activity_login);

        // Collects account names in the background. The last logged-out address from the intent,
        // or null when the extra is absent, is passed as the one parameter so that account is left
        // out of the suggestions.
        AccountsTask accountsTask = new AccountsTask(this);
        accountsTask.execute(new String[]{
                (getIntent() != null && getIntent().hasExtra(EXTRA_LAST_LOGGED_OUT_EMAIL)) ?
                        getIntent().getStringExtra(EXTRA_LAST_LOGGED_OUT_EMAIL) : null
        });

        // The window size is read before the views are wired because the layout listener below
        // scrolls by mWindowHeight.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mWindowHeight = metrics.heightPixels;
        mWindowWidth = metrics.widthPixels;

        mAppName = (ImageView) findViewById(R.id.cabin_logo_text);

        // Set up the login form.
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        // On recreation, restores the captured values and reinstates the suggestions without
        // waiting for AccountsTask; an empty or missing array leaves the adapter unset.
        // AccountsTask may still replace the suggestions when it finishes.
        if (savedInstanceState != null) {
            mEmail = savedInstanceState.getString(BUNDLE_EMAIL);
            mPassword = savedInstanceState.getString(BUNDLE_PASSWORD);
            mEmailAccounts = savedInstanceState.getStringArray(BUNDLE_EMAIL_ACCOUNTS);
            if ((mEmailAccounts != null) && (mEmailAccounts.length > 0)) {
                setAccounts(mEmailAccounts);
            }
        }

        // On a fresh start mEmail is null, so the field starts empty.
        mEmailView.setText(mEmail);

        mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The Next action, or Enter, which reports IME_NULL, moves focus to the password;
                // returning true consumes the event. mPasswordView is assigned further down,
                // before any key can arrive.
                if (id == R.id.next ||
                        id == EditorInfo.IME_NULL) {
                    mPasswordView.requestFocus();
                    return true;
                }
                return false;
            }
        });

        mPasswordView = (EditText) findViewById(R.id.password);

        mPasswordView.setText(mPassword);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The login action or Enter submits the form through attemptLogin, which does not
                // use its View argument.
                if (id == R.id.login ||
                        id == EditorInfo.IME_NULL) {
                    attemptLogin(null);
                    return true;
                }
                return false;
            }
        });

        CheckableImageView showPassword = (CheckableImageView) findViewById(R.id.show_password);
        showPassword.setOnCheckedChangeListener(new CheckableImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableImageView checkableImageView, boolean isChecked) {
                // The input type is rebuilt from TYPE_CLASS_TEXT plus either the visible-password
                // or the password variation, which turns masking off or on.
                int flag = android.text.InputType.TYPE_CLASS_TEXT;
                if (isChecked) {
                    flag |= android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                } else {
                    flag |= android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                // setInputType can change the typeface for password variations, so the current
                // typeface is captured and reapplied to keep the same font in both modes.
                Typeface tf = mPasswordView.getTypeface();
                mPasswordView.setInputType(flag);
                mPasswordView.setTypeface(tf);
                if (isChecked) {
                    // Only revealing the password is tracked, not hiding it.
                    EasyTracker.getTracker().sendEvent("login", "button_pressed",
                            "show_password", null);
                }
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        // showIncorrectPasssword also makes this view visible after a wrong password.
        mForgotPasswordHelp = findViewById(R.id.forgotPassword);
        mForgotPasswordHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPassword(v);

                EasyTracker.getTracker().sendEvent("login", "button_pressed",
                        "trouble_logging_in", null);
            }
        });

        // Scroll the login form down once it has been laid out.
        mLoginFormView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The listener is never removed, so the scroll repeats after every global layout pass
            // of the tree, not only the first.
            @Override
            public void onGlobalLayout() {
                ((ScrollView) mLoginFormView).smoothScrollTo(0, mWindowHeight);
            }
        });
    }

    /**
     * Installs emails as the autocomplete suggestions and stores them in mEmailAccounts so
     * onSaveInstanceState can keep them. It can run twice, once from saved state and again from
     * AccountsTask, and each call replaces the adapter and the listeners.
     */
    protected void setAccounts(String[] emails) {
        mEmailAccounts = emails;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, mEmailAccounts);
        mEmailView.setAdapter(adapter);
        // Touching the right-hand drawable of the email field opens the full suggestion list on
        // the press; returning true consumes every event passed to onDrawableTouch.
        mEmailView.setOnTouchListener(new RightDrawableOnTouchListener(mEmailView) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mEmailView.showDropDown();
                }
                return true;
            }
        });
        // Show keyboard when email selected from drop down menu
        mEmailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion completes the email, so focus moves to the password and the
                // keyboard is shown for it explicitly.
                mPasswordView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPasswordView, 0);
            }
        });
    }

    /**
     * Called after a completed reset and after a frozen-account result, so the user has to type
     * the password again.
     */
    public void clearPassword() {
        mPasswordView.setText(null);
        mPasswordView.requestFocus();
    }

    /**
     * Checks only the email field, with the same rules as attemptLogin, then asks for confirmation
     * before it sends the reset request; the password plays no part.
     */
    public void onForgotPassword(View view) {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the password reset attempt.
        mEmail = mEmailView.getText().toString();

        boolean cancel = false;
        View focusView = null;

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
            // There was an error; don't attempt reset and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The confirmation text formats the current field text into R.string.password_reset;
            // choosing no just closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.password_reset_title)
                    .setMessage(getString(R.string.password_reset, mEmailView.getText()))
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            EasyTracker.getTracker().sendEvent("login", "button_pressed",
                                    "send_reset_email", null);

                            // One-off reset request: onPreExecute shows a spinner, doInBackground
                            // posts the email, and onPostExecute reports the outcome on the UI
                            // thread.
                            new AsyncTask<Void, Void, Boolean>() {
                                protected ProgressDialog mProgressDialog;
                                // Starts true and is overwritten in doInBackground; onPostExecute
                                // reads it to tell a missing connection apart from a server
                                // failure.
                                protected boolean mHasNetwork = true;

                                @Override
                                protected Boolean doInBackground(Void... voids) {
                                    Boolean success = null;

                                    // Without a connection no request is sent and the result is
                                    // false.
                                    mHasNetwork = NetworkUtils.hasNetworkConnection(LoginActivity.this);
                                    if (!mHasNetwork) {
                                        success = false;
                                    } else {
                                        Hashtable<String, String> values = new Hashtable<String, String>();
                                        values.put("email", mEmailView.getText().toString());

                                        // postSync blocks this background thread until the server
                                        // answers. Only HTTP 200 counts as a reset; any other code
                                        // is logged and yields false.
                                        ServerResponse resopnse = RequestFacade.getInstance().postSync(LoginActivity.this, ServerConstants.Urls.RESET_PASSWORD, values);
                                        switch (resopnse.getResponseCode()) {
                                            case HttpStatus.SC_OK:
                                                success = true;
                                                break;
                                            default:
                                                success = false;
                                                Log.d(TAG, "Unexpected response received while resetting password: " + resopnse.getResponseCode());
                                        }
                                    }

                                    return success;
                                }

                                @Override
                                protected void onPostExecute(Boolean reset) {
                                    super.onPostExecute(reset);

                                    // After onDestroy the spinner has already been dismissed
                                    // there, and showing dialogs on a destroyed activity fails, so
                                    // nothing more is done.
                                    if (mDestroyed) {
                                        return;
                                    }

                                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }

                                    // No network gives a toast, and success gives a confirmation
                                    // dialog and clears the password. A false result with a
                                    // connection shows nothing beyond dismissing the spinner.
                                    if (!mHasNetwork) {
                                        Toast.makeText(LoginActivity.this,
                                                LoginActivity.this.getString(R.string.error_password_reset_no_network),
                                                Toast.LENGTH_LONG).show();
                                    } else if (reset) {
                                        new AlertDialog.Builder(LoginActivity.this)
                                                .setTitle(R.string.password_reset_title)
                                                .setMessage(R.string.password_reset_done)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();

                                        clearPassword();
                                    }
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();

                                    mProgressDialog = ProgressDialog.show(LoginActivity.this, null, null);
                                    // Also stored on the activity so onDestroy can dismiss it if
                                    // the task outlives the activity.
                                    mResetProgressDialog = mProgressDialog;
                                }
                            }.execute();
                        }
                    })
                    .show();
        }
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin(View view) {
        // Ignores repeated submissions while a login task is already running.
        if (mAuthTask != null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validation, whether or not the attempt goes ahead.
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
            // A password shorter than four characters is rejected locally; for example, abc gets
            // error_invalid_password and no request is sent.
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            // The email is checked after the password so that, when both fail, focusView ends on
            // the email field. An empty email with a three-character password sets both errors but
            // focuses the email.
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
        } else if (!NetworkUtils.hasNetworkConnection(this)){
            // Validation passed but there is no connection, so no task starts and mAuthTask stays
            // null, which lets the user retry.
            Toast.makeText(LoginActivity.this, getString(R.string.login_error_no_network),
                    Toast.LENGTH_LONG).show();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            // Swaps the form for the status view. UserLoginTask swaps it back for every outcome
            // except LOGGED_IN, where the activity finishes instead.
            showProgress(true);
            // The task holds this activity weakly; the email and password reach it as params[0]
            // and params[1].
            mAuthTask = new UserLoginTask(this);
            mAuthTask.execute(mEmail, mPassword);

            EasyTracker.getTracker().sendEvent("login", "button_pressed",
                    "attempt_login", null);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // fadeInOutViews receives the two views in opposite orders for showing and for hiding the
        // progress UI.
        if(show) {
            CircusAnimationUtils.fadeInOutViews(mLoginFormView, mLoginStatusView);
        } else {
            CircusAnimationUtils.fadeInOutViews(mLoginStatusView, mLoginFormView);
        }
    }

    /**
     * Polls a MediaPlayer every POLL_INTERVAL ms and posts mAction once playback passes
     * mTriggerPosition. setMediaPlayer must be called before the first message, because
     * handleMessage reads mPlayerReference directly.
     */
    protected static class VideoPositionHandler extends Handler {

        protected static int POLL_INTERVAL = 200;

        /**
         * Weak, so the handler does not keep the player alive; a collected player ends the
         * polling.
         */
        protected WeakReference<MediaPlayer> mPlayerReference;
        protected int mTriggerPosition;
        protected Runnable mAction;

        public VideoPositionHandler(int triggerPositionInMillis, Runnable action) {
            mTriggerPosition = triggerPositionInMillis;
            mAction = action;
        }

        protected void setMediaPlayer(MediaPlayer mp) {
            mPlayerReference = new WeakReference<MediaPlayer>(mp);
        }

        @Override
        public void handleMessage(Message msg) {
            // Polling continues only while the player exists and is playing; a paused, stopped or
            // collected player ends the loop without running the action. For a trigger of 1500 ms,
            // a position of 1400 schedules another check 200 ms later, and a position of 1600 then
            // posts the action and sends no further message.
            MediaPlayer mp = mPlayerReference.get();
            if ((mp != null) && mp.isPlaying()) {
                int currentPosition = mp.getCurrentPosition();
                if (currentPosition > mTriggerPosition) {
                    // Trigger position reached; run the action and stop polling.
                    if (mAction != null) {
                        post(mAction);
                    }
                } else {
                    // Keep checking until a position is reached.
                    sendEmptyMessageDelayed(0, POLL_INTERVAL);
                }
            }
        }
    }

    /**
     * Called by UserLoginTask when it ends, so attemptLogin accepts a new submission.
     */
    protected void clearAuthenticationTask() {
        mAuthTask = null;
    }

    /**
     * Shows the incorrect-password error, moves focus back to the field and reveals the
     * forgot-password link to offer the reset flow.
     */
    protected void showIncorrectPasssword() {
        mPasswordView.setError(getString(R.string.error_incorrect_password));
        mPasswordView.requestFocus();
        mForgotPasswordHelp.setVisibility(View.VISIBLE);

        EasyTracker.getTracker().sendEvent("login", "button_pressed",
                "wrong_password", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the values from the last attempt or restore, not the current view text; onCreate
        // reads them back with the same keys.
        outState.putString(BUNDLE_EMAIL, mEmail);
        outState.putString(BUNDLE_PASSWORD, mPassword);
        outState.putStringArray(BUNDLE_EMAIL_ACCOUNTS, mEmailAccounts);
    }

    @Override
    protected void onDestroy() {
        // Set before the dismissal, so any reset task that finishes later returns early in
        // onPostExecute.
        mDestroyed = true;
        if (mResetProgressDialog != null && mResetProgressDialog.isShowing()) {
            mResetProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public static class UserLoginTask extends AsyncTask<String, Void, CircusService.LoginStatus> {
        protected String mEmail;
        protected String mPassword;
        /**
         * Defaults to true, so a task whose activity was gone before the network check is not
         * reported as offline.
         */
        protected boolean mHasNetwork = true;
        /**
         * Weak, so a running request does not keep a finished activity alive; each callback checks
         * it for null.
         */
        protected WeakReference<LoginActivity> mContext;

        public UserLoginTask(LoginActivity context) {
            mContext = new WeakReference<LoginActivity>(context);
        }

        @Override
        protected CircusService.LoginStatus doInBackground(String... params) {
            CircusService.LoginStatus result;

            Context context = mContext.get();
            // If the activity has been collected, no request is made and GENERAL_ERROR is
            // returned.
            if (context == null) {
                Log.w(TAG, "Could not login as context no longer exists.");
                result = CircusService.LoginStatus.GENERAL_ERROR;
            } else {
                mHasNetwork = NetworkUtils.hasNetworkConnection(context);
                if (!mHasNetwork) {
                    result = CircusService.LoginStatus.ERROR_NO_NETWORK;
                } else {
                    // The email and password are stored only when a request is made; onPostExecute
                    // forwards them to SignUpActivity.
                    mEmail = params[0];
                    mPassword = params[1];

                    // The blocking login call runs here, on the background thread.
                    result = CircusService.INSTANCE.login(context, mEmail, mPassword);

                    // Both a full login and an address still being verified register the account
                    // locally. The thread gets the application context so it does not depend on
                    // this activity.
                    if (result.equals(CircusService.LoginStatus.LOGGED_IN) ||
                            result.equals(CircusService.LoginStatus.VERIFYING_EMAIL)) {
                        // Register the account and set up syncing in the background.
                        LoginTasksThread loginTaskThread = new LoginTasksThread(
                                context.getApplicationContext(), mEmail, mPassword);
                        loginTaskThread.start();
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final CircusService.LoginStatus result) {
            LoginActivity context = mContext.get();

            // Branch order matters. The specific statuses are tested first, then the invitation
            // and server-error subtypes, then the offline flag, so ERROR_NO_NETWORK falls to the
            // no-network toast. A status that matches no branch shows nothing and only restores
            // the form.
            if (context != null) {
                // Update UI.
                if (result.equals(CircusService.LoginStatus.LOGGED_IN)) {
                    // The extra marks that CabinActivity was opened from this screen, and finish
                    // removes the login screen from the back stack.
                    Intent mainIntent = new Intent(context, CabinActivity.class);
                    mainIntent.putExtra("ExtraFromLogin", true);

                    context.startActivity(mainIntent);
                    context.finish();
                } else if (result.equals(CircusService.LoginStatus.INCORRECT_PASSWORD)) {
                    context.showIncorrectPasssword();
                } else if (result.equals(CircusService.LoginStatus.FROZEN_ACCOUNT)) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.error_account_frozen_title)
                            .setMessage(R.string.error_account_frozen)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    context.clearPassword();
                } else if (result.equals(CircusService.LoginStatus.NEW_USER) ||
                        result instanceof CircusService.InvitedLoginStatus) {
                    // New and invited users continue to sign-up with the typed credentials. An
                    // invitation adds the inviter's email and nickname and the user's own nickname
                    // from the invitation.
                    Intent signUpIntent = new Intent(context, SignUpActivity.class);
                    signUpIntent.putExtra("Email", mEmail);
                    signUpIntent.putExtra("Password", mPassword);
                    if (result instanceof CircusService.InvitedLoginStatus) {
                        CircusService.InvitedLoginStatus inviteInfo = (CircusService.InvitedLoginStatus) result;
                        signUpIntent.putExtra("InviterEmail", inviteInfo.getInviterEmail());
                        signUpIntent.putExtra("InviterNickname", inviteInfo.getInviterNickname());
                        signUpIntent.putExtra("Nickname", inviteInfo.getMyNickname());
                    }
                    context.startActivity(signUpIntent);
                    context.finish();
                } else if (result instanceof CircusService.ServerErrorLoginStatus) {
                    CircusService.ServerErrorLoginStatus serverError =
                            (CircusService.ServerErrorLoginStatus) result;

                    // Shows the server's message when one is supplied, otherwise a generic
                    // server-error text.
                    Toast.makeText(context,
                            !TextUtils.isEmpty(serverError.getServerError()) ?
                                    context.getString(R.string.login_error_server_error_details, serverError.getServerError()) :
                                    context.getString(R.string.login_error_server_error), Toast.LENGTH_LONG).show();
                } else if (!mHasNetwork) {
                    Toast.makeText(context, context.getString(R.string.login_error_no_network),
                            Toast.LENGTH_LONG).show();
                } else if (result == CircusService.LoginStatus.GENERAL_ERROR) {
                    Toast.makeText(context, context.getString(R.string.login_error_general),
                            Toast.LENGTH_LONG).show();
                }

                // Cleared on every outcome so the next submission is accepted. The progress UI is
                // restored unless the activity is leaving for the main screen.
                context.clearAuthenticationTask();
                if (!result.equals(CircusService.LoginStatus.LOGGED_IN)) {
                    context.showProgress(false);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation restores the form and accepts new submissions, just as a failed login
            // does.
            LoginActivity context = mContext.get();

            if (context != null) {
                context.clearAuthenticationTask();
                context.showProgress(false);
            }
        }
    }

    /**
     * Finds email-like account names in the background and hands them to setAccounts on the UI
     * thread.
     */
    private static class AccountsTask extends AsyncTask<String, Void, Void> {
        WeakReference<LoginActivity> mContext;
        /**
         * A set, so an address present under several account types is suggested only once; the
         * order of the suggestions is unspecified.
         */
        Set<String> mEmails;

        public AccountsTask(LoginActivity context) {
            mContext = new WeakReference<LoginActivity>(context);
            mEmails = new HashSet<String>();
        }

        @Override
        protected Void doInBackground(String... params) {
            LoginActivity context = mContext.get();
            if (context != null) {
                // The single parameter is the address to exclude, or null.
                String accountToIgnore = null;
                if ((params != null) && (params.length > 0)) {
                    accountToIgnore = params[0];
                }
                // Get accounts that match email pattern
                Account[] accounts = AccountManager.get(context).getAccounts();
                for (Account account : accounts) {
                    // Skips only the Cabin-type account whose name equals the excluded address;
                    // the same name under another account type is still suggested if it looks like
                    // an email. Every other name is kept only when it matches
                    // Patterns.EMAIL_ADDRESS.
                    if ("com.brarano.cabin.account".equals(account.type) &&
                            !TextUtils.isEmpty(accountToIgnore) && accountToIgnore.equals(account.name)) {
                        Log.d(TAG, "Ignoring Cabin account: " + account.name);
                    } else if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                        mEmails.add(account.name);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            super.onPostExecute(o);

            LoginActivity context = mContext.get();
            if (context != null) {
                // An empty result leaves any suggestions restored from saved state in place.
                if (mEmails.size() != 0) {
                    context.setAccounts(mEmails.toArray(new String[mEmails.size()]));
                }
            }
        }
    }
}
