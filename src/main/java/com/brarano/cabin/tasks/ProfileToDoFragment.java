/*
 * Shows one user's tasks as a sectioned list with a slide-down group filter, and lets the user
 * complete, reopen, edit, delete or create tasks. Tasks come from the tasks content provider
 * through a cursor loader. The loader is started only after the group store reports groups, or
 * reports that there are none, and its query depends on mFilteredGroupId. Each load goes through
 * updateResultsFromCursor, which sorts the rows into Today, Tomorrow, Later and Completed sections
 * behind header rows and rebuilds the adapter only when something changed. Swipes and the expanded
 * row's buttons animate a row away and then start PostTaskService with an action and a task id.
 * mAdapter, mFilteredGroupId and the swipe listener are shared by all of these paths.
 */
package com.brarano.cabin.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.calendar.CalendarData;
import com.brarano.cabin.comments.decorator.DecoratorUtils;
import com.brarano.cabin.groups.GroupStore;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.slide_expandable_list_view.AbstractSlideExpandableListAdapter;
import com.brarano.cabin.slide_expandable_list_view.ActionSlideExpandableListView;
import com.brarano.cabin.slide_expandable_list_view.SlideExpandableListAdapter;
import com.brarano.cabin.tasks.ProfileTodoExpandableListAdapter.ProfileTodoGroupTypes;
import com.brarano.cabin.tasks.listview.AnimationListenerAdapter;
import com.brarano.cabin.tasks.listview.ListSwipeTouchListener;
import com.brarano.cabin.tasks.listview.OnSwipedAdapter;
import com.brarano.cabin.tasks.listview.OnSwipingListener;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.views.CabinSwipeRevealLayout;
import com.brarano.cabin.views.DarkSimpleActionBar;
import com.brarano.utils.DateUtils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ProfileToDoFragment extends CabinFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Log tag used for the scroll messages written when a row is expanded.
     */
    private static final String TAG = ProfileToDoFragment.class.getSimpleName();

    /**
     * Identifies the task loader in initLoader, restartLoader, onCreateLoader and onLoadFinished;
     * onCreateLoader returns null for any other id.
     */
    protected static final int LOADER_TODOS = 68493;

    /**
     * Request code for the create-task screen; onActivityResult clears the inline text only when
     * this code comes back with RESULT_CODE_TASK_CREATED.
     */
    protected static final int REQUEST_CODE_CREATE_TODO = 8483;

    /**
     * The profile id chooses the displayed user and the preselected assignee, and is compared with
     * the current user to pick the default filter and to decide whether the filter header peeks.
     */
    protected static final String ARGUMENT_PROFILE_ID = "ProfileId";
    /**
     * Stored by newInstance only together with a non-empty focused task id, so the expand key is
     * never present without it.
     */
    protected static final String ARGUMENT_FOCUSED_TASK_ID = "FocusedTaskId";
    protected static final String ARGUMENT_EXPAND_CONTROLS = "ExpandControls";

    /**
     * Saved-state key for mFilteredGroupId; written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String KEY_SELECTED_GROUP_FILTER = "KeySelectedGroupFilter";

    /**
     * Loader-args key set only when a filter row is tapped; onCreateLoader copies its value into
     * mFilteredGroupId.
     */
    private static final String KEY_GROUP_ID = "KeyGroupId";

    protected ViewGroup mMasterLayout;

    protected ActionSlideExpandableListView mTaskList;

    protected EditText mAssignTodoEditText;

    protected View mAssignTodoButton;

    protected ProfileTodoListAdapter mAdapter;

    protected View mNoTodosLayout;

    protected View mNoTodosCreateReminderButton;

    /**
     * Filled by the group and user store callbacks and handed to every new list adapter; both stay
     * null until those callbacks run.
     */
    protected Hashtable<String, CabinGroup> mGroups;
    protected Hashtable<String, CabinUser> mUsers;

    /**
     * Taken once when the instance is built, and the constructor moves mTomorrow forward one day;
     * updateResultsFromCursor sorts due dates into sections against these two values.
     */
    protected Calendar mToday = Calendar.getInstance();
    protected Calendar mTomorrow = Calendar.getInstance();

    /**
     * Set to true only by the "delete all occurrences" button; deleteTask reads it to send the
     * correlation id instead of the task id, then sets it back to false.
     */
    protected boolean mDeleteRecurrence;

    protected TodoStatusListener mTodoStatusListener;
    
    /**
     * When a cursor is held here, the swipe animation-complete callback applies it with
     * showAllHeaders false and then clears it.
     */
    protected Cursor mCursorFromLoader;

    /**
     * The task whose controls are open; each rebuilt adapter receives its id so the same row shows
     * as expanded again.
     */
    protected CalendarData mExpandedItem;

    /**
     * Built in onActivityCreated and switched to each new adapter through updateAdapter; it also
     * runs the row-removal animations for complete and delete.
     */
    protected ListSwipeTouchListener<CalendarData> mSwipeTouchListener;

    /**
     * Slides the task content down to reveal the filter header and group list above it.
     */
    protected CabinSwipeRevealLayout mSwipeRevealContainer;

    protected ListView mGroupFilterList;

    protected GroupFilterAdapter mGroupFilterAdapter;

    private TextView mGroupFilterText;

    /**
     * Localized labels that also serve as filter ids: mFilteredGroupId and the filter adapter's
     * rows hold either one of these two strings or a real group id.
     */
    String mAllGroupsText;

    String mAssignedTasksText;

    /**
     * Task to scroll to on the first adapter build; it is set to null once used, so later
     * refreshes keep the user's scroll position.
     */
    protected String mSelectedTaskId;

    protected ViewGroup mTaskContainer;

    /**
     * Either a group id, one of the two label strings, or empty; onCreateLoader replaces an empty
     * value with the current group id before querying.
     */
    private String mFilteredGroupId;

    protected CabinUser mDisplayedUser;

    protected String mCurrentUserId;
    
    private ViewGroup mGroupFilterContainer;

    /**
     * True only when the displayed user is not the current user and their data for the current
     * group does not share reminders; the groups callback then shows a placeholder and never
     * starts the loader.
     */
    protected boolean mIsPrivateReminders;

    /**
     * Guard for onCompleteButtonClick. It is set true at the start of the method's body and
     * cleared in its finally block, so it only blocks calls made while that body is running.
     */
    protected boolean mHandlingClick;

    /**
     * Builds the arguments bundle. The expand flag is stored only when a focused task id is given,
     * so passing an empty id drops both values.
     */
    public static ProfileToDoFragment newInstance(String profileId,
                                                  String focusedTaskId,
                                                  boolean expandControls) {
        ProfileToDoFragment fragment = new ProfileToDoFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_PROFILE_ID, profileId);
        if (!TextUtils.isEmpty(focusedTaskId)) {
            args.putString(ARGUMENT_FOCUSED_TASK_ID, focusedTaskId);
            args.putBoolean(ARGUMENT_EXPAND_CONTROLS, expandControls);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Marks tomorrow by shifting mTomorrow one day past mToday, and starts both flags false.
     */
    public ProfileToDoFragment() {
        super();
        mTomorrow.add(Calendar.DATE, 1);
        mDeleteRecurrence = false;
        mHandlingClick = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the two label strings before anything compares filter ids with them: getGroupId,
        // onCreateLoader and the filter adapter all depend on these.
        mAllGroupsText = getResources().getString(R.string.todo_filter_all_groups);
        mAssignedTasksText = getResources().getString(R.string.todo_filter_assigned_tasks);

        // Without a focused-task argument this is null, and the list keeps its scroll position
        // instead of jumping to a task.
        mSelectedTaskId = (getArguments() != null && getArguments().containsKey(ARGUMENT_FOCUSED_TASK_ID))
                ? getArguments().getString(ARGUMENT_FOCUSED_TASK_ID) : null;

        // Every query and comparison needs the current user's id; when it is empty the activity is
        // finished and the method returns before the options menu is enabled.
        mCurrentUserId = CurrentUserHelper.getCurrentUserId(getActivity());
        if (TextUtils.isEmpty(mCurrentUserId)) {
            // Current user unknown, close the screen
            getActivity().finish();
            return;
        }

        // Stays null when there are no arguments; the filter then falls back to the assigned-tasks
        // label.
        String userProfileId = null;
        if (getArguments() != null && getArguments().containsKey(ARGUMENT_PROFILE_ID)) {
            userProfileId = (String)getArguments().get(ARGUMENT_PROFILE_ID);
        }

        // My own todos keep the current filter, other users' todos default to assigned tasks
        mFilteredGroupId = userProfileId != null && mCurrentUserId.equals(userProfileId)
                ? mFilteredGroupId : mAssignedTasksText;

        // Set up action bar
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu supplies action_open_group_filter, which onOptionsItemSelected maps to
        // toggleFilter.
        inflater.inflate(R.menu.fragment_profile_todo, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles only the filter toggle here and returns true for it; any other item id goes to
        // the superclass.
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_open_group_filter:
                toggleFilter();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mTodoStatusListener = (TodoStatusListener) activity;
        } catch (ClassCastException e) {
            mTodoStatusListener = null;
        }

        if (activity instanceof DarkSimpleActionBar.ActivityWithDarkSimpleActionBar) {
            ((DarkSimpleActionBar.ActivityWithDarkSimpleActionBar) activity)
                    .setDarkSimpleActionBarTitle(getString(R.string.title_your_todos));
        }
    }

    /**
     * Drops the reference to the departing activity, so new-task counts are not sent to it after
     * detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mTodoStatusListener instanceof Activity) {
            mTodoStatusListener = null;
        }
    }

    /**
     * Wires swipe handling onto mTaskList and mMasterLayout, so onCreateView must already have
     * run; the framework calls onCreateView before onActivityCreated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

            final OnSwipedAdapter<CalendarData> swipeCompleteListener =
                new OnSwipedAdapter<CalendarData>() {
                    @Override
                    public boolean canSwipe(int position) {
                        if (mAdapter != null && position >= 0 && mAdapter.getCount() > position) {
                            CalendarData item = mAdapter.getItem(position);
                            return TextUtils.isEmpty(item.completedBy)
                                    && ! ((AbstractSlideExpandableListAdapter)mTaskList.getAdapter()).isAnyItemExpanded();
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public boolean onSwiped(View view, int itemPosition) {
                        if (mAdapter != null && (itemPosition >= 0 || mAdapter.getCount() > itemPosition)) {
                            onCompleteButtonClick(view, itemPosition, false);
                            return true;
                        }
                        return false;
                    }
                };

            // Swiping starts out disabled here; the remaining calls register the right-swipe,
            // left-swipe, drag-preview and animation-complete handlers on the same listener.
            mSwipeTouchListener = new ListSwipeTouchListener<CalendarData>(getActivity(), mMasterLayout, mTaskList,
                    null);
            mSwipeTouchListener.setDisableSwiping(true);
            mSwipeTouchListener.setOnRightSwipedListener(swipeCompleteListener)
                    .setOnLeftSwipedListener(new OnSwipedAdapter<CalendarData>() {

                        // A left swipe opens the delete confirmation; onDeleteButtonClick resets
                        // the row if the user cancels.
                        @Override
                        public boolean onSwiped(View view, int itemPosition) {
                            onDeleteButtonClick(itemPosition);
                            return true;
                        }

                        @Override
                        public boolean canSwipe( int position ) {
                            return !((AbstractSlideExpandableListAdapter) mTaskList.getAdapter())
                                    .isAnyItemExpanded();
                        }
                    })
                    .setOnSwipingRightListener(new OnSwipingListener() {
                        @Override
                        public void onStartSwipe( final View v, final int position ) {
                            // Nothing to do here
                        }

                        @Override
                        public void onSwiping( final View v, final int position, float startX, float currentX ) {
                            CalendarData item = mAdapter.getItem(position);
                            if (TextUtils.isEmpty(item.completedBy)) {
                                BaseToDoListAdapter.ToDoViewHolder<CalendarData> vh =
                                        (BaseToDoListAdapter.ToDoViewHolder<CalendarData>) v.getTag();
                                if ( currentX - startX < v.getWidth() / 5 ) {
                                    if ( vh.mText.getPaint().isStrikeThruText() ) {
                                        vh.mText.getPaint().setStrikeThruText( false );
                                        vh.mText.invalidate();
                                    }

                                } else {
                                    vh.mText.getPaint().setStrikeThruText( true );
                                    vh.mText.invalidate();
                                }
                            }
                        }

                        @Override
                        public void onEndSwipe( final View v, final int position ) {
                            CalendarData item = mAdapter.getItem(position);
                            if (TextUtils.isEmpty(item.completedBy)) {
                                BaseToDoListAdapter.ToDoViewHolder<CalendarData> vh =
                                        (BaseToDoListAdapter.ToDoViewHolder<CalendarData>) v.getTag();
                                vh.mText.getPaint().setStrikeThruText(false);
                                vh.mText.invalidate();
                            }
                        }
                    })
                    .setOnAnimationCompleteListener( new ListSwipeTouchListener.OnAnimationCompleteListener() {
                        @Override
                        public void onAnimationComplete() {
                            if (mCursorFromLoader != null) {
                                updateResultsFromCursor(mCursorFromLoader, false);
                                mCursorFromLoader = null;
                            }
                        }
                    });

        // Posted so it runs after the root view is laid out; it skips the call once the fragment
        // has no fragment manager.
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (getFragmentManager() != null) {
                    // Mark the fragment visible once the root view is ready
                    setUserVisibleHint(true);
                }
            }
        });
    }

    /**
     * Inflates without a parent, restores the filter, sets up the user and group stores, and wires
     * the add button, the empty-state button and the filter panel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMasterLayout = (ViewGroup)inflater.inflate(R.layout.fragment_profile_todo, null);
        // A restored filter overrides the default chosen in onCreate.
        if (savedInstanceState != null) {
            mFilteredGroupId = savedInstanceState.getString(KEY_SELECTED_GROUP_FILTER);
        }
        UserStore userStore = new UserStore(getActivity(), getLoaderManager())
                .registerCallbacks(new UserStore.UserStoreCallbacksAdapter() {
                    @Override
                    public void onUserGroupDataUpdated(Hashtable<String, CabinUser> users) {
                        // Looks up the displayed user by the profile-id argument. The privacy flag
                        // is recomputed only when that user exists and is someone other than the
                        // current user, using their group data for the current group. For example,
                        // another user whose data says they are not sharing reminders sets
                        // mIsPrivateReminders to true.
                        mDisplayedUser = users.get((String) getArguments().get(ARGUMENT_PROFILE_ID));
                        mUsers = users;

                        String currentGroupId = GroupsHelper.getGroupIdFrom(getActivity());
                        if (mDisplayedUser == null || !mCurrentUserId.equals(mDisplayedUser.getId())) {
                            if (mDisplayedUser != null ) {
                                UserGroupData groupDataFor = mDisplayedUser.getGroupDataFor(currentGroupId);
                                mIsPrivateReminders =
                                        (groupDataFor != null && ! groupDataFor.isSharingReminders());
                            }
                        }
                    }

                    @Override
                    public void onUsersUpdated(Hashtable<String, CabinUser> users) {
                        mDisplayedUser = users.get((String) getArguments().get(ARGUMENT_PROFILE_ID));
                    }
                });

        GroupStore groupStore = new GroupStore(getActivity(), getLoaderManager())
                .registerCallbacks(new GroupStore.GroupStoreCallbacksAdapter() {
                    @Override
                    public void onGroupsUpdated(final Hashtable<String, CabinGroup> groups) {
                        mGroups = groups;

                        if (mIsPrivateReminders) {
                            // Private reminders: shows the placeholder with a message built from
                            // the possessive of the user's nickname, hides the create button and
                            // the list, and never starts the task loader.
                            mNoTodosLayout.setVisibility(View.VISIBLE);
                            mNoTodosCreateReminderButton.setVisibility(View.GONE);
                            ImageView image = (ImageView)mMasterLayout.findViewById(R.id.no_tasks_image);
                            image.setImageDrawable(getResources().getDrawable(R.drawable.reminders_private_graphic));
                            TextView noTasksText = (TextView)mMasterLayout.findViewById(R.id.no_tasks_text);
                            String nickname = mDisplayedUser.getNickname();
                            String possessiveName = DecoratorUtils.createPossessiveOfName(nickname);
                            noTasksText.setText(getString(R.string.task_reminders_private, possessiveName));
                            mTaskList.setVisibility( View.GONE );
                        } else {
                            // initLoader reuses an existing loader with this id, so repeated group
                            // updates do not start a new query.
                            getLoaderManager().initLoader(LOADER_TODOS, null, ProfileToDoFragment.this);
                        }

                        // setData must run before setSelectedItemId so the lookup sees the new
                        // rows; a filter that is not among them selects row 0, all groups.
                        mGroupFilterAdapter.setData(groups);
                        mGroupFilterAdapter.setSelectedItemId(mFilteredGroupId);
                    }

                    @Override
                    public void onNoGroupData() {
                        // Still need to initialize loader to pull up tasks
                        // (Filter will have nothing initially)
                        getLoaderManager().initLoader(LOADER_TODOS, null, ProfileToDoFragment.this);
                    }
                });

        // Starts loading through the group store with the user store passed in; the callbacks
        // registered above are how the results reach this fragment.
        groupStore.load(userStore);

        mAssignTodoEditText = (EditText) mMasterLayout.findViewById(R.id.profile_todo_add_text);
        mAssignTodoButton = mMasterLayout.findViewById(R.id.profile_todo_add_button);
        // Opens the create-task screen with the typed text and the filtered group. When the
        // fragment has a profile argument, it also preselects that user and hides the assignee
        // bar.
        mAssignTodoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent assignTodoIntent = new Intent(getActivity(), CreateTaskActivity.class);
                    if (getArguments() != null && getArguments().containsKey(ARGUMENT_PROFILE_ID)) {
                        ArrayList<String> usernames = new ArrayList<String>();
                        usernames.add((String) getArguments().get(ARGUMENT_PROFILE_ID));
                        assignTodoIntent.putExtra("PreselectedAssignees", usernames);
                        assignTodoIntent.putExtra(
                                "ExtraHideAssigneesBar", true);
                    }
                    if ( ! TextUtils.isEmpty(mAssignTodoEditText.getText())) {
                        assignTodoIntent.putExtra(
                                "ExtraTaskText",
                                mAssignTodoEditText.getText().toString());
                    }
                    // getGroupId returns null for the two label filters, so no group extra is sent
                    // unless a real group is chosen or is the current group.
                    String groupId = getGroupId();
                    if (!TextUtils.isEmpty(groupId)) {
                        assignTodoIntent.putExtra("ExtraGroupId", groupId);
                    }

                    // When nested, the parent fragment starts the request so the result goes to
                    // the parent; otherwise it comes back to this fragment's onActivityResult.
                    if ( getParentFragment() != null ) {
                        getParentFragment().startActivityForResult(assignTodoIntent, REQUEST_CODE_CREATE_TODO);
                    } else {
                        startActivityForResult(assignTodoIntent, REQUEST_CODE_CREATE_TODO);
                    }
                    FlurryAgent.logEvent("Tasks_CreateReminderInline");
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "add_reminder_inline", null);
                }
            }
        });

        mNoTodosLayout = mMasterLayout.findViewById(R.id.no_tasks_image_holder);
        mNoTodosCreateReminderButton = mMasterLayout.findViewById(R.id.create_reminder);
        // Create button in the empty state. It needs a loaded displayed user, preselects them as
        // the only assignee, and does not ask for a result.
        mNoTodosCreateReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && mDisplayedUser != null) {
                    ArrayList<String> users = new ArrayList<String>();
                    users.add(mDisplayedUser.getId());
                    Intent intent = new Intent(getActivity(), CreateTaskActivity.class);
                    intent.putExtra("PreselectedAssignees", users);
                    intent.putExtra("ExtraHideAssigneesBar", true);
                    String groupId = getGroupId();
                    if (!TextUtils.isEmpty(groupId)) {
                        intent.putExtra("ExtraGroupId", groupId);
                    }
                    startActivity(intent);
                    FlurryAgent.logEvent("Tasks_CreateReminderWhenNone");
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "create_task_from_none", null);
                }
            }
        });

        mTaskList = (ActionSlideExpandableListView)mMasterLayout.findViewById(R.id.task_list);

        // The list stays empty until the first call to updateResultsFromCursor sets an adapter.
        mTaskList.setAdapter(null);

        mSwipeRevealContainer =
                (CabinSwipeRevealLayout) mMasterLayout.findViewById( R.id.reminders_list_background );
        mSwipeRevealContainer.setScrollingTarget(mTaskList);
        // The reveal distance equals the filter header height, so a peek shows just the header
        // line; toggleFilter later sets a larger open height for the full group list.
        mSwipeRevealContainer.setRevealDistance(getResources().getDimensionPixelSize(R.dimen.todo_filter_header_height));
        mTaskContainer = (ViewGroup)mMasterLayout.findViewById(R.id.task_content_container);
        mSwipeRevealContainer.setTarget(mTaskContainer);
        mGroupFilterText = (TextView)mMasterLayout.findViewById(R.id.current_todo_filter);
        mGroupFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilter();
            }
        });

        mGroupFilterList = (ListView)mMasterLayout.findViewById(R.id.todo_filter_list);
        // A tap on the row that is already selected only closes the panel. A new choice restarts
        // the loader with args, and onCreateLoader stores the id from them. The list then gets
        // bottom padding equal to the header text height.
        mGroupFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String groupId = (String) mGroupFilterAdapter.getItem(i);
                if (!groupId.equals(mFilteredGroupId)) {
                    Bundle args = new Bundle();
                    args.putString(KEY_GROUP_ID, groupId);
                    getLoaderManager().restartLoader(ProfileToDoFragment.LOADER_TODOS, args, ProfileToDoFragment.this);

                    mGroupFilterAdapter.setSelectedItemId(groupId);
                }
                mSwipeRevealContainer.close();
                mTaskList.setPadding(0, 0, 0, mGroupFilterText.getHeight());
            }
        });
        // Created with no rows; the groups callback fills it with setData.
        mGroupFilterAdapter = new GroupFilterAdapter(getActivity());
        mGroupFilterList.setAdapter(mGroupFilterAdapter);

        mGroupFilterContainer = (ViewGroup)mMasterLayout.findViewById(R.id.todo_filter);

        // Shows "all groups" until onLoadFinished replaces it with the name of the actual filter.
        mGroupFilterText.setText(getString(R.string.todo_filter_title, mAllGroupsText));

        // Disabled so the panel moves only through toggleFilter, the filter rows and the peek in
        // updateResultsFromCursor.
        mSwipeRevealContainer.setEnabled(false);

        return mMasterLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the filter across recreation; onCreateView restores it.
        outState.putString(KEY_SELECTED_GROUP_FILTER, mFilteredGroupId);
    }

    /**
     * Resolves the group to attach to a new task. An empty filter falls back to the current group,
     * and a label filter gives null. For example, a null filter with current group "g1" gives
     * "g1", while the assigned-tasks label gives null.
     */
    private String getGroupId() {
        String groupId = mFilteredGroupId;
        if (TextUtils.isEmpty(groupId)) {
            // Fall back to the current group if no group filter specified
            groupId = GroupsHelper.getGroupIdFrom(getActivity());
        }
        if (mAllGroupsText.equals(groupId) || mAssignedTasksText.equals(groupId)) {
            // Do not specify group if we're not filtering on a particular group
            groupId = null;
        }
        return groupId;
    }

    private void toggleFilter() {
        // The open height is reset to the whole filter container each time, because the peek in
        // updateResultsFromCursor sets it to the header height only. Closing also removes the
        // bottom padding added by a filter tap.
        mSwipeRevealContainer.setOpenHeight(mGroupFilterContainer.getHeight());
        if (mSwipeRevealContainer.isOpen()) {
            mSwipeRevealContainer.closeFully();
            mTaskList.setPadding(0, 0, 0, 0);
        } else {
            mSwipeRevealContainer.open();
        }
    }

    /**
     * Filter rows hold ids, not names: the two label strings come first, then every group id in
     * the table's iteration order. getView turns each id into a display name.
     */
    private class GroupFilterAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        List<String> mNames;

        private int mSelectedPosition;

        Hashtable<String, CabinGroup> mGroups;

        public GroupFilterAdapter(Context context) {
            super();
            mInflater = LayoutInflater.from(context);
            mNames = new ArrayList<String>();
        }

        public void setData(Hashtable<String, CabinGroup> groups) {
            // Copies the table so later name lookups do not depend on the caller's map. The
            // selected position is kept, so callers follow up with setSelectedItemId.
            mGroups = new Hashtable<String, CabinGroup>(groups);
            mNames.clear();
            mNames.add(mAllGroupsText);
            mNames.add(mAssignedTasksText);
            for (String key : groups.keySet()) {
                CabinGroup group = groups.get(key);
                mNames.add(group.getId());
            }
            notifyDataSetChanged();
        }

        /**
         * An empty id gives "", a label is returned as is, and an unknown group id gives "".
         * Before setData has run, a real group id also gives "".
         */
        public String getGroupNameFromId(String groupId) {
            String name;
            if (TextUtils.isEmpty(groupId)) {
                name = "";
            }
            else if (mAllGroupsText.equals(groupId) || mAssignedTasksText.equals(groupId)) {
                name = groupId;
            }
            else {
                CabinGroup group = mGroups != null ? mGroups.get(groupId) : null;
                name = group != null ? group.getName() : "";
            }

            return name;
        }

        /**
         * A value that is not among the rows selects row 0. For example, a saved group id the user
         * no longer belongs to checks "all groups".
         */
        public void setSelectedItemId(String name) {
            int index = mNames.indexOf(name);
            if (index == -1) {
                index = 0;
            }
            mSelectedPosition = index;
            this.notifyDataSetChanged();
        }

        /**
         * Caches the row's text and checkmark so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView text;
            ImageView checkmark;
        }

        @Override
        public int getCount() {
            return mNames.size();
        }

        @Override
        public Object getItem(int i) {
            return mNames.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions; the click handler reads the row's id string through getItem
            // instead.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.todo_filter_list_item, viewGroup, false);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.text = (TextView)view.findViewById(R.id.text);
                holder.checkmark = (ImageView)view.findViewById(R.id.checkmark);
            }
            else {
                holder = (ViewHolder)view.getTag();
            }
            String name = mNames.get(position);
            holder.text.setText(getGroupNameFromId(name));
            holder.checkmark.setVisibility(mSelectedPosition == position ? View.VISIBLE : View.INVISIBLE);

            return view;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == LOADER_TODOS) {
            if (TextUtils.isEmpty(mFilteredGroupId)) {
                mFilteredGroupId = GroupsHelper.getGroupIdFrom(getActivity());
            }
            String groupId = null;
            boolean assignedTasks = false;
            if (args != null) {
                mFilteredGroupId = args.getString(KEY_GROUP_ID);
            }
            groupId = mFilteredGroupId;
            if (mAllGroupsText.equals(groupId)) {
                groupId = null;
            }
            else if (mAssignedTasksText.equals(groupId)) {
                // Tasks created by me and assigned to other users
                groupId = null;
                assignedTasks = true;
            }

            if (!TextUtils.isEmpty(groupId)) {
                loader = new CursorLoader(
                        getActivity(), CircusContentContract.Tasks.CONTENT_URI,
                        null,
                        "assignedTo = ? AND groupId = ? AND isDeleted = ? AND isVisible = ?",
                        new String[] {mCurrentUserId, groupId,
                                String.valueOf(0),
                                String.valueOf(1)},
                        null);
            }
            else {
                String selection;
                String[] selectionArgs;
                if (assignedTasks) {
                    selection =
                            "author = ? AND assignedTo is not ? AND isDeleted = ? AND isVisible = ?";
                    selectionArgs = new String[] {mCurrentUserId, mCurrentUserId, String.valueOf(0),
                            String.valueOf(1)};
                }
                else {
                    selection = "assignedTo = ? AND isDeleted = ? AND isVisible = ?";
                    selectionArgs = new String[] {mCurrentUserId, String.valueOf(0),
                            String.valueOf(1)};
                }
                loader = new CursorLoader(getActivity(), CircusContentContract.Tasks.CONTENT_URI,
                        null, selection, selectionArgs, null);
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_TODOS:
                updateResultsFromCursor(cursor, true);
                if (!TextUtils.isEmpty(mFilteredGroupId)) {
                    String groupName = mGroupFilterAdapter.getGroupNameFromId(mFilteredGroupId);
                    mGroupFilterText.setText(getString(R.string.todo_filter_title, groupName));
                }
                break;
        }
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader ) {
    }

    /**
     * Turns the cursor into a flat list of header rows and tasks and keeps the current adapter
     * when nothing changed. When a new adapter is built, it scrolls to the focused task or back to
     * the old position. Every call reports the new-task count and may peek the filter header.
     */
    protected void updateResultsFromCursor(Cursor cursor, boolean showAllHeaders) {
        // Records the first visible row and how far its top sits from the list's top, so
        // setSelectionFromTop can restore the exact scroll after the adapter is replaced.
        int oldFirstVisiblePosition = mTaskList.getFirstVisiblePosition();
        int oldTopItemOffset = 0;

        View oldTopItemViewObject = mTaskList.getChildAt( 0 );
        if ( oldTopItemViewObject != null ) {
            oldTopItemOffset = oldTopItemViewObject.getTop();
        }

        // Stay 0 when the cursor is null or empty, and the listener is told 0 in that case.
        int newTaskCount = 0;
        long latestUpdateTime = 0;

        List<CalendarData> todaysTasks = new ArrayList<CalendarData>();
        List<CalendarData> tomorrowsTasks = new ArrayList<CalendarData>();
        List<CalendarData> laterTasks = new ArrayList<CalendarData>();
        List<CalendarData> completedTasks = new ArrayList<CalendarData>();
        List<CalendarData> allTasks = new ArrayList<CalendarData>();

        // A null or empty cursor goes to the empty-state branch at the end.
        if (cursor != null && cursor.moveToFirst()) {
            boolean isDataChanged = false;
            do {
                CalendarData task = new CalendarData(cursor);

                // Completion is checked first, so a completed task always goes to Completed
                // whatever its date. An incomplete task with no due date, due today or overdue
                // goes to Today; due on mTomorrow's day goes to Tomorrow; anything else goes to
                // Later. For example, an unfinished task due yesterday is shown under Today.
                Calendar taskDate = DateUtils.getCalendar(task.dueDate);

                if (!TextUtils.isEmpty(task.completedBy)) {
                    completedTasks.add(task);
                } else if (task.dueDate == 0
                        || DateUtils.isSameDay(taskDate, mToday)
                        || DateUtils.compareDates(mToday, taskDate) > 0) {
                    todaysTasks.add(task);
                } else if (DateUtils.isSameDay(taskDate, mTomorrow)) {
                    tomorrowsTasks.add(task);
                } else {
                    laterTasks.add(task);
                }

                // Counts new tasks and keeps the largest updatedAt among them for the listener.
                if (ProfileTodoListAdapter.isNewTodo(getActivity(), task)) {
                    newTaskCount++;
                    if (task.updatedAt > latestUpdateTime) {
                        latestUpdateTime = task.updatedAt;
                    }

                }
            } while (cursor.moveToNext());

            // A section gets a header with its item count followed by its sorted items. An empty
            // section gets a header only when showAllHeaders is true, which is the loader path but
            // not the post-animation path.
            if (todaysTasks.size() > 0) {
                Collections.sort(todaysTasks, new ProfileTodoComparator());
                allTasks.add(new CalendarDataHeader(ProfileTodoGroupTypes.Today, todaysTasks.size()));
                allTasks.addAll(todaysTasks);
            } else if (showAllHeaders) {
                // Add an empty header when all headers are requested
                allTasks.add(new CalendarDataHeader(ProfileTodoGroupTypes.Today, todaysTasks.size()));
            }

            // The list needs a refresh if one of the header counts has changed
            if (!isDataChanged && mAdapter != null) {
                // The list counts as changed when the current adapter has a Today header whose
                // count differs from the new one, for example 3 before and 2 now. The same check
                // follows for each section.
                CalendarDataHeader dataPoint = mAdapter.getHeaderType(ProfileTodoGroupTypes.Today);
                if (dataPoint != null && dataPoint.count != todaysTasks.size()) {
                    isDataChanged = true;
                }
            }

            if (tomorrowsTasks.size() > 0) {
                Collections.sort(tomorrowsTasks, new ProfileTodoComparator());
                allTasks.add(new CalendarDataHeader(ProfileTodoGroupTypes.Tomorrow, tomorrowsTasks.size()));
                allTasks.addAll(tomorrowsTasks);
            } else if (showAllHeaders) {
                // Add an empty header when all headers are requested
                allTasks.add(new CalendarDataHeader(ProfileTodoGroupTypes.Tomorrow, tomorrowsTasks.size()));
            }

            if (!isDataChanged && mAdapter != null) {
                CalendarDataHeader dataPoint = mAdapter.getHeaderType(ProfileTodoGroupTypes.Tomorrow);

                if (dataPoint != null && dataPoint.count != tomorrowsTasks.size()) {
                    isDataChanged = true;
                }
            }

            if (laterTasks.size() > 0) {
                Collections.sort(laterTasks, new ProfileTodoComparator());
                allTasks.add(new CalendarDataHeader(ProfileTodoGroupTypes.Later, laterTasks.size()));
                allTasks.addAll(laterTasks);
            } else if (showAllHeaders){
                // Add an empty header when all headers are requested
                allTasks.add(new CalendarDataHeader(ProfileTodoGroupTypes.Later, laterTasks.size()));
            }

            if (!isDataChanged && mAdapter != null) {
                CalendarDataHeader dataPoint = mAdapter.getHeaderType(ProfileTodoGroupTypes.Later);

                if (dataPoint != null && dataPoint.count != laterTasks.size()) {
                    isDataChanged = true;
                }
            }

            if (completedTasks.size() > 0) {
                Collections.sort(completedTasks, new ProfileTodoComparator());
                allTasks.add(new CalendarDataHeader(ProfileTodoGroupTypes.Completed, completedTasks.size()));
                allTasks.addAll(completedTasks);
            } else if (showAllHeaders) {
                // Add an empty header when all headers are requested
                allTasks.add(new CalendarDataHeader(ProfileTodoGroupTypes.Completed, completedTasks.size()));
            }

            if (!isDataChanged && mAdapter != null) {
                CalendarDataHeader dataPoint = mAdapter.getHeaderType(ProfileTodoGroupTypes.Completed);

                if (dataPoint != null && dataPoint.count != completedTasks.size()) {
                    isDataChanged = true;
                }
            }

            // A missing adapter or a different row count always counts as a change. Otherwise rows
            // are compared pairwise with equals, which catches, for example, a task that moved
            // from Tomorrow to Today while the totals stayed the same.
            if (mAdapter == null || allTasks.size() != mAdapter.getCount()) {
                isDataChanged = true;
            } else if (!isDataChanged) {
                for (int i = 0; i < allTasks.size(); i++) {
                    if (!mAdapter.getItem(i).equals(allTasks.get(i))) {
                        isDataChanged = true;
                        break;
                    }
                }
            }

            // A list with no child views is rebuilt even when nothing changed. Otherwise an
            // unchanged result keeps the current adapter, and the newly built list is discarded.
            if ( isDataChanged || mTaskList.getChildCount() <= 0 ) {
                // Overrides the row click so the fragment can track expansion, scroll the opened
                // panel into view, and mark the task as viewed.
                mAdapter = new ProfileTodoListAdapter(
                        getActivity(), allTasks, mSwipeTouchListener, mGroups, mUsers ) {
                    // Override to track when tasks get expanded or collapsed
                    @Override
                    protected View.OnClickListener createOnClickListener() {
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // A click can arrive for a row view that the list has already
                                // dropped; such clicks are ignored.
                                if (v == null || v.getParent() == null) {
                                    // Ignore clicks on views that are no longer attached
                                    return;
                                }

                                final SlideExpandableListAdapter adapter =
                                        (SlideExpandableListAdapter)mTaskList.getAdapter();
                                // Read before the toggle: when no row is expanded, this click
                                // opens one.
                                boolean isExpand = ! adapter.isAnyItemExpanded();
                                adapter.getExpandToggleButton(v).performClick();
                                if (isExpand) {
                                    ViewTreeObserver observer = mTaskList.getViewTreeObserver();
                                    // Runs once on the next layout pass, after the panel has
                                    // opened: it removes itself first and then scrolls the opened
                                    // panel into view.
                                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                        @Override
                                        public boolean onPreDraw() {
                                            if (observer.isAlive()) {
                                                observer.removeOnPreDrawListener(this);
                                            }

                                            BaseToDoListAdapter.ToDoViewHolder<CalendarData> holder =
                                                    (BaseToDoListAdapter.ToDoViewHolder<CalendarData>)v.getTag();
                                            // If the row plus its edit panel reaches past the
                                            // list's bottom, the list scrolls up by the overflow.
                                            // For example, a row bottom of 900 plus a 120 px
                                            // button gives 1020 in a 960 px list; with the first
                                            // child at top -30 it is placed at -90, which moves
                                            // the content up 60 px.
                                            int bottomY = v.getBottom() + holder.mEditButton.getHeight();
                                            if (bottomY > mTaskList.getHeight()) {
                                                mTaskList.setSelectionFromTop(mTaskList.getFirstVisiblePosition(),
                                                        -bottomY + mTaskList.getHeight() +
                                                                mTaskList.getChildAt(0).getTop());
                                                Log.d(TAG, "Scrolling so panel will appear.");
                                            }
                                            // For the last row, the list scrolls to the end once
                                            // the expand animation has finished, plus 200 ms,
                                            // since the panel grows below the last visible item.
                                            if (((CalendarData) adapter.getItem(adapter.getCount() - 1))._id
                                                    == holder.item._id) {
                                                holder.mEditButton.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Log.d(TAG, "Scrolling to end of list.");
                                                        mTaskList.setSelection(adapter.getCount() - 1);
                                                    }
                                                }, adapter.getAnimationDuration() + 200);
                                            }
                                            return true;
                                        }
                                    });
                                    FlurryAgent.logEvent("Tasks_ExpandedItem");
                                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "expand_item", null);
                                }

                                // Mark the item as viewed and hide its new indicator.
                                int pos = mTaskList.getPositionForView( v );
                                // The same timestamp goes into the in-memory item and into the
                                // background write, so the row and the stored value agree.
                                final CalendarData item = mAdapter.getItem(pos);

                                final long now = System.currentTimeMillis();
                                item.viewedDate = now;
                                View newIndicator = v.findViewById(R.id.new_indicator);
                                newIndicator.setVisibility(View.INVISIBLE);

                                // Overdue, incomplete rows switch to the overdue background that
                                // matches the state after the toggle. The drawable's own padding
                                // is added to the content padding so the contents stay in place
                                // when the background changes.
                                if ((v.getTag() instanceof BaseToDoListAdapter.ToDoViewHolder<?>)
                                        && TextUtils.isEmpty(item.completedBy)) {
                                    BaseToDoListAdapter.ToDoViewHolder<CalendarData> holder =
                                            (BaseToDoListAdapter.ToDoViewHolder<CalendarData>)v.getTag();

                                    // Overdue items get a background matching the expanded state
                                    if (holder.isOverdue) {
                                        Drawable drawable;
                                        if (adapter.isAnyItemExpanded()) {
                                                    drawable = getContext()
                                                        .getResources().getDrawable(R.drawable
                                                        .profile_todo_overdue_list_item_with_panel_background);
                                        }
                                        else {
                                            drawable = getContext().getResources()
                                                    .getDrawable(R.drawable.profile_todo_overdue_list_item_background);
                                        }

                                        Rect drawablePadding = new Rect();
                                        drawable.getPadding(drawablePadding);

                                        ((View)holder.mMapButton.getParent()).setBackgroundDrawable(drawable);
                                        ((View)holder.mMapButton.getParent())
                                                .setPadding(mContentPaddingSide + drawablePadding.left,
                                                            mContentPaddingTop + drawablePadding.top,
                                                            mContentPaddingSide + drawablePadding.right,
                                                            mContentPaddingTop + drawablePadding.bottom);
                                    }
                                }

                                // Writes the viewed date to the cache off the UI thread.
                                new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected Void doInBackground( Void... params ) {
                                        Cache.INSTANCE.updateViewedDate(
                                                getActivity(),
                                                CircusContentContract.Tasks.CONTENT_URI,
                                                item.id,
                                                now);
                                        return null;
                                    }
                                }.execute();

                                // Read after the toggle, so mExpandedItem is set only when this
                                // click left a row open, and the next rebuilt adapter re-expands
                                // it.
                                if (adapter.isAnyItemExpanded()) {
                                    mExpandedItem = item;
                                } else {
                                    mExpandedItem = null;
                                }
                                mExpandedItemId = null;
                            }
                        };
                    }
                };

                // Carries expansion and the assigned-tasks mode into the new adapter, and points
                // the swipe listener at it before the list uses it.
                mAdapter.setExpandedItemId(mExpandedItem != null ? mExpandedItem.id : null);
                mAdapter.setShowingAssignedReminders(mAssignedTasksText.equals(mFilteredGroupId));
                mSwipeTouchListener.updateAdapter(mAdapter);
                mTaskList.setAdapter(mAdapter);
                mNoTodosLayout.setVisibility(View.GONE);
                mNoTodosCreateReminderButton.setVisibility( View.GONE );
                mTaskList.setVisibility(View.VISIBLE);
                // For the expanded row's buttons, the listener first targets this row and sets the
                // swipe duration so the removal animates it, and expansion is cleared before
                // dispatch. Complete passes true so its removal waits for the collapse started at
                // the end.
                mTaskList.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {
                    @Override
                    public void onClick(View itemView, View clickedView, int position) {
                        mSwipeTouchListener.setCurrentView(itemView);
                        mSwipeTouchListener.setDuration(ListSwipeTouchListener.SWIPE_DURATION);
                        mAdapter.setExpandedItemId(null);
                        mExpandedItem = null;
                        switch (clickedView.getId()) {
                            case R.id.delete_button:
                                onDeleteButtonClick(position);
                                break;
                            case R.id.complete_button:
                                onCompleteButtonClick(itemView, position, true);
                                break;
                            case R.id.edit_button:
                                onEditButtonClick(itemView);
                                break;
                        }
                        mTaskList.collapse();
                    }
                },
                R.id.complete_button,
                R.id.edit_button,
                R.id.delete_button);

                // Jump to the focused task once, otherwise keep the previous scroll position.
                if ( ! TextUtils.isEmpty( mSelectedTaskId ) ) {
                    // Scrolls to the focused task when it is found. Expansion checks only whether
                    // the expand key is present, and newInstance adds that key whenever a focused
                    // id is given. The id is then cleared, so this happens only once.
                    int pos = mAdapter.getPositionOfTask( mSelectedTaskId );
                    if ( pos != -1 ) {
                        mTaskList.setSelection( pos );
                    }
                    if ( getArguments() != null && getArguments().containsKey( ARGUMENT_EXPAND_CONTROLS ) ) {
                        mAdapter.setExpandedItemId( mSelectedTaskId );
                    }
                    mSelectedTaskId = null;
                } else {
                    // Otherwise restores the scroll recorded at the start, so a refresh does not
                    // move the list.
                    mTaskList.setSelectionFromTop( oldFirstVisiblePosition, oldTopItemOffset );
                }
            }
        } else {
            // Empty result: shows the placeholder, hides the list and empties the current adapter.
            // The visibility of the create button is left as it was.
            mNoTodosLayout.setVisibility(View.VISIBLE);
            mTaskList.setVisibility(View.GONE);
            if (mAdapter != null) {
                mAdapter.clear();
            }
        }

        // Sent on every refresh, including empty ones with counts of 0.
        if (mTodoStatusListener != null) {
            mTodoStatusListener.onNumberOfNewTodosChanged(newTaskCount, latestUpdateTime);
        }


        // The filter header peeks the first time the user's own list is shown, and on every
        // refresh while viewing someone else's profile; a missing profile argument counts as
        // another user. The preference is written inside the posted runnable.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        boolean hasShownFilter = prefs.getBoolean( "HasShownRemindersFilter", false );
        if ( ! hasShownFilter || ! getArguments().getString( ARGUMENT_PROFILE_ID, "" ).equals( mCurrentUserId ) ) {
            mSwipeRevealContainer.post( new Runnable() {
                @Override
                public void run() {
                    // Sets the open height to the header line only, so the peek shows the current
                    // filter and not the group list.
                    mSwipeRevealContainer.setOpenHeight(mGroupFilterText.getHeight());
                    mSwipeRevealContainer.peek();
                    mSwipeRevealContainer.setHeaderOpen( true );
                    prefs.edit().putBoolean("HasShownRemindersFilter", true).commit();
                }
            } );
        }
    }

    /**
     * Toggles a task's completion from a swipe or the complete button. The row is redrawn at once,
     * its removal is animated, and when the animation ends PostTaskService is started with a
     * complete or undone action.
     */
    private void onCompleteButtonClick(final View view,
                                       final int itemPosition,
                                       boolean hasEditPanelOpen ) {
        if (mAdapter != null && (itemPosition >= 0 || mAdapter.getCount() > itemPosition)
                && !mHandlingClick) {

            mHandlingClick = true;

            try {
                int firstCompletedPosition = 0;
                for (; firstCompletedPosition < mAdapter.getCount(); firstCompletedPosition++) {
                    CalendarData task = mAdapter.getItem(firstCompletedPosition);
                    if (!TextUtils.isEmpty(task.completedBy)) {
                        break;
                    }
                }

                // Nothing happens unless the position has an item and the displayed user is
                // loaded.
                final CalendarData item = mAdapter.getItem(itemPosition);
                if (item != null && mDisplayedUser != null ) {
                    // Must be read before the next line overwrites completedBy; a task that was
                    // already completed becomes a reopen.
                    final boolean reopenReminder = !TextUtils.isEmpty(item.completedBy);
                    item.completedBy = mDisplayedUser.getId();

                    // update view
                    mAdapter.populateViewWithData(view, itemPosition);

                    final Runnable onCompleteButtonAnimationComplete;
                    if (reopenReminder) {
                        onCompleteButtonAnimationComplete = new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    Intent taskUndoneIntent = new Intent(getActivity(),
                                            PostTaskService.class);
                                    taskUndoneIntent
                                            .setAction("com.lanrodex.circus.task.undone");
                                    taskUndoneIntent.putExtra("ExtraId",
                                            item.id);
                                    getActivity().startService(taskUndoneIntent);
                                    FlurryAgent.logEvent("Tasks_ReopenReminder");
                                    AnalyticsHelper
                                            .sendEvent(mAnalyticsTracker, "tasks",
                                                    "button_pressed", "reopen_reminder",
                                                    null);
                                }
                            }
                        };
                    } else {
                        onCompleteButtonAnimationComplete = new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    Intent taskCompletedIntent = new Intent(getActivity(),
                                            PostTaskService.class);
                                    taskCompletedIntent
                                            .setAction("com.lanrodex.circus.task.complete");
                                    taskCompletedIntent
                                            .putExtra("ExtraId", item.id);
                                    getActivity().startService(taskCompletedIntent);
                                    FlurryAgent.logEvent("Tasks_CompleteReminder");
                                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks",
                                            "button_pressed", "complete_reminder", null);
                                }
                            }
                        };
                    }

                    // Animates this row out and runs the service call from the removal-complete
                    // callback.
                    final Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            mSwipeTouchListener
                                    .animateRemoveItem(itemPosition,
                                            onCompleteButtonAnimationComplete);
                        }
                    };

                    // With the edit panel open, removal waits for the collapse animation. The
                    // listener clears itself so it fires only once, and it sets the row as the
                    // swipe target again before animating.
                    if (hasEditPanelOpen) {
                        final AbstractSlideExpandableListAdapter adapter =
                                (AbstractSlideExpandableListAdapter)mTaskList.getAdapter();
                        adapter.setAnimationListener(new AnimationListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                adapter.setAnimationListener(null);
                                mSwipeTouchListener.setCurrentView(view);
                                runnable.run();
                            }
                        });
                    }
                    else {
                        runnable.run();
                    }
                }
            }
            finally {
                // Cleared even if the body throws, so later completions are not blocked.
                mHandlingClick = false;
            }
        }
    }

    /**
     * Opens the editor only for incomplete tasks, passing the task id and its assignee. A row
     * whose tag is not a task holder is logged and ignored.
     */
    private void onEditButtonClick(View itemView) {
        BaseToDoListAdapter.ToDoViewHolder<CalendarData> holder = null;
        try {
            holder = (BaseToDoListAdapter.ToDoViewHolder<CalendarData>)itemView.getTag();
        }
        catch (ClassCastException cce) {
            Log.w(TAG, "Unexpected class for reminders view tag:" + itemView.getTag().getClass().getName(), cce);
            return;
        }

        if (holder != null && TextUtils.isEmpty(holder.item.completedBy)) {
            Intent intent = new Intent(getActivity(), CreateTaskActivity.class);
            intent.putExtra("ExtraTaskId", holder.item.id);
            intent.putExtra("ExtraTaskAssignee", holder.item.assignedTo);
            startActivity(intent);
            FlurryAgent.logEvent("Tasks_EditReminder");
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "edit_reminder", null);
        }
    }

    /**
     * Confirms a deletion. Cancel restores the swiped row. Recurring tasks offer "all" and
     * "single", and other tasks offer a plain delete. Each button checks the position again when
     * clicked, animates the row out, and then calls deleteTask.
     */
    private void onDeleteButtonClick( final int itemPosition ) {
        // Shared by all the dialog buttons; it always gets IsRecurring, and the button that is
        // tapped adds its own key before logging.
        final Map<String,String> flurryDeleteParameters = new HashMap<String,String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.task_confirm_delete_title))
                .setNegativeButton(getString(R.string.task_confirm_delete_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Restore the swiped reminder row
                        mSwipeTouchListener.resetItem( itemPosition );
                        flurryDeleteParameters.put("CancelDelete", "true");
                        FlurryAgent.logEvent("Tasks_DeleteReminder", flurryDeleteParameters);
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "cancel_delete_reminder", null);
                    }
                });

        // A task is recurring when it has recurrence data; the flag is reset to false so that only
        // the "all" button can turn it on.
        boolean isRecurring = false;
        if ( mAdapter != null && itemPosition >= 0 && mAdapter.getCount() > itemPosition ) {
            CalendarData dataPoint = mAdapter.getItem( itemPosition );
            if ( ! TextUtils.isEmpty( dataPoint.recurrenceData ) ) {
                isRecurring = true;
                mDeleteRecurrence = false;
            }
        }

        flurryDeleteParameters.put("IsRecurring", String.valueOf(isRecurring));

        if (isRecurring) {
            builder.setMessage(R.string.task_recurrance_delete_question);

            builder.setPositiveButton(getString(R.string.task_recurrance_delete_question_all),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (mAdapter != null && mAdapter.getCount() > itemPosition) {
                                final CalendarData item = mAdapter.getItem(itemPosition);
                                // Set before the animation starts, so the deleteTask call that
                                // follows sends the correlation id and deletes every occurrence.
                                mDeleteRecurrence = true;

                                mSwipeTouchListener.animateRemoveItem(itemPosition, new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteTask(item);
                                    }
                                });
                                flurryDeleteParameters.put("DeleteAll", "true");
                                FlurryAgent.logEvent("Tasks_DeleteReminder", flurryDeleteParameters);
                                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "delete_reminder_all_recurring", null);
                            }
                        }
                    });

            builder.setNeutralButton(getString(R.string.task_recurrance_delete_question_single),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (mAdapter != null && mAdapter.getCount() > itemPosition) {
                                final CalendarData item = mAdapter.getItem(itemPosition);

                                mSwipeTouchListener.animateRemoveItem(itemPosition, new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteTask(item);
                                    }
                                });
                                flurryDeleteParameters.put("DeleteSingle", "true");
                                FlurryAgent.logEvent("Tasks_DeleteReminder", flurryDeleteParameters);
                                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "delete_reminder_all_recurring", null);
                            }
                        }
                    });
        } else {
            builder.setMessage(getString(R.string.task_confirm_delete_message));

            builder.setPositiveButton(getString(R.string.task_confirm_delete_positive),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (mAdapter != null && mAdapter.getCount() > itemPosition) {
                                final CalendarData item = mAdapter.getItem(itemPosition);

                                mSwipeTouchListener.animateRemoveItem(itemPosition, new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteTask(item);
                                    }
                                });
                                flurryDeleteParameters.put("Delete", "true");
                                FlurryAgent.logEvent("Tasks_DeleteReminder", flurryDeleteParameters);
                                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "delete_reminder_all_recurring", null);
                            }
                        }
                    });
        }

        builder.show();
    }

    /**
     * Sends the correlation id when mDeleteRecurrence is set and the task id otherwise, then
     * resets the flag so the next deletion defaults to a single task. Nothing is sent once the
     * fragment is detached.
     */
    private void deleteTask(CalendarData task) {
        Context context = getActivity();
        if (context != null) {
            Intent taskDeletedIntent = new Intent(context, PostTaskService.class);
            taskDeletedIntent.setAction("com.lanrodex.circus.task.delete");
            if (mDeleteRecurrence) {
                taskDeletedIntent.putExtra("ExtraCorrelationId", task.correlationId);
                mDeleteRecurrence = false;
            }
            else {
                taskDeletedIntent.putExtra("ExtraId", task.id);
            }
            context.startService(taskDeletedIntent);
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "profile", "button_pressed", "delete_todo", null);
        }
    }

    @Override
    public void onActivityResult( int requestCode, int result, Intent data ) {
        super.onActivityResult(requestCode, result, data);
        // Clears the inline text only after a task was actually created from this request;
        // canceling keeps what the user typed.
        if ( requestCode == REQUEST_CODE_CREATE_TODO && result == CreateTaskActivity.RESULT_CODE_TASK_CREATED ) {
            mAssignTodoEditText.setText(null);
        }
    }

    /**
     * Implemented by a host activity to receive the new-task count and the latest update time of
     * those tasks after each refresh.
     */
    public interface TodoStatusListener {
        public void onNumberOfNewTodosChanged(int newTodoCount, long latestUpdateTime);
    }

    /**
     * Header row mixed into the task list. It is built with a null cursor and carries its section
     * type and item count, which updateResultsFromCursor compares to detect changes.
     */
    public static class CalendarDataHeader extends CalendarData {

        protected ProfileTodoGroupTypes groupType;
        protected int count;

        public CalendarDataHeader(ProfileTodoGroupTypes type, int count) {
            super(null);
            this.groupType = type;
            this.count = count;
        }
    }
}
