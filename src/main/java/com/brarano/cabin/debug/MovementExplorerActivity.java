/*
 * Debug screen that splits recorded movement into fixed-length time intervals, lists one line per
 * interval summary, and plots a tapped summary's points on a MovementMapFragment. onCreate sets up
 * the map fragment and list, then doCalcualte fills mSummaries and invalidateSummaries rebuilds
 * the list from it. The list click handler and each recalculation share mSummaries. Menu actions
 * can recalculate with typed parameters or from a stored timestamp, show the summarizer's JSON, or
 * toggle hiding of non-movement points. Another action parses a troubleshooting file from external
 * storage in a background task and plots it directly, hiding the list.
 */
package com.brarano.cabin.debug;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.brarano.cabin.R;
import com.brarano.cabin.base.AsyncTaskWithDialog;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.location.LocationSummarizer;
import com.brarano.cabin.location.MovementSummary;
import com.brarano.utils.ByteUtils;
import com.brarano.utils.PreferenceUtils;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The date format built without an explicit locale in the since-timestamp toast would raise the
 * SimpleDateFormat lint warning, which this silences.
 */
@SuppressLint("SimpleDateFormat")
public class MovementExplorerActivity extends CabinFragmentActivity {

    /**
     * Log tag for the JSON dump and for file parse errors.
     */
    private static final String TAG = MovementExplorerActivity.class.getSimpleName();
    /**
     * Store calculated movement summaries from {@link #mSummarizer}
     */
    protected List<MovementSummary> mSummaries;
    /**
     * For adding movement summaries onto a listview.
     */
    protected ListView mSummariesList;
    /**
     * Number of intervals at {@link #mIntervalPeriod} seconds.
     */
    protected int mIntervals = 72;
    /**
     * Length of an interval in seconds. Currently this is 3600 seconds (i.e. 1h)
     */
    protected int mIntervalPeriod = 3600;

    /**
     * Backing adapter for {@link #mSummariesList}.
     */
    protected ArrayAdapter<String> mListAdapter;
    /**
     * A map fragment that we can use to show where users have been.
     */
    protected MovementMapFragment mMapFragment;
    /**
     * Tracks the only show location points/not menu item so we can toggle it based
     * on its state.
     */
    protected MenuItem mOnlyShowLocationsMenuItem;

    /**
     * Responsible for calculating movement information for a period of time, and producing a JSON payload.
     */
    protected LocationSummarizer mSummarizer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The back arrow set here arrives as android.R.id.home and is handled by finish() in
        // onOptionsItemSelected.
        useDarkSimpleActionBar(getTitle().toString()).setBackAsLeftButton(this);

        setContentView(R.layout.debug_movement_explorer);

        // mMapFragment must be assigned before onCreateOptionsMenu runs, because
        // updateOnlyShowLocationsTitle reads its filter flag.
        mMapFragment = MovementMapFragment.newInstance();

        getSupportFragmentManager().beginTransaction().replace(R.id.debug_mvmt_map_container, mMapFragment).commit();

        mSummariesList = (ListView) findViewById(R.id.summaries);

        mSummariesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {

                // The bounds check skips taps when no summaries exist yet or the position falls
                // outside the current list.
                if (mSummaries != null && mSummaries.size() > position) {
                    MovementSummary summary = mSummaries.get(position);
                    // An empty interval shows a toast instead of sending an empty point list to
                    // the map.
                    if (summary.getCount() == 0) {
                        Toast.makeText(MovementExplorerActivity.this, "No data for this time period",
                                Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // If the summary has no initial location, displayLocationData falls back
                        // to the first data point.
                        mMapFragment.displayLocationData(summary.getInitialLocation(), summary.getData());
                    }
                }
            }
        });

        mSummarizer = new LocationSummarizer(this);

        // Calculating immediately means the list is filled when the screen first appears.
        doCalcualte();
    }

    /**
     * Calls calculateSummaries directly, so the calculation runs on the calling thread, which is
     * the UI thread for every call site here.
     */
    protected void doCalcualte() {
        // With the defaults, a period of 3600 s and 72 intervals yields summaries covering 72
        // one-hour windows.
        mSummaries = mSummarizer.calculateSummaries(mIntervalPeriod, mIntervals);

        Toast.makeText(MovementExplorerActivity.this, "Calculation completed.",
                Toast.LENGTH_SHORT).show();

        invalidateSummaries();
    }

    /**
     * Builds a new adapter from the descriptions on every call instead of updating the old one.
     */
    protected void invalidateSummaries() {
        String[] oneLineSummaries = new String[mSummaries.size()];

        for (int i = 0; i < mSummaries.size(); i ++) {
            oneLineSummaries[i] = mSummaries.get(i).getDescription();
        }

        // Loading troubleshooting data sets the list to GONE, so it has to be made visible again
        // here.
        mSummariesList.setVisibility(View.VISIBLE);
        mListAdapter = new ArrayAdapter<String>(
                MovementExplorerActivity.this,
                android.R.layout.simple_list_item_1,
                oneLineSummaries);
        mSummariesList.setAdapter(mListAdapter);
        // Scrolls to the last summary in the list.
        mSummariesList.setSelection(mSummaries.size() - 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.debug_movement_explorer, menu);

        // The item is kept so its title can be flipped whenever the filter state changes.
        mOnlyShowLocationsMenuItem = menu.findItem(R.id.debug_mvmt_toggle_pts);

        updateOnlyShowLocationsTitle();

        return true;
    }

    protected void updateOnlyShowLocationsTitle() {
        // When filtering is on, the item offers to show the hidden points, and the reverse when it
        // is off.
        mOnlyShowLocationsMenuItem.setTitle(mMapFragment.isFilterNonMovementLocations()
            ? "Show non-movement points" : "Hide non-movement points");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:

                finish();

                return true;

            case R.id.debug_show_info:

                // The threshold text is fixed, while the period and count reflect the current
                // fields.
                new AlertDialog.Builder(this).setMessage(
                        "Threshold: 50m \r\nInterval period: " + mIntervalPeriod + "s\r\n# Intervals: " + mIntervals)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

                return true;

            case R.id.debug_mvmt_recalculate:

                View dialogView = LayoutInflater.from(this).inflate(R.layout.debug_movement_calculate_dialog, null);

                final EditText intervals = (EditText) dialogView.findViewById(R.id.times);
                // The R.id.times field holds the interval count and R.id.interval holds the period
                // in seconds.
                intervals.setText("" + mIntervals);

                final EditText period = (EditText) dialogView.findViewById(R.id.interval);
                period.setText("" + mIntervalPeriod);

                new AlertDialog.Builder(this)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                // Integer.valueOf throws NumberFormatException on empty or
                                // non-numeric input, so such input is reported and ignored.
                                try {
                                    int newPeriod = Integer.valueOf(period.getText().toString());
                                    int newIntervals = Integer.valueOf(intervals.getText().toString());
                                    // Both values are parsed before either field is assigned, so
                                    // one bad entry leaves both settings unchanged.
                                    mIntervalPeriod = newPeriod;
                                    mIntervals = newIntervals;
                                }
                                catch (NumberFormatException ex) {
                                    Toast.makeText(MovementExplorerActivity.this, "Invalid number",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Reached only after both values parse, so invalid input never
                                // triggers a recalculation.
                                doCalcualte();
                            }
                        })
                        .setTitle("Specify calculation parameters.").show();

                return true;

            case R.id.debug_mvmt_since_last_update:

                // Reads the stored timestamp from the "CabinSyncState" preferences, defaulting to
                // 0 when none is saved.
                long lastSummary = PreferenceUtils.getMultiProcessAwarePreferences(this, "CabinSyncState")
                        .getLong("LastMovementSumamry", 0);

                View lastMovementDialogView = LayoutInflater.from(this).inflate(R.layout.debug_movement_calculate_dialog, null);

                // Reuses the recalculate dialog layout, with the count field repurposed to hold a
                // timestamp.
                final EditText sinceTimestamp = (EditText) lastMovementDialogView.findViewById(R.id.times);
                sinceTimestamp.setHint("Since timestamp");
                sinceTimestamp.setText("" + lastSummary);

                final EditText lastMovementPeriod = (EditText) lastMovementDialogView.findViewById(R.id.interval);
                lastMovementPeriod.setText("" + mIntervalPeriod);

                new AlertDialog.Builder(this)
                        .setView(lastMovementDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                int newPeriod;
                                long lastCalculateTime;
                                try {
                                    newPeriod = Integer.valueOf(lastMovementPeriod.getText().toString());
                                    // Parsed as a long because the value is a millisecond
                                    // timestamp; it is later passed to new Date(long).
                                    lastCalculateTime = Long.valueOf(sinceTimestamp.getText().toString());
                                }
                                catch (NumberFormatException ex) {
                                    Toast.makeText(MovementExplorerActivity.this, "Invalid number",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Only the period is kept; mIntervals is left unchanged for later
                                // recalculations.
                                mIntervalPeriod = newPeriod;

                                // Passes the since-timestamp as the second argument where
                                // doCalcualte passes the interval count.
                                mSummaries = mSummarizer.calculateSummaries(mIntervalPeriod, lastCalculateTime);

                                Toast.makeText(MovementExplorerActivity.this, "Calculation completed for data since " +
                                 new SimpleDateFormat("MMMM d, HH:mm").format(new Date(lastCalculateTime)),
                                        Toast.LENGTH_SHORT).show();

                                invalidateSummaries();
                            }
                        })
                        .setTitle("Specify calculation parameters.").show();

                return true;
            case R.id.debug_mvmt_json:

                // Makes sure summaries exist before the summarizer is asked for JSON.
                if (!mSummarizer.hasCalculated()) {
                    doCalcualte();
                }

                JSONObject result = mSummarizer.asJson(true, false);

                Log.d(TAG, "JSON: " + result);

                new AlertDialog.Builder(this)
                        .setMessage(result == null? "No new data" : result.toString())
                        .setPositiveButton(android.R.string.yes, null)
                        .show();

                return true;

            case R.id.debug_mvmt_toggle_pts:

                // Flips the flag, relabels the menu item, then replots the data already on the map
                // with the new filter.
                mMapFragment.setFilterNonMovementLocations(!mMapFragment.isFilterNonMovementLocations());

                updateOnlyShowLocationsTitle();

                mMapFragment.refreshDisplayedData();

                return true;

            case R.id.debug_mvmt_load_data:

                new AlertDialog.Builder(this)
                        .setTitle("Load troubleshooting data")
                        .setMessage("This will load trouble shooting data that you've uncompressed, renamed, and copied to the exact filename " + getTroubleshootingDataFile())
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file name is fixed, and only its existence is checked before
                                // parsing.
                                final File aFile = new File(getTroubleshootingDataFile());

                                if (!aFile.exists()) {
                                    Toast.makeText(MovementExplorerActivity.this, "The file does not exist or is not readable: " + getTroubleshootingDataFile(),
                                            Toast.LENGTH_SHORT).show();
                                }
                                else {

                                    // Parsing runs off the UI thread behind a progress dialog, and
                                    // the results are kept in the task's fields until
                                    // onPostExecute.
                                    new AsyncTaskWithDialog<Void, Void, Void>(MovementExplorerActivity.this, "Parsing data...") {

                                        protected List<MovementSummary.LocationData> mData;
                                        protected MovementSummary.LocationData mInitialLocation;

                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            FileInputStream in = null;

                                            DistanceDebugParser parser = null;

                                            try {
                                                in = new FileInputStream(aFile);

                                                byte[] data = ByteUtils.convertStreamToByteArray(new BufferedInputStream(in));

                                                // The bytes are decoded with the platform default
                                                // charset.
                                                parser =
                                                        new DistanceDebugParser(new String(data));
                                            }
                                            catch (IOException ex) {
                                                Log.e(TAG, "Could not parse input file.", ex);
                                            }
                                            finally{
                                                // The stream is closed whether reading succeeded or
                                                // threw.
                                                IoUtils.closeSilently(in);
                                            }

                                            // After an IOException the parser stays null, so mData
                                            // stays null and nothing is plotted.
                                            if (parser != null) {
                                                mData = parser.getLocationTable();
                                                mInitialLocation = parser.getInitialLocation();
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void result) {
                                            super.onPostExecute(result);

                                            if (mData != null) {
                                                // The list is hidden and cleared so taps cannot act
                                                // on summaries unrelated to the plotted file;
                                                // invalidateSummaries shows it again.
                                                mSummariesList.setVisibility(View.GONE);
                                                mSummariesList.setAdapter(null);

                                                mMapFragment.displayLocationData(mInitialLocation, mData);
                                            }
                                        }
                                    }.execute();
                                }
                            }
                        }).show();

                return true;

            default:
                break;
        }

        // Items not handled by the switch report false so other handlers can process them.
        return false;
    }

    /**
     * @return The file location of the troubleshooting data file, placed on the root of external storage.
     */
    protected String getTroubleshootingDataFile() {
        // Joins the external storage root and the fixed file name with the platform separator.
        return Environment.getExternalStorageDirectory() + File.separator + "troubleshootingData.txt";
    }
}
