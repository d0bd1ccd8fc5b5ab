/*
 * Applies profile changes for the current user, passed as intent extras, on the IntentService
 * worker thread. onHandleIntent sends the share-data action to handleUpdateShareData, which writes
 * two columns through the content provider and pushes dirty users. Every other intent goes to
 * updateUser, which copies the current user, applies each extra that differs, and writes the copy
 * through the cache. When updateUser reports a change and the intent sets PUSH_CHANGE, the change
 * is pushed at once and a user sync service is started.
 */
package com.lanrodex.circus.profile;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.FileUploadService;
import com.lanrodex.circus.models.Cache;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.impl.CircusUserImpl;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.sync.AutoSyncReplacementService;
import com.lanrodex.circus.sync.SynchronizeAction;
import com.lanrodex.circus.sync.UsersSynchronizer;

import java.util.Date;

/**
 * Updates the current user with changed parameters from the intent extras. Only the non-empty extras are checked
 * and updated.
 */
public class UpdateUserService extends IntentService
{
	/**
	 * Extra keys read by updateUser; an empty or absent value for any of them means no change to
	 * that field.
	 */
	public static final String EMAIL = "email";
	
	@Deprecated
	public static final String ID = "id";
	public static final String NICKNAME = "nickName";

	/**
	 * Carries the new photo address, or NO_PROFILE_IMAGE to clear the photo.
	 */
	public static final String PROFILE_PHOTO_URL = "profilePhoto";

	public static final String ACTION_CHANGE_SHARE_DATA = "com.lanrodex.circus.user.update_share_data";
	public static final String EXTRA_SHARE_DATA = "ExtraShareData";
	
	public static final String PUSH_CHANGE = "ExtraPushChange";
	
	public static final String ROLE = "role";

	/**
	 * Read together with PROFILE_PHOTO_URL and passed to FileUploadService.getUpdatedUri when
	 * resolving the photo address.
	 */
	public static final String PROFILE_PHOTO_FILENAME = "ExtraPhotoId";
	/**
	 * NO_PROFILE_IMAGE and NO_ROLE hold the same marker, but each is compared only against its own
	 * extra, so they do not interfere.
	 */
	public static final String NO_PROFILE_IMAGE = "@remove@";
	public static final String NO_ROLE = "@remove@";
	private static final String TAG = UpdateUserService.class.getSimpleName();
	
	public UpdateUserService()
	{
		super(TAG);
	}

