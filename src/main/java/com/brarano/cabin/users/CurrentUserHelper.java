package com.brarano.cabin.users;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.EmptyUser;
import com.brarano.cabin.CircusApplication;
import com.brarano.utils.PreferenceUtils;

/**
 * Helper for obtaining information about the current user <i>before</i> they have actually logged in.
 * Prefer using classes like {@link com.brarano.cabin.CircusApplication#getCurrentCabinUser()} when the user has already
 * logged in.
 */
public class CurrentUserHelper {
    /**
     * clearCurrentUserState wipes every key in this file, not only the user ID key.
     */
    protected static final String USER_ID_PREFERENCE_FILE = "CabinIdPref";
    protected static final String USER_ID_PREFERENCE_KEY = "StateCurrentId";


    private static final String TAG = CurrentUserHelper.class.getSimpleName();

    /**
     * Get the current user ID.  Will return null or an empty string only if the user is not logged in.  Otherwise
     * will return a valid ID.
     *
     * @param context {@link android.app.Activity} or {@link android.app.Service})
     * @return The current user ID
     */
    public static String getCurrentUserId(Context context){
        // Returns an empty string when the context is null, but null when nothing has been saved.
        // Test with TextUtils.isEmpty to cover both cases.
        String currentUserId = null;

        if(context == null){
            Log.w(TAG, "Not retrieving current user ID as context is null");
            currentUserId = new String();
        }
        else {
            SharedPreferences preferences = PreferenceUtils.getMultiProcessAwarePreferences(context,
                    USER_ID_PREFERENCE_FILE);
            currentUserId = preferences.getString(USER_ID_PREFERENCE_KEY, null);
        }

        return currentUserId;
    }

    /**
     * Set the current user ID.
     *
     * @param context A valid context
     * @param currentUserId The current user ID
     * @return True if the user ID was set, false otherwise.
     */
    public static boolean saveCurrentUserId(Context context, String currentUserId){
        // Empty or null IDs are refused, so a saved ID is never blank. That keeps hasLoggedIn
        // consistent.
        boolean wasSaved = false;

        if(context == null){
            Log.w(TAG, "No context available to set current user id.");
        }
        else if(TextUtils.isEmpty(currentUserId)){
            Log.w(TAG, "Not setting current user Id as value is null");
        }
        else {
            // Write the current user ID to the default shared preferences.
            SharedPreferences.Editor editor = PreferenceUtils.getMultiProcessAwarePreferences(context,
                    USER_ID_PREFERENCE_FILE).edit();
            editor.putString(USER_ID_PREFERENCE_KEY, currentUserId);
            // commit() writes synchronously. Its return value is not checked, so true below only
            // means the write was attempted.
            editor.commit();
            wasSaved = true;
        }

        return wasSaved;
    }

    /**
     * Clear the current user state.  Should only be called at log out.
     * @param context A valid context
     * @return True if the state was cleared.
     */
    public static boolean clearCurrentUserState(Context context){
        boolean wasCleared = false;

        if(context == null){
            Log.w(TAG, "No context available to clear current user state.");
        }
        else {
            // clear() drops the whole preference file, not just USER_ID_PREFERENCE_KEY.
            PreferenceUtils.getMultiProcessAwarePreferences(context, USER_ID_PREFERENCE_FILE)
                    .edit()
                    .clear()
                    .commit();

            wasCleared = true;
        }

        return wasCleared;
    }


    /**
     * Get whether or not the user has logged in yet.
     *
     * @param context {@link android.app.Activity} or {@link android.app.Service})
     * @return True if the user has logged in. Note that this doesn't tell you if the user is logged in which is
     * subtly different.
     */
    public static boolean hasLoggedIn(Context context){
        // True from the first saved ID until clearCurrentUserState runs. A null context reads as
        // not logged in.
        return !TextUtils.isEmpty(getCurrentUserId(context));
    }


    /**
     * Retrieve the current user from the in-memory value held by the application.
     * @param context The context
     * @return The {@link com.brarano.api.v2.model.CabinUser} if it could be found, a empty version of this otherwise.
     */
    public static CabinUser get(Context context){
        // Never returns null. A null context, an application that is not a CircusApplication, or
        // no in-memory user all give an EmptyUser.
        CabinUser currentUser = null;

        if(context == null){
            Log.w(TAG, "Could not retrieve current user");
            currentUser = new EmptyUser();
        }
        else if(!(context.getApplicationContext() instanceof CircusApplication)){
            Log.e(TAG, "Application context was not CircusApplication");
            currentUser = new EmptyUser();
        }
        else {
            currentUser = ((CircusApplication)context.getApplicationContext()).getCurrentCabinUser();
            if(currentUser == null){
                currentUser = new EmptyUser();
            }
        }

        return currentUser;
    }
}
