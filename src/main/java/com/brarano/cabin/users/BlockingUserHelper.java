package com.brarano.cabin.users;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.CabinUserImpl;
import com.brarano.api.v2.model.impl.EmptyUser;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.utils.CursorUtils;

/**
 * Helper for obtaining information about a specific {@link com.brarano.api.v2.model.CabinBlockingUser}.
 */
public class BlockingUserHelper {
    private static final String TAG = BlockingUserHelper.class.getSimpleName();


    /**
     * Never returns null. A null context or an empty ID gives an EmptyUser with no ID. An ID with
     * no matching row gives an EmptyUser that keeps that ID.
     */
    public static CabinUser getUser(Context context, String userId){
        CabinUser user = null;

        if(context != null && !TextUtils.isEmpty(userId)){
            Cursor userCursor = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                // "LIMIT 1" is appended to the sort order so that at most one row comes back, even
                // if the ID appears more than once.
                userCursor = contentResolver.query(
                        CircusContentContract.Users.CONTENT_URI,
                        null,
                        "id = ?",
                        new String[]{userId},
                        "_id ASC LIMIT 1"
                );

                // There should only be 1 for a given user ID and one is enough
                if(userCursor != null && userCursor.getCount() > 0) {
                    // Move cursor to first record and check that we have successfully done so
                    if (userCursor.moveToFirst()) {
                        // The cursor is closed in the finally block right after this, so the user
                        // object has to take what it needs here.
                        user = new CabinUserImpl(userCursor);
                    }
                }
            }
            finally {
                // Dispose of cursor in all cases
                CursorUtils.safeClose(userCursor);
            }

            // Only reached with a usable context and ID, so the fallback below can keep the
            // requested ID.
            if(user == null){
                // No user found for the user Id.
                Log.w(TAG, "No user found for id " + userId);
                user = new EmptyUser(userId);
            }
        }
        else {
            user = new EmptyUser();
        }

        return user;
    }
}