	/**
	 * Returns true only when some field was marked changed and the cache reported the row as
	 * UPDATED; synchronized serialises calls on this service instance.
	 */
	protected synchronized boolean updateUser(Intent intent)
	{
		boolean hasChanged = false;
		CircusUser user = CircusService.INSTANCE.getCurrentUser(this);
		if(user == null)
		{
			Log.w(TAG, "Did not update user as there is no current user.");
			return false;
		}
		
		// Changes go into a copy, so the user object returned by CircusService is not touched;
		// fields without a matching extra keep their current values.
		CircusUserImpl userToUpdate = new CircusUserImpl(user);

		String email = intent.getStringExtra(EMAIL);
		if(!TextUtils.isEmpty(email) && !user.getEmail().equals(email))
		{
			hasChanged = true;
			userToUpdate.setEmail(email);
		}
		
		String nickname = intent.getStringExtra(NICKNAME);
		// Unlike email, a missing current nickname counts as different, so any non-empty nickname
		// is written.
		if(!TextUtils.isEmpty(nickname) && (TextUtils.isEmpty(user.getNickname()) || !user.getNickname().equals(nickname)))
		{
			hasChanged = true;
			userToUpdate.setNickname(nickname);
		}
		
		// Only three values change the role: "@dad@" gives DAD, "@mom@" gives MOM and NO_ROLE
		// clears it; any other value is ignored. hasChanged is set even when the user already had
		// that role.
		if(intent.hasExtra(ROLE))
		{
			String role = intent.getStringExtra(ROLE);
			if(!TextUtils.isEmpty(role) )
			{
				if("@dad@".equals(role))
				{
					userToUpdate.setRole(CircusUser.Role.DAD);
					hasChanged = true;
				}
				else if("@mom@".equals(role))
				{
					userToUpdate.setRole(CircusUser.Role.MOM);
					hasChanged = true;
				}
				else if(NO_ROLE.equals(role))
				{
					userToUpdate.setRole(null);
					hasChanged = true;
				}
			}
		}

		String profileImageUrl = intent.getStringExtra(PROFILE_PHOTO_URL);
		String profilePhotoId = intent.getStringExtra(PROFILE_PHOTO_FILENAME);
		// Example: "@remove@" clears the photo; any other address is parsed and passed through
		// getUpdatedUri together with the photo file id before it is compared.
		if(!TextUtils.isEmpty(profileImageUrl))
		{
			if(NO_PROFILE_IMAGE.equals(profileImageUrl))
			{
				userToUpdate.setProfilePhotoUri(null);
				hasChanged = true;
			}
			else
			{
					Uri originalUri = Uri.parse(profileImageUrl);
					Uri profileImage = FileUploadService.getUpdatedUri(this, originalUri, profilePhotoId);
					// If getUpdatedUri returned a different address, the upload table entry stored
					// under the new address is removed, and only this case sets hasChanged for the
					// photo.
					if(!profileImage.equals(originalUri))
					{
						FileUploadService.deleteEntryFromTable(this, profileImage.toString());
						hasChanged = true;
					}

					//only set the photo uri when it differs from the current one
					if(!profileImage.equals(user.getProfilePhotoUri()))
					{
						userToUpdate.setProfilePhotoUri(profileImage);
					}
			}
		}

		// The timestamp and cache write happen even when no extra matched, so the cache's result,
		// not hasChanged alone, decides what is returned.
		userToUpdate.setUpdatedAt(new Date(System.currentTimeMillis()));
		Cache.QueryResult result = Cache.INSTANCE.insertOrUpdateUser(this, userToUpdate, Cache.CacheUpdateOptions.LOCAL_INSERTION);
		// Any result other than UPDATED forces false, so onHandleIntent does not push anything.
		if(result != Cache.QueryResult.UPDATED)
		{
			Log.d(TAG, "User record was not updated: " + result);
			hasChanged = false;
		}
		else if(getApplicationContext() instanceof CircusApplication)
		{
			((CircusApplication) getApplicationContext()).refreshCachedCurrentUser();
		}
		else
		{
			// The write has still succeeded here; only the application's cached copy of the
			// current user is left unrefreshed.
			Log.w(TAG, "Could not refresh current user as application context was not CircusApplication");
		}
		
		return hasChanged;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent has no extras or action, so there is nothing to apply.
		if(intent == null)
		{
			Log.w(TAG, "Could not update user as intent was not set.");
			return;
		}
		
		//handle any separate action cases
		if(ACTION_CHANGE_SHARE_DATA.equals(intent.getAction()))
		{
			handleUpdateShareData(intent);
			return;
		}
		
		Log.v(TAG, "updateUser");
		boolean hasUpdated = updateUser(intent);

		// The push runs synchronously on this worker thread, and only after it returns is the sync
		// service started with the SyncUsers action.
		if(hasUpdated && intent.hasExtra(PUSH_CHANGE) && intent.getBooleanExtra(PUSH_CHANGE, false))
		{
			Log.d(TAG, "Intent requested that the changes be pushed up immediately.");
			new UsersSynchronizer(this).synchronize(SynchronizeAction.PUSH_DIRTY);
			
			Intent autoSyncReplacementIntent = new Intent(this, AutoSyncReplacementService.class);
			autoSyncReplacementIntent.setAction("com.lanrodex.circus.sync.SyncUsers");
			startService(autoSyncReplacementIntent);
		}
	}

	/**
	 * Sets isDirty to 1 and isSharingData to 1 or 0 in a single provider update keyed by the
	 * current user's id, then pushes dirty users when any row changed; a missing EXTRA_SHARE_DATA
	 * counts as false.
	 */
	protected void handleUpdateShareData(Intent intent)
	{
		CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(this);
		if(currentUser == null)
		{
			Log.w(TAG, "Could not update share data value as current user is null.");
			return;
		}
		
		boolean shareData = intent.getBooleanExtra(EXTRA_SHARE_DATA, false);
		Log.v(TAG, "Handling update of share data, setting to " + shareData);
		
		ContentValues values = new ContentValues(2);
		values.put("isDirty", 1);
		values.put("isSharingData", shareData ? 1 : 0);
		
		int changed = getContentResolver().update(CircusContentContract.Users.CONTENT_URI, values, "id = ? ", new String []{currentUser.getId()});
		// Exactly one row is expected; zero or several rows only log a warning, and if several
		// matched the push below still runs.
		if(changed != 1)
		{
			Log.w(TAG, "Changed " + changed + " rows when attempting to update share data value.");
		}
		
		if(changed > 0)
		{
			new UsersSynchronizer(this).synchronize(SynchronizeAction.PUSH_DIRTY);
		}
	}
}
