/*
 * Registers and unregisters this device for GCM push, keeping the locally saved registration ID
 * and the server in step. Callers use the static ensureDeviceRegistered and
 * ensureDeviceUnregistered, which start the service with one of two actions. onHandleIntent then
 * runs the blocking GCM and HTTP calls on the worker thread. Registration gets an ID from GCM,
 * saves it locally, then POSTs it to the server. Unregistration clears the local ID first and only
 * then sends a DELETE. Both server calls first drop expired cookies and warn when none remain.
 */
package com.brarano.cabin.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.MultiProcessAwareCookieStore;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.gcm.GCM;
import com.brarano.api.v1.CircusRoutes;
import com.brarano.api.v1.communication.CircusRequestFacade;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Date;

public class UpdateGCMService extends IntentService {

    private static final String TAG = UpdateGCMService.class.getSimpleName();

    // intent action values
    private static final String ACTION_GCM_REGISTER = "ActionGcmRegister";
    private static final String ACTION_GCM_UNREGISTER = "ActionGcmUnregister";

    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24; // 1 day

    public UpdateGCMService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, "onHandleIntent: " + action);

        // register blocks on the network, which IntentService allows because this runs off the
        // main thread.
        if (ACTION_GCM_REGISTER.equals(action)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String regId = null;
            try {
                regId = gcm.register("YOUR_GCM_SENDER_ID");
                // The upload is attempted only after the ID is saved locally.
                if(GCM.saveRegistrationId(UpdateGCMService.this, regId)) {
                    if(uploadRegistrationId(regId)) {
                        Log.v(TAG, "Registration ID saved to cloud");
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException: ", e);
            }
        }
        else if (ACTION_GCM_UNREGISTER.equals(action)) {
            // Nothing is sent when no ID is stored locally; the DELETE goes out only after the
            // local ID is cleared successfully.
            String regId = GCM.getRegistrationId(this);
            if(TextUtils.isEmpty(regId)) {
                // not likely, maybe we clear our GCM preferences and haven't removed reg ID from server?
                Log.d(TAG, "No registration ID to unregister");
            }
            else if(GCM.clearRegistrationId(this)) {
                deleteRegistrationId(regId);
            }
        }
    }

    /**
     * Only logs; it never stops the request that follows, even when no cookie is left.
     */
    private void checkCookies() {
        // clear expired cookies
        MultiProcessAwareCookieStore cookies = new MultiProcessAwareCookieStore(this);
        boolean cookiesCleared = cookies.clearExpired(new Date());
        if(cookiesCleared)
            Log.d(TAG, "Cookies were cleared.");

        // CHECK that we have cookies
        if(cookies.getCookies() == null || cookies.getCookies().isEmpty())
            Log.w(TAG, "No session cookie was found");
    }

    /**
     * Returns true for 200 and for 401. Any other code clears the saved ID, so the next
     * ensureDeviceRegistered call finds it empty and starts registration again.
     */
    private boolean uploadRegistrationId(String regId) {
        checkCookies();

        Log.d(TAG, "Uploading regId to server: regId=" + regId);
        CircusRequestFacade request = CircusRequestFacade.getInstance();
        ServerResponse response = request.executeSync(this,
                CircusRoutes.Urls.getRegisterGcmUrl(regId),
                null, BaseRoutes.Action.POST);
        switch (response.getResponseCode()) {
            case 200: // server acknowledged our registration ID update
            case 401: // not logged in
                return true;
            default:
                Log.e(TAG, "Error: Server response: " + response.getResponseCode() + " " + response.getErrorMessage());
                // if we were not properly registered, make sure we will try again next time we are starting
                GCM.clearRegistrationId(this);
        }
        return false;
    }

    private void deleteRegistrationId(String regId) {
        checkCookies();

        Log.d(TAG, "Removing regId on server: regId=" + regId);
        CircusRequestFacade request = CircusRequestFacade.getInstance();
        // Same URL as registration; only the HTTP method differs, DELETE instead of POST.
        ServerResponse response = request.executeSync(this,
                CircusRoutes.Urls.getRegisterGcmUrl(regId),
                null, BaseRoutes.Action.DELETE);
        // A non-200 reply is only logged; the local ID was already cleared before this call.
        switch(response.getResponseCode())
        {
            case 200:
                break;
            default:
                Log.e(TAG, "Error: Server response: " + response.getResponseCode() + " " + response.getErrorMessage());
        }
    }

    /**
     * Starts registration only when no ID is stored locally, so repeated calls with a saved ID do
     * nothing; whether the server still holds the ID is not checked.
     */
    public static void ensureDeviceRegistered(Context context) {
        // Check that GCM has the device registered
        String regId = GCM.getRegistrationId(context);
        if(TextUtils.isEmpty(regId)) {
            Log.v(TAG, "Registering device");
            UpdateGCMService.registerDevice(context);
        }
    }

    /**
     * Unlike registration, this always starts the service; the stored-ID check happens later in
     * onHandleIntent. GCMReceiver calls this for pushes that arrive while no user is logged in.
     */
    public static void ensureDeviceUnregistered(Context context) {
        Log.v(TAG, "Sending unregister intent");
        Intent intent = new Intent(context, UpdateGCMService.class);
        intent.setAction(ACTION_GCM_UNREGISTER);
        context.startService(intent);
    }

    /**
     * Reached only through ensureDeviceRegistered.
     */
    private static void registerDevice(Context context) {
        Log.v(TAG, "Sending register intent");
        Intent intent = new Intent(context, UpdateGCMService.class);
        intent.setAction(ACTION_GCM_REGISTER);
        context.startService(intent);
    }

}
