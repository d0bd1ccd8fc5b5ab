/*
 * Shows the current user's reminder tasks from a content provider through a cursor loader, and
 * lets the user complete, edit or delete them by swiping a row or tapping buttons in the row's
 * expandable panel. The mode argument picks either tasks assigned to the user or tasks the user
 * wrote for others, which sets both the loader and the side rows slide in from. Each cursor
 * becomes a list of CalendarData, and a new adapter is built only when that list differs from the
 * adapter's items. While a swipe animation runs, the cursor is held back and applied when the
 * swipe listener reports the animation finished. Completion and deletion animate through the swipe
 * listener and hand the change to PostTaskService with an intent.
 */
package com.brarano.cabin.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.calendar.CalendarData;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.slide_expandable_list_view.AbstractSlideExpandableListAdapter;
import com.brarano.cabin.slide_expandable_list_view.ActionSlideExpandableListView;
import com.brarano.cabin.slide_expandable_list_view.SlideExpandableListAdapter;
import com.brarano.cabin.tasks.listview.AnimationListenerAdapter;
import com.brarano.cabin.tasks.listview.BackgroundContainer;
import com.brarano.cabin.tasks.listview.ListSwipeTouchListener;
import com.brarano.cabin.tasks.listview.OnSwipedAdapter;
import com.brarano.cabin.tasks.listview.OnSwipingListener;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.CircusAnimationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks for one loader serve both modes. onActivityCreated must wire the swipe listener before
 * any results arrive, because onLoadFinished and updateResultsFromCursor use it without a null
 * check.
 */
