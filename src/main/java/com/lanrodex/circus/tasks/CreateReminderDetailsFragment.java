/*
 * Backs the screen for creating or editing a task: its description, assignees, deadline, a fixed
 * 15-minute reminder, a location and a recurrence schedule. Edits live in the fragment's fields.
 * They are filled from a Cursor loader for an existing task, or from a saved Bundle, and onDetach
 * snapshots them into mCurrentState so that onCreateView can restore them after another screen has
 * replaced this one. The Done button runs checkChangeScope, which may ask how far an edit to a
 * recurring task reaches, and then onDoneClick. onDoneClick packs the fields into an Intent for
 * PostTaskService and finishes the activity. The location picker and speech recognition return
 * through onActivityResult.
 */
package com.lanrodex.circus.tasks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.base.AssignableContentActivity;
import com.lanrodex.circus.cards.decorator.DecoratorUtils;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.LocationInfo;
import com.lanrodex.circus.models.MediaType;
import com.lanrodex.circus.models.Task;
import com.lanrodex.circus.models.TaskRecurrenceData;
import com.lanrodex.circus.models.impl.TaskRecurrenceDataImpl;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.utils.CircusAnimationUtils;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.DateUtils;
import com.lanrodex.circus.utils.LocationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Each picker button has a matching clear button that slides in while a value is set and slides
 * out when that value is cleared. Every change made through the buttons sets mHasChange, which
 * onDoneClick's caller uses to decide whether anything is sent at all.
 */
