/*
 * Fetches family movement data from the server in the background and passes it to
 * CreateCardService to build a card. onPreExecute shows a progress dialog the user cannot cancel.
 * doInBackground performs a synchronous GET through RequestFacade. onPostExecute dismisses the
 * dialog and, on HTTP 200, starts the service and finishes the activity; otherwise it shows a
 * toast. The activity is held weakly, and each step checks that it is still available before using
 * it.
 */
package com.lanrodex.circus.debug;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanrodex.circus.cards.CreateCardService;
import com.lanrodex.circus.communication.RequestFacade;
import com.lanrodex.circus.communication.ServerConstants;
import com.lanrodex.circus.communication.ServerResponse;
import com.lanrodex.circus.models.MediaType;

import java.lang.ref.WeakReference;

import org.apache.http.HttpStatus;

public class GetFamilyActivityDebugTask extends AsyncTask<String, Void, ServerResponse> {
	private static final String TAG = GetFamilyActivityDebugTask.class.getSimpleName();

	/**
	 * Forwarded to the service as the "ExtraLocalCard" extra.
	 */
	protected boolean mGenerateLocalCard;
	/**
	 * The weak reference keeps the running task from holding the activity in memory.
	 */
	protected WeakReference<Activity> mActivityReference;
	/**
	 * Stays null when the activity was already gone in onPreExecute.
	 */
	protected ProgressDialog mDialog;

	public GetFamilyActivityDebugTask(Activity activity, boolean generateLocalCard) {
		mActivityReference = new WeakReference<Activity>(activity);
		mGenerateLocalCard = generateLocalCard;
	}

	@Override
	protected ServerResponse doInBackground(String... params) {
		ServerResponse response = null;

		// When the activity is gone this returns null, which onPostExecute reports as an empty
		// response.
		Context context = mActivityReference.get();

		if (context != null) {
			String url = ServerConstants.Urls.PAST_WEEK_MOVEMENT;

			// Only a single non-empty argument replaces the default URL; execute() or execute("a",
			// "b") both request PAST_WEEK_MOVEMENT.
			if ((params != null) && (params.length == 1) && !TextUtils.isEmpty(params[0])) {
				url = params[0];
			}

			// Sends a GET with no body and blocks this background thread until the response
			// arrives.
			response = RequestFacade.getInstance().executeSync(context, url, null, ServerConstants.Action.GET);
		}

		return response;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Context context = mActivityReference.get();
		if (context != null) {
			mDialog = ProgressDialog.show(context, null, "Requesting family movement data from server.");
			mDialog.setCancelable(false);
		}
	}

	@Override
	protected void onPostExecute(ServerResponse response) {
		super.onPostExecute(response);

		// The dialog is dismissed before the activity check, so it is closed on every outcome.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		Activity activity = mActivityReference.get();

		if (activity != null) {
			if ((response != null) && (response.getResponseCode() == HttpStatus.SC_OK)) {

				/**
				 * Start the service to create the card
				 */

				final Intent createCardServiceIntent = new Intent(activity, CreateCardService.class);

				// The server's response object is serialized to a string and sent as additional
				// metadata, alongside the media type and local-card flag.
				createCardServiceIntent.putExtra("ExtraMediaType", MediaType.FAMILY_MOVEMENT.toString());
				createCardServiceIntent.putExtra("ExtraLocalCard", mGenerateLocalCard);
				createCardServiceIntent.putExtra("ExtraAdditionalMetadata", response.getResponseObject().toString());

				activity.startService(createCardServiceIntent);

				// The activity closes only after the service has been started with the data.
				activity.finish();
			} else if ((response != null) && (response.getResponseCode() != HttpStatus.SC_OK)) {
				Toast.makeText(activity, "Server responded with code: " + response.getResponseCode(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "Empty response from server.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
