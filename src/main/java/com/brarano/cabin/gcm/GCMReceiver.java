package com.brarano.cabin.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.BuildUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This class receives the intents from GCM.  The system holds the
 * wake lock for the receiver during the service call.  If there
 * is any other processing to do, use startWakefulService so the
 * wake lock is held for the service as well.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = GCMReceiver.class.getSimpleName();

    private static final String GCM_DEBUG_EXTRA_RECIPIENT_EMAIL = "recipientEmail";
    private static final String GCM_DEBUG_EXTRA_RECIPIENT_GCM_ID = "recipientGcmId";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with no extras are dropped without setting a result code, so only pushes
        // carrying a bundle reach the checks below.
        if(intent != null && intent.getExtras() != null) {
            Log.v(TAG, "Bundle: " + intent.getExtras().toString());

            // The result is set before the login check, so a push for a logged-out user is still
            // acknowledged as received.
            setResultCode(Activity.RESULT_OK);

            // don't handle messages for logged out users
            if(CurrentUserHelper.hasLoggedIn(context)) {

                if(BuildUtils.isDebugBuild()) {
                    // extra debug info pushed along for us, no production build will have these
                    Log.d(TAG, "Intended recipient: " + intent.getStringExtra(GCM_DEBUG_EXTRA_RECIPIENT_EMAIL) + ", ID: " + intent.getStringExtra(GCM_DEBUG_EXTRA_RECIPIENT_GCM_ID));
                }

                // Only plain messages are forwarded; send errors, deleted notices and any unknown
                // type end here and hold no wake lock beyond this call.
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                String messageType = gcm.getMessageType(intent);
                Log.v(TAG, "GCM Type: " + messageType);

                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    // send errors are ignored
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    // deleted messages are ignored
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                    // Explicitly specify that HandleGCMPushService will handle the intent.
                    Intent handleIntent = new Intent(intent);
                    // The copy keeps every extra of the push but is aimed at HandleGCMPushService,
                    // which must release the wake lock when done.
                    handleIntent.setClass(context, HandleGCMPushService.class);
                    // Start the service, keeping the device awake while it is launching.
                    startWakefulService(context, handleIntent);

                }
            }
            else {
                Log.d(TAG, "User is not logged in, don't handle push!");
                // A push arriving while logged out means the server still holds this device's ID,
                // so it is asked to drop it; each such push repeats the request.
                UpdateGCMService.ensureDeviceUnregistered(context); // make sure GCM is De-Registered on the server
            }
        }
    }
}
