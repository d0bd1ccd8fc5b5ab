/*
 * Registers or unregisters a push registration ID with the server, handling each intent on
 * IntentService's background thread, one at a time. Work proceeds only if a session cookie remains
 * after expired cookies are cleared. The intent action picks the path, and EXTRA_GCM_ID carries
 * the ID. Upload POSTs the ID and, on any non-200 response, removes "registration_id" from the
 * preferences returned by GCMReceiver.getGCMPreferences. Delete sends a DELETE to the same URL and
 * only logs failures.
 */
package com.lanrodex.circus.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.communication.MultiProcessAwareCookieStore;
import com.lanrodex.circus.communication.RequestFacade;
import com.lanrodex.circus.communication.ServerConstants;
import com.lanrodex.circus.communication.ServerResponse;

import java.util.Date;

public class UpdateGCMService extends IntentService {
    public static final String TAG = UpdateGCMService.class.getSimpleName();
    public static final String ACTION_UPLOAD_NEW_GCM_ID = "ActionUploadNewGCMId";
    public static final String ACTION_DELETE_GCM_ID = "ActionDeleteGCMId";
    public static final String EXTRA_GCM_ID = "ExtraGCMId";

    public UpdateGCMService() {
        // TAG also becomes the name of the worker thread that IntentService creates.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, "onHandleIntent: " + action);

        // Ensure we have a cookie.
        MultiProcessAwareCookieStore cookieStore = new MultiProcessAwareCookieStore(this);

        // Clean out obsolete cookies
        if (cookieStore.clearExpired(new Date())) {
            Log.d(TAG, "Cookies were cleared.");
        }

        // A missing or empty cookie list skips both actions and only logs a warning. An action
        // matching neither constant does nothing, even when cookies are present.
        if ((cookieStore.getCookies() != null) && !(cookieStore.getCookies().isEmpty())) {
            // If the current cookie is valid then we send up our GCM registration id.
            if (ACTION_UPLOAD_NEW_GCM_ID.equals(action)) {
                String regid = intent.getStringExtra(EXTRA_GCM_ID);
                if (TextUtils.isEmpty(regid)) {
                    Log.d(TAG, "No registration ID!");
                } else {
                    Log.d(TAG, "Uploading regId to server: regId=" + regid);

                    // executeSync blocks this worker thread until the server answers.
                    ServerResponse response = RequestFacade.getInstance().executeSync(this,
                            ServerConstants.Urls.getRegisterGcmUrl(regid), null, ServerConstants.Action.POST);

                    // On failure, remove the stored value.
                    if (response.getResponseCode() != 200) {
                        Log.e(TAG, "Error: Server response: " + response.getResponseCode() + " " + response.getErrorMessage());
                        SharedPreferences prefs = GCMReceiver.getGCMPreferences(this);
                        // commit() writes to storage synchronously, which happens here on the
                        // worker thread rather than the UI thread.
                        prefs.edit().remove("registration_id").commit();
                    }
                }
            } else if (ACTION_DELETE_GCM_ID.equals(action)) {

                String regid = intent.getStringExtra(EXTRA_GCM_ID);
                if (TextUtils.isEmpty(regid)) {
                    Log.d(TAG, "No registration ID!");
                } else {
                    Log.d(TAG, "Removing regId on server: regId=" + regid);

                    // Unlike a failed upload, a failed delete leaves the stored preferences
                    // untouched.
                    ServerResponse response = RequestFacade.getInstance().executeSync(this,
                            ServerConstants.Urls.getRegisterGcmUrl(regid), null, ServerConstants.Action.DELETE);

                    // Log failures.
                    if (response.getResponseCode() != 200) {
                        Log.e(TAG, "Error: Server response: " + response.getResponseCode() + " " + response.getErrorMessage());
                    }

                }
            }
        } else {
            Log.w(TAG, "No session cookie was found");
        }
    }
}
