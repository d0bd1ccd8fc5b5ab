package com.brarano.cabin.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives a reminder's due-time, snooze and proximity alarms and hands them to ShowAlertService,
 * which decides whether to alert. The intent data is the task's content uri; proximity alerts add
 * the "entering" extra.
 */
public class TaskDueDateReceiver extends BroadcastReceiver {
    private static final String TAG = TaskDueDateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Alarm for " + intent.getData());
        // A copy keeps the data and the extras ShowAlertService reads.
        Intent alertIntent = new Intent(intent);
        alertIntent.setClass(context, ShowAlertService.class);
        // The work goes to a service because onReceive must return quickly.
        context.startService(alertIntent);
    }
}
