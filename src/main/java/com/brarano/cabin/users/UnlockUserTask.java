package com.brarano.cabin.users;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.routes.CabinUsersUnlock;
import com.brarano.cabin.R;
import com.brarano.cabin.groups.AbstractGroupManagementTask;
import com.brarano.cabin.models.provider.CircusContentContract;

import java.util.ArrayList;

/**
 * Task which manages unlocking a user via the REST API.
 */
public class UnlockUserTask extends AbstractGroupManagementTask {
    private static final String TAG = UnlockUserTask.class.getSimpleName();


    /**
     * The ID of the group the user is to be unlocked in.
     */
    protected String mGroupId;

    /**
     * The user's ID to unlock.
     */
    protected String mUserId;


    /**
     * Create a new instance of an {@link UnlockUserTask}.
     * @param context A valid {@link Context}
     * @param groupId A non-null  group Id.
     * @param userId The ID of the user who is going to be unlocked.
     */
    public UnlockUserTask(Context context, String groupId, String userId){
        super(context);
        mGroupId = groupId;
        mUserId = userId;
    }


    /**
     * Attempt to unlock the user then update the lock status in the database.
     *
     * @param context The {@link Context} for interacting with the content provider
     * @return true if the unlock call succeeded, false otherwise.
     */
    @Override
    protected Boolean doAction(Context context) {
        // True only when the server accepted the unlock and the local batch applied. If the
        // database update throws, this returns false even though the unlock went through remotely.
        Boolean success = false;

        CabinUsersUnlock unlockUserRoute = new CabinUsersUnlock(context, mGroupId, mUserId){
            @Override
            protected BasicApiResponse.NoNetworkResponse<Boolean> onNetworkUnavailable(Context context) {
                // Marks the task as having no network, so a missing connection can be told apart
                // from a rejected request.
                UnlockUserTask.this.mHasNetwork = false;
                return super.onNetworkUnavailable(context);
            }
        };

        BasicApiResponse<Boolean> unlockUserResponse = unlockUserRoute.sendRequest(mRequestFacade);
        // A null response or a false result skips the local update, leaving the stored state as it
        // was.
        if((unlockUserResponse != null) && unlockUserResponse.getResult()){
            // Update SQLite database
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentValues userGroupData = new ContentValues();
            // Unlocking clears the same isFrozen column that FreezeUserTask sets, written as the
            // string "0".
            userGroupData.put("isFrozen", String.valueOf(0));
            userGroupData.put("updatedAt", System.currentTimeMillis());
            // The selection matches every UserGroupData row for this user in any group, not only
            // mGroupId.
            operations.add(ContentProviderOperation.newUpdate(CircusContentContract.UserGroupData.CONTENT_URI)
                    .withSelection("userId = ?", new String[]{mUserId})
                    .withValues(userGroupData)
                    .build());
            try {
                // This authority must be the one serving UserGroupData.CONTENT_URI for the update
                // to reach that table.
                ContentProviderResult[] results = context.getContentResolver().applyBatch(
                        "com.brarano.cabin.content", operations);

                // Just for the logs
                int numUpdates = 0;
                for(int x = 0; x < results.length; ++x){
                    ContentProviderResult result = results[x];
                    numUpdates += result.count;
                }
                Log.i(TAG, "Updated " + numUpdates + " rows");
                success = true;
            } catch (Exception ex){
                Log.e(TAG, "Could not update unlock state from database.", ex);
            }
        }

        return success;
    }


    @Override
    protected int getProgressStringId() {
        return R.string.unlocking_account;
    }
}
