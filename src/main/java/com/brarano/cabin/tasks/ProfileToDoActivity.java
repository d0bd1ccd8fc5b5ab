package com.brarano.cabin.tasks;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;

import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.ClearNotificationsService;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.activityfeed.ActivityFeedUpdateIntentService;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.retrofit.LatestActivityItem;
import com.brarano.cabin.views.DarkSimpleActionBar;

/**
 * To-Do List for Profile
 */
public class ProfileToDoActivity extends CabinFragmentActivity implements
	DarkSimpleActionBar.ActivityWithDarkSimpleActionBar
{

	/**
	 * Log tag for this class
	 */
	private static final String TAG =
		ProfileToDoActivity.class.getSimpleName();

	/**
	 * User whose profile is being displayed
	 */
	protected CircusUser mDisplayedUser;

	/**
	 * Extra key for passing profile (user) id Expects a string parameter.
	 */
	public static final String EXTRA_PROFILE_ID =
		"ExtraProfileId";

	/**
	 * Whether to expand controls panel
	 */
	public static final String EXTRA_EXPAND_CONTROLS_PANEL =
		"ExtraExpandControls";

	/**
	 * This causes the task indicated by the task Id to be highlighted in the
	 * list.
	 */
	public static final String EXTRA_FOCUSED_TASK_ID = "ExtraFocusedTaskId";

	/**
	 * This is the fragment that is doing the heavy lifting.
	 */
	protected ProfileToDoFragment mTodoFragment;

	/**
	 * Action bar for this activity
	 */
	protected DarkSimpleActionBar mActionBar;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// Window features must be requested before super.onCreate and setContentView, or the
		// framework throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_generic_fragment_container);

		// The profile id is required. Without it the activity finishes before any fragment is
		// added.
		if (getIntent() == null || !getIntent().hasExtra(EXTRA_PROFILE_ID))
		{
			Log.d(TAG, "No profile ID was passed to the activity, finishing...");
			finish();
			return;
		}

		String focusedTaskId =
			getIntent().getStringExtra(EXTRA_FOCUSED_TASK_ID);

		String displayedUserId =
			getIntent().getStringExtra(EXTRA_PROFILE_ID);

		// A new fragment is built on every onCreate, including recreation, so intent extras always
		// drive the shown profile.
		mTodoFragment =
			ProfileToDoFragment.newInstance(displayedUserId,
				focusedTaskId,
				getIntent().hasExtra(EXTRA_EXPAND_CONTROLS_PANEL));

		// On recreation the framework restores the old fragment into the container. Replacing it
		// avoids stacking a second copy on top.
		Fragment existingFragment =
			getSupportFragmentManager().findFragmentById(R.id.container);
		if (null != existingFragment)
		{
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, mTodoFragment)
				.commit();
		} else
		{
			getSupportFragmentManager().beginTransaction()
				.add(R.id.container, mTodoFragment)
				.commit();
		}

		// clear the new complete notification since the user has been on the
		// current view
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Constants.Notifications.REMINDER);

		// If we have any ids to clear, then clear them
		if (getIntent().hasExtra("ExtraNotificationContentIdsToClear"))
		{
			// The content ids and notification id are passed on to the service to clear. The
			// notification id defaults to -1 when absent.
			Intent intentService =
				new Intent(this, ClearNotificationsService.class);

			intentService.putExtra("ExtraContentIds",
				getIntent().getStringArrayExtra(
					"ExtraNotificationContentIdsToClear"));

			intentService.putExtra("ExtraNotificationId",
				getIntent().getIntExtra(
					"ExtraNotificationId", -1));

			this.startService(intentService);
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs on every resume, not just the first creation, so task-assigned feed items are
		// marked read each time the user returns.
		Intent updateLAIService = new Intent(this, ActivityFeedUpdateIntentService.class);
		updateLAIService.setAction("ActionMarkAllAsRead");
		updateLAIService.putExtra("ExtraType", LatestActivityItem.Type.TASK_ASSIGNED.toString());
		this.startService(updateLAIService);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public DarkSimpleActionBar setDarkSimpleActionBarTitle(String title)
	{
		// The action bar is created lazily on the first title set. Later calls only update the
		// title.
		if (null == mActionBar)
		{
			mActionBar = useDarkSimpleActionBar(title);
		} else
		{
			mActionBar.setTitle(title);
		}

		return mActionBar;
	}

}
