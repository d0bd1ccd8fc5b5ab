/*
 * Shows a user's profile photo in an ImageView and judges from a last-update time whether a user
 * counts as connected. loadProfilePhoto passes a real user's photo URI and email to the shared
 * image loader, and gives null or empty users the removed-user default image.
 */
package com.brarano.cabin.users;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.EmptyUser;
import com.brarano.cabin.Constants;
import com.brarano.cabin.profile.ProfileImageHelper;
import com.brarano.cabin.profile.ProfileImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Utility class for displaying User's data.
 */
public class UserHelper {

    public static void loadProfilePhoto(
            Context context,
            CabinUser user,
            ImageView profilePhotoView
    ){

        // With no context or view nothing is done, not even the scale type change.
        if(context != null && profilePhotoView != null){
            profilePhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // An EmptyUser is handled like null and gets the placeholder instead of a load.
            if (user != null && !(user instanceof EmptyUser)) {
                // Stays null when the user has no photo URI, and displayImage is still called with
                // it.
                String profilePhotoUri = null;
                if (user.getProfilePhotoUri() != null) {
                    profilePhotoUri = user.getProfilePhotoUri().toString();
                }

                final boolean shouldCircle = false;

                ImageLoader.getInstance().displayImage(
                        profilePhotoUri,
                        profilePhotoView,
                        new ProfileImageLoadingListener(
                                context,
                                user.getEmail(),
                                shouldCircle));
            } else {
                Drawable defaultPhoto = ProfileImageHelper.getInstance().getDefaultImageForRemovedUser(context);
                if (defaultPhoto != null) {
                    profilePhotoView.setImageDrawable(defaultPhoto);
                }
            }

        }
    }

    public static boolean isUserConnected(long updatedAt){
        long currentTime = System.currentTimeMillis();
        // Clamping to now gives a future timestamp an interval of 0, so it counts as connected;
        // e.g. now 10000 and updatedAt 4000 give 6000.
        long connectedInterval = currentTime - Math.min(updatedAt, currentTime);
        // Users updated within the last 90 minutes count as connected
        boolean isUserConnected = connectedInterval < Constants.DISCONNECTED_USER_INTERVAL;

        return isUserConnected;
    }
}
