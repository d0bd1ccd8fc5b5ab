/*
 * Mirrors the server's invite list into the local Invites table. The constructor builds a Retrofit
 * client with a Gson date adapter and an auth interceptor. synchronizeNewServerItems fetches the
 * list through that client and has updateInvitesOperations compare it with the stored rows by
 * server id. New invites are queued as inserts flagged isNew, and local invites missing from the
 * response are queued as deletes, then everything is applied in one batch. Dirty rows are left to
 * the parent class.
 */
package com.brarano.cabin.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.brarano.api.v2.CabinRoutes;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.retrofit.AuthRequestInterceptor;
import com.brarano.cabin.retrofit.CabinDateTypeAdapter;
import com.brarano.cabin.retrofit.CabinRetrofitService;
import com.brarano.cabin.retrofit.MyInvite;
import com.brarano.utils.CursorUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

public class InvitesSynchronizer extends AbstractCabinSynchronizer {
    public static final String TAG = InvitesSynchronizer.class.getSimpleName();
    /**
     * Built once per synchronizer in the constructor and reused for each call.
     */
    CabinRetrofitService mCabinService;

    public InvitesSynchronizer(Context context) {
        super(context);
        // Dates in responses are parsed by CabinDateTypeAdapter instead of Gson's default format.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new CabinDateTypeAdapter())
                .create();

        // Each request goes through an AuthRequestInterceptor built from this context before being
        // sent to the versioned server URL.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(CabinRoutes.getVersionedServerUrl())
                .setRequestInterceptor(new AuthRequestInterceptor(context))
                .setConverter(new GsonConverter(gson))
                .build();
        mCabinService = restAdapter.create(CabinRetrofitService.class);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getSynchronizationPreference() {
        return "InvitesLastSync";
    }

    @Override
    protected int synchronizeDirty(Context context, SynchronizeAction synchronizeAction) {
        return super.synchronizeDirty(context, synchronizeAction);
    }

    @Override
    protected int synchronizeNewServerItems(Context context, SynchronizeAction synchronizeAction) {
        Log.v(TAG, "Sycnhronizing new server items");

        List<MyInvite> invites;
        int result = 0;

        try {
            // A synchronous Retrofit call; network, HTTP and conversion failures all arrive as
            // RetrofitError.
            invites = mCabinService.listInvites();
        } catch (RetrofitError e) {
            Log.e(TAG, "RetrofitError: ", e);

            // Records the failure in the inherited flag and returns 0 without touching local rows.
            mHasSyncError = true;

            return result;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        updateInvitesOperations(context, invites, operations);

        Log.v(TAG, "Applying batch operations: " + operations.size());
        result = applyBatchOperations(context, operations);
        // Caps the count at zero: 5 applied operations give min(4, 0) = 0, and 0 applied give -1.
        result = Math.min(result - 1, 0);
        return result;
    }

    /**
     * Only fills the caller's list; nothing is written until the caller applies the operations.
     */
    public static void updateInvitesOperations(Context context, List<MyInvite> invites, List<ContentProviderOperation> operations) {
        // Maps each stored server id to its local _id, with -1 when _id cannot be read.
        HashMap<String, Long> ids = new HashMap<>();
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(CircusContentContract.Invites.CONTENT_URI, new String[] { "_id", "id" }, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // If two rows share a server id, the later one overwrites the earlier in the
                    // map.
                    ids.put(CursorUtils.safeGetString(cursor, "id"), CursorUtils.safeGetLong(cursor, "_id", -1L));
                } while (cursor.moveToNext());
            }
        } finally {
            CursorUtils.safeClose(cursor);
        }

        for (MyInvite invite : invites) {
            // Invites already stored produce no update; they are only removed from the map, so it
            // ends up holding local-only ids.
            if (!ids.containsKey(invite.id)) {
                ContentValues values = invite.getContentValues();
                values.put("isNew", 1);
                operations.add(ContentProviderOperation.newInsert(CircusContentContract.Invites.CONTENT_URI)
                        .withValues(values)
                        .build());
            } else {
                ids.remove(invite.id);
            }
        }

        // Each id left over is absent from the server response, so its row is deleted by local
        // _id.
        for (String id : ids.keySet()) {
            long responseId = ids.get(id);

            operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(CircusContentContract.Invites.CONTENT_URI, responseId)).build());
        }
    }
}
