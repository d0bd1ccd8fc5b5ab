/*
 * Base list adapter that renders calendar-backed reminder rows and leaves the row click listener
 * and analytics name to subclasses. getView inflates a row once, attaches a holder through
 * addTagToListItemView and wires the touch, click and map-button listeners, then
 * populateViewWithData binds the item at that position on every call, new or recycled. The binding
 * stores the item as the map button's tag, which mOnMapClickedListener later reads to open an
 * external map view. Row enablement depends on the user captured in the constructor still being
 * the current user.
 */
package com.lanrodex.circus.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.lanrodex.circus.calendar.CalendarData;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.LocationInfo;
import com.lanrodex.circus.tasks.listview.ListSwipeTouchListener;
import com.lanrodex.circus.tasks.listview.StableArrayAdapter;
import com.lanrodex.circus.utils.LocationUtils;

import java.util.Date;
import java.util.List;

public abstract class BaseToDoListAdapter<C extends CalendarData> extends StableArrayAdapter<C> {

    private static final String TAG = BaseToDoListAdapter.class.getSimpleName();

    public static final int NO_POSITION = -1;

    protected ImageLoader mImageLoader;
    protected Drawable mDefaultMap;
    protected int mMapSize;

    protected View.OnClickListener mClickListener;

    protected int mContentPaddingTop;
    protected int mContentPaddingBottom;
    protected int mContentPaddingLeft;
    protected int mContentPaddingRight;

    protected Context mContext;

    protected CircusUser mThisUser;

    /**
     * Resource dimensions, the default map drawable and the current user are all read once here,
     * so later binds reuse them instead of looking them up per row.
     */
    public BaseToDoListAdapter(Context context, List<C> objects, View.OnTouchListener touchListener) {
        super(context, NO_POSITION, objects, touchListener);

        mContext = context;
        mMapSize = context.getResources().getDimensionPixelSize(R.dimen.my_reminders_map_size);

        mThisUser = CircusService.INSTANCE.getCurrentUser(mContext);

        mContentPaddingTop = getContext().getResources().getDimensionPixelSize(
                R.dimen.task_content_top_bottom_padding);
        mContentPaddingBottom = getContext().getResources().getDimensionPixelSize(
                R.dimen.task_content_top_bottom_padding);
        mContentPaddingLeft = getContext().getResources().getDimensionPixelSize(
                R.dimen.task_content_left_padding);
        mContentPaddingRight = getContext().getResources().getDimensionPixelSize(
                R.dimen.task_content_right_padding);

        mDefaultMap = new MapDrawable(BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.reminders_map_default));

