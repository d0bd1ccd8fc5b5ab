/*
 * Screen for creating a new task or editing an existing one. onCreate first sends a logged-out
 * user to login with an intent that returns here. It then reads the launch extras to decide edit
 * mode, contextual mode, group and preselected assignees. From these it builds a details fragment
 * and an assignee fragment and shows one of them in a single container. The base class drives the
 * assignee flow through the overridden hooks, which hand it these fragments, the container id and
 * fresh transactions. The recurrence screen replaces the details fragment, and back from it
 * restores the details fragment and copies the chosen schedule into it.
 */
package com.brarano.cabin.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.TaskRecurrenceData;
import com.brarano.cabin.R;
import com.brarano.cabin.base.AssignableContentActivity;
import com.brarano.cabin.login.StartActivity;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.views.DarkSimpleActionBar;

import java.util.ArrayList;
import java.util.HashSet;

public class CreateTaskActivity extends AssignableContentActivity {

    private static final String TAG = CreateTaskActivity.class.getSimpleName();

    public static final int RESULT_CODE_TASK_CREATED = 577342;

    public static final String EXTRA_NEW_TASK_TEXT = "ExtraTaskText";

    /**
     * Read with a default of true and passed straight to the details fragment.
     */
    public static final String EXTRA_ALLOW_SET_GROUP = "ExtraAllowSetGroup";

    /**
     * Only the key's presence is checked; it makes the task contextual, which affects the title
     * and back behavior.
     */
    public static final String EXTRA_HIDE_ASSIGNEES_BAR = "ExtraHideAssigneesBar";

    /**
     * Used for the title only in contextual mode, and only when the
     * single-preselected-current-user case does not apply.
     */
    public static final String EXTRA_TASK_ASSIGNEE = "ExtraTaskAssignee";

    /**
     * Presence of this key switches to edit mode: mTaskId is set, the title changes and the task
     * counts as contextual.
     */
    public static final String EXTRA_TASK_ID = "ExtraTaskId";

    /**
     * Only presence is checked; with it, finish(String) also opens the profile to-do screen for
     * the given user.
     */
    public static final String EXTRA_SHOW_REMINDERS_AFTER_COMPLETION = "ExtraShowRemindersAfterCompletion";

    /**
     * Null when creating and non-null when editing; isEditingContent and the choice of first
     * fragment depend on it.
     */
    protected String mTaskId;

    protected AssignReminderFragment mAssignReminder;

    protected CreateReminderDetailsFragment mReminderDetails;

    /**
     * Null until showSpecifyRecurrenceScheduleFragment runs; each call there replaces it with a
     * new instance that onBackPressed reads.
     */
    protected SpecifyRecurrenceScheduleFragment mSpecifyRecurrenceDetails;

    protected DarkSimpleActionBar mActionBar;

    /**
     * True when editing or when the assignee bar is hidden; contextual tasks get an assignee-based
     * title and leave the activity on back from the details screen.
     */
    protected boolean mIsContextualTask;

    /**
     * Taken from the ExtraGroupId extra and null without extras; every AssignReminderFragment
     * built here receives it.
     */
    protected String mGroupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for quick logged in check
        if (!CurrentUserHelper.hasLoggedIn(this)) {
            Log.d(TAG, "Failed quick login check, kicking back to login page but returning to create reminder after");
            // The login intent carries a bare intent for this activity without the current extras,
            // so login can come back here.
            Intent startLoginActivity = StartActivity.getLoginIntent(this);
            Intent postLoginIntent = new Intent(this, CreateTaskActivity.class);
            startLoginActivity.putExtra("ExtraPostLoginIntent", postLoginIntent);
            startActivity(startLoginActivity);
            // Returning here stops onCreate before setContentView, so no fragments are built for a
            // logged-out user.
            finish();
            return;
        }


        setContentView(R.layout.activity_create_task);
        mActionBar = useDarkSimpleActionBar(getString(R.string.title_activity_add_task))
                .setBackAsLeftButton(this);

        Bundle extras = getIntent().getExtras(); // for when creating a task

        // Editing
        mTaskId = null;

