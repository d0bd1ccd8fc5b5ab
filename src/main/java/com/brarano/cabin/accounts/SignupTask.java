/*
 * Runs a sign-up request off the main thread, then sets the device up once the server reports
 * success. onPreExecute checks connectivity on the UI thread and stores it in mHasNetwork, which
 * both later phases read. doInBackground sends the create-user request and, on SIGNED_UP, starts
 * account setup, syncs users, may start a photo upload and ensures push registration.
 * onPostExecute turns the returned status into one listener callback or toast. Each phase fetches
 * the listener again from its weak reference, and each step that uses it skips when no activity is
 * available.
 */
package com.brarano.cabin.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brarano.api.BaseRoutes.LoginStatus;
import com.brarano.api.BaseRoutes.ServerErrorLoginStatus;
import com.brarano.api.gcm.GCM;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.impl.SignedUpLoginStatus;
import com.brarano.api.v2.routes.CabinUsersCreate;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.gcm.UpdateGCMService;
import com.brarano.cabin.login.SetupAccountsThread;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.CacheImageUtils;
import com.brarano.utils.NetworkUtils;
import com.brarano.utils.PreferenceUtils;

import java.lang.ref.WeakReference;

/**
 * Signs a new user up with the profile details, then logs them in on this device (user id, device
 * account with sync, profile photo, push registration). Reports to its listener and hands the
 * pending invites to the {@link CabinSignupActivity}.
 */
public class SignupTask extends AsyncTask<Void, Void, LoginStatus> {
	private static final String TAG = SignupTask.class.getSimpleName();
	protected WeakReference<SignupEventListener> mListenerRef;
	protected ProfileDetails mDetails;
	/**
	 * Written only in onPreExecute and only when an activity is available, so it stays false
	 * otherwise; doInBackground then returns ERROR_NO_NETWORK and onPostExecute shows nothing.
	 */
	protected boolean mHasNetwork;
	
	/**
	 * The listener is held weakly so a running task does not keep a finished screen in memory;
	 * every phase checks for null.
	 */
	public SignupTask(SignupEventListener listener, ProfileDetails someDetails) {
		mListenerRef = new WeakReference<SignupEventListener>(listener);
		mDetails = someDetails;
	}
	
	protected void onPreExecute() {
		super.onPreExecute();
		SignupEventListener listener = mListenerRef.get();
		Context context = listener != null ? listener.getActivity() : null;
		if(context != null) {
            // Checked on the UI thread before the request; offline, a toast replaces the progress
            // indicator.
            mHasNetwork = NetworkUtils.hasNetworkConnection(context);
			if(!mHasNetwork) {
				Toast.makeText(context, context.getString(R.string.signup_error_no_network), Toast.LENGTH_LONG).show();
			} else {
				listener.showSignupProgress(true);
			}
		}
	}
	
	protected LoginStatus doInBackground(Void... unused) {
		LoginStatus status = null;
		SignupEventListener listener = mListenerRef.get();
		Activity activity = listener != null ? listener.getActivity() : null;
		if(activity == null) {
			status = LoginStatus.GENERAL_ERROR;
		} else if(!mHasNetwork){
			status = LoginStatus.ERROR_NO_NETWORK;
		} else {
			// The application context, not the activity, is handed to the request, preferences,
			// helpers and services below.
			final Context context = activity.getApplicationContext();
			BasicApiResponse<LoginStatus> response = new CabinUsersCreate(context, mDetails.getNickname(),
					mDetails.getLastname(), mDetails.getEmail(), mDetails.getPassword(), null) {
				@Override
				protected boolean onSignupSuccess(String userId) {
					PreferenceUtils.getMultiProcessAwarePreferences(context, "PersistentPreferences").edit()
							.putString("LastEmailLogin", mDetails.getEmail()).commit();
					return CurrentUserHelper.saveCurrentUserId(context, userId);
				}
			}.setGcmId(GCM.getRegistrationId(context)).sendRequest(CabinRequestFacade.getInstance());
			// A missing response or result becomes GENERAL_ERROR, so status is never null and the
			// equals calls here and in onPostExecute cannot throw.
			status = (response == null || response.getResult() == null) ? LoginStatus.GENERAL_ERROR : response.getResult();
			
			// Device setup runs only for SIGNED_UP; every other status goes to onPostExecute
			// untouched.
			if(status.equals(LoginStatus.SIGNED_UP)) {
				// Kick off the login tasks in the background.
				new SetupAccountsThread(context, mDetails.getEmail(), mDetails.getPassword(), true).start();

				// The new user's own record is needed before the profile photo can be set on it.
				new CabinUserSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
				// The cached current user is refreshed only when the application context is a
				// CircusApplication.
				if (context instanceof CircusApplication) {
					((CircusApplication) context).refreshCachedCurrentUser();
				}

                // Kick off the service which will upload the profile photo and update the user.
                if(!TextUtils.isEmpty(mDetails.getProfilePhotoFilename())) {
                    Intent intent = new Intent(context, UpdateProfileService.class);
                    intent.putExtra(UpdateProfileService.PROFILE_PHOTO_URL, "file://" +
                            CacheImageUtils.getImagePath(context, mDetails.getProfilePhotoFilename(), Constants.PhotoType.PROFILE));
                    intent.putExtra(UpdateProfileService.PROFILE_PHOTO_FILENAME, mDetails.getProfilePhotoFilename());
                    context.startService(intent);
                }
				UpdateGCMService.ensureDeviceRegistered(context);
			}
		}

		return status;
	}
	
	protected void onPostExecute(LoginStatus result) {
		super.onPostExecute(result);
		SignupEventListener listener = mListenerRef.get();
		final Activity activity = listener != null ? listener.getActivity() : null;
		// Clearing the task and hiding progress happen whenever an activity exists, including the
		// offline case where progress was never shown.
		if(activity != null) {
			listener.clearSignupTask();
			listener.showSignupProgress(false);
		}
		// Offline results get no further feedback because onPreExecute already showed the
		// no-network toast.
		if(activity != null && mHasNetwork) {
			if(result instanceof SignedUpLoginStatus) {
				// Pending invites go only to a CabinSignupActivity host; under any other host a
				// successful sign-up triggers no callback here.
				if (activity instanceof CabinSignupActivity) {
					((CabinSignupActivity) activity).onSignedUp(((SignedUpLoginStatus) result).getPendingInvites());
				}
			} else if(result.equals(LoginStatus.ERROR_NO_NICKNAME)) {
				listener.handleInvalidNickname();
			} else if(result.equals(LoginStatus.USER_EXISTS)) {
				listener.handleInvalidEmail();
			} else if(result.equals(LoginStatus.ERROR_NO_PASSWORD) || result.equals(LoginStatus.ERROR_INVALID_PASSWORD_FORMAT)) {
				listener.handleInvalidPassword();
			} else if(result instanceof ServerErrorLoginStatus) {
				ServerErrorLoginStatus errorResult = (ServerErrorLoginStatus) result;
				String errorMessage = activity.getString(R.string.login_error_server_error);
				// With an empty server error the generic message is shown; with a detail, e.g. a
				// non-empty text, it is formatted into the detailed message.
				if(!TextUtils.isEmpty(errorResult.getServerError())) {
					errorMessage = activity.getString(R.string.login_error_server_error_details, errorResult.getServerError());
				}
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			} else {
				Log.i(TAG, "Could not sign up due to:" + result);
				Toast.makeText(activity, activity.getString(R.string.signup_error_general), Toast.LENGTH_LONG).show();
			}
		}
	}
}
