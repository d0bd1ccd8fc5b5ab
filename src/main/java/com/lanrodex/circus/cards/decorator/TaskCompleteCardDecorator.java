/*
 * Renders a card announcing that a task was completed, from task-completed metadata parsed out of
 * the cursor's additionalMetadata column. initializeLayout inflates the layout and caches its
 * views, and doPopulateView fills the author, the details text, the relative time and the location
 * line for the current row.
 */
package com.lanrodex.circus.cards.decorator;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.impl.TaskCompletedMetadata;
import com.lanrodex.circus.utils.CursorUtils;

public class TaskCompleteCardDecorator extends AbstractCardViewDecorator implements CardViewDecorator {
	private static final String TAG = TaskCompleteCardDecorator.class.getSimpleName();

    protected View mCardView;
    protected TextView mCardAuthorView;
    protected TextView mCardDateTime;
	protected TextView mCardLocation;
    protected ImageView mProfilePhoto;
    protected TextView mTaskCompleteDetails;
    protected TextView mTaskCompleteCongrats;

    @Override
    protected void initializeLayout(Context context, ViewGroup parent) {
        // Inflating into a non-null parent returns the parent, so the lookups below search the
        // whole attached tree.
        mCardView = LayoutInflater.from(context).inflate(R.layout.card_layout_task_complete_v3, parent);
        mCardAuthorView = (TextView) mCardView.findViewById(R.id.card_author);
        mCardDateTime = (TextView) mCardView.findViewById(R.id.card_time);
        mCardLocation = (TextView) mCardView.findViewById(R.id.card_location);
        mTaskCompleteDetails = (TextView) mCardView.findViewById(R.id.card_task_details);
        mTaskCompleteCongrats = (TextView) mCardView.findViewById(R.id.card_task_congrats);
        mProfilePhoto = (ImageView) mCardView.findViewById(R.id.profile_photo);
    }

    @Override
    protected View doPopulateView(Context context) {
        String metadataString = CursorUtils.safeGetString(mCursor, "additionalMetadata");
        // Returns null instead of a view when the metadata string is empty or parses to null; any
        // other metadata type would fail the cast.
        TaskCompletedMetadata metadata = TextUtils.isEmpty(metadataString) ? null : (TaskCompletedMetadata)ModelFactory.INSTANCE.parseMetadata(metadataString);
        if(metadata == null) {
            return null;
        }

        // mAuthor is not set in this class; when it is null the author and details views keep
        // their previous or default text.
        if(mAuthor != null) {
            mCardAuthorView.setText(mAuthor.getNickname());
            // The string resource takes the task text and the author's nickname and is rendered as
            // HTML, so markup in the resource is styled.
            mTaskCompleteDetails.setText(Html.fromHtml(context.getString(R.string.task_completed_text_v3, metadata.getTaskText(), mAuthor.getNickname())));
        }

        long time = CursorUtils.safeGetLong(mCursor, "createdAt", 0);
        // A missing createdAt becomes 0, shown as a time far in the past.
        mCardDateTime.setText(DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));

        // When no location string is shown, the divider next to it is hidden as well.
        if(!populateLocationString(context, mCursor, mCardLocation)) {
            mCardView.findViewById(R.id.card_info_location_divider).setVisibility(View.GONE);
        }
        return mCardView;
    }
}
