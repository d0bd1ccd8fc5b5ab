package com.brarano.cabin.users;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.utils.CursorUtils;

/**
 * Service responsible for updating the current user in the database.  The current user ID must already be
 * available to this service.
 */
public class UpdateCurrentUserService extends IntentService implements CircusContentContract.Users {

    /** The profile photo argument name */
    public final static String EXTRA_PROFILE_PHOTO_URI = "profilePhoto";

    /** The email argument name */
    public final static String EXTRA_EMAIL = "email";

    /** The nickname argument name */
    public final static String EXTRA_NICKNAME = "nickName";

    /** The lastName argument name */
    public final static String EXTRA_LASTNAME = "lastName";

    /** The avatar argument name */
    public final static String EXTRA_AVATARS = "avatars";


    protected static final String USER_QUERY_WHERE = "id = ? ";
    private static final String TAG = UpdateCurrentUserService.class.getSimpleName();


    public UpdateCurrentUserService() {
        super(TAG);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the blocking provider
     * calls below stay off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null){
            Log.w(TAG, "No intent provided.  Not doing any action");
        }
        else {
            String currentUserId = CurrentUserHelper.getCurrentUserId(this);
            if(TextUtils.isEmpty(currentUserId)){
                Log.w(TAG, "Cannot update current user as no current user has been set!");
            }
            else {
                // Only the extras present end up in values; columns with no entry keep their
                // stored contents on update.
                ContentValues values = new ContentValues();

                // Only add a non-empty nick name
                String nickName = intent.getStringExtra(EXTRA_NICKNAME);
                if(!TextUtils.isEmpty(nickName)){
                    values.put("nickName", nickName);
                }

                // Put the last name, this value can be empty
                if(intent.hasExtra(EXTRA_LASTNAME)){
                    // Written whenever the extra is present, so an empty or null extra clears the
                    // stored last name. Nickname and avatars are never cleared this way.
                    values.put("lastName", intent.getStringExtra(EXTRA_LASTNAME));
                }

                // Only add if valid
                String email = intent.getStringExtra(EXTRA_EMAIL);
                // find() accepts an address anywhere inside the string, so text around a valid
                // address still passes. An email that fails the check is dropped without notice.
                if(!TextUtils.isEmpty(email) && (Patterns.EMAIL_ADDRESS.matcher(email)).find()){
                    values.put("email", email);
                }

                // The profile photo string can be empty
                if(intent.hasExtra(EXTRA_PROFILE_PHOTO_URI)){
                    // As with lastName, a present but empty or null extra clears the stored photo.
                    values.put("profilePhoto", intent.getStringExtra(EXTRA_PROFILE_PHOTO_URI));
                }

                // Only add non-empty avatars
                String avatars = intent.getStringExtra(EXTRA_AVATARS);
                if(!TextUtils.isEmpty(avatars)){
                    values.put("avatars", avatars);
                }

                // Now check if the user exists
                boolean userExists = true;
                String[] firstQueryArgs = {
                        currentUserId,
                };
                Cursor userCursor = null;
                try {
                    // Only "id" is projected because the row is used just to test whether it
                    // exists.
                    userCursor = getContentResolver().query(CONTENT_URI,
                            new String[]{"id"},
                            USER_QUERY_WHERE,
                            firstQueryArgs,
                            "_id ASC LIMIT 1");

                    // A null cursor counts as "not found" and leads to an insert rather than an
                    // update.
                    if(userCursor == null || userCursor.getCount() == 0){
                        userExists = false;
                    }
                }
                finally {
                    // Dispose of cursor in all cases
                    CursorUtils.safeClose(userCursor);
                }

                // Depending on whether the user exists or not is what we do at this point.
                if(userExists) {
                    // The current user exists.  Update the record locally
                    values.put("updatedAt", System.currentTimeMillis());
                    // isDirty 1 marks the row as changed locally. A freshly inserted row gets 0
                    // instead.
                    values.put("isDirty", 1);

                    Log.d(TAG, "Updating current user record " + currentUserId);

                    // Uses the same selection as the lookup. Any count other than one is only
                    // logged, not corrected.
                    int rowsUpdated = getContentResolver().update(
                            CONTENT_URI,
                            values,
                            USER_QUERY_WHERE,
                            firstQueryArgs
                    );
                    if(rowsUpdated != 1){
                        Log.e(TAG, "Incorrect update of current user record.  Updated: " + rowsUpdated);
                    }
                }
                else {
                    // The user could not be found locally, so insert a new record.
                    values.put("id", currentUserId);
                    // A new row gets createdAt = now and updatedAt = 0. An update instead sets
                    // updatedAt to now.
                    values.put("createdAt", System.currentTimeMillis());
                    values.put("updatedAt", 0);
                    values.put("isDirty", 0);

                    // The existence check and this insert are separate provider calls, not one
                    // transaction.
                    Uri insertedUserData = getContentResolver().insert(CircusContentContract.Users.CONTENT_URI, values);
                    if(insertedUserData != null){
                        Log.d(TAG, "Inserted current user record to " + insertedUserData);
                    }
                    else {
                        Log.e(TAG, "Could not insert current user into database");
                    }
                }
            }
        }
    }
}
