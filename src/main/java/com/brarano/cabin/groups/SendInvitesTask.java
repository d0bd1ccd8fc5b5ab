/*
 * Sends one invite per invitee to a group in the background, stores each returned user-group
 * record locally in one batch, and shows a toast on failure. onPreExecute shows a progress dialog.
 * doInBackground sends the requests and writes the batch. onPostExecute dismisses the dialog and
 * picks the toast. The context is held weakly, and each phase checks that it still exists before
 * using it.
 */
package com.brarano.cabin.groups;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brarano.api.model.Invitee;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.routes.CabinInviteCreate;
import com.brarano.cabin.R;
import com.brarano.cabin.utils.AnalyticsHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SendInvitesTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = SendInvitesTask.class.getSimpleName();

    /**
     * Held weakly so a running task does not keep the context alive.
     */
    protected WeakReference<Context> mContextReference;

    /**
     * Starts true in the constructor. onPostExecute shows the no-network toast only when it is
     * false.
     */
    protected boolean mHasNetwork;

    protected ProgressDialog mProgressDialog;

    protected String mGroupId;
    protected List<Invitee> mInvitees;

    public SendInvitesTask(Context context, String groupId, List<Invitee> invitees) {
        mContextReference = new WeakReference<Context>(context);
        mGroupId = groupId;
        mInvitees = invitees;
        mHasNetwork = true;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Context context = mContextReference.get();
        if (context == null) {
            Log.w(TAG, "Could not signup as context no longer exists.");
            // A cleared WeakReference never becomes set again, so onPostExecute also finds no
            // context and returns before reading this null result.
            return null;
        }

        CabinRequestFacade facade = CabinRequestFacade.getInstance();
        int invitesSent = 0;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // An empty group id or an empty invitee list sends no requests and only logs an event. The
        // method then returns false, which leads to the general error toast.
        if (TextUtils.isEmpty(mGroupId) || mInvitees.isEmpty()) {
            AnalyticsHelper.sendEvent(context, "account_management", "invite_data", "invite_signup_no_invites", null);
        } else {

            for (Invitee invitee : mInvitees) {
                Log.d(TAG, "Sending invite to " + invitee);

                CabinInviteCreate invitation = new CabinInviteCreate(context, mGroupId, invitee);
                BasicApiResponse<UserGroupData> inviteResult = invitation.sendRequest(facade);
                // A returned record queues a local insert and counts as sent. An already-invited
                // response counts as sent without a local insert. Any other response counts as a
                // failure.
                if (inviteResult != null && inviteResult.getResult() != null) {
                    ManageGroupService.addInsertUserGroupOperation(inviteResult.getResult(), operations);
                    invitesSent++;
                } else if (inviteResult instanceof CabinInviteCreate.UserAlreadyInvitedResponse) {
                    invitesSent++;
                } else {
                    Log.w(TAG, "Could not send invite to: " + invitee);
                }
            }
            AnalyticsHelper.sendEvent(context, "account_management", "invite_data", "invite_signup_" + mInvitees.size(), null);

            // For example, 5 invitees of which 3 were sent or already invited gives 2 failures and
            // the event "invite_signup_failed_2".
            int failures = mInvitees.size() - invitesSent;
            if (failures > 0) {
                AnalyticsHelper.sendEvent(context, "account_management", "invite_data", "invite_signup_failed_" + failures, null);
            }
        }

        // The batch is applied only when at least one record came back. Storage errors are only
        // logged, so the return value still reflects the server sends.
        if (!operations.isEmpty()) {
            Log.d(TAG, "Storing invites using " + operations.size() + " operations");
            try {
                ContentProviderResult[] result = context.getContentResolver().applyBatch(
                        "com.brarano.cabin.content", operations);
                for (int i = 0; i < result.length; i++) {
                    ContentProviderResult contentProviderResult = result[i];
                    if (contentProviderResult.uri == null && contentProviderResult.count > 0) {
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not insert batch invites.", e);
            }
        }
        // True when at least one invite was sent or already existed, even if storing it locally
        // failed.
        return invitesSent > 0;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Context context = mContextReference.get();
        if (context == null) {
            Log.w(TAG, "Could not handle create group result as context no longer exists.");
            return;
        }
        // The dialog may be missing or already hidden. An IllegalArgumentException from dismiss is
        // caught, such as when its window is no longer attached.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Could not dismiss progress dialog");
            }
        }

        // The no-network toast takes priority over the general one. A successful run shows no
        // toast.
        if (!mHasNetwork) {
            Toast.makeText(context, context.getString(R.string.invite_error_no_network), Toast.LENGTH_SHORT).show();
        } else if (!result) {
            Toast.makeText(context, context.getString(R.string.invite_error_general), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = mContextReference.get();
        if (context == null) {
            Log.w(TAG, "Could not show progress as context no longer exists.");
            return;
        }

        // Kept in a field so onPostExecute can dismiss it. The dialog is not shown when the
        // context is already gone.
        mProgressDialog = ProgressDialog.show(context, null, context.getString(R.string.invites_progress));
    }
}