        mImageLoader = ImageLoader.getInstance();
    }

    /**
     * Reads the item that populateViewWithData stored as the map button's tag and opens a map for
     * its coordinates. If the tag cannot be cast or is missing, it returns early and no analytics
     * event is sent.
     */
    protected View.OnClickListener mOnMapClickedListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            C item;
            try {
                item = (C) v.getTag();
            } catch (ClassCastException e) {
                Log.w(TAG, "Unexpected class for show map button tag:" + v.getTag().getClass().getName(), e);
                return;
            }

            if (item == null) {
                Log.w(TAG, "No item returned for show map button tag");
                return;
            }

            // The label stays null unless the location metadata holds a custom label that differs
            // from the default location name, so generic names are never passed to the map intent.
            String label = null;
            if (!TextUtils.isEmpty(item.locationMetadata)) {
                LocationInfo locationInfo = new LocationInfo(item.locationMetadata);
                if (LocationUtils.isCustomLabel(mContext, locationInfo.getLabel()) &&
                        !mContext.getResources().getString(R.string.reminder_default_location_name).equals(locationInfo.getLabel())) {
                    label = locationInfo.getLabel();
                }
            }

            String geo = LocationUtils.getGoogleMapsIntent(item.latitude, item.longitude, label);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
            // The intent is resolved before it is started, so a device with no map handler gets a
            // toast instead of a failed launch.
            if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                v.getContext().startActivity(intent);
            } else {
                Toast.makeText(v.getContext(), R.string.no_activity_for_map, Toast.LENGTH_LONG).show();
            }

            // Sent after both the launch and the toast branches, so every click that reaches a
            // valid item is tracked.
            EasyTracker.getTracker().sendEvent(getAnalyticsComponent(), "button_pressed",
                    "view_map", null);
        }
    };

    protected abstract View.OnClickListener createOnClickListener();

    protected abstract String getAnalyticsComponent();

    public static class ToDoViewHolder<D extends CalendarData> {

        public D item;

        public TextView mText;
        public TextView mDate;
        public TextView mLocation;
        public View mDivider;
        public View mMetadataHolder;
        public TextView mRecurrence;
        public View mRecurrenceDivider;
        public ImageView mMapButton;
        public TextView mFromForText;

        public ViewGroup mExpandable;

        public Button mCompleteButton;

        public Button mEditButton;
        public Button mDeleteButton;
        public View mButtonDivider1;
        public View mButtonDivider2;
    }

    /**
     * The position is ignored: every row is enabled, or every row is disabled, depending on
     * whether the signed-in user still equals the one captured at construction.
     */
    @Override
    public boolean isEnabled(int position) {
        return mThisUser.equals(CircusService.INSTANCE.getCurrentUser(mContext));
    }

    /**
     * Looks up all child views once and stores the holder as the view's tag, so recycled rows skip
     * findViewById. The method is static, so any view inflated from a compatible layout can be
     * prepared this way.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static ToDoViewHolder<CalendarData> addTagToListItemView(View listItemView) {

        ToDoViewHolder<CalendarData> tag = new ToDoViewHolder<CalendarData>();
        tag.mDate = (TextView) listItemView.findViewById(R.id.task_date);
        tag.mLocation = (TextView) listItemView.findViewById(R.id.task_location);
        tag.mRecurrenceDivider = listItemView.findViewById(R.id.recurrence_divider);
        tag.mRecurrence = (TextView) listItemView.findViewById(R.id.task_recurrence);
        tag.mMapButton = (ImageView) listItemView.findViewById(R.id.show_map_image);
        tag.mText = (TextView) listItemView.findViewById(R.id.task_text);
        tag.mFromForText = (TextView) listItemView.findViewById(R.id.from_text);
        tag.mDivider = listItemView.findViewById(R.id.date_divider);
        tag.mMetadataHolder = listItemView.findViewById(R.id.metadata_holder);

        tag.mExpandable = (ViewGroup) listItemView.findViewById(R.id.expandable);

        tag.mCompleteButton = (Button) listItemView.findViewById(R.id.complete_button);

        tag.mEditButton = (Button) listItemView.findViewById(R.id.edit_button);
        tag.mDeleteButton = (Button) listItemView.findViewById(R.id.delete_button);
        tag.mButtonDivider1 = listItemView.findViewById(R.id.button_dividier_1);
        tag.mButtonDivider2 = listItemView.findViewById(R.id.button_dividier_2);

        listItemView.setTag(tag);
        return (ToDoViewHolder) tag;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only newly inflated rows get a holder and listeners; recycled rows keep both from their
        // first creation.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.reminder_list_item, parent, false);
            ToDoViewHolder<?> tag = addTagToListItemView(convertView);

            convertView.setOnTouchListener(getOnTouchListener());
            convertView.setOnClickListener(createOnClickListener());

            tag.mMapButton.setOnClickListener(mOnMapClickedListener);
            // A non-null touch listener must be a ListSwipeTouchListener, otherwise this cast
            // throws; the map button then gets a listener tied to its row.
            if (getOnTouchListener() != null) {
                tag.mMapButton.setOnTouchListener(((ListSwipeTouchListener) getOnTouchListener())
                        .getTouchListenerForChild(convertView));
            }
        }

        // setTranslationY exists only from Honeycomb on; resetting it places a recycled row at its
        // slot even if it was translated while showing another item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            convertView.setTranslationY(0);
        }
        populateViewWithData(convertView, position);
        return convertView;
    }

    /**
     * The view must already carry a holder from addTagToListItemView. vh is a final copy so the
     * image-loading callback can reach the holder.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void populateViewWithData(View listItemView, int position) {
        ToDoViewHolder<C> tag = (ToDoViewHolder<C>) listItemView.getTag();
        final ToDoViewHolder<C> vh = tag;

        C item = getItem(position);
        tag.item = item;

        tag.mMapButton.setTag(item);

        tag.mText.setText(item.text);

        // Text colour and strike-through are reset on each bind, so a recycled row does not keep
        // the styling of a previous item.
        tag.mText.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light));
        tag.mText.getPaint().setStrikeThruText(false);

        tag.mFromForText.setTextColor(getContext().getResources().getColor(R.color.foreground_red));

        final long date = item.dueDate;
        final LocationInfo locationInfo = new LocationInfo(item.locationMetadata);
        final String location = locationInfo.getLabel();
        // A dueDate of 0 means no date, and the date view is hidden.
        if (date != 0) {
            tag.mDate.setText(RemindersHelper.prettifyDate(mContext, new Date(date)));
            tag.mDate.setVisibility(View.VISIBLE);
        } else {
            tag.mDate.setVisibility(View.GONE);
        }

        tag.mLocation.setText(LocationUtils.convertLocationToLabel(mContext, location));
        if (TextUtils.isEmpty(location)) {
            tag.mLocation.setVisibility(View.GONE);
            tag.mMapButton.setVisibility(View.GONE);
        } else {
            tag.mLocation.setVisibility(View.VISIBLE);

            // Double.MAX_VALUE in either coordinate means no position, so the map button is hidden
            // even when a location label exists.
            if (item.latitude != Double.MAX_VALUE && item.longitude != Double.MAX_VALUE) {
                tag.mMapButton.setVisibility(View.VISIBLE);
                // The default map is shown at once, so a recycled row does not show the previous
                // item's map while the new one loads.
                tag.mMapButton.setImageDrawable(mDefaultMap);
                String url = LocationUtils.getStaticMapsUri(mContext, item.latitude,
                        item.longitude, mMapSize);
                mImageLoader.displayImage(url, tag.mMapButton, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        vh.mMapButton.setImageDrawable(mDefaultMap);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ImageView iv = (ImageView) view;
                        Drawable map = new MapDrawable(loadedImage);
                        iv.setImageDrawable(map);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }

                });
            } else {
                tag.mMapButton.setVisibility(View.GONE);
            }
        }

        // ALIGN_PARENT_LEFT is first cleared (a value of 0 removes it) and is set again only when
        // a location exists without a date. For example, with date 0 and location "Home", the
        // divider is hidden and the location moves to the left edge; with both present, the
        // divider shows and the rule stays cleared.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) tag.mLocation.getLayoutParams();
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        if (date == 0 || TextUtils.isEmpty(location)) {
            tag.mDivider.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(location)) {
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        } else {
            tag.mDivider.setVisibility(View.VISIBLE);
        }
        tag.mLocation.setLayoutParams(rlp);

        // The whole metadata row is hidden only when there is neither a date nor a location.
        if (date == 0 && TextUtils.isEmpty(location)) {
            tag.mMetadataHolder.setVisibility(View.GONE);
        } else {
            tag.mMetadataHolder.setVisibility(View.VISIBLE);
        }

    }
}
