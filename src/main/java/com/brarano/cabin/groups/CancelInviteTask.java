/*
 * Cancels a pending group invite on the server, then removes the matching local invite record.
 * After the CabinInviteCancel request confirms the cancel, it scans UserGroupData rows that have
 * metadata, parses each row's JSON, and queues a delete for the first InvitedUserGroupDetails
 * whose invite id equals mInviteId. The delete is applied synchronously and the task succeeds when
 * the batch returns one result. A network outage clears the inherited mHasNetwork flag so the base
 * class shows the no-network toast.
 */
package com.brarano.cabin.groups;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.model.impl.InvitedUserGroupDetails;
import com.brarano.api.v2.routes.CabinInviteCancel;
import com.brarano.cabin.R;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.BackgroundBatchOperationsThread;
import com.brarano.utils.CursorUtils;

import java.util.ArrayList;

public class CancelInviteTask extends AbstractGroupManagementTask {

	private static final String TAG = CancelInviteTask.class.getSimpleName();

	protected String mInviteId;

	public CancelInviteTask(Context context, String inviteId) {
		super(context);
		mInviteId = inviteId;
	}

	@Override
	protected Boolean doAction(Context context) {
		// Overriding onNetworkUnavailable sets the shared flag the base onPostExecute reads.
		CabinInviteCancel route = new CabinInviteCancel(context, mInviteId) {
			@Override
			protected BasicApiResponse.NoNetworkResponse<Boolean> onNetworkUnavailable(
					Context context) {
				mHasNetwork = false;
				return super.onNetworkUnavailable(context);
			}
		};

		BasicApiResponse<Boolean> result = route.sendRequest(mRequestFacade);
		// The server must answer TRUE; a null response, a null result or FALSE all return false
		// and skip the local delete.
		if (result == null || result.getResult() == null
				|| !result.getResult().booleanValue()) {
			Log.w(TAG, "Could not cancel invite");
			return false;
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		Cursor cursor = null;
		try {
			// SQL only drops rows without metadata; matching the invite id needs the JSON parsed
			// below.
			cursor = context.getContentResolver().query(
					CircusContentContract.UserGroupData.CONTENT_URI,
					new String[] { "_id", "additionalMetadata" },
					"additionalMetadata IS NOT NULL",
					null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {

					String jsonMetadata = CursorUtils.safeGetString(cursor,
							"additionalMetadata");
					LocationBasedContent.AdditionalMetadata metadata = ModelFactory.INSTANCE
							.parseMetadata(jsonMetadata);
					// Rows whose metadata parses to another type are skipped.
					if (metadata instanceof InvitedUserGroupDetails
							&& mInviteId
									.equals(InvitedUserGroupDetails.class.cast(
											metadata).getInviteId())) {
						// Falls back to id 0 when the column value cannot be read.
						long userGroupDataId = CursorUtils.safeGetLong(cursor,
								"_id", 0);
						operations.add(ContentProviderOperation
								.newDelete(
										CircusContentContract.UserGroupData.CONTENT_URI)
								.withSelection("_id = ?",
										new String[] { String
												.valueOf(userGroupDataId) })
								.build());
						// Stops at the first match, so at most one delete is queued.
						break;
					}
				} while (cursor.moveToNext());
			}

		} finally {
			// Closed in finally so the cursor is released even if parsing throws.
			CursorUtils.safeClose(cursor);
		}

		// With one matching row the list holds a single delete, which is what the length
		// comparison with 1 expects.
		return BackgroundBatchOperationsThread.applyBatchSynchronously(context,
				operations).length == 1;
	}

	@Override
	protected int getProgressStringId() {
		return R.string.cancelling_invitation;
	}

}
