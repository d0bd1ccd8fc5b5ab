/*
 * Builds a group's main page from three parts: a strip of member profile heads, a card showing the
 * single most recent activity, and fallback cards for a member who is alone or a group that has
 * only invitees. When GroupStore reports the group, updateGroupMembers rebuilds the strip and
 * decides which cards are visible. Only after that is the latest-activity loader started. The
 * first cursor row picks a decorator by activity type, and that decorator's view replaces whatever
 * the holder showed before. Fields that remember the shown row's id, type and task values let
 * repeated loads skip rebuilding an unchanged card, and tapping an invitee slides up a sheet whose
 * visibility is reported to the host.
 */
package com.brarano.cabin.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v1.model.impl.ChatMessageMetadata;
import com.brarano.api.v1.model.impl.TaskMetadata;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinGroupUser;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.InvitedUserGroupDetails;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.groups.GroupStore;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.groups.InviteToGroupActivity;
import com.brarano.cabin.models.provider.LatestActivityContentProvider;
import com.brarano.cabin.profile.GroupManagementFragment;
import com.brarano.cabin.tasks.CreateTaskActivity;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.users.PriorityUserSorter;
import com.brarano.cabin.users.UserHelper;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.users.profile.UserProfileActivity;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.views.BlockingRelativeLayout;
import com.brarano.utils.BuildUtils;
import com.brarano.utils.CursorUtils;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Shows the latest activity of a group together with the group's members.
 */
public class LatestActivityFragment extends CabinFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AbsListView.RecyclerListener, DismissListener {
    
    private static final String TAG = LatestActivityFragment.class.getSimpleName();
    /**
     * Loader id that onCreateLoader and onLoadFinished both switch on; it must match the id passed
     * to initLoader in the GroupStore callback.
     */
    protected static final int LATEST_ACTIVITY_LOADER = 43;
    @SuppressLint("SimpleDateFormat")
    protected static final SimpleDateFormat PRETTY_DATE = new SimpleDateFormat("EEEE, MMMM d, yyyy");
    /**
     * Bundle keys under which onSaveInstanceState writes the remembered row and task values.
     */
    private static final String DB_ID = "DB_ID";
    private static final String ID = "ID";
    private static final String ACTIVITY_TYPE_ORDINAL = "ACTIVITY_TYPE_ORDINAL";
    private static final String TASK_TEXT = "TASK_TEXT";
    private static final String TASK_DUE_DATE = "TASK_DUE_DATE";
    private static final String TASK_COMPLETED_DATE = "TASK_COMPLETED_DATE";
    
    /**
     * Length in milliseconds of the shrink animation played on a member head before that member's
     * profile opens.
     */
    public static final long START_PROFILE_DURATION = 100;
    /**
     * Alpha byte for the dimmed backdrop behind the invite sheet; 128 out of 255 is roughly half
     * opacity.
     */
    private static final int FADED_BACKGROUND_ALPHA = 128;
    
    /**
     * Row id and type ordinal of the entry now on screen. A value of -1 means nothing has been
     * shown yet, and the same-entry check in onLoadFinished then never matches, so the next load
     * always rebuilds the card.
     */
    private long mDbId = -1;
    private String mId = new String();
    private int mActivityTypeOrdinal = -1;
    /**
     * Values of the task card now on screen, compared against each new task row; mTaskText is null
     * whenever the shown card is not a task.
     */
    private String mTaskText;
    private long mTaskDueDate = -1;
    private long mTaskCompletedDate = -1;
    
    protected ViewGroup mLatestActivityHolder;
    protected TextView mLatestActivityDate;
    protected AbstractLatestActivityDecorator mDecorator;
    
    protected ImageLoader mImageLoader;
    protected LayoutInflater mInflater;
    
    protected View mRootView;
    
    protected ViewGroup mGroupMembersList;
    protected TextView mGroupMembersTitle;
    protected View mGroupMembersHolder;
    protected View mFirstUserView;
    protected View mWaitingOnInviteesView;
    
