/*
 * Runs the intro screen: a ViewPager of four blank pages drives a set of keyframe animators by
 * scrubbing them with setCurrentPlayTime, so the logo, background, images and texts move as the
 * user swipes rather than on a timer. onCreate builds the pager, sizes the three images once
 * layout is known, creates every animator into mAnimators and then gives them a shared duration
 * and interpolator before any scrolling can scrub them. A launch intent carrying EXTRA_LOGIN makes
 * onStart and onNewIntent show a login fragment, unless mSkipLoginFragment was set by starting
 * signup; that flag survives recreation through the saved state. Button clicks and the swipe
 * progress are reported to analytics, and each resume stores the last known location for later
 * use.
 */
package com.brarano.cabin.login;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.brarano.api.v2.model.SimpleCabinLocation;
import com.brarano.cabin.R;
import com.brarano.cabin.accounts.CabinSignupActivity;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.gcm.UpdateGCMService;
import com.brarano.cabin.location.CurrentLocationHelper;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the initial activity shown when the app is first opened. It contains
 * a {@link ViewPager} which displays some graphics describing how to use
 * cabin, as well as sign-up and login buttons.
 */
public class StartActivity extends FragmentActivity {
	private static final String TAG = StartActivity.class.getSimpleName();

	private SectionsPagerAdapter mAdapter;
	private ViewPager mViewPager;
	private CirclePageIndicator mIndicator;
	DisplayMetrics mDisplayMetrics;
	/**
	 * Every animator the pager scrubs, filled by the setup methods in onCreate; syncAnimators and
	 * playAnimators loop over all of them.
	 */
	private List<ValueAnimator> mAnimators;
	// Millis
	private static final long DURATION = 10000000;
	/**
	 * Fraction of the whole timeline used as a lead-in or lead-out window around a page boundary;
	 * with four pages a boundary sits at each third, so 0.1 is under a third of one page's span.
	 */
	private static final float OFFSET = .1f;
	/**
	 * Alpha given to an image while it is shown at reduced scale.
	 */
	private static final float IMAGE_ALPHA = .5f;
	protected Map<String, String> mFlurrySplashDetails;
	protected Tracker mAnalyticsTracker;

	private View mChatImage;
	private View mLocationImage;
	private View mReminderImage;

	/**
	 * Gap in pixels between the bottom of the longest description and the top of the button bar;
	 * it stays 0 until the first pre-draw pass sets it.
	 */
	private int mImageHeight;
	/**
	 * Horizontal margin in pixels used to offset the side images by half the screen width plus
	 * this value.
	 */
	private int mImageMargin;
	/**
	 * Fraction of the screen height the dark background starts shifted upwards by.
	 */
	private static final float INITIAL_BACKGROUND_OFFSET = .45f;

	/**
	 * Linear so that play time maps proportionally to swipe progress without easing.
	 */
	private Interpolator mInterpolator = new LinearInterpolator();

	/**
	 * Saved-state key for mSkipLoginFragment.
	 */
	protected static final String BUNDLE_SKIP_LOGIN_FRAGMENT = "BundleSkipLoginFragment";

	// TODO Play with these smaller scaling values
	private static final float SMALL_IMAGE_PERCENT = .8f;

	/**
	 * Page count of the pager; the page-change listener divides the timeline by this minus one, so
	 * pages sit at fractions 0, 1/3, 2/3 and 1.
	 */
	public static final int NUM_PAGES = 4;
	/**
	 * Presence of this extra, not its value, is what handleIntent checks to decide whether to show
	 * the login fragment.
	 */
	public static final String EXTRA_LOGIN = "login_flag";

	// Extra keys
	public static final String EXTRA_POST_LOGIN_INTENT = "ExtraPostLoginIntent";
	/**
	 * Optional extra copied into the login fragment's arguments under the same key.
	 */
	public static final String EXTRA_LAST_LOGGED_OUT_EMAIL = "ExtraLastLogoutEmail";

