/*
 * Fills in a latest-activity card for one task. It chooses whose name and time to show, picks a
 * completed, assigned or edited header, shows the task text and due date, and wires two buttons.
 * doDecorate stores the task in mData, and getActivityAction later reads it, so doDecorate must
 * run first. The complete button hands the task id to PostTaskService. The view button fades the
 * card's views out and then opens ProfileToDoActivity, and resetAnimations sets their alpha back
 * to 1.
 */
package com.brarano.cabin.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brarano.api.v1.model.impl.TaskMetadata;
import com.brarano.cabin.R;
import com.brarano.cabin.tasks.PostTaskService;
import com.brarano.cabin.tasks.ProfileToDoActivity;
import com.brarano.cabin.tasks.RemindersHelper;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.utils.BuildUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

public class AssignedTaskLatestActivityDecorator extends AbstractLatestActivityDecorator<TaskMetadata> {
    private static final String TAG = AssignedTaskLatestActivityDecorator.class.getSimpleName();

    /**
     * Task from the most recent doDecorate call; getActivityAction dereferences it, so it is null
     * until a card has been decorated.
     */
    protected TaskMetadata mData;

    public AssignedTaskLatestActivityDecorator(Tracker analyticsTracker) {
        super(analyticsTracker);
    }

    @Override
    protected void doDecorate(final FragmentActivity activity, final TaskMetadata taskData) {
        mData = taskData;

        // The completer wins if one is set. Otherwise the last editor is shown only when the task
        // was changed after creation and an editor is recorded; for example, created 100, updated
        // 200 and editor "x" shows "x". Any other case falls back to the author. The time shown is
        // always updatedAt.
        if (taskData.getCompletedBy() != null) {
            populateAuthorAndTime(activity, taskData.getCompletedBy(), taskData.getUpdatedAt());
        } else {
            populateAuthorAndTime(activity,
                    taskData.getUpdatedAt() != taskData.getCreatedAt() && !TextUtils.isEmpty(taskData.getLastEditedBy()) ? taskData
                            .getLastEditedBy() : taskData.getAuthorId(), taskData.getUpdatedAt());
        }

        TextView tv = (TextView) activityView.findViewById(R.id.sub_title);
        // A non-zero completed date takes priority over the created/updated comparison, so a task
        // completed without other edits still gets the completed header.
        if (taskData.getCompletedDate() != 0) {
            tv.setText(R.string.card_task_completed_header);
        } else if (taskData.getUpdatedAt() == taskData.getCreatedAt()) {
            tv.setText(R.string.card_task_assigned_header);
        } else {
            tv.setText(R.string.card_task_edited_header);
        }

        final View edited = activityView.findViewById(R.id.task_edited);
        // The edited marker is only hidden here, never shown, so otherwise it keeps the visibility
        // the layout gives it.
        if (taskData.getUpdatedAt() == taskData.getCreatedAt() || !TextUtils.isEmpty(taskData.getCompletedBy())) {
            edited.setVisibility(View.GONE);
        }
        tv.setTextColor(activity.getResources().getColor(R.color.red));

        final TextView taskText = (TextView) activityView.findViewById(R.id.task_text);
        taskText.setText(taskData.getTaskText());

        final TextView dueDateView = (TextView) activityView.findViewById(R.id.task_due_date);
        // A due date of 0 means none; the view is left as inflated and is only made visible when a
        // date exists.
        if (taskData.getDueDate() != 0) {
            dueDateView.setText(activity.getString(R.string.latest_activity_assigned_task_due, RemindersHelper
                    .prettifyDate(activity, new Date(taskData.getDueDate()))));
            dueDateView.setVisibility(View.VISIBLE);
        }

        View completeButton = activityView.findViewById(R.id.task_complete);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent completeReminderIntent = new Intent(activity, PostTaskService.class);
                // The service learns which task to complete only from this action and the task id
                // under "ExtraId".
                completeReminderIntent.setAction("com.lanrodex.circus.task.complete");
                completeReminderIntent.putExtra("ExtraId", taskData.getTaskId());
                activity.startService(completeReminderIntent);
            }
        });

        final View viewButton = activityView.findViewById(R.id.task_view);

        viewButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                final Intent viewIntent = new Intent(activity, ProfileToDoActivity.class);
                viewIntent.putExtra("ExtraProfileId", taskData.getAssignedTo());
                viewIntent.putExtra("ExtraFocusedTaskId", taskData.getTaskId());
                viewIntent.putExtra("ExtraExpandControls", true);

                // On newer platforms the visible views fade out over 500 ms. The activity is
                // started from the button's animation end listener, so the screen opens after the
                // fade. The faded views stay at alpha 0 until resetAnimations runs. Older
                // platforms start the activity at once.
                if (BuildUtils.isHoneycombMR1OrGreater()) {
                    if (taskText.getVisibility() == View.VISIBLE) {
                        taskText.animate().alpha(0).setDuration(500);
                    }
                    if (dueDateView.getVisibility() == View.VISIBLE) {
                        dueDateView.animate().alpha(0).setDuration(500);
                    }
                    if (edited.getVisibility() == View.VISIBLE) {
                        edited.animate().alpha(0).setDuration(500);
                    }
                    viewButton.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            activity.startActivity(viewIntent);
                        }
                    });
                } else {
                    activity.startActivity(viewIntent);
                }

                // Both analytics events fire on every press, whichever branch launched the
                // activity.
                FlurryAgent.logEvent("LatestActivity_ViewAssignedTask");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "latest_activity", "button_pressed", "view_reminder", null);
            }
        });

        // Completed styling runs last so it overrides the due-date text and visibility set above.
        // It shows a completed label, clears its icons and strikes through the task text in light
        // grey.
        if (!TextUtils.isEmpty(taskData.getCompletedBy())) {
            completeButton.setVisibility(View.GONE);
            taskText.setPaintFlags(taskText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            taskText.setTextColor(Color.parseColor("#D3D3D3"));
            dueDateView.setVisibility(View.VISIBLE);
            dueDateView.setText(R.string.latest_activity_reminder_completed);
            dueDateView.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.latest_activity_assigned_task;
    }

    @Override
    protected int getFromStringId() {
        return R.string.latest_activity_chat_from_assigned_task;
    }

    @Override
    protected int getActivityAction() {
        // Uses the same order as the sub-title header, so the action text agrees with it for the
        // same task.
        if (mData.getCompletedDate() != 0) {
            return R.string.latest_activity_action_completed_reminder;
        } else if (mData.getUpdatedAt() == mData.getCreatedAt()) {
            return R.string.latest_activity_action_reminder;
        } else {
            return R.string.latest_activity_action_edited_reminder;
        }
    }

    @Override
    public String getLatestActivityBottomString(final Context context, final int authorResId, final String authorName,
            final String action, final String postedDate) {
        // Adds nothing; it returns the superclass result unchanged.
        return super.getLatestActivityBottomString(context, authorResId, authorName, action, postedDate);
    }

    @SuppressLint("NewApi")
    @Override
    public void resetAnimations() {
        super.resetAnimations();

        // Older platforms never fade anything, so there is no alpha to restore.
        if (!BuildUtils.isHoneycombMR1OrGreater()) {
            return;
        }

        // Each lookup is null-checked because this may run before a card view exists or on a
        // layout lacking these ids.
        if (activityView != null) {
            final TextView taskText = (TextView) activityView.findViewById(R.id.task_text);
            if (taskText != null) {
                taskText.setAlpha(1);
            }

            final View edited = activityView.findViewById(R.id.task_edited);
            if (edited != null) {
                edited.setAlpha(1);
            }

            final TextView dueDateView = (TextView) activityView.findViewById(R.id.task_due_date);
            if (dueDateView != null) {
                dueDateView.setAlpha(1);
            }

            final View viewButton = activityView.findViewById(R.id.task_view);
            if (viewButton != null) {
                viewButton.setAlpha(1);
            }
        }

    }
}
