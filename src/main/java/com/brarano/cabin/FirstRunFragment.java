/*
 * Shows a scrolling introduction whose illustrations follow the scroll position rather than time.
 * onActivityCreated builds a list of keyframed property animators that all share one long duration
 * and a linear interpolator. The scroll listener turns the scroll offset into a fraction of the
 * scrollable height and seeks every animator to that fraction of the duration. A separate arrow
 * animation runs on the real clock and is cancelled in onDestroyView. The invite button opens an
 * invite screen with the group id and a name learned from a group store load; the get-started
 * button clears a preference flag and fades the view out before a CabinHomeFragment parent removes
 * it.
 */
package com.brarano.cabin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.groups.GroupStore;
import com.brarano.cabin.groups.InviteToGroupActivity;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.views.FirstRunChatLinearLayout;
import com.brarano.cabin.views.ObservableScrollView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The annotation tells lint the class uses API 12 calls such as View.animate(); it adds no check
 * at runtime.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class FirstRunFragment extends CabinFragment {

    public static final String TAG = FirstRunFragment.class.getSimpleName();

    /**
     * Milliseconds of the fade-out that runs before the parent is asked to remove this fragment.
     */
    protected static final int DISAPPEAR_DURATION = 300;

    View mStartArrow;
    protected ObservableScrollView mScrollView;
    protected View mHiSection;
    protected View mChatSection;
    protected View mChatIcon;
    protected FirstRunChatLinearLayout mChatCircleContainer;
    protected View mReminderIcon;
    protected View mReminderCheckmark;
    protected View mLocationText;
    protected View mLocationMarker1;
    protected View mLocationMarker2;
    protected View mInviteText;
    protected View mInviteIcon;
    protected View mInviteCenterCircle;
    protected View mInviteLeftCircle;
    protected View mInviteRightCircle;

    /**
     * Filled in onAttach, before onCreateView reads heightPixels for the hi section and
     * setupInviteAnimators reads widthPixels for the circle offset.
     */
    DisplayMetrics mDisplayMetrics;

    /**
     * May be null, in which case the greeting line is hidden instead of filled with a nickname.
     */
    CircusUser mCurrentUser;

    /**
     * Read from the arguments in onActivityCreated; the invite button sends whatever both fields
     * hold at click time, so a click before the group store reports the group sends a null name.
     */
    protected String mGroupId;
    protected String mGroupName;

    /**
     * (long)10e6 is 10,000,000 ms. The animators are never started, only seeked, so this is a
     * scale: a scroll ratio of 0.12 becomes play time 1,200,000, which the keyframes read as
     * fraction 0.12.
     */
    private static final long DURATION = (long)10e6;
    /**
     * Linear, so the elapsed fraction equals the keyframe fraction and every keyframe fraction
     * below is directly a scroll ratio.
     */
    private Interpolator mInterpolator = new LinearInterpolator();

    /**
     * Created in onAttach and filled by the setup methods in onActivityCreated; the list must
     * exist before those methods add to it.
     */
    private List<ValueAnimator> mAnimators;

    /**
     * Both arrow animators are kept only so onDestroyView can cancel them.
     */
    private AnimatorSet mArrowAnimatorSet;
    private ObjectAnimator mPulseAnimation;

    /**
     * The group id is stored under "ArgumentGroupId" and read back in onActivityCreated; a null id
     * leaves the group name unset.
     */
    public static FirstRunFragment newInstance(String groupId) {
        FirstRunFragment firstRunFragment = new FirstRunFragment();
        Bundle args = new Bundle();
        args.putString("ArgumentGroupId", groupId);
        firstRunFragment.setArguments(args);
        return firstRunFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The screen size is captured here so it is ready before onCreateView and the setup
        // methods use it.
        mDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        mAnimators = new ArrayList<ValueAnimator>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once per fragment instance; a null result hides the greeting in onCreateView.
        mCurrentUser = CircusService.INSTANCE.getCurrentUser(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_first_run, container, false);

        rootView.findViewById(R.id.first_run_invite_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), InviteToGroupActivity.class);
                        // mGroupName may still be null here if the group store has not reported
                        // this group yet.
                        intent.putExtra("ExtraGroupId", mGroupId);
                        intent.putExtra("ExtraGroupName", mGroupName);
                        startActivity(intent);
                        FlurryAgent.logEvent("FirstRun_AddMember");
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "first_run",
                                "button_pressed", "add_member", null);
                    }
                });

        rootView.findViewById(R.id.first_run_get_started_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences sharedPrefs = PreferenceManager
                                .getDefaultSharedPreferences(getActivity());
                        // apply() writes the false flag in the background, so the click handler
                        // does not wait on disk.
                        sharedPrefs.edit().putBoolean("ShouldRunFirstRunExperience",
                                false).apply();

                        // With any other parent, the view neither fades nor is removed; only the
                        // flag and the analytics events are recorded.
                        if (getParentFragment() instanceof CabinHomeFragment) {
                            // The parent is asked to remove the fragment only in the end listener,
                            // after the 300 ms fade to alpha 0 completes.
                            getView().animate().alpha(0).setDuration(DISAPPEAR_DURATION)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            ((CabinHomeFragment) getParentFragment())
                                                    .removeFirstRun();
                                        }
                                    });
                        }

                        FlurryAgent.logEvent("FirstRun_GetStarted");
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "first_run",
                                "button_pressed", "get_started", null);
                    }
                });

        mScrollView = (ObservableScrollView) rootView
                .findViewById(R.id.first_run_scroll_view);
        mScrollView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int
                    oldX, int oldY) {
                // The maximum scroll offset is content height minus viewport height. Example:
                // content 3000 px in a 1000 px view gives 2000; at y = 500 the ratio is 0.25, so
                // every animator is seeked to 2,500,000 ms.
                int totalScrollHeight = scrollView.getChildAt(0).getHeight() -
                        scrollView.getHeight();
                float ratio = (float) y / totalScrollHeight;
                playAnimators(ratio);
            }
        });

        mHiSection = rootView.findViewById(R.id.first_run_hi_section);
        // The hi section takes the screen height minus an offset dimension; the params object is
        // changed in place before the view's first layout, so the new height applies when it is
        // laid out.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mHiSection
                .getLayoutParams();
        layoutParams.height = mDisplayMetrics.heightPixels - getResources()
                .getDimensionPixelSize(R.dimen.first_run_hi_section_offset);

        TextView firstRunName = (TextView) rootView.findViewById(R.id.first_run_name);
        if (mCurrentUser != null) {
            // The nickname fills a format argument in the greeting string resource.
            firstRunName.setText(getString(R.string.first_run_hi_name, mCurrentUser.getNickname
                    ()));
        } else {
            // INVISIBLE rather than GONE keeps the line's space, so the section's layout stays the
            // same without a user.
            firstRunName.setVisibility(View.INVISIBLE);
        }

        TextView chatDescription = (TextView) rootView
                .findViewById(R.id.first_run_chat_description);
        // Html.fromHtml lets these string resources carry markup that is rendered as styled spans.
        chatDescription.setText(Html.fromHtml(
                getString(R.string.first_run_chat_description)));

        TextView reminderDescription = (TextView) rootView
                .findViewById(R.id.first_run_reminder_description);
        reminderDescription.setText(Html.fromHtml(
                getString(R.string.first_run_reminder_description)));

        TextView locationDescription = (TextView) rootView
                .findViewById(R.id.first_run_location_title);
        locationDescription.setText(Html.fromHtml(
                getString(R.string.first_run_location_text)));

        TextView inviteDescription = (TextView) rootView
                .findViewById(R.id.first_run_invite_text);
        inviteDescription.setText(Html.fromHtml(
                getString(R.string.first_run_invite_family)));

        mChatSection = rootView.findViewById(R.id.first_run_chat_section);
        mStartArrow = rootView.findViewById(R.id.start_arrow);
        mChatIcon = rootView.findViewById(R.id.first_run_chat_icon);

        mChatCircleContainer = (FirstRunChatLinearLayout) rootView.findViewById
                (R.id.first_run_chat_circle_container);

        mReminderIcon = rootView.findViewById(R.id.first_run_reminder_icon);
        mReminderCheckmark = rootView.findViewById(R.id.first_run_reminder_checkmark);

        // Same view as locationDescription above, now kept as a field for the location animators.
        mLocationText = rootView.findViewById(R.id.first_run_location_title);

        mLocationMarker1 = rootView.findViewById(R.id.first_run_location_pin1);
        mLocationMarker2 = rootView.findViewById(R.id.first_run_location_pin2);

        mInviteText = rootView.findViewById(R.id.first_run_invite_text);
        mInviteIcon = rootView.findViewById(R.id.first_run_invite_icon);
        mInviteCenterCircle = rootView.findViewById(R.id.first_run_invite_center_circle);
        mInviteRightCircle = rootView.findViewById(R.id.first_run_invite_right_circle);
        mInviteLeftCircle = rootView.findViewById(R.id.first_run_invite_left_circle);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: every setup method must add its animators before syncAnimators runs,
        // since an animator added later would keep the default 300 ms duration and clamp to its
        // end state when seeked. Nothing seeks the scroll animators until the first scroll
        // callback.
        setupArrowAnimation();
        setupChatAnimators();
        setupReminderAnimators();
        setupLocationAnimators();
        setupInviteAnimators();

        syncAnimators();

        // getArguments() is null when the fragment was built without newInstance, leaving the id
        // null.
        mGroupId = (getArguments() != null) ?
                getArguments().getString("ArgumentGroupId") : null;
        (new GroupStore(getActivity(), getLoaderManager()))
                .registerCallbacks(new GroupStore.GroupStoreCallbacksAdapter() {
                    @Override
                    public void onGroupsUpdated(Hashtable<String, CabinGroup> groups) {
                        super.onGroupsUpdated(groups);

                        // Each group update refreshes the name; a null id or an unknown group
                        // leaves the current name as it is.
                        if (mGroupId != null && groups.containsKey(mGroupId)) {
                            mGroupName = groups.get(mGroupId).getName();
                        }
                    }
                })
                .load(new UserStore(getActivity(), getLoaderManager()));
    }

    /**
     * Only the clock-driven arrow animations need cancelling; the scroll-driven animators are
     * never started, only seeked.
     */
    @Override
    public void onDestroyView() {
        // Cancelling the set runs its end listener, which starts the pulse, so the pulse is
        // cancelled afterwards.
        if (mArrowAnimatorSet != null) {
            mArrowAnimatorSet.cancel();
        }
        if (mPulseAnimation != null) {
            mPulseAnimation.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Applies the shared duration and linear interpolator to every registered animator, so all
     * keyframe fractions map onto the same scroll ratio.
     */
    private void syncAnimators() {
        for (ValueAnimator valueAnimator : mAnimators) {
            valueAnimator.setDuration(DURATION);
            valueAnimator.setInterpolator(mInterpolator);
        }
    }

    /**
     * setCurrentPlayTime on an animator that is not running sets the property values at once;
     * ratio 1 gives DURATION and the final keyframe values.
     */
    private void playAnimators(float ratio) {
        for (ValueAnimator valueAnimator : mAnimators) {
            valueAnimator.setCurrentPlayTime((long) (DURATION * ratio));
        }
    }

    /**
     * The arrow runs on a real clock, not on the scroll. It slides down and fades in after 200 ms,
     * then pulses between full and 0.2 alpha every second until the view is destroyed.
     */
    private void setupArrowAnimation() {
        // The arrow starts one arrow height above its place and transparent, then is made visible
        // so the slide and fade can show.
        mStartArrow.setTranslationY(-1f * getResources().getDimensionPixelSize(R.dimen
                .first_run_hi_arrow_height));
        mStartArrow.setAlpha(0f);
        mStartArrow.setVisibility(View.VISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        // With a single value the animator runs from the current property value, here the offset
        // set above, to 0.
        ObjectAnimator translateAnimation = ObjectAnimator.ofFloat(mStartArrow,
                "translationY", 0f);
        ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(mStartArrow,
                "alpha", 1f);
        final ObjectAnimator pulseAnimation = ObjectAnimator.ofFloat(mStartArrow,
                "alpha", 1f, 0.2f);
        // Each leg takes 1000 ms, and REVERSE makes the alpha go 1 to 0.2 and back rather than
        // jumping to 1.
        pulseAnimation.setDuration(1000);
        pulseAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        pulseAnimation.setRepeatMode(ObjectAnimator.REVERSE);
        // The listener sits on the set, so the pulse starts only after both the slide and the fade
        // finish.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // start the pulse animation when the fade-in animation is complete
                pulseAnimation.start();
            }
        });
        animatorSet.play(translateAnimation).with(fadeInAnimation);
        animatorSet.setStartDelay(200);
        mArrowAnimatorSet = animatorSet;
        mPulseAnimation = pulseAnimation;
        animatorSet.start();
    }

    private void setupChatAnimators() {
        // A quarter of the icon diameter: with a 48 px diameter the icon starts 12 px up and drops
        // into place while it fades in between scroll ratios 0.08 and 0.12.
        int chatTranslationOffset = getResources()
                .getDimensionPixelOffset(R.dimen.first_run_icon_diameter) / 4;
        PropertyValuesHolder alphaKeyFrames = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0.0f, 0.0f),
                Keyframe.ofFloat(0.08f, 0.0f),
                Keyframe.ofFloat(0.12f, 1.0f),
                Keyframe.ofFloat(1.0f, 1.0f));
        PropertyValuesHolder translateYKeyFrame = PropertyValuesHolder.ofKeyframe("translationY",
                Keyframe.ofFloat(0.0f, -chatTranslationOffset),
                Keyframe.ofFloat(0.08f, -chatTranslationOffset),
                Keyframe.ofFloat(0.12f, 0f),
                Keyframe.ofFloat(1.0f, 0f));
        ValueAnimator animator = ObjectAnimator
                .ofPropertyValuesHolder(mChatIcon, alphaKeyFrames, translateYKeyFrame);
        mAnimators.add(animator);

        // ObjectAnimator finds setLinePhase(float) on the container by name, so that setter must
        // keep this name. The phase rises 0 to 1 between ratios 0.23 and 0.35, holds until 0.45
        // and falls back to 0 by 0.5.
        PropertyValuesHolder linePhaseKeyFrame = PropertyValuesHolder.ofKeyframe("linePhase",
                Keyframe.ofFloat(0.0f, 0.0f),
                Keyframe.ofFloat(0.23f, 0.0f),
                Keyframe.ofFloat(0.35f, 1.0f),
                Keyframe.ofFloat(0.45f, 1.0f),
                Keyframe.ofFloat(0.5f, 0.0f),
                Keyframe.ofFloat(1.0f, 0.0f));
        animator = ObjectAnimator
                .ofPropertyValuesHolder(mChatCircleContainer, linePhaseKeyFrame);
        mAnimators.add(animator);
    }

    private void setupReminderAnimators() {
        // The checkmark fades in between ratios 0.44 and 0.52; its view class must offer a
        // setPhase(float) setter for the second holder.
        PropertyValuesHolder alphaKeyFrames = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0.0f, 0.0f),
                Keyframe.ofFloat(0.44f, 0.0f),
                Keyframe.ofFloat(0.52f, 1.0f),
                Keyframe.ofFloat(1.0f, 1.0f));
        // The phase runs 0 to 1 from 0.521 to 0.58, starting just after the fade reaches full
        // alpha at 0.52.
        PropertyValuesHolder phaseAnimation = PropertyValuesHolder.ofKeyframe("phase",
                Keyframe.ofFloat(0.0f, 0.0f),
                Keyframe.ofFloat(0.521f, 0.0f),
                Keyframe.ofFloat(0.58f, 1.0f),
                Keyframe.ofFloat(1.0f, 1.0f));
        ValueAnimator animator = ObjectAnimator
                .ofPropertyValuesHolder(mReminderCheckmark, alphaKeyFrames, phaseAnimation);
        mAnimators.add(animator);
    }

    private void setupLocationAnimators() {
        // The location title shrinks from twice its size to normal while fading in, all over
        // ratios 0.69 to 0.75.
        PropertyValuesHolder scaleAnimationX = PropertyValuesHolder.ofKeyframe("scaleX",
                Keyframe.ofFloat(0.0f, 2.0f),
                Keyframe.ofFloat(0.69f, 2.0f),
                Keyframe.ofFloat(0.75f, 1.0f),
                Keyframe.ofFloat(1.0f, 1.0f));
        PropertyValuesHolder scaleAnimationY = PropertyValuesHolder.ofKeyframe("scaleY",
                Keyframe.ofFloat(0.0f, 2.0f),
                Keyframe.ofFloat(0.69f, 2.0f),
                Keyframe.ofFloat(0.75f, 1.0f),
                Keyframe.ofFloat(1.0f, 1.0f));
        PropertyValuesHolder alphaKeyFrames = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0.0f, 0.0f),
                Keyframe.ofFloat(0.69f, 0.0f),
                Keyframe.ofFloat(0.75f, 1.0f),
                Keyframe.ofFloat(1.0f, 1.0f));
        ValueAnimator animator = ObjectAnimator
                .ofPropertyValuesHolder(mLocationText, scaleAnimationX, scaleAnimationY,
                        alphaKeyFrames);
        mAnimators.add(animator);

        // Both markers drop from this offset above their place while fading in; marker 1 lands
        // over 0.787 to 0.801 and marker 2 later, over 0.824 to 0.835.
        int locationOffset = getResources()
                .getDimensionPixelOffset(R.dimen.first_run_location_marker_animation_offset);
        PropertyValuesHolder translateAnimation = PropertyValuesHolder.ofKeyframe
                ("translationY",
                        Keyframe.ofFloat(0.0f, -locationOffset),
                        Keyframe.ofFloat(0.787f, -locationOffset),
                        Keyframe.ofFloat(0.801f, 0f),
                        Keyframe.ofFloat(1.0f, 0f));
        PropertyValuesHolder alphaAnimation = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0.0f, 0.0f),
                Keyframe.ofFloat(0.787f, 0.0f),
                Keyframe.ofFloat(0.801f, 1.0f),
                Keyframe.ofFloat(1.0f, 1.0f));
        animator = ObjectAnimator
                .ofPropertyValuesHolder(mLocationMarker1, translateAnimation, alphaAnimation);
        mAnimators.add(animator);

        translateAnimation = PropertyValuesHolder.ofKeyframe
                ("translationY",
                        Keyframe.ofFloat(0.0f, -locationOffset),
                        Keyframe.ofFloat(0.824f, -locationOffset),
                        Keyframe.ofFloat(0.835f, 0f),
                        Keyframe.ofFloat(1.0f, 0f));
        alphaAnimation = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0.0f, 0.0f),
                Keyframe.ofFloat(0.824f, 0.0f),
                Keyframe.ofFloat(0.835f, 1.0f),
                Keyframe.ofFloat(1.0f, 1.0f));
        animator = ObjectAnimator
                .ofPropertyValuesHolder(mLocationMarker2, translateAnimation, alphaAnimation);
        mAnimators.add(animator);
    }

    private void setupInviteAnimators() {
        // A fixed 50 raw pixels, not a dimension resource; the invite text drops this far and
        // fades in over ratios 0.86 to 0.92.
        int translateYOffset = 50;
        PropertyValuesHolder translateYAnimation = PropertyValuesHolder.ofKeyframe
                ("translationY",
                        Keyframe.ofFloat(0.0f, -translateYOffset),
                        Keyframe.ofFloat(0.86f, -translateYOffset),
                        Keyframe.ofFloat(0.92f, 0f),
                        Keyframe.ofFloat(1.0f, 0f));
        PropertyValuesHolder alphaAnimation = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0.0f, 0.0f),
                Keyframe.ofFloat(0.86f, 0.0f),
                Keyframe.ofFloat(0.92f, 1.0f),
                Keyframe.ofFloat(1.0f, 1.0f));
        ValueAnimator animator = ObjectAnimator
                .ofPropertyValuesHolder(mInviteText, translateYAnimation, alphaAnimation);
        mAnimators.add(animator);

        // Half the screen width plus one sub-icon diameter: on a 1080 px wide screen with a 96 px
        // diameter that is 636 px, the left circle starting 636 px left and the right circle 636
        // px right, both sliding to 0 over ratios 0.84 to 0.98.
        int translateXOffset = mDisplayMetrics.widthPixels / 2 +
                getResources().getDimensionPixelSize(R.dimen.first_run_invite_sub_icon_diameter);
        PropertyValuesHolder translateAnimation = PropertyValuesHolder.ofKeyframe
                ("translationX",
                        Keyframe.ofFloat(0.0f, -translateXOffset),
                        Keyframe.ofFloat(0.84f, -translateXOffset),
                        Keyframe.ofFloat(0.98f, 0f),
                        Keyframe.ofFloat(1.0f, 0f));
        animator = ObjectAnimator.ofPropertyValuesHolder(mInviteLeftCircle, translateAnimation);
        mAnimators.add(animator);

        translateAnimation = PropertyValuesHolder.ofKeyframe
                ("translationX",
                        Keyframe.ofFloat(0.0f, translateXOffset),
                        Keyframe.ofFloat(0.84f, translateXOffset),
                        Keyframe.ofFloat(0.98f, 0f),
                        Keyframe.ofFloat(1.0f, 0f));
        animator = ObjectAnimator.ofPropertyValuesHolder(mInviteRightCircle, translateAnimation);
        mAnimators.add(animator);

        // The center icon appears only at the very end, fading in over ratios 0.97 to 0.99 as the
        // side circles finish arriving.
        alphaAnimation = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0.0f, 0.0f),
                Keyframe.ofFloat(0.97f, 0.0f),
                Keyframe.ofFloat(0.99f, 1.0f),
                Keyframe.ofFloat(1.0f, 1.0f));
        animator = ObjectAnimator.ofPropertyValuesHolder(mInviteIcon, alphaAnimation);
        mAnimators.add(animator);
    }

}
