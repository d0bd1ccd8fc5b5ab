/*
 * Binds a list of CalendarData rows to recycled list-item views, keeping each row's subviews in a
 * holder stored as the view's tag. For each row it shows the text, the due time, an optional
 * recurrence line and, when location metadata exists, a label and a static map image. The map is
 * shown with a shared placeholder while the real image loads asynchronously through ImageLoader.
 * The map view's tag carries the bound item, and the map click listener reads it back to open a
 * full-screen map or show a toast when nothing can handle the intent.
 */
package com.brarano.cabin.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.api.model.LocationInfo;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.cabin.R;
import com.brarano.cabin.location.FullScreenMapActivity;
import com.brarano.cabin.tasks.MapDrawable;
import com.brarano.cabin.tasks.RemindersHelper;
import com.brarano.cabin.tasks.listview.StableArrayAdapter;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.LocationUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The CalendarItemsAdapter provides cell views for upcoming calendar events
 */
public class CalendarItemsAdapter extends StableArrayAdapter<CalendarData> {
    private static final String TAG = CalendarItemsAdapter.class.getSimpleName();

    protected LayoutInflater mInflater;
    private View.OnClickListener mOnClickListener;
    protected View.OnTouchListener mItemOnTouchListener;
    protected ImageLoader mImageLoader;
    /**
     * Placeholder decoded once in the constructor and shared by every row, both while a map loads
     * and after a load fails.
     */
    protected MapDrawable mDefaultMap;
    /**
     * Pixel size passed to LocationUtils when building the static map URL.
     */
    protected int mMapSize;
    protected int mItemTopPadding;

    /**
     * Shared by all rows; "h:mm a" formats in the default time zone and the result is lowercased
     * in getView, so a due time of 15:05 shows as "3:05 pm" under an English locale.
     */
    @SuppressLint("SimpleDateFormat")
    protected static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("h:mm a");

    /**
     * A container for calendar views.
     */
    public class CalendarDataRowViewHolder {
        public View animationContainer;
        public TextView title;
        public TextView time;
        public TextView recurring;
        public TextView location;
        public ImageView map;
        /**
         * Set from CalendarData.id each time the row is bound, so it follows the row's current
         * item on recycled views.
         */
        public String taskId;
    }

    public CalendarItemsAdapter(Context context, List<CalendarData> calendarItems,
                                View.OnTouchListener itemOnTouchListener, View.OnClickListener onClickListener) {
        super(context, -1, calendarItems,null);

        mOnClickListener = onClickListener;
        mItemOnTouchListener = itemOnTouchListener;
        mInflater = LayoutInflater.from(context);
        mImageLoader = ImageLoader.getInstance();
        // The resources are read once here rather than in every getView call.
        mDefaultMap = new MapDrawable(BitmapFactory.decodeResource(
                getContext().getResources(),
                R.drawable.reminders_map_default));
        mMapSize = getContext().getResources().getDimensionPixelSize(R.dimen.calendar_map_size);
        mItemTopPadding = getContext().getResources().getDimensionPixelSize(R.dimen.calendar_item_top_padding);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Only a newly inflated view gets a holder and listeners; a recycled view keeps the tag
        // and listeners from its first inflation.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.family_calendar_item, null);
            CalendarDataRowViewHolder holder = new CalendarDataRowViewHolder();
            convertView.setTag(holder);
            holder.animationContainer = convertView.findViewById(R.id.animationContainer);
            holder.title = (TextView) convertView.findViewById(R.id.calendar_item_title);
            holder.time = (TextView) convertView.findViewById(R.id.calendar_item_timestamp);
            holder.location = (TextView) convertView.findViewById(R.id.calendar_item_location);
            holder.recurring = (TextView) convertView.findViewById(R.id.calendar_item_recurring);
            holder.map = (ImageView) convertView.findViewById(R.id.calendar_item_map);
            convertView.setOnClickListener(mOnClickListener);
            convertView.setOnTouchListener(mItemOnTouchListener);
        }

        CalendarData item = getItem(position);

