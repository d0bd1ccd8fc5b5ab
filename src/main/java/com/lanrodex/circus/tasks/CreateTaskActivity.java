/*
 * Hosts the create and edit flows for a task in one fragment container, swapping between an
 * assignee picker, a details form and a recurrence schedule screen. onCreate reads an intent extra
 * to decide whether a task is being edited, builds the picker and details fragments, and shows one
 * of them. The base activity then drives later swaps through the getter and update hooks
 * overridden here. The recurrence screen is created on demand by
 * showSpecifyRecurrenceScheduleFragment. When the user backs out of it, the details fragment is
 * put back and receives the recurrence fragment through updateRecurringSchedule.
 */
package com.lanrodex.circus.tasks;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.actionbarsherlock.view.MenuItem;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.base.AssignableContentActivity;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.Task;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Activity that allows a user to assign a task to members of their group.
 */
public class CreateTaskActivity extends AssignableContentActivity {

    /**
     * Intent extra key holding the id of an existing task; when it is present the activity
     * switches into edit mode and retitles itself.
     */
    public static final String EXTRA_TASK_ID = "ExtraTaskId";
    public static final int RESULT_CODE_TASK_CREATED = 577342;


    // TAG for this class
    private static final String TAG = CreateTaskActivity.class.getSimpleName();

    // Child fragments
    protected AssignReminderFragment mAssignReminder;
    /**
     * Built once in onCreate with the task id; updateDetailsFragment feeds it the assignees chosen
     * in the picker.
     */
    protected CreateReminderDetailsFragment mReminderDetails;
    /**
     * Stays null until showSpecifyRecurrenceScheduleFragment runs, and is replaced with a new
     * instance on each such call.
     */
    protected SpecifyRecurrenceScheduleFragment mSpecifyRecurrenceDetails;
    