@SuppressLint("SimpleDateFormat")
public class CreateReminderDetailsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * These three keys serve two purposes: they are the extras passed to ChooseLocationActivity,
     * and they are the keys for the location fields in the saved-state Bundle.
     */
    public static final String LATITUDE = "Latitude";
    public static final String LONGITUDE = "Longitude";
    public static final String LOCATION_NAME = "LocationName";

    /**
     * The two request codes let onActivityResult tell a speech-recognition result apart from a
     * location-picker result.
     */
    protected static final int REQUEST_CODE_DICTATION = 1000;
    protected static final int REQUEST_CODE_LOCATION = 2000;
    private static final String TAG = CreateReminderDetailsFragment.class.getSimpleName();
    
    /**
     * PRETTY_DATE uses "h", the 1–12 hour, so formatDate appends a separate lowercased AM/PM
     * marker from AM_PM.
     */
    protected static final SimpleDateFormat PRETTY_DATE = new SimpleDateFormat("EEEE, M/d/yyyy, h:mm");
    protected static final SimpleDateFormat AM_PM = new SimpleDateFormat("a");
    /**
     * This is the only loader id this fragment creates or handles.
     */
    private static final int LOADER_TASK = 1;
    
    private static final String PHOTO_ID = "PhotoId";
    private static final String PHOTO_URI = "PhotoUri";
    /**
     * The string value of this key is only used as a Bundle key, so storeInBundle and onCreateView
     * stay consistent as long as both use the constant.
     */
    private static final String REMINDER_POPUP = "ReminderPoup";
    private static final String DATE = "Date";
    private static final String TASK_TEXT = "TaskText";
    private static final String ASSIGNEE = "Assignees";
    private static final String CORRELATION_ID = "CorrelationId";
    private static final String RESET_LOCATION = "ResetLocation";
    protected static final String ORIGINAL_TASK_TEXT = "OriginalTaskText";
    protected static final String BUNDLE_TASK_ID = "TaskId";
    protected static final String TASK_AUTHOR = "Author";
    protected static final String RECURRENCE_SCHEDULE = "RecurrenceSchedule";
    protected static final String RECURRENCE_TIMES = "RecurrenceNumberOfTimes";
    protected static final String RECURRENCE_END_DATE = "RecurrenceEndDate";
    protected static final String RECURRENCE_BASED_ON_TIMES = "RecurrenceBasedOnTimes";
    protected static final String RECURRENCE_SCHEDULE_UPDATED = "RecurrenceScheduleUpdated";
    protected static final String RECURRENCE_CHANGE_SCOPE = "RecurrenceChangeScope";
    protected static final String HAS_TODO_CHANGED = "HasTodoChanged";
    protected static final String RECURRENCE_INSTANCE_NUMBER = "RecurrenceInstanceNumber";
    
    /**
     * The slide duration is 300 ms scaled by the debug multiplier; for example, a multiplier of 1
     * gives 300 ms.
     */
    protected static final int BUTTON_CLEAR_ANIMATION_DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 300;
    protected EditText mTaskText;
    protected String mTaskId;
    protected String mCorrelationId;
    protected String mOriginalTaskText;
    /**
     * This is true when there is something worth submitting. onCreate starts it at true for a new
     * task and false for an existing one, and each edit handler sets it.
     */
    protected boolean mHasChange;
    protected Uri mPhotoUri;
    protected String mPhotoId;
    /**
     * Zero means no deadline. The reminder and recurrence buttons refuse to act while this is 0.
     */
    protected long mDate = 0;
    /**
     * This is either 0 or 15 * 60 * 1000 = 900000 ms, because the reminder button only offers the
     * 15-minute option.
     */
    protected long mReminderPopup = 0;
    protected Button mAddDateButton;
    protected Button mSetReminderButton;
    /**
     * This is the set of user ids sent as ExtraAssignees. onAttach seeds it with the current user,
     * and it is replaced by restored state, by loaded data or by setAssignees.
     */
    protected HashSet<String> mAssignees = new HashSet<String>();
    protected TextView mAssigneeText;
    protected View mEditAssignees;
    protected String mAuthorId;
    protected CircusUser mCurrentUser;
    protected ImageLoader mImageLoader = ImageLoader.getInstance();
    protected View mClearLocationButton;
    protected View mClearDateButton;
    protected Button mSetLocationButton;
    /**
     * This holds the default text of the location button. Comparing the button text against it is
     * how the code tells "no location chosen" apart from a real place name.
     */
    protected String mLocationLabel;
    protected View mButtonHolder;
    /**
     * When these coordinates are null, the location has been cleared; onDoneClick sends
     * coordinates only when both are non-null.
     */
    protected Double mLatitude;
    protected Double mLongitude;
    /**
     * This flag comes from the location picker's "ExtraExitFirst" extra and is forwarded as
     * ExtraResetLocation.
     */
    protected boolean mResetLocation;
    protected Task.RecurrenceSchedule mRecurrenceSchedule;
    protected View mClearReminderButton;
    protected Button mSetRecurringButton;
    protected long mRecurrenceEndDate = 0;
    /**
     * A value of -1 means the recurrence is not limited by a count. Likewise, mRecurrenceEndDate
     * == 0 means it is not limited by an end date.
     */
    protected int mRecurrenceTimes = -1;
    protected View mClearRecurringButton;
    /**
     * This is set when the deadline or the schedule has actually changed. It tells PostTaskService
     * to rebuild the recurrence instances, and it skips the change-scope question.
     */
    protected boolean mUpdateRecurrenceSchedule = false;
    /**
     * This is true when the loaded schedule was limited by a number of times. It is forwarded as
     * ExtraSkipRecurrenceInstances when the schedule is recreated.
     */
    protected boolean mOriginalScheduleBasedOnNumberOfTimes;
    protected ChangeScope mRecurrenceChangeScope;
    /**
     * onDetach fills this snapshot. While the fragment is detached, setAssignees and
     * updateRecurringSchedule write into it, and onCreateView reads it back when there is no
     * savedInstanceState.
     */
    protected Bundle mCurrentState;
    /**
     * This is -1 when unknown, as when onCreateView restores it and the key is absent. Only values
     * above 0 are saved, and only values above 0 trigger ExtraRemoveRecurrence.
     */
    protected int mRecurrenceInstanceNumber;
    
    /**
     * An empty or null taskId leaves the arguments without BUNDLE_TASK_ID, so onCreate treats the
     * fragment as creating a new task.
     */
    public static CreateReminderDetailsFragment newInstance(String taskId)
    {
    	CreateReminderDetailsFragment fragment = new CreateReminderDetailsFragment();
    	Bundle args = new Bundle();
        if (!TextUtils.isEmpty(taskId))
        {
            args.putString(BUNDLE_TASK_ID, taskId);
        }
        fragment.setArguments(args);
    	return fragment;
    }
    
    public CreateReminderDetailsFragment()
    {
        // Required empty public constructor
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// The layout is inflated with a null parent. The fragment framework attaches the returned
    	// view itself.
    	View view = inflater.inflate(R.layout.fragment_create_reminder_details, null);
        
        mEditAssignees = view.findViewById(R.id.edit_assignees);
        mEditAssignees.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getActivity() instanceof AssignableContentActivity)
                {
                    // The keyboard is hidden before the assignee editor opens so that it does not
                    // cover that screen.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mTaskText.getWindowToken(), 0);
                    ((AssignableContentActivity) getActivity()).editAssignees(mAssignees);
                    
                    EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "edit_assignees", null);
                }
            }
        });

        mAssigneeText = (TextView) view.findViewById(R.id.assignee_text);
        view.findViewById(R.id.dictate).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button row is hidden while the recognizer is showing. It reappears if no
                // recognizer activity exists, or in onResume when the fragment comes back.
                mButtonHolder.setVisibility(View.GONE);
            	Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            	voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            	voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.task_description_dictation_hint));
            	// Only one recognition result is requested, and onActivityResult uses just the
            	// first entry.
            	voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                try
                {
                	startActivityForResult(voiceIntent, REQUEST_CODE_DICTATION);
                }
                catch (ActivityNotFoundException e)
                {
                    Log.w(TAG, "Could not find dictatation activity.");
                    mButtonHolder.setVisibility(View.VISIBLE);
                }
                
                EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                                "dictate_button", null);
            }
        });
        mTaskText = (EditText) view.findViewById(R.id.taskDescription);
        
        mSetLocationButton = (Button) view.findViewById(R.id.reminder_location);
        mSetLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
        		Intent intent = new Intent(getActivity(), ChooseLocationActivity.class);
        		intent.putExtra(LATITUDE, mLatitude);
        		intent.putExtra(LONGITUDE, mLongitude);
        		// The current name is forwarded only when the button shows a chosen place rather
        		// than the default label.
        		if (!mSetLocationButton.getText().equals(mLocationLabel))
        		{
        		    intent.putExtra(LOCATION_NAME, mSetLocationButton.getText().toString());
        		}
        		startActivityForResult(intent, REQUEST_CODE_LOCATION);
        		
        		EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                                "set_location_button", null);
            }
        });
        
        mClearLocationButton = view.findViewById(R.id.clear_location);
        mClearLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Setting the coordinates to null is what makes onDoneClick and storeInBundle omit
                // the location.
                mLatitude = null;
                mLongitude = null;
                mSetLocationButton.setText(getString(R.string.task_btn_location));
                setDrawableLeft(mSetLocationButton, R.drawable.reminder_set_location_selector);
                CircusAnimationUtils.runSimpleSlideOutToRight(mClearLocationButton, BUTTON_CLEAR_ANIMATION_DURATION);
                
                EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                                "clear_location_button", null);
                mHasChange = true;
            }
        });
        
        mAddDateButton = (Button) view.findViewById(R.id.date);
        mAddDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onAddDateClick(mAddDateButton);
            }
        });
        
        mClearDateButton = view.findViewById(R.id.clear_date);
        mClearDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the deadline also clears the reminder and the recurrence below it,
                // because both require a deadline; their buttons refuse to set a value while mDate
                // is 0.
                mDate = 0;
                mAddDateButton.setText(getString(R.string.task_btn_date));
                setDrawableLeft(mAddDateButton, R.drawable.calendar_selector);
                CircusAnimationUtils.runSimpleSlideOutToRight(mClearDateButton, BUTTON_CLEAR_ANIMATION_DURATION);
                
                EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                                "clear_date_button", null);
                
                // Also clear any dependencies
                if (mReminderPopup != 0)
                {
                    mReminderPopup = 0;
                    mSetReminderButton.setText(getString(R.string.task_btn_reminder_popup));
                    setDrawableLeft(mSetReminderButton, R.drawable.reminder_set_reminder_selector);
                    CircusAnimationUtils.runSimpleSlideOutToRight(mClearReminderButton, BUTTON_CLEAR_ANIMATION_DURATION);
                }
                
                if (mRecurrenceSchedule != null)
                {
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
        mSetReminderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping the button again while a reminder is set does nothing. Only the clear
                // button removes the reminder.
                if (mReminderPopup == 0)
                {
                    if (mDate == 0)
                    {
                        Toast.makeText(getActivity(), R.string.task_reminder_cannot_set, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        mReminderPopup = 15 * 60 * 1000;
                        mSetReminderButton.setText(R.string.task_reminder_popup_15);
                        CircusAnimationUtils.runSimpleSlideInFromRight(mClearReminderButton, BUTTON_CLEAR_ANIMATION_DURATION);
                        
                        EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                                        "set_reminder_popup_15min", null);
                        
                        mHasChange = true;
                    }
                }
            }
        });
        
        mClearReminderButton = view.findViewById(R.id.clear_popup);
        mClearReminderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mReminderPopup = 0;
                mSetReminderButton.setText(getString(R.string.task_btn_reminder_popup));
                setDrawableLeft(mSetReminderButton, R.drawable.reminder_set_reminder_selector);
                CircusAnimationUtils.runSimpleSlideOutToRight(mClearReminderButton, BUTTON_CLEAR_ANIMATION_DURATION);
                
                EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                                "clear_reminder_popup_button", null);
                
                mHasChange = true;
            }
        });
        
        mSetRecurringButton = (Button) view.findViewById(R.id.reminder_recurring);
        mSetRecurringButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The recurrence editor needs a start date, and that start date is mDate. It opens
                // only when the host is a CreateTaskActivity, which then shows the editor, and it
                // receives the current schedule, count, date and end date.
                if (mDate == 0)
                {
                    Toast.makeText(getActivity(), R.string.task_recurring_cannot_set, Toast.LENGTH_SHORT).show();
                }
                else if (getActivity() instanceof CreateTaskActivity)
                {
                    ((CreateTaskActivity) getActivity()).showSpecifyRecurrenceScheduleFragment(mRecurrenceSchedule, 
                            mRecurrenceTimes, mDate, mRecurrenceEndDate);
                }
            }
        });
        
        mClearRecurringButton = view.findViewById(R.id.clear_recurring);
        mClearRecurringButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mRecurrenceSchedule = null;
                mRecurrenceEndDate = 0;
                mRecurrenceTimes = -1;
                updateRecurrenceButtonText();
                setDrawableLeft(mSetRecurringButton, R.drawable.reminder_set_recurring_selector);
                CircusAnimationUtils.runSimpleSlideOutToRight(mClearRecurringButton, BUTTON_CLEAR_ANIMATION_DURATION);
                
                EasyTracker.getTracker().sendEvent("tasks", "button_pressed",
                                "clear_recurring", null);
                
                mHasChange = true;
            }
        });
        
        mButtonHolder = view.findViewById(R.id.button_holder);
        
        Button doneButton = (Button) view.findViewById(R.id.positive_button);
        // mTaskId is already set in onCreate, which runs before onCreateView, so editing an
        // existing task shows Save instead of the default label.
        if (!TextUtils.isEmpty(mTaskId))
        {
            doneButton.setText(R.string.save);
        }
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A text change counts as a change. For a new task mOriginalTaskText is null, but
                // mHasChange is already true from onCreate.
                mHasChange |= !mTaskText.getText().toString().equals(mOriginalTaskText);
                if (mHasChange || mUpdateRecurrenceSchedule)
                {
                    checkChangeScope(v);
                }
                else
                {
                    getActivity().finish();
                }
            }
        });
        
        // The coordinates start as non-null placeholders, which restore or loading overwrite.
        // While the button still shows the default label, onDoneClick sends no location whatever
        // these hold.
        mLatitude = Double.MAX_VALUE;
        mLongitude = Double.MAX_VALUE;
        
        Bundle bundleToLoad = null;
        // A framework-saved state takes priority over the onDetach snapshot; if neither exists,
        // the fragment is either new or loads an existing task.
        if (savedInstanceState != null)
        {
        	bundleToLoad = savedInstanceState;
        }
        else if (mCurrentState != null)
        {
        	bundleToLoad = mCurrentState;
        }
        
        if (bundleToLoad != null)
        {
            mHasChange = bundleToLoad.getBoolean(HAS_TODO_CHANGED);
            mCorrelationId = bundleToLoad.getString(CORRELATION_ID);
        	mDate = bundleToLoad.getLong(DATE);
            // A stored date of 0 means no deadline, so the date button keeps its default text and
            // the clear button stays hidden.
            if (mDate != 0)
            {
                String niceDate = formatDate(mDate);
                Log.d(TAG, "Setting datetime of task to " + niceDate);
                mAddDateButton.setText(niceDate);
                CircusAnimationUtils.runSimpleSlideInFromRight(mClearDateButton, BUTTON_CLEAR_ANIMATION_DURATION);
            }
            mReminderPopup = bundleToLoad.getLong(REMINDER_POPUP);
            // Any nonzero stored reminder is shown as the 15-minute option, which is the only one
            // this screen sets.
            if (mReminderPopup != 0)
            {
                mSetReminderButton.setText(R.string.task_reminder_popup_15);
                CircusAnimationUtils.runSimpleSlideInFromRight(mClearReminderButton, BUTTON_CLEAR_ANIMATION_DURATION);
            }
            mAuthorId = bundleToLoad.getString(TASK_AUTHOR);
            String text = bundleToLoad.getString(TASK_TEXT);
            if (!TextUtils.isEmpty(text))
            {
            	mTaskText.setText(text);
            }
            mOriginalTaskText = bundleToLoad.getString(ORIGINAL_TASK_TEXT);
            
            // Bundle.getDouble returns 0.0 when the key is absent, and storeInBundle skips these
            // keys when the coordinates are null.
            mLatitude = bundleToLoad.getDouble(LATITUDE);
            mLongitude = bundleToLoad.getDouble(LONGITUDE);
            
            String locationName = bundleToLoad.getString(LOCATION_NAME);
            if (!TextUtils.isEmpty(locationName))
            {
                mSetLocationButton.setText(locationName);
                CircusAnimationUtils.runSimpleSlideInFromRight(mClearLocationButton, BUTTON_CLEAR_ANIMATION_DURATION);
            }
            mResetLocation = bundleToLoad.getBoolean(RESET_LOCATION);
            
            // Calling updateRecurrenceButtonText on both branches keeps the button text in step
            // with the restored schedule, or resets it to the default when there is none.
            if (bundleToLoad.containsKey(RECURRENCE_SCHEDULE))
            {
                mRecurrenceSchedule = TaskRecurrenceDataImpl.parseSchedule(bundleToLoad.getString(RECURRENCE_SCHEDULE));
                updateRecurrenceButtonText();
            }
            else
            {
                mRecurrenceSchedule = null;
                updateRecurrenceButtonText();
            }
            mRecurrenceTimes = bundleToLoad.getInt(RECURRENCE_TIMES, -1);
            mRecurrenceEndDate = bundleToLoad.getLong(RECURRENCE_END_DATE, 0);
            mUpdateRecurrenceSchedule = bundleToLoad.getBoolean(RECURRENCE_SCHEDULE_UPDATED, false);
            mOriginalScheduleBasedOnNumberOfTimes = bundleToLoad.getBoolean(RECURRENCE_BASED_ON_TIMES, false);
            
            String changeScopeString = bundleToLoad.getString(RECURRENCE_CHANGE_SCOPE);
            if (!TextUtils.isEmpty(changeScopeString))
            {
                // valueOf parses the enum name that storeInBundle wrote with toString.
                mRecurrenceChangeScope = ChangeScope.valueOf(changeScopeString);
            }
            mRecurrenceInstanceNumber = bundleToLoad.containsKey(RECURRENCE_INSTANCE_NUMBER) 
                    ? bundleToLoad.getInt(RECURRENCE_INSTANCE_NUMBER) : -1;
        	
        	ArrayList<String> assignees = bundleToLoad.getStringArrayList(ASSIGNEE);
            // A null list leaves the current set as it is, for example the current user added in
            // onAttach.
            if (assignees != null)
            {
                mAssignees.clear();
                mAssignees.addAll(assignees);
            }
        }
        else
        {
            // The task is loaded from the provider only on a first creation with a task id. The
            // loader arguments carry BUNDLE_TASK_ID for onCreateLoader.
            if (!TextUtils.isEmpty(mTaskId))
            {
                getLoaderManager().initLoader(LOADER_TASK, getArguments(), this);
            }
        }
        
        // This depends on mCurrentUser, which onAttach sets, and onAttach runs before
        // onCreateView.
        updateAssigneesSection();
        
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // An existing task starts with no change, so Done with nothing edited simply finishes. A
        // new task always counts as changed.
        if (getArguments() != null && getArguments().containsKey(BUNDLE_TASK_ID))
        {
        	mTaskId = getArguments().getString(BUNDLE_TASK_ID);
        	mHasChange = false;
        }
        else
        {
        	mHasChange = true;
        }
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // The current user is needed both for the default assignee and for the "yourself" labels
        // in updateAssigneesSection.
        mCurrentUser = CircusService.INSTANCE.getCurrentUser(getActivity());
        
        // Defaults the assignee to the current user only when nothing is assigned yet. Restored or
        // loaded assignees replace this set later.
        if (mAssignees.size() <= 0 && mCurrentUser != null)
        {
            mAssignees.add(mCurrentUser.getId());
        }
        
        // The label is read here rather than in onCreateView because the listeners and the save
        // logic compare button text against it.
        mLocationLabel = getString(R.string.task_btn_location);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getTracker().sendView(TAG);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // This brings the button row back after it was hidden for dictation.
        mButtonHolder.setVisibility(View.VISIBLE);
    }
    
    @TargetApi(12)
    public void onAddDateClick(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_datetime_picker, null);
        
        final TextView errorMessage = (TextView) layout.findViewById(R.id.datePickerError);
        
        final UnifiedCalendarViewInterface calendar = new UnifiedCalendarViewInterface(layout.findViewById(R.id.datePicker));

        final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePicker);
        // An existing deadline in the past opens the calendar on today but keeps the old time of
        // day in the picker.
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
            Calendar deadlineCalendar = Calendar.getInstance();
            // With no deadline, the time is rounded up to the next half hour; for example, 14:10
            // becomes 14:30 and 14:45 becomes 15:00. The picker keeps its default date and hour
            // otherwise.
            if (deadlineCalendar.get(Calendar.MINUTE) < 30)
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
        // The buttons are given null listeners here and rewired after show(). A dialog button's
        // own listener would always dismiss the dialog, and the positive button must be able to
        // stay open to show the error.
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Override the button click target because the dialog is going to have an error state
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                
                EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "cancel_date_button", null);
            }
        });

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getInstance starts from the current moment, so the seconds and milliseconds of
                // now remain in the new deadline.
                Calendar deadline = Calendar.getInstance();

                deadline.set(Calendar.YEAR, calendar.getYear());
                deadline.set(Calendar.MONTH, calendar.getMonth());
                deadline.set(Calendar.DAY_OF_MONTH, calendar.getDayOfMonth());
                deadline.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                deadline.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                
                Calendar oldDeadline = DateUtils.getCalendar(mDate);
                long newDate = mDate;
                // The comparison covers day, hour and minute only. If none of them changed,
                // newDate stays exactly mDate, so reopening the dialog and pressing OK does not
                // flag the schedule for recreation.
                if (!DateUtils.isSameDay(deadline, oldDeadline)
                        || oldDeadline.get(Calendar.HOUR_OF_DAY) != timePicker.getCurrentHour()
                        || oldDeadline.get(Calendar.MINUTE) != timePicker.getCurrentMinute())
                {
                    Log.d(TAG, "Start date has changed, recurrence schedule will be updated (if applicable)");
                    // mDate is replaced only after the past-date check, so a rejected past time
                    // leaves mDate and mUpdateRecurrenceSchedule untouched.
                    newDate = deadline.getTimeInMillis();
                }

                // A past time keeps the dialog open with the error visible. This also applies to
                // an unchanged deadline that has since passed.
                if (newDate < System.currentTimeMillis())
                {
                    errorMessage.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Only a real change to the deadline marks the recurrence for recreation,
                    // because the instances are generated from this start date.
                    if (newDate != mDate)
                    {
                        mDate = newDate;
                        mUpdateRecurrenceSchedule = true;
                    }
                    errorMessage.setVisibility(View.GONE);
                    // mDate is formatted here, not newDate, because after the check above the two
                    // values are equal.
                    String niceDate = formatDate(mDate);
                    Log.d(TAG, "Setting datetime of task to " + niceDate);
                    mAddDateButton.setText(niceDate);

                    CircusAnimationUtils.runSimpleSlideInFromRight(mClearDateButton, BUTTON_CLEAR_ANIMATION_DURATION);
                    dialog.dismiss();
                    
                    EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "add_date_button", null);
                }
            }
        });
        
        EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "date_button", null);
    }
    
    public void checkChangeScope(final View view)
    {
        // Ask for the change scope only when editing an existing recurring task
        // whose recurrence schedule has not been changed.
        if (mRecurrenceSchedule != null && 
                !TextUtils.isEmpty(mTaskId) && 
                !mUpdateRecurrenceSchedule)
        {
            // The positive button applies the edit to this instance only and the negative one to
            // all instances. Both then continue to onDoneClick with the chosen scope.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.task_recurrance_change_question);
            builder.setPositiveButton(R.string.task_recurrance_change_instance, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mRecurrenceChangeScope = ChangeScope.OnlyThis;
                            onDoneClick(view);
                        }
                    }).setNegativeButton(R.string.task_recurrance_change_all, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mRecurrenceChangeScope = ChangeScope.All;
                            onDoneClick(view);
                        }
                    });
            
            builder.show();
        }
        else
        {
            // New tasks, tasks without a schedule and tasks whose schedule changed go straight on,
            // leaving mRecurrenceChangeScope as it was.
            onDoneClick(view);
        }
    }
    
    public void onDoneClick(View view)
    {
        String task = mTaskText.getText().toString();
        // An empty description blocks submission. The field shows the error and takes focus, and
        // the screen stays open.
        if (task == null || task.isEmpty())
        {
            mTaskText.setError(getString(R.string.task_description_empty));
            mTaskText.requestFocus();
        }
        else
        {
            mTaskText.setError(null);
            Intent intent = new Intent(getActivity(), PostTaskService.class);
            intent.setAction("com.lanrodex.circus.task.add");
            intent.putExtra("ExtraContent", task);
            // The assignee set is sent as a String array; its order follows the set's iteration
            // order.
            intent.putExtra("ExtraAssignees", mAssignees.toArray(new String[0]));
            // The photo extras are sent only when mPhotoUri is set; nothing in the shown code
            // assigns it apart from storeInBundle's saved copy.
            if (mPhotoUri != null)
            {
                intent.putExtra("ExtraMediaFileName", mPhotoId);
                intent.putExtra("ExtraMediaUrl", mPhotoUri);
                intent.putExtra("ExtraMediaType", MediaType.PHOTO.toString());
            }
            if (mDate != 0)
            {
                intent.putExtra("ExtraDeadline", mDate);
            }
            if (mReminderPopup != 0)
            {
                intent.putExtra("ExtraReminderPopup", mReminderPopup);
            }
            // The id and correlation id are sent only when editing an existing task. They are what
            // distinguishes an edit from a new task for the service.
            if (!TextUtils.isEmpty(mTaskId))
            {
                intent.putExtra("ExtraId", mTaskId);
                intent.putExtra("ExtraCorrelationId", mCorrelationId);
            }
            if (!TextUtils.isEmpty(mAuthorId))
            {
                intent.putExtra("ExtraAuthor", mAuthorId);
            }
            String locationName = mSetLocationButton.getText().toString();
            // The location is sent only when both coordinates exist and the button shows a chosen
            // name. The name passes through LocationUtils.convertLabelToLocation before it is
            // sent.
            if (mLatitude != null && mLongitude != null && !mLocationLabel.equals(locationName))
            {
                intent.putExtra("ExtraLatitude", mLatitude);
                intent.putExtra("ExtraLongitude", mLongitude);
                intent.putExtra("ExtraLocationName", LocationUtils.convertLabelToLocation(getActivity(), locationName));
                intent.putExtra("ExtraResetLocation", mResetLocation);
            }
            // Recurrence is considered only when there is a deadline, since mDate is the first
            // occurrence.
            if (mRecurrenceSchedule != null && mDate != 0)
            {
                TaskRecurrenceData recurrenceData = new TaskRecurrenceDataImpl();
                recurrenceData.setSchedule(mRecurrenceSchedule);
                
                boolean actuallyReoccurs = false;
                
                // A count above 1 means the task repeats. A count of exactly 1 is recorded but
                // does not count as repeating.
                if (mRecurrenceTimes != -1)
                {
                    recurrenceData.setNumberOfTimes(mRecurrenceTimes);
                    if (mRecurrenceTimes > 1)
                    {
                        actuallyReoccurs = true;
                    }
                }
                // When an end date is set, the instance count decides alone and overrides the
                // count check. For example, times 3 with an end date that leaves only one instance
                // ends with actuallyReoccurs false.
                if (mRecurrenceEndDate != 0)
                {
                    recurrenceData.setEndDate(mRecurrenceEndDate);
                    if (RemindersHelper.buildRecurringScheduleInstances(mDate, 
                            mRecurrenceSchedule, 
                            mRecurrenceEndDate).size() > 1)
                    {
                        actuallyReoccurs = true;
                    }
                    else
                    {
                        actuallyReoccurs = false;
                    }
                }
                // When the schedule would yield a single occurrence, no recurrence data is sent at
                // all. The extras that rebuild or scope the recurrence are also skipped.
                if (actuallyReoccurs)
                {
                    intent.putExtra("ExtraRecurrenceData", 
                            recurrenceData.getAsJsonString());
                    
                    // Recreate the schedule instances when the schedule has been changed.
                    if (mUpdateRecurrenceSchedule)
                    {
                        intent.putExtra("ExtraRecreateRecurrence", true);
                        intent.putExtra("ExtraSkipRecurrenceInstances", 
                                mOriginalScheduleBasedOnNumberOfTimes);
                    }
                    
                    // Apply to all instances, or only to this instance of the schedule.
                    if (mRecurrenceChangeScope == ChangeScope.All)
                    {
                        intent.putExtra("ExtraApplyToAllRecurrenceInstances", true);
                    }
                    else
                    {
                        intent.putExtra("ExtraRecurrenceInstanceNumber", mRecurrenceInstanceNumber);
                    }
                }
                else
                {
                    Log.d(TAG, "Not adding recurrence schedule as specified parameters does not cause "
                    		+ "event to reoccur.");
                }
            }
            else if (mRecurrenceInstanceNumber > 0)
            {
                intent.putExtra("ExtraRemoveRecurrence", true);
            }
            
            getActivity().startService(intent);
            // This result code goes to the calling activity before finish(), so the caller can
            // react to the submission.
            getActivity().setResult(577342);
            getActivity().finish();
            
            EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "done_button", null);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        storeInBundle(outState);
    }
    
	/**
	 * Every edited field is written here, because both onSaveInstanceState and the onDetach
	 * snapshot rely on this single method for what onCreateView restores.
	 */
	protected void storeInBundle(Bundle outState)
    {
        outState.putBoolean(HAS_TODO_CHANGED, mHasChange);
        
        outState.putString(CORRELATION_ID, mCorrelationId);
        outState.putString(TASK_AUTHOR, mAuthorId);
        outState.putString(TASK_TEXT, mTaskText.getText().toString());
        outState.putString(ORIGINAL_TASK_TEXT, mOriginalTaskText);
        outState.putLong(DATE, mDate);
        outState.putLong(REMINDER_POPUP, mReminderPopup);
        outState.putParcelable(PHOTO_URI, mPhotoUri);
        outState.putString(PHOTO_ID, mPhotoId);
        // Null coordinates are left out, so a cleared location is restored as 0.0 by
        // Bundle.getDouble.
        if (mLatitude != null)
        {
            outState.putDouble(LATITUDE, mLatitude);
        }
        if (mLongitude != null)
        {
            outState.putDouble(LONGITUDE, mLongitude);
        }
        
        String locationName = mSetLocationButton.getText().toString();
        // The location name is stored only when it differs from the default label. On restore, a
        // missing name leaves the button at its default label.
        if (!mLocationLabel.equals(locationName))
        {
            outState.putString(LOCATION_NAME, locationName);
        }
        
        outState.putBoolean(RESET_LOCATION, mResetLocation);
        
        // The schedule is stored by its enum name; a missing key restores it as null.
        if (mRecurrenceSchedule != null)
        {
            outState.putString(RECURRENCE_SCHEDULE, mRecurrenceSchedule.toString());
        }
        outState.putInt(RECURRENCE_TIMES, mRecurrenceTimes);
        outState.putLong(RECURRENCE_END_DATE, mRecurrenceEndDate);
        outState.putBoolean(RECURRENCE_BASED_ON_TIMES, mOriginalScheduleBasedOnNumberOfTimes);
        outState.putBoolean(RECURRENCE_SCHEDULE_UPDATED, mUpdateRecurrenceSchedule);
        if (mRecurrenceChangeScope != null)
        {
            outState.putString(RECURRENCE_CHANGE_SCOPE, mRecurrenceChangeScope.toString());
        }
        
        // The instance number is stored only when it is above 0, so restore maps its absence to
        // -1.
        if (mRecurrenceInstanceNumber > 0)
        {
            outState.putInt(RECURRENCE_INSTANCE_NUMBER, mRecurrenceInstanceNumber);
        }
        
        // The set is copied into an ArrayList because a Bundle stores string lists, not sets.
        ArrayList<String> assignees = new ArrayList<String>();
		assignees.addAll(mAssignees);
		outState.putStringArrayList(ASSIGNEE, assignees);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        Loader<Cursor> loader = null;
        switch (id)
        {
        case LOADER_TASK:
            // The selection has one argument, the task id, which comes from the Bundle given to
            // initLoader, meaning the fragment arguments.
            loader = new CursorLoader(getActivity(), CircusContentContract.Tasks.CONTENT_URI, null, "id = $1", new String[] { bundle.getString(BUNDLE_TASK_ID) }, null);
            break;
        }
        return loader;
    }
    
    @Override
    @TargetApi(11)
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        switch (loader.getId())
        {
        case LOADER_TASK:
            // An empty cursor leaves every field at its defaults, so the screen behaves as for a
            // new task apart from mTaskId.
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                
                mAuthorId = CursorUtils.safeGetString(cursor, "author");
                mOriginalTaskText = CursorUtils.safeGetString(cursor, "textContent");
                    mTaskText.setText(mOriginalTaskText);
                mCorrelationId = CursorUtils.safeGetString(cursor, "correlationId");
                
                // This column is read with getColumnIndexOrThrow, so a missing "assignedTo" column
                // throws, unlike the safeGet reads around it. The loaded task has exactly one
                // assignee, which replaces the default set.
                String assignee = cursor.getString(cursor.getColumnIndexOrThrow("assignedTo"));
                mAssignees.clear();
                mAssignees.add(assignee);
                updateAssigneesSection();
                
                LocationInfo locationMetadata = new LocationInfo(CursorUtils.safeGetString(cursor, "locationInfo"));
                String location = locationMetadata.getLabel();
                if (TextUtils.isEmpty(location))
                {
                    mSetLocationButton.setText(mLocationLabel);
                }
                else
                {
                    mSetLocationButton.setText(location);
                    // The clear button slides in only when it is not already visible, because the
                    // loader can deliver results more than once.
                    if (mClearLocationButton.getVisibility() != View.VISIBLE)
                    {
                        CircusAnimationUtils.runSimpleSlideInFromRight(mClearLocationButton, BUTTON_CLEAR_ANIMATION_DURATION);
                    }
                }
                // A missing coordinate becomes 0.0 rather than null.
                mLatitude = CursorUtils.safeGetDouble(cursor, "latitude", 0.0);
                mLongitude = CursorUtils.safeGetDouble(cursor, "longitude", 0.0);
                
                mDate = CursorUtils.safeGetLong(cursor, "dueDate", 0);
                if (mDate != 0)
                {
                    String niceDate = formatDate(mDate);
                    Log.d(TAG, "Setting datetime of task to " + niceDate);
                    mAddDateButton.setText(niceDate);
                    
                    if (mClearDateButton.getVisibility() != View.VISIBLE)
                    {
                        CircusAnimationUtils.runSimpleSlideInFromRight(mClearDateButton, BUTTON_CLEAR_ANIMATION_DURATION);
                    }
                }
                mReminderPopup = CursorUtils.safeGetLong(cursor, "reminderInterval", 0);
                if (mReminderPopup != 0)
                {
                    mSetReminderButton.setText(R.string.task_reminder_popup_15);
                    
                    if (mClearReminderButton.getVisibility() != View.VISIBLE)
                    {
                        CircusAnimationUtils.runSimpleSlideInFromRight(mClearReminderButton, BUTTON_CLEAR_ANIMATION_DURATION);
                    }
                }
                
                String taskRecurrenceJson = CursorUtils.safeGetString(cursor, "recurrenceData");
                if (!TextUtils.isEmpty(taskRecurrenceJson))
                {
                    TaskRecurrenceData recurrenceData = new TaskRecurrenceDataImpl(taskRecurrenceJson);
                    mRecurrenceSchedule = recurrenceData.getSchedule();
                    mRecurrenceTimes = recurrenceData.getNumberOfTimes();
                    mRecurrenceEndDate = recurrenceData.getEndDate();
                    // Whether the original schedule was count-based is derived from the loaded
                    // count: anything other than -1 counts as count-based.
                    mOriginalScheduleBasedOnNumberOfTimes = mRecurrenceTimes != -1;
                    mRecurrenceInstanceNumber = recurrenceData.getInstanceNumber();
                }
                // This runs even without recurrence data, so the button shows the loaded schedule
                // or the default text.
                updateRecurrenceButtonText();
                
                String id = CursorUtils.safeGetString(cursor, "id");
                // A task that comes back with an id hides the assignee editor, so existing tasks
                // keep their assignee.
                if (!TextUtils.isEmpty(id))
                {
                    mEditAssignees.setVisibility(View.INVISIBLE);
                }
            }
            break;
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Do nothing
    }
    
    @SuppressLint("DefaultLocale")
	protected String formatDate(long timestamp)
    {
        Date date = new Date(timestamp);
        // The result has the form weekday, M/d/yyyy, h:mm followed by a lowercase marker, with a
        // time part such as "2:05pm".
        return PRETTY_DATE.format(date) + AM_PM.format(date).toLowerCase();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.v(TAG, "onActivityResult: " + requestCode + " " + resultCode);

        // A dictation result is accepted whenever data is present; resultCode is not checked for
        // this request.
        if (requestCode == REQUEST_CODE_DICTATION && data != null)
        {
        	ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        	if (result != null && !result.isEmpty())
        	{
        		// The first recognized phrase replaces the whole description, with its first
        		// letter capitalized.
        		mTaskText.setText(DecoratorUtils.capitalizeFirstLetter(result.get(0)));
        	}
        	else
        	{
        		Log.d(TAG, "No dication result returned.");
        	}
        }
        else if (requestCode == REQUEST_CODE_LOCATION && resultCode == Activity.RESULT_OK && data != null)
        {
            CharSequence name = data.getCharSequenceExtra("ExtraLocationName");
            
            double newLatitude = data.getDoubleExtra("ExtraLatitude", 0);
            double newLongitude = data.getDoubleExtra("ExtraLongitude", 0);
            
            // The location counts as changed when the coordinates differ or when a name is
            // returned that differs from the button text. For example, the same coordinates with a
            // new name still update the location and set mHasChange.
            if (mLatitude == null
            		|| mLongitude == null
            		|| mLatitude.doubleValue() != newLatitude
            		|| mLongitude.doubleValue() != newLongitude
            		|| (name != null 
            				&& mSetLocationButton != null 
            				&& mSetLocationButton.getText() != null
            				&& !mSetLocationButton.getText().toString().equals(name.toString())))
            {
            	mLatitude = newLatitude;
            	mLongitude = newLongitude;
            	mResetLocation = data.getBooleanExtra("ExtraExitFirst", false);
            	// The button text holds the chosen place name, and onDoneClick and storeInBundle
            	// later read it back as the location name.
            	mSetLocationButton.setText(name);
            	mHasChange = true;
            }
            // The clear button slides in after any successful pick, whether or not the location
            // changed.
            CircusAnimationUtils.runSimpleSlideInFromRight(mClearLocationButton, BUTTON_CLEAR_ANIMATION_DURATION);
        }
    }
    
    protected void setDrawableLeft(Button view, int leftDrawableId)
    {
        Drawable icon = getResources().getDrawable(leftDrawableId);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // intrinsic size first, or the icon would have an empty area.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        view.setCompoundDrawables(icon, null, null, null);
    }
    
    public void setAssignees(HashSet<String> userIds)
    {
        // A null or empty selection leaves mAssignees unchanged and only removes the stored list.
        // onCreateView then keeps the in-memory set, because a null list does not clear it.
        if (userIds == null || userIds.size() == 0)
        {
            if (mCurrentState != null)
            {
                mCurrentState.remove(ASSIGNEE);
            }
        }
        else
        {
            // The caller's set is kept by reference, not copied. When the fragment is detached,
            // the snapshot list is also updated so that onCreateView restores the new choice.
            mAssignees = userIds;
            if (mCurrentState != null)
            {
                ArrayList<String> assignees = new ArrayList<String>();
                assignees.addAll(mAssignees);
                mCurrentState.putStringArrayList(ASSIGNEE, assignees);    
            }
            mHasChange = true;
        }
    }
    
    protected void updateAssigneesSection()
    {
        // Without an activity there is neither the application context nor any resources, so the
        // label is left as it is.
        if (getActivity() != null)
        {
            CircusApplication appContext = (CircusApplication) getActivity().getApplicationContext();
            if (mAssignees.size() == 1)
            {
                String userId = mAssignees.iterator().next();
                // This dereferences mCurrentUser, which onAttach set.
                if (mCurrentUser.getId().equals(userId))
                {
                    // Assigning to self
                    mAssigneeText.setText(R.string.task_assigned_yourself);
                }
                else
                {
                    // Assigning to other
                    CircusUser user = appContext.getUserById(userId);
                    // An unknown user leaves the previous label in place.
                    if (user != null)
                    {
                        mAssigneeText.setText(Html.fromHtml(getString(R.string.task_assigned_other, user.getNickname())));
                    }
                }
            }
            else
            {
                // We are assigning to more than one person.
                boolean assignToMyself = mAssignees.contains(mCurrentUser.getId());
                
                List<String> firstnames = new ArrayList<String>();
                
                // The current user and ids with no known user are both skipped here. The current
                // user is put back at the front below with the "yourself" label, so the label
                // shows the user first.
                for (String id : mAssignees)
                {
                    CircusUser user = appContext.getUserById(id);
                    if ((user != null && user.getId().equals(mCurrentUser.getId())) || user == null)
                    {
                        continue;
                    }
                    firstnames.add(user.getNickname());
                }
                
                if (assignToMyself)
                {
                    firstnames.add(0, getString(R.string.task_assign_yourself_name));
                }
                
                // For example, {me, A, B} gives the names [yourself, A, B] and the three-name
                // text.
                if (firstnames.size() == 2)
                {
                    mAssigneeText.setText(Html.fromHtml(getString(R.string.task_assigned_two, firstnames.get(0), firstnames.get(1))));
                }
                else if (firstnames.size() == 3)
                {
                    mAssigneeText.setText(Html.fromHtml(getString(R.string.task_assigned_three, firstnames.get(0), 
                            firstnames.get(1), firstnames.get(2))));
                }
                else if (firstnames.size() == 1)
                {
                    if (assignToMyself)
                    {
                        mAssigneeText.setText(R.string.task_assigned_yourself);
                    }
                    else
                    {
                        mAssigneeText.setText(Html.fromHtml(getString(R.string.task_assigned_other, firstnames.get(0))));
                    }
                }
                else if (firstnames.size() > 3)
                {
                    mAssigneeText.setText(Html.fromHtml(getString(R.string.task_assigned_four, firstnames.get(0), 
                            firstnames.get(1), firstnames.size() - 2)));
                }
            }
        }
        
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        // A fresh snapshot is taken on each detach. The recurrence editor and setAssignees then
        // edit it, and onCreateView reads it back when the fragment returns.
        mCurrentState  = new Bundle();
    	storeInBundle(mCurrentState);
    }
    
    /**
     * This expects onDetach to have run first, because it writes into mCurrentState without a null
     * check. The values land in the snapshot, and onCreateView applies them when it rebuilds the
     * view.
     */
    public void updateRecurringSchedule(SpecifyRecurrenceScheduleFragment fragment)
    {
        // Closing the editor without submitting changes nothing.
        if (fragment.isUserHasSubmittedChanges())
        {
            if (fragment.getSchedule() == null)
            {
                // Removing a schedule always counts as a change, and the restored
                // mRecurrenceSchedule becomes null.
                mCurrentState.remove(RECURRENCE_SCHEDULE);
                mUpdateRecurrenceSchedule = true;
            }
            else
            {
                // The schedule is compared by enum name with what is stored. For example, Weekly
                // stored and Weekly returned is not a change by itself.
                if (!fragment.getSchedule().toString().equals(mCurrentState.getString(RECURRENCE_SCHEDULE)))
                {
                    mUpdateRecurrenceSchedule = true;
                }
                mCurrentState.putString(RECURRENCE_SCHEDULE, fragment.getSchedule().toString());
            }
            // The count and end date are compared against the stored values, with the same
            // defaults, -1 and 0, that restore uses.
            if (mCurrentState.getInt(RECURRENCE_TIMES, -1) != fragment.getNumberOfTimes())
            {
                mUpdateRecurrenceSchedule = true;
                mCurrentState.putInt(RECURRENCE_TIMES, fragment.getNumberOfTimes());
            }
            if (mCurrentState.getLong(RECURRENCE_END_DATE, 0) != fragment.getEndDate())
            {
                mUpdateRecurrenceSchedule = true;
                mCurrentState.putLong(RECURRENCE_END_DATE, fragment.getEndDate());
            }
            // The flag is also written into the snapshot, because onCreateView overwrites
            // mUpdateRecurrenceSchedule from it when restoring.
            if (mUpdateRecurrenceSchedule)
            {
                // If the change has actually been made then we should remember this.
                mCurrentState.putBoolean(RECURRENCE_SCHEDULE_UPDATED, true);
            }
        }
    }
    
    protected void updateRecurrenceButtonText()
    {
        if (mRecurrenceSchedule == null)
        {
            mSetRecurringButton.setText(R.string.task_btn_recurring);
        }
        else
        {
            // Each schedule is shown through the same "recurring set" format filled with its short
            // name, and the clear button slides in for any set schedule.
            switch (mRecurrenceSchedule)
            {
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
     * mRecurrenceChangeScope is null until checkChangeScope's dialog picks OnlyThis or All, and
     * onDoneClick treats every value except All as a single-instance change.
     */
    protected enum ChangeScope
    {
        /** Used to indicate that the scope for change has not been set yet. */
        Unknown,
        /** Used to indicate that change should only apply to this instance of the recurring task. */
        OnlyThis,
        /** Used to indicate that the change should apply to all instances of the recurring task. */
        All
    }
}
