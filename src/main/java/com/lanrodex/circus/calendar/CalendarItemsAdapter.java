/*
 * Binds a list of CalendarData items to recycled row views that show a title, a lowercase due
 * time, optional recurrence text, a location label and a static map thumbnail. getView inflates a
 * row only once, keeps its child views in a CalendarDataRowViewHolder set as the row's tag, and
 * then rewrites every shown field on each call so a reused row keeps nothing from its previous
 * item. A thumbnail starts as the default MapDrawable and is replaced by the image ImageLoader
 * fetches from a static-maps URI. The CalendarData is put on the map view's tag, so
 * mOnMapClickedListener can build a geo intent for it and open an external map app.
 */
package com.lanrodex.circus.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.lanrodex.circus.models.LocationInfo;
import com.lanrodex.circus.tasks.MapDrawable;
import com.lanrodex.circus.tasks.RemindersHelper;
import com.lanrodex.circus.tasks.listview.StableArrayAdapter;
import com.lanrodex.circus.utils.LocationUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CalendarItemsAdapter extends StableArrayAdapter<CalendarData> {

    private static final String TAG = CalendarItemsAdapter.class.getSimpleName();

    protected ImageLoader mImageLoader;
    protected MapDrawable mDefaultMap;
    protected LayoutInflater mInflater;
    /**
     * Pixel size passed to LocationUtils.getStaticMapsUri for every thumbnail request.
     */
    protected int mMapSize;
    protected int mItemTopPadding;
    /**
     * Supplied by the caller and attached, with the click listener, to each newly inflated row.
     */
    protected OnTouchListener mItemOnTouchListener;

    /**
     * "h:mm a" turns a 3:05 in the afternoon into "3:05 PM", which getView lowercases to "3:05
     * pm". The single-argument constructor uses the device's default locale, which is why the lint
     * warning is suppressed.
     */
    @SuppressLint("SimpleDateFormat")
    protected static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(
            "h:mm a");

    public CalendarItemsAdapter(Context context,
            List<CalendarData> calendarDataList, OnTouchListener itemOnTouchListener,
            OnClickListener onClickListener) {
        super(context, -1, calendarDataList, null);
        // Used in getView as the click listener of every inflated row.
        mOnClickListener = onClickListener;
        mItemOnTouchListener = itemOnTouchListener;
        mInflater = LayoutInflater.from(context);

        mImageLoader = ImageLoader.getInstance();
        // Decoded once and shared by all rows, both as the placeholder while a map loads and as
        // the image shown when a download fails.
        mDefaultMap = new MapDrawable(BitmapFactory.decodeResource(getContext()
                .getResources(), R.drawable.reminders_map_default));
        mMapSize = getContext().getResources().getDimensionPixelSize(
                R.dimen.calendar_map_size);
        mItemTopPadding = getContext().getResources().getDimensionPixelSize(
                R.dimen.calendar_item_top_padding);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Only a new row is inflated and given a holder and listeners, so a recycled row keeps the
        // ones it already has.
        if (row == null) {
            row = mInflater.inflate(R.layout.family_calendar_item, null);

            CalendarDataRowViewHolder holder = new CalendarDataRowViewHolder();
            row.setTag(holder);
            holder.animationContainer = row
                    .findViewById(R.id.animationContainer);
            holder.title = (TextView) row
                    .findViewById(R.id.calendar_item_title);
            holder.time = (TextView) row
                    .findViewById(R.id.calendar_item_timestamp);
            holder.location = (TextView) row
                    .findViewById(R.id.calendar_item_location);
            holder.recurring = (TextView) row
                    .findViewById(R.id.calendar_item_recurring);
            holder.map = (ImageView) row.findViewById(R.id.calendar_item_map);
            row.setOnClickListener(mOnClickListener);
            row.setOnTouchListener(mItemOnTouchListener);
        }
        CalendarData calendarData = getItem(position);
        final CalendarDataRowViewHolder holder = (CalendarDataRowViewHolder) row.getTag();
        // Records which item the row shows now; it is overwritten each time a recycled row is
        // rebound.
        holder.taskId = calendarData.id;
        holder.title.setText(calendarData.text);
        holder.time.setText(TIMESTAMP_FORMAT.format(new Date(
                calendarData.dueDate)).toLowerCase());

        // Both branches set visibility, so a recycled row never keeps the last item's recurrence
        // line.
        if (!TextUtils.isEmpty(calendarData.recurrenceData)) {
            RemindersHelper.setShortRecurringText(holder.recurring,
                    calendarData.recurrenceData);
            holder.recurring.setVisibility(View.VISIBLE);
        } else {
            holder.recurring.setVisibility(View.GONE);
        }

        // A map can appear only when location metadata is present and both coordinates also differ
        // from the marker.
        if (!TextUtils.isEmpty(calendarData.locationMetadata)) {
            LocationInfo locationData = new LocationInfo(
                    calendarData.locationMetadata);

            String locationName = locationData.getLabel();
            if (!TextUtils.isEmpty(locationName)) {
                holder.location.setVisibility(View.VISIBLE);
                holder.location.setText(locationName);
            } else {
                // The text is cleared as well as hidden, so no old label stays in a reused view.
                holder.location.setText(null);
                holder.location.setVisibility(View.GONE);
            }

            // CalendarData leaves Double.MAX_VALUE when a coordinate column is null or fails to
            // parse, so one missing coordinate is enough to hide the map.
            if ((calendarData.latitude != Double.MAX_VALUE) && (calendarData.longitude != Double.MAX_VALUE)) {
                holder.map.setVisibility(View.VISIBLE);
                // Setting the placeholder first keeps a recycled row from showing its previous
                // item's map while the new image loads.
                holder.map.setImageDrawable(mDefaultMap);
                // mOnMapClickedListener reads this tag to learn which item was tapped.
                holder.map.setTag(calendarData);
                holder.map.setContentDescription(locationName);
                holder.map.setOnClickListener(mOnMapClickedListener);

                String mapUri = LocationUtils.getStaticMapsUri(getContext(),
                        calendarData.latitude, calendarData.longitude, mMapSize);

                // The callbacks use the final holder, so a failure puts back the shared default
                // map, while a success wraps the bitmap in a MapDrawable.
                mImageLoader.displayImage(mapUri, holder.map,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                // Do nothing
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {
                                holder.map.setImageDrawable(mDefaultMap);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                    Bitmap loadedImage) {
                                // view is the ImageView passed to displayImage.
                                ImageView iv = (ImageView) view;
                                Drawable drawable = new MapDrawable(loadedImage);
                                iv.setImageDrawable(drawable);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                // Do nothing
                            }
                        });
            } else {
                // No coordinates, so remove map for this task
                holder.map.setVisibility(View.GONE);
                // The tag and listener are cleared so the recycled view holds no stale item or
                // click handler.
                holder.map.setTag(null);
                holder.map.setOnClickListener(null);
            }
        } else {
            // No location, so remove location label and map for this task
            holder.location.setText(null);
            holder.location.setVisibility(View.GONE);
            holder.map.setVisibility(View.GONE);
            holder.map.setTag(null);
            holder.map.setOnClickListener(null);
        }

        // Clears any pressed state a recycled row still has from an earlier touch.
        row.setPressed(false);
        return row;
    }

    /**
     * One listener is shared by all thumbnails; it finds its item in the tapped view's tag, which
     * getView sets.
     */
    protected OnClickListener mOnMapClickedListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            CalendarData calendarData;
            try {
                // Casting null succeeds, so a null tag skips the catch and is handled by the null
                // check below.
                calendarData = (CalendarData) v.getTag();
            } catch (ClassCastException cce) {
                Log.w(TAG, "Unexpected class for show map button tag:"
                        + v.getTag().getClass().getName(), cce);
                return;
            }

            if (calendarData == null) {
                Log.w(TAG, "No item returned for show map button tag");
            } else {
                String label = null;
                // The label stays null unless the location has a custom label that differs from
                // the default location name.
                if (!TextUtils.isEmpty(calendarData.locationMetadata)) {
                    LocationInfo locationInfo = new LocationInfo(
                            calendarData.locationMetadata);
                    String locationLabel = locationInfo.getLabel();
                    if (LocationUtils.isCustomLabel(getContext(), locationLabel)
                            && !(getContext().getResources()
                                    .getString(R.string.reminder_default_location_name)
                                    .equals(locationLabel))) {
                        // For default location or "my location", don't add
                        // label
                        label = locationLabel;
                    }
                }
                String geoUri = LocationUtils.getGoogleMapsIntent(
                        calendarData.latitude, calendarData.longitude,
                        label);

                final Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(geoUri));

                // resolveActivity returns null when no installed app handles the URI; without this
                // check startActivity would throw ActivityNotFoundException, so a toast is shown
                // instead.
                if (mapIntent.resolveActivity(getContext()
                        .getPackageManager()) != null) {
                    getContext().startActivity(mapIntent);
                } else {
                    Toast.makeText(getContext(),
                            R.string.no_activity_for_map, Toast.LENGTH_LONG)
                            .show();
                }
                // The analytics event is sent whether a map app opened or the toast was shown.
                EasyTracker.getTracker().sendEvent("calendar", "button_pressed",
                        "view_map", null);
            }

        }
    };
    private OnClickListener mOnClickListener;

    /**
     * Child views of one row, kept as the row's tag so findViewById runs only when the row is
     * first inflated.
     */
    public class CalendarDataRowViewHolder {
        public View animationContainer;
        public TextView title;
        public TextView time;
        public TextView location;
        public TextView recurring;
        public ImageView map;
        public String taskId;
    }

}