	/**
	 * Standard way to the {@link StartActivity} with the login fragment
	 * immediately shown.
	 * 
	 * @param context
	 * @param lastLogoutEmail
	 *            the email of the last logged out user, or {@code null}
	 * @return
	 */
	public static Intent getLoginIntent(Context context, String lastLogoutEmail) {
		Log.d(TAG, "login intent requested");
		// NEW_TASK together with CLEAR_TASK clears any existing task so this activity starts as
		// its root.
		Intent loginIntent = new Intent(context, StartActivity.class);
		loginIntent.putExtra(EXTRA_LOGIN, true);
		loginIntent.addFlags(loginIntent.getFlags()
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Without an email the extra is left out entirely, so handleIntent's hasExtra check skips
		// setting fragment arguments.
		if (lastLogoutEmail != null) {
			loginIntent.putExtra(EXTRA_LAST_LOGGED_OUT_EMAIL, lastLogoutEmail);
		}
		return loginIntent;
	}

	/**
	 * @param context
	 * @return {@link #getLoginIntent(Context, String)} without a last logged
	 *         out email
	 */
	public static Intent getLoginIntent(Context context) {
		// Passes null so no last-logged-out email extra is added.
		return getLoginIntent(context, null);
	}

	/**
	 * Filled asynchronously from onResume; it stays null until the location callback has fired at
	 * least once.
	 */
	protected SimpleCabinLocation mInitialLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset first, then overwritten from the saved state at the end of onCreate when
		// recreating.
		mSkipLoginFragment = false;

		CabinFragmentActivity.setDebugApiUrl(this);

		// TODO consider moving this elsewhere
		UpdateGCMService.ensureDeviceUnregistered(this);
		// Remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Layout stuffs
		setContentView(R.layout.activity_start);

		// Flurry details for splash activity
		mFlurrySplashDetails = new HashMap<String, String>();

		// The pager only supplies swipe input; its pages are empty and the visible content is
		// animated in the activity layout.
		mAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);

		mIndicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
		mIndicator.setViewPager(mViewPager);

		// Must be read before the image animators are set up, since their keyframes are built from
		// this value.
		mImageMargin = getResources().getDimensionPixelSize(
				R.dimen.intro_image_margin);

