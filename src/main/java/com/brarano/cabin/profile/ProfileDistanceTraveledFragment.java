/*
 * Shows a user's distance traveled on a profile screen: yesterday's miles, a seven-day daily
 * average and a bar chart of recent days. A CursorLoader started in onActivityCreated queries
 * DistanceData rows for the user id, and onLoadFinished passes the cursor to displayDistanceData.
 * That method sums distances per day in a SummingHashMap, fills the text views and calls
 * configureChart, which pads and plots the days. The views must be inflated before the loader
 * delivers, since displayDistanceData writes to them. A ViewFlipper switches between summary and
 * detail, and a background task can show a badge when this user has the largest summed walking
 * duration.
 */
package com.brarano.cabin.profile;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.models.impl.FamilyMovementMetadata;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.users.profile.UserProfileActivity;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.DateUtils;
import com.flurry.android.FlurryAgent;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Loads distance data through the support LoaderManager, so this fragment is both the UI and the
 * loader callback.
 */
public class ProfileDistanceTraveledFragment extends CabinFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String EXTRA_PROFILE_ID = "com.lanrodex.profile.ProfileId";


	/**
	 * Id of the only loader; onCreateLoader and onLoadFinished act only when they receive this id.
	 */
	private static final int LOADER_DISTANCE = 1;

    /**
     * Bundle key carrying the user id from onActivityCreated to onCreateLoader.
     */
    private static final String ARG_USER_ID = "userId";


    private static final boolean EXTREMES_TEST = false;

    private static final String TAG = ProfileDistanceTraveledFragment.class.getSimpleName();

	private ViewFlipper mFlipper;
	private XYPlot mPlot;
	private View mDetailButton;
	private View mCloseDetailButton;
	private TextView mCurMiles;
	private TextView mAvgMiles;
	private TextView mDetailAverage;
	private View mWalkingBadge;

	private String mUserId;

	/**
	 * Keeps the profile id in the arguments so onCreate can read it back after the fragment is
	 * recreated.
	 */
	public static ProfileDistanceTraveledFragment newInstance(String profileId) {
		ProfileDistanceTraveledFragment frag = new ProfileDistanceTraveledFragment();
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_PROFILE_ID, profileId);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The profile id is read from the arguments set in newInstance, falling back to the host
		// activity's intent.
		Bundle arguments = getArguments();
		mUserId = arguments != null ? arguments.getString(EXTRA_PROFILE_ID) : null;
		if (mUserId == null) {
			mUserId = getActivity().getIntent().getStringExtra(EXTRA_PROFILE_ID);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Communicate with the loader
		Bundle args = new Bundle();
		args.putString(ARG_USER_ID, mUserId);
		// initLoader reuses a loader that already exists with this id, so the query is not rerun
		// on configuration changes.
		getLoaderManager().initLoader(LOADER_DISTANCE, args, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_distance_traveled, container, false);
		mCurMiles = (TextView) view.findViewById(R.id.profile_distance_traveled);
		mAvgMiles = (TextView) view.findViewById(R.id.profile_distance_traveled_average);
		mDetailAverage = (TextView) view.findViewById(R.id.profile_distance_traveled_average_detail);
		mWalkingBadge = view.findViewById(R.id.profile_most_walked_badge_container);
		mFlipper = (ViewFlipper) view.findViewById(R.id.profile_traveled_detail_flipper);
		mFlipper.setOutAnimation(getActivity(), R.anim.fade_scale_out);
		mFlipper.setInAnimation(getActivity(), R.anim.slide_in_from_left);
		mPlot = (XYPlot) view.findViewById(R.id.profile_distance_traveled_plot);
		mDetailButton = view.findViewById(R.id.profile_distance_traveled_detail_button);
		mDetailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Child 1 of the flipper is the detail view with the chart; the close button
				// returns to child 0.
				mFlipper.setDisplayedChild(1);
				if (getActivity() instanceof UserProfileActivity) {
					((UserProfileActivity) getActivity()).scrollToBottom(view);
				}
				FlurryAgent.logEvent("Profile_ShowDistanceDetails");
				AnalyticsHelper.sendEvent(mAnalyticsTracker, "profile", "button_pressed", "show_distance_traveled_details", null);
			}
		});
		mCloseDetailButton = view.findViewById(R.id.profile_distance_traveled_detail_close_button);
		mCloseDetailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFlipper.setDisplayedChild(0);
				FlurryAgent.logEvent("Profile_HideDistanceDetails");
				AnalyticsHelper.sendEvent(mAnalyticsTracker, "profile", "button_pressed", "hide_distance_traveled_details", null);
			}
		});
		return view;

	}
	
	/**
	 * Builds a bar series of daily miles and a flat line series at the daily average over the same
	 * x values, which are day timestamps at 6 AM. It then sets label, axis and bar styles on the
	 * plot.
	 */
	private void configureChart(XYPlot plot, Map<Long, Double> daySums, Double dailyAverage) {
        List<Number> bottomLabels = new ArrayList<Number>();
        List<Number> values = new ArrayList<Number>();
        // The last day is yesterday.
        Long current6AM = DateUtils.getDateNormalizedToDay(System.currentTimeMillis()) - 86400000L;
        current6AM += 6 * 60 * 60000; // Set to 6 AM of that day.
        
        // 604800000 ms is seven days and 86400000 ms is one day. The zero-valued padding points
        // therefore sit at 6 AM eight days ago and at 6 AM today, framing the real bars.
        final Long first = current6AM - 604800000L;
        final Long last = current6AM + 86400000L;
        // Normalize values to obtain last seven days plus first and last extra days.
        Map<Long, Double> finalValues = fixupValues(daySums, first, last);
        // Need a separate list for the average values.
        List<Number> averageList = new ArrayList<Number>();
        // min tracks only values above zero, so the zero padding points and empty days do not pull
        // it down; it decides the label text size below.
        Double min = Double.MAX_VALUE;
        Double max = Double.MIN_VALUE;

        for (Long key : finalValues.keySet()) {
            bottomLabels.add(key);
            Double value = finalValues.get(key);
            values.add(value);
            averageList.add(dailyAverage);
            if (value > max)
                max = value;
            if (value < min && value > 0)
                min = value;
        }
        XYSeries series = new SimpleXYSeries(bottomLabels, values, "");
        XYSeries averageSeries = new SimpleXYSeries(bottomLabels, averageList, "");
        
        LineAndPointFormatter averageSeriesFormat = new LineAndPointFormatter();
     // Set the line to allow text labels (of points) to fill its gaps.
        averageSeriesFormat.setPointLabelFormatter(new PointLabelFormatter());
        // Labels only the average point whose x is last, the right-hand padding point, so the
        // average caption appears once at the end of the line.
        averageSeriesFormat.setPointLabeler(new PointLabeler() {

			@Override
			public String getLabel(XYSeries series, int index) {
				Number date = series.getX(index);
				return (date == last) ? getResources().getString(R.string.profile_distance_traveled_chart_average_line_label) : new String();
			}
        	
        	
        });
        averageSeriesFormat.configure(getActivity(), R.xml.average_line_format);
        // Shift our labels
        float xoffset = getResources().getDimension(R.dimen.bar_char_label_x_offset);
        float yoffset = getResources().getDimension(R.dimen.bar_char_label_y_offset);

        BarFormatter format = new BarFormatter();
        format.configure(getActivity(), R.xml.plot_bar_format);
        
        PointLabelFormatter pointLabelFormatter = new PointLabelFormatter(Color.WHITE, xoffset, yoffset);
        Paint pointLabelPaint = new Paint();
        // When even the smallest nonzero day is at least 100 miles, labels have more digits, so
        // the smaller text size is used.
        if (min >= 100) {
        	pointLabelPaint.setTextSize(getResources().getDimension(R.dimen.profile_charts_point_label_small));
        } else {
        	pointLabelPaint.setTextSize(getResources().getDimension(R.dimen.profile_charts_point_label_large));
        }
        pointLabelPaint.setColor(Color.WHITE);
        
        pointLabelFormatter.setTextPaint(pointLabelPaint);
        
        format.setPointLabelFormatter(pointLabelFormatter);
        // Anonymous classes cannot take constructor arguments, so the min and max from this method
        // are handed in through init, which returns the labeler itself.
        format.setPointLabeler(new PointLabeler() {
        	// Call init to avoid an NPE.
        	private Double max;
			private Double min;

			@Override
			public String getLabel(XYSeries series, int index) {
				Number miles = series.getY(index);
				String result = "";
				// Only label the maximum and values at or below 2% of it.
				if (miles.doubleValue() != 0D && (miles.doubleValue() <= max.doubleValue() * .02 || miles == max)) {
					// Only show numbers under 10 with one decimal place.
					if (miles.doubleValue() < 10D) {
						// Values under 10 keep one decimal, so 3.46 shows as "3.5". Larger values
						// are floored, so 12.9 shows as "12".
						result = String.format(Locale.getDefault(), "%.1f", miles);
					} else {
						result = String.format(Locale.getDefault(), "%.0f", Math.floor(miles.doubleValue()));
					}
				}
				return result;
			}
			
			private PointLabeler init(Double min, Double max) {
				this.min = min;
				this.max = max;
				return this;
			}
		}.init(min, max));
        plot.clear();
        plot.addSeries(series, format);
        plot.addSeries(averageSeries, averageSeriesFormat);
        // Keeps zero inside the range and the top at least 0.5, so an all-zero week still has a
        // visible axis.
        plot.setRangeBottomMax(0);
        plot.setRangeTopMin(.5D);
        // Groups thousands once the maximum reaches 1000, so 1234 is labeled "1,234".
        if (max >= 1000) {
        	plot.setRangeValueFormat(new DecimalFormat("###,###"));
        }
        // Prints each tick as an upper-case short weekday and leaves the two padding ticks, first
        // and last, blank.
        plot.setDomainValueFormat(new Format() {
        	private SimpleDateFormat sdf = new SimpleDateFormat("E");

			@Override
			public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
				long time = ((Number) object).longValue();
                if (time != first && time != last) {
                    Date day = new Date(time);
                    String formatted = sdf.format(day);
                    buffer = buffer.append(formatted.toUpperCase());
                }
                return buffer;
			}

			@Override
			public Object parseObject(String string, ParsePosition position) {
				return null;
			}
        	
        });
        // One domain step per day, 86400000 ms, gives one tick per bar; the range is divided into
        // five steps.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 86400000D);
        plot.setRangeStep(XYStepMode.SUBDIVIDE, 5D);
        
        BarRenderer bar = (BarRenderer) plot.getRenderer(BarRenderer.class);
        if (bar != null) {
        	bar.setBarWidth(getResources().getDimension(R.dimen.profile_charts_bar_width));
        }
        Paint red = new Paint();
        red.setColor(0xFFFF0000);
        Paint magenta = new Paint();
        magenta.setColor(0xFFFF00FF);
        Paint white = new Paint();
        white.setColor(0xFFFFFFFF);
        Paint bg = new Paint();
        bg.setColor(0xFF4BBD9C);
    }
	
	/**
	 * Sorts the day keys ascending and walks from the newest, keeping at most seven days. Each key
	 * moves from the start of its day to 6 AM so it lines up with the chart's ticks. Fewer than
	 * seven days simply yields fewer bars. The two padding entries are added last, at zero.
	 */
	private Map<Long, Double> fixupValues(Map<Long, Double> daySums, Long first, Long last) {
        Map<Long, Double> result = new HashMap<Long, Double>();
            Set<Long> keys = daySums.keySet();
            List<Long> list = new ArrayList<Long>();
            list.addAll(keys);
            Collections.sort(list);
            // Take the latest seven days, shifted to 6 AM.
            int index = list.size() - 1;
            for (int i = 0; i < 7 && index >= 0; i++, index--) {
                Long find = list.get(index);
                result.put(find + 6 * 60 * 60000L, daySums.get(find));
            }
            result.put(first, 0D);
            result.put(last, 0D);
		return result;
	}

	/**
	 * Works on a non-empty cursor. Only rows timestamped yesterday feed totalDistance, the
	 * headline figure. Every row adds to its day's entry in daySums, which feeds the chart and the
	 * average.
	 */
	private void displayDistanceData(Cursor cursor) {
		if (cursor != null && cursor.getCount() >= 1) {
			cursor.moveToFirst();
            SummingHashMap daySums = new SummingHashMap();
			Double totalDistance = 0D;
			while (!cursor.isAfterLast()) {
				double curDistance = CursorUtils.safeGetDouble(
						cursor, "distance",
						0);
			    long timestamp = CursorUtils.safeGetLong(cursor, "startTime",
                        0);

                if (DateUtils.isYesterday(timestamp)) {
                    // Stored distance is divided by the Miles divisor, so every figure shown here
                    // is in miles.
                    totalDistance += curDistance / FamilyMovementMetadata.MovementUnit.Miles.getDivisor();
                }
                Long day = DateUtils.getDateNormalizedToDay(timestamp);
                daySums.put(day, curDistance / FamilyMovementMetadata.MovementUnit.Miles.getDivisor());
				cursor.moveToNext();
			}
			Double total = 0D;
			for (Long key : daySums.keySet()) {
			    Log.d(TAG, "Day: [" + key + "]:[" + daySums.get(key) + "]");
			    total += daySums.get(key);
			}
			// The detail button only appears when there is some distance to chart.
			if (total == 0D) {
			    mDetailButton.setVisibility(View.GONE);
			} else {
			    mDetailButton.setVisibility(View.VISIBLE);
			}
			// Divides by seven whatever the number of days present. For example, 14 miles spread
			// over three days gives an average of 2.0.
			Double dailyAverage = total / 7;
			String distance = getResources().getString(R.string.profile_traveled_distance_format, totalDistance);
			mCurMiles.setText(distance);
			String average = getResources().getString(R.string.profile_traveled_average_format_with_units, dailyAverage);
			mAvgMiles.setText(average);
			String detailAverage = getResources().getString(R.string.profile_traveled_distance_format, dailyAverage);
			mDetailAverage.setText(detailAverage);
			// Now try to render the graph.
			configureChart(mPlot, daySums, dailyAverage);
		} else if (mCurMiles != null && mAvgMiles != null) {
			mCurMiles.setText(R.string.profile_not_applicable);
			mAvgMiles.setText(R.string.profile_not_applicable);
			mDetailButton.setVisibility(View.GONE);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
	    CursorLoader loader = null;
		// A blank user id creates no loader and returns null.
		String userId = args.getString(ARG_USER_ID);
		if (!TextUtils.isEmpty(userId)) {
		    // Now we need to re-query the DistanceData table and recalculate.
		    // Look back seven days from the start of today.
		    Long now =  DateUtils.getDateNormalizedToDay(System.currentTimeMillis());
		    // 3600000 + 601200000 is 604800000 ms, seven days. The lower bound is the normalized
		    // day seven days before today. Both bounds are exclusive, so rows from today are not
		    // included.
		    Long sevenDaysAgo = DateUtils.getDateNormalizedToDay(now - 3600000L - 601200000L);
			switch (loaderId) {
			case LOADER_DISTANCE:
			    loader = new CursorLoader(getActivity(), CircusContentContract.DistanceData.CONTENT_URI,
						null,
						"id = ? AND startTime > ? AND startTime < ?", new String[] { userId, sevenDaysAgo.toString(), now.toString() }, null);
			}
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		switch (cursorLoader.getId()) {
		case LOADER_DISTANCE:
			displayDistanceData(cursor);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
	}

	private void processWalkingData(Cursor cursor) {
		new WalkingDataTask().execute(cursor);
	}

	/**
	 * Sums walking duration per user id, with the same add-on-put rule as SummingHashMap.
	 */
	private class WalkingSumsMap extends HashMap<String, Double> {
		/**
         * Serial version UID
         */
        private static final long serialVersionUID = 1L;

        @Override
		public Double put(String key, Double value) {
			Double newSum = value;
			if (containsKey(key)) {
				newSum = get(key);
				newSum += value;
			}
			return super.put(key, newSum);
		}

		/**
		 * Returns the user with the largest sum above zero. On a tie, the one met first in the
		 * map's iteration order wins. Returns null when the map is empty or every sum is zero or
		 * below.
		 */
		public String getMax() {
			Double max = 0D;
			String maxUser = null;
			for (String user : this.keySet()) {
				Double duration = get(user);
				if (duration > max) {
					max = duration;
					maxUser = user;
				}
			}

			return maxUser;
		}
	}

	/**
	 * Sums walking durations per user off the main thread, then shows the badge only when this
	 * profile's user has the largest total.
	 */
	private class WalkingDataTask extends AsyncTask<Cursor, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (mWalkingBadge != null) {
				// The badge view is touched only in onPostExecute, which runs on the main thread.
				if (result) {
					mWalkingBadge.setVisibility(View.VISIBLE);
				} else {
					mWalkingBadge.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Cursor... params) {
			Boolean result = false;
			Cursor cursor = params[0];
			// A null, empty or closed cursor leaves the result false, so the badge is hidden.
			if (cursor != null && cursor.getCount() != 0 && !cursor.isClosed()) {
				cursor.moveToFirst();
				WalkingSumsMap walkingSums = new WalkingSumsMap();
				while (!cursor.isAfterLast() && !cursor.isClosed()) {
					String user = CursorUtils.safeGetString(cursor, "id");
					Double duration = CursorUtils.safeGetDouble(cursor, "walkingDuration", 0);

					walkingSums.put(user, duration);
					try {
						// If advancing the cursor throws, the loop stops and the sums gathered so
						// far still decide the result.
						cursor.moveToNext();
					} catch (Exception e) {
						// Move on.
						break;
					}
				}
				if (walkingSums.getMax() != null && walkingSums.getMax().equals(mUserId)) {
					result = true;
				} else {
					result = false;
				}
			}
			return result;
		}

	}

    /**
     * A map whose put adds the value to any existing sum for that key instead of replacing it. For
     * example, put(d, 2.0) then put(d, 3.0) stores 5.0. As with HashMap, put returns the previous
     * sum.
     */
    private class SummingHashMap extends HashMap<Long, Double> {
        /**
         * Serial version UID
         */
        private static final long serialVersionUID = 1L;

        @Override
        public Double put(Long key, Double value) {
            Double newSum = value;
            if (containsKey(key)) {
                newSum = get(key);
                newSum += value;
            }
            return super.put(key, newSum);
        }
    }
}
