/*
 * Records how long each detected physical activity lasted. The current activity type and its start
 * time live in private shared preferences. The first result only seeds them. After that, a result
 * of a different type with confidence of at least 50 writes a row for the previous activity to the
 * WalkingData content provider, then makes the new type current and starts its clock.
 */
package com.brarano.cabin.location;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.brarano.cabin.models.provider.CircusContentContract;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionIntentService extends IntentService {
	
	SharedPreferences mPrefs;
	public static final String TAG = ActivityRecognitionIntentService.class.getSimpleName();
	private static final String PREF_NAME = "ActivityRecognitionPrefs";
	/**
	 * The type and start time of the activity in progress; both keys are always written together.
	 */
	private static final String KEY_PREVIOUS_ACTIVITY_TYPE = "KeyPreviousActivityType";
	private static final String KEY_PREVIOUS_ACTIVITY_START = "KeyPreviousActivityStart";

	public ActivityRecognitionIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ActivityRecognitionResult.hasResult(intent)) {
			final long timeNow = System.currentTimeMillis();
			final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			final DetectedActivity mostProbableActivity = result.getMostProbableActivity();
			final int confidence = mostProbableActivity.getConfidence();
			final int activityType = mostProbableActivity.getType();
			final String name = getNameFromType(activityType);

			// Get previous activity stats
			mPrefs = getApplicationContext().getSharedPreferences(
					PREF_NAME, Context.MODE_PRIVATE);

			Log.v(TAG, "current activity: " + name + " confidence=" + confidence);
			// With nothing stored yet there is no finished activity to record, so this result just
			// starts the clock.
			if(!mPrefs.contains(KEY_PREVIOUS_ACTIVITY_TYPE)) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putInt(KEY_PREVIOUS_ACTIVITY_TYPE, activityType);
				editor.putLong(KEY_PREVIOUS_ACTIVITY_START, timeNow);
				editor.commit();
			}
			else {
				final int prevActivityType = mPrefs.getInt(KEY_PREVIOUS_ACTIVITY_TYPE, DetectedActivity.UNKNOWN);
				// A result of the same type keeps the stored start time, so one activity
				// accumulates time across results; a change below 50 confidence is ignored and the
				// old activity keeps running.
				if (prevActivityType != activityType && confidence >= 50) {
					final long prevActivityStart = mPrefs.getLong(KEY_PREVIOUS_ACTIVITY_START, timeNow);
					final String prevname = getNameFromType(prevActivityType);

					// Clamps a stored start later than now to now, so duration is never negative:
					// start 5000 and now 4000 give start 4000 and duration 0.
					long startTime = prevActivityStart > timeNow ? timeNow : prevActivityStart;
					final long duration = timeNow - startTime;

					Log.v(TAG, prevname + ": " + duration);
					ContentValues values = new ContentValues();
					// The row describes the activity that just ended, and its end time is the
					// moment the new one was seen.
					values.put("type", prevActivityType);
					values.put("name", prevname);
					values.put("duration", duration);
					values.put("StartTime", startTime);
					values.put("EndTime", timeNow);
					values.put("createdAt", timeNow);
					values.put("updatedAt", timeNow);
					getContentResolver().insert(CircusContentContract.WalkingData.CONTENT_URI, values);

					// The newly detected activity becomes current and its clock starts now.
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putInt(KEY_PREVIOUS_ACTIVITY_TYPE, activityType);
					editor.putLong(KEY_PREVIOUS_ACTIVITY_START, timeNow);
					editor.commit();
				}
			}
		}
	}

	private boolean activityChanged(int currentType) {
		int prevActivityType = mPrefs.getInt(KEY_PREVIOUS_ACTIVITY_TYPE, DetectedActivity.UNKNOWN);
		return prevActivityType != currentType;
	}

	/**
	 * Any type not listed maps to "unknown", the same as DetectedActivity.UNKNOWN.
	 */
	private String getNameFromType(int activityType) {
		switch(activityType) {
		case DetectedActivity.IN_VEHICLE:
			return "in_vehicle";
		case DetectedActivity.ON_BICYCLE:
			return "on_bicycle";
		case DetectedActivity.ON_FOOT:
			return "on_foot";
		case DetectedActivity.STILL:
			return "still";
		case DetectedActivity.UNKNOWN:
			return "unknown";
		case DetectedActivity.TILTING:
			return "tilting";
		}
		return "unknown";
	}

}