    /**
     * Members from the last GroupStore update, sorted by PriorityUserSorter; also handed to the
     * member-joined decorator.
     */
    protected List<CabinGroupUser> mAllGroupUsers;
    
    protected String mCurrentUserId;
    protected String mGroupId;
    
    protected GroupStore mGroupStore;
    
    protected Interpolator mProfilePageInterpolator;
    
    /**
     * Null unless the host activity implements InviteSheetListener; the paths that open and
     * dismiss the sheet call it directly.
     */
    protected InviteSheetListener mInviteListener;
    protected BlockingRelativeLayout mInvitedMemberSheetContainer;
    protected View mInvitedMemberSheet;
    protected TextView mInvitedMemberNameView;
    protected TextView mResendInviteButton;
    protected TextView mCancelInviteButton;
    protected CabinGroup mGroup;
    
    /**
     * Invite fields of the member whose sheet is open, copied from the tapped view's InviteHolder
     * tag and later passed on by the resend and cancel buttons.
     */
    private String mInvitedSheetId;
    private String mInvitedSheetEmail;
    private String mInvitedSheetNickname;
    
    /**
     * Built in onCreateView and attached to every head in updateGroupMembers, so the view must
     * exist before the first member update arrives.
     */
    protected View.OnClickListener mClickMemberListener;
    protected View.OnClickListener mClickInvitedMemberListener;
    