    /**
     * Null for a new task; edit mode is tested against null in isEditingContent, while onCreate
     * also treats an empty string as a new task.
     */
    protected String mTaskId;


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_task);

        // a task id in the extras means an existing task is being edited
        Bundle extras = getIntent().getExtras();
        // Reset explicitly so a task with no extras is always treated as new.
        mTaskId = null;
        if ((extras != null) && (extras.containsKey(EXTRA_TASK_ID))) {
            mTaskId = extras.getString(EXTRA_TASK_ID);

            // Editing clears the base class's initial-assigners flag and starts from the details
            // form instead of the picker.
            mSettingInitialAssigners = false;
            setTitle(R.string.title_activity_edit_task);
        }

        useCustomActionBar();

        // Both fragments are built up front so either can be swapped in later; for a new task the
        // details fragment gets a null id.
        mReminderDetails = CreateReminderDetailsFragment.newInstance(mTaskId);
        mAssignReminder = AssignReminderFragment.newInstance(mPreselectedAssignees);

        Fragment fragmentToDisplay;
        // The picker comes first only for a new task in a group of two or more members; for
        // example, a new task with mUsersInGroup of 1, or any edit, opens straight on the details
        // form.
        if (TextUtils.isEmpty(mTaskId) && (mUsersInGroup >= 2)) {
            fragmentToDisplay = mAssignReminder;
        } else {
            fragmentToDisplay = mReminderDetails;
        }

        // Preselected assignees skip the assignee screen and go straight to the details
        if ((extras != null) && (extras.containsKey("PreselectedAssignees"))) {
            // Copied into a HashSet, the type setAssignees takes; this overrides the choice above
            // even for a new task in a large group.
            HashSet<String> selectedAssignees = new HashSet<String>();
            selectedAssignees.addAll(mPreselectedAssignees);
            mReminderDetails.setAssignees(selectedAssignees);
            fragmentToDisplay = mReminderDetails;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace rather than add, so whatever already fills the container is swapped out instead
        // of stacked.
        ft.replace(R.id.create_reminder_container, fragmentToDisplay);
        ft.commit();
    }

    /* 
     * All the procedures that happen prior to the parent implementation
     * @see android.app.Activity#onBackPressed()
     */
    @Override 
    public void onBackPressed() {
        // Only the recurrence screen needs extra work before the default back handling runs.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(getFragmentContainer());
        if (currentFragment instanceof SpecifyRecurrenceScheduleFragment) {
            FragmentTransaction ft = getReplaceTransaction();
            ft.replace(getFragmentContainer(), getDetailsFragment());
            ft.commit();

            // Hands the recurrence fragment to the details form after the details form is
            // restored, so the form can read the schedule chosen there.
            mReminderDetails.updateRecurringSchedule(mSpecifyRecurrenceDetails);
        }

        // An analytics event is logged on every back press, before the default handling.
        EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "back_button", null);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            // The action bar's home button goes through onBackPressed, so it gets the same
            // recurrence hand-off and analytics event as the back key.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanrodex.circus.base.AssignableContentActivity#updateDetailsFragment(java.util.HashSet)
     */
    @Override
    protected void updateDetailsFragment(HashSet<String> newAssignees) {
        // A lone default-assignee placeholder is replaced by the current user
        if ((newAssignees != null) && (newAssignees.size() == 1) && 
                ("DefaultAssigneeLiteral").equals(newAssignees.iterator().next())) {
            // A new set is built and the caller's set is left untouched; for example,
            // {DefaultAssigneeLiteral} becomes {current user's id}.
            newAssignees = new HashSet<String>();
            newAssignees.add(CircusService.INSTANCE.getCurrentUser(this).getId());
        }

        mReminderDetails.setAssignees(newAssignees);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanrodex.circus.base.AssignableContentActivity#updateAssigneeFragment(java.util.ArrayList)
     */
    @Override
    protected void updateAssigneeFragment(ArrayList<String> assignees) {
        // Only the field is replaced; nothing is committed to the container here.
        mAssignReminder = AssignReminderFragment.newInstance(assignees);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanrodex.circus.base.AssignableContentActivity#getReplaceTransaction()
     */
    @Override
    protected FragmentTransaction getReplaceTransaction() {
        // Returns a new, uncommitted transaction on each call; callers add their replace and
        // commit it themselves.
        return getSupportFragmentManager().beginTransaction();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanrodex.circus.base.AssignableContentActivity#isEditingContent()
     */
    @Override
    protected boolean isEditingContent() {
        return (mTaskId != null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanrodex.circus.base.AssignableContentActivity#getAssigneeFragment()
     */
    @Override
    protected Fragment getAssigneeFragment() {
        return mAssignReminder;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanrodex.circus.base.AssignableContentActivity#getDetailsFragment()
     */
    @Override
    protected Fragment getDetailsFragment() {
        return mReminderDetails;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanrodex.circus.base.AssignableContentActivity#getFragmentContainer()
     */
    @Override
    protected int getFragmentContainer() {
        return R.id.create_reminder_container;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanrodex.circus.base.AssignableContentActivity#initSettingInitialAssignersState()
     */
    @Override
    protected void initSettingInitialAssignersState() {
        // The picker stage applies only when the group has more than one member, the same
        // threshold as the >= 2 test in onCreate.
        mSettingInitialAssigners = (mUsersInGroup > 1);
    }

    /**
     * Gets the Specify Recurrence Schedule fragment last shown by this activity.
     * @return the recurrence schedule fragment, or null if none was shown
     */
    public SpecifyRecurrenceScheduleFragment getSpecifyRecurrenceScheduleFragment() {
        return mSpecifyRecurrenceDetails;
    }

    /**
     * This method displays the specify recurrence schedule 
     * fragment from the create reminder details.
     */
    public void showSpecifyRecurrenceScheduleFragment(Task.RecurrenceSchedule schedule, int times, 
            long startDate, long endDate) {
        // Kept in the field so onBackPressed and getSpecifyRecurrenceScheduleFragment can reach
        // the instance that is now showing.
        mSpecifyRecurrenceDetails = SpecifyRecurrenceScheduleFragment.newInstance(schedule, times, startDate, endDate);
        FragmentTransaction ft = getReplaceTransaction();
        ft.replace(getFragmentContainer(), mSpecifyRecurrenceDetails).commit();
    }
}
