/*
 * Edits a single task before it is posted: its text (typed or dictated), group, assignees, due
 * date, 15-minute reminder, recurrence and location. For an existing task the fields are filled
 * from a content-provider cursor, and for a new one from the fragment arguments. Either way the
 * values live in the m-fields, are copied into a Bundle by storeInBundle on pause or save, and are
 * reapplied by loadCurrentState. Group and user data come through GroupStore callbacks, so the
 * task cursor and the group data can arrive in either order; mSelectedGroupId carries a pending
 * group between them. Done checks the text, may ask whether a recurring edit applies to one or all
 * instances, then packs every set field into an Intent for PostTaskService and finishes the host
 * activity.
 */
package com.brarano.cabin.tasks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brarano.api.BaseRoutes;
import com.brarano.api.model.LocationInfo;
import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.TaskRecurrenceData;
import com.brarano.api.v1.model.impl.TaskRecurrenceDataImpl;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinGroupUser;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.base.AssignableContentActivity;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.comments.decorator.DecoratorUtils;
import com.brarano.cabin.groups.GroupStore;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.profile.ProfileImageLoadingListener;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.users.PriorityUserSorter;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.CircusAnimationUtils;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.DateUtils;
import com.brarano.utils.DeviceUtils;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Fragment that posts the task and finishes only when its host is a CreateTaskActivity, and opens
 * the assignee editor only when the host is an AssignableContentActivity. mHasChange records
 * whether anything differs from the loaded task, and Done posts only when it or
 * mUpdateRecurrenceSchedule is set. Unset values use sentinels: 0 for mDate, mReminderPopup and
 * mRecurrenceEndDate, -1 for mRecurrenceTimes, and null for mRecurrenceSchedule and the
 * coordinates.
 */
