/*
 * Debug screen for exploring recorded movement on a map. On creation it hosts a
 * MovementMapFragment, asks LocationSummarizer for summaries using mIntervalPeriod and mIntervals,
 * and lists one description line per summary. Tapping a row draws that summary's points on the
 * map. Menu items recalculate with new parameters, recalculate from a given timestamp, load a
 * troubleshooting JSON file from external storage through DistanceDebugParser, toggle non-movement
 * points, and show the summarizer's JSON. mSummaries backs both the list and the row taps, so each
 * recalculation rebuilds the list through invalidateSummaries.
 */
package com.lanrodex.circus.debug;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brarano.cabin.R;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.lanrodex.circus.location.LocationSummarizer;
import com.lanrodex.circus.location.MovementSummary;
import com.lanrodex.circus.location.MovementSummary.LocationData;
import com.lanrodex.circus.utils.ByteUtils;
import com.lanrodex.circus.utils.PreferenceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * This is for internal usage only. This allows us to explore LocationData.
 * 
 */

@SuppressLint("SimpleDateFormat")
public class MovementExplorerActivity extends SherlockFragmentActivity {

	private static final String TAG = MovementExplorerActivity.class.getSimpleName();
	protected MovementMapFragment mMapFragment;
	/**
	 * Set in onCreateOptionsMenu, so it is null until the menu has been created.
	 */
	protected MenuItem mOnlyShowLocationsMenuItem;

