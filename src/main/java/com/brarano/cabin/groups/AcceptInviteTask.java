/*
 * Accepts a group invite by its identifier on a background thread and sets up the joined group
 * locally. It requires exactly one non-empty identifier and a network connection, then sends a
 * CabinInviteAccept request whose error hooks record the HTTP status in mResponseStatus. On
 * success it stores the returned users with a content provider batch, starts ManageGroupService
 * with the CREATE_GROUP action for the returned group, downloads that group's initial content, and
 * records its id in mNewGroupId. Each early failure returns false.
 */
package com.brarano.cabin.groups;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.routes.CabinInviteAccept;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AcceptInviteTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = AcceptInviteTask.class.getSimpleName();

	/**
	 * Set only on the success path, to the accepted group's id; otherwise stays null.
	 */
	protected String mNewGroupId;
	/**
	 * Stays 0 unless the error or other-response handler ran during the request.
	 */
	protected int mResponseStatus;
	protected WeakReference<Context> mContextReference;
	/**
	 * True until the connectivity check in doInBackground finds no network.
	 */
	protected boolean mHasNetwork;

	public AcceptInviteTask(Context context) {
		super();

		mContextReference = new WeakReference<Context>(context);
		mHasNetwork = true;
	}

	@Override
	protected Boolean doInBackground(String... inviteIdentifier) {
		Context context = mContextReference.get();
		if (context == null) {
			Log.w(TAG, "Could not accept invite as context no longer exists.");
			// Returns false rather than null, so every failure yields the same Boolean.
			return false;
		}

		// Exactly one identifier is accepted; for example, two arguments or a single empty string
		// return false before any network check.
		if (inviteIdentifier == null || inviteIdentifier.length != 1
				|| TextUtils.isEmpty(inviteIdentifier[0])) {
			Log.w(TAG, "Invalid parameter provided.");
			return false;
		}

		mHasNetwork = NetworkUtils.hasNetworkConnection(context);
		if (!mHasNetwork) {
			return false;
		}

		// The anonymous subclass overrides the two non-success hooks only to capture the response
		// code, then defers to the parent handling.
		CabinInviteAccept route = new CabinInviteAccept(context,
				inviteIdentifier[0]) {
			@Override
			protected BasicApiResponse<Pair<ArrayList<CabinUser>, CabinGroup>> handleErrorResponse(
					final Context context, final ServerResponse response) {
				// Keep track of the status of the response.
				mResponseStatus = response.getResponseCode();
				return super.handleErrorResponse(context, response);
			}

			@Override
			protected BasicApiResponse<Pair<ArrayList<CabinUser>, CabinGroup>> handleAllOtherResponses(
					final Context context, final ServerResponse response) {
				// Keep track of the status of the response.
				mResponseStatus = response.getResponseCode();
				return super.handleAllOtherResponses(context, response);
			}
		};

		BasicApiResponse<Pair<ArrayList<CabinUser>, CabinGroup>> response;
		response = route.sendRequest(CabinRequestFacade.getInstance());
		// On success the result pair holds the users list in first and the group in second.
		if (response == null || response.getResult() == null) {
			Log.w(TAG, "No response provided.");
			return false;
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// persistCabinUsers only appends operations; nothing is written until applyBatch runs.
		CabinUserSynchronizer.persistCabinUsers(context,
				response.getResult().first, operations);
		if (operations.size() > 0) {
			Log.d(TAG, "Storing users using " + operations.size()
					+ " operations");
			// Batch failures are caught and logged, so the group is still created and downloaded
			// even if storing users fails.
			try {
				ContentProviderResult[] results = context
						.getContentResolver()
						.applyBatch("com.brarano.cabin.content", operations);
				for (ContentProviderResult result : results) {
					if (result.uri == null && result.count > 0) {
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not insert batch users.", e);
			}
		}

		// The group is wrapped in a list because the service extra carries a list of groups.
		ArrayList<CabinGroup> groups = new ArrayList<CabinGroup>();
		groups.add(response.getResult().second);

		Intent createIntent = new Intent(context, ManageGroupService.class);
		createIntent.setAction("com.brarano.cabin.CREATE_GROUP");
		createIntent.putExtra("ExtraListOfGroups", groups);
		// startService returns at once; the service handles the group creation separately from
		// this task.
		context.startService(createIntent);

		// The download runs on this background thread before the task returns true.
		InitialGroupContentDownloader downloader = new InitialGroupContentDownloader(
				context, response.getResult().second.getId());
		downloader.download();
		mNewGroupId = response.getResult().second.getId();
		return true;
	}

}