@SuppressLint("SimpleDateFormat")
public class CreateReminderDetailsFragment extends CabinFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Shown on the group selector while the dropdown is open; the popup's dismiss listener puts
     * DOWN_ARROW back.
     */
    protected static final String UP_ARROW = "▲";

    protected static final String DOWN_ARROW = "▼";

    /**
     * Argument keys read in onCreate and onCreateView; an absent task id means a new task is being
     * created.
     */
    protected final static String BUNDLE_INITIAL_TEXT = "TaskInitialText";

    protected final static String BUNDLE_HIDE_ASSIGNEE_PANEL = "HideAssigneePanel";

    protected final static String BUNDLE_TASK_ID = "TaskId";

    private final static String BUNDLE_ALLOW_SET_GROUP = "BundleAllowSetGroup";

    /**
     * Key under which the selected CabinGroup is saved as a parcelable, not as a plain id string.
     */
    public static final String GROUP_ID = "GroupId";

    private static final String ASSIGNEE = "Assignees";

    protected static final String ORIGINAL_TASK_TEXT = "OriginalTaskText";

    protected static final String HAS_TODO_CHANGED = "HasTodoChanged";

    private static final String DATE = "Date";

    private static final String REMINDER_POPUP = "ReminderPoup";

    private static final String TASK_TEXT = "TaskText";

    protected static final String TASK_AUTHOR = "Author";

    private static final String PARENT_LIST_ID = "ParentListId";

    private static final String CORRELATION_ID = "CorrelationId";

    private static final String PHOTO_URI = "PhotoUri";

    private static final String PHOTO_ID = "PhotoId";

    private static final String RESET_LOCATION = "ResetLocation";

    private static final String TAG = CreateReminderDetailsFragment.class.getSimpleName();

    /**
     * Combined with AM_PM in formatDate; these static instances are shared by every instance of
     * the fragment.
     */
    protected static final SimpleDateFormat PRETTY_DATE = new SimpleDateFormat("EEEE, M/d/yyyy, h:mm");

    protected static final SimpleDateFormat AM_PM = new SimpleDateFormat("a");

    /**
     * Milliseconds for sliding the clear buttons in and out: 300 scaled by the debug multiplier
     * from Constants.
     */
    protected static final int BUTTON_CLEAR_ANIMATION_DURATION = 300 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;

    /**
     * Request codes that tell the speech recognizer result apart from the ChooseLocationActivity
     * result in onActivityResult.
     */
    protected static final int REQUEST_CODE_DICTATION = 1000;

    protected static final int REQUEST_CODE_LOCATION = 2000;

    /**
     * Location keys; storeInBundle writes LATITUDE and LONGITUDE only when the coordinate is
     * non-null.
     */
    public static final String LATITUDE = "Latitude";

    public static final String LONGITUDE = "Longitude";

    public static final String LOCATION_NAME = "LocationName";

    /**
     * RECURRENCE_SCHEDULE holds the enum's toString, which loadCurrentState parses back with
     * TaskRecurrenceDataImpl.parseSchedule.
     */
    protected static final String RECURRENCE_SCHEDULE = "RecurrenceSchedule";

    protected static final String RECURRENCE_TIMES = "RecurrenceNumberOfTimes";

    protected static final String RECURRENCE_END_DATE = "RecurrenceEndDate";

    protected static final String RECURRENCE_BASED_ON_TIMES = "RecurrenceBasedOnTimes";

    protected static final String RECURRENCE_SCHEDULE_UPDATED = "RecurrenceScheduleUpdated";

    protected static final String RECURRENCE_CHANGE_SCOPE = "RecurrenceChangeScope";

    protected static final String RECURRENCE_INSTANCE_NUMBER = "RecurrenceInstanceNumber";

    /**
     * Id of the single-task cursor loader, started in onCreateView only when editing with no saved
     * state.
     */
    private static final int LOADER_TASK = 1;

    protected EditText mTaskText;

    protected TextView mAssigneeText;

    protected TextView mNonSelectableGroup;

    protected View mSelectGroupHolder;

    protected TextView mSelectedGroup;

    protected TextView mSelectedGroupButton;

    protected View mEditAssignees;

    protected View mClearRecurringButton;

    protected View mClearDateButton;

    protected View mClearReminderButton;

    protected View mClearLocationButton;

    protected Button mAddDateButton;

    protected Button mSetReminderButton;

    protected Button mSetRecurringButton;

    protected Button mSetLocationButton;

    protected View mReminderAssignedToWithHeads;

    protected ViewGroup mReminderAssignedToWithHeadsList;

    /**
     * Non-empty only when editing a stored task; it turns Done into Save, adds id extras to the
     * post and enables the one-or-all question.
     */
    protected String mTaskId;

    /**
     * Due date in epoch milliseconds; 0 means no date, and setting a reminder or recurrence is
     * refused while it is 0.
     */
    protected long mDate = 0;

    /**
     * Reminder offset in ms; the set button only writes 15 * 1000 * 60 = 900000, and any non-zero
     * value, even a loaded one, is shown with the 15-minute label.
     */
    protected long mReminderPopup = 0;

    /**
     * Starts true for a new task and false for an edit (see onCreate), then is set by each user
     * change.
     */
    protected boolean mHasChange;

    protected View mButtonHolder;

    protected String mCorrelationId;

    protected String mAuthorId;

    protected String mOriginalTaskText;

    protected String mParentListId;

    protected CabinGroup mGroup;

    /**
     * Selected assignee user ids; as a HashSet it has no order and duplicate ids collapse into
     * one.
     */
    protected HashSet<String> mAssignees = new HashSet<String>();

    protected ImageLoader mImageLoader = ImageLoader.getInstance();

    protected Uri mPhotoUri;

    protected String mPhotoId;

    /**
     * Null after the user clears the location, otherwise BaseRoutes.NO_LOCATION_VALUE until a
     * location is loaded, restored or chosen.
     */
    protected Double mLatitude;

    protected Double mLongitude;

    /**
     * Default text of the location button, used as a marker: while the button shows it, no
     * location is posted or saved.
     */
    protected String mLocationLabel;

    /**
     * Taken from the "ExtraExitFirst" result of ChooseLocationActivity and forwarded as
     * "ExtraResetLocation".
     */
    protected boolean mResetLocation;

    protected TaskRecurrenceData.RecurrenceSchedule mRecurrenceSchedule;

    protected long mRecurrenceEndDate = 0;

    /**
     * -1 means no count was given; on its own a count must be above 1 for onDoneClick to treat the
     * task as recurring.
     */
    protected int mRecurrenceTimes = -1;

    /**
     * True when the loaded recurrence was count based; sent as "ExtraSkipRecurrenceInstances" when
     * the schedule is recreated.
     */
    protected boolean mOriginalScheduleBasedOnNumberOfTimes;

    /**
     * Set when the date or recurrence settings really changed here; it forces a post even while
     * mHasChange is false and skips the one-or-all question.
     */
    protected boolean mUpdateRecurrenceSchedule = false;

    /**
     * Set by checkChangeScope's dialog; in onDoneClick only All changes what is sent.
     */
    protected ChangeScope mRecurrenceChangeScope;

    /**
     * Position of this task in its recurrence series as read from the cursor, or -1 when restored
     * without one; a value above 0 with no schedule makes the post remove the recurrence.
     */
    protected int mRecurrenceInstanceNumber;

    /**
     * Group id from the host CreateTaskActivity, preferred as the initial group on the first group
     * callback.
     */
    protected String mEnclosingGroupId;

    /**
     * Snapshot taken in onPause and reapplied once in onResume; callbacks that run while paused
     * (assignees, location, recurrence) also write into it so that reload does not revert them.
     */
    protected Bundle mCurrentState;

    protected GroupStore mGroupStore;

    /**
     * Null until the first GroupStore callback fills it.
     */
    protected Hashtable<String, CabinGroup> mGroups;

    protected Hashtable<String, CabinUser> mUsers;

    protected GroupSpinnerAdapter mSpinnerAdapter;

    protected ListPopupWindow mSelectGroupPopup;

    /**
     * Group id read from the task cursor that waits for group data; it is cleared once applied.
     */
    protected String mSelectedGroupId;

    /**
     * Wall-clock time the group popup last closed, checked by the reopen blackout in
     * showGroupsList.
     */
    protected long mSelectGroupDismissTime;

    protected View.OnClickListener mReminderAssignHeadClickListener;

    protected String mCurrentUserId;

    /**
     * Milliseconds after a dismiss during which showGroupsList ignores taps.
     */
    protected static final int GROUP_DROPDOWN_BLACKOUT = 300;

    /**
     * Milliseconds the dropdown stays open after a pick before it is dismissed.
     */
    protected static final int GROUP_DROPDOWN_DISMISS_DELAY = 500;

    /**
     * Answer to the one-or-all question; saved by name and rebuilt with valueOf.
     */
    protected enum ChangeScope {
        Unknown, OnlyThis, All
    }

    /**
     * Same as the four-argument form with group changes allowed.
     */
    public static CreateReminderDetailsFragment newInstance(String taskId, String initialText, boolean hideAssigneePanel) {
        return newInstance(taskId, initialText, hideAssigneePanel, true);
    }

    /**
     * An empty task id or initial text is left out of the arguments, so the later containsKey
     * checks treat it as absent.
     */
    public static CreateReminderDetailsFragment newInstance(String taskId, String initialText, boolean hideAssigneePanel,
                                                            boolean allowSetGroup) {
        CreateReminderDetailsFragment fragment = new CreateReminderDetailsFragment();
        Bundle arguments = new Bundle();
        if (!TextUtils.isEmpty(taskId)) {
            arguments.putString(BUNDLE_TASK_ID, taskId);
        }
        if (!TextUtils.isEmpty(initialText)) {
            arguments.putString(BUNDLE_INITIAL_TEXT, initialText);
        }
        arguments.putBoolean(BUNDLE_HIDE_ASSIGNEE_PANEL, hideAssigneePanel);
        arguments.putBoolean(BUNDLE_ALLOW_SET_GROUP, allowSetGroup);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds the view and wires every control. State is then restored from savedInstanceState,
     * else from mCurrentState, else the task loader starts when a task id is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_reminder_details, null);

        mEditAssignees = view.findViewById(R.id.edit_assignees);
        mEditAssignees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the host takes over assignee editing, and the
                // current set is passed so the editor starts from it.
                if (getActivity() instanceof  AssignableContentActivity) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mTaskText.getWindowToken(), 0);
                    ((AssignableContentActivity) getActivity()).editAssignees(mAssignees);

                    FlurryAgent.logEvent("Tasks_EditAssignees");
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "edit_assignees", null);
                }
            }
        });
        mAssigneeText = (TextView) view.findViewById(R.id.assignee_text);
        View dictate = view.findViewById(R.id.dictate);
        dictate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The Done/Cancel holder is hidden while the recognizer runs; onResume shows it
                // again, and the catch shows it at once when no recognizer is installed.
                mButtonHolder.setVisibility(View.GONE);
                Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.task_description_dictation_hint));
                // Only one result is requested, and onActivityResult reads just the first entry.
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                try {
                    startActivityForResult(recognizerIntent, REQUEST_CODE_DICTATION);
                }
                catch (ActivityNotFoundException e) {
                    Log.w(TAG, "Could not find dictatation activity.");
                    mButtonHolder.setVisibility(View.VISIBLE);
                }

                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "dictate_button", null);
            }
        });
        mTaskText = (EditText) view.findViewById(R.id.taskDescription);
        mNonSelectableGroup = (TextView) view.findViewById(R.id.non_selectable_group);
        mSelectGroupHolder = view.findViewById(R.id.select_group_holder);
        mSelectedGroup = (TextView) view.findViewById(R.id.group);
        mSelectedGroupButton = (TextView) view.findViewById(R.id.select_group);
        mSelectedGroupButton.setText(DOWN_ARROW);
        mSelectGroupHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    showGroupsList();
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "set_group", null);
                }
            }
        });
        mSetLocationButton = (Button) view.findViewById(R.id.reminder_location);
        mSetLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChooseLocationActivity.class);
                intent.putExtra("ExtraLatitude", mLatitude);
                intent.putExtra("ExtraLongitude", mLongitude);
                // A name is sent only when a location is already chosen, that is, when the button
                // shows something other than the default label.
                if (!mSetLocationButton.getText().equals(mLocationLabel)) {
                    intent.putExtra("ExtraLocationName", mSetLocationButton.getText().toString());
                }
                startActivityForResult(intent, REQUEST_CODE_LOCATION);

                FlurryAgent.logEvent("Tasks_SetLocation");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "set_location_button", null);
            }
        });
        mClearLocationButton = view.findViewById(R.id.clear_location);
        mClearLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null coordinates together with the default label mean no location; onDoneClick
                // and storeInBundle both skip it.
                mLatitude = null;
                mLongitude = null;
                mSetLocationButton.setText(getString(R.string.task_btn_location));
                setDrawableLeft(mSetLocationButton, R.drawable.reminder_set_location_selector);
                CircusAnimationUtils.runSimpleSlideOutToRight(mClearLocationButton, BUTTON_CLEAR_ANIMATION_DURATION);

                FlurryAgent.logEvent("Tasks_ClearLocation");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "clear_location_button", null);

                mHasChange = true;
            }
        });

        mAddDateButton = (Button) view.findViewById(R.id.date);
        mAddDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddDateClick(mAddDateButton);
            }
        });
        mClearDateButton = view.findViewById(R.id.clear_date);
        mClearDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 is the no-date sentinel; the reminder and recurrence below are cleared because
                // both are refused without a date.
                mDate = 0;
                mAddDateButton.setText(getString(R.string.task_btn_date));
                setDrawableLeft(mAddDateButton, R.drawable.calendar_selector);
                CircusAnimationUtils.runSimpleSlideOutToRight(mClearDateButton, BUTTON_CLEAR_ANIMATION_DURATION);

                FlurryAgent.logEvent("Tasks_ClearDate");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "clear_date_button", null);


                // if a reminder popup has been set, clear it when date is cleared
                if (mReminderPopup != 0) {
                    mReminderPopup = 0;
                    mSetReminderButton.setText(getString(R.string.task_btn_reminder_popup));
                    setDrawableLeft(mSetReminderButton, R.drawable.reminder_set_reminder_selector);
                    CircusAnimationUtils.runSimpleSlideOutToRight(mClearReminderButton, BUTTON_CLEAR_ANIMATION_DURATION);
                }

                // if a recurrence has been set, clear it when date is cleared
                if (mRecurrenceSchedule != null) {
                    // -1 and 0 are the unset values that onDoneClick tests before adding count or
                    // end date.
                    mRecurrenceSchedule = null;
                    mRecurrenceEndDate = 0;
                    mRecurrenceTimes = -1;
                    mSetRecurringButton.setText(getString(R.string.task_btn_recurring));
                    setDrawableLeft(mSetRecurringButton, R.drawable.reminder_set_recurring_selector);
                    CircusAnimationUtils.runSimpleSlideOutToRight(mClearRecurringButton, BUTTON_CLEAR_ANIMATION_DURATION);

                }

                mHasChange = true;
            }
        });

        mSetReminderButton = (Button) view.findViewById(R.id.reminder_popup);
        mSetReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while no reminder is set, so a second tap does nothing; without a date
                // a toast is shown instead.
                if (mReminderPopup == 0) {
                    if (mDate == 0) {
                        Toast.makeText(getActivity(), R.string.task_reminder_cannot_set, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // 15 minutes in milliseconds: 15 * 1000 * 60 = 900000.
                        mReminderPopup = 15 * 1000 * 60;
                        mSetReminderButton.setText(R.string.task_reminder_popup_15);
                        CircusAnimationUtils.runSimpleSlideInFromRight(mClearReminderButton, BUTTON_CLEAR_ANIMATION_DURATION);

                        FlurryAgent.logEvent("Tasks_SetReminderPopup");
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "set_reminder_popup_15min", null);

                        mHasChange = true;
                    }
                }
            }
        });
        mClearReminderButton = view.findViewById(R.id.clear_popup);
        mClearReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReminderPopup = 0;
                mSetReminderButton.setText(getString(R.string.task_btn_reminder_popup));
                setDrawableLeft(mSetReminderButton, R.drawable.reminder_set_reminder_selector);
                CircusAnimationUtils.runSimpleSlideOutToRight(mClearReminderButton, BUTTON_CLEAR_ANIMATION_DURATION);

                FlurryAgent.logEvent("Tasks_ClearReminderPopup");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "clear_reminder_popup_button", null);

                mHasChange = true;
            }
        });


        mSetRecurringButton = (Button) view.findViewById(R.id.reminder_recurring);
        mSetRecurringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A recurrence needs a start date, so it is refused while mDate is 0.
                if (mDate == 0) {
                    Toast.makeText(getActivity(), R.string.task_recurring_cannot_set, Toast.LENGTH_SHORT).show();
                }
                else {
                    // The current schedule, count, start date and end date go to the host, which
                    // shows SpecifyRecurrenceScheduleFragment.
                    if (getActivity() instanceof CreateTaskActivity) {
                        ((CreateTaskActivity) getActivity()).showSpecifyRecurrenceScheduleFragment(mRecurrenceSchedule, mRecurrenceTimes,
                                mDate, mRecurrenceEndDate);
                    }

                    FlurryAgent.logEvent("Tasks_SetRecurrence");
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "set_recurrence_button", null);
                }
            }
        });

        mClearRecurringButton = view.findViewById(R.id.clear_recurring);
        mClearRecurringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecurrenceSchedule = null;
                mRecurrenceEndDate = 0;
                mRecurrenceTimes = -1;
                // With the schedule now null, this puts the default recurring text back.
                updateRecurrenceButtonText();
                setDrawableLeft(mSetRecurringButton, R.drawable.reminder_set_recurring_selector);
                CircusAnimationUtils.runSimpleSlideOutToRight(mClearRecurringButton, BUTTON_CLEAR_ANIMATION_DURATION);

                FlurryAgent.logEvent("Tasks_ClearRecurrence");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "clear_recurring", null);

                mHasChange = true;
            }
        });


        mReminderAssignedToWithHeads = view.findViewById(R.id.reminder_assigned_to);
        mReminderAssignedToWithHeadsList = (ViewGroup) view.findViewById(R.id.reminder_assignees_list_holder);
        // Shared by every head view; each view's tag is a user id set in onSelectGroup, and a tap
        // toggles that id in mAssignees and its checkmark. It leaves mHasChange alone: the heads
        // show only for new tasks, where mHasChange already starts true.
        mReminderAssignHeadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = (String) v.getTag();
                if (!TextUtils.isEmpty(userId)) {
                    ImageView checkmark = (ImageView) v.findViewById(R.id.photo_checkmark);
                    if (mAssignees.contains(userId)) {
                        mAssignees.remove(userId);
                        checkmark.setImageDrawable(null);
                    }
                    else {
                        mAssignees.add(userId);
                        checkmark.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.checkmark));
                    }
                }
            }
        };

        mButtonHolder = view.findViewById(R.id.button_holder);
        Button doneButton = (Button) view.findViewById(R.id.positive_button);
        // An existing task shows Save instead of the layout's default label.
        if (!TextUtils.isEmpty(mTaskId)) {
            doneButton.setText(R.string.save);
        }
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text edits are detected only here by comparison with the loaded text; for a new
                // task mOriginalTaskText is null, so equals is false and this ORs in true.
                mHasChange |= !mTaskText.getText().toString().equals(mOriginalTaskText);
                if (mHasChange || mUpdateRecurrenceSchedule) {
                    // checkChangeScope may first ask about recurring instances; with nothing
                    // changed the activity just closes without posting.
                    checkChangeScope(v);
                }
                else {
                    getActivity().finish();
                }
            }

        });

        // Defaults are set before restoring, so a restored bundle or the cursor overrides them.
        mLatitude = BaseRoutes.NO_LOCATION_VALUE;
        mLongitude = BaseRoutes.NO_LOCATION_VALUE;
        // Only a CreateTaskActivity host can give an enclosing group.
        mEnclosingGroupId = getActivity() instanceof CreateTaskActivity ? ((CreateTaskActivity) getActivity()).getGroupId() : null;


        Bundle bundleToLoad = null;
        // savedInstanceState wins over mCurrentState, and the cursor is loaded only when neither
        // exists, so unsaved edits are not replaced by stored values.
        if (savedInstanceState != null) {
            bundleToLoad = savedInstanceState;

        }
        else if (mCurrentState != null) {
            bundleToLoad = mCurrentState;
        }

        if (bundleToLoad != null){
            loadCurrentState(bundleToLoad);
        }
        else {
            if (!TextUtils.isEmpty(mTaskId)) {
                getLoaderManager().initLoader(LOADER_TASK, getArguments(), this);
            }
        }

        // Initial text replaces any restored text, moves the caret to its end and hides dictation.
        if (getArguments() != null && getArguments().containsKey(BUNDLE_INITIAL_TEXT)) {
            mTaskText.setText((String) getArguments().get(BUNDLE_INITIAL_TEXT));
            mTaskText.setSelection(mTaskText.getText().length());
            dictate.setVisibility(View.GONE);
        }
        // Hiding the assignee panel is what allows the heads row to appear; see
        // shouldShowReminderAssignedToWithHeads.
        if (getArguments() != null && getArguments().containsKey(BUNDLE_HIDE_ASSIGNEE_PANEL) && getArguments().getBoolean(BUNDLE_HIDE_ASSIGNEE_PANEL)) {
            view.findViewById(R.id.assignee_holder).setVisibility(View.GONE);
        }

        // Groups are usually not loaded yet, so this is normally false here; onSelectGroup
        // evaluates it again once heads exist.
        mReminderAssignedToWithHeads.setVisibility(shouldShowReminderAssignedToWithHeads() ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * True only for a new task with at least one loaded group and an argument that hides the
     * assignee panel.
     */
    protected boolean shouldShowReminderAssignedToWithHeads() {
        return TextUtils.isEmpty(mTaskId) && mGroups != null && !mGroups.isEmpty() && getArguments() != null
                && getArguments().getBoolean(BUNDLE_HIDE_ASSIGNEE_PANEL, false);
    }

    /**
     * Opens the group dropdown anchored to the group label. It does nothing before the adapter
     * exists or within GROUP_DROPDOWN_BLACKOUT ms of the last dismiss: closed at t=1000, a tap at
     * 1200 fails because 1000+300 > 1200, while one at 1300 opens it. mGroup is set by
     * onSelectGroup right after the adapter is built.
     */
    protected void showGroupsList() {
        if (mSpinnerAdapter != null && getActivity() != null
                && mSelectGroupDismissTime + GROUP_DROPDOWN_BLACKOUT <= System.currentTimeMillis()) {
            mSelectedGroup.setTextColor(getResources().getColorStateList(R.color.button_style1_selector));
            setGroupName(mGroup.getName());

            mSelectGroupPopup = new ListPopupWindow(getActivity());
            mSelectGroupPopup.setAnchorView(mSelectedGroup);
            mSelectGroupPopup.setWidth(mSelectedGroup.getWidth());

            int maxHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.profile_group_row_max_height);
            int rowHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.profile_group_row_height);
            // The popup wraps its content while the rows fit: with 48 px rows and a 300 px cap, 4
            // rows give 192 < 300 and wrap, while 7 rows give 336, so the height is capped at 300
            // and the list scrolls.
            if (mSpinnerAdapter.getCount() * rowHeight < maxHeight) {
                mSelectGroupPopup.setHeight(ListPopupWindow.WRAP_CONTENT);
            }
            else {
                mSelectGroupPopup.setHeight(maxHeight);
            }

            mSelectGroupPopup.setAdapter(mSpinnerAdapter);
            mSelectGroupPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                    if (getActivity() != null) {
                        // The pick is applied at once; dismissal waits
                        // GROUP_DROPDOWN_DISMISS_DELAY ms, so the moved checkmark shows in the
                        // open list first.
                        final CabinGroup selectedGroup = mSpinnerAdapter.getItem(index);
                        onSelectGroup(selectedGroup);

                        mSelectedGroup.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mSelectGroupPopup.dismiss();
                            }
                        }, GROUP_DROPDOWN_DISMISS_DELAY);
                    }
                }
            });
            mSelectGroupPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mSelectedGroupButton.setText(DOWN_ARROW);
                    // Recorded for the blackout check in showGroupsList.
                    mSelectGroupDismissTime = System.currentTimeMillis();
                }
            });
            // Fully transparent background (alpha 0), so only the rows and their own backgrounds
            // are drawn.
            mSelectGroupPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
            mSelectGroupPopup.show();
            mSelectedGroupButton.setText(UP_ARROW);

            // The popup's ListView exists only after show, so the divider styling is posted to run
            // after it.
            mSelectedGroup.post(new Runnable() {
                @Override
                public void run() {
                    mSelectGroupPopup.getListView().setDivider(new ColorDrawable(0xFF3B3E43));
                    mSelectGroupPopup.getListView().setDividerHeight(DeviceUtils.convertDpToPixels(getActivity(), 1));
                }
            });
        }
    }

    /**
     * Copies each saved field back and updates its button, using the keys storeInBundle writes.
     * mHasChange is ORed in, so a restore never clears a pending change. Missing numbers fall back
     * to Bundle defaults (0, 0.0, false) or to the defaults given here.
     */
    protected void loadCurrentState(Bundle bundleToLoad) {
        if (bundleToLoad != null) {
            mHasChange |= bundleToLoad.getBoolean(HAS_TODO_CHANGED);
            mCorrelationId = bundleToLoad.getString(CORRELATION_ID);
            mDate = bundleToLoad.getLong(DATE);
            // Clear buttons slide in only for non-zero values; a zero leaves the button text as it
            // was.
            if (mDate != 0) {
                String niceDate = formatDate(mDate);
                Log.d(TAG, "Setting datetime of task to " + niceDate);
                mAddDateButton.setText(niceDate);
                CircusAnimationUtils.runSimpleSlideInFromRight(mClearDateButton, BUTTON_CLEAR_ANIMATION_DURATION);
            }
            mReminderPopup = bundleToLoad.getLong(REMINDER_POPUP);
            if (mReminderPopup != 0) {
                mSetReminderButton.setText(R.string.task_reminder_popup_15);
                CircusAnimationUtils.runSimpleSlideInFromRight(mClearReminderButton, BUTTON_CLEAR_ANIMATION_DURATION);
            }
            mAuthorId = bundleToLoad.getString(TASK_AUTHOR);
            String text = bundleToLoad.getString(TASK_TEXT);
            if (!TextUtils.isEmpty(text)) {
                mTaskText.setText(text);
            }
            mParentListId = bundleToLoad.getString(PARENT_LIST_ID);
            mOriginalTaskText = bundleToLoad.getString(ORIGINAL_TASK_TEXT);
            mGroup = bundleToLoad.getParcelable(GROUP_ID);
            // Absent coordinates come back as 0.0, the Bundle default, not as null.
            mLatitude = bundleToLoad.getDouble(LATITUDE);
            mLongitude = bundleToLoad.getDouble(LONGITUDE);
            String locationName = bundleToLoad.getString(LOCATION_NAME);
            if (!TextUtils.isEmpty(locationName)) {
                mSetLocationButton.setText(locationName);
                CircusAnimationUtils.runSimpleSlideInFromRight(mClearLocationButton, BUTTON_CLEAR_ANIMATION_DURATION);
            }

            mResetLocation = bundleToLoad.getBoolean(RESET_LOCATION);
            // Both branches refresh the button; an absent key resets the schedule to null.
            if (bundleToLoad.containsKey(RECURRENCE_SCHEDULE)) {
                mRecurrenceSchedule = TaskRecurrenceDataImpl.parseSchedule(
                        bundleToLoad.getString(RECURRENCE_SCHEDULE));
                updateRecurrenceButtonText();
            }
            else {
                mRecurrenceSchedule = null;
                updateRecurrenceButtonText();
            }

            mRecurrenceTimes = bundleToLoad.getInt(RECURRENCE_TIMES, -1);
            mRecurrenceEndDate = bundleToLoad.getLong(RECURRENCE_END_DATE, 0);
            mUpdateRecurrenceSchedule = bundleToLoad.getBoolean(RECURRENCE_SCHEDULE_UPDATED, false);
            mOriginalScheduleBasedOnNumberOfTimes = bundleToLoad.getBoolean(RECURRENCE_BASED_ON_TIMES, false);

            String changeScopeString = bundleToLoad.getString(RECURRENCE_CHANGE_SCOPE);
            if (!TextUtils.isEmpty(changeScopeString)) {
                // Parsed by enum name, the form storeInBundle writes through toString.
                mRecurrenceChangeScope = ChangeScope.valueOf(changeScopeString);
            }
            // -1 when absent, because storeInBundle omits values of 0 or below.
            mRecurrenceInstanceNumber = (bundleToLoad.containsKey(RECURRENCE_INSTANCE_NUMBER))
                    ? bundleToLoad.getInt(RECURRENCE_INSTANCE_NUMBER) : -1;

            // An absent list keeps the current set, such as the current-user default from
            // onAttach.
            ArrayList<String> assignees = bundleToLoad.getStringArrayList(ASSIGNEE);
            if (assignees != null) {
                mAssignees.clear();
                mAssignees.addAll(assignees);
            }
        }
    }

    /**
     * A stored task starts unchanged, while a new one starts as changed so Done always posts it.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(BUNDLE_TASK_ID)) {
            this.mTaskId = getArguments().getString(BUNDLE_TASK_ID);
            mHasChange = false;
        }
        else {
            mHasChange = true;
        }
    }

    /**
     * Loads groups and users through GroupStore. Each update refreshes the assignee text, rebuilds
     * the sorted group adapter and selects a group, or hides the selector when there are no
     * groups.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGroupStore = new GroupStore(getActivity(), getLoaderManager()).registerCallbacks(new GroupStore.GroupStoreCallbacksAdapter() {
            @Override
            public void onGroupMembersUpdated(Hashtable<String, CabinGroup> groups, Hashtable<String, CabinUser> users) {
                mGroups = groups;
                mUsers = users;
                updateAssigneesSection();

                List<CabinGroup> allGroups = new ArrayList<CabinGroup>();
                allGroups.addAll(mGroups.values());

                if (!allGroups.isEmpty()) {
                    Collections.sort(allGroups, new GroupsHelper.GroupNameComparator());
                    CabinGroup initialGroup;
                    // Initial group order of preference: the host's enclosing group, on the first
                    // callback only since the adapter is still null; then the group already
                    // chosen; then GroupsHelper's stored id; then the first group by name. An id
                    // missing from the map also falls back to the first group.
                    if (mSpinnerAdapter == null && !TextUtils.isEmpty(mEnclosingGroupId)) {
                        initialGroup = mGroups.get(mEnclosingGroupId);
                    }
                    else if (mGroup != null) {
                        initialGroup = mGroup;

                    }
                    else {
                        String firstGroupId = GroupsHelper.getGroupIdFrom(getActivity());
                        initialGroup = TextUtils.isEmpty(firstGroupId) ? allGroups.get(0) : groups.get(firstGroupId);
                    }
                    if (initialGroup == null) {
                        initialGroup = allGroups.get(0);
                    }

                    // A new adapter is built on every callback from the freshly sorted list.
                    mSpinnerAdapter = new GroupSpinnerAdapter(getActivity(), allGroups);
                    onSelectGroup(initialGroup);
                }
                else {
                    mSelectGroupHolder.setVisibility(View.GONE);
                }

                // A group id from the task cursor that arrived before the group data is applied
                // now. mHasChange is reset because moving from the initial group to the task's own
                // group is not a user edit.
                if (!TextUtils.isEmpty(mSelectedGroupId) && mGroups != null && mGroups.containsKey(mSelectedGroupId)) {
                    onSelectGroup(mGroups.get(mSelectedGroupId));
                    mHasChange = false;
                    mSelectedGroupId = null;
                }
            }

            @Override
            public void onNoGroupData() {
                super.onNoGroupData();

                // Without group data the selector is hidden; mGroup keeps its value, and
                // onDoneClick sends no group id while it is null.
                mSelectGroupHolder.setVisibility(View.GONE);
            }
        }).load(new UserStore(getActivity(), getLoaderManager()));
    }

    /**
     * Makes group current: it marks the group in the adapter, sets the label and rebuilds the
     * heads row from its non-invited members, ordered by PriorityUserSorter and checked when
     * already assigned. It needs a non-null group and adapter. Switching from a different group
     * sets mHasChange; the first selection does not.
     */
    protected void onSelectGroup(CabinGroup group) {
        if (mGroup != null && group != null && !mGroup.getId().equals(group.getId())) {
            mHasChange = true;
        }
        mGroup = group;
        mSpinnerAdapter.selectGroup(group.getId()).notifyDataSetChanged();
        setGroupName(group.getName());


        mReminderAssignedToWithHeadsList.removeAllViews();
        List<CabinGroupUser> users = GroupsHelper.convertUsers(group, mUsers);
        Collections.sort(users, new PriorityUserSorter(getActivity()));
        for (CabinGroupUser user : users) {
            if (!user.isInvited()) {
                View userView = getActivity().getLayoutInflater().inflate(R.layout.reminder_assign_head, null);
                mImageLoader.displayImage(user.getProfilePhotoUriAsString(), (ImageView) userView.findViewById(R.id.profile_photo),
                        new ProfileImageLoadingListener(getActivity(), user.getEmail(), false));

                userView.setTag(user.getId());
                userView.setOnClickListener(mReminderAssignHeadClickListener);

                if (mAssignees.contains(user.getId())) {
                    ((ImageView) userView.findViewById(R.id.photo_checkmark))
                            .setImageDrawable(getActivity().getResources().getDrawable(R.drawable.checkmark));
                }

                mReminderAssignedToWithHeadsList.addView(userView);
            }
        }

        // Visibility is checked again only when at least one head was added; with none the row
        // keeps its previous state.
        if (mReminderAssignedToWithHeadsList.getChildCount() > 0) {
            mReminderAssignedToWithHeads.setVisibility(shouldShowReminderAssignedToWithHeads() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the label followed by the group name in blue, which turns white while the selector is
     * pressed; the colour is chosen each time the text is drawn. When the arguments forbid
     * changing group, a read-only line replaces the selector. getArguments must be non-null here.
     */
    protected void setGroupName(String name) {
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.task_group_display));
        SpannableStringBuilder groupName = new SpannableStringBuilder(name);
        groupName.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.blue)) {
            @Override public void updateDrawState(TextPaint ds) {
                if (mSelectGroupHolder.isPressed()) {
                    ds.setColor(getActivity().getResources().getColor(android.R.color.white));
                }
                else {
                    super.updateDrawState(ds);
                }
            }
        }, 0, groupName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mSelectedGroup.setText(builder.append(groupName));

        if (!getArguments().getBoolean(BUNDLE_ALLOW_SET_GROUP, true)) {
            Spannable span = new SpannableString(getString(R.string.todo_non_selectable_group, name));
            // Colours as many leading characters as "Group:" has, six, black.
            span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, "Group:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNonSelectableGroup.setText(span);
            mNonSelectableGroup.setVisibility(View.VISIBLE);
            mSelectGroupHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the current user as default assignee when none are chosen, and caches the default
     * location label used as the no-location marker.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        mCurrentUserId = CurrentUserHelper.getCurrentUserId(activity);

        if (mAssignees.size() <= 0 && !TextUtils.isEmpty(mCurrentUserId)) {
            mAssignees.add(mCurrentUserId);
        }

        mLocationLabel = getString(R.string.task_btn_location);
    }

    /**
     * Shows the button holder again after dictation, then reapplies the onPause snapshot once and
     * drops it.
     */
    @Override
    public void onResume() {
        super.onResume();

        mButtonHolder.setVisibility(View.VISIBLE);
        if (mCurrentState != null) {
            loadCurrentState(mCurrentState);
            mCurrentState = null;
        }
    }

	/**
	 * Opens a date-and-time dialog. A future date is preselected; a past one preselects today but
	 * keeps its time. Without a date the time is rounded: at 10:12 the picker shows 10:30, and at
	 * 10:45 it shows 11:00.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void onAddDateClick(View view)
	{
        // Shared by both button handlers to tag the Tasks_SetDate event with Cancel or Set.
        final Map<String, String> parameters = new HashMap<String, String>();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_datetime_picker, null);
		final TextView errorMessage = (TextView) layout.findViewById(R.id.datePickerError);
		final UnifiedCalendarViewInterface calendar = new UnifiedCalendarViewInterface(layout.findViewById(R.id.datePicker));
		final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePicker);

		if (mDate != 0)
		{
			if (mDate < System.currentTimeMillis())
			{
				calendar.setSelectedDate(new Date());
			}
			else
			{
				calendar.setSelectedDate(new Date(mDate));
			}
			Calendar deadlineCalendar = Calendar.getInstance();
			deadlineCalendar.setTimeInMillis(mDate);
			timePicker.setCurrentHour(deadlineCalendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(deadlineCalendar.get(Calendar.MINUTE));
		}
		else
		{
			// Round the preset time up to the next half hour
			if (Calendar.getInstance().get(Calendar.MINUTE) < 30)
			{
				timePicker.setCurrentMinute(30);
			}
			else
			{
				timePicker.setCurrentHour(timePicker.getCurrentHour() + 1);
				timePicker.setCurrentMinute(0);
			}
		}

		builder.setView(layout);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, null);

		final AlertDialog dialog = builder.create();
		// The handlers are attached after show and replace the builder's null ones, so OK does not
		// close the dialog by itself and can keep it open with an error.
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
                        parameters.put("Cancel", "true");
                        FlurryAgent.logEvent("Tasks_SetDate", parameters);
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "cancel_date_button", null);
					}
				});
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Starts from the current time, so fields not set below keep their current
						// values.
						Calendar deadline = Calendar.getInstance();
						deadline.set(Calendar.YEAR, calendar.getYear());
						deadline.set(Calendar.MONTH, calendar.getMonth());
						deadline.set(Calendar.DAY_OF_MONTH, calendar.getDayOfMonth());
						deadline.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
						deadline.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                        Calendar oldDeadline = DateUtils.getCalendar(mDate);
                        long newDate = mDate;

                        // mDate and the recurrence-update flag change only when the day, hour or
                        // minute differ and the new time is not past; confirming the same time
                        // keeps the schedule as it is. Seconds are left as the current ones and
                        // are not compared.
                        if (!DateUtils.isSameDay(deadline, oldDeadline) || oldDeadline.get(Calendar.HOUR_OF_DAY) != timePicker.getCurrentHour()
                                || oldDeadline.get(Calendar.MINUTE) != timePicker.getCurrentMinute()) {
                            Log.d(TAG, "Start date has changed, recurrence schedule will be updated (if applicable)");
                            newDate = deadline.getTimeInMillis();
                        }

						// A past time keeps the dialog open with an error and leaves mDate as it
						// was, so cancelling keeps the previous value.
						if (newDate < System.currentTimeMillis())
						{
							errorMessage.setVisibility(View.VISIBLE);
						}
						else
						{
							if (newDate != mDate) {
								mDate = newDate;
								mUpdateRecurrenceSchedule = true;
							}
							errorMessage.setVisibility(View.GONE);
							String niceDate = formatDate(mDate);
	                        Log.d(TAG, "Setting datetime of task to " + niceDate);
	                        mAddDateButton.setText(niceDate);
                            CircusAnimationUtils.runSimpleSlideInFromRight(mClearDateButton, BUTTON_CLEAR_ANIMATION_DURATION);
	                        dialog.dismiss();

                            parameters.put("Set", "true");
                            FlurryAgent.logEvent("Tasks_SetDate", parameters);
                            AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "add_date_button", null);
						}
					}
				});

        // Logged when the dialog opens, apart from the set and cancel events.
        AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "date_button", null);
	}

    /**
     * Asks one-or-all only for a stored task with a recurrence whose schedule was not changed
     * here; new, non-recurring or rescheduled tasks go straight to onDoneClick. The positive
     * button means this instance only, and the negative button means all instances.
     */
    public void checkChangeScope(final View view) {
        if (mRecurrenceSchedule != null && !TextUtils.isEmpty(mTaskId) && !mUpdateRecurrenceSchedule) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.task_recurrance_change_question);
            builder.setPositiveButton(R.string.task_recurrance_change_instance, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mRecurrenceChangeScope = ChangeScope.OnlyThis;
                    onDoneClick(view);
                }
            }).setNegativeButton(R.string.task_recurrance_change_all, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mRecurrenceChangeScope = ChangeScope.All;
                    onDoneClick(view);
                }
            });
            builder.show();
        }
        else {
            onDoneClick(view);
        }
    }

	/**
	 * Rejects empty text with an error on the field. Otherwise it builds a PostTaskService Intent
	 * with content, group, parent list and assignees, adding each optional field only when it is
	 * set. It then starts the service and finishes the host, but only when the host is a
	 * CreateTaskActivity.
	 */
	public void onDoneClick(View view) {
		String task = mTaskText.getText().toString();
		if (task != null && !task.isEmpty()) {
			mTaskText.setError(null);
			Intent postTask = new Intent(getActivity(), PostTaskService.class);
			postTask.setAction("com.lanrodex.circus.task.add");
			postTask.putExtra("ExtraContent", task);
            if (mGroup != null) {
                postTask.putExtra("ExtraGroupId", mGroup.getId());
            }
			postTask.putExtra("ExtraParentListId", mParentListId);
			// An empty set gets the current user, which also gives the finish call below an
			// element to read.
			if (mAssignees.size() == 0)
			{
				Log.d(TAG, "No assignees, adding current user as assignee");
				mAssignees.add(mCurrentUserId);
			}
			postTask.putExtra("ExtraAssignees", mAssignees.toArray(new String[0]));
			if (mPhotoUri != null)
			{
				postTask.putExtra("ExtraMediaFileName", mPhotoId);
				postTask.putExtra("ExtraMediaUrl", mPhotoUri);
				postTask.putExtra("ExtraMediaType", MediaType.PHOTO.toString());
			}
			// Zero values are left out, so the service gets no deadline or reminder extra at all.
			if (mDate != 0)
			{
				postTask.putExtra("ExtraDeadline", mDate);
			}
			if (mReminderPopup != 0)
			{
				postTask.putExtra("ExtraReminderPopup", mReminderPopup);
			}
			// The id and correlation id together mark this post as an update of a stored task.
			if (!TextUtils.isEmpty(mTaskId))
			{
				postTask.putExtra("ExtraId", mTaskId);
				postTask.putExtra("ExtraCorrelationId", mCorrelationId);
			}
			if (!TextUtils.isEmpty(mAuthorId))
			{
				postTask.putExtra("ExtraAuthor", mAuthorId);
			}

            String locationName = mSetLocationButton.getText().toString();
            // Sent only when coordinates exist and the button shows a chosen name; that name is
            // passed through LocationUtils.convertLabelToLocation.
            if (mLatitude != null && mLongitude != null && !mLocationLabel.equals(locationName)) {
                postTask.putExtra("ExtraLatitude", mLatitude);
                postTask.putExtra("ExtraLongitude", mLongitude);
                postTask.putExtra("ExtraLocationName",
                        LocationUtils.convertLabelToLocation(getActivity(), locationName));
                postTask.putExtra("ExtraResetLocation", mResetLocation);
            }

            // A schedule is sent only when it yields more than one occurrence. A count alone must
            // exceed 1, so a count of 1 is dropped. With an end date, RemindersHelper expands the
            // instances from mDate and at least two must result; this result overrides the count
            // check when both are set.
            if (mRecurrenceSchedule != null && mDate != 0) {
                TaskRecurrenceData recurrenceData = new TaskRecurrenceDataImpl();
                recurrenceData.setSchedule(mRecurrenceSchedule);

                boolean actuallyReoccurs = false;
                if (mRecurrenceTimes != -1) {
                    recurrenceData.setNumberOfTimes(mRecurrenceTimes);
                    actuallyReoccurs = mRecurrenceTimes > 1;
                }

                if (mRecurrenceEndDate != 0) {
                    recurrenceData.setEndDate(mRecurrenceEndDate);

                    List<RemindersHelper.RecurrenceInstanceData> scheduleDates =
                            RemindersHelper.buildRecurringScheduleInstances(mDate, mRecurrenceSchedule, mRecurrenceEndDate);
                    actuallyReoccurs = scheduleDates.size() > 1;
                }

                if (actuallyReoccurs) {
                    postTask.putExtra("ExtraRecurrenceData", recurrenceData.getAsJsonString());

                    // Recreation flags go out only with a changed schedule. A null scope, when the
                    // question was not asked, sends the instance number like OnlyThis.
                    if (mUpdateRecurrenceSchedule) {
                        postTask.putExtra("ExtraRecreateRecurrence", true);
                        postTask.putExtra("ExtraSkipRecurrenceInstances", mOriginalScheduleBasedOnNumberOfTimes);
                    }
                    if (mRecurrenceChangeScope == ChangeScope.All) {
                        postTask.putExtra("ExtraApplyToAllRecurrenceInstances", true);
                    } else {
                        postTask.putExtra("ExtraRecurrenceInstanceNumber", mRecurrenceInstanceNumber);
                    }
                }
                else {
                    Log.d(TAG, "Not adding recurrence schedule as specified parameters does not cause event to reoccur.");
                }

            }
            else if (mRecurrenceInstanceNumber > 0) {
                postTask.putExtra("ExtraRemoveRecurrence", true);
            }

            if (getActivity() instanceof CreateTaskActivity) {
                getActivity().startService(postTask);
                // Passes the first element of the HashSet; with several assignees, which one comes
                // first is unspecified.
                getActivity().setResult(CreateTaskActivity.RESULT_CODE_TASK_CREATED);

                ((CreateTaskActivity) getActivity()).finish(mAssignees.iterator().next());
            }

			AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "done_button", null);
		}
		else
		{
			// Empty text keeps the screen open with the error shown and focus on the field.
			mTaskText.setError(getString(R.string.task_description_empty));
			mTaskText.requestFocus();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        storeInBundle(outState);
	}

    /**
     * Writes each editable field under the keys loadCurrentState reads, for both
     * onSaveInstanceState and onPause. Null coordinates, the default location label, a null
     * schedule or scope, and instance numbers of 0 or below are omitted.
     */
    protected void storeInBundle(Bundle outState) {
        outState.putBoolean(HAS_TODO_CHANGED, mHasChange);
        outState.putString(CORRELATION_ID, mCorrelationId);
        outState.putString(TASK_AUTHOR, mAuthorId);
        outState.putString(TASK_TEXT, mTaskText.getText().toString());
        outState.putString(PARENT_LIST_ID, mParentListId);
        outState.putString(ORIGINAL_TASK_TEXT, mOriginalTaskText);
        outState.putParcelable(GROUP_ID, mGroup);
        outState.putLong(DATE, mDate);
        outState.putLong(REMINDER_POPUP, mReminderPopup);
        outState.putParcelable(PHOTO_URI, mPhotoUri);
        outState.putString(PHOTO_ID, mPhotoId);
        if (mLatitude != null) {
            outState.putDouble(LATITUDE, mLatitude);
        }
        if (mLongitude != null) {
            outState.putDouble(LONGITUDE, mLongitude);
        }
        String locationName = mSetLocationButton.getText().toString();
        // Only a chosen name is stored, which matches loadCurrentState changing the button only
        // for a non-empty name.
        if (!mLocationLabel.equals(locationName)) {
            outState.putString(LOCATION_NAME, locationName);
        }
        outState.putBoolean(RESET_LOCATION, mResetLocation);

        if (mRecurrenceSchedule != null) {
            outState.putString(RECURRENCE_SCHEDULE, mRecurrenceSchedule.toString());
        }
        outState.putInt(RECURRENCE_TIMES, mRecurrenceTimes);
        outState.putLong(RECURRENCE_END_DATE, mRecurrenceEndDate);
        outState.putBoolean(RECURRENCE_BASED_ON_TIMES, mOriginalScheduleBasedOnNumberOfTimes);

        outState.putBoolean(RECURRENCE_SCHEDULE_UPDATED, mUpdateRecurrenceSchedule);
        if (mRecurrenceChangeScope != null) {
            outState.putString(RECURRENCE_CHANGE_SCOPE, mRecurrenceChangeScope.toString());
        }

        if (mRecurrenceInstanceNumber > 0) {
            outState.putInt(RECURRENCE_INSTANCE_NUMBER, mRecurrenceInstanceNumber);
        }

        ArrayList<String> assignees = new ArrayList<String>();
        assignees.addAll(mAssignees);
        outState.putStringArrayList(ASSIGNEE, assignees);
    }

	/**
	 * Handles only LOADER_TASK, querying the tasks content URI for the row whose id equals the
	 * task id argument; any other id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
	{
		CursorLoader loader = null;
		switch (id)
		{
			case LOADER_TASK:
				loader = new CursorLoader(getActivity(), CircusContentContract.Tasks.CONTENT_URI, null, "id = $1",
						new String[] { bundle.getString(BUNDLE_TASK_ID) }, null);
				break;
		}
		return loader;
	}

	/**
	 * Fills the fields from the first row unless a snapshot exists, so restored edits win over
	 * stored values. Group and assignee display need group data that may not be loaded yet, so
	 * each is applied now if possible and otherwise left for the group callback.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		switch (loader.getId())
		{
			case LOADER_TASK:
				if ((cursor != null) && (cursor.getCount() > 0) && (mCurrentState == null))
				{
					cursor.moveToFirst();
					mAuthorId = CursorUtils.safeGetString(cursor, "author");
					mOriginalTaskText = CursorUtils.safeGetString(cursor, "textContent");
					mTaskText.setText(mOriginalTaskText);
					mParentListId = CursorUtils.safeGetString(cursor, "parentList");
					mCorrelationId = CursorUtils.safeGetString(cursor, "correlationId");
                    // getColumnIndexOrThrow throws when the column is missing; the single
                    // assignedTo value replaces the default assignee set.
                    String assignee = cursor.getString(cursor.getColumnIndexOrThrow("assignedTo"));
                    mAssignees.clear();
                    mAssignees.add(assignee);
                    // Without users the assignee text is left to onGroupMembersUpdated, which
                    // calls updateAssigneesSection.
                    if (mUsers != null) {
                        updateAssigneesSection();
                    }

                    LocationInfo locationMetadata = new LocationInfo(
                            CursorUtils.safeGetString(cursor, "locationInfo"));
                    String location = locationMetadata.getLabel();
                    if (TextUtils.isEmpty(location)) {
                        mSetLocationButton.setText(mLocationLabel);
                    }
                    else {
                        mSetLocationButton.setText(location);
                        if (mClearLocationButton.getVisibility() != View.VISIBLE) {
                            CircusAnimationUtils.runSimpleSlideInFromRight(mClearLocationButton, BUTTON_CLEAR_ANIMATION_DURATION);
                        }
                    }

                    // Missing coordinates become 0.0 rather than null.
                    mLatitude = CursorUtils.safeGetDouble(cursor, "latitude", 0.0);
                    mLongitude = CursorUtils.safeGetDouble(cursor, "longitude", 0.0);

                    // Applied now when groups are loaded, otherwise kept for
                    // onGroupMembersUpdated.
                    mSelectedGroupId = CursorUtils.safeGetString(cursor, "groupId");
                    if (!TextUtils.isEmpty(mSelectedGroupId) && mGroups != null && mGroups.containsKey(mSelectedGroupId)) {
                        onSelectGroup(mGroups.get(mSelectedGroupId));
                        mSelectedGroupId = null;
                    }



					// A missing due date reads as 0, the no-date sentinel, and leaves the button
					// unchanged.
					mDate = CursorUtils.safeGetLong(cursor, "dueDate", 0);
					if (mDate != 0)
					{
						String niceDate = formatDate(mDate);
						Log.d(TAG, "Setting datetime of task to " + niceDate);
				        mAddDateButton.setText(niceDate);
				        if (mClearDateButton.getVisibility() != View.VISIBLE) {
                            CircusAnimationUtils.runSimpleSlideInFromRight(mClearDateButton, BUTTON_CLEAR_ANIMATION_DURATION);
                        }
					}
					mReminderPopup = CursorUtils.safeGetLong(cursor, "reminderInterval", 0);
					if (mReminderPopup != 0)
					{
						mSetReminderButton.setText(R.string.task_reminder_popup_15);
					    if (mClearReminderButton.getVisibility() != View.VISIBLE) {
                            CircusAnimationUtils.runSimpleSlideInFromRight(mClearReminderButton, BUTTON_CLEAR_ANIMATION_DURATION);
                        }
					}

                    // Recurrence fields are overwritten only when the row has recurrence JSON;
                    // otherwise the defaults stay.
                    String taskRecurrenceJson = CursorUtils.safeGetString(cursor, "recurrenceData");
                    if (!TextUtils.isEmpty(taskRecurrenceJson)) {
                        TaskRecurrenceData recurrenceData = new TaskRecurrenceDataImpl(taskRecurrenceJson);
                        mRecurrenceSchedule = recurrenceData.getSchedule();
                        mRecurrenceTimes = recurrenceData.getNumberOfTimes();
                        mRecurrenceEndDate = recurrenceData.getEndDate();
                        // A count of -1 means the loaded schedule was not count based.
                        mOriginalScheduleBasedOnNumberOfTimes = (mRecurrenceTimes != -1);
                        mRecurrenceInstanceNumber = recurrenceData.getInstanceNumber();
                    }

                    updateRecurrenceButtonText();


                    String id = CursorUtils.safeGetString(cursor, "id");
                    // A stored task keeps its assignees; INVISIBLE hides the button but keeps its
                    // layout space.
                    if (!TextUtils.isEmpty(id)) {
                        mEditAssignees.setVisibility(View.INVISIBLE);
                    }
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Joins the long date and the lowercase am/pm marker with no space, so the result ends like ",
	 * 9:05pm".
	 */
	@SuppressLint("DefaultLocale")
	protected String formatDate(long timestamp)
	{
		Date date = new Date(timestamp);
		return PRETTY_DATE.format(date) + AM_PM.format(date).toLowerCase();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "onActivityResult: " + requestCode + " " + resultCode);
		// Dictation checks only that data is non-null, not the result code; the first result,
		// capitalized, replaces the text.
		if (requestCode == REQUEST_CODE_DICTATION)
		{
			if (data != null)
			{
				ArrayList<String> dictationResult = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if ((dictationResult != null) && !dictationResult.isEmpty())
				{
					mTaskText.setText(DecoratorUtils.capitalizeFirstLetter(dictationResult.get(0)));
				}
				else {
					Log.d(TAG, "No dication result returned.");
				}
			}
		}
        else if (requestCode == REQUEST_CODE_LOCATION) {
            // Location results are applied only on RESULT_OK; missing coordinates read as 0.
            if (resultCode == Activity.RESULT_OK && data != null) {
                CharSequence name = data.getCharSequenceExtra("ExtraLocationName");
                double newLatitude = data.getDoubleExtra("ExtraLatitude", 0);
                double newLongitude = data.getDoubleExtra("ExtraLongitude", 0);
                // the location may have been cleared before, leaving no coordinates
                if (mLatitude == null || mLongitude == null
                        || mLatitude != newLatitude || mLongitude != newLongitude
                        || (name != null && mSetLocationButton != null && mSetLocationButton.getText() != null
                            && !(mSetLocationButton.getText().toString()).equals(name.toString()))) {
                    // A new point or name marks a change. The snapshot is updated as well because
                    // onActivityResult runs before onResume, whose reload would otherwise bring
                    // back the old location.
                    mLatitude = newLatitude;
                    mLongitude = newLongitude;
                    mResetLocation = data.getBooleanExtra("ExtraExitFirst", false);
                    mSetLocationButton.setText(name);
                    mHasChange = true;

                    if (mCurrentState != null) {
                        mCurrentState.putDouble(LATITUDE, mLatitude);
                        mCurrentState.putDouble(LONGITUDE, mLongitude);
                        mCurrentState.putString(LOCATION_NAME, name.toString());
                        mCurrentState.putBoolean(RESET_LOCATION, mResetLocation);
                    }
                }
                // The clear button slides in after any OK result, even when nothing changed.
                CircusAnimationUtils.runSimpleSlideInFromRight(mClearLocationButton, BUTTON_CLEAR_ANIMATION_DURATION);
            }
        }
	}

    /**
     * Sets bounds to the intrinsic size, since setCompoundDrawables draws with whatever bounds the
     * drawable has.
     */
    protected void setDrawableLeft(Button view, int leftDrawableId) {
        Drawable icon = getResources().getDrawable(leftDrawableId);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        view.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * Stores the given set itself, not a copy, and keeps the snapshot in step so the onResume
     * reload uses it. Null or empty input keeps the current assignees and removes the saved list,
     * so that reload also keeps them.
     */
    public void setAssignees(HashSet<String> userIds) {
        if (userIds != null && userIds.size() != 0) {
            mAssignees = userIds;

            if (mCurrentState != null) {
                ArrayList<String> assignees = new ArrayList<String>();
                assignees.addAll(mAssignees);
                mCurrentState.putStringArrayList(ASSIGNEE, assignees);
            }
            mHasChange = true;
        }
        else if (mCurrentState != null) {
            mCurrentState.remove(ASSIGNEE);
        }
    }


    /**
     * Builds the assigned-to text. One id shows "yourself" or that user's nickname; an unknown
     * user leaves the text as it was. Otherwise "yourself" comes first, then the nicknames of
     * known others; for example self, A, B and C make four names and use task_assigned_four with
     * the first two and 2. Unknown ids are skipped, so two ids with one unknown use the
     * single-name form. Needs mUsers and mCurrentUserId.
     */
    protected void updateAssigneesSection() {
        if (getActivity() != null) {
            if (mAssignees.size() == 1) {
                String singleAssignee = mAssignees.iterator().next();
                if (mCurrentUserId.equals(singleAssignee)) {
                    mAssigneeText.setText(R.string.task_assigned_yourself);
                }
                else {
                    CabinUser assigneeObj = mUsers.get(singleAssignee);
                    if (assigneeObj != null) {
                        mAssigneeText.setText(Html.fromHtml(
                                getString(R.string.task_assigned_other, assigneeObj.getNickname())));
                    }
                }
            } else {
                boolean assignedToSelf = mAssignees.contains(mCurrentUserId);

                List<String> assignees = new ArrayList<String>();
                for (String assigneeId : mAssignees) {
                    CabinUser user = mUsers.get(assigneeId);
                    if (user == null || user.getId().equals(mCurrentUserId)) {
                        continue;
                    }
                    assignees.add(user.getNickname());
                }
                if (assignedToSelf) {
                    assignees.add(0, getString(R.string.task_assign_yourself_name));
                }

                if (assignees.size() == 2) {
                    mAssigneeText.setText(Html.fromHtml(getString(R.string.task_assigned_two, assignees.get(0), assignees.get(1))));
                }
                else if (assignees.size() == 3) {
                    mAssigneeText.setText(Html.fromHtml(getString(R.string.task_assigned_three,
                            assignees.get(0), assignees.get(1), assignees.get(2))));
                }
                else if (assignees.size() > 3) {
                    mAssigneeText.setText(Html.fromHtml(getString(R.string.task_assigned_four,
                            assignees.get(0), assignees.get(1), assignees.size() - 2)));
                }
                else if (assignees.size() > 0) {
                    mAssigneeText.setText(Html.fromHtml(getString(R.string.task_assigned_other, assignees.get(0))));
                }
            }
        }
    }

    /**
     * Snapshot read by onResume and by callbacks that arrive while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        mCurrentState = new Bundle();
        storeInBundle(mCurrentState);
    }

    /**
     * Merges the recurrence fragment's result into the snapshot, not into the fields; onResume's
     * loadCurrentState then applies it. Each value that differs from the snapshot sets
     * mUpdateRecurrenceSchedule and the saved flag. It does nothing unless the user submitted, and
     * it needs mCurrentState, which exists between onPause and onResume.
     */
    public void updateRecurringSchedule(SpecifyRecurrenceScheduleFragment specifyRecurrenceDetailsFragment) {
        if (specifyRecurrenceDetailsFragment.isUserHasSubmittedChanges()) {
            if (specifyRecurrenceDetailsFragment.getSchedule() == null) {
                mCurrentState.remove(RECURRENCE_SCHEDULE);
                mUpdateRecurrenceSchedule = true;
            }
            else {
                if (!specifyRecurrenceDetailsFragment.getSchedule().toString()
                        .equals(mCurrentState.getString(RECURRENCE_SCHEDULE))) {
                    mUpdateRecurrenceSchedule = true;
                }
                mCurrentState.putString(RECURRENCE_SCHEDULE, specifyRecurrenceDetailsFragment.getSchedule().toString());
            }
            
            // For example, a saved count of -1 and a new count of 5 differ, so the schedule is
            // marked for recreation.
            if (mCurrentState.getInt(RECURRENCE_TIMES, -1)
                    != specifyRecurrenceDetailsFragment.getNumberOfTimes()) {
                mUpdateRecurrenceSchedule = true;
                mCurrentState.putInt(RECURRENCE_TIMES, specifyRecurrenceDetailsFragment.getNumberOfTimes());
            }
            
            if (mCurrentState.getLong(RECURRENCE_END_DATE, 0)
                    != specifyRecurrenceDetailsFragment.getEndDate()) {
                mUpdateRecurrenceSchedule = true;
                mCurrentState.putLong(RECURRENCE_END_DATE, specifyRecurrenceDetailsFragment.getEndDate());
            }

            if (mUpdateRecurrenceSchedule) {
                mCurrentState.putBoolean(RECURRENCE_SCHEDULE_UPDATED, true);
            }
        }
    }

    /**
     * Shows the recurring label with the schedule's short name and slides the clear button in; a
     * null schedule restores the default text. Schedules not matched by a case leave the text as
     * it was.
     */
    protected void updateRecurrenceButtonText() {
        if (mRecurrenceSchedule == null) {
            mSetRecurringButton.setText(R.string.task_btn_recurring);
        }
        else {
            switch (mRecurrenceSchedule) {
                case Daily:
                    mSetRecurringButton.setText(getString(R.string.task_btn_recurring_set,
                            getString(R.string.task_recurrance_daily_short)));
                    break;
                case BiWeekly:
                    mSetRecurringButton.setText(getString(R.string.task_btn_recurring_set,
                            getString(R.string.task_recurrance_biweekly_short)));
                    break;
                case Monthly:
                    mSetRecurringButton.setText(getString(R.string.task_btn_recurring_set,
                            getString(R.string.task_recurrance_monthly_short)));
                    break;
                case Weekly:
                    mSetRecurringButton.setText(getString(R.string.task_btn_recurring_set,
                            getString(R.string.task_recurrance_weekly_short)));
                    break;
                case Yearly:
                    mSetRecurringButton.setText(getString(R.string.task_btn_recurring_set,
                            getString(R.string.task_recurrance_yearly_short)));
                    break;
            }
            CircusAnimationUtils.runSimpleSlideInFromRight(mClearRecurringButton, BUTTON_CLEAR_ANIMATION_DURATION);
        }
    }

    /**
     * Dropdown adapter that checks the row whose id equals mSelectedGroup and gives the last row a
     * footer background.
     */
    protected static class GroupSpinnerAdapter extends ArrayAdapter<CabinGroup> implements SpinnerAdapter {
        private static class ViewHolder {
            TextView name;
            ImageView checkbox;
        }

        protected String mSelectedGroup;

        public GroupSpinnerAdapter(Context context, List<CabinGroup> objects) {
            // No layout resource is passed, because getView inflates its own row layout.
            super(context, -1, objects);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse their ViewHolder, and every bind resets the checkmark and
            // background so a reused row does not keep its old state.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.reminders_group_spinner_item, null);

                ViewHolder holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.group_name);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.selected_group);
                convertView.setTag(holder);
            }

            CabinGroup item = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.name.setText(item.getName());

            if (item.getId().equals(mSelectedGroup)) {
                holder.checkbox.setImageResource(R.drawable.checkmark);
            }
            else {
                holder.checkbox.setImageDrawable(null);
            }

            if (position == getCount() - 1) {
                convertView.setBackgroundResource(R.drawable.reminder_groups_footer_background);
            }
            else {
                convertView.setBackgroundResource(R.drawable.reminder_groups_item_background);
            }

            return convertView;
        }

        /**
         * The dropdown uses the same row view as the closed spinner.
         */
        @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        /**
         * Returns this so notifyDataSetChanged can be chained, as onSelectGroup does.
         */
        public GroupSpinnerAdapter selectGroup(String groupId) {
            mSelectedGroup = groupId;
            return this;
        }
    }

}
