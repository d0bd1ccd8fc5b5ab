package com.brarano.api.communication;

import android.content.Context;

import com.brarano.utils.PreferenceUtils;
import com.loopj.android.http.PersistentCookieStore;

/**
 * The persistent cookie store, read afresh from its preferences file each time one is made, so
 * that the app's processes (UI, sync adapters, services) share one session.
 */
public class MultiProcessAwareCookieStore extends PersistentCookieStore {

    /** The preferences file the persistent cookie store keeps its cookies in. */
    protected static final String COOKIE_PREFERENCES = "CookiePrefsFile";

    public MultiProcessAwareCookieStore(Context context) {
        super(reloaded(context));
    }

    /**
     * Opening the file multi-process aware makes this process read what another one wrote.
     */
    protected static Context reloaded(Context context) {
        PreferenceUtils.getMultiProcessAwarePreferences(context, COOKIE_PREFERENCES);
        return context;
    }
}