	/**
	 * The info dialog shows this value in seconds; 86400 is one day.
	 */
	protected int mIntervalPeriod = 86400;
	protected int mIntervals = 24;
	protected ListView mSummariesList;
	protected ArrayAdapter<String> mListAdapter;
	protected List<MovementSummary> mSummaries;
	protected LocationSummarizer mSummarizer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.debug_movement_explorer);

		mMapFragment = MovementMapFragment.newInstance();

		// replace swaps any fragment already in the container for the new map fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.debug_mvmt_map_container, mMapFragment).commit();

		mSummariesList = (ListView) findViewById(R.id.summaries);

		mSummariesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Rows match mSummaries by position because invalidateSummaries builds the adapter
				// from it in the same order.
				if ((mSummaries != null) && (mSummaries.size() > arg2)) {
					MovementSummary summary = mSummaries.get(arg2);

					// An empty summary shows a toast and leaves the map unchanged.
					if (summary.getCount() == 0) {
						Toast.makeText(MovementExplorerActivity.this, "No data for this time period", Toast.LENGTH_SHORT).show();
					} else {
						mMapFragment.displayLocationData(summary.getInitialLocation(), summary.getData());
					}
				}
			}
		});

		// The summarizer must exist before doCalcualte, which calls it.
		mSummarizer = new LocationSummarizer(this);

		doCalcualte();
	}

	protected void doCalcualte() {
		// The calculation runs on the UI thread, and the toast appears only after it returns.
		mSummaries = mSummarizer.calculateSummaries(mIntervalPeriod, mIntervals);

		Toast.makeText(this, "Calculation completed.", Toast.LENGTH_SHORT).show();

		invalidateSummaries();
	}

	protected void invalidateSummaries() {
		String[] oneLineSummaries = new String[mSummaries.size()];

		for (int i = 0; i < mSummaries.size(); i++) {
			oneLineSummaries[i] = mSummaries.get(i).getDescription();
		}

		// Loading a troubleshooting file hides the list, so it is made visible again here.
		mSummariesList.setVisibility(View.VISIBLE);
		mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, oneLineSummaries);
		mSummariesList.setAdapter(mListAdapter);
		// Selecting the last row scrolls the list to the final summary.
		mSummariesList.setSelection(mSummaries.size() - 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.debug_movement_explorer, menu);

		mOnlyShowLocationsMenuItem = menu.findItem(R.id.debug_mvmt_toggle_pts);

		updateOnlyShowLocationsTitle();

		return true;
	}

	protected void updateOnlyShowLocationsTitle() {
		// The title names the action the toggle will take: when filtering is on, it offers to show
		// the points.
		mOnlyShowLocationsMenuItem.setTitle(mMapFragment.isFilterNonMovementLocations() ? "Show non-movement points"
				: "Hide non-movement points");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			case R.id.debug_show_info: {
				new AlertDialog.Builder(this).setMessage(
						"Threshold: 50m \r\nInterval period: " + mIntervalPeriod + "s\r\n# Intervals: "
								+ mIntervals).setPositiveButton(android.R.string.ok, null).show();

				break;
			}

			case R.id.debug_mvmt_since_last_update: {
				// The default is 0 when no time has been stored; the value fills the
				// since-timestamp field.
				long lastCalc = PreferenceUtils.getMultiProcessAwarePreferences(this, "location_summary_preference").getLong(
						"LastMovementSumamry", 0);

				View view = LayoutInflater.from(this).inflate(R.layout.debug_movement_calculate_dialog, null);

				// The shared dialog layout's "times" field holds a timestamp in this dialog
				// instead of an interval count.
				final EditText intervals = (EditText) view.findViewById(R.id.times);
				intervals.setHint("Since timestamp");
				intervals.setText(lastCalc + "");

				final EditText period = (EditText) view.findViewById(R.id.interval);
				period.setText(mIntervalPeriod + "");

				new AlertDialog.Builder(this).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both fields are parsed with Integer.valueOf and Long.valueOf; empty or
						// non-numeric text is reported and ignored.
						int newPeriod;
						long sinceTs;
						try {
							newPeriod = Integer.valueOf(period.getText().toString());
							sinceTs = Long.valueOf(intervals.getText().toString());
						} catch (NumberFormatException ex) {
							Toast.makeText(MovementExplorerActivity.this, "Invalid number", Toast.LENGTH_SHORT).show();
							return;
						}
						// Only the period is kept; sinceTs is passed where an interval count
						// usually goes, and mIntervals stays unchanged.
						mIntervalPeriod = newPeriod;

						mSummaries = mSummarizer.calculateSummaries(mIntervalPeriod, sinceTs);

						// The timestamp is formatted as milliseconds since the epoch in the
						// device's local time zone.
						Toast.makeText(
								MovementExplorerActivity.this,
								"Calculation completed for data since "
										+ new SimpleDateFormat("MMMM d, HH:mm").format(new Date(sinceTs)), Toast.LENGTH_SHORT).show();

						invalidateSummaries();
					}
				}).setTitle("Specify calculation parameters.").show();

				break;
			}

			case R.id.debug_mvmt_recalculate: {
				View view = LayoutInflater.from(this).inflate(R.layout.debug_movement_calculate_dialog, null);

				final EditText intervals = (EditText) view.findViewById(R.id.times);
				intervals.setText(mIntervals + "");

				final EditText period = (EditText) view.findViewById(R.id.interval);
				period.setText(mIntervalPeriod + "");

				new AlertDialog.Builder(this).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							int newPeriod = Integer.valueOf(period.getText().toString());
							int newIntervals = Integer.valueOf(intervals.getText().toString());
							// Both values are parsed before either field is assigned, so a bad
							// second number leaves both settings unchanged.
							mIntervalPeriod = newPeriod;
							mIntervals = newIntervals;
						} catch (NumberFormatException ex) {
							Toast.makeText(MovementExplorerActivity.this, "Invalid number", Toast.LENGTH_SHORT).show();
							return;
						}

						doCalcualte();
					}
				}).setTitle("Specify calculation parameters.").show();

				break;
			}

			case R.id.debug_mvmt_load_data: {
				new AlertDialog.Builder(this).setTitle("Load troubleshooting data")
						.setMessage("This will load trouble shooting data that you've uncompressed, renamed, and copied to the exact filename " + getTroubleshootingDataFile())
						.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								final File dataFile = new File(getTroubleshootingDataFile());

								// Only existence is checked here; a read failure surfaces later as
								// an IOException inside the task.
								if (!dataFile.exists()) {
									Toast.makeText(MovementExplorerActivity.this,
											"The file does not exist or is not readable: " + getTroubleshootingDataFile(), Toast.LENGTH_SHORT).show();
								} else {
									// Reading and parsing happen off the UI thread; the progress
									// dialog covers the wait.
									new AsyncTask<Void, Void, Void>() {

										protected List<LocationData> mData;
										protected LocationData mInitialLocation;
										protected ProgressDialog mDialog;

										@Override
										protected Void doInBackground(Void... params) {
											DistanceDebugParser parser = null;
											FileInputStream fis = null;

											try {
												fis = new FileInputStream(dataFile);
												byte[] bytes = ByteUtils.convertStreamToByteArray(fis);
												// The bytes are decoded with the platform default
												// charset.
												String fileContents = new String(bytes);

												parser = new DistanceDebugParser(fileContents);
											} catch (IOException e) {
												Log.e(MovementExplorerActivity.TAG, "Could not parse input file.", e);
											} finally {
												// Runs on both success and failure, so the stream is
												// always closed.
												IoUtils.closeSilently(fis);
											}

											if (parser != null) {
												mData = parser.getLocationTable();
												mInitialLocation = parser.getInitialLocation();
											}

											return null;
										}

										@Override
										protected void onPreExecute() {
											super.onPreExecute();

											mDialog = ProgressDialog.show(MovementExplorerActivity.this, null, "Parsing data...");
										}

										@Override
										protected void onPostExecute(Void result) {
											super.onPostExecute(result);

											if (mDialog != null && mDialog.isShowing()) {
												mDialog.dismiss();
											}

											if (mData != null) {
												// The list is hidden and cleared because the map now
												// shows file data rather than a summary; a later
												// recalculation shows it again.
												mSummariesList.setVisibility(View.GONE);
												mSummariesList.setAdapter(null);

												mMapFragment.displayLocationData(mInitialLocation, mData);
											}
										}
									}.execute();
								}
							}
						}).show();

				break;
			}

			case R.id.debug_mvmt_toggle_pts: {
				// The filter flips first, then the title is updated to match, and finally the map
				// redraws with the new filter.
				mMapFragment.setFilterNonMovementLocations(!mMapFragment.isFilterNonMovementLocations());

				updateOnlyShowLocationsTitle();

				mMapFragment.refreshDisplayedData();

				break;
			}

			case R.id.debug_mvmt_json: {
				// Runs a calculation first if none has been done yet, so asJson has results to
				// report.
				if (!mSummarizer.hasCalculated()) {
					doCalcualte();
				}

				JSONObject json = mSummarizer.asJson(true, false);

				Log.d(TAG, "JSON: " + json);

				// A null result from the summarizer is shown as "No new data".
				new AlertDialog.Builder(this).setMessage(json == null ? "No new data" : json.toString()).setPositiveButton(android.R.string.yes, null)
						.show();

				break;
			}

			default:
				handled = false;
		}

		return handled;
	}

	protected String getTroubleshootingDataFile() {
		// The file lies at the root of external storage with the fixed name
		// troubleshootingData.txt.
		return Environment.getExternalStorageDirectory() + File.separator + "troubleshootingData.txt";
	}
}
