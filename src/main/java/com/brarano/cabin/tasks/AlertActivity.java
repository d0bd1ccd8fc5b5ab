/*
 * Shows a full-screen alert for either a task reminder or a location prompt, chosen by the alert
 * type extra in the launching intent. onCreate fills the view, slides the alert container up
 * unless the activity is being restored, and can play a bundled sound and vibrate. Each button
 * path ends by starting the slide-down animation, and its end listener finishes the activity.
 * Completing sends the task id to PostTaskService, snoozing schedules a wake-up broadcast to
 * TaskDueDateReceiver, and a location button sends a label plus the alert's coordinates to
 * UpdateLocationService. Button flags build up in a map that is logged to Flurry on stop, and
 * onDestroy cancels the alert notification and asks ClearNotificationsService to clear its entry.
 */
package com.brarano.cabin.tasks;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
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

import com.brarano.cabin.ClearNotificationsService;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinTransientBaseActivity;
import com.brarano.cabin.location.UpdateLocationService;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.LocationUtils;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class AlertActivity extends CabinTransientBaseActivity {
    public static final String TAG = AlertActivity.class.getSimpleName();

    /**
     * Intent extra keys read back through getIntent(). TYPE carries a serialized AlertType, URI a
     * string used as the snooze broadcast's data, and LATITUDE and LONGITUDE strings that are
     * parsed with Double.parseDouble.
     */
    public static final String EXTRA_TASK_ID = "ExtraTaskId";
    public static final String EXTRA_ALERT_TYPE = "ExtraAlertType";
    public static final String EXTRA_ALERT_TEXT = "ExtraAlertText";
    public static final String EXTRA_ALERT_URI = "ExtraAlertUri";
    public static final String EXTRA_SHOULD_VIBRATE = "ExtraShouldVibrate";
    public static final String EXTRA_ALERT_ENTERING = "ExtraAlertEntering";
    public static final String EXTRA_ALERT_LATITUDE = "ExtraAlertLatitude";
    public static final String EXTRA_ALERT_LONGITUDE = "ExtraAlertLongitude";

    /**
     * Vibrator pattern: start at once, then 250 ms on, 250 ms off, 250 ms on. The repeat index -1
     * in onCreate plays it only once.
     */
    private static final long[] DEFAULT_VIBRATE_PATTERN = { 0, 250, 250, 250 };

    /**
     * Snooze delays in milliseconds, for example 15*60*1000 = 900,000. The products are computed
     * in int and stay in range (one day is 86,400,000) before widening to long.
     */
    private static final long FIFETEEN_MINUTE = 15 * 60 * 1000;
    private static final long ONE_HOUR = 60 * 60 * 1000;
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Bundle key set to false in onSaveInstanceState, so a recreated activity does not replay the
	 * slide-up.
	 */
	private static final String SHOW_ANIMATION = "ShowAnimation";

    View mAlertContainer;
	ViewFlipper mSnoozeFlipper;

    private NotificationManager mNotificationManager;

    /**
     * Only the slide-down animation gets a listener; its end is what closes the activity.
     */
    Animation mSlideUpAnimation;
    Animation mSlideDownAnimation;

    /**
     * Gets one "true" entry for each kind of action taken. A repeated action overwrites its own
     * key, so each key appears once in the logged event.
     */
    protected Map<String,String> mFlurryParameters = new HashMap<String,String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        AlertType type = (AlertType) getIntent().getSerializableExtra(EXTRA_ALERT_TYPE);
        // A LocationQuery shows the location buttons in place of the task buttons and leaves the
        // alert text unset.
        if (type == AlertType.LocationQuery) {
            findViewById(R.id.location_select_button_holder).setVisibility(View.VISIBLE);
            findViewById(R.id.task_alert_button_holder).setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) this.findViewById(R.id.alert_text);
            tv.setText(getIntent().getStringExtra(EXTRA_ALERT_TEXT));
        }
        
        mAlertContainer = findViewById(R.id.alert_container);
        mSnoozeFlipper = (ViewFlipper) findViewById(R.id.snooze_flipper);

        mSlideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        mSlideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        mSlideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
                overridePendingTransition(-1, -1); // Use no animation
            }
            
        });

        // A missing key defaults to true, so only a bundle from onSaveInstanceState suppresses the
        // slide-up.
        if (savedInstanceState == null || savedInstanceState.getBoolean(SHOW_ANIMATION, true)) {
        	animateShowAlert();
		}

        boolean vibrate = getIntent().getBooleanExtra(EXTRA_SHOULD_VIBRATE, false);
        if (vibrate) {
        	// The sound comes from the app's raw resources. getRingtone can return null, which is
        	// why play is guarded; the vibration runs whether or not a sound played.
        	Uri alarmSound = Uri.parse("android.resource://"+ getPackageName() + "/raw/notification_alert");
        	Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
        	if (ringtone != null) {
				ringtone.play();
			}

        	Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        	vibrator.vibrate(DEFAULT_VIBRATE_PATTERN, -1);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets a later intent delivered to this running alert clear further notification entries
        // by content id.
        if (intent != null && intent.hasExtra("ExtraNotificationContentIdsToClear")) {
            clearNotificationsTable(intent.getStringArrayExtra("ExtraNotificationContentIdsToClear"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs however the activity ends, by a button, by back, or by the system, so the alert
        // notification and this task's entry are always cleared together.
        mNotificationManager.cancel(Constants.Notifications.ALERT);
        clearNotificationsTable(new String[]{getIntent().getStringExtra(AlertActivity.EXTRA_TASK_ID)});
    }

    /**
     * Passes the ids as given; a missing task id extra yields a one-element array that holds null.
     */
    private void clearNotificationsTable(String[] ids) {
        Intent clearIntent = new Intent(AlertActivity.this, ClearNotificationsService.class);
        clearIntent.putExtra("ExtraContentIds", ids);
        clearIntent.putExtra("ExtraNotificationId", Constants.Notifications.ALERT);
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

	public void onCompleteButtonClick(final View view) {
        // Asks PostTaskService to mark the task complete by id, then closes through the slide-down
        // animation.
        Intent intent = new Intent(this, PostTaskService.class);
        intent.setAction("com.lanrodex.circus.task.complete");
        intent.putExtra("ExtraId", getIntent().getStringExtra(EXTRA_TASK_ID));
        startService(intent);
        animateFinishAlert();
        mFlurryParameters.put("Complete", "true");
	    AnalyticsHelper.sendEvent(mAnalyticsTracker, "alerts", "button_pressed", "complete", null);
    }

	public void onStartSnoozeButtonClick(final View view) {
	    // Advances only from the task button view, so a second tap while the snooze choices are
	    // showing does not flip again.
	    if(mSnoozeFlipper.getCurrentView().getId() == R.id.task_alert_button_holder) {
	        mSnoozeFlipper.showNext();
	    }
        mFlurryParameters.put("Snooze", "true");
	    AnalyticsHelper.sendEvent(mAnalyticsTracker, "alerts", "button_pressed", "snooze", null);
	}

	public void onSnoozeButtonClick(final View view) {
	    // now is taken before the switch and the alarm fires at now + delay in wall-clock time.
	    // For example, the one-hour button gives now + 3,600,000.
	    long now = System.currentTimeMillis();
	    long delay;
	    switch (view.getId()) {
        case R.id.fifeteen_minute_button:
            delay = FIFETEEN_MINUTE;
            mFlurryParameters.put("Snooze15", "true");
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "alerts", "button_pressed", "snooze_15min", null);
            break;
        case R.id.one_hour_button:
            delay = ONE_HOUR;
            mFlurryParameters.put("Snooze60", "true");
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "alerts", "button_pressed", "snooze_1hour", null);
            break;
        case R.id.one_day_button:
            delay = ONE_DAY;
            mFlurryParameters.put("Snooze864", "true");
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "alerts", "button_pressed", "snooze_1day", null);
            break;
        // Any other view id falls back to 15 minutes but is logged under its own Flurry key.
        default:
            delay = FIFETEEN_MINUTE;
            mFlurryParameters.put("Snooze15Default", "true");
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "alerts", "button_pressed", "snooze_15min", null);
            break;
        }
	    // The close animation starts before anything is scheduled. With an empty alert URI the
	    // alert still closes, but no snooze alarm is set.
	    animateFinishAlert();

	    String uri = getIntent().getStringExtra(EXTRA_ALERT_URI);
	    if (TextUtils.isEmpty(uri)) { return; }

        Intent intent = new Intent(this, TaskDueDateReceiver.class);
        intent.setData(Uri.parse(uri));
        // PendingIntents match on receiver class and data URI, so FLAG_CANCEL_CURRENT replaces an
        // earlier snooze for the same URI and only the newest alarm remains.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP wakes the device at the given wall-clock time.
        am.set(AlarmManager.RTC_WAKEUP, now + delay, pi);
	}

	@Override
	public void onBackPressed() {
	    // Back from the snooze choices flips the view instead of leaving; from any other view it
	    // closes normally, without the slide-down.
	    if(mSnoozeFlipper.getCurrentView().getId() == R.id.alert_snooze_button_holder) {
	        mSnoozeFlipper.showNext();
	    } else {
	        super.onBackPressed();
	    }
	}

	public void onLocationButtonClick(final View view) {
	    String locationName;
	    // Only the home, work and school buttons are handled; any other id throws before anything
	    // is sent.
	    switch (view.getId()) {
        case R.id.home_button:
            locationName = LocationUtils.convertLabelToLocation(this, getString(R.string.location_home));
    	    AnalyticsHelper.sendEvent(mAnalyticsTracker, "alerts", "button_pressed", "set_home", null);
            break;
        case R.id.work_button:
            locationName = LocationUtils.convertLabelToLocation(this, getString(R.string.location_work));
    	    AnalyticsHelper.sendEvent(mAnalyticsTracker, "alerts", "button_pressed", "set_work", null);
            break;
        case R.id.school_button:
            locationName = LocationUtils.convertLabelToLocation(this, getString(R.string.location_school));
    	    AnalyticsHelper.sendEvent(mAnalyticsTracker, "alerts", "button_pressed", "set_school", null);
            break;
        default:
            throw new RuntimeException("User clicked a button that doesn't exist!");
        }

	    String lat = getIntent().getStringExtra(AlertActivity.EXTRA_ALERT_LATITUDE);
	    String lon = getIntent().getStringExtra(AlertActivity.EXTRA_ALERT_LONGITUDE);

	    // Coordinates are forwarded only when both extras are non-empty. Double.parseDouble throws
	    // NumberFormatException on text that is not a number.
	    if(!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
            Intent i = new Intent(this, UpdateLocationService.class);
            i.setAction("com.brarano.cabin.location.AddLabel");
            i.putExtra("latitude", Double.parseDouble(lat));
            i.putExtra("longitude", Double.parseDouble(lon));
            i.putExtra("label", locationName);
            startService(i);
	    }

        // Reached whether or not the location was saved, so the alert always closes.
        animateFinishAlert();
	}

	/**
	 * LocationQuery switches the layout to the location buttons; any other type shows the alert
	 * text.
	 */
	public enum AlertType { TimeAlert, LocationAlert, LocationQuery }
	
	@Override
	protected void onStop() {
	    super.onStop();
	    // Runs on every stop, so an alert stopped more than once logs the accumulated map each
	    // time.
	    FlurryAgent.logEvent("AlertDetails", mFlurryParameters);
	}
}
