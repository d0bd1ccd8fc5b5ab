package com.brarano.cabin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.OnSessionExpiredListener;
import com.brarano.api.communication.MultiProcessAwareCookieStore;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.CircusServiceListener;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v1.model.impl.CircusUserImpl;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.CabinUserImpl;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.location.StartPlayUpdatesService;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.impl.StickerMetadata;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.CursorUtils;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

/**
 * The app's Application: sets up the image loader and the analytics tracker, keeps the users of
 * the local cache in memory, and answers the API library's login and session callbacks.
 */
public class CircusApplication extends Application implements CircusServiceListener, OnSessionExpiredListener {
    private static final String TAG = CircusApplication.class.getSimpleName();

    protected Tracker mTracker;
    protected HashMap<String, CircusUser> mAllUsers;
    protected CabinUser mCurrentCabinUser;

    @Override
    public void onCreate() {
        super.onCreate();
        // The API setting holds for every request of this process, whichever screen comes first.
        CabinFragmentActivity.setDebugApiUrl(this);
        mTracker = new Tracker();
        // Stickers are the app's own metadata type; the library parses those it knows.
        ModelFactory.INSTANCE.addAdditionalMeatadataType(new StickerMetadata());
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(getDefaultDisplayOptionsBuilder().build())
                .build());
        // Background location and activity updates are registered for a logged-in user.
        if (CurrentUserHelper.hasLoggedIn(this)) {
            startService(new Intent(this, StartPlayUpdatesService.class));
        }
    }

    /**
     * Images are kept in memory and on disc unless a caller says otherwise.
     */
    public static DisplayImageOptions.Builder getDefaultDisplayOptionsBuilder() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true);
    }

    public Tracker getTracker() {
        return mTracker;
    }

    /**
     * Every user of the local cache, by id. Read from the cache again when <code>forceRefresh</code>
     * is set or nothing was read yet.
     */
    public synchronized HashMap<String, CircusUser> getAllUsers(boolean forceRefresh) {
        if (forceRefresh || mAllUsers == null) {
            HashMap<String, CircusUser> users = new HashMap<String, CircusUser>();
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(CircusContentContract.Users.CONTENT_URI, null, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    CircusUser user = new CircusUserImpl(cursor);
                    users.put(user.getId(), user);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not read the users.", e);
            } finally {
                CursorUtils.safeClose(cursor);
            }
            mAllUsers = users;
        }
        return mAllUsers;
    }

    /**
     * The logged-in user as the local cache holds it, or null when there is none.
     */
    public synchronized CabinUser getCurrentCabinUser() {
        String userId = CurrentUserHelper.getCurrentUserId(this);
        if (mCurrentCabinUser == null && !TextUtils.isEmpty(userId)) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(CircusContentContract.Users.CONTENT_URI, null,
                        "id = ?", new String[] { userId }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    mCurrentCabinUser = new CabinUserImpl(cursor);
                }
            } finally {
                CursorUtils.safeClose(cursor);
            }
        }
        return mCurrentCabinUser;
    }

    /**
     * Drops the users held in memory, so the next read sees the local cache's changes.
     */
    public synchronized void refreshCachedCurrentUser() {
        mCurrentCabinUser = null;
        mAllUsers = null;
    }

    @Override
    public CircusUser getCurrentUser() {
        return getUserById(CurrentUserHelper.getCurrentUserId(this));
    }

    @Override
    public CircusUser getUserById(String userId) {
        CircusUser user = getAllUsers(false).get(userId);
        return user != null ? user : getAllUsers(true).get(userId);
    }

    @Override
    public void updateLoginState(String userId, String accessToken, String gcmId) {
        CurrentUserHelper.saveCurrentUserId(this, userId);
        refreshCachedCurrentUser();
    }

    /**
     * The user was logged out (a session that expired, say). The local logout runs once the main
     * thread has handled what is queued, so the session-expired receivers that this logout's
     * broadcast reaches still find the user and show why.
     */
    @Override
    public void onLogout(String message) {
        Log.i(TAG, "Logged out" + (message != null ? ": " + message : ""));
        refreshCachedCurrentUser();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                performLogout();
            }
        });
    }

    /**
     * Clears the session, the logged-in user and the local cache.
     */
    @Override
    public boolean performLogout() {
        new MultiProcessAwareCookieStore(this).clear();
        boolean cleared = CurrentUserHelper.clearCurrentUserState(this);
        Cache.INSTANCE.removeAllCachedData(this);
        refreshCachedCurrentUser();
        return cleared;
    }

    /**
     * A request of the v2 routes found the session expired: handled as the v2 requests handle it.
     */
    @Override
    public void onSessionExpired(Context context, String url, ServerResponse response) {
        CabinRequestFacade.getInstance().getSessionExpiredListener().onSessionExpired(context, url, response);
    }
}
