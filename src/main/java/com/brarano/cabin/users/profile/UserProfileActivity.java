/*
 * Shows one user's profile. It reads the profile ID from the launching intent and closes if that
 * ID or the current user's ID is empty, then loads users and groups through two stores. When the
 * group store first reports the displayed user, a spring drops the photo pin onto the map area and
 * fades in the profile content; once the spring rests, it swaps in the reminder-count and distance
 * fragments. For another user's profile, tapping the pin opens a drop control whose top and bottom
 * drops start a chat or a reminder for that user.
 */
package com.brarano.cabin.users.profile;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.chat.OpenOrCreateChatTask;
import com.brarano.cabin.groups.GroupStore;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.profile.ProfileDistanceTraveledFragment;
import com.brarano.cabin.tasks.CreateTaskActivity;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.users.UserHelper;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.views.DropButton;
import com.brarano.cabin.views.DropControl;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

public class UserProfileActivity extends CabinFragmentActivity implements DropButton.DropListener,
    DropControl.BackPressListener {
  private static final String TAG = UserProfileActivity.class.getSimpleName();

  /**
   * Intent extra key holding the ID of the user to show; the reminders fragment uses the same
   * string as its argument key.
   */
  public static final String EXTRA_PROFILE_ID = "com.lanrodex.profile.ProfileId";

  /**
   * Rebound tension 500 and friction 22 for the pin's drop spring.
   */
  protected static final SpringConfig SPRING_CONFIG =
      new SpringConfig(500, 22);
  /**
   * Fade-in duration in milliseconds, used only by toggleLocationMarkerVisibility when animated.
   */
  protected static final int MARKER_ANIMATE_IN_DURATION = 250;

  protected String mDisplayedUserId;
  protected String mCurrentUserId;
  protected String mGroupId;
  protected ImageView mProfilePhotoImageView;
  /**
   * Picks the action bar title, whether the map status strip is subtracted from the pin's target
   * height, and, through the equivalent check in onCreate, whether the pin gets a click listener.
   */
  protected boolean mIsDisplayingSelf;
  protected View mMarkerView;
  protected Spring mSpring;
  protected View mProfileContainer;
  protected CabinUser mDisplayedUser;
  /**
   * Latest table from the user store's device callback; stays null until that callback first
   * fires, and getCachedUsers returns it as is.
   */
  protected Hashtable<String, CabinUser> mUsersWithDevices;
  protected UserStore mUserStore;
  protected GroupStore mGroupStore;
  protected CabinGroup mGroup;
  protected UserProfileRemindersCountFragment mLatestActivityFragment;
  protected ProfileDistanceTraveledFragment mDistanceTraveledFragment;
  protected DropControl mDropControl;

  protected UserProfileRemindersCountFragment mRemindersCountFragment;

  /**
   * Set once state is saved, so the fragment transaction built when the spring rests is not
   * committed after that point, which would throw an IllegalStateException.
   */
  protected boolean mOnSaveInstanceStateCalled;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // set view
    setContentView(R.layout.activity_user_profile);
    mOnSaveInstanceStateCalled = false;

    // grab all our views
    mProfileContainer = findViewById(R.id.profile_container);
    mMarkerView = findViewById(R.id.location_user_marker);
    mProfilePhotoImageView = (ImageView) mMarkerView.findViewById(R.id.profile_image);

    // grab extras from intent
    if (getIntent() != null) {
      mDisplayedUserId = getIntent().getStringExtra(EXTRA_PROFILE_ID);
      mGroupId = GroupsHelper.getGroupIdFrom(this);
    }
    mCurrentUserId = CurrentUserHelper.getCurrentUserId(this);

    // if we're missing the displayed or current user's ID, then finish
    if (TextUtils.isEmpty(mDisplayedUserId) || TextUtils.isEmpty(mCurrentUserId)) {
      // Returning right after finish keeps the rest of onCreate from running with a missing ID.
      finish();
      return;
    }

    mIsDisplayingSelf = mCurrentUserId.equals(mDisplayedUserId);

    // enable actionbar home button. the title of another user is populated async
    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setDisplayShowTitleEnabled(true);
    getActionBar().setDisplayShowHomeEnabled(false);
    // Another user's title starts empty and is filled with the nickname on the first group-store
    // result that contains that user.
    getActionBar().setTitle(mIsDisplayingSelf ? getString(R.string.profile_title_you) :
        new String());

    // load users and groups
    mUserStore = new UserStore(this, getSupportLoaderManager()).registerCallbacks(
        new UserStore.UserStoreCallbacksAdapter() {
          @Override
          public void onUserDevicesUpdated(
              Hashtable<String, CabinUser> allUsers) {
            mUsersWithDevices = allUsers;
          }
        });
    mGroupStore = new GroupStore(this, getSupportLoaderManager()).registerCallbacks(
        new GroupStore.GroupStoreCallbacksAdapter() {
          @Override
          public void onGroupMembersUpdated(Hashtable<String,
              CabinGroup> groupsById, Hashtable<String, CabinUser> usersById) {
            // load current group
            if (!TextUtils.isEmpty(mGroupId)) {
              mGroup = groupsById.get(mGroupId);
            }

            // True only until the displayed user is first found, so the pin animation and the
            // title run once even though this callback fires again on later updates.
            boolean firstResult = (mDisplayedUser == null);

            // load current user
            if (usersById.containsKey(mDisplayedUserId)) {
              mDisplayedUser = usersById.get(mDisplayedUserId);
              // The animation also runs after a restore. It replaces the fragments that came back
              // from saved state.
              if (firstResult) {
                runInAnimation();
              }
              if (mRemindersCountFragment != null) {
                // Later updates refresh the counts once the fragment exists; before the spring
                // rests it is null, and the fragment reads the user itself in onActivityCreated.
                mRemindersCountFragment.onDisplayedUserUpdated(mDisplayedUser);
              }
            } else {
              Log.w(TAG, "Profile ID does not exist in list of users");
              // The profile ID must appear in the users map passed to this callback, or the screen
              // closes.
              finish();
            }

            // set the title once we have the users
            if (firstResult && !mIsDisplayingSelf && mDisplayedUser != null) {
              getActionBar().setTitle(mDisplayedUser.getNickname());
            }
          }
        }).load(mUserStore);

    // create animation spring
    mSpring = SpringSystem.create().createSpring().setSpringConfig(SPRING_CONFIG);

    // Only another user's pin opens the drop menu; on your own profile the pin has no click
    // action.
    if (!TextUtils.equals(mDisplayedUserId, mCurrentUserId)) {
	    // listen to when the pin image is clicked
	    mMarkerView.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        // The drawing cache returns the photo as it is currently drawn, and that bitmap
	        // becomes the drop button's middle image.
	        mProfilePhotoImageView.setDrawingCacheEnabled(true);
	        BitmapDrawable middleDrawable = new BitmapDrawable(getResources(),
	            mProfilePhotoImageView.getDrawingCache());
	        // A new control is built on each tap; onStop dismisses it and clears this field.
	        mDropControl = new DropControl(UserProfileActivity.this);
	        DropButton dropButton = mDropControl.getDropButton();
	        dropButton.setSideways(true);
	        dropButton.setDropDrawable(
	            (StateListDrawable) getResources().getDrawable(R.drawable.drop_background_selector));
	        dropButton.setMiddleDrawable(middleDrawable);
	        dropButton.setTopDrawable(getResources().getDrawable(R.drawable.profile_msg_icon));
	        dropButton.setBottomDrawable(getResources().getDrawable(R.drawable.profile_reminder_icon));
	        mDropControl.setDropListener(UserProfileActivity.this);
	        mDropControl.setBackPressListener(UserProfileActivity.this);
	        mDropControl.show(mProfilePhotoImageView);
	        FlurryAgent.logEvent("Profile_Drops");
	        AnalyticsHelper.sendEvent(UserProfileActivity.this, "profile", "button_pressed", "show_drops", null);
	      }
	    });
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mOnSaveInstanceStateCalled = true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Dismisses any open drop control when the activity stops, so it is rebuilt on the next tap
    // instead of lingering.
    if(mDropControl != null) {
      mDropControl.dismiss();
      mDropControl = null;
    }
  }

  /**
   * Loads the photo, then, after layout, centres the pin horizontally and drives it down from 0 to
   * its target height with the spring.
   */
  private void runInAnimation() {
    final View location = findViewById(R.id.profile_location);
    final float width = getResources().getDimension(R.dimen.location_user_profile_diameter);
    final float height = getResources().getDimension(R.dimen.location_user_profile_pin_height);
    // load the profile photo
    UserHelper.loadProfilePhoto(this, mDisplayedUser, mProfilePhotoImageView);
    // set up the pin image translation animation
    mMarkerView.post(new Runnable() {
      public void run() {
        mMarkerView.removeCallbacks(this);
        // Integer division on the location width: a width of 400 and a diameter of 80 give 200 -
        // 40 = 160.
        final float posX =
            ((location.getWidth() / 2) - (width / 2));
        // Visible map height below the header bar, also minus the status strip for another user.
        // posY puts the pin's tip at that area's centre: section 300, header 50, status 40 give
        // 210, so posY = 50 + 105 - pin height 60 = 95.
        final float mapActualHeight = getResources().getDimension(R.dimen.profile_map_section_height)
              - getResources().getDimension(R.dimen.profile_header_bar_size)
              - (mIsDisplayingSelf ? 0 : getResources().getDimension(R.dimen.profile_map_status_height));
        final float posY =
            (getResources().getDimension(R.dimen.profile_header_bar_size) + (mapActualHeight / 2)) - height;
        mMarkerView.setVisibility(View.VISIBLE);
        mMarkerView.setTranslationX(posX);
        mMarkerView.setTranslationY(0);

        mSpring.addListener(new SimpleSpringListener() {
          protected boolean hasRun = false;

          @Override
          public void onSpringUpdate(Spring spring) {
            super.onSpringUpdate(spring);
            double value = spring.getCurrentValue();
            // Linear map of spring progress 0..1 onto 0..posY, so overshoot past 1 carries the pin
            // briefly below posY before it settles.
            float translationY = (float) SpringUtil.mapValueFromRangeToRange(
                value, 0, 1, 0, posY);
            mMarkerView.setTranslationY(translationY);
            // The fade starts once the spring is within its rest threshold, slightly before
            // onSpringAtRest; hasRun keeps later updates from restarting it.
            if (spring.getCurrentDisplacementDistance() < spring.getRestDisplacementThreshold()) {
              // fade in the profile at the end of the animation
              if (!hasRun) {
                hasRun = true;
                mProfileContainer.setVisibility(View.VISIBLE);
                mProfileContainer.setAlpha(0);
                mProfileContainer.animate().alpha(1);
              }
            }
          }

          @Override
          public void onSpringAtRest(Spring spring) {
            super.onSpringAtRest(spring);
            // Fragments are created only after the pin settles, and replace any that the fragment
            // manager restored from saved state.
            mRemindersCountFragment =
                UserProfileRemindersCountFragment.newInstance(mDisplayedUserId);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.profile_latest_activity, mRemindersCountFragment)
                .replace(R.id.profile_distance_traveled,
                    ProfileDistanceTraveledFragment.newInstance(mDisplayedUserId));
            // When the activity is finishing or its state is saved, the transaction is skipped
            // rather than committed.
            if (!isFinishing() && !mOnSaveInstanceStateCalled) {
              ft.commit();
            }
          }
        });
        // A new spring starts at 0, so this runs the full drop from the top to posY.
        mSpring.setEndValue(1);
      }
    });
  }

  /**
   * Scrolls the profile scroll view vertically to the bottom coordinate of the view's grandparent
   * within that grandparent's own parent, keeping the horizontal offset. It does nothing unless
   * the grandparent is a FrameLayout, and runs after an 8 ms delay.
   */
  public void scrollToBottom(final View view) {
    final ScrollView scroller = (ScrollView) findViewById(R.id.profile_scroll_container);
    scroller.postDelayed(new Runnable() {
      @Override
      public void run() {
        ViewParent parent = view.getParent().getParent();
        if (parent instanceof FrameLayout) {
          int desiredY = ((FrameLayout)parent).getBottom();
          int desiredX = scroller.getScrollX();
          scroller.smoothScrollTo(desiredX, desiredY);
        }
      }
    }, 8); // small delay
  }

  @Override
  public void onDropsOpenStarted() {

  }

  @Override
  public void onDropsOpen() {

  }

  @Override
  public void onDropClosed(DropButton.DropType dropType) {

  }

  @Override
  public void onDropCloseStarted(DropButton.DropType dropType) {
    // Acts when closing starts, not when it ends. Top opens or creates a chat with only the
    // displayed user in the current group. Bottom opens reminder creation with that user
    // preassigned, the assignee bar hidden and the group fixed.
    switch (dropType) {
      case Top:
        HashSet<String> assignees = new HashSet<>();
        assignees.add(mDisplayedUserId);
        new OpenOrCreateChatTask(this, mGroupId, assignees).execute();
        FlurryAgent.logEvent("Profile_DropsNewChat");
        AnalyticsHelper.sendEvent(mAnalyticsTracker, "profile", "button_pressed", "create_chat", null);
        break;
      case Bottom:
        Intent assignTodo = new Intent(UserProfileActivity.this, CreateTaskActivity.class);
        ArrayList<String> targetAssignee = new ArrayList<>();
        targetAssignee.add(mDisplayedUserId);
        assignTodo.putExtra("PreselectedAssignees",
          targetAssignee);
        assignTodo.putExtra("ExtraGroupId", mGroupId);
        assignTodo.putExtra("ExtraHideAssigneesBar", true);
        assignTodo.putExtra("ExtraAllowSetGroup", false);
        startActivity(assignTodo);
        FlurryAgent.logEvent("Profile_DropsNewReminder");
        AnalyticsHelper.sendEvent(mAnalyticsTracker, "profile", "button_pressed", "create_todo", null);
        break;
    }
  }

  @Override
  public boolean backPressed() {
    // The drop control's back press goes to the activity's normal back handling; returning true
    // reports it as handled.
    this.onBackPressed();
    return true;
  }

  /**
   * Changes the pin only when its visibility actually differs: showing can fade alpha 0 to 1 over
   * 250 ms, while hiding is always immediate and uses GONE.
   */
  public void toggleLocationMarkerVisibility(boolean visible, boolean animated) {
    if (visible && (mMarkerView.getVisibility() != View.VISIBLE)) {
      if (!animated) {
        mMarkerView.setVisibility(View.VISIBLE);
      } else {
        mMarkerView.setAlpha(0);
        mMarkerView.setVisibility(View.VISIBLE);
        mMarkerView.animate().alpha(1).setDuration(MARKER_ANIMATE_IN_DURATION);
      }
    } else if (!visible && (mMarkerView.getVisibility() == View.VISIBLE)) {
      mMarkerView.setVisibility(View.GONE);
    }
  }

  /**
   * Get the user that is being displayed.
   *
   * @return Displayed user. May be null.
   */
  public CabinUser getDisplayedUser() {
    return mDisplayedUser;
  }

  /**
   * Gets the UserStore associated with this Activity
   *
   * @return User store. May be null.
   */
  public UserStore getUserStore() {
    return mUserStore;
  }

  /**
   * Gets the GroupStore associated with this Activity
   *
   * @return Group store. May be null.
   */
  public GroupStore getGroupStore() {
    return mGroupStore;
  }

  /**
   * Gets the group associated with this Activity
   *
   * @return Current group. May be null.
   */
  public CabinGroup getGroup() {
    return mGroup;
  }

  /**
   * Get the users cached from a user store.
   *
   * @return Users. May be null.
   */
  public Hashtable<String, CabinUser> getCachedUsers() {
    return mUsersWithDevices;
  }
}
