package com.brarano.api.v2.model.impl;

import android.util.Log;

/**
 * Placeholder user with only an id at most; every other field stays null and the lists and maps
 * are empty.
 */
public class EmptyUser extends CabinUserImpl {

    // Constants
    private static final String TAG = EmptyUser.class.getSimpleName();


    public EmptyUser() {
        super();
        // This is an invalid user, required fields not set.
        Log.e(TAG, "Creating an empty user as required user could not be retrieved.");
    }

    /**
     * Only mId is set; callers cannot tell this object apart from a real user without checking the
     * type.
     */
    public EmptyUser(String userId) {
        super();
        this.mId = userId;
        // This is an invalid user, required fields not set.
        Log.e(TAG, "Creating an empty user as required user could not be retrieved for " + userId);
    }
}
