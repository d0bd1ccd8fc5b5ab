/*
 * Runs on the IntentService worker thread and applies profile changes, carried as intent extras,
 * to the current user's row in the local Users table. updateUser loads the stored user, compares
 * each extra with it and collects only the changed fields into ContentValues. When anything
 * changed, it marks the row dirty and stamps it, writes it through the content resolver and then
 * asks CabinUserSynchronizer to push dirty users to the server. Local photo and avatar URIs are
 * swapped for their uploaded locations when FileUploadService reports one, and any avatar swap
 * triggers a local broadcast.
 */
package com.brarano.cabin.accounts;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v1.model.Avatar;
import com.brarano.api.v1.model.MyAvatarsMetadata;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.FileUploadService;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.BlockingUserHelper;
import com.brarano.cabin.users.CurrentUserHelper;

/**
 * Stores the profile changes of the current user and pushes them to the
 * server.
 * 
 */
public class UpdateProfileService extends IntentService {

    /**
     * These constants name the intent extras and, for nickname, last name, avatars and profile
     * photo, are also used as the ContentValues column keys of the Users row.
     */
    public static final String NICKNAME = "nickName";
    public static final String LAST_NAME = "lastName";
    public static final String EMAIL = "email";
    public static final String AVATARS = "avatars";
    public static final String PROFILE_PHOTO_URL = "profilePhoto";
    public static final String PROFILE_PHOTO_FILENAME = "ExtraPhotoId";
    /**
     * Sentinel value of the profile photo extra that means the photo should be cleared; it is
     * stored as an empty string.
     */
    public static final String NO_PROFILE_IMAGE = "@remove@";
    public static final String PUSH_CHANGE = "ExtraPushChange";

    private static final String TAG = UpdateProfileService.class
            .getSimpleName();