public class MyRemindersListFragment extends CabinFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = MyRemindersListFragment.class.getSimpleName();
    /**
     * Argument key holding one of the two MODE constants. It is read when choosing the loader and
     * again when choosing the direction of the entry animation.
     */
    public static final String BUNDLE_MODE = "ViewMode";
    public static final int MODE_MY_REMINDERS = 1;
    public static final int MODE_CREATED_REMINDERS = 2;

    /**
     * Puts uncompleted tasks first, because "is not null" gives 0 for them. Completed tasks
     * follow, newest completion first. Among the rest, tasks with a due date ("dueDate != 0" gives
     * 1, sorted DESC) come before tasks without one, earliest due first, then newest created.
     * onCompleteButtonClick scans for the first completed item on the assumption that completed
     * items form a block at the end.
     */
    protected static final String MY_REMINDERS_SORT_ORDER =
            "completedBy is not null ASC,completedDate DESC, dueDate != 0 DESC,dueDate ASC, createdAt DESC";

    private static final int LOADER_MY_REMINDERS = 0;
    private static final int LOADER_CREATED_REMINDERS = 1;
    /**
     * Gap between the start times of successive rows' entry animations. With a multiplier of 1,
     * row 3 starts at 3 * 150 = 450 ms and, with the 500 ms duration below, ends at 950 ms.
     */
    public static final int ANIMATE_ROW_IN_OFFSET_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 150;
    public static final int ANIMATE_ROW_IN_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 500;

    protected ActionSlideExpandableListView mTaskList;
    protected ImageView mNoTasksView; // View displayed if list is empty
    protected CircusUser mThisUser;
    /**
     * Id of a task to scroll to when results next arrive. When set, it takes the place of
     * restoring the previous scroll position.
     */
    protected String mSelectedTaskId;
    /**
     * Set only by the "delete all" choice in the recurring-task dialog. deleteTask reads it and
     * resets it, so it affects one delete request only.
     */
    protected boolean mDeleteRecurrence = false;
    protected RemindersListAdapter<CalendarData> mAdapter;
    protected ViewGroup mMasterLayout;
    protected BackgroundContainer mBackgroundContainer;
    protected ListSwipeTouchListener<CalendarData> mSwipeTouchListener;
    protected TranslateAnimation mEntryAnimation;
    /**
     * True until a result set has been shown once. resetEntryAnimations turns it back on so the
     * next results slide in again.
     */
    protected boolean mEnableEntryAnimations = true;
    /**
     * Cursor deferred by onLoadFinished while a swipe animation runs. The animation-complete
     * callback applies it and clears it; a newer cursor that arrives before then replaces it.
     */
    private Cursor mCursorFromLoader;

    public MyRemindersListFragment() {
    }

    /**
     * Puts the mode into the arguments. onActivityCreated and the entry animation read the mode
     * through getArguments(), so create the fragment here rather than with the bare constructor.
     */
    public static MyRemindersListFragment newInstance(int viewMode) {
        MyRemindersListFragment fragment = new MyRemindersListFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_MODE, viewMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMasterLayout = (ViewGroup) inflater.inflate(R.layout.fragment_reminders_list, container, false);
        mTaskList = (ActionSlideExpandableListView) mMasterLayout.findViewById(R.id.task_list);
        // The list starts with no adapter. updateResultsFromCursor attaches one when a non-empty
        // cursor arrives.
        mTaskList.setAdapter(null);
        mNoTasksView = (ImageView) mMasterLayout.findViewById(R.id.no_tasks_image);

        mBackgroundContainer = (BackgroundContainer) mMasterLayout.findViewById(R.id.reminders_list_background);

        return mMasterLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The user must be fetched before initLoader, because onCreateLoader reads mThisUser and
        // returns no loader when it is null.
        mThisUser = CircusService.INSTANCE.getCurrentUser(getActivity());
        // Any mode other than MODE_MY_REMINDERS falls through to the created-reminders loader.
        if (getArguments().getInt(BUNDLE_MODE) == MODE_MY_REMINDERS) {
            getLoaderManager().initLoader(LOADER_MY_REMINDERS, getArguments(), this);
        } else {
            getLoaderManager().initLoader(LOADER_CREATED_REMINDERS, getArguments(), this);
        }

        // Setup the Swipe Touch listener
        OnSwipedAdapter<CalendarData> swipeCompleteListener = new OnSwipedAdapter<CalendarData>() {

            @Override
            public boolean onSwiped(View view, int itemPosition) {
                boolean ret = false;

                if (mAdapter != null && ((itemPosition >= 0) || (mAdapter.getCount() > itemPosition))) {
                    // The edit panel isn't waited for here, because canSwipe already blocks swipes
                    // while any row is expanded.
                    MyRemindersListFragment.this.onCompleteButtonClick(view, itemPosition, false);
                    ret = true;
                }

                return ret;
            }

            @Override
            public boolean canSwipe(int position) {
                boolean canSwipe = false;
                if (mAdapter != null && ((position >= 0) && (mAdapter.getCount() > position))) {
                    CalendarData data = mAdapter.getItem(position);
                    // A right swipe is allowed only on a task nobody has completed, and only while
                    // no row panel is open.
                    canSwipe = TextUtils.isEmpty(data.completedBy)
                            && !((AbstractSlideExpandableListAdapter) mTaskList.getAdapter()).isAnyItemExpanded();
                }
                return canSwipe;
            }
        };
        mSwipeTouchListener = new ListSwipeTouchListener<CalendarData>(getActivity(),
                mMasterLayout, mTaskList, mBackgroundContainer);
        mSwipeTouchListener
                .setOnRightSwipedListener(swipeCompleteListener)
                .setOnLeftSwipedListener(new OnSwipedAdapter<CalendarData>() {

                    @Override
                    public boolean onSwiped(View view, int itemPosition) {
                        // A left swipe only opens the delete confirmation. The dialog's buttons
                        // then either reset the row or remove it.
                        onDeleteButtonClick(itemPosition);

                        return true;
                    }

                    @Override
                    public boolean canSwipe(int position) {
                        // Unlike a right swipe, a left swipe also works on completed tasks. It is
                        // blocked only while a panel is expanded.
                        return !((AbstractSlideExpandableListAdapter) mTaskList.getAdapter()).isAnyItemExpanded();
                    }
                })
                .setOnSwipingRightListener(new OnSwipingListener() {

                    @Override
                    public void onStartSwipe(View v, int position) {
                    }

                    @Override
                    public void onSwiping(View v, int position, float start, float current) {
                        CalendarData data = mAdapter.getItem(position);
                        if (TextUtils.isEmpty(data.completedBy)) {
                            @SuppressWarnings("unchecked")
                            BaseToDoListAdapter.ToDoViewHolder<CalendarData> vh =
                                    (BaseToDoListAdapter.ToDoViewHolder<CalendarData>) v.getTag();
                            // Strikes through the text once the drag passes a fifth of the row
                            // width. For a 500 px row the threshold is 500 / 5 = 100 px: a 80 px
                            // drag shows plain text, a 120 px drag shows it struck through.
                            if (current - start < v.getWidth() / 5) {
                                if (vh.mText.getPaint().isStrikeThruText()) {
                                    vh.mText.getPaint().setStrikeThruText(false);
                                    vh.mText.invalidate();
                                }
                            } else {
                                vh.mText.getPaint().setStrikeThruText(true);
                                vh.mText.invalidate();
                            }
                        }
                    }

                    @Override
                    public void onEndSwipe(View v, int position) {
                        CalendarData data = mAdapter.getItem(position);
                        if (TextUtils.isEmpty(data.completedBy)) {
                            @SuppressWarnings("unchecked")
                            BaseToDoListAdapter.ToDoViewHolder<CalendarData> vh =
                                    (BaseToDoListAdapter.ToDoViewHolder<CalendarData>) v.getTag();
                            // The strike-through is always removed when the drag ends. If the
                            // swipe does complete the task, the row is redrawn by
                            // populateViewWithData in onCompleteButtonClick.
                            vh.mText.getPaint().setStrikeThruText(false);
                            vh.mText.invalidate();
                        }
                    }
                }).setOnAnimationCompleteListener(new ListSwipeTouchListener.OnAnimationCompleteListener() {

                    @Override
                    public void onAnimationComplete() {
                        // Applies the cursor that onLoadFinished held back while the swipe was
                        // animating.
                        if (mCursorFromLoader != null) {
                            updateResultsFromCursor(mCursorFromLoader);
                            mCursorFromLoader = null;
                        }
                    }
                });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        // Without a current user, null is returned and no query runs.
        if (mThisUser != null) {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = mThisUser.getId();
            switch (id) {
                case LOADER_MY_REMINDERS:
                    // Selects visible, non-deleted tasks assigned to the current user. The user id
                    // is the only selection argument.
                    loader = new CursorLoader(getActivity(),
                            CircusContentContract.Tasks.CONTENT_URI,
                            null,
                            "isDeleted =  0 AND isVisible =  1 AND assignedTo = $1",
                            selectionArgs,
                            MY_REMINDERS_SORT_ORDER);
                    break;
                case LOADER_CREATED_REMINDERS:
                    // Selects tasks the user wrote but assigned to someone else. The one user id
                    // argument fills both placeholders.
                    loader = new CursorLoader(getActivity(),
                            CircusContentContract.Tasks.CONTENT_URI,
                            null,
                            "isDeleted =  0 AND isVisible =  1 AND author = $1 AND assignedTo IS NOT $1",
                            selectionArgs,
                            MY_REMINDERS_SORT_ORDER);
                    break;
            }
        }

        return loader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_MY_REMINDERS:
            case LOADER_CREATED_REMINDERS:
                // Replacing the adapter during a swipe animation would rebuild the rows being
                // animated, so the cursor is stored and applied when the animation ends.
                if (!mSwipeTouchListener.isAnimating()) {
                    updateResultsFromCursor(cursor);
                } else {
                    mCursorFromLoader = cursor;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns the cursor into CalendarData items and rebuilds the adapter only if an item differs,
     * the count changed, or the list shows no rows. Otherwise it returns early and leaves scroll
     * position and empty-view state as they are. After a rebuild, it switches between the list and
     * the empty image, restores or moves the scroll position, and runs the entry animation once.
     */
    protected void updateResultsFromCursor(Cursor cursor) {
        // Save details about top item (in order to find offset to scroll to later)
        int currentPosition = mTaskList.getFirstVisiblePosition();
        // The first child's top offset lets setSelectionFromTop restore the exact pixel position.
        // For example, a top row scrolled 30 px off screen gives -30.
        View currentTopView = mTaskList.getChildAt(0);
        int relativeOffset = 0;
        if (currentTopView != null) {
            relativeOffset = currentTopView.getTop();
        }

        List<CalendarData> calendarData = new ArrayList<CalendarData>();
        boolean updateAdapter = false;
        // A null or empty cursor skips the comparison. It keeps the old adapter and falls through
        // to show the empty image.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                CalendarData calendarItem = new CalendarData(cursor);
                calendarData.add(calendarItem);

                // Check if data in adapter is different
                if (mAdapter == null || cursor.getPosition() >= mAdapter.getCount() ||
                        !mAdapter.getItem(cursor.getPosition()).equals(calendarItem)) {
                    updateAdapter = true;
                }
            } while (cursor.moveToNext());

            // Provide actions
            if (updateAdapter || mTaskList.getChildCount() <= 0
                    || calendarData.size() != mAdapter.getCount()) {
                // A fresh adapter is built rather than updated in place. The swipe listener gets
                // the same adapter so its animations index the same items the list shows.
                mAdapter = new RemindersListAdapter<CalendarData>(getActivity(),
                        calendarData, mSwipeTouchListener
                ) {
                    @Override
                    protected View.OnClickListener createOnClickListener() {
                        // A tap anywhere on a row clicks that row's expand toggle, so the row body
                        // opens the action panel.
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SlideExpandableListAdapter adapter = (SlideExpandableListAdapter) mTaskList
                                        .getAdapter();
                                adapter.getExpandToggleButton(view).performClick();
                            }
                        };
                    }

                };

                mSwipeTouchListener.updateAdapter(mAdapter);

                mTaskList.setAdapter(mAdapter);
                mTaskList.enableExpandOnItemClick();
                mTaskList.setItemActionListener(
                        new ActionSlideExpandableListView.OnActionClickListener() {
                            @Override
                            public void onClick(View itemView, View clickedView, int position) {
                                // Makes the tapped row the swipe listener's current view, with the
                                // normal swipe duration, so later resetItem, animateRemoveItem or
                                // animateItemToPosition calls act on it.
                                mSwipeTouchListener.setCurrentView(itemView);
                                mSwipeTouchListener.setDuration(ListSwipeTouchListener.SWIPE_DURATION);

                                switch (clickedView.getId()) {
                                    case R.id.delete_button:
                                        onDeleteButtonClick(position);
                                        break;
                                    case R.id.complete_button:
                                        // Passes true, so completion waits until the panel
                                        // collapse started below has finished animating.
                                        onCompleteButtonClick(itemView, position, true);
                                        break;
                                    case R.id.edit_button:
                                        onEditButtonClick(itemView);
                                }
                                // Collapses the panel after every action. For completion, the end
                                // of this collapse animation starts the move of the item.
                                mTaskList.collapse();
                            }
                        },
                        R.id.complete_button,
                        R.id.edit_button,
                        R.id.delete_button);
            } else {
                // Nothing changed, keep the current list as it is
                return;
            }
        }


        // A cursor with rows fades the empty image out and the list in; an empty or null cursor
        // does the reverse.
        if (cursor != null && cursor.getCount() > 0) {
            CircusAnimationUtils.fadeInOutViews(mNoTasksView, mTaskList);
        } else {
            CircusAnimationUtils.fadeInOutViews(mTaskList, mNoTasksView);
        }

        // Scroll to the selected item, or restore the previous scroll position
        if (!TextUtils.isEmpty(mSelectedTaskId) && mAdapter != null) {
            int positionToScrollTo = mAdapter.getPositionOfTask(mSelectedTaskId);
            if (positionToScrollTo != -1) {
                mTaskList.setSelection(positionToScrollTo);
            }
        } else if (mAdapter != null) {
            mTaskList.setSelectionFromTop(currentPosition, relativeOffset);
        }

        // Setup entry animations
        if (mEnableEntryAnimations) {
            // Cleared at once so only this result set gets the entry animation.
            mEnableEntryAnimations = false;

            // Use an observer to wait for all animations to be set up before starting them
            mTaskList.setEnabled(false);
            // The list is disabled until the animations end. Rows are animated in a pre-draw pass
            // so every child has been laid out first.
            final ViewTreeObserver observer = mTaskList.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so the animations start only once. It checks
                    // isAlive because removing from a dead observer throws.
                    if (observer.isAlive()) {
                        observer.removeOnPreDrawListener(this);
                    }

                    Animation lastAnim = null;
                    // Only the attached children, the rows currently on screen, are animated.
                    for (int i = 0; i < mTaskList.getChildCount(); i++) {
                        // Start the animations
                        if (getArguments().getInt(BUNDLE_MODE) == MODE_MY_REMINDERS) {
                            // In my-reminders mode rows slide in from one full width to the left;
                            // in the other mode they slide in from the right.
                            lastAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0);
                        } else {
                            lastAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.f,
                                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0);
                        }
                        lastAnim.setDuration(ANIMATE_ROW_IN_DURATION);
                        // Staggers rows by index, so row i begins i offsets after row 0.
                        lastAnim.setStartOffset(i * ANIMATE_ROW_IN_OFFSET_DURATION);
                        mTaskList.getChildAt(i).startAnimation(lastAnim);
                    }
                    // The last row has the largest start offset, so its animation ends last. With
                    // three rows and a multiplier of 1 that is 2 * 150 + 500 = 800 ms, when
                    // touches are turned back on.
                    if (lastAnim != null) {
                        // Enable touches on the list once the last animation ends
                        lastAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mTaskList.setEnabled(true);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    } else {
                        // No animations, enable touches on the list
                        mTaskList.setEnabled(true);
                    }

                    // Returning true lets this frame draw.
                    return true;
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Takes effect at the next updateResultsFromCursor.
     */
    public void setSelectedTaskId(String selectedTaskId) {
        mSelectedTaskId = selectedTaskId;
    }

    /**
     * Makes the next result set slide rows in again.
     */
    public void resetEntryAnimations() {
        mEnableEntryAnimations = true;
    }

    /**
     * Marks the item completed by the current user in the adapter and redraws the row. It then
     * builds an invisible overlay copy of the row over it, moves the item just before the
     * completed block with animateItemToPosition, and sends PostTaskService a complete request.
     * When waitForEditPanelClose is true, these last steps wait until the panel collapse animation
     * ends.
     */
    private void onCompleteButtonClick(final View view, final int itemPosition, boolean waitForEditPanelClose) {
        if (mAdapter != null && ((itemPosition >= 0) || (mAdapter.getCount() > itemPosition))) {
            // Find the first completed item
            int firstCompletedChild = mAdapter.getCount();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                CalendarData childData =
                        mAdapter.getItem(i);
                if (!TextUtils.isEmpty(childData.completedBy)) {
                    firstCompletedChild = i;
                    break;
                }
            }

            // Update the item
            final CalendarData oldData = mAdapter.getItem(itemPosition);
            // This local change lets the row show as completed at once. It requires mThisUser to
            // be non-null.
            oldData.completedBy = mThisUser.getId();
            mAdapter.populateViewWithData(view, itemPosition);

            // Create a copy of the view to animate
            LayoutInflater vi = LayoutInflater.from(mTaskList.getContext());
            // The overlay is inflated with mMasterLayout as the layout root, and its params are
            // later cast to RelativeLayout.LayoutParams, so the master layout must be a
            // RelativeLayout.
            final View overlayView = vi.inflate(R.layout.reminder_list_item, mMasterLayout, false);
            final BaseToDoListAdapter.ToDoViewHolder<CalendarData> vh = RemindersListAdapter.addTagToListItemView(overlayView);
            // The expandable panel is hidden so the overlay has the height of a collapsed row.
            vh.mExpandable.setVisibility(View.GONE);
            mAdapter.populateViewWithData(overlayView, itemPosition);
            mMasterLayout.addView(overlayView);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overlayView
                    .getLayoutParams();
            params.width = view.getWidth();
            params.height = view.getHeight();
            // Gives the overlay the row's size and top position. It stays invisible until
            // animateItemToPosition uses it.
            params.topMargin = view.getTop();
            overlayView.setLayoutParams(params);
            overlayView.setVisibility(View.INVISIBLE);

            final int firstChildBackup = firstCompletedChild - 1;
            final Runnable completeItemRunnable = new Runnable() {
                @Override
                public void run() {
                    // Starts the move animation before reading the item's id for the service
                    // intent.
                    mSwipeTouchListener.animateItemToPosition(itemPosition, firstChildBackup, overlayView);

                    CalendarData itemToUpdate = mAdapter.getItem(itemPosition);
                    // Save the task
                    Intent completeReminderIntent = new Intent(getActivity(),
                            PostTaskService.class);
                    completeReminderIntent.setAction("com.lanrodex.circus.task.complete");
                    completeReminderIntent.putExtra("ExtraId", itemToUpdate.id);
                    getActivity().startService(completeReminderIntent);
                }
            };

            // Store the view as the new one to swipe
            if (waitForEditPanelClose) {
                final AbstractSlideExpandableListAdapter adapter = (AbstractSlideExpandableListAdapter) mTaskList.getAdapter();
                // One-shot listener: it clears itself on the first collapse end so later expand or
                // collapse animations don't complete the task again. It sets the current view
                // again before running the completion.
                adapter.setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        adapter.setAnimationListener(null);
                        mSwipeTouchListener.setCurrentView(view);
                        completeItemRunnable.run();
                    }
                });
            } else {
                completeItemRunnable.run();
            }
            // The event is sent right away, even when completion is still waiting for the panel to
            // close.
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "complete_reminder", null);
        }
    }

    /**
     * Reads the row's view holder from its tag and opens CreateTaskActivity with the task's id and
     * assignee. A tag of another type is logged and ignored, and completed tasks can't be edited.
     */
    private void onEditButtonClick(final View v) {
        @SuppressWarnings("unchecked")
        BaseToDoListAdapter.ToDoViewHolder<CalendarData> reminderData = null;
        try {
            reminderData = (BaseToDoListAdapter.ToDoViewHolder<CalendarData>) v.getTag();
        } catch (ClassCastException cce) {
            Log.w(TAG, "Unexpected class for reminders view tag:" + v.getTag().getClass().getName(), cce);
        }
        if (reminderData != null && TextUtils.isEmpty(reminderData.item.completedBy)) {
            // Launch the edit reminder activity
            Intent editIntent = new Intent(getActivity(), CreateTaskActivity.class);
            editIntent.putExtra("ExtraTaskId",
                    reminderData.item.id);
            editIntent.putExtra("ExtraTaskAssignee", reminderData.item.assignedTo);
            startActivity(editIntent);
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "edit_reminder", null);
        }
    }

    private void onDeleteButtonClick(final int itemPosition) {
        // The negative button puts the row back where it was, which matters after a left swipe has
        // moved it aside.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.task_confirm_delete_title))
                .setNegativeButton(getString(R.string.task_confirm_delete_negative),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Move the item back to its original position
                                mSwipeTouchListener.resetItem(itemPosition);
                            }
                        });

        // Check if this is a recurring event
        boolean recurring = false;

        // If the position is out of range, the task is treated as not recurring.
        if (mAdapter != null && itemPosition >= 0 && mAdapter.getCount() > itemPosition) {
            CalendarData data = mAdapter.getItem(itemPosition);
            if (!TextUtils.isEmpty(data.recurrenceData)) {
                recurring = true;
                // Reset each time the dialog opens for a recurring task, so an earlier choice
                // doesn't carry over.
                mDeleteRecurrence = false;
            }
        }

        if (recurring) {
            builder.setMessage(R.string.task_recurrance_delete_question)
                    .setPositiveButton(getString(R.string.task_recurrance_delete_question_all),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Set before deleteTask, which reads the flag and clears it.
                                    mDeleteRecurrence = true;
                                    deleteTask(itemPosition);
                                    // deleteTask runs first so it reads the item at itemPosition
                                    // before the removal animation starts.
                                    mSwipeTouchListener.animateRemoveItem(itemPosition);
                                }
                            })
                    .setNeutralButton(getString(R.string.task_recurrance_delete_question_single),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Leaves the flag false, so only this occurrence is deleted,
                                    // by its own id.
                                    deleteTask(itemPosition);
                                    mSwipeTouchListener.animateRemoveItem(itemPosition);
                                }
                            }
                    );
        } else {
            builder.setMessage(getString(R.string.task_confirm_delete_message))
                    .setPositiveButton(getString(R.string.task_confirm_delete_positive),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteTask(itemPosition);
                            mSwipeTouchListener.animateRemoveItem(itemPosition);
                        }
                    }
            );
        }

        builder.show();
    }

    /**
     * Sends a delete request to PostTaskService, using the correlation id when the whole series
     * was chosen and the task id otherwise, and clears the flag. Nothing is sent if the fragment
     * has no activity or the position is out of range.
     */
    private void deleteTask(int position) {
        Context context = getActivity();
        if (context != null && mAdapter != null && position >= 0 && mAdapter.getCount() > position) {
            CalendarData toDeleteData =
                    mAdapter.getItem(position);
            Intent deleteIntent = new Intent(context, PostTaskService.class);
            deleteIntent.setAction("com.lanrodex.circus.task.delete");
            if (mDeleteRecurrence) {
                deleteIntent.putExtra("ExtraCorrelationId", toDeleteData.correlationId);
                mDeleteRecurrence = false;
            } else {
                deleteIntent.putExtra("ExtraId", toDeleteData.id);
            }
            context.startService(deleteIntent);
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "delete_reminder", null);
        }
    }
}
