/*
 * Turns two content-provider tables, groups and memberships, into one map of groups keyed by id,
 * and pairs that map with the user table a UserStore reports. load registers with the user store,
 * and the first user report starts both cursor loaders; later user reports republish the existing
 * groups with the new users. Each loader delivery replaces its own row list, and once both lists
 * exist the group map is rebuilt from scratch, then sent to callbacks and the subject. Callbacks
 * registered after a delivery get nothing until the next one, while subscribers to the subject get
 * the latest pair at once.
 */
package com.brarano.cabin.groups;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.CabinGroupImpl;
import com.brarano.api.v2.model.impl.UserGroupDataImpl;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.users.UserStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * Caches the user's groups from the content provider, each with its memberships (including
 * invitations) attached, and pairs them with the users of a UserStore. The group loaders start
 * once the user store has reported its users. Changes go out to registered callbacks and to the
 * observable of subscribeToGroups, which repeats the latest value to new subscribers.
 */
public class GroupStore implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * onGroupsUpdated and onNoGroupData are exclusive per rebuild: a rebuild with at least one
     * group sends the first, an empty one sends the second. onGroupMembersUpdated follows whenever
     * both groups and users are known.
     */
    public interface GroupStoreCallbacks {
        public void onGroupsUpdated(Hashtable<String, CabinGroup> allGroups);
        public void onGroupMembersUpdated(Hashtable<String, CabinGroup> allGroups, Hashtable<String, CabinUser> allUsers);
        public void onNoGroupData();
    }

    /**
     * Empty implementation, so a caller overrides only the events it cares about.
     */
    public static class GroupStoreCallbacksAdapter implements GroupStoreCallbacks {
        @Override
        public void onGroupsUpdated(Hashtable<String, CabinGroup> allGroups){}
        @Override
        public void onGroupMembersUpdated(Hashtable<String, CabinGroup> allGroups, Hashtable<String, CabinUser> allUsers){}
        @Override
        public void onNoGroupData(){}
    }

    private static final String TAG = GroupStore.class.getSimpleName();

    /**
     * Loader ids share the LoaderManager with the UserStore (991-994) and the caller's own loaders.
     */
    protected static final int LOADER_GROUPS = 995;
    protected static final int LOADER_GROUP_USER_DATA = 996;

    /**
     * May be null; onUsersLoaded then marks the store initialized without starting any loader, so
     * no groups ever load.
     */
    protected LoaderManager mLoaderManager;
    /**
     * Held weakly; once the context is gone, onCreateLoader returns no loader.
     */
    protected WeakReference<Context> mContextReference;
    /**
     * A set, so registering the same callback twice makes no difference; the order callbacks are
     * called in is not defined.
     */
    protected HashSet<GroupStoreCallbacks> mRegisteredCallbacks;
    /**
     * Each value holds HashMap copies of the two tables, while the group and user objects inside
     * are shared with the callbacks.
     */
    protected BehaviorSubject<Pair<HashMap<String, CabinGroup>, HashMap<String, CabinUser>>> mPublisher;
    // Rows of the last loads; null until the loader has delivered once.
    protected List<CabinGroupImpl> mGroupRows;
    protected List<UserGroupData> mUserGroupRows;
    /**
     * Replaced as a whole rather than changed in place. mGroupMap is assigned only after it is
     * fully built, and mUserMap is the table the user store passed, not a copy.
     */
    protected volatile Hashtable<String, CabinGroup> mGroupMap;
    protected volatile Hashtable<String, CabinUser> mUserMap;
    /**
     * Set by the first user report, so the loaders are started once per store.
     */
    private boolean mIsInitialized;

    public GroupStore(Context ctx, LoaderManager loaderManager) {
        mContextReference = new WeakReference<>(ctx);
        mLoaderManager = loaderManager;
        mRegisteredCallbacks = new HashSet<>();
        // Created without an initial value, so subscribers get nothing until publishMembers emits
        // the first pair.
        mPublisher = BehaviorSubject.create();
    }

    /**
     * Loads the given user store and, once it has reported its users, the groups.
     */
    public GroupStore load(UserStore userStore) {
        // All four user events end in onUsersLoaded. An empty result is passed on as an empty
        // table, so the group loaders still start when there are no users.
        userStore.registerCallbacks(new UserStore.UserStoreCallbacksAdapter() {
            @Override
            public void onUsersUpdated(Hashtable<String, CabinUser> allUsers) {
                onUsersLoaded(allUsers);
            }

            @Override
            public void onUserDevicesUpdated(Hashtable<String, CabinUser> allUsers) {
                onUsersLoaded(allUsers);
            }

            @Override
            public void onUserGroupDataUpdated(Hashtable<String, CabinUser> allUsers) {
                onUsersLoaded(allUsers);
            }

            @Override
            public void onNoUserResults() {
                onUsersLoaded(new Hashtable<String, CabinUser>());
            }
        }).load();
        return this;
    }

    public GroupStore registerCallbacks(GroupStoreCallbacks callback) {
        mRegisteredCallbacks.add(callback);
        return this;
    }

    /**
     * Emits the groups and all users each time either changes, starting with the latest pair if
     * one was already built.
     */
    public Observable<Pair<HashMap<String, CabinGroup>, HashMap<String, CabinUser>>> subscribeToGroups() {
        return mPublisher;
    }

    /**
     * The first call stores the users and starts the loaders, and publishing then waits for
     * onLoadFinished. Later calls publish at once, which publishMembers skips while mGroupMap is
     * still null.
     */
    protected void onUsersLoaded(Hashtable<String, CabinUser> users) {
        mUserMap = users;
        if (!mIsInitialized) {
            mIsInitialized = true;
            if (mLoaderManager != null) {
                // initLoader reuses a loader that already has this id in the manager and hands
                // back its existing data, rather than creating a new one.
                mLoaderManager.initLoader(LOADER_GROUPS, null, this);
                mLoaderManager.initLoader(LOADER_GROUP_USER_DATA, null, this);
            }
        } else {
            publishMembers();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context ctx = mContextReference.get();
        if (ctx == null) {
            Log.e(TAG, "Could not create loader for " + id + " as context is null");
            return null;
        }
        // Any id other than LOADER_GROUPS gets the membership table. The null projection,
        // selection and sort load every column of every row.
        return new CursorLoader(ctx, id == LOADER_GROUPS ? CircusContentContract.Groups.CONTENT_URI
                : CircusContentContract.UserGroupData.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor makes the loader's row list empty rather than null, so an empty
        // table still counts as loaded for the check below.
        boolean hasRow = data != null && data.moveToFirst();
        if (loader.getId() == LOADER_GROUPS) {
            mGroupRows = new ArrayList<>();
            while (hasRow) {
                CabinGroupImpl group = new CabinGroupImpl(data);
                // Groups are keyed by id, so rows without one are dropped.
                if (!TextUtils.isEmpty(group.getId())) {
                    mGroupRows.add(group);
                }
                hasRow = data.moveToNext();
            }
        } else if (loader.getId() == LOADER_GROUP_USER_DATA) {
            mUserGroupRows = new ArrayList<>();
            while (hasRow) {
                mUserGroupRows.add(new UserGroupDataImpl(data));
                hasRow = data.moveToNext();
            }
        }

        // Both tables are needed before the groups are complete.
        if (mGroupRows != null && mUserGroupRows != null) {
            Hashtable<String, CabinGroup> groups = new Hashtable<>();
            for (CabinGroupImpl group : mGroupRows) {
                // The same group objects are reused by every rebuild that follows a
                // membership-only reload, so their attached memberships are cleared before being
                // attached again.
                group.clearAllUserData();
                // If two rows share an id, the later row replaces the earlier one in the map.
                groups.put(group.getId(), group);
            }
            for (UserGroupData userGroupData : mUserGroupRows) {
                // A null group id is looked up as "", which never matches because empty ids were
                // dropped above. For example, a membership with no group id, one with an unknown
                // group, or one with a null user is skipped.
                CabinGroup group = groups.get(userGroupData.getGroupId() == null ? "" : userGroupData.getGroupId());
                if (group != null && userGroupData.getUserId() != null) {
                    group.addUserData(userGroupData);
                }
            }
            // Assigned after building, so readers of the volatile field never see a half-filled
            // table.
            mGroupMap = groups;

            for (GroupStoreCallbacks callback : mRegisteredCallbacks) {
                if (groups.isEmpty()) {
                    callback.onNoGroupData();
                } else {
                    callback.onGroupsUpdated(groups);
                }
            }
            // mUserMap was set in onUsersLoaded before the loaders started, so here only a null
            // table from the user store keeps this from publishing.
            publishMembers();
        }
    }

    /**
     * Sends the groups with their users once both are known.
     */
    protected void publishMembers() {
        // Both halves are required; for example, a user report that arrives before the first group
        // rebuild publishes nothing.
        if (mGroupMap != null && mUserMap != null) {
            for (GroupStoreCallbacks callback : mRegisteredCallbacks) {
                callback.onGroupMembersUpdated(mGroupMap, mUserMap);
            }
            mPublisher.onNext(new Pair<>(new HashMap<>(mGroupMap), new HashMap<>(mUserMap)));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
