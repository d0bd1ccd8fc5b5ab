/*
 * Shows a full-screen alert for a task reminder or a request to label the current location,
 * sliding it in on first display and sliding it out before closing. The launching intent carries
 * everything: the alert type picks which button group is visible, and the text, task id, alarm URI
 * and coordinates feed the button handlers. Each handler hands its work to a service or to
 * AlarmManager, then plays the slide-down animation, whose end listener finishes the activity. On
 * destroy, notification 62682 is cancelled and the task's notification records are cleared through
 * ClearNotificationsService.
 */
package com.lanrodex.circus;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.base.CabinBaseActivity;
import com.lanrodex.circus.location.UpdateLocationService;
import com.lanrodex.circus.tasks.PostTaskService;
import com.lanrodex.circus.tasks.TaskDueDateReceiver;
import com.lanrodex.circus.utils.LocationUtils;

public class AlertActivity extends CabinBaseActivity {

	public enum AlertType {
		TimeAlert,
		LocationAlert,
		LocationQuery;
	}

	/**
	 * Vibrator pattern: start at once, buzz 250 ms, pause 250 ms, buzz 250 ms; the -1 repeat index
	 * in onCreate plays it once.
	 */
	private static final long[] DEFAULT_VIBRATE_PATTERN = {0, 250, 250, 250};
	/**
	 * onSaveInstanceState stores this key as false, so a recreated activity, for example after
	 * rotation, does not replay the slide-up.
	 */
	private static final String SHOW_ANIMATION = "ShowAnimation";

	public static final String EXTRA_ALERT_TYPE = "ExtraAlertType";
	public static final String EXTRA_ALERT_TEXT = "ExtraAlertText";
	public static final String EXTRA_ALERT_URI = "ExtraAlertUri";
	public static final String EXTRA_TASK_ID = "ExtraTaskId";
	public static final String EXTRA_ALERT_LATITUDE = "ExtraAlertLatitude";
	public static final String EXTRA_ALERT_LONGITUDE = "ExtraAlertLongitude";
	public static final String EXTRA_ALERT_ENTERING = "ExtraAlertEntering";
	public static final String EXTRA_SHOULD_VIBRATE = "ExtraShouldVibrate";