        if (extras != null) {
            if (extras.containsKey(EXTRA_TASK_ID)) {
                // Currently editing an existing item
                mTaskId = extras.getString(EXTRA_TASK_ID);
                mActionBar.setTitle(getString(R.string.title_activity_edit_task));
                mSettingInitialAssigners = false;
            }

            // If a group of people are pre-selected
            if (extras.containsKey("PreselectedAssignees")) {
                // A preselection clears the inherited mSettingInitialAssigners flag; with exactly
                // one preselected user and no task id, the title names that user if it is found
                // locally.
                mSettingInitialAssigners = false;
                // Set the notification title here if we have one preselected assignee
                if (!extras.containsKey(EXTRA_TASK_ID)
                        && mPreselectedAssignees != null
                        && mPreselectedAssignees.size() == 1) {
                    // Retrieve the user locally
                    CircusUser targetUser = CircusService.INSTANCE.getUserFromId(this, mPreselectedAssignees.get(0));
                    if (targetUser != null) getActionBar().setTitle(getString(R.string.title_activity_add_task_for, targetUser.getNickname()));
                }
            }
            // Example: an intent with only EXTRA_HIDE_ASSIGNEES_BAR gives true; one with only
            // ExtraGroupId gives false.
            mIsContextualTask = extras.containsKey(EXTRA_TASK_ID) || extras.containsKey(EXTRA_HIDE_ASSIGNEES_BAR);

            mGroupId = extras.getString("ExtraGroupId");

        } else {
            mIsContextualTask = false;
        }

        String currentUserId = CurrentUserHelper.getCurrentUserId(this);

        // If adding a task for a specific member, update the title
        if (mIsContextualTask) {

            // If needed, obtain the current assignee from the bundle
            String assigneeId = null;
            // Prefer the single preselected assignee only when it is the current user, else fall
            // back to EXTRA_TASK_ASSIGNEE. Example: preselected [current user] shows the current
            // user's nickname; preselected [someone else] uses the extra, or keeps the title if
            // the extra is absent.
            if (mPreselectedAssignees != null
                    && mPreselectedAssignees.size() == 1
                    && !TextUtils.isEmpty(currentUserId)
                    && currentUserId.equals(mPreselectedAssignees.get(0))) {
                assigneeId = mPreselectedAssignees.get(0);
            } else if (extras != null && extras.containsKey(EXTRA_TASK_ASSIGNEE)) {
                assigneeId = extras.getString(EXTRA_TASK_ASSIGNEE);
            }

            if (!TextUtils.isEmpty(assigneeId)) {
                CircusUser assignee = CircusService.INSTANCE.getUserFromId(this, assigneeId);
                if ( assignee != null ) {
                    mActionBar.setTitle(assignee.getNickname());
                }
            }

        }

        // Title of the reminder to create
        mReminderDetails = CreateReminderDetailsFragment.newInstance(
                mTaskId,
                extras != null && extras.containsKey(EXTRA_NEW_TASK_TEXT) ? extras.getString(EXTRA_NEW_TASK_TEXT) : null,
                mIsContextualTask,
                getIntent().getBooleanExtra(EXTRA_ALLOW_SET_GROUP, true));
        // Built for every launch, even when the details fragment is shown first, so the assignee
        // hooks always have an instance.
        mAssignReminder = AssignReminderFragment.newInstance(
                mGroupId,
                mPreselectedAssignees
        );

        // Only if contextual, skip select assignees
        Fragment fragmentToDisplay;
        // New tasks in a group of two or more users start on the assignee picker; edits, or
        // smaller groups, start on details. Example: no task id with mUsersInGroup 3 picks the
        // picker, with 1 picks details.
        if (TextUtils.isEmpty(mTaskId) && mUsersInGroup >= 2) {
            fragmentToDisplay = mAssignReminder;

            // Otherwise, jump right in
        } else {
            fragmentToDisplay = mReminderDetails;
        }

