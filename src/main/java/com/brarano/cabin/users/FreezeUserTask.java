package com.brarano.cabin.users;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.routes.CabinUsersFreeze;
import com.brarano.cabin.R;
import com.brarano.cabin.groups.AbstractGroupManagementTask;
import com.brarano.cabin.models.provider.CircusContentContract;

import java.util.ArrayList;

/**
 * Task which manages freezing a user via the REST API.
 */
public class FreezeUserTask extends AbstractGroupManagementTask {
    private static final String TAG = FreezeUserTask.class.getSimpleName();


    /**
     * The ID of the group the user is to be frozen from.
     */
    protected String mGroupId;

    /**
     * The user's ID to freeze.
     */
    protected String mUserId;



    /**
     * Create a new instance of an {@link FreezeUserTask}.
     * @param context A valid {@link Context}
     * @param groupId A non-null  group Id.
     * @param userId The ID of the user who is going to be frozen.
     */
    public FreezeUserTask(Context context, String groupId, String userId){
        super(context);
        mGroupId = groupId;
        mUserId = userId;
    }


    /**
     * Attempt to freeze the user then update the freeze status in the database.
     *
     * @param context The {@link Context} for interacting with the content provider
     * @return true if the freeze call succeeded, false otherwise.
     */
    @Override
    protected Boolean doAction(Context context) {
        // True only when the server accepted the freeze and the local batch applied. If the
        // database update throws, this returns false even though the freeze went through remotely.
        Boolean success = false;

        CabinUsersFreeze freezeUserRoute = new CabinUsersFreeze(context, mGroupId, mUserId){
            @Override
            protected BasicApiResponse.NoNetworkResponse<Boolean> onNetworkUnavailable(Context context) {
                // Marks the task as having no network, so a missing connection can be told apart
                // from a rejected request.
                FreezeUserTask.this.mHasNetwork = false;
                return super.onNetworkUnavailable(context);
            }
        };

        BasicApiResponse<Boolean> freezeUserResponse = freezeUserRoute.sendRequest(mRequestFacade);
        // A null response or a false result skips the local update, leaving the stored freeze
        // state as it was.
        if((freezeUserResponse != null) && freezeUserResponse.getResult()){
            // Update SQLite database
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentValues userGroupData = new ContentValues();
            // isFrozen is stored as the string "1". UnlockUserTask writes "0" the same way.
            userGroupData.put("isFrozen", String.valueOf(1));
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
                    // Zero rows updated still counts as success; the total is only logged.
                    numUpdates += result.count;
                }
                Log.i(TAG, "Updated " + numUpdates + " rows");
                success = true;
            } catch (Exception ex){
                Log.e(TAG, "Could not update freeze state from database.", ex);
            }
        }

        return success;
    }


    @Override
    protected int getProgressStringId() {
        return R.string.freezing_account;
    }
}
