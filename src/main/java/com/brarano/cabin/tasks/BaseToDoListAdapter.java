package com.brarano.cabin.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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

import com.brarano.api.model.LocationInfo;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.cabin.R;
import com.brarano.cabin.calendar.CalendarData;
import com.brarano.cabin.location.FullScreenMapActivity;
import com.brarano.cabin.tasks.listview.ListSwipeTouchListener;
import com.brarano.cabin.tasks.listview.StableArrayAdapter;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.LocationUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.Date;
import java.util.List;

public abstract class BaseToDoListAdapter<C extends CalendarData> extends StableArrayAdapter<C> {
    private static final String TAG = BaseToDoListAdapter.class.getSimpleName();

    /**
     * Row content padding in pixels, read once from dimension resources; top and bottom share one
     * dimension.
     */
    protected int mContentPaddingTop;
    protected int mContentPaddingBottom;
    protected int mContentPaddingLeft;
    protected int mContentPaddingRight;

    /**
     * Placeholder map shown while a static map loads or after a load fails.
     */
    protected Drawable mDefaultMap;
    protected ImageLoader mImageLoader;

    protected int mMapSize;
    protected Context mContext;

    /**
     * User captured at construction. isEnabled compares it with the current user on every call.
     */
    protected CircusUser mThisUser;

    protected View.OnClickListener mClickListener;

    public static final int NO_POSITION = -1;

    public BaseToDoListAdapter(Context context, List<C> items, View.OnTouchListener touchListener) {
        // The -1 resource id is passed on because getView inflates its own layout from
        // getLayoutId().
        super(context, -1, items, touchListener);

        mContext = context;

        mMapSize = mContext.getResources().getDimensionPixelSize(R.dimen.my_reminders_map_size);

        mThisUser = CircusService.INSTANCE.getCurrentUser(context);
        mContentPaddingTop = getContext().getResources().getDimensionPixelSize(R.dimen.task_content_top_bottom_padding);
        mContentPaddingBottom = getContext().getResources().getDimensionPixelSize(R.dimen.task_content_top_bottom_padding);
        mContentPaddingLeft = getContext().getResources().getDimensionPixelSize(R.dimen.task_content_left_padding);
        mContentPaddingRight = getContext().getResources().getDimensionPixelSize(R.dimen.task_content_right_padding);

        mDefaultMap = new MapDrawable(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.reminders_map_default));