        // Add any initial assignees
        if (extras != null && extras.containsKey("PreselectedAssignees")) {
            // A preselection overrides the choice above: the details fragment receives the list as
            // a set, so duplicates collapse, and it is shown first.
            HashSet<String> selectedAssignees = new HashSet<String>();
            selectedAssignees.addAll(mPreselectedAssignees);
            mReminderDetails.setAssignees(selectedAssignees);
            fragmentToDisplay = mReminderDetails;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.create_reminder_container, fragmentToDisplay)
                .commit();

    }

    @Override
    public void onBackPressed() {

        // Whatever fragment currently occupies the container decides which back behavior applies.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(getFragmentContainer());
        // From the recurrence screen, the details fragment is swapped back in and receives the
        // schedule the user chose.
        if (currentFragment instanceof SpecifyRecurrenceScheduleFragment) {
            // First close the recurrence schedule view
            getReplaceTransaction()
                    .replace(getFragmentContainer(),
                            getDetailsFragment()).commit();

            // Make the changes
            mReminderDetails.updateRecurringSchedule(mSpecifyRecurrenceDetails);

        } else if (mIsContextualTask && currentFragment instanceof CreateReminderDetailsFragment) {

            // If contextual, un-pleasant back exit behavior
            finish();

        }

        // Send an event back button was pressed
        AnalyticsHelper.sendEvent(
                mAnalyticsTracker,
                "tasks",
                "button_pressed",
                "back_button", null);

        // Runs in every branch, after the analytics event.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSuccess;
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed so it gets the same recurrence handling and
            // analytics as the system back.
            case android.R.id.home:
                onBackPressed();
                isSuccess = true;
                break;
            default:
                isSuccess = super.onOptionsItemSelected(item);
                break;
        }

        return isSuccess;
    }

    @Override
    protected void updateDetailsFragment(HashSet<String> assignees) {
        // A set holding only the DefaultAssigneeLiteral placeholder is replaced with a new set
        // holding the current user's id; any other set, null included, passes through unchanged.
        if (assignees != null
                && assignees.size() == 1
                && "DefaultAssigneeLiteral".equals(assignees.iterator().next())) {
            assignees = new HashSet<String>();
            assignees.add(CircusService.INSTANCE.getCurrentUser(this).getId());

        }
        mReminderDetails.setAssignees(assignees);
    }

    @Override
    protected void updateAssigneeFragment(ArrayList<String> assignees) {
        // Builds a new fragment instead of changing the old one; it is not attached here and is
        // reached through getAssigneeFragment.
        mAssignReminder = AssignReminderFragment.newInstance(mGroupId, assignees);
    }

    @Override
    protected FragmentTransaction getReplaceTransaction() {
        // Each call starts a fresh transaction that the caller must commit.
        return getSupportFragmentManager().beginTransaction();
    }

    @Override
    protected boolean isEditingContent() {
        return mTaskId != null;
    }

    @Override
    protected Fragment getAssigneeFragment() {
        return mAssignReminder;
    }

    @Override
    protected Fragment getDetailsFragment() {
        return mReminderDetails;
    }

    @Override
    protected int getFragmentContainer() {
        return R.id.create_reminder_container;
    }

    @Override
    protected void initSettingInitialAssignersState() {
        // Initial assigner selection applies only to groups of more than one user: 2 users gives
        // true, 1 gives false.
        mSettingInitialAssigners = mUsersInGroup > 1;
    }

    public SpecifyRecurrenceScheduleFragment getSpecifyRecurrenceScheduleFragment() {
        return mSpecifyRecurrenceDetails;    }

    /**
     * Creates a new fragment from the given schedule values and swaps it into the container; the
     * field keeps it so onBackPressed can read the result.
     */
    public void showSpecifyRecurrenceScheduleFragment(TaskRecurrenceData.RecurrenceSchedule schedule, int times, long startDate, long endDate) {
        mSpecifyRecurrenceDetails = SpecifyRecurrenceScheduleFragment.newInstance(schedule, times, startDate, endDate);
        getReplaceTransaction().replace(getFragmentContainer(), mSpecifyRecurrenceDetails).commit();
    }

    /**
     * Opens the profile to-do screen only when EXTRA_SHOW_REMINDERS_AFTER_COMPLETION was in the
     * launch intent and a user id is given; the activity finishes either way.
     */
    public void finish(String userWhoseRemindersToShow) {

        // If the task is accessed from the profile, then, once the task is completed, the user
        // should go back to the profile...
        if (getIntent() != null
                && getIntent().hasExtra(EXTRA_SHOW_REMINDERS_AFTER_COMPLETION)
                && !TextUtils.isEmpty(userWhoseRemindersToShow)) {
            Intent yourProfileIntent = new Intent(this, ProfileToDoActivity.class);
            yourProfileIntent.putExtra("ExtraProfileId", userWhoseRemindersToShow);
            startActivity(yourProfileIntent);
        }

        finish();
    }

    public String getGroupId() {
        return mGroupId;
    }
}
