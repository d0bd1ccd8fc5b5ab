/*
 * Binds CalendarData reminders to list rows on top of the base to-do adapter. It shows the
 * recurrence label, strikes through completed items and drops their buttons, shows the complete
 * button only to the assignee, and adds a "for"/"from" line naming the other user. Clicking an
 * incomplete row opens CreateTaskActivity for that reminder and sends an analytics event. The
 * height set through setCompletedTaskToHide pads the first completed row.
 */
package com.lanrodex.circus.tasks;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.calendar.CalendarData;
import com.lanrodex.circus.models.CircusUser;

import java.util.List;

public class RemindersListAdapter<T extends CalendarData> extends BaseToDoListAdapter<CalendarData> {
    private static final String TAG = RemindersListAdapter.class.getSimpleName();
    /**
     * Field initializers run after the superclass constructor returns, so the completed-text color
     * is resolved once per adapter instance.
     */
    protected int mCompletedTextColor = getContext().getResources().getColor(R.color.reminder_completed_text);
    /**
     * Extra top padding given to the first row of a run of completed items; zero or less adds
     * nothing.
     */
    protected int mCompletedTaskToHideHeight;

    public RemindersListAdapter(Context context, List<CalendarData> data, View.OnTouchListener onTouchListener) {
        super(context, data, onTouchListener);
    }

    @Override
    protected String getAnalyticsComponent() {
        return "tasks";
    }

    @Override
    protected View.OnClickListener createOnClickListener() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View view) {
                ToDoViewHolder<CalendarData> viewHolder = null;
                try {
                    viewHolder = (ToDoViewHolder<CalendarData>) view.getTag();
                }
                catch (ClassCastException cce) {
                    Log.w(TAG, "Unexpected class for reminders view tag:" + view.getTag().getClass().getName(), cce);
                    return;
                }
                // Completed reminders ignore clicks, so only open items can be edited.
                if ((viewHolder != null) && TextUtils.isEmpty(viewHolder.item.completedBy)) {
                    Intent intent = new Intent(mContext, CreateTaskActivity.class);
                    intent.putExtra("ExtraTaskId", viewHolder.item.id);
                    mContext.startActivity(intent);
                    EasyTracker.getTracker().sendEvent(RemindersListAdapter.this.getAnalyticsComponent(), "button_pressed", "edit_reminder", null);
                }
            }
        };

        return onClickListener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void populateViewWithData(View convertView, int position) {
        super.populateViewWithData(convertView, position);

        ToDoViewHolder<CalendarData> viewHolder  = (ToDoViewHolder<CalendarData>)convertView.getTag();

        CalendarData data = (CalendarData)getItem(position);

        if (!TextUtils.isEmpty(data.recurrenceData)) {
            RemindersHelper.setShortRecurringText(viewHolder.mRecurrence, data.recurrenceData);
            viewHolder.mRecurrence.setVisibility(View.VISIBLE);
            viewHolder.mRecurrenceDivider.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.mRecurrence.setVisibility(View.GONE);
            viewHolder.mRecurrenceDivider.setVisibility(View.GONE);
        }

        // Recycled rows may still have buttons hidden from a completed item, so every button and
        // divider is shown first and the checks below hide what does not apply.
        viewHolder.mCompleteButton.setVisibility(View.VISIBLE);
        viewHolder.mEditButton.setVisibility(View.VISIBLE);
        viewHolder.mButtonDivider1.setVisibility(View.VISIBLE);
        viewHolder.mButtonDivider2.setVisibility(View.VISIBLE);

        // completed reminders are struck through and lose their buttons
        if (!TextUtils.isEmpty(data.completedBy)) {
            viewHolder.mText.setTextColor(mCompletedTextColor);
            viewHolder.mText.getPaint().setStrikeThruText(true);
            viewHolder.mFromForText.setTextColor(mCompletedTextColor);
            viewHolder.mCompleteButton.setVisibility(View.GONE);
            viewHolder.mEditButton.setVisibility(View.GONE);

            viewHolder.mButtonDivider1.setVisibility(View.GONE);
            viewHolder.mButtonDivider2.setVisibility(View.GONE);

            // the first completed item gets extra top padding
            if (!isPreviousItemCompleted(position)) {
                if (mCompletedTaskToHideHeight > 0) {
                    convertView.findViewById(R.id.task_layout)
                            .setPadding(mContentPaddingLeft, mContentPaddingTop + mCompletedTaskToHideHeight,
                                    mContentPaddingRight, mContentPaddingBottom);
                }
                else {
                    convertView.findViewById(R.id.task_layout)
                            .setPadding(mContentPaddingLeft, mContentPaddingTop,
                                    mContentPaddingRight, mContentPaddingBottom);
                }
            }
        }

        // The -1 value is never used as a resource id. fromOrForText only becomes non-empty in the
        // two branches that also set fromForId.
        int fromForId = -1;
        String fromOrForText = null;
        if (mThisUser.getId().equals(data.author) && !mThisUser.getId().equals(data.assignedTo)) {
            fromForId = R.string.task_for_text;
            CircusUser assignedToUser = ((CircusApplication)mContext.getApplicationContext()).getUserById(data.assignedTo);
            if (assignedToUser != null) {
                if (TextUtils.isEmpty(assignedToUser.getNickname())) {
                    fromOrForText = assignedToUser.getEmail();
                }
                else {
                    fromOrForText = assignedToUser.getNickname();
                }
            }
        }

        else if (!mThisUser.getId().equals(data.author) && mThisUser.getId().equals(data.assignedTo)) {
            fromForId = R.string.task_from_text;
            CircusUser fromUser = ((CircusApplication)mContext.getApplicationContext()).getUserById(data.author);
            if (fromUser != null) {
                if (TextUtils.isEmpty(fromUser.getNickname())) {
                    fromOrForText = fromUser.getEmail();
                }
                else {
                    fromOrForText = fromUser.getNickname();
                }
            }
        }

        // Only the assignee may complete a reminder, so the complete button and its divider are
        // hidden for reminders assigned to others.
        if (!mThisUser.getId().equals(data.assignedTo)) {
            viewHolder.mCompleteButton.setVisibility(View.GONE);
            viewHolder.mButtonDivider1.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(fromOrForText)) {
            viewHolder.mFromForText.setVisibility(View.VISIBLE);
            // The chosen resource is a format string that receives the user name and is rendered
            // as HTML.
            String html = String.format(mContext.getResources().getString(fromForId), fromOrForText);
            viewHolder.mFromForText.setText(Html.fromHtml(html));
        }
        else {
            viewHolder.mFromForText.setVisibility(View.GONE);
        }
    }

    /**
     * Position 0 has no previous item and counts as not completed.
     */
    protected boolean isPreviousItemCompleted(int position) {
        boolean isCompleted = false;
        if (position >= 1) {
            CalendarData data = (CalendarData)getItem(position - 1);
            isCompleted = !TextUtils.isEmpty(data.completedBy);
        }
        return isCompleted;
    }

    /**
     * Linear scan returning the first position whose id matches, or -1 for a null id or no match.
     */
    public int getPositionOfTask(String id) {
        if (id != null && getCount() != 0) {
            for (int i = 0; i < getCount(); i++) {
                if (((CalendarData)getItem(i)).id.equals(id)) {
                    return i;
                }
            }
        }

        return -1;
    }

    public void setCompletedTaskToHide(int mCompletedTaskToHide) {
        this.mCompletedTaskToHideHeight = mCompletedTaskToHide;
    }
}
