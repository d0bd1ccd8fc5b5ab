/*
 * Creates a group on the server off the main thread, then sends each invite listed in the
 * CreateGroupDetails. It passes the new group to ManageGroupService with a create action, starts
 * the group's initial content download and records whether this was the user's first group.
 * onPreExecute shows a progress dialog, doInBackground does the provider, network and service
 * work, and onPostExecute dismisses the dialog and shows a toast on failure. The Context is held
 * weakly, and each phase stops if it has been cleared. mHasNetwork is cleared on the background
 * thread and read in onPostExecute.
 */
package com.brarano.cabin.groups;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.brarano.api.model.Invitee;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.routes.CabinGroupsCreate;
import com.brarano.api.v2.routes.CabinInviteCreate;
import com.brarano.cabin.R;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.utils.CursorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CreateGroupTask extends AsyncTask<Void, Void, CabinGroup> {

    @SuppressWarnings("unused")
    private static final String TAG = CreateGroupTask.class.getSimpleName();

    /**
     * Each phase calls get() again and bails out with a log if the context is gone.
     */
    protected WeakReference<Context> mContextReference;
    protected CreateGroupDetails mDetails;
    protected ProgressDialog mProgressDialog;
    /**
     * Starts true, and only the overridden onNetworkUnavailable clears it. A server-side failure
     * while the network is up therefore leaves it true and produces the unknown-error toast.
     */
    protected boolean mHasNetwork;

    public CreateGroupTask(Context context, CreateGroupDetails details) {
        mContextReference = new WeakReference<>(context);
        mDetails = details;
        mHasNetwork = true;
    }

    @Override
    protected CabinGroup doInBackground(Void... params) {
        CabinGroup group = null;
        Context context = mContextReference.get();

        if (context == null) {
            Log.w(TAG, "Could not signup as context no longer exists.");
        } else {
            // firstGroup is worked out before the group is created: any row already in the Groups
            // provider means this is not the first group. The finally block closes the cursor even
            // if the query throws.
            boolean firstGroup = true;
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(CircusContentContract.Groups.CONTENT_URI, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    firstGroup = false;
                }
            } finally {
                CursorUtils.safeClose(cursor);
            }

            CabinRequestFacade facade = CabinRequestFacade.getInstance();
            // The anonymous subclass exists only to catch the no-network callback and record it
            // before the default response is returned.
            CabinGroupsCreate createGroupRoute = new CabinGroupsCreate(context, mDetails.getGroupName(), null, mDetails.getType().getServerId()) {
                @Override
                protected BasicApiResponse.NoNetworkResponse<CabinGroup> onNetworkUnavailable(Context context) {
                    mHasNetwork = false;
                    return super.onNetworkUnavailable(context);
                }
            };
            BasicApiResponse<CabinGroup> result = createGroupRoute.sendRequest(facade);

            group = result.getResult();

            if (group == null) {
                // no network or the server could not create the group; nothing more to do.
            } else {
                // Attaches the creator's user data, built from the group's id, admin id and
                // creation time, to the new group.
                group.addUserData(new NewlyCreatedGroup.NewlyCreatedUserGroupData(group.getId(), group.getAdminId(), group.getCreatedAt()));
                Log.d(TAG, "New group '" + group.getName() + "' created on server with id: " + group.getId());

                int invitesSent = 0;
                if (group != null && !mDetails.getInvitees().isEmpty()) {
                    for (Invitee invitee : mDetails.getInvitees()) {
                        Log.d(TAG, "Sending invite to " + invitee);
                        CabinInviteCreate invitation = new CabinInviteCreate(context, group.getId(), invitee);
                        BasicApiResponse<UserGroupData> inviteResult = invitation.sendRequest(facade);

                        // A failed invite is logged and skipped, and the rest are still sent. For
                        // example, 3 invitees with 1 failure log "invite_signup_3" and then
                        // "invite_signup_failed_1".
                        if (inviteResult == null || inviteResult.getResult() == null) {
                            // skip the failed invite and carry on with the rest.
                            Log.w(TAG, "Could not send invite to: " + invitee);
                        } else {
                            group.addUserData(inviteResult.getResult());
                            invitesSent++;
                        }
                    }

                    AnalyticsHelper.sendEvent(context , "account_management", "invite_data", "invite_signup_" + mDetails.getInvitees().size(), null);

                    final int failures = mDetails.getInvitees().size() - invitesSent;
                    if (failures > 0) {
                        AnalyticsHelper.sendEvent(context , "account_management", "invite_data", "invite_signup_failed_" + failures, null);
                    }
                } else {
                    AnalyticsHelper.sendEvent(context , "account_management", "invite_data", "invite_signup_no_invites", null);
                }

                // The service takes a list under "ExtraListOfGroups", so the single group is
                // wrapped in one.
                ArrayList<CabinGroup> groups = new ArrayList<>();
                groups.add(group);

                Intent serializeGroup = new Intent(context, ManageGroupService.class);
                serializeGroup.setAction("com.brarano.cabin.CREATE_GROUP");
                serializeGroup.putExtra("ExtraListOfGroups", groups);
                context.startService(serializeGroup);

                // begin to download all initial group data.
                InitialGroupContentDownloader downloader = new InitialGroupContentDownloader(context, group.getId());
                downloader.download();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The flag is true only when the provider held no groups before this creation.
                if (firstGroup) {
                    prefs.edit().putBoolean("ShouldRunFirstRunExperience", true).apply();
                } else {
                    prefs.edit().putBoolean("ShouldRunFirstRunExperience", false).apply();
                }
            }
        }

        return group;
    }

    @Override
    protected void onPostExecute(CabinGroup result) {
        Context context = mContextReference.get();

        if (context == null) {
            Log.w(TAG, "Could not handle create group result as context no longer exists.");
        } else {
            // The dialog exists only if onPreExecute had a context. An IllegalArgumentException
            // from dismiss is caught and logged so that result handling still runs.
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Could not dismiss progress dialog");
                }
            }

            // The no-network toast takes precedence over the generic error. A created group shows
            // no toast.
            if (!mHasNetwork) {
                Toast.makeText(context, context.getString(R.string.group_create_no_network), Toast.LENGTH_SHORT).show();
            } else if (result == null) {
                Toast.makeText(context, context.getString(R.string.group_create_unknown_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = mContextReference.get();

        if (context == null) {
            Log.w(TAG, "Could not show progress as context no longer exists.");
        } else {
            mProgressDialog = ProgressDialog.show(context, null, context.getString(R.string.group_create_progress));
        }
    }
}