    public UpdateProfileService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            updateUser(intent);
        }
    }

    /**
     * Returns true only when at least one field differed and the update changed one or more rows;
     * it returns false when there is no current user, nothing changed or no row matched.
     */
    protected boolean updateUser(Intent intent) {
        boolean updated = false;
        String userId = CurrentUserHelper.getCurrentUserId(this);
        CabinUser user = BlockingUserHelper.getUser(this, userId);
        if ((user != null) && (intent != null)) {
            ContentValues values = new ContentValues();
            String nickname = intent.getStringExtra(NICKNAME);
            // The comparison ignores case but not whitespace, and the value is trimmed before
            // storing: stored "Ann" and extra "ann " differ, so "ann" is written.
            if (!TextUtils.isEmpty(nickname)) {
                if ((TextUtils.isEmpty(user.getNickname()))
                        || !(user.getNickname()
                                .equalsIgnoreCase(nickname))) {
                    values.put(NICKNAME, nickname.trim());
                }
            }
            String lastName = intent.getStringExtra(LAST_NAME);
            // Unlike the nickname, a last name extra that is present but null still gets written,
            // as null, whenever the stored one is non-empty and comparison fails. A missing extra
            // leaves the stored last name untouched.
            if (intent.hasExtra(LAST_NAME) && ((TextUtils.isEmpty(user.getLastname()))
                    || !(user.getLastname()
                            .equalsIgnoreCase(lastName)))) {
                if (lastName != null) lastName = lastName.trim();
                values.put(LAST_NAME, lastName);
            }

            String profileImageUrl = intent
                    .getStringExtra(PROFILE_PHOTO_URL);
            String profilePhotoId = intent.getStringExtra(PROFILE_PHOTO_FILENAME);
            if (!TextUtils.isEmpty(profileImageUrl)) {
                // The sentinel is checked before URI parsing, so "@remove@" never reaches
                // FileUploadService.
                if (NO_PROFILE_IMAGE.equals(profileImageUrl)) {
                    values.put(PROFILE_PHOTO_URL, "");
                } else {
                    Uri originalUri = Uri.parse(profileImageUrl);
                    // The photo file name lets FileUploadService look up an uploaded location for
                    // a local URI; when a different URI comes back, its upload table entry is
                    // deleted and the new URI is stored.
                    Uri profileImage = FileUploadService.getUpdatedUri(this, originalUri, profilePhotoId);
                    if(!profileImage.equals(originalUri)) {
                        FileUploadService.deleteEntryFromTable(this, profileImage.toString());
                        values.put(PROFILE_PHOTO_URL, profileImage.toString());
                    }
                    // The resolved URI is also stored whenever it differs from the user's current
                    // photo, even if no upload swap happened.
                    if (!profileImage.equals(user.getProfilePhotoUri())) {
                        values.put(PROFILE_PHOTO_URL, profileImage.toString());
                    }
                }
            }

            boolean mustSendAvatarsToBroadcaster = false;
            // Avatars are written whenever the extra is present, serialized back to JSON after any
            // media swaps.
            if (intent.hasExtra(AVATARS)) {
                MyAvatarsMetadata myAvatars = new MyAvatarsMetadata(
                        intent.getStringExtra(AVATARS));
                // replace local avatar media with their uploaded locations, if any
                if(!myAvatars.canSyncToServer()) {
                    // Each avatar type is checked, and only local media with an uploaded
                    // counterpart is changed; its local file name and path are cleared so it
                    // refers only to the uploaded media.
                    for (Avatar.AvatarType type : Avatar.AvatarType.values()) {
                        Avatar avatar = myAvatars.getAvatar(type);
                        if (avatar != null && avatar.isLocalMedia()) {
                            Uri originalUri = avatar.getMedia();
                            Uri updatedUri = FileUploadService.getUpdatedUri(this,
                                    originalUri,
                                    avatar.getLocalFilename());
                            if(!updatedUri.equals(originalUri)) {
                                avatar.setMedia(updatedUri);
                                avatar.setLocalFilename(null);
                                avatar.setLocalPath(null);
                                FileUploadService.deleteEntryFromTable(this, updatedUri.toString());
                                mustSendAvatarsToBroadcaster = true;
                            }
                        }
                    }
                }
                if (myAvatars != null || mustSendAvatarsToBroadcaster) {
                    values.put(AVATARS, (myAvatars != null ? myAvatars.asJsonString() : ""));
                }
            }
            if (values.size() == 0) {
                Log.d(TAG, "No fields to update for user.");
            } else {
                // we need to mark the user as dirty...
                values.put("isDirty", 1);
                // The timestamp uses the device clock in milliseconds since the epoch.
                values.put("updatedAt", System.currentTimeMillis());

                // Sent only when at least one avatar's media was replaced, so listeners can reload
                // stickers.
                if (mustSendAvatarsToBroadcaster) {
                    Log.d(TAG, "Sending stickers updated local broadcast from update profile service.");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                            new Intent("com.lanrodex.circus.StickersUpdated"));
                }
                // perform update
                int numRowsChanged = getContentResolver().update(
                                     CircusContentContract.Users.CONTENT_URI,
                                     values, "id = ?", new String[] { userId });
                // The in-memory user is refreshed and the push is started only when the row write
                // actually changed something.
                if (numRowsChanged > 0) {
                    // The user held in memory is read again, so the app shows the new profile.
                    if (getApplicationContext() instanceof CircusApplication) {
                        ((CircusApplication) getApplicationContext()).refreshCachedCurrentUser();
                    }
                    CabinUserSynchronizer sync = new CabinUserSynchronizer(this);
                    // PUSH_DIRTY sends the rows flagged isDirty above to the server.
                    sync.synchronize(SynchronizeAction.PUSH_DIRTY);
                    updated = true;
                }
            }

        } else {
            // Reached when there is no stored current user or the intent is null.
            Log.w(TAG, "Did not update user as there is no current user.");
        }

        return updated;
    }

}
