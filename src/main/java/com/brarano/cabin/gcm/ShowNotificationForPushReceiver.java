package com.brarano.cabin.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * This class receives intents carrying an original GCM push intent and hands
 * them to ShowNotificationForPushService.  startWakefulService is used so the
 * wake lock is held for the service as well.
 */
public class ShowNotificationForPushReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = ShowNotificationForPushReceiver.class.getSimpleName();

    /**
     * Key under which the whole original push intent travels as a parcelable extra.
     */
    public static final String EXTRA_GCM_INTENT = "ExtraGcmIntent";

    @Override
    public void onReceive(Context context, Intent extras) {
        if (context != null && extras != null) {
            // Without the original push there is nothing to show, and no service is started.
            Intent gcmIntent = extras.getParcelableExtra(EXTRA_GCM_INTENT);
            if (gcmIntent == null) {
                Log.w(TAG, "No original push intent provided.");
            } else {

                // Only the push intent is forwarded, not the other extras of the incoming intent.
                Intent notificationIntent = new Intent(context,ShowNotificationForPushService.class);
                // pass along gcm intent so that service can handle it
                notificationIntent.putExtra(EXTRA_GCM_INTENT, gcmIntent);

                // Start the service, keeping the device awake while it is launching.
                startWakefulService(context, notificationIntent);

            }
        }
    }
}