		mChatImage = findViewById(R.id.chat_image);
		mLocationImage = findViewById(R.id.location_image);
		mReminderImage = findViewById(R.id.reminder_image);
		View bottomText;
		final View topText;
		// Find the description with the longest text
		int chatLength = getResources().getString(R.string.intro_description_messaging).length();
		int locationLength = getResources().getString(R.string.intro_description_location).length();
		int remindersLength = getResources().getString(R.string.intro_description_reminder).length();
		// Ties are broken in order chat, then location, so equal lengths pick the chat
		// description.
		if (chatLength >= locationLength && chatLength >= remindersLength) {
			bottomText = findViewById(R.id.chat_description);
		} else if (locationLength >= chatLength && locationLength >= remindersLength) {
			bottomText = findViewById(R.id.location_description);
		} else {
			bottomText = findViewById(R.id.reminder_description);			
		}
		// The image height is measured between the chosen description and this button bar, so both
		// must be laid out first.
		topText = findViewById(R.id.button_bar);
		// Wait for the views to be laid out before setting the image heights
		topText.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@SuppressLint("NewApi")
					@Override
					public boolean onPreDraw() {
						// The listener removes itself so the height is computed only on the first
						// pre-draw; the isAlive check avoids calling a dead observer.
						if (topText.getViewTreeObserver().isAlive()) {
							topText.getViewTreeObserver()
									.removeOnPreDrawListener(this);
						}
						// For example, a button bar top at 1500 px and a description bottom at 900
						// px give images 600 px tall; the percent listeners read this field at
						// update time, so they use the value set here.
						mImageHeight = topText.getTop() - bottomText.getBottom();

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mChatImage
								.getLayoutParams();
						params.height = mImageHeight;

						mChatImage.setLayoutParams(params);

						params = (RelativeLayout.LayoutParams) mLocationImage
								.getLayoutParams();
						params.height = mImageHeight;
						mLocationImage.setLayoutParams(params);

						params = (RelativeLayout.LayoutParams) mReminderImage
								.getLayoutParams();
						params.height = mImageHeight;
						mReminderImage.setLayoutParams(params);

						// Returning true lets this frame draw with the new layout parameters.
						return true;
					}
				});

		// Screen pixel sizes are needed by the background and image keyframes, so they must be
		// read before the setup calls below.
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		mAnimators = new ArrayList<ValueAnimator>();
		// Each setup call adds one or two animators to mAnimators, so this list must exist first.
		setupLogoAnimator();
		setupBackgroundAnimator();

		setupTextAnimator(1, R.id.chat_title, R.id.chat_description);
		setupTextAnimator(2, R.id.location_title, R.id.location_description);
		setupTextAnimator(3, R.id.reminder_title, R.id.reminder_description);

		setupChatImageAnimator();
		setupLocationImageAnimator();
		setupRemindersImageAnimator();

		// Runs after every setup call so each animator shares DURATION and the linear
		// interpolator; a missed animator would map the same play time to a different fraction.
		syncAnimators();

		// Set on the indicator, which was attached to the pager above, so scroll events reach this
		// listener through it.
		mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// Highest page position seen so far, kept across calls for the analytics details.
			int maxPage = 0;

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Map the page and offset to a fraction of the whole animation
				float total = (float) (mViewPager.getAdapter().getCount() - 1);
				// With four pages, per is 1/3; position 1 at offset 0.5 gives 1/3 + 1/6 = 0.5 of
				// the timeline.
				float per = 1f / total;
				float current = (float) position * per;
				float floatFraction = (current + (per * positionOffset));

				// Converts the fraction to play time, e.g. 0.5 becomes 5,000,000 ms of DURATION.
				playAnimators(floatFraction);
				// Records the furthest page reached; the map is sent only in onStop.
				mFlurrySplashDetails.put("Tutorial_Max_Page",
						String.valueOf(Math.max(position, maxPage)));

				maxPage = Math.max(position, maxPage);
			}

			@Override
			public void onPageSelected(int position) {
			}
		});

		// Restored after the fields are reset so a recreated activity keeps skipping the login
		// fragment after signup was started.
		if (savedInstanceState != null) {
			mSkipLoginFragment = savedInstanceState
					.getBoolean(BUNDLE_SKIP_LOGIN_FRAGMENT);
		}
	}

	@Override
	protected void onStart() {
		try {
			// Any failure while creating the tracker is only logged, leaving mAnalyticsTracker
			// unset, so the screen still starts.
			mAnalyticsTracker = AnalyticsHelper.initTracker(this);
		} catch (Throwable e) {
			Log.e(TAG, "Exception setting up Tracker: ", e);
		}
		super.onStart();
		// Runs on every start, so coming back to this activity with a login intent shows the
		// fragment again unless mSkipLoginFragment is set.
		handleIntent(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Retrieve the last known location as the initial location
		new CurrentLocationHelper().getLastLocation(this,
				new CurrentLocationHelper.OnCurrentLocationRetrievedCallback() {

					@Override
					public void onCurrentLocationRetrieved(
							SimpleCabinLocation location) {
						mInitialLocation = location;
					}
				});
	}

	/**
	 * May return null before the location callback has run.
	 */
	public SimpleCabinLocation getInitialLocation() {
		return mInitialLocation;
	}

	private void handleIntent(Intent intent) {
		// Check if the intent was from login
		// TODO abstract this to the LoginFragment class
		if (intent != null && intent.hasExtra(EXTRA_LOGIN)) {
			// Set when the user starts signup, so returning from signup does not pop the login
			// fragment over the intro.
			if (!mSkipLoginFragment) {
				FragmentManager fm = getSupportFragmentManager();
				Fragment frag = fm.findFragmentByTag("login_fragment");
				// Removing the fragment already under the tag keeps a second login fragment from
				// stacking on top of the first.
				if (frag != null) {
					// Remove the old loginfragment
					fm.beginTransaction().remove(frag).commit();
				}
				// Create a new fragment
				Intent postLoginIntent = intent
						.getParcelableExtra(EXTRA_POST_LOGIN_INTENT);
				// The post-login intent may be absent, in which case getParcelableExtra yields
				// null and that is what is passed here.
				LoginFragment loginFragment = LoginFragment
						.newInstance(postLoginIntent);

				// Pass the last logged out email to the newly created fragment
				if (intent.hasExtra(EXTRA_LAST_LOGGED_OUT_EMAIL)) {
					Bundle args = new Bundle();
					args.putString(EXTRA_LAST_LOGGED_OUT_EMAIL, intent
							.getStringExtra(EXTRA_LAST_LOGGED_OUT_EMAIL));
					loginFragment.setArguments(args);
				}

				// Shown under the same tag that the lookup above searches for, so the next call
				// can find and replace it.
				loginFragment.show(getSupportFragmentManager(), "login_fragment");
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is not called, so a later onStart still sees the intent this activity was
		// launched with.
		handleIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Sends the splash details gathered while swiping, including the furthest page reached.
		FlurryAgent.logEvent("SplashDetails", mFlurrySplashDetails);
	}

	/**
	 * Responsible for creating new dummy fragments for the {@link #mViewPager}
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Instantiate a new fragment
			Fragment fragment = new DummySectionFragment();

			// Attach the section number of this position to the Fragment
			Bundle args = new Bundle();
			// Section numbers run 1 to NUM_PAGES; the fragment does not read them.
			args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

	}

	public void onSignUpButtonClick(View view) {
		// Start the signup activity
		mSkipLoginFragment = true;
		Intent signupActivityIntent = new Intent(this, CabinSignupActivity.class);
		// Request code 0; onActivityResult checks only the result code, not this value.
		startActivityForResult(signupActivityIntent, 0);
		AnalyticsHelper.sendEvent(mAnalyticsTracker,
				"login",
				"button_pressed", "SignUp", 0L);
		FlurryAgent.logEvent("Signup_Initiated");
	}

	public void onLoginButtonClick(View view) {
		// Launch the login fragment
		LoginFragment loginFragment = LoginFragment.newInstance(null);
		loginFragment.show(getSupportFragmentManager(), "login_fragment");

		AnalyticsHelper.sendEvent(mAnalyticsTracker,
				"login",
				"button_pressed", "Login", 0L);

		FlurryAgent.logEvent("Login_Initiated");
	}

	public static class DummySectionFragment extends Fragment {
		public static final String ARG_SECTION_NUMBER = "section_number";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// A full-size view with no background, so each page lets the animated content of the
			// activity layout show through.
			View view = new View(inflater.getContext());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(params);

			return view;
		}
	}

	private void syncAnimators() {
		for (ValueAnimator anim : mAnimators) {
			// DURATION is large so the play time computed from a float fraction has fine
			// resolution; the animators are never started, only scrubbed.
			anim.setDuration(DURATION);
			anim.setInterpolator(mInterpolator);
		}
	}

	private void playAnimators(float offset) {
		for (ValueAnimator anim : mAnimators) {
			// All animators receive the same play time, keeping every view in step with the swipe
			// position.
			anim.setCurrentPlayTime((long) (DURATION * offset));
		}
	}

	private void setupLogoAnimator() {
		View view = findViewById(R.id.cabin_logo_text);
		// The logo slides 200 px left by the first page boundary at 1/3 and stays there.
		Keyframe[] xKeys = { Keyframe.ofFloat(0f, 0f),
				Keyframe.ofFloat(1 / 3f, -200f),
				Keyframe.ofFloat(1, -200f) };
		PropertyValuesHolder translateX = PropertyValuesHolder.ofKeyframe(
				"translationX", xKeys);

		// Alpha reaches 0 at 0.2, so the logo is gone before the swipe to page two completes.
		Keyframe[] alphaKeys = { Keyframe.ofFloat(0f, 1f),
				Keyframe.ofFloat(.2f, 0f),
				Keyframe.ofFloat(1f, 0f) };
		PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe("alpha",
				alphaKeys);

		ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
				translateX, alpha);

		mAnimators.add(anim);
	}

	private void setupBackgroundAnimator() {
		View view = findViewById(R.id.dark_background);
		// Starts shifted up by 45% of the screen height, e.g. -864 px on a 1920 px screen, and
		// settles at 0 by fraction OFFSET.
		Keyframe[] translateYKeys = {
				Keyframe.ofFloat(0,
						-mDisplayMetrics.heightPixels * INITIAL_BACKGROUND_OFFSET),
				Keyframe.ofFloat(OFFSET, 0),
				Keyframe.ofFloat(1, 0) };

		PropertyValuesHolder yHolder = PropertyValuesHolder.ofKeyframe(
				"translationY", translateYKeys);

		ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
				yHolder);
		mAnimators.add(anim);
	}

	private void setupChatImageAnimator() {
		// Per-boundary scales at fractions 0, 1/3, 2/3 and 1; the same values drive scale, alpha
		// and the vertical shift.
		float[] scales = new float[] { 1f, 1f, SMALL_IMAGE_PERCENT,
				SMALL_IMAGE_PERCENT };
		View view = mChatImage;

		// Enters from the right edge, is centred at 1/3, moves left by half the width plus the
		// margin at 2/3, and leaves fully off-screen left at 1.
		Keyframe[] xKeys = { Keyframe.ofFloat(0, mDisplayMetrics.widthPixels),
				Keyframe.ofFloat(1 / 3f, 0),
				Keyframe.ofFloat(2 / 3f,
						(-mDisplayMetrics.widthPixels / 2) - mImageMargin),
				Keyframe.ofFloat(1, -mDisplayMetrics.widthPixels) };

		PropertyValuesHolder translateX = PropertyValuesHolder.ofKeyframe(
				"translationX", xKeys);

		Keyframe[] xScalexKeys = { Keyframe.ofFloat(0, scales[0]),
				Keyframe.ofFloat(1 / 3f, scales[1]),
				Keyframe.ofFloat(2 / 3f, scales[2]),
				Keyframe.ofFloat(1, scales[3]) };

		PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe("scaleX",
				xScalexKeys);

		Keyframe[] xScaleyKeys = { Keyframe.ofFloat(0, scales[0]),
				Keyframe.ofFloat(1 / 3f, scales[1]),
				Keyframe.ofFloat(2 / 3f, scales[2]),
				Keyframe.ofFloat(1, scales[3]) };

		PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe("scaleY",
				xScaleyKeys);

		// Alpha is full only where the scale is 1, otherwise IMAGE_ALPHA.
		Keyframe[] alphaKeys = {
				Keyframe.ofFloat(0, scales[0] == 1 ? 1f : IMAGE_ALPHA),
				Keyframe.ofFloat(1 / 3f, scales[1] == 1 ? 1f : IMAGE_ALPHA),
				Keyframe.ofFloat(2 / 3f, scales[2] == 1 ? 1f : IMAGE_ALPHA),
				Keyframe.ofFloat(1, scales[3] == 1 ? 1f : IMAGE_ALPHA) };

		PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe("alpha",
				alphaKeys);

		ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
				translateX, scaleX, scaleY, alpha);

		mAnimators.add(anim);
		// Add animator for the height.
		Keyframe[] percentKeys = { Keyframe.ofFloat(0, 1 - scales[0]),
				Keyframe.ofFloat(1 / 3f, 1 - scales[1]),
				Keyframe.ofFloat(2 / 3f, 1 - scales[2]),
				Keyframe.ofFloat(1, 1 - scales[3]) };
		PropertyValuesHolder scaleKeys = PropertyValuesHolder.ofKeyframe(
				"percent", percentKeys);
		ValueAnimator valueAnim = ValueAnimator
				.ofPropertyValuesHolder(scaleKeys);
		// The listener reads mImageHeight on each update, so a height set later by the pre-draw
		// pass is picked up without rebuilding the animator.
		valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@SuppressLint("NewApi")
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float percent = (Float) animation.getAnimatedValue("percent");
				mChatImage.setTranslationY(mImageHeight * percent);
			}
		});
		mAnimators.add(valueAnim);
	}

	private void setupLocationImageAnimator() {
		// Full size only at 2/3, the boundary of the third page, and 0.8 elsewhere.
		float[] scales = new float[] { .8f, .8f, 1f, .8f };
		View view = mLocationImage;
		// First keyframe sits at 1/3 - OFFSET, about 0.233; the image then comes in to the
		// right-hand side slot, holds there until about 0.433, is centred at 2/3 and moves to the
		// left-hand slot at 1.
		Keyframe[] xKeys = {
				Keyframe.ofFloat(1 / 3f - OFFSET, mDisplayMetrics.widthPixels),
				Keyframe.ofFloat(1 / 3f,
						(mDisplayMetrics.widthPixels / 2) + mImageMargin),
				Keyframe.ofFloat(1 / 3f + OFFSET,
						(mDisplayMetrics.widthPixels / 2) + mImageMargin),
				Keyframe.ofFloat(2 / 3f, 0),
				Keyframe.ofFloat(1f, -(mDisplayMetrics.widthPixels) / 2
						- mImageMargin) };
		PropertyValuesHolder translateX = PropertyValuesHolder.ofKeyframe(
				"translationX", xKeys);

		Keyframe[] xScalexKeys = { Keyframe.ofFloat(1 / 3f, scales[0]),
				Keyframe.ofFloat(1 / 3f + OFFSET, scales[1]),
				Keyframe.ofFloat(2 / 3f, scales[2]),
				Keyframe.ofFloat(1, scales[3]) };

		PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe("scaleX",
				xScalexKeys);

		Keyframe[] xScaleyKeys = { Keyframe.ofFloat(1 / 3f, scales[0]),
				Keyframe.ofFloat(1 / 3f + OFFSET, scales[1]),
				Keyframe.ofFloat(2 / 3f, scales[2]),
				Keyframe.ofFloat(1, scales[3]) };

		PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe("scaleY",
				xScaleyKeys);

		// Fully opaque only at 2/3, matching the point of full scale.
		Keyframe[] alphaKeys = { Keyframe.ofFloat(1 / 3f, IMAGE_ALPHA),
				Keyframe.ofFloat(1 / 3f + OFFSET, IMAGE_ALPHA),
				Keyframe.ofFloat(2 / 3f, 1f),
				Keyframe.ofFloat(1, IMAGE_ALPHA) };

		PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe("alpha",
				alphaKeys);

		ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
				translateX, scaleX, scaleY, alpha);

		mAnimators.add(anim);

		// Add animator for the height.
		Keyframe[] percentKeys = { Keyframe.ofFloat(1f / 3, 1 - scales[0]),
				Keyframe.ofFloat(1 / 3f + OFFSET, 1 - scales[1]),
				Keyframe.ofFloat(2 / 3f, 1 - scales[2]),
				Keyframe.ofFloat(1, 1 - scales[3]) };
		PropertyValuesHolder scaleKeys = PropertyValuesHolder.ofKeyframe(
				"percent", percentKeys);
		ValueAnimator valueAnim = ValueAnimator
				.ofPropertyValuesHolder(scaleKeys);
		valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@SuppressLint("NewApi")
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float percent = (Float) animation.getAnimatedValue("percent");
				// Uses mImageHeight at update time, so the value from the pre-draw pass is used
				// once it is set.
				mLocationImage.setTranslationY(mImageHeight * percent);
			}
		});
		mAnimators.add(valueAnim);
	}

	private void setupRemindersImageAnimator() {
		// Three scales at fractions 0, 4.6/6 and 1; the image reaches full size only at the last
		// page.
		float[] scales = new float[] { .8f, .8f, 1f };
		View view = mReminderImage;
		// Keyframes at 3.4/6 ≈ 0.567, 4/6 = 2/3 and 4.6/6 ≈ 0.767 bring the image from the right
		// edge to the right-hand slot, hold it, then centre it at 1.
		Keyframe[] xKeys = {
				Keyframe.ofFloat(3.4f / 6, mDisplayMetrics.widthPixels),
				Keyframe.ofFloat(4 / 6f,
						(mDisplayMetrics.widthPixels / 2) + mImageMargin),
				Keyframe.ofFloat(4.6f / 6,
						(mDisplayMetrics.widthPixels / 2) + mImageMargin),
				Keyframe.ofFloat(1, 0) };
		PropertyValuesHolder translateX = PropertyValuesHolder.ofKeyframe(
				"translationX", xKeys);

		Keyframe[] xScalexKeys = { Keyframe.ofFloat(0, scales[0]),
				Keyframe.ofFloat(4.6f / 6, scales[1]),
				Keyframe.ofFloat(1, scales[2]) };

		PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe("scaleX",
				xScalexKeys);

		Keyframe[] xScaleyKeys = { Keyframe.ofFloat(0, scales[0]),
				Keyframe.ofFloat(4.6f / 6, scales[1]),
				Keyframe.ofFloat(1, scales[2]) };

		PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe("scaleY",
				xScaleyKeys);

		// Half opacity until 4.6/6, then fading up to fully opaque at the end.
		Keyframe[] alphaKeys = { Keyframe.ofFloat(0, .5f),
				Keyframe.ofFloat(4.6f / 6, .5f),
				Keyframe.ofFloat(1, 1) };

		PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe("alpha",
				alphaKeys);

		ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
				translateX, scaleX, scaleY, alpha);

		mAnimators.add(anim);

		// Add animator for the height.
		Keyframe[] percentKeys = { Keyframe.ofFloat(0, 1 - scales[0]),
				Keyframe.ofFloat(4.6f / 6, 1 - scales[1]),
				Keyframe.ofFloat(1, 1 - scales[2]) };
		PropertyValuesHolder scaleKeys = PropertyValuesHolder.ofKeyframe(
				"percent", percentKeys);
		ValueAnimator valueAnim = ValueAnimator
				.ofPropertyValuesHolder(scaleKeys);
		valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@SuppressLint("NewApi")
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float percent = (Float) animation.getAnimatedValue("percent");
				mReminderImage.setTranslationY(mImageHeight * percent);
			}
		});
		mAnimators.add(valueAnim);
	}

	/**
	 * startTextPage is 1, 2 or 3 and places the texts at boundary startTextPage / 3 on the
	 * timeline.
	 */
	private void setupTextAnimator(int startTextPage, int titleViewId,
			int descriptionViewId) {
		View view = findViewById(titleViewId);
		// The title drops from -100 to 0 over the window from boundary minus OFFSET to the
		// boundary, e.g. 0.233 to 0.333 for page 1.
		Keyframe[] translateYKeys = { Keyframe.ofFloat(0, -100),
				Keyframe.ofFloat((startTextPage / 3f) - OFFSET, -100),
				Keyframe.ofFloat(startTextPage / 3f, 0) };
		PropertyValuesHolder yHolder = PropertyValuesHolder.ofKeyframe(
				"translationY", translateYKeys);

		// Fades in over the same window and out by boundary plus OFFSET; only page 3 ends at alpha
		// 1, so the last texts remain visible at the end.
		Keyframe[] alphakeys = { Keyframe.ofFloat(0, 0),
				Keyframe.ofFloat((startTextPage / 3f) - OFFSET, 0),
				Keyframe.ofFloat(startTextPage / 3f, 1),
				Keyframe.ofFloat((startTextPage / 3f) + OFFSET, 0),
				Keyframe.ofFloat(1, startTextPage == 3 ? 1f : 0f) };
		PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofKeyframe(
				"alpha", alphakeys);
		ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
				yHolder, alphaHolder);
		mAnimators.add(anim);

		view = findViewById(descriptionViewId);
		// The description moves horizontally from 100 to 0 into the boundary and on to -100 after
		// it; page 3 ends at 0 so its text rests in place.
		translateYKeys = new Keyframe[] { Keyframe.ofFloat(0, 100),
				Keyframe.ofFloat((startTextPage / 3f) - OFFSET, 100),
				Keyframe.ofFloat(startTextPage / 3f, 0),
				Keyframe.ofFloat((startTextPage / 3f) + OFFSET, -100),
				Keyframe.ofFloat(1, startTextPage == 3 ? 0f : -100f) };
		// Although the array is named for Y, these keyframes drive translationX.
		yHolder = PropertyValuesHolder.ofKeyframe("translationX",
				translateYKeys);

		alphakeys = new Keyframe[] { Keyframe.ofFloat(0, 0),
				Keyframe.ofFloat((startTextPage / 3f) - OFFSET, 0),
				Keyframe.ofFloat(startTextPage / 3f, 1),
				Keyframe.ofFloat((startTextPage / 3f) + OFFSET, 0),
				Keyframe.ofFloat(1, startTextPage == 3 ? 1f : 0f) };
		alphaHolder = PropertyValuesHolder.ofKeyframe("alpha", alphakeys);
		anim = ObjectAnimator.ofPropertyValuesHolder(view, yHolder, alphaHolder);
		mAnimators.add(anim);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only this result code ends the activity; any other result leaves the intro screen in
		// place.
		if (resultCode == CabinSignupActivity.RESULT_QUIT_START) {
			// Quit the app
			Log.d(TAG, "Received result code to quit app");
			finish();
		}
	}

	/**
	 * True once signup was started from here; written to the saved state so recreation keeps the
	 * login fragment from showing.
	 */
	protected boolean mSkipLoginFragment;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Paired with the restore at the end of onCreate.
		outState.putBoolean(BUNDLE_SKIP_LOGIN_FRAGMENT, mSkipLoginFragment);
	}

}
