/*
 * Loads the current user's open tasks that have a location on a background thread, makes a
 * GeoFence for each and shows them in a plain list. A fence counts as registered when a matching
 * broadcast PendingIntent already exists; the lookup never creates one. Choosing an action on a
 * row does one of three things: it sends a broadcast straight to TaskDueDateReceiver, asks
 * CabinRemindersSynchronizer to set the task's alarms again, or removes the proximity alert. After
 * the switch, load runs again so the list can show the new registration state.
 */
package com.brarano.cabin.debug;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.cabin.base.CabinListActivity;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.CabinRemindersSynchronizer;
import com.brarano.cabin.tasks.TaskDueDateReceiver;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.CursorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug screen for the geofences of the current user's open location reminders (the proximity
 * alerts that lead to TaskDueDateReceiver): fire one as if entering or leaving, register it again
 * or remove it.
 */
public class ManageGeoFencesActivity extends CabinListActivity {
    private static final String TAG = ManageGeoFencesActivity.class.getSimpleName();

    /**
     * Order matters: onListItemClick maps positions 0 to 3 of this array onto its switch cases.
     */
    protected static final String[] ACTIONS = {"Simulate entering", "Simulate leaving", "Register again", "Remove"};

    /**
     * An open location reminder.
     */
    protected static class GeoFence {
        public Uri uri;
        public String taskId;
        public String text;
        public double latitude;
        public double longitude;
        /**
         * Set at load time from whether a matching PendingIntent exists, not from the location
         * service.
         */
        public boolean hasPendingIntent;

        @Override
        public String toString() {
            return text + "\n" + latitude + ", " + longitude + (hasPendingIntent ? "" : " (not registered)");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useDarkSimpleActionBar("Manage GeoFences");
        load();
    }

    /**
     * Reads the user id on the main thread and reloads the whole list on each call; the adapter is
     * replaced, not updated.
     */
    protected void load() {
        final String userId = CurrentUserHelper.getCurrentUserId(this);
        new AsyncTask<Void, Void, List<GeoFence>>() {
            @Override
            protected List<GeoFence> doInBackground(Void... params) {
                List<GeoFence> fences = new ArrayList<GeoFence>();
                Cursor cursor = null;
                try {
                    // Open tasks are those not deleted and with no completion date; a
                    // completedDate of 0 also counts as none.
                    cursor = getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI, null,
                            "isDeleted = 0 AND (completedDate IS NULL OR completedDate = 0) AND assignedTo = ?",
                            new String[] {String.valueOf(userId)}, "createdAt DESC");
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String latitude = CursorUtils.safeGetString(cursor, "latitude");
                            String longitude = CursorUtils.safeGetString(cursor, "longitude");
                            // continue inside a do-while jumps to the moveToNext condition, so
                            // skipped rows still advance the cursor.
                            if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
                                continue;
                            }
                            GeoFence fence = new GeoFence();
                            fence.latitude = Double.parseDouble(latitude);
                            fence.longitude = Double.parseDouble(longitude);
                            // Tasks whose latitude or longitude equals NO_LOCATION get no fence.
                            if (fence.latitude == LocationBasedContent.NO_LOCATION
                                    || fence.longitude == LocationBasedContent.NO_LOCATION) {
                                continue;
                            }
                            // The row uri is built from _id, or -1 when the column is missing. It
                            // is the intent data that identifies this task's PendingIntent.
                            fence.uri = Uri.withAppendedPath(CircusContentContract.Tasks.CONTENT_URI,
                                    String.valueOf(CursorUtils.safeGetLong(cursor, "_id", -1L)));
                            fence.taskId = CursorUtils.safeGetString(cursor, "id");
                            fence.text = CursorUtils.safeGetString(cursor, "textContent");
                            // With FLAG_NO_CREATE, getBroadcast returns null when no matching
                            // PendingIntent exists, so this check registers nothing.
                            fence.hasPendingIntent = getPendingIntent(fence, PendingIntent.FLAG_NO_CREATE) != null;
                            fences.add(fence);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Runs even if a row throws, so the cursor is always closed.
                    CursorUtils.safeClose(cursor);
                }
                return fences;
            }

            @Override
            protected void onPostExecute(List<GeoFence> fences) {
                setListAdapter(new ArrayAdapter<GeoFence>(ManageGeoFencesActivity.this,
                        android.R.layout.simple_list_item_1, fences));
            }
        }.execute();
    }

    /**
     * The alarm intent as the app registers it: TaskDueDateReceiver with the task's uri.
     */
    protected PendingIntent getPendingIntent(GeoFence fence, int flags) {
        Intent intent = new Intent(this, TaskDueDateReceiver.class);
        intent.setData(fence.uri);
        // A PendingIntent matches an existing one by request code 0 and by Intent equality, which
        // compares component and data uri but not extras. So the task uri alone tells the fences
        // apart. FLAG_IMMUTABLE is added to whatever flags the caller passes.
        return PendingIntent.getBroadcast(this, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final GeoFence fence = (GeoFence) l.getItemAtPosition(position);
        new AlertDialog.Builder(this).setTitle(fence.text).setItems(ACTIONS, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Context context = ManageGeoFencesActivity.this;
                switch (which) {
                    case 0:
                    case 1:
                        Intent intent = new Intent(context, TaskDueDateReceiver.class);
                        intent.setData(fence.uri);
                        // KEY_PROXIMITY_ENTERING is the boolean extra LocationManager puts on
                        // proximity-alert intents. Position 0 sends true and position 1 sends
                        // false, so the receiver gets the intent a real entry or exit would bring.
                        intent.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, which == 0);
                        sendBroadcast(intent);
                        break;
                    case 2:
                        CabinRemindersSynchronizer.updateTaskAlarmsById(context, fence.taskId);
                        break;
                    case 3:
                        // Looked up without creating, so a fence with no alert skips removal
                        // entirely.
                        PendingIntent pending = getPendingIntent(fence, PendingIntent.FLAG_NO_CREATE);
                        if (pending != null) {
                            try {
                                ((LocationManager) getSystemService(LOCATION_SERVICE)).removeProximityAlert(pending);
                            } catch (Exception e) {
                                // A failed removal is only logged and shown; the PendingIntent is
                                // still cancelled below.
                                Log.e(TAG, "Exception removing proximity alert: ", e);
                                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                            }
                            // Once cancelled, later FLAG_NO_CREATE lookups return null, so the
                            // reload marks this fence as not registered.
                            pending.cancel();
                        }
                        break;
                }
                load();
            }
        }).show();
    }
}
