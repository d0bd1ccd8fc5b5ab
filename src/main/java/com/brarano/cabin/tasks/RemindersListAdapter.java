package com.brarano.cabin.tasks;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.R;
import com.brarano.cabin.calendar.CalendarData;
import com.brarano.cabin.utils.AnalyticsHelper;

import java.util.List;

public class RemindersListAdapter<T extends CalendarData> extends BaseToDoListAdapter<CalendarData> {

	private final static String TAG = RemindersListAdapter.class.getSimpleName();
	protected int mCompletedTextColor;
	/**
	 * Extra top padding added above the first completed row of a run; zero or less adds nothing.
	 */
	protected int mCompletedTaskToHideHeight;

	/**
	 * Reads the completed-text color once here so every bound row reuses it instead of looking it
	 * up per row.
	 */
	@SuppressWarnings("deprecation")
	public RemindersListAdapter(Context context, List<CalendarData> data, View.OnTouchListener touchListener){
		super(context, data, touchListener);
		mCompletedTextColor = getContext().getResources().getColor(R.color.reminder_completed_text);
	}

    protected String getAnalyticsComponent(){
        return "tasks";
    }

	/**
	 * Builds the row click handler; only a reminder with an empty completedBy opens the editor, so
	 * taps on completed reminders do nothing.
	 */
	protected View.OnClickListener createOnClickListener(){
        return new View.OnClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onClick(View view) {
                ToDoViewHolder<CalendarData> holder = null;
                try {
                    // A null tag casts without error and is stopped by the null check below; only
                    // a tag of another class reaches the catch.
                    holder = (ToDoViewHolder<CalendarData>) view.getTag();
                } catch (ClassCastException e) {
                    Log.w(TAG, "Unexpected class for reminders view tag:"
                            + view.getTag().getClass().getName(), e);
                    return;
                }

                if (holder != null) {
                    if (TextUtils.isEmpty(holder.item.completedBy)) {
                        Intent intent = new Intent(mContext, CreateTaskActivity.class);
                        // The editor receives the task id and the current assignee as extras.
                        intent.putExtra("ExtraTaskId", holder.item.id);
                        intent.putExtra("ExtraTaskAssignee", holder.item.assignedTo);
                        mContext.startActivity(intent);
                        AnalyticsHelper.sendEvent(mContext, getAnalyticsComponent(), "button_pressed", "edit_reminder", null);
                    }
                }
            }
        };
	}

    @Override
    public void populateViewWithData(View v, int position) {
        // Runs after the base binding, so the settings below are the last ones applied to the row.
        super.populateViewWithData(v, position);
        ToDoViewHolder<CalendarData> holder = (ToDoViewHolder<CalendarData>) v.getTag();
        
        CalendarData item = getItem(position);

        // recurrence header
        if (!TextUtils.isEmpty(item.recurrenceData)) {
            RemindersHelper.setShortRecurringText(holder.mRecurrence, item.recurrenceData);
            holder.mRecurrence.setVisibility(View.VISIBLE);
            holder.mRecurrenceDivider.setVisibility(View.VISIBLE);
        } else {
            holder.mRecurrence.setVisibility(View.GONE);
            holder.mRecurrenceDivider.setVisibility(View.GONE);
        }

        // buttons
        holder.mCompleteButton.setVisibility(View.VISIBLE);
        holder.mEditButton.setVisibility(View.VISIBLE);
        holder.mButtonDivider1.setVisibility(View.VISIBLE);
        holder.mButtonDivider2.setVisibility(View.VISIBLE);

        // completed status
        if (!TextUtils.isEmpty(item.completedBy)) {
            holder.mText.setTextColor(mCompletedTextColor);
            holder.mText.getPaint().setStrikeThruText(true);
            holder.mFromForText.setTextColor(mCompletedTextColor);
            holder.mCompleteButton.setVisibility(View.GONE);
            holder.mEditButton.setVisibility(View.GONE);
            holder.mButtonDivider1.setVisibility(View.GONE);
            holder.mButtonDivider2.setVisibility(View.GONE);

            // Only the first completed row of a run, or a completed row at position 0, gets its
            // padding set. For example, with top padding 8 and a hide height of 40 that row gets
            // top padding 48, while later completed rows keep the padding they already had.
            if(!isPreviousItemCompleted(position)) {
                // apply padding to position to hide the completed item
                if(mCompletedTaskToHideHeight > 0) {
                    v.findViewById(R.id.task_layout).setPadding(mContentPaddingLeft, mContentPaddingTop + mCompletedTaskToHideHeight, mContentPaddingRight, mContentPaddingBottom);
                } else {
                    v.findViewById(R.id.task_layout).setPadding(mContentPaddingLeft, mContentPaddingTop, mContentPaddingRight, mContentPaddingBottom);
                }
            }
        }

        String author = item.author;
        String assignedTo = item.assignedTo;

        int description = -1;
        String userName = null;
        // From/For text
        if(mThisUser.getId().equals(author) && !mThisUser.getId().equals(assignedTo)) {
            description = R.string.task_for_text;
            CircusUser user = CircusService.INSTANCE.getUserFromId(mContext, assignedTo);
            if(user != null) {
                // The display name falls back to the email when the nickname is empty; an unknown
                // user leaves userName null.
                if(TextUtils.isEmpty(user.getNickname())) {
                    userName = user.getEmail();
                } else {
                    userName = user.getNickname();
                }
            }
        } else if(!mThisUser.getId().equals(author) && mThisUser.getId().equals(assignedTo)) {
            description = R.string.task_from_text;
            CircusUser user = CircusService.INSTANCE.getUserFromId(mContext, author);
            if(user != null) {
                if(TextUtils.isEmpty(user.getNickname())) {
                    userName = user.getEmail();
                } else {
                    userName = user.getNickname();
                }
            }
        }

        // The complete button and its divider are hidden for anyone but the assignee, while the
        // edit button is left as set above.
        if(!mThisUser.getId().equals(assignedTo)) {
            holder.mCompleteButton.setVisibility(View.GONE);
            holder.mButtonDivider1.setVisibility(View.GONE);
        }

        // userName can be non-empty only after one of the two branches above set description, so a
        // real string resource is formatted here; the result is formatted with the name and parsed
        // as HTML.
        if(!TextUtils.isEmpty(userName)) {
            holder.mFromForText.setVisibility(View.VISIBLE);
            String text = String.format(mContext.getResources().getString(description), userName);
            holder.mFromForText.setText(Html.fromHtml(text));
        } else {
            holder.mFromForText.setVisibility(View.GONE);
        }
    }

    /**
     * Position 0 has no predecessor and counts as not completed.
     */
    protected boolean isPreviousItemCompleted(int position){
        boolean completed = false;
        if(position >= 1 ) {
            CalendarData data = getItem(position-1);
            completed = !TextUtils.isEmpty(data.completedBy);
        }
        return completed;
    }

    /**
     * A linear scan returns the first position whose item id equals taskId and skips null items.
     * An empty id, an empty list or no match gives -1.
     */
    public int getPositionOfTask(String taskId) {
        if(TextUtils.isEmpty(taskId) || getCount() == 0) {
            return -1;
        }
        for(int i = 0; i < getCount(); i++) {
            CalendarData data = getItem(i);
            if(data != null) {
                if(taskId.equals(data.id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Only stores the height; rows pick it up the next time they are bound.
     */
    public void setCompletedTaskToHide(int height) {
        mCompletedTaskToHideHeight = height;
    }
}
