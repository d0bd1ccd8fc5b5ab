/*
 * Keeps an in-memory table of users keyed by id, rebuilt from a content provider cursor each time
 * the users loader finishes. The first load() starts that loader, and getCurrentUser throws until
 * load() has run. When a users pass finds an unknown or newer user, the table reference is swapped
 * and the device and group loaders are restarted. Their rows are then merged into the user objects
 * already in the new table. Each loader pushes a bare signal into its own subject, and the
 * combined observable emits a copy of the table once all three have signalled at least once, and
 * again on each later signal.
 */
package com.brarano.cabin.users;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.UserDeviceData;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.CabinUserImpl;
import com.brarano.api.v2.model.impl.EmptyUser;
import com.brarano.api.v2.model.impl.UserDeviceDataImpl;
import com.brarano.api.v2.model.impl.UserGroupDataImpl;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.utils.CursorUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import rx.Observable;
import rx.functions.Func3;
import rx.observables.ConnectableObservable;
import rx.subjects.PublishSubject;

/**
 * Caches all users from the content provider, then attaches device and group data to them through
 * two secondary loaders. Changes go out to registered callbacks and to the shared observable
 * returned by subscribeToUsers.
 */
public class UserStore implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Each callback receives the store's current table reference, not a copy as the observable
     * gives, so device and group merges made later on the same user objects are visible through
     * it.
     */
    public interface UserStoreCallbacks {
        public void onUsersUpdated(Hashtable<String, CabinUser> allUsers);
        public void onUserDevicesUpdated(Hashtable<String, CabinUser> allUsers);
        public void onUserGroupDataUpdated(Hashtable<String, CabinUser> allUsers);
        public void onNoUserResults();
    }

    /**
     * No-op implementation, so a listener can override only the events it needs, as the profile
     * location fragment does for device updates.
     */
    public static class UserStoreCallbacksAdapter implements UserStoreCallbacks {
        @Override
        public void onUsersUpdated(Hashtable<String, CabinUser> allUsers){}
        @Override
        public void onUserDevicesUpdated(Hashtable<String, CabinUser> allUsers){}
        @Override
        public void onUserGroupDataUpdated(Hashtable<String, CabinUser> allUsers){}
        @Override
        public void onNoUserResults(){}
    }

    private static final String TAG = UserStore.class.getSimpleName();

    /**
     * Ids for loaders on the supplied LoaderManager; onCreateLoader builds a loader only for the
     * first three and returns null for any other id.
     */
    protected static final int LOADER_ALL_USERS = 991;
    protected static final int LOADER_USER_DEVICE_DATA = 992;
    protected static final int LOADER_USER_GROUP_DATA = 993;
    protected static final int LOADER_LOCATION_DATA = 994;

    protected LoaderManager mLoaderManager;
    /**
     * Held weakly so the store does not keep the Context alive; onCreateLoader returns null once
     * it has been collected.
     */
    protected WeakReference<Context> mContextReference;
    protected PublishSubject<HashMap<String, CabinUser>> mPublisher;
    private PublishSubject<Void> mAllUserPublisher;
    private PublishSubject<Void> mUserDevicePublisher;
    private PublishSubject<Void> mUserGroupPublisher;
    private Observable<HashMap<String, CabinUser>> mUsersObservable;
    /**
     * Volatile because a users load replaces the whole table by reference instead of editing it,
     * so readers see either the old table or the new one.
     */
    protected volatile Hashtable<String, CabinUser> mUserMap;
    /**
     * A HashSet, so registering the same callback object twice still delivers each event to it
     * only once.
     */
    protected HashSet<UserStoreCallbacks> mRegisteredCallbacks;
    /**
     * Set by the first load() that has a LoaderManager; it chooses between initLoader and
     * restartLoader and gates getCurrentUser.
     */
    private volatile boolean mIsInitialized;
    // Distinguishes the initial load from later reloads of the db.
    protected volatile boolean mIsInitialLoad;

    /**
     * The observable pipeline is built here, so subscribers can attach before load() is called; no
     * data is queried until load().
     */
    public UserStore(Context ctx, LoaderManager loaderManager){
        mContextReference = new WeakReference<>(ctx);
        mLoaderManager = loaderManager;
        mUserMap = new Hashtable<>();
        mRegisteredCallbacks = new HashSet<>();
        mIsInitialized = false;
        mIsInitialLoad = false;
        subscribeToUsers();
    }

    /**
     * The first call marks the store initialised and uses initLoader; later calls restart the
     * loader to force a fresh query. With no LoaderManager nothing happens and the store stays
     * uninitialised, so getCurrentUser would still throw; the store is returned either way for
     * chaining.
     */
    public UserStore load(){
        if(mLoaderManager != null){
            if(mIsInitialized){
                mLoaderManager.restartLoader(LOADER_ALL_USERS, null, this);
            }else{
                mIsInitialized = true;
                mIsInitialLoad = true;
                mLoaderManager.initLoader(LOADER_ALL_USERS, null, this);
            }
        }
        return this;
    }

    /**
     * The three subjects and the combined observable are created once, when the store is built.
     * Every call returns the same observable, which replays the latest value to new subscribers.
     */
    public Observable<HashMap<String, CabinUser>> subscribeToUsers(){
        if(mUsersObservable != null){
            return mUsersObservable;
        }
        mAllUserPublisher = PublishSubject.create();
        mUserDevicePublisher = PublishSubject.create();
        mUserGroupPublisher = PublishSubject.create();
        // Waits for all three to send back some data before putting out a value
        ConnectableObservable<HashMap<String, CabinUser>> combined = Observable.combineLatest(mAllUserPublisher, mUserDevicePublisher, mUserGroupPublisher,
                new Func3<Void, Void, Void, HashMap<String, CabinUser>>() {
                    @Override
                    public HashMap<String, CabinUser> call(Void userPublish, Void devicePublish, Void groupPublish) {
                        // Shallow copy taken at emission time: subscribers get their own map, but
                        // the CabinUser objects inside are shared with the store. The three Void
                        // arguments carry no data and act only as triggers.
                        return new HashMap<>(mUserMap);
                    }
                }
        ).replay(1);
        // Connecting now makes the replay buffer listen at once, so signals sent before anyone
        // subscribes still feed combineLatest, and the latest combined value reaches late
        // subscribers.
        combined.connect();
        mUsersObservable = combined;
        return mUsersObservable;
    }

    /**
     * Resolves the id stored by CurrentUserHelper against the cached table. A null context gives
     * an EmptyUser even before load(). An empty id gives a blank EmptyUser. An id not yet in the
     * table, for example before the first users result arrives, gives an EmptyUser carrying that
     * id. Otherwise it throws if load() has not run.
     */
    public CabinUser getCurrentUser(Context ctx){
        CabinUser user;
        if(ctx == null){
            user = new EmptyUser();
        }else if(!mIsInitialized){
            throw new RuntimeException("Attempting to get current user without initializating user store.");
        }else{
            String userId = CurrentUserHelper.getCurrentUserId(ctx);
            if(TextUtils.isEmpty(userId)){
                Log.w(TAG, "Current user ID is not known");
                user = new EmptyUser();
            }else if(mUserMap.containsKey(userId)){
                user = mUserMap.get(userId);
            }else{
                Log.w(TAG, "Could not find current user in user map. Initial load: " + mIsInitialLoad);
                user = new EmptyUser(userId);
            }
        }
        return user;
    }

    public UserStore registerCallbacks(UserStoreCallbacks callback){
        mRegisteredCallbacks.add(callback);
        return this;
    }

    /**
     * Only an empty users result calls this; empty device or group results just signal their
     * subjects.
     */
    private void sendNoDataCallback(){
        for(UserStoreCallbacks callback: mRegisteredCallbacks){
            callback.onNoUserResults();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        Context ctx = mContextReference.get();
        if(ctx == null) {
            Log.e(TAG, "Could not create loader for " + id + " as context is null");
        }else{
            switch(id){
                case LOADER_ALL_USERS:
                    loader = new CursorLoader(ctx, CircusContentContract.Users.CONTENT_URI, null, null, null, null);
                    break;
                case LOADER_USER_DEVICE_DATA:
                    loader = new CursorLoader(ctx, CircusContentContract.UserDeviceData.CONTENT_URI, null, null, null, null);
                    break;
                case LOADER_USER_GROUP_DATA:
                    loader = new CursorLoader(ctx, CircusContentContract.UserGroupData.CONTENT_URI, null, null, null, null);
                    break;
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if(loader != null) {
            switch (loader.getId()) {
                case LOADER_ALL_USERS:
                    // Cleared on any finished users load, empty or not, so the warning in
                    // getCurrentUser shows whether a first result has arrived.
                    mIsInitialLoad = false;
                    // moveToFirst also positions the cursor on the first row, which the do-while
                    // below reads before advancing.
                    if (data == null || data.getCount() == 0 || !data.moveToFirst()) {
                        Log.w(TAG, "No users retrieved");
                        // The cached table is left as it was; only the no-results callback and the
                        // users signal go out.
                        sendNoDataCallback();

                        // Fire off subscription, even if there was no data.
                        if(mAllUserPublisher != null){
                            mAllUserPublisher.onNext(null);
                        }
                    } else {
                        boolean hasNewData = false;
                        CabinUser user;
                        // Built fresh on each pass, so users absent from the new cursor drop out
                        // once the pointer is swapped.
                        Hashtable<String, CabinUser> newUserMap = new Hashtable<>();

                        do {
                            user = new CabinUserImpl(data);

                            if (TextUtils.isEmpty(user.getId())) {
                                Log.w(TAG, "User has no ID.  Skipping");
                                // In a do-while, continue jumps to the loop condition, so the
                                // cursor still advances past the skipped row.
                                continue;
                            }

                            // New data if the user is unknown or newer than the cached one
                            CabinUser map_user = mUserMap.get(user.getId());
                            // For example, a cached user with updatedAt 100 and a row with 120
                            // counts as new data, while equal values do not. A pass with no new or
                            // newer rows keeps the old table even if some users are no longer in
                            // the cursor.
                            if (map_user == null || map_user.getUpdatedAt() < user.getUpdatedAt()) {
                                hasNewData = true;
                            }

                            newUserMap.put(user.getId(), user);

                        } while (data.moveToNext());

                        // Update pointer, fire off callbacks on others (only once)
                        if (hasNewData) {
                            Log.d(TAG, "Parsed new user data.  Changing pointer," +
                                    " loading user secondary data, and notifying callbacks");
                            // The two restarted loaders look users up in mUserMap and attach
                            // device and group rows to them, so the pointer has to be swapped
                            // before they are restarted.
                            mUserMap = newUserMap;
                            mLoaderManager.restartLoader(LOADER_USER_DEVICE_DATA, null, this);// Load device data
                            mLoaderManager.restartLoader(LOADER_USER_GROUP_DATA, null, this);// Load group data

                            // Loader restarts finish asynchronously, so listeners hear about the
                            // users first, and the device and group data reach them through later
                            // callbacks.
                            for (UserStoreCallbacks callback : mRegisteredCallbacks) {
                                callback.onUsersUpdated(mUserMap);
                            }

                            if(mAllUserPublisher != null){
                                // combineLatest keeps the last signal from each subject, so once
                                // all three have fired, this signal alone emits a new copy,
                                // possibly before the restarted loaders have merged their rows.
                                mAllUserPublisher.onNext(null);
                            }

                        }
                    }
                    break;
                case LOADER_USER_DEVICE_DATA:
                    if (data == null || data.getCount() == 0 || !data.moveToFirst()) {
                        Log.w(TAG, "No user data retrieved");

                        // Fire off subscription, even if there was no data.
                        if(mUserDevicePublisher != null){
                            mUserDevicePublisher.onNext(null);
                        }

                    } else {
                        boolean hasNewData = false;
                        UserDeviceData userDeviceData;
                        CabinUser user;

                        do {
                            // Get attributes
                            userDeviceData = new UserDeviceDataImpl(data);
                            // The owning user's id is read straight from the cursor's user column.
                            String userId = CursorUtils.safeGetString(data, "user");

                            // Get user with id referenced
                            user = mUserMap.get(userId);
                            if (user == null) {
                                Log.w(TAG, "Found device data for unknown user: " + userId);
                                // Rows whose id is not in the current table are dropped; continue
                                // still advances the cursor.
                                continue;
                            }

                            // Set attributes
                            UserDeviceData deviceData = user.getDataFor(userDeviceData.getDeviceID());
                            // A row is merged only when it is new for that device id or differs by
                            // equals, so a cursor that brings no changes sends no callback and no
                            // signal.
                            if (deviceData == null || !deviceData.equals(userDeviceData)) {
                                user.addDeviceData(userDeviceData);
                                hasNewData = true;
                            }

                        } while (data.moveToNext());

                        // Notify subscribers
                        if (hasNewData) {
                            Log.d(TAG, "Parsed new user device data, and found update.");
                            for (UserStoreCallbacks callback : mRegisteredCallbacks) {
                                callback.onUserDevicesUpdated(mUserMap);
                            }

                            // Fire off subscription, only if there was new data.
                            if(mUserDevicePublisher != null){
                                mUserDevicePublisher.onNext(null);
                            }
                        }
                    }
                    break;
                case LOADER_USER_GROUP_DATA:
                    if (data == null || data.getCount() == 0 || !data.moveToFirst()) {
                        Log.w(TAG, "No user group data retrieved");

                        // Fire off subscription, even if there was no data.
                        if(mUserGroupPublisher != null){
                            mUserGroupPublisher.onNext(null);
                        }

                    } else {
                        boolean hasNewData = false;
                        UserGroupData userGroupData;
                        CabinUser user;

                        do {
                            // Get attributes
                            userGroupData = new UserGroupDataImpl(data);

                            // Get user with id referenced
                            user = mUserMap.get(userGroupData.getUserId());
                            if (user == null) {
                                // Rows for unknown users are skipped either way; invited rows are
                                // skipped without a warning.
                                if(!userGroupData.isInvited()) {
                                    Log.w(TAG, "Found group data for unknown user: " + userGroupData.getUserId());
                                }
                                continue;
                            }

                            // Set attributes
                            UserGroupData groupData = user.getGroupDataFor(userGroupData.getGroupId());
                            // Same rule as for devices, keyed by group id: only new or changed
                            // group rows are merged and counted.
                            if (groupData == null || !groupData.equals(userGroupData)) {
                                user.addGroupData(userGroupData);
                                hasNewData = true;
                            }

                        } while (data.moveToNext());

                        // Notify subscribers
                        if (hasNewData) {
                            Log.d(TAG, "Parsed new user group data, and found update.");
                            for (UserStoreCallbacks callback : mRegisteredCallbacks) {
                                callback.onUserGroupDataUpdated(mUserMap);
                            }

                            // Fire off subscription, only if there was new data.
                            if(mUserGroupPublisher != null){
                                mUserGroupPublisher.onNext(null);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
