package com.brarano.cabin.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.brarano.cabin.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Does what the system's sync manager would: runs the content sync adapter with the extras of the
 * last sync the app requested for the content authority.
 */
public final class ContentSyncRun {
    public static void lastRequested(Context context, String email) {
        Account account = new Account(email, context.getString(R.string.account_type));
        String authority = context.getString(R.string.no_op_content_provider);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        // With no sync requested yet for this account and authority there is no status, and the
        // adapter runs with empty extras, as a plain sync would.
        Bundle extras = status != null ? status.syncExtras : new Bundle();
        // The same adapter instance the service hands the sync manager, run once and in this
        // thread.
        Robolectric.buildService(ContentSyncAdapterService.class).create().get().getSyncAdapter()
                .onPerformSync(account, extras, authority, null, new SyncResult());
    }
}
