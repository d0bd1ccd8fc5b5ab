/*
 * Runs synchronization for new chats, chat messages and users, then pushes dirty location data,
 * one after another on an AsyncTask background thread. It then records the refresh time in the
 * default shared preferences. The caller passes the current time as the first parameter; without
 * it the sync still runs but no timestamp is stored.
 */
package com.brarano.cabin;

import android.app.Activity;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.cabin.sync.CabinChatMessageSynchronizer;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.ChatsSynchronizer;
import com.brarano.cabin.sync.LocationSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;

import java.lang.ref.WeakReference;

/**
 * Task to refresh chats, users and locations in the background
 */
class ContentRefreshTask extends AsyncTask<Long, Void, Void> {
    private static final String TAG = ContentRefreshTask.class.getSimpleName();

    /**
     * Held weakly so a pending task does not keep a finished activity alive; if the activity has
     * been collected, doInBackground does nothing.
     */
    protected WeakReference<Activity> mActivityReference;

    public ContentRefreshTask(Activity activity) {
        mActivityReference = new WeakReference<Activity>(activity);
    }

    @Override
    protected Void doInBackground(Long... params) {
        Activity activity = mActivityReference.get();
        if(activity != null) {
            Runtime.getRuntime().gc();
            new ChatsSynchronizer(activity).synchronize(SynchronizeAction.ALL_NEW);
            new CabinChatMessageSynchronizer(activity).synchronize(SynchronizeAction.ALL_NEW);
            new CabinUserSynchronizer(activity).synchronize(SynchronizeAction.ALL_NEW);
            new LocationSynchronizer(activity).synchronize(SynchronizeAction.PUSH_DIRTY);

            Log.d(TAG, "Content has been refreshed");

            // params[0] is written under LAST_CONTENT_REFRESH with commit, which writes
            // synchronously; this is acceptable because the code runs off the main thread.
            if(params != null && params.length > 0) {
                long now = params[0];
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putLong(Constants.LAST_CONTENT_REFRESH, now)
                        .commit();
            }
            CabinRequestFacade.getInstance();
        }
        return null;
    }
}
