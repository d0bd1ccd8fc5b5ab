/*
 * Renders a card for a task assigned to the current user, built from task metadata parsed out of
 * the cursor's additionalMetadata column. initializeLayout inflates the layout, looks up its views
 * and sets up the map click listener and image options. doPopulateView fills those cached views
 * from the current cursor row, so it depends on initializeLayout having run first. The task's
 * coordinates are kept in fields so the map image's click listener can read them at click time.
 * The edit and complete buttons pass the task id to an activity or a service.
 */
package com.lanrodex.circus.cards.decorator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.impl.TaskMetadata;
import com.lanrodex.circus.tasks.CreateTaskActivity;
import com.lanrodex.circus.tasks.PostTaskService;
import com.lanrodex.circus.tasks.RemindersHelper;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.LocationUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TaskAssignedCardDecorator extends AbstractCardViewDecorator implements CardViewDecorator {
	private static final String TAG = TaskAssignedCardDecorator.class.getSimpleName();
	/**
	 * Used for the deadline line: abbreviated month with a trailing period, day of month, then the
	 * 12-hour time with an AM/PM marker, using the default locale.
	 */
	@SuppressLint("SimpleDateFormat") protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM. d 'at' h:mma");

    protected View mCardView;
    protected TextView mCardAuthorView;
    protected TextView mCardDateTime;
    protected TextView mCardLocation;
    protected TextView mCardTitleView;
    protected ProgressBar mImageProgress;
    protected RelativeLayout mCardImageHolder;
    protected ImageView mCardImage;
    /**
     * Pixel cap on the map image height, read from a dimension resource in initializeLayout and
     * applied in doPopulateView.
     */
    private int mMaxPhotoHeight;
    protected TextView mTaskDeadlineField;
    protected TextView mTaskFromField;
    protected TextView mTaskRecurringField;
    protected Button mEditTask;
    protected Button mCompleteTask;
    private DisplayImageOptions mDisplayImageOptions;

    /**
     * Copied from the metadata in doPopulateView and read by the image click listener, so a click
     * opens whichever location was populated last.
     */
    protected double mLatitude;
    protected double mLongitude;

    @Override
    protected void initializeLayout(Context context, ViewGroup parent) {
        // With a non-null parent, inflate attaches the layout to parent and returns parent itself,
        // so every findViewById below searches the parent's whole tree.
        mCardView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_layout_task_assigned, parent);
        mCardAuthorView = (TextView)mCardView.findViewById(R.id.card_author);
        mCardDateTime = (TextView)mCardView.findViewById(R.id.card_time);
        mCardLocation = (TextView)mCardView.findViewById(R.id.card_location);
        mCardTitleView = (TextView)mCardView.findViewById(R.id.card_title);
        mCardImageHolder = (RelativeLayout)mCardView.findViewById(R.id.card_image_holder);
        mCardImage = (ImageView)mCardView.findViewById(R.id.card_image);

        // Registered once per layout, so it reads mLatitude and mLongitude when clicked rather
        // than capturing them here.
        mCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = LocationUtils.getGoogleMapsIntent(mLatitude, mLongitude, null);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // Asking the package manager first avoids the exception startActivity throws when
                // no app can handle the map URI; the user sees a toast instead.
                if(mapIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
                    v.getContext().startActivity(mapIntent);
                } else {
                    Toast.makeText(v.getContext(), R.string.no_activity_for_map, Toast.LENGTH_LONG).show();
                }
                EasyTracker.getTracker()
                        .sendEvent("cards", "button_pressed", "enlarge_map_for_assigned_task_card", null);
            }
        });

        mImageProgress = (ProgressBar)mCardView.findViewById(R.id.image_loading_progress);
        // getDimension returns a float in pixels; the cast drops the fraction, so a value of
        // 180.75 becomes 180.
        mMaxPhotoHeight = (int)context.getResources().getDimension(R.dimen.card_max_photo_height);
        // Starts from the app-wide default options and adds a fade-in lasting the platform's short
        // animation time.
        mDisplayImageOptions = CircusApplication.getDefaultDisplayOptionsBuilder()
                .displayer(new FadeInBitmapDisplayer(context.getResources().getInteger(
                        android.R.integer.config_shortAnimTime))).build();

        mTaskFromField = (TextView) mCardView.findViewById(R.id.card_todo_from);
        mTaskDeadlineField = (TextView) mCardView.findViewById(R.id.card_todo_deadline);
        mTaskRecurringField = (TextView) mCardView.findViewById(R.id.card_todo_recurring);
        mEditTask = (Button) mCardView.findViewById(R.id.card_todo_edit);
        mCompleteTask = (Button) mCardView.findViewById(R.id.card_todo_complete);
    }

    @Override
    protected View doPopulateView(final Context context) {
        // A missing or empty metadata string, or one that parses to null, makes this method return
        // null instead of a view; a non-task metadata type would fail the cast.
        String metadataString = CursorUtils.safeGetString(mCursor, "additionalMetadata");
        final TaskMetadata metadata = TextUtils.isEmpty(metadataString) ? null : (TaskMetadata)ModelFactory.INSTANCE.parseMetadata(metadataString);
        if(metadata == null) {
            return null;
        }

        // Adds the current user to mRecipients on each call.
        mRecipients.add(mCurrentUser);
        // A row without createdAt falls back to 0, which the relative span formats as far in the
        // past.
        long time = CursorUtils.safeGetLong(mCursor, "createdAt", 0);
        mCardDateTime.setText(DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
        // When the author cannot be found, both the author line and the "from" line are hidden
        // instead of being filled in.
        mAuthor = CircusService.INSTANCE.getUserFromId(context, metadata.getAuthorId());
        if(mAuthor != null) mCardAuthorView.setText(Html.fromHtml(context.getString(R.string.card_author_private, DecoratorUtils.createPossessiveOfName(mAuthor.getNickname()))));

        else mCardAuthorView.setVisibility(View.GONE);

        if(mAuthor == null) {
            mTaskFromField.setVisibility(View.GONE);
        } else {
            mTaskFromField.setText(context.getString(R.string.card_task_assigned_from, mAuthor.getNickname()));
        }

        // populateLocationString returns false when it shows no location, and the divider beside
        // it is then hidden too.
        if(!populateLocationString(context, mCursor, mCardLocation)) {
            mCardView.findViewById(R.id.card_info_location_divider).setVisibility(View.GONE);
        }

        mCardTitleView.setText(metadata.getTaskText());

        // A due date of 0 means no deadline, so the field is hidden rather than showing the epoch.
        if(metadata.getDueDate() != 0) {
            mTaskDeadlineField.setText(DATE_FORMAT.format(new Date(metadata.getDueDate())));
        } else {
            mTaskDeadlineField.setVisibility(View.GONE);
        }

        // Visibility is set on both branches because the recurring field may have been hidden or
        // shown by an earlier row.
        if(metadata.getRecurrenceData() != null) {
            RemindersHelper.setVerboseRecurringText(mTaskRecurringField, metadata.getRecurrenceData());
            mTaskRecurringField.setVisibility(View.VISIBLE);
        } else {
            mTaskRecurringField.setVisibility(View.GONE);
        }

        // Double.MAX_VALUE in either coordinate marks a task with no location; the map, holder and
        // stored coordinates are then left unchanged.
        if(metadata.getLatitude() != Double.MAX_VALUE && metadata.getLongitude() != Double.MAX_VALUE) {
            mLatitude = metadata.getLatitude();
            mLongitude = metadata.getLongitude();

            int imageWidth = context.getResources().getDimensionPixelSize(R.dimen.autogen_task_assigned_map_size_width);
            int imageHeight = context.getResources().getDimensionPixelSize(R.dimen.autogen_task_assigned_map_size_height);
            String uri = LocationUtils.getStaticMapsUri(context, metadata.getLatitude(), metadata.getLongitude(), imageWidth, imageHeight, 17);
            // An empty map URI skips the image entirely, leaving the holder at its current
            // visibility.
            if (!TextUtils.isEmpty(uri)) {
                mCardImageHolder.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCardImage
                        .getLayoutParams();
                // Clamps the requested map height to mMaxPhotoHeight: with a requested height of
                // 300 and a cap of 200 the view gets 200, and a request of 150 stays 150.
                lp.height = imageHeight > mMaxPhotoHeight ? mMaxPhotoHeight : imageHeight;
                mCardImage.setLayoutParams(lp);
                // Loading is asynchronous; the listener hides the progress bar whether the load
                // succeeds or fails.
                ImageLoader.getInstance().displayImage(uri, mCardImage, mDisplayImageOptions,
                        new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The progress bar is hidden here on success and in onLoadingFailed
                            // after a failed load.
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            mImageProgress.setVisibility(View.GONE);
                            // Tags the image view with the URI that actually loaded.
                            mCardImage.setTag(imageUri);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            mImageProgress.setVisibility(View.GONE);
                        }
                    });

            }
        }

        mEditTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the task editor for this task via the "ExtraTaskId" extra; the listener
                // captures this call's metadata, so it is replaced each time the view is
                // populated.
                Intent intent = new Intent(context, CreateTaskActivity.class);
                intent.putExtra("ExtraTaskId", metadata.getTaskId());
                context.startActivity(intent);
                EasyTracker.getTracker().sendEvent("cards", "button_pressed", "edit_todo_from_task_assigned_card", null);
            }
        });

        mCompleteTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks PostTaskService to mark the task complete, then onDelete removes the card
                // without waiting for the service's result.
                Intent completeIntent = new Intent(context, PostTaskService.class);
                completeIntent.setAction("com.lanrodex.circus.task.complete");
                completeIntent.putExtra("ExtraId", metadata.getTaskId());
                context.startService(completeIntent);
                EasyTracker.getTracker().sendEvent("cards", "button_pressed", "complete_todo_from_task_assigned_card", null);
                onDelete();
            }
        });
        return mCardView;
    }

    @Override
    public boolean shouldShowReplyBar() {
        return false;
    }

    @Override
    protected boolean shouldShowDeleteConfirmation() {
        return false;
    }

    @Override
    public boolean cardCanBeUpdated() {
        return true;
    }

    @Override
    protected boolean shouldHideAssignTodoButton() {
        return false;
    }

    @Override
    public boolean canDelete() {
        return true;
    }
}