    /**
     * Stores the group id under ArgumentGroupId, the key onCreateLoader reads to build the loader
     * URI.
     */
    public static LatestActivityFragment newInstance(String groupId) {
        LatestActivityFragment fragment = new LatestActivityFragment();
        Bundle arguments = new Bundle();
        arguments.putString("ArgumentGroupId", groupId);
        fragment.setArguments(arguments);
        return fragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host leaves mInviteListener null.
        if (activity instanceof InviteSheetListener) {
            mInviteListener = (InviteSheetListener) activity;
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Restores the remembered row only when this instance already has a decorator. Otherwise
        // the fields are reset, so the first load rebuilds the card.
        if (savedInstanceState != null && mDecorator != null) {
            mDbId = savedInstanceState.getLong(DB_ID);
            mId = savedInstanceState.getString(ID);
            mActivityTypeOrdinal = savedInstanceState.getInt(ACTIVITY_TYPE_ORDINAL);
            mTaskText = savedInstanceState.getString(TASK_TEXT);
            mTaskDueDate = savedInstanceState.getLong(TASK_DUE_DATE);
            mTaskCompletedDate = savedInstanceState.getLong(TASK_COMPLETED_DATE);
        }
        else {
            mDbId = -1;
            mActivityTypeOrdinal = - 1;
            mTaskText = null;
            mTaskDueDate = 0;
            mTaskCompletedDate = 0;
        }
        
        // The group callback can fire more than once. initLoader creates the loader only on its
        // first call and reuses it afterwards, so latest activity is queried only once the group
        // and its members are known.
        mGroupStore = new GroupStore(getActivity(), getLoaderManager())
        .registerCallbacks(new GroupStore.GroupStoreCallbacksAdapter() {
            @Override
            public void onGroupMembersUpdated(Hashtable<String, CabinGroup> groups,
                    Hashtable<String, CabinUser> users) {
                // If the group is missing, the page is left as it is and the loader is not
                // started.
                if (!groups.containsKey(mGroupId)) {
                    Log.w(TAG, "Could not retrieve group data for " + mGroupId);
                }
                else {
                    mGroup = groups.get(mGroupId);
                    
                    updateGroupMembers(mGroup, users);
                    
                    getLoaderManager().initLoader(LATEST_ACTIVITY_LOADER, null, LatestActivityFragment.this);
                }  
            }
        }).load(new UserStore(getActivity(), getLoaderManager()));
        
        // Decelerating curve for the shrink played on a tapped member head.
        mProfilePageInterpolator = new DecelerateInterpolator();
        
        FlurryAgent.onPageView();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putLong(DB_ID, mDbId);
        outState.putString(ID, mId);
        outState.putInt(ACTIVITY_TYPE_ORDINAL, mActivityTypeOrdinal);
        outState.putString(TASK_TEXT, mTaskText);
        outState.putLong(TASK_DUE_DATE, mTaskDueDate);
        outState.putLong(TASK_COMPLETED_DATE, mTaskCompletedDate);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Read before the listeners below, which capture mGroupId when they run.
        mGroupId = GroupsHelper.getGroupIdFrom(this);
        
        mRootView = inflater.inflate(R.layout.fragment_latest_activity_main_page, container, false);
        
        mClickMemberListener = new View.OnClickListener() {
            
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void onClick(View v) {
                // Member heads carry the user id string as their tag. Invitee heads carry an
                // InviteHolder and get mClickInvitedMemberListener instead.
                Object shouldBeId = v.getTag();
                if (!(shouldBeId instanceof String)) {
                    Log.w(TAG, "Could not open member profile as tag was not a user ID:" + shouldBeId);
                }
                else {
                    final Intent showProfile = new Intent(getActivity(), UserProfileActivity.class);
                    showProfile.putExtra("com.lanrodex.profile.ProfileId", (String) shouldBeId);
                    showProfile.putExtra("ExtraGroupId", mGroup.getId());
                    
                    // Where supported, the head first shrinks to nothing and the profile opens
                    // once the animation ends. onResume scales every head back to 1, so the page
                    // is not left with a vanished head on return.
                    if (BuildUtils.isPostGingerbread()) {
                        v.animate()
                        .scaleX(0f).scaleY(0f).setStartDelay(0)
                        .setDuration(START_PROFILE_DURATION)
                        .setInterpolator(mProfilePageInterpolator)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                startActivity(showProfile);
                                getActivity().overridePendingTransition(-1, -1);
                            }
                        });
                    }
                    else {
                        startActivity(showProfile);
                    }
                    
                    FlurryAgent.logEvent("LatestActivity_ViewMemberLocation");
                    AnalyticsHelper.sendEvent(mAnalyticsTracker,
                            "latest_activity",
                            "button_pressed",
                            "view_member_location",
                            null);
                }
            }
        };
        
        mFirstUserView = mRootView.findViewById(R.id.first_user_layout);
        // Starts task creation with only the current user preassigned and the assignee bar hidden.
        mFirstUserView.findViewById(R.id.create_new_todo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent createReminder = new Intent(inflater.getContext(), CreateTaskActivity.class);
                        ArrayList<String> targetAssignee = new ArrayList<String>();
                        targetAssignee.add(mCurrentUserId);
                        createReminder.putExtra("PreselectedAssignees", targetAssignee);
                        createReminder.putExtra("ExtraHideAssigneesBar", true);
                        createReminder.putExtra("ExtraGroupId", mGroupId);
                        createReminder.putExtra("ExtraShowRemindersAfterCompletion", true);
                        startActivityForResult(createReminder, 0);
                        
                        AnalyticsHelper.sendEvent(mAnalyticsTracker,
                                "latest_activity",
                                "button_pressed",
                                "create_task",
                                null);
                    }
                }
        );
        // Reads mGroup, which only the GroupStore callback sets, so this depends on the group
        // having loaded.
        mFirstUserView.findViewById(R.id.add_new_member).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent inviteUsers = new Intent(getActivity(), InviteToGroupActivity.class);
                        inviteUsers.putExtra("ExtraGroupId", mGroupId);
                        inviteUsers.putExtra("ExtraGroupName", mGroup.getName());
                        startActivity(inviteUsers);
                        
                        AnalyticsHelper.sendEvent(mAnalyticsTracker,
                                "latest_activity",
                                "button_pressed",
                                "add_new_member",
                                null);
                    }
                }
        );
        
        mWaitingOnInviteesView = mRootView.findViewById(R.id.waiting_for_invitees_layout);
        // Same task-creation request as on the first-user card, offered while the group has only
        // invitees.
        mWaitingOnInviteesView.findViewById(R.id.add_reminder).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent createReminder = new Intent(inflater.getContext(), CreateTaskActivity.class);
                        ArrayList<String> targetAssignee = new ArrayList<String>();
                        targetAssignee.add(mCurrentUserId);
                        createReminder.putExtra("PreselectedAssignees", targetAssignee);
                        createReminder.putExtra("ExtraHideAssigneesBar", true);
                        createReminder.putExtra("ExtraGroupId", mGroupId);
                        createReminder.putExtra("ExtraShowRemindersAfterCompletion", true);
                        startActivityForResult(createReminder, 0);
                        
                        AnalyticsHelper.sendEvent(mAnalyticsTracker,
                                "latest_activity",
                                "button_pressed",
                                "create_task",
                                null);
                    }
                }
        );
        
        mInvitedMemberSheetContainer = (BlockingRelativeLayout) mRootView.findViewById(R.id.invited_member_sheet_container);
        mInvitedMemberSheet = mRootView.findViewById(R.id.invited_member_sheet);
        mInvitedMemberSheetContainer.setAllowedView(mInvitedMemberSheet);
        mInvitedMemberNameView = (TextView) mRootView.findViewById(R.id.name);
        
        mClickInvitedMemberListener = new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            @Override
            public void onClick(View v) {
                // Tapping any invitee head toggles the sheet; an open sheet is dismissed rather
                // than switched to the tapped invitee.
                if (mInvitedMemberSheetContainer.getVisibility() == View.VISIBLE) {
                    dismissInviteSheet();
                }
                else {
                    // Trigger showing the invite sheet
                    InvitedUserGroupDetails.InviteHolder holder = (InvitedUserGroupDetails.InviteHolder) v.getTag();
                    
                    mInvitedSheetId = holder.inviteId;
                    mInvitedSheetEmail = holder.email;
                    mInvitedSheetNickname = holder.name;
                    mInvitedMemberNameView.setText(mInvitedSheetNickname);
                    
                    mInvitedMemberSheetContainer.setVisibility(View.VISIBLE);
                    // Places the sheet one full height below its resting place, then slides it up.
                    // setListener(null) removes the end listener that dismissInviteSheet left on
                    // this view's reused ViewPropertyAnimator; without it, the container would be
                    // hidden as soon as this slide ends.
                    mInvitedMemberSheet.setTranslationY(mInvitedMemberSheet.getMeasuredHeight());
                    mInvitedMemberSheet.animate().translationY(0)
                    .setListener(null);
                    
                    // Fades the backdrop in from clear to half-dark while the sheet slides up.
                    animateBackgroundAlpha(mInvitedMemberSheetContainer, 0, FADED_BACKGROUND_ALPHA);
                    
                    // Passes this fragment as the DismissListener, so the host can close the sheet
                    // through dismiss().
                    mInviteListener.onSheetVisiblityChanged(LatestActivityFragment.this);
                }
            }
        };
        
        mResendInviteButton = (TextView) mInvitedMemberSheet.findViewById(R.id.map_list_invited_resend_button);
        mResendInviteButton.setOnClickListener(
                new View.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
                    @Override
                    public void onClick(View v) {
                        // Closes the sheet first, then hands the request on using the invite
                        // fields saved when the sheet opened.
                        dismissInviteSheet();
                        
                        GroupManagementFragment.onResendInviteClick(getActivity(),
                                mInvitedSheetId, mInvitedSheetEmail, mInvitedSheetNickname);
                    }
                }
        );

        mCancelInviteButton = (TextView) mInvitedMemberSheet.findViewById(R.id.map_list_invited_cancel_button);
        mCancelInviteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissInviteSheet();
                        
                        GroupManagementFragment.onCancelInviteClick(getActivity(),
                                mInvitedSheetId, mInvitedSheetNickname);
                    }
                }
        );
        
        mInvitedMemberSheet.findViewById(
                R.id.map_list_invited_close_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissInviteSheet();
                    }
                });
        
        // Used to preassign new tasks and, in updateGroupMembers, to tell real members apart from
        // the viewer.
        mCurrentUserId = CurrentUserHelper.getCurrentUserId(getActivity());
        mInflater = LayoutInflater.from(getActivity());
        
        mImageLoader = ImageLoader.getInstance();
        
        mGroupMembersTitle = (TextView) mRootView.findViewById(R.id.group_members_title);
        
        mGroupMembersHolder = mRootView.findViewById(R.id.group_members_section);
        mGroupMembersList = (ViewGroup) mRootView.findViewById(R.id.group_members);
        
        mLatestActivityHolder = (ViewGroup) mRootView.findViewById(R.id.latest_activity);
        
        return mRootView;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void dismissInviteSheet() {
        // Slides the sheet down by its measured height while the backdrop fades out at the same
        // time. Only when the slide ends is the container hidden and the host told, with null,
        // that no sheet is open.
        mInvitedMemberSheet.animate().translationY(mInvitedMemberSheet.getMeasuredHeight())
        .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mInvitedMemberSheetContainer.setVisibility(View.INVISIBLE);
                mInviteListener.onSheetVisiblityChanged(null);
            }
        });
        
        animateBackgroundAlpha(mInvitedMemberSheetContainer, FADED_BACKGROUND_ALPHA, 0);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void animateBackgroundAlpha(final View view, int fromColor, int toColor) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (Integer)animator.getAnimatedValue();
                view.setBackgroundColor(value << 24);
            }
        });
        
        colorAnimation.start();
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Any id other than LATEST_ACTIVITY_LOADER returns a null loader.
        Loader<Cursor> loader = null;
        Uri uri = null;
        switch(id) {
        
            case LATEST_ACTIVITY_LOADER:
                // The group id from the fragment arguments becomes the last path segment of the
                // provider's main-page URI.
                uri = Uri.withAppendedPath(LatestActivityContentProvider.LATEST_ACTIVITY_MAIN_PAGE_URI,
                        getArguments().getString("ArgumentGroupId"));
                loader = new CursorLoader(getActivity(), uri, null, null, null, null);
                break;
            default:
                break;
        }
        
        return loader;
    }

    @Override
    @SuppressLint("NewApi")
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Drops results that arrive after the fragment has detached, since the decorators need the
        // activity.
        if (getActivity() == null) {
            return;
        }
        
        switch(loader.getId()) {
            case LATEST_ACTIVITY_LOADER:
                // A null or empty result leaves the current card untouched.
                if (cursor == null || cursor.getCount() == 0) {
                    break;
                }
                
                if (!cursor.moveToFirst()) {
                    break;
                }
                
                // Stays -1 when the type column is missing or is not a number, which later lands
                // in the branch that ignores unknown types.
                int activityTypeOrdinal = -1;
                try {
                    activityTypeOrdinal = Integer.parseInt(CursorUtils.safeGetString(cursor, "type"));
                } catch (Exception e) {
                    Log.w(TAG, "Could not retrieve ordinal type: " + CursorUtils.safeGetString(cursor, "type"));
                }
                
                // -1 when the row has no _id column.
                long dbId = CursorUtils.safeGetLong(cursor, "_id", -1);
                
                // The same chat or member-join entry is already shown, so only refresh what may have changed.
                if (mLatestActivityHolder.getChildCount() > 0 && mDbId != -1 && mActivityTypeOrdinal != -1
                        && dbId == mDbId && mActivityTypeOrdinal == activityTypeOrdinal) {
                    // For a matching chat row, only a voice message's media descriptor and the
                    // parent card id are pushed into the existing decorator, which the matching
                    // type lets it cast to ChatLatestActivityDecorator. A matching task or any
                    // other type falls through to the full path below, where task rows get their
                    // own comparison.
                    Log.v(TAG, "Same data, no reason to reload");
                    if (activityTypeOrdinal == LatestActivityContentProvider.ActivityType.CHAT.ordinal()) {
                        ChatMessageMetadata comment = (ChatMessageMetadata) ModelFactory.INSTANCE.parseMetadata(CursorUtils.safeGetString(cursor, "metadata"));
                        ChatLatestActivityDecorator decorator = (ChatLatestActivityDecorator)mDecorator;
                        
                        if (comment.getCommentType() == MediaType.VOICE && !comment.getMediaDescriptor().equals(decorator.getMediaDescriptor())) {
                            Log.v(TAG, "Updating media descripting uri");
                            decorator.setMediaDescriptor(comment.getMediaDescriptor());
                        }
                        
                        if (!mId.equals(comment.getParentCardId())) {
                            decorator.updateParentCardId(comment.getParentCardId());
                        }
                        
                        break;
                    }
                    else if (activityTypeOrdinal == LatestActivityContentProvider.ActivityType.MEMBER_JOIN.ordinal()) {
                        // Nothing to do about members alone right now
                        break;
                    }
                }
                
                // Stored before the type is checked, so these always describe the latest row, even
                // when its type is ignored below.
                mDbId = dbId;
                mActivityTypeOrdinal = activityTypeOrdinal;
                
                LocationBasedContent.AdditionalMetadata metadata = null;
                if (LatestActivityContentProvider.ActivityType.TASK.ordinal() == activityTypeOrdinal) {
                    metadata = ModelFactory.INSTANCE.parseMetadata(CursorUtils.safeGetString(cursor, "metadata"));
                    // The type ordinal says this row's metadata is task metadata, so the cast
                    // relies on the provider keeping the two in step.
                    TaskMetadata meta = (TaskMetadata) metadata;
                    
                    // A task row with the same text, due date and completed date is skipped.
                    // mTaskText being null (no task shown) always forces a rebuild.
                    if (mTaskText != null && mTaskText.equals(meta.getTaskText()) &&
                            mTaskDueDate == meta.getDueDate() &&
                            mTaskCompletedDate == meta.getCompletedDate()) {
                        // Nothing has changed, don't reload
                        break;
                    }
                    
                    // Every changed row gets a brand-new decorator rather than an update to the
                    // old one. The task values are recorded afterwards for the next comparison.
                    // For example, the same text and due date with a completed date changed from 0
                    // to a timestamp rebuilds the card.
                    mDecorator = new AssignedTaskLatestActivityDecorator(mAnalyticsTracker);
                    
                    mTaskText = meta.getTaskText();
                    mTaskDueDate = meta.getDueDate();
                    mTaskCompletedDate = meta.getCompletedDate();
                }
                else if (LatestActivityContentProvider.ActivityType.CHAT.ordinal() == activityTypeOrdinal) {
                    metadata = ModelFactory.INSTANCE.parseMetadata(CursorUtils.safeGetString(cursor, "metadata"));
                    mDecorator = new ChatLatestActivityDecorator(mAnalyticsTracker);
                    // Clearing mTaskText means a later task row can never be mistaken for one
                    // shown earlier.
                    mTaskText = null;
                }
                else if (LatestActivityContentProvider.ActivityType.MEMBER_JOIN.ordinal() == activityTypeOrdinal) {
                    metadata = ModelFactory.INSTANCE.parseMetadata(CursorUtils.safeGetString(cursor, "metadata"));
                    // Needs mAllGroupUsers, which is already filled because the loader starts only
                    // after updateGroupMembers has run.
                    mDecorator = new MemberJoinedLatestActivityDecorator(mAnalyticsTracker, mGroupId, mAllGroupUsers);
                    mTaskText = null;
                }
                else {
                    // Don't do anything for any other types
                    break;
                }
                
                // The decorator also supplies the date view, which is kept so setUserVisibleHint
                // can refresh its text. A null view leaves the previous card in the holder.
                View activityView = mDecorator.decorate(getActivity(), metadata);
                mLatestActivityDate = mDecorator.getLatestActivityDate();
                if (activityView != null) {
                    mLatestActivityHolder.removeAllViews();
                    mLatestActivityHolder.addView(activityView);
                }
                
                break;
        }
    }

    /**
     * Nothing to release, because onLoadFinished reads what it needs from the cursor and keeps no
     * reference to it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    
    /**
     * Start delays in milliseconds for each head's pop-in, taken in turn and wrapped by index
     * modulo 6, so the seventh head reuses 200 and the eighth 0.
     */
    protected static final int GROUP_MEMBERS_POP_DELAYS[] = {200, 0, 800, 600, 400, 1000};
    protected static final int GROUP_MEMBERS_POP_DURATION = 300;
    /**
     * mHasAnimatedGroupMembers is set once a real member is shown and cleared in onPause;
     * mHasRunGroupMembersAnimation is set after the pop-in has run. While either is true, heads
     * are no longer hidden for a pop-in.
     */
    protected boolean mHasAnimatedGroupMembers = false;
    protected boolean mHasRunGroupMembersAnimation;
    
    protected void updateGroupMembers(final CabinGroup group, Hashtable<String, CabinUser> userMap) {
        // Pairs each group member with user data from the map.
        mAllGroupUsers = GroupsHelper.convertUsers(group, userMap);
        // With zero or one user, only the first-user card shows and no heads are built.
        if (mAllGroupUsers.size() <= 1) {
            // If the user is by themself, we want to show the no members card no matter what.
            mFirstUserView.setVisibility(View.VISIBLE);
            mWaitingOnInviteesView.setVisibility(View.GONE);
            mLatestActivityHolder.setVisibility(View.GONE);
            mGroupMembersHolder.setVisibility(View.GONE);
        }
        else {
            mFirstUserView.setVisibility(View.GONE);
            mWaitingOnInviteesView.setVisibility(View.GONE);
            mGroupMembersHolder.setVisibility(View.VISIBLE);
            mLatestActivityHolder.setVisibility(View.VISIBLE);
            // Heads are rebuilt from scratch on every update, so repeated callbacks do not
            // duplicate them.
            mGroupMembersList.removeAllViews();

            Collections.sort(mAllGroupUsers, new PriorityUserSorter(getActivity()));
            // Becomes true at the first non-invited user whose id differs from the current user's,
            // and stays false if the current id is empty. For example, the viewer plus one invitee
            // leaves it false, which shows the waiting-on-invitees card.
            boolean hasMembers = false;
            final List<View> headsToAnimate = new ArrayList<View>();
            for (CabinGroupUser groupUser : mAllGroupUsers) {
                // Adds in user to the group member list
                View user = mInflater.inflate(R.layout.latest_activity_group_member_item, mGroupMembersList, false);
                CabinUser realUser = groupUser.getUserData();

                UserHelper.loadProfilePhoto(getActivity(), realUser, (ImageView)user.findViewById(R.id.profile_photo));
                // Invitees get an InviteHolder tag, open the invite sheet when tapped, and are
                // never hidden for the pop-in.
                if (groupUser.isInvited()) {
                    InvitedUserGroupDetails details = (InvitedUserGroupDetails) groupUser.getGroupData().getAdditionalMetadata();
                    user.setTag(new InvitedUserGroupDetails.InviteHolder(details.getInviteId(), groupUser.getNickname(), groupUser.getEmail()));
                    user.setOnClickListener(mClickInvitedMemberListener);
                } else {
                    user.setTag(groupUser.getId());
                    
                    if (!hasMembers) {
                        if (!TextUtils.isEmpty(mCurrentUserId) && !mCurrentUserId.equals(user.getTag())) {
                            hasMembers = true;
                        }
                        else {
                            hasMembers = false;
                        }
                    }
                    
                    user.setOnClickListener(mClickMemberListener);

                    // Heads queued for the pop-in start invisible, so they do not flash at full
                    // size before the posted runnable scales them to zero.
                    if (!mHasAnimatedGroupMembers && !mHasRunGroupMembersAnimation && BuildUtils.isIceCreamSandwhichOrGreater()) {
                        headsToAnimate.add(user);
                        user.setVisibility(View.INVISIBLE);
                    }
                }

                mGroupMembersList.addView( user );
            }
            
            // Add-member tile, appended after every head.
            View addMember = mInflater.inflate(R.layout.card_list_add_group_member_item, null);
            addMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent inviteUsers = new Intent(getActivity(), InviteToGroupActivity.class);
                    inviteUsers.putExtra("ExtraGroupId", mGroupId);
                    inviteUsers.putExtra("ExtraGroupName", group.getName());
                    startActivity(inviteUsers);
                    
                    FlurryAgent.logEvent("LatestActivity_AddMember");
                    AnalyticsHelper.sendEvent(mAnalyticsTracker,
                            "latest_activity",
                            "button_pressed",
                            "add_member",
                            null);
                }
            });
            
            if (mAllGroupUsers.size() > 1) {
                mGroupMembersList.addView(addMember);
            }
            
            // With only the viewer and invitees, the activity card is hidden in favour of the
            // waiting card.
            if (!hasMembers) {
                mWaitingOnInviteesView.setVisibility(View.VISIBLE);
                mLatestActivityHolder.setVisibility(View.GONE);
                Log.d(TAG, "Members loader - only invitees");
            }
            else {
                mWaitingOnInviteesView.setVisibility(View.GONE);
                mLatestActivityHolder.setVisibility(View.VISIBLE);
                mHasAnimatedGroupMembers = true;
                mGroupMembersTitle.setText(R.string.latest_activity_group_members);
                Log.d(TAG, "Members loader - showing group members");
            }
            
            // Posting delays the pop-in until after the current layout pass. The flag is set only
            // inside the runnable, so each update that arrives before it runs posts its own run
            // over its own list of heads.
            if (!mHasRunGroupMembersAnimation) {
                mGroupMembersList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (BuildUtils.isIceCreamSandwhichOrGreater()) {
                            int memberNumber = 0;
                            for (View user : headsToAnimate) {
                                user.setScaleX(0f);
                                user.setScaleY(0f);
                                user.setVisibility(View.VISIBLE);

                                // Each head overshoots slightly to full size; the first six heads
                                // start after 200, 0, 800, 600, 400 and 1000 ms.
                                user.animate().setStartDelay(GROUP_MEMBERS_POP_DELAYS[(memberNumber++) % GROUP_MEMBERS_POP_DELAYS.length]).setDuration(GROUP_MEMBERS_POP_DURATION)
                                .scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator());
                            }
                            
                            mHasRunGroupMembersAnimation = true;
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Called with the fragment when the invite sheet opens and with null once it has closed.
     */
    public static interface InviteSheetListener {
        public void onSheetVisiblityChanged(DismissListener listener);
    }
    
    /**
     * Values kept on the date view's tag so its sentence can be rebuilt later; dateStringId is a
     * string resource id.
     */
    public static class LatestActivityDateHolder {
        String nickname;
        long timestamp;
        int dateStringId;
        public LatestActivityDateHolder(String nick, long time, int stringId) {
            this.nickname = nick;
            this.timestamp = time;
            this.dateStringId = stringId;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible, the date sentence is rebuilt from the tag with a
        // freshly formatted date and the current decorator's action text.
        if (isVisibleToUser && mLatestActivityDate != null && mLatestActivityDate.getTag() instanceof LatestActivityDateHolder) {
            LatestActivityDateHolder holder = (LatestActivityDateHolder) mLatestActivityDate.getTag();
            String s = AbstractLatestActivityDecorator.getLatestActivityDateString(getActivity(), holder.dateStringId, holder.nickname,
                    getString(mDecorator.getActivityAction()), AbstractLatestActivityDecorator.prettifyDate(getActivity(), new Date(holder.timestamp)));
            mLatestActivityDate.setText(s);
        }
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onResume() {
        super.onResume();
        
        // Lets the current decorator restore any animation state it changed.
        if (mDecorator != null) {
            mDecorator.resetAnimations();
        }
        
        // Undoes the zero scale left by the profile-opening shrink, and any pop-in that was cut
        // short.
        if (mGroupMembersList != null && BuildUtils.isPostGingerbread()) {
            for (int i = 0; i < mGroupMembersList.getChildCount(); i++) {
                View child = mGroupMembersList.getChildAt(i);
                child.setScaleX(1);
                child.setScaleY(1);
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // Clearing this lets the next member update hide real heads again; the pop-in itself stays
        // blocked once mHasRunGroupMembersAnimation is set.
        mHasAnimatedGroupMembers = false;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (mDecorator != null) {
            mDecorator.onMovedToScrapHeap(view);
        }
    }
    
    @Override
    public void dismiss() {
        dismissInviteSheet();
    }
}