	/**
	 * Durations in milliseconds. ONE_DAY is 86,400,000, which still fits in int arithmetic before
	 * being widened to long.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;
	private static final long ONE_HOUR = 1000 * 60 * 60;
	private static final long FIFETEEN_MINUTE = 1000 * 60 * 15;

	public static final String TAG = AlertActivity.class.getSimpleName();

	ViewFlipper mSnoozeFlipper;
	View mAlertContainer;
	Animation mSlideUpAnimation;
	Animation mSlideDownAnimation;
	private NotificationManager mNotificationManager;


	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alert);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// If the extra is absent, type is null and the else branch shows the alert text.
		AlertType type = (AlertType) getIntent().getSerializableExtra(EXTRA_ALERT_TYPE);
		if (type == AlertType.LocationQuery) {
			findViewById(R.id.location_select_button_holder).setVisibility(View.VISIBLE);
			findViewById(R.id.task_alert_button_holder).setVisibility(View.GONE);
		} else {
			TextView tv = (TextView) findViewById(R.id.alert_text);
			tv.setText(getIntent().getStringExtra(EXTRA_ALERT_TEXT));
		}

		mAlertContainer = findViewById(R.id.alert_container);
		mSnoozeFlipper = (ViewFlipper) findViewById(R.id.snooze_flipper);

		// Setup animations
		mSlideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
		mSlideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		// Closing waits for the end of the slide-down, so every handler that calls
		// animateFinishAlert leaves only after the animation completes.
		mSlideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				AlertActivity.this.finish();
			}
		});

		// A bundle without the key defaults to true, so the slide-up still plays.
		if (savedInstanceState == null || savedInstanceState.getBoolean(SHOW_ANIMATION, true)) {
			animateShowAlert();
		}

		// If the extra is set, play the alert sound and vibrate
		boolean vibrate = getIntent().getBooleanExtra(EXTRA_SHOULD_VIBRATE, false);
		if (vibrate) {
			// The sound comes from the app's own raw resources. getRingtone can return null, which
			// is why playback is guarded.
			Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/raw/notification_alert");
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
			if (r != null) {
				r.play();
			}
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			v.vibrate(DEFAULT_VIBRATE_PATTERN, -1);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onNewIntent does not replace getIntent(), so every other extra read in this class still
		// comes from the original launch intent.
		if (intent != null && intent.hasExtra("ExtraNotificationContentIdsToClear")) {
			String[] tasks = intent.getStringArrayExtra("ExtraNotificationContentIdsToClear");
			clearNotificationsTable(tasks);
		}
	}

	@Override
	protected void onDestroy() {
		// The id cancelled below matches the ExtraNotificationId that clearNotificationsTable
		// sends.
		super.onDestroy();

		// Always clear the task notification after this is destroyed.
		mNotificationManager.cancel(62682);

		// Once this activity is destroyed, the alert it relates to is no longer shown.
		// Make that happen in the db.
		clearNotificationsTable(new String[]{getIntent().getStringExtra(EXTRA_TASK_ID)});
	}

	/**
	 * Sends all ids in one service request. The array from onDestroy holds null when the launch
	 * intent had no task id.
	 */
	private void clearNotificationsTable(String[] ids) {
		Intent clearIntent = new Intent(this, ClearNotificationsService.class);
		clearIntent.putExtra("ExtraContentIds", ids);
		clearIntent.putExtra("ExtraNotificationId", 62682);
		startService(clearIntent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(SHOW_ANIMATION, false);
	}

	private void animateShowAlert() {
		mAlertContainer.startAnimation(mSlideUpAnimation);
	}

	private void animateFinishAlert() {
		mAlertContainer.startAnimation(mSlideDownAnimation);
	}

	public void onCompleteButtonClick(View view) {
		// Complete the task first
		Intent intent = new Intent(this, PostTaskService.class);
		// Completion runs in the service independently of the animation that follows.
		intent.setAction("com.lanrodex.circus.task.complete");
		intent.putExtra("ExtraId", getIntent().getStringExtra(EXTRA_TASK_ID));
		startService(intent);
		
		animateFinishAlert();
	}

	public void onStartSnoozeButtonClick(View view) {
		// Change view to show snooze buttons
		if (mSnoozeFlipper.getCurrentView().getId() == R.id.task_alert_button_holder) {
			mSnoozeFlipper.showNext();
		}
	}

	public void onSnoozeButtonClick(View view) {
		// A snooze is measured from now, not from the original due time. For example, the
		// fifteen-minute button sets the alarm to now plus 900,000 ms.
		long dueDate = System.currentTimeMillis();
		long alarmDate = 0;
		switch (view.getId()) {
		case R.id.fifeteen_minute_button:
			alarmDate =  dueDate + FIFETEEN_MINUTE;
			EasyTracker.getTracker().sendEvent("alerts", "button_pressed", "snooze_15min", null);
			break;
		case R.id.one_hour_button:
			alarmDate =  dueDate + ONE_HOUR;
			EasyTracker.getTracker().sendEvent("alerts", "button_pressed", "snooze_1hour", null);
			break;
		case R.id.one_day_button:
			alarmDate = dueDate + ONE_DAY;
			EasyTracker.getTracker().sendEvent("alerts", "button_pressed", "snooze_1day", null);
			break;
		// Any other button id falls back to fifteen minutes.
		default:
			alarmDate = dueDate + FIFETEEN_MINUTE;
			EasyTracker.getTracker().sendEvent("alerts", "button_pressed", "snooze_15min", null);
			break;
		}

		// The activity finishes only when the animation ends, so the alarm below is still
		// scheduled during this call.
		animateFinishAlert();

		// Then set the alarm for the snooze date
		String dueDateUri = getIntent().getStringExtra(EXTRA_ALERT_URI);
		// Without a URI no alarm is set, and the snooze only dismisses the alert.
		if (!TextUtils.isEmpty(dueDateUri)) {
			Intent intent = new Intent(this, TaskDueDateReceiver.class);
			intent.setData(Uri.parse(dueDateUri));
			// The data URI and request code 0 identify this PendingIntent. Snoozing the same URI
			// again matches it, and AlarmManager.set replaces the earlier alarm.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, alarmDate, pi);
		}
	}

	@Override
	public void onBackPressed() {
		// Back while the snooze buttons are showing flips the view instead of closing the
		// activity.
		if (mSnoozeFlipper.getCurrentView().getId() == R.id.alert_snooze_button_holder) {
			mSnoozeFlipper.showNext();
		} else {
			super.onBackPressed();
		}
	}

	public void onLocationButtonClick(View view) {
		String location;
		switch (view.getId()) {
			case R.id.home_button:
				// The localized label is turned into the location string that is later sent as the
				// label extra.
				location = LocationUtils.convertLabelToLocation(this, getString(R.string.location_home));
				EasyTracker.getTracker().sendEvent("alerts", "button_pressed", "set_home", null);
				break;
			case R.id.work_button:
				location = LocationUtils.convertLabelToLocation(this, getString(R.string.location_work));
				EasyTracker.getTracker().sendEvent("alerts", "button_pressed", "set_work", null);
				break;
			case R.id.school_button:
				location = LocationUtils.convertLabelToLocation(this, getString(R.string.location_school));
				EasyTracker.getTracker().sendEvent("alerts", "button_pressed", "set_school", null);
				break;
			default:
				// Only the home, work and school buttons are expected to call this handler.
				throw new RuntimeException("User clicked a button that doesn't exist!");
		}

		String latStr = getIntent().getStringExtra(EXTRA_ALERT_LATITUDE);
		String longStr = getIntent().getStringExtra(EXTRA_ALERT_LONGITUDE);
		// Coordinates arrive as strings. If either is missing, nothing is saved but the alert
		// still closes. parseDouble throws NumberFormatException on text that is not a number.
		if (!TextUtils.isEmpty(latStr) && !TextUtils.isEmpty(longStr)) {
			double lat = Double.parseDouble(latStr);
			double longit = Double.parseDouble(longStr);

			Intent saveNotableLocation = new Intent(this, UpdateLocationService.class);
			saveNotableLocation.setAction("com.lanrodex.circus.location.AddLabel");
			saveNotableLocation.putExtra("latitude", lat);
			saveNotableLocation.putExtra("longitude", longit);
			saveNotableLocation.putExtra("label", location);
			startService(saveNotableLocation);
		}

		animateFinishAlert();
	}
}