        mImageLoader = ImageLoader.getInstance();
    }

    /**
     * Cached in the row's tag. item is reassigned on every bind so handlers can reach the row's
     * current data.
     */
    public static class ToDoViewHolder<D extends CalendarData> {
        public boolean isOverdue;

        public TextView mText;
        public TextView mFromForText;
        public TextView mDate;
        public TextView mRecurrence;
        public ImageView mMapButton;
        public TextView mLocation;
        public View mDivider;
        public View mRecurrenceDivider;
        public View mMetadataHolder;
        public ImageView mNewIndicator;

        public ViewGroup mExpandable;
        public Button mCompleteButton;
        public View mEditButton;
        public Button mDeleteButton;
        public View mButtonDivider1;
        public View mButtonDivider2;

        public D item;
    }

    /**
     * Looks up each child view once and stores the holder as the row's tag, which
     * populateViewWithData casts back. The holder is typed with CalendarData whatever C is.
     */
    public static ToDoViewHolder<CalendarData> addTagToListItemView(View convertView) {
        ToDoViewHolder<CalendarData> holder = new ToDoViewHolder<CalendarData>();
        holder.mDate = (TextView) convertView.findViewById(R.id.task_date);
        holder.mLocation = (TextView) convertView.findViewById(R.id.task_location);
        holder.mRecurrenceDivider = convertView.findViewById(R.id.recurrence_divider);
        holder.mRecurrence = (TextView) convertView.findViewById(R.id.task_recurrence);
        holder.mMapButton = (ImageView) convertView.findViewById(R.id.show_map_image);
        holder.mText = (TextView) convertView.findViewById(R.id.task_text);
        holder.mFromForText = (TextView) convertView.findViewById(R.id.from_text);
        holder.mDivider = convertView.findViewById(R.id.date_divider);
        holder.mMetadataHolder = convertView.findViewById(R.id.metadata_holder);
        holder.mNewIndicator = (ImageView) convertView.findViewById(R.id.new_indicator);

        holder.mExpandable = (ViewGroup) convertView.findViewById(R.id.expandable);
        holder.mCompleteButton = (Button) convertView.findViewById(R.id.complete_button);
        holder.mEditButton = convertView.findViewById(R.id.edit_button);
        holder.mDeleteButton = (Button) convertView.findViewById(R.id.delete_button);
        holder.mButtonDivider1 = convertView.findViewById(R.id.button_dividier_1);
        holder.mButtonDivider2 = convertView.findViewById(R.id.button_dividier_2);
        convertView.setTag(holder);
        return holder;
    }

    @Override
    public boolean isEnabled(int position) {
        // Items are only enabled while the user this adapter was built for is still the current user
        return mThisUser.equals(CircusService.INSTANCE.getCurrentUser(mContext));
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(getLayoutId(), parent, false);

            ToDoViewHolder<CalendarData> holder = addTagToListItemView(convertView);
            convertView.setOnTouchListener(getOnTouchListener());
            convertView.setOnClickListener(createOnClickListener());
            // Listeners are attached only when a row is created, since recycled rows keep them.
            // The map listener reads its item from the button tag, which is reset on each bind.
            holder.mMapButton.setOnClickListener(mOnMapClickedListener);

            // We have to also make sure we explicitly tell the button to handle the onTouch event
            // so that we don't trigger a swipe catastrophe if we scroll into it's space.
            if (getOnTouchListener() != null) {
                // Any non-null touch listener is cast to ListSwipeTouchListener; a listener of
                // another type throws ClassCastException here.
                holder.mMapButton.setOnTouchListener(((ListSwipeTouchListener)getOnTouchListener()).getTouchListenerForChild(convertView, holder.mMapButton));
            }
        }

        // setTranslationY exists only from API level 11, hence the version check.
        if (Build.VERSION.SDK_INT >= 11) {
            //This little practice is to fix the recycled views being in the middle of an animation.
            convertView.setTranslationY(0f);
        }
        populateViewWithData(convertView, position);
        return convertView;
    }

    protected int getLayoutId() { return R.layout.reminder_list_item; }

    public void populateViewWithData(View convertView, int position) {
        // The tag is the holder set in addTagToListItemView, so this only works on rows created by
        // getView.
        ToDoViewHolder<C> h = (ToDoViewHolder<C>) convertView.getTag();
        C c = getItem(position);
        h.item = c;

        h.mMapButton.setTag(c);
        h.mText.setText(c.text);

        // Colour and strike-through are reset on each bind so a recycled row does not keep styling
        // from another item.
        h.mText.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light));
        h.mText.getPaint().setStrikeThruText(false);
        h.mFromForText.setTextColor(getContext().getResources().getColor(R.color.foreground_red));

        // A due date of 0 means the reminder has no date; the date view is hidden in that case.
        long date = c.dueDate;
        LocationInfo info = new LocationInfo(c.locationMetadata);
        String locationText = info.getLabel();

        if (date != 0) {
            h.mDate.setText(RemindersHelper.prettifyDate(mContext, new Date(date)));
            h.mDate.setVisibility(View.VISIBLE);
        } else {
            h.mDate.setVisibility(View.GONE);
        }

        // The text is set even when empty; visibility is decided just below.
        h.mLocation.setText(LocationUtils.convertLocationToLabel(mContext, locationText));

        if (TextUtils.isEmpty(locationText)) {
            h.mLocation.setVisibility(View.GONE);
            h.mMapButton.setVisibility(View.GONE);
        } else {
            h.mLocation.setVisibility(View.VISIBLE);
            // The map shows only when neither coordinate is NO_LOCATION. The placeholder is set
            // first so a recycled row does not show another item's map while the new one loads.
            if (c.latitude != LocationBasedContent.NO_LOCATION && c.longitude != LocationBasedContent.NO_LOCATION) {
                h.mMapButton.setVisibility(View.VISIBLE);
                h.mMapButton.setImageDrawable(mDefaultMap);

                String url = LocationUtils.getStaticMapsUri(mContext, c.latitude, c.longitude, mMapSize);
                mImageLoader.displayImage(url, h.mMapButton, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // do nothing
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Failure restores the placeholder through the holder; success wraps the
                        // bitmap in a MapDrawable.
                        h.mMapButton.setImageDrawable(mDefaultMap);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ImageView iv = (ImageView) view;
                        Drawable d = new MapDrawable(loadedImage);
                        iv.setImageDrawable(d);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        // do nothing
                    }
                });
            } else {
                h.mMapButton.setVisibility(View.GONE);
            }
        }

        // TODO: This is a little gross.  It could be handled differently.
        //
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) h.mLocation.getLayoutParams();
        // Passing 0 removes ALIGN_PARENT_LEFT, which recycled params may still hold. It is added
        // back only when the location shows without a date. For example, date 0 with a location
        // hides the divider and aligns the label left, while a date without a location hides the
        // divider and adds no rule.
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        // Need to hide the divider if the reminder doesn't have a location or a date
        //
        if (date == 0 || TextUtils.isEmpty(locationText)) {
            h.mDivider.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(locationText)) {
                p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        } else {
            h.mDivider.setVisibility(View.VISIBLE);
        }
        h.mLocation.setLayoutParams(p);

        // The whole metadata row hides only when both date and location are missing.
        if (date == 0 && TextUtils.isEmpty(locationText)) {
            h.mMetadataHolder.setVisibility(View.GONE);
        } else {
            h.mMetadataHolder.setVisibility(View.VISIBLE);
        }

    }

    protected View.OnClickListener mOnMapClickedListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View view) {
            C item = null;
            try {
                // Because of erasure, this cast checks only against CalendarData, the bound of C.
                // A tag of another class is logged and the click is ignored.
                item = (C) view.getTag();
            } catch(ClassCastException e) {
                Log.w(TAG, "Unexpected class for show map button tag:" + view.getTag().getClass().getName(), e);
                return;
            }

            if (item == null) {
                Log.w(TAG, "No item returned for show map button tag");
                return;
            }

            Context context = mContext;
            String label;

            if (!TextUtils.isEmpty(item.locationMetadata)) {
                LocationInfo info = new LocationInfo(item.locationMetadata);
                label = info.getLabel();

                if (LocationUtils.isCustomLabel(context, label) && !context.getResources().getString(R.string.reminder_default_location_name).equals(label)) {
                    label = info.getLabel();
                }
            }

            // Opens the map at the item's coordinates. If no activity can handle the intent, a
            // toast is shown instead, and the analytics event is sent in both cases.
            Intent intent = FullScreenMapActivity.openFullScreenMap(view.getContext(), item.latitude, item.longitude);
            if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                view.getContext().startActivity(intent);
            } else {
                Toast.makeText(view.getContext(), R.string.no_activity_for_map, Toast.LENGTH_LONG).show();
            }

            AnalyticsHelper.sendEvent(view.getContext(), getAnalyticsComponent(), "button_pressed", "view_map", null);
        }
    };

    /**
     * Category name sent with this adapter's analytics events.
     */
    protected abstract String getAnalyticsComponent();

    /**
     * Called once for each new row; the listener it returns is set on the row view.
     */
    protected abstract View.OnClickListener createOnClickListener();
}