        // The holder is read from the tag on both paths, so every field below must be reset for
        // each item or a recycled row would show the previous item's data.
        final CalendarDataRowViewHolder holder = (CalendarDataRowViewHolder) convertView.getTag();
        holder.taskId = item.id;
        holder.title.setText(item.text);
        // dueDate is epoch milliseconds; a row with dueDate 0 shows the epoch's time in the local
        // time zone.
        holder.time.setText(TIMESTAMP_FORMAT.format(new Date(item.dueDate)).toLowerCase());

        if (!TextUtils.isEmpty(item.recurrenceData)) {
            RemindersHelper.setShortRecurringText(holder.recurring, item.recurrenceData);
            holder.recurring.setVisibility(View.VISIBLE);
        } else {
            holder.recurring.setVisibility(View.GONE);
        }

        // With no location metadata the label is cleared and the map is hidden with its tag
        // cleared.
        if (!TextUtils.isEmpty(item.locationMetadata)) {
            LocationInfo locationData = new LocationInfo(item.locationMetadata);
            String label = locationData.getLabel();
            if (!TextUtils.isEmpty(label)) {
                holder.location.setVisibility(View.VISIBLE);
                holder.location.setText(label);
            }
            // Either coordinate at the sentinel hides the map; the tag and click listener are
            // cleared so a recycled view cannot open the previous item's map.
            if (item.latitude == LocationBasedContent.NO_LOCATION ||
                    item.longitude == LocationBasedContent.NO_LOCATION) {
                holder.map.setVisibility(View.GONE);
                holder.map.setTag(null);
                holder.map.setOnClickListener(null);
            } else {
                holder.map.setVisibility(View.VISIBLE);
                // The placeholder is set before loading starts so a recycled view does not briefly
                // show another item's map.
                holder.map.setImageDrawable(mDefaultMap);
                // The item stored here is what mOnMapClickedListener reads back when the map is
                // tapped.
                holder.map.setTag(item);
                holder.map.setContentDescription(label);
                holder.map.setOnClickListener(mOnMapClickedListener);
                String url = LocationUtils.getStaticMapsUri(getContext(), item.latitude, item.longitude, mMapSize);
                mImageLoader.displayImage(url, holder.map, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // we already have a default placeholder
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Restores the placeholder so a failed load never leaves an empty image.
                        holder.map.setImageDrawable(mDefaultMap);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ImageView iv = (ImageView) view;
                        // The downloaded bitmap is wrapped in the same MapDrawable type as the
                        // placeholder so loaded and default maps look alike.
                        Drawable drawable = new MapDrawable(loadedImage);
                        iv.setImageDrawable(drawable);

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        //do nothing
                    }
                });
            }
        } else {
            holder.location.setText(null);
            holder.location.setVisibility(View.GONE);
            holder.map.setVisibility(View.GONE);
            holder.map.setTag(null);
            holder.map.setOnClickListener(null);
        }

        //manually manage the pressed state
        convertView.setPressed(false);

        return convertView;
    }

    /**
     *  used to open the full screen map activity
     */
    protected View.OnClickListener mOnMapClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CalendarData item = null;
            try {
                item = (CalendarData) v.getTag();
            } catch (ClassCastException cce) {
                Log.w(TAG, "Unexpected class for show map button tag:"
                        + v.getTag().getClass().getName(), cce);
                return;
            }
            if (item == null) {
                Log.w(TAG, "No item returned for show map button tag");
                return;
            }

            String label = null;
            String title = null;
            if (!TextUtils.isEmpty(item.locationMetadata)) {
                LocationInfo locationData = new LocationInfo(item.locationMetadata);
                label = locationData.getLabel();
                if (LocationUtils.isCustomLabel(getContext(), label) && !getContext().getResources().getString(R.string.reminder_default_location_name).equals(label)) {
                    title = label;
                }
            }
            // resolveActivity is checked first because startActivity would throw if no activity
            // handled the intent; a toast is shown in that case.
            Intent intent = FullScreenMapActivity.openFullScreenMap(getContext(), item.latitude, item.longitude);
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                getContext().startActivity(intent);
            } else {
                Toast.makeText(getContext(), R.string.no_activity_for_map, Toast.LENGTH_LONG).show();
            }
            // The analytics event is sent whether the map opened or the toast was shown.
            AnalyticsHelper.sendEvent(getContext(), "calendar", "button_pressed", "view_map", null);
        }
    };

}
