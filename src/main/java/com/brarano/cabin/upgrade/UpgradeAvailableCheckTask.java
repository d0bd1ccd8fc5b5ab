/*
 * Runs UpgradeCheck.check on an AsyncTask background thread and holds the Context only weakly, so
 * a pending check does not keep it alive.
 */
package com.brarano.cabin.upgrade;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class UpgradeAvailableCheckTask extends AsyncTask<Void, Void, UpgradeCheck.UpgradeResult>{

    private static final String TAG = UpgradeAvailableCheckTask.class.getSimpleName();

    protected WeakReference<Context> mContextReference;

    public UpgradeAvailableCheckTask(Context context) {
        mContextReference = new WeakReference<Context>(context);
    }

    @Override
    protected UpgradeCheck.UpgradeResult doInBackground(Void... voids) {
        UpgradeCheck check = new UpgradeCheck();
        // If the Context has been collected, get() returns null and check returns NotChecked
        // without using the network or preferences.
        return check.check(mContextReference.get());
    }
}
