/*
 * Queries every walking-data row, newest first, on a background thread. Each row becomes a line
 * with its name, its length in seconds and its start and end times, and on-foot time is summed
 * along the way. The list and a title with the row count and on-foot minutes are set together once
 * the query has finished.
 */
package com.brarano.cabin.debug;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.brarano.cabin.base.CabinListActivity;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.views.DarkSimpleActionBar;
import com.brarano.utils.CursorUtils;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Debug screen listing the activity periods recorded on this device (walking data), newest first,
 * with the total time on foot in the title.
 */
@SuppressLint("SimpleDateFormat")
public class WalkingDataActivity extends CabinListActivity {
    private static final String TAG = WalkingDataActivity.class.getSimpleName();

    protected static final SimpleDateFormat DATE = new SimpleDateFormat("MMM d HH:mm:ss");
    protected static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DarkSimpleActionBar actionBar = useDarkSimpleActionBar("Local Walking Data");

        new AsyncTask<Void, Void, List<String>>() {
            // Written only in doInBackground and read in onPostExecute; AsyncTask makes the
            // background writes visible on the main thread.
            protected long mOnFootMs;

            @Override
            protected List<String> doInBackground(Void... params) {
                List<String> rows = new ArrayList<String>();
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(CircusContentContract.WalkingData.CONTENT_URI, null, null,
                            null, "StartTime DESC");
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            long start = CursorUtils.safeGetLong(cursor, "StartTime", 0L);
                            long end = CursorUtils.safeGetLong(cursor, "EndTime", 0L);
                            // Every row is listed, but only periods of type ON_FOOT add to the
                            // total. A missing type reads as -1 and is never counted.
                            if (CursorUtils.safeGetInt(cursor, "type", -1) == DetectedActivity.ON_FOOT) {
                                mOnFootMs += end - start;
                            }
                            // For example, start 10:00:00 and end 10:05:30 give 330000 ms, shown
                            // as 330 s, with only the time of day for the end. Missing times read
                            // as 0.
                            rows.add(CursorUtils.safeGetString(cursor, "name") + ": " + (end - start) / 1000 + " s\n"
                                    + DATE.format(new Date(start)) + " - " + TIME.format(new Date(end)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    CursorUtils.safeClose(cursor);
                }
                return rows;
            }

            @Override
            protected void onPostExecute(List<String> rows) {
                // Integer division rounds the minutes down: 330000 ms on foot shows as 5 min.
                actionBar.setTitle("Walking data: " + rows.size() + " periods, on foot " + mOnFootMs / 60000 + " min");
                setListAdapter(new ArrayAdapter<String>(WalkingDataActivity.this, android.R.layout.simple_list_item_1, rows));
            }
        }.execute();
    }
}
