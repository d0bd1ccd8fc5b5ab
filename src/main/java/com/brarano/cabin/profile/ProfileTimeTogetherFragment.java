/*
 * Shows the displayed user's time together with the other members over the past week. One loader
 * reads the other members for a paged head-shot selector, three per page. A second loader reads
 * the user's time-together rows, which TogetherDataTask sums per member and per day off the main
 * thread. Its result is stored in mTogetherData. The two loaders may finish in either order, so
 * the adapter and the chart both check mTogetherData for null, and the adapter is told to rebuild
 * its pages once the data arrives. Tapping a head fills the detail page of the ViewFlipper with
 * that member's average and a weekly bar chart, then flips to it.
 */
package com.brarano.cabin.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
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
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.R;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.utils.CircusUserUtils;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.DateUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileTimeTogetherFragment extends Fragment implements
    LoaderManager.LoaderCallbacks<Cursor> {

  @SuppressWarnings("unused")
  private final static String TAG = ProfileTimeTogetherFragment.class
      .getSimpleName();

  /**
   * Key under which the profile id is passed; onActivityCreated reads it from the host activity's
   * intent extras.
   */
  public final static String EXTRA_PROFILE_ID =
      "com.lanrodex.profile.ProfileId";

  private static final String ARG_USER_ID = "userId";

  /**
   * Loader ids; onCreateLoader and onLoadFinished switch on these to tell the member list apart
   * from the time-together rows.
   */
  private static final int LOADER_OTHER_MEMBERS_DATA = 1;
  private static final int LOADER_TOGETHER_DATA = 2;

  private CircusUser mDisplayedUser;

  /**
   * Stays null until TogetherDataTask finishes, and is set back to null when the cursor is empty,
   * so every reader checks for null first.
   */
  private TogetherDataMap mTogetherData = null;

  private ViewFlipper mFlipper;

  private TextView mHeader;

  /**
   * Created only when the member cursor arrives, so it can still be null when the together data
   * finishes first.
   */
  private TogetherPageAdapter mAdapter;

  public static ProfileTimeTogetherFragment newInstance(String id) {
    ProfileTimeTogetherFragment frag = new ProfileTimeTogetherFragment();
    Bundle bundle = new Bundle();
    bundle.putString(EXTRA_PROFILE_ID, id);
    frag.setArguments(bundle);
    return frag;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);

    // The id comes from the activity's intent, so the host activity must carry EXTRA_PROFILE_ID;
    // the same id keys both loaders.
    String id = getActivity().getIntent().getStringExtra(
        EXTRA_PROFILE_ID);

    mDisplayedUser = CircusService.INSTANCE.getUserFromId(getActivity(), id);

    Bundle args = new Bundle();
    args.putString(ARG_USER_ID, id);

    // Both loaders share the same args; each returns no loader when the id is empty.
    getLoaderManager().initLoader(LOADER_OTHER_MEMBERS_DATA, args, this);

    getLoaderManager().initLoader(LOADER_TOGETHER_DATA, args, this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view =
        inflater.inflate(R.layout.fragment_profile_time_together, container,
            false);

    mHeader = (TextView) view.findViewById(R.id.profile_time_together_header);

    mFlipper =
        (ViewFlipper) view
            .findViewById(R.id.profile_time_together_detail_flipper);
    // Must run after mFlipper is assigned, since configureFlipper reads the field.
    configureFlipper();

    // The help overlay shows until it is tapped once, and the flag is kept in the default shared
    // preferences.
    if (isFirstRun() == true) {

      final View instructions =
          view.findViewById(R.id.profile_time_together_first_run_instructions);
      instructions.setVisibility(View.VISIBLE);
      instructions.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          instructions.setVisibility(View.GONE);
          markInstructionsSeen();
        }
      });
    }

    return view;
  }

  /**
   * Returns true while the "ProfileTogetherHelpViewSeen" preference is missing or false.
   */
  private boolean isFirstRun() {

    boolean isFirstRun = false;
    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(getActivity());
    boolean seen =
        preferences.getBoolean("ProfileTogetherHelpViewSeen",
            false);
    if (seen == false) {
      isFirstRun = true;
    }
    return isFirstRun;
  }

  private void markInstructionsSeen() {

    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(getActivity());
    SharedPreferences.Editor edit = preferences.edit();
    edit.putBoolean("ProfileTogetherHelpViewSeen", true);
    // apply() writes in the background, so the flag is in memory at once but reaches disk later.
    edit.apply();
  }

  /**
   * Child 0 of the flipper holds the member pager and child 1 the detail page. The Done button
   * returns to child 0 and is wired only if the layout has it. The slide animations set here serve
   * both directions.
   */
  private void configureFlipper() {

    final ViewFlipper flipper = mFlipper;

    View done =
        mFlipper.findViewById(R.id.profile_time_together_detail_done);
    if (done != null) {
      done.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mFlipper.setDisplayedChild(0);
        }
      });
    }

    flipper.setOutAnimation(getActivity(), R.anim.slide_out_to_left);
    flipper.setInAnimation(getActivity(), R.anim.slide_in_from_left);
  }

  private void displayOtherMemberSelector(FragmentActivity activity,
      Cursor cursor) {

    ViewPager pager =
        (ViewPager) getView().findViewById(R.id.profile_time_together_pager);
    // A new adapter is built for each member cursor delivered; it reads that cursor directly when
    // it creates pages.
    mAdapter = new TogetherPageAdapter(getActivity(), cursor);
    pager.setAdapter(mAdapter);

    CirclePageIndicator indicator =
        (CirclePageIndicator) getView().findViewById(
            R.id.profile_time_together_pager_indicator);
    indicator.setViewPager(pager);
  }

  /**
   * Returns exactly nine entries: the seven days after first, filled with their sums or 0, plus
   * first and last set to 0 so the bars do not touch the chart edges. With first = T-8d and last =
   * T (T being today's midnight), the days are T-7d through T-1d. A sum is used only when its key
   * equals the computed midnight exactly.
   */
  private Map<Long, Long> fixupValues(Map<Long, Long> daySums, Long first,
      Long last) {

    Map<Long, Long> result = new HashMap<Long, Long>();

    for (int count = 1; count <= 7; ++count) {
      // The int product stays in range, since 7 days is 604,800,000 ms.
      Long find = first + count * 24 * 60 * 60 * 1000;
      if (daySums.containsKey(find)) {
        result.put(find, daySums.get(find));
      } else {
        result.put(find, (long) 0);
      }
    }

    // padding for the graph.
    result.put(first, (long) 0);
    result.put(last, (long) 0);
    return result;
  }

  private void configureChart(XYPlot plot, String userId) {

    // With no data yet, or no rows for this member, the chart is left as it was.
    if (mTogetherData == null) {
      return;
    }

    Map<Long, Long> userDaySums = mTogetherData.get(userId);
    if (userDaySums == null) {
      return;
    }

    List<Number> bottomLabels = new ArrayList<Number>();
    List<Number> values = new ArrayList<Number>();

    // from is yesterday's midnight. With today's midnight T, first = T-8d and last = T, which
    // matches the window the together loader queries.
    final Long from =
        DateUtils.getDateNormalizedToDay(System.currentTimeMillis())
            - (long) (24 * 60 * 60 * 1000);
    final Long first = from - (long) (7 * 24 * 60 * 60 * 1000);
    final Long last = from + (long) (24 * 60 * 60 * 1000);

    Map<Long, Long> finalValues = fixupValues(userDaySums, first, last);

    List<Number> averageList = new ArrayList<Number>();
    // The same average is repeated at every x, which draws it as a flat line across the bars.
    Double average = mTogetherData.getAverage(userId);
    for (Long key : finalValues.keySet()) {
      bottomLabels.add(key);
      values.add(finalValues.get(key));
      averageList.add(average.longValue());
    }

    XYSeries series = new SimpleXYSeries(bottomLabels, values, "");
    XYSeries averageSeries = new SimpleXYSeries(bottomLabels, averageList, "");

    LineAndPointFormatter averageSeriesFormat =
        new LineAndPointFormatter();
    averageSeriesFormat.setPointLabelFormatter(new PointLabelFormatter());
    averageSeriesFormat.setPointLabeler(new PointLabeler() {
      @Override
      public String getLabel(XYSeries series, int index) {
        series.getX(index);

        return null;
      }
    });
    averageSeriesFormat.configure(getActivity(),
        R.xml.average_line_format);

    BarFormatter format = new BarFormatter();
    format.configure(getActivity(), R.xml.plot_bar_format);

    plot.clear();
    plot.addSeries(series, format);
    plot.addSeries(averageSeries, averageSeriesFormat);

    // Setting both the min and the max of each bound pins the y axis to 0 through 24, with grid
    // steps of 12.
    plot.setRangeBottomMax(0);
    plot.setRangeBottomMin(0);

    plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 12);
    plot.setRangeTopMax(24.0);
    plot.setRangeTopMin(24.0);

    // Domain labels use the default locale's short weekday, upper-cased. The padding points first
    // and last get an empty label.
    plot.setDomainValueFormat(new Format() {

      private SimpleDateFormat sdf = new SimpleDateFormat("E");

      @Override
      public StringBuffer format(Object value, StringBuffer toAppendTo,
          FieldPosition pos) {

        long time = ((Number) value).longValue();
        if (time != first.longValue() && time != last.longValue()) {
          Date day = new Date(time);
          String formatted = sdf.format(day);
          toAppendTo = toAppendTo.append(formatted.toUpperCase());
        }
        return toAppendTo;
      }

      @Override
      public Object parseObject(String source, ParsePosition pos) {
        return null;
      }
    });
    // One domain tick per day, matching the 24-hour spacing of the keys.
    plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 24 * 60 * 60 * 1000);

    // The bar width is applied only when the plot already has a bar renderer from the series added
    // above.
    BarRenderer bar = (BarRenderer) plot.getRenderer(BarRenderer.class);
    if (bar != null) {
      bar.setBarWidth(getResources().getDimension(
          R.dimen.profile_charts_bar_width));
    }

    plot.redraw();
  }

  /**
   * Returns null for an unknown id or an empty user id, in which case no loader is created.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    CursorLoader loader = null;
    String[] projection;
    String selection;
    String[] selectionArgs;
    String sortOrder;
    String userId;

    switch (id) {
    case LOADER_OTHER_MEMBERS_DATA:

      userId = args.getString(ARG_USER_ID);
      if (TextUtils.isEmpty(userId)) {
        return loader;
      }

      projection = new String[] {
          "_id",
          "id",
          "email",
          "nickName",
          "profilePhoto",
      };

      // Excludes the displayed user, so only the other members appear in the pager.
      selection =
          new StringBuilder("id").append(" != ?").toString();

      selectionArgs = new String[] {
          userId
      };

      // Sorts by id descending, then by nickname ignoring case; this order decides which three
      // members land on each page.
      sortOrder =
          new StringBuilder("id").append(" DESC, LOWER(")
              .append("nickName").append(") ASC").toString();
      loader =
          new CursorLoader(getActivity(),
              CircusContentContract.Users.CONTENT_URI, projection,
              selection, selectionArgs, sortOrder);
      break;

    case LOADER_TOGETHER_DATA:

      userId = args.getString(ARG_USER_ID);
      if (TextUtils.isEmpty(userId)) {
        return loader;
      }

      projection = null;

      // now is today's midnight. weekAgo works out to now - 1h - (7d - 1h) = now - 7d, normalized.
      // Both bounds are strict, so rows updated today or exactly at the lower bound are left out.
      Long now = DateUtils.getDateNormalizedToDay(System.currentTimeMillis());
      Long weekAgo = DateUtils.getDateNormalizedToDay(now
          - (long) (60 * 60 * 1000)
          - (long) (7 * 24 * 60 * 60 * 1000 - 60 * 60 * 1000));

      selection =
          new StringBuilder("id").append(" = ? AND ").append("updatedAt")
              .append(" > ? AND ").append("updatedAt").append(" < ? ")
              .toString();

      selectionArgs = new String[] {
          userId, weekAgo.toString(), now.toString()
      };

      sortOrder = new StringBuilder("updatedAt").append(" DESC").toString();

      loader =
          new CursorLoader(getActivity(),
              CircusContentContract.TimeTogetherData.CONTENT_URI,
              projection, selection, selectionArgs, sortOrder);

      break;
    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

    // A null member cursor is ignored. The together cursor is passed on even when null, and the
    // task treats null as no data.
    final int id = cursorLoader.getId();
    switch (id) {
    case LOADER_OTHER_MEMBERS_DATA:
      if (cursor != null) {
        displayOtherMemberSelector(getActivity(), cursor);
      }
      break;
    case LOADER_TOGETHER_DATA:
      processTogetherData(cursor);
      break;
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> cursorLoader) {

    /*
     * NOP
     */
  }

  private void processTogetherData(Cursor cursor) {

    // Summing runs off the main thread; each delivered cursor starts its own task.
    new TogetherDataTask().execute(cursor);
  }

  /**
   * Turns the together cursor into a TogetherDataMap in the background, then publishes it on the
   * main thread.
   */
  private class TogetherDataTask extends
      AsyncTask<Cursor, Void, TogetherDataMap> {

    @Override
    protected TogetherDataMap doInBackground(Cursor... params) {

      Cursor cursor = params[0];
      // Returns null for a missing, empty or closed cursor, which onPostExecute reports as no
      // data.
      if (cursor == null || cursor.getCount() == 0 || cursor.isClosed()) {
        return null;
      }

      cursor.moveToFirst();

      TogetherDataMap data = new TogetherDataMap();
      // Stops at the end of the rows, or early if the cursor is closed while the loop runs. A
      // failing moveToNext returns the rows summed so far.
      for (; cursor.isAfterLast() == false && cursor.isClosed() == false;) {

        // Reads the columns otherId, startTime and isTogether, with -1 and 0 given as the fallback
        // values.
        String otherUser =
            CursorUtils.safeGetString(cursor, "otherId");
        Long timestamp =
            CursorUtils.safeGetLong(cursor, "startTime", -1L);
        Long time =
            CursorUtils.safeGetLong(cursor, "isTogether", 0L);

        data.addTogetherData(otherUser, timestamp, time);

        try {
          cursor.moveToNext();
        } catch (Exception e) {
          return data;
        }
      }

      return data;
    }

    @Override
    protected void onPostExecute(TogetherDataMap result) {

      // The toast needs an attached activity; getActivity() is null after detach.
      if (result == null && getActivity() != null) {
        Toast.makeText(getActivity(), "No together data.", Toast.LENGTH_SHORT)
            .show();
      }

      // Set even when null, so stale data is dropped. The adapter then rebuilds its pages so the
      // more/less/same markers match.
      mTogetherData = result;
      if (mAdapter != null) {
        mAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The put method adds to the stored value instead of replacing it. For example, put(d, 30) then
   * put(d, 15) leaves 45 and returns the previous sum, 30.
   */
  private class SummingHashMap extends HashMap<Long, Long> {
    private static final long serialVersionUID = 1L;

    @Override
    public Long put(Long key, Long value) {

      Long newSum = value;
      if (containsKey(key) == true) {
        newSum = get(key);
        newSum += value;
      }
      return super.put(key, newSum);
    }
  }

  /**
   * Maps other-member id to day midnight to summed time, and caches each member's average on first
   * request. Each task builds a fresh map, so the cache only lives as long as one result.
   */
  private class TogetherDataMap extends HashMap<String, SummingHashMap> {

    private static final long serialVersionUID = 1L;
    private Map<String, Double> averages = new HashMap<String, Double>();

    public void addTogetherData(String user, Long date, Long togetherTime) {

      /*
       * adjust the timestamp to midnight of the day to make it easy to key off.
       */
      date = DateUtils.getDateNormalizedToDay(date);

      SummingHashMap dayTime;

      if (containsKey(user)) {
        dayTime = get(user);
      } else {
        dayTime = new SummingHashMap();
        put(user, dayTime);
      }

      dayTime.put(date, togetherTime);
    }

    /**
     * Returns the cached value if there is one. Otherwise it divides the member's total by a fixed
     * 7, whatever number of days have entries. For example, 60 and 30 give 90 / 7 ≈ 12.86. An
     * unknown member gets 0, which is not cached.
     */
    public Double getAverage(String user) {

      Double result = 0d;

      /*
       * check cache
       */
      if (averages.containsKey(user)) {
        result = averages.get(user);

        /*
       * no cache? sum up the values and then cache
       */
      } else if (containsKey(user) == true) {

        result = 0d;
        SummingHashMap timeTogether = get(user);
        for (Long time : timeTogether.values()) {
          result += time;
        }
        result = result / 7.0;
        averages.put(user, result);
      }
      return result.doubleValue();
    }

    /**
     * Returns yesterday's sum minus the average truncated to a long. For example, 40 - 12 = 28
     * means more time. It returns 0 when the member or yesterday's entry is missing, which shows
     * as the same amount of time.
     */
    public long getDeltaTime(String user) {

      long result = 0;

      if (containsKey(user) == true) {
        Long yesterday =
            DateUtils
                .getDateNormalizedToDay(System.currentTimeMillis()
                    - (24 * 60 * 60 * 1000));

        SummingHashMap userData = get(user);
        if (userData.containsKey(yesterday)) {
          Long yesterdayTime = userData.get(yesterday);
          Long average = getAverage(user).longValue();
          result = yesterdayTime - average;

        }
      }
      return result;
    }
  }

  /**
   * Each page shows up to HEADS_ON_PAGE members, read straight from the member cursor by position.
   */
  private class TogetherPageAdapter extends PagerAdapter {

    private Cursor mCursor;
    private final Context mContext;

    /**
     * True only inside notifyDataSetChanged. There getItemPosition answers POSITION_NONE, so the
     * pager destroys and re-creates every page and the markers are redrawn.
     */
    private boolean mForceUpdate;

    private static final int HEADS_ON_PAGE = 3;

    public TogetherPageAdapter(Context context, Cursor cursor) {
      mContext = context;
      mCursor = cursor;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

      if (object instanceof View) {
        container.removeView((View) object);
      }
    }

    @Override
    public void notifyDataSetChanged() {

      mForceUpdate = true;
      super.notifyDataSetChanged();
      // Cleared afterwards so normal paging keeps its existing pages.
      mForceUpdate = false;
    }

    @Override
    public int getItemPosition(Object object) {

      return mForceUpdate ? POSITION_NONE : super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

      LayoutInflater inflater = LayoutInflater.from(mContext);
      ViewGroup page =
          (ViewGroup) inflater.inflate(R.layout.profile_time_together_page,
              container, false);

      ImageLoader imageLoader = ImageLoader.getInstance();

      // Page p starts at row p * 3; for example, page 1 uses rows 3, 4 and 5. The last page stops
      // early once the cursor passes its end.
      mCursor.moveToPosition(position * HEADS_ON_PAGE);

      for (int offset = 0; offset < HEADS_ON_PAGE
          && mCursor.isAfterLast() == false; ++offset) {

        /*
         * Configure each headshot, along with its change against the average.
         */
        View headItem =
            inflater.inflate(R.layout.profile_time_together_person_pic,
                page, false);

        String userId = CursorUtils.safeGetString(mCursor, "id");
        String realName = CursorUtils.safeGetString(mCursor, "nickName");
        String name = CircusUserUtils.shortenedNameFromName(realName);
        TextView nameView =
            (TextView) headItem.findViewById(R.id.profile_name);
        nameView.setText(name);

        String url = CursorUtils.safeGetString(mCursor, "profilePhoto");
        ImageView profileImage =
            (ImageView) headItem.findViewById(R.id.profile_photo);
        imageLoader.displayImage(url, profileImage,
            new ProfileImageLoadingListener(mContext, null, false));

        View more =
            headItem
                .findViewById(R.id.profile_time_together_delta_more_time);
        View less =
            headItem
                .findViewById(R.id.profile_time_together_delta_less_time);
        View same =
            headItem
                .findViewById(R.id.profile_time_together_delta_same_time);

        // Before the together data arrives, the three marker views keep their layout defaults.
        if (mTogetherData != null) {
          // figure out comparison to average
          long deltaTime = mTogetherData.getDeltaTime(userId);

          if (deltaTime > 0) {
            more.setVisibility(View.VISIBLE);
            less.setVisibility(View.GONE);
            same.setVisibility(View.GONE);
          } else if (deltaTime < 0) {
            more.setVisibility(View.GONE);
            less.setVisibility(View.VISIBLE);
            same.setVisibility(View.GONE);
          } else {
            more.setVisibility(View.GONE);
            less.setVisibility(View.GONE);
            same.setVisibility(View.VISIBLE);
          }
        }

        page.addView(headItem);

        // The click writes into the shared detail page, so it shows whichever head was tapped
        // last, then flips to child 1.
        headItem.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            View detailPage =
                mFlipper
                    .findViewById(R.id.profile_time_together_detail_flipper_page);

            if (detailPage != null) {
              TextView nameView =
                  (TextView) detailPage
                      .findViewById(R.id.profile_time_together_who_with);
              String withWho =
                  getActivity().getResources().getString(
                      R.string.profile_together_detail_with_who_format,
                      name);
              nameView.setText(withWho);

              TextView average =
                  (TextView) detailPage
                      .findViewById(R.id.profile_time_together_average);
              // The average is passed as a double into the format string resource.
              if (mTogetherData != null) {
                String averageText =
                    getResources().getString(
                        R.string.profile_together_format,
                        mTogetherData.getAverage(userId));
                average.setText(averageText);
              }

              XYPlot plot =
                  (XYPlot) detailPage
                      .findViewById(R.id.profile_time_together_detail_chart);
              configureChart(plot, userId);
            }
            mFlipper.setDisplayedChild(1);
          }
        });
        mCursor.moveToNext();
      }
      container.addView(page);

      return page;
    }

    @Override
    public int getCount() {

      // Rounds up so a partial last page still counts. For example, 7 members give ceil(7 / 3) = 3
      // pages, and 0 members give none.
      Double count =
          Math.ceil((double) mCursor.getCount() / (double) HEADS_ON_PAGE);
      return count.intValue();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Each page view is its own key object; destroyItem removes that same view.
      return view == object;
    }
  }
}
