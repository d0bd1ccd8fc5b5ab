package com.brarano.cabin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.activity.LatestActivityFragment;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.chat.ChatListFragment;
import com.brarano.cabin.tasks.ProfileToDoFragment;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.NotificationUtils;
import com.brarano.cabin.views.ImageViewWithIndicator;
import com.brarano.utils.BuildUtils;

import java.util.List;
import java.util.Locale;

public class CabinHomeFragment extends CabinFragment implements ChatListFragment.ChatStatusListener, ProfileToDoFragment.TodoStatusListener {

    /**
     * Each ordinal is used both as a pager position and as a child index in tab_holder, so this
     * order must match the tab layout and the adapter.
     */
    public static enum TabIndex {Activity, Chat, Reminders}

    private static final String TAG = CabinHomeFragment.class.getSimpleName();
    /**
     * One key serves two bundles: the fragment arguments (requested start tab) and the saved
     * instance state (last shown page).
     */
    private static final String KEY_SELECTED_TAB = "KeySelectedTab";

    protected String mGroupId;
    protected CircusUser mCurrentUser;

    ViewPager mViewPager;
    SectionsPagerAdapter mSectionsPagerAdapter;
    LinearLayout mTabsLayout;

    //only set up on ICS and above in order to animate the color change
    ArgbEvaluator mArgbEvaluator;
    /**
     * These colors are only assigned on ICS or later; on older builds they stay 0 and are never
     * read, because animateTabSelected returns early there.
     */
    int mSelectedTabColor;
    int mDefaultTabColor;
    /**
     * Decides whether the Activity page is a FirstRunFragment; it is read again each time the
     * adapter builds that page.
     */
    private boolean mShouldRunFirstRun;

    /**
     * Returns a new instance of this fragment for the given group,
     * starting on the given tab.
     */
    public static CabinHomeFragment newInstance(String groupId, TabIndex selectedTab) {
        // The tab is stored as its ordinal, and onActivityCreated moves the pager to that
        // position.
        CabinHomeFragment fragment = new CabinHomeFragment();
        Bundle args = new Bundle();
        args.putString("ArgumentGroupId", groupId);
        args.putInt(KEY_SELECTED_TAB, selectedTab.ordinal());
        fragment.setArguments(args);
        return fragment;
    }


    public CabinHomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mGroupId = getArguments() != null ? getArguments().getString("ArgumentGroupId") : null;
        mCurrentUser = CircusService.INSTANCE.getCurrentUser(activity);
        // A missing preference counts as false, so the normal activity feed is shown.
        mShouldRunFirstRun = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ShouldRunFirstRunExperience", false);
    }

    /**
     * Needs onCreateView to have run, since mViewPager is dereferenced. Setting the same adapter
     * again makes the pager rebuild its pages, so getItem now returns LatestActivityFragment for
     * the first page.
     */
    public void removeFirstRun() {
        mShouldRunFirstRun = false;
        mViewPager.setAdapter(mSectionsPagerAdapter); //force update of adapter in order to run getItem again
    }

    /**
     * True only between onResume and onPause; volatile so that a read from another thread sees the
     * latest value.
     */
    protected volatile boolean mIsActive = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cabin_home, container, false);

        mTabsLayout = (LinearLayout) rootView.findViewById(R.id.tab_holder);
        // Every tab child routes to onTabClick, which finds the tab's index by matching view ids.
        for (int i = 0; i < mTabsLayout.getChildCount(); i++) {
            mTabsLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(v);
                }
            });
        }
        // Only the tab image is marked here, with plain setSelected and no animation; it defaults
        // to 0 (Activity) when there is no saved state.
        int selectedTab = 0;
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(KEY_SELECTED_TAB, 0);
        }
        mTabsLayout.getChildAt(selectedTab).setSelected(true);


        // Set up the ViewPager with the sections adapter.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // With three pages, a limit of 2 keeps both other pages alive from any position, so
        // swiping never recreates a page.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setPageMargin((int) getResources().getDimension(R.dimen.page_margin_divider_width));
        mViewPager.setPageMarginDrawable(R.color.tab_divider_color);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // When swiping between pages, select the
        // corresponding tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                //highlight the current tab
                for (int i = 0; i < mTabsLayout.getChildCount(); i++) {
                    // Every child of tab_holder must be an ImageView, or this cast throws.
                    ImageView child = (ImageView) mTabsLayout.getChildAt(i);
                    if (i == position) {
                        animateTabSelected(child, true);
                    } else {
                        animateTabSelected(child, false);
                    }
                }


                final NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // This runs for swipes and for setCurrentItem calls alike. The chat notification
                // id is derived from the group's database id in the launching intent, and it falls
                // back to 0 when the extra is absent.
                if (position == TabIndex.Chat.ordinal() && getActivity().getIntent() != null) {
                    //the user has seen the new message icon so lets cancel the notification
                    long groupDbId = getActivity().getIntent().getLongExtra("GroupDbId", 0);
                    notificationManager.cancel(NotificationUtils.getNotificationIdForGroup(Constants.Notifications.COMMENT, groupDbId));
                } else if (position == TabIndex.Reminders.ordinal()) {
                    notificationManager.cancel(Constants.Notifications.REMINDER);
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Stores the view time, then reuses the indicator logic with that same time. For
                // example, if now is 1000, the stored value is also 1000, and 1000 > 1000 is
                // false, so the reminders dot is hidden.
                if(position == TabIndex.Reminders.ordinal()) {
                    //saved time for reminder being viewed
                    long now = System.currentTimeMillis();
                    prefs.edit().putLong("TabReminderViewedDate", now).apply();
                    onNumberOfNewTodosChanged(0, now);
                }
            }
        });

        // This is the same version check animateTabSelected uses, so the evaluator and colors
        // exist whenever animation runs.
        if(BuildUtils.isIceCreamSandwhichOrGreater())
        {
            //the two colors for animating
            mArgbEvaluator = new ArgbEvaluator();
            mDefaultTabColor = getResources().getColor(R.color.tab_default);
            mSelectedTabColor = getResources().getColor(R.color.tab_focused);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //default to the first tab
        int startingPosition = getArguments().getInt(KEY_SELECTED_TAB, TabIndex.Activity.ordinal());
        mViewPager.setCurrentItem(startingPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown page so onCreateView can mark the matching tab image after recreation.
        outState.putInt(KEY_SELECTED_TAB, mViewPager.getCurrentItem());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.activity_cabin, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is not acted on; every menu selection goes on to the superclass.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Matching is by view id, so the tab children need distinct ids. The first match wins, and a
     * view with an unknown id changes nothing.
     */
    public void onTabClick(View view) {
        for (int i = 0; i < mTabsLayout.getChildCount(); i++) {
            View child = mTabsLayout.getChildAt(i);
            if (child.getId() == view.getId()) {
                mViewPager.setCurrentItem(i);
                break;
            }
        }
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * FragmentStatePagerAdapter keeps only the saved state of pages that are off screen; here
         * the offscreen limit keeps all three alive anyway.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A position past the last TabIndex throws ArrayIndexOutOfBoundsException; getCount
            // keeps positions within 0 to 2.
            switch (TabIndex.values()[position]) {
                case Activity:
                    // The first-run flag is read when the page is created, not when the adapter
                    // is.
                    return mShouldRunFirstRun ? FirstRunFragment.newInstance(mGroupId) : LatestActivityFragment.newInstance(mGroupId);
                case Chat:
                    return ChatListFragment.newInstance(mGroupId);
                case Reminders:
                    return ProfileToDoFragment.newInstance(CurrentUserHelper.getCurrentUserId(getActivity()), null, false);
            }
            return null;
        }

        @Override
        public int getCount() {
            // This must equal TabIndex.values().length, or getItem and getPageTitle index past the
            // enum.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device's default locale.
            Locale l = Locale.getDefault();
            switch (TabIndex.values()[position]) {
                case Activity:
                    return getString(R.string.latest_activity_title).toUpperCase(l);
                case Chat:
                    return getString(R.string.title_chat).toUpperCase(l);
                case Reminders:
                    return getString(R.string.title_tasks).toUpperCase(l);
            }
            return null;
        }
    }

    @TargetApi(12)
    private void animateTabSelected(final ImageView tab, final boolean selected) {

        // Before ICS no evaluator or colors exist, so the state is switched at once.
        if (!BuildUtils.isIceCreamSandwhichOrGreater()) {
            tab.setSelected(selected);
            return;
        }

        ObjectAnimator objectAnimator = null;
        // An animation only runs when the state actually changes: from the selected to the default
        // color when deselecting, and the reverse when selecting.
        if (tab.isSelected() && !selected) {
            objectAnimator = ObjectAnimator.ofObject(
                    tab, "backgroundColor", mArgbEvaluator, mSelectedTabColor, mDefaultTabColor);
        } else if (!tab.isSelected() && selected) {
            objectAnimator = ObjectAnimator.ofObject(
                    tab, "backgroundColor", mArgbEvaluator, mDefaultTabColor, mSelectedTabColor);
        }

        if (objectAnimator != null) {

            //lets designate a point where we change from selected to deselect by toggling the selected state
            final int[] padding = {tab.getPaddingLeft(), tab.getPaddingTop(), tab.getPaddingRight(), tab.getPaddingBottom()};
            objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                boolean hasRun = false;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Flips the state once, at the first frame past halfway. For example, with
                    // fractions 0.3, 0.6 and 0.9, the change happens at 0.6 and hasRun blocks 0.9.
                    if (animation.getAnimatedFraction() > .5f && !hasRun) {
                        tab.setSelected(selected); //lets actual set the state once we've faded to half way which is basically invisible
                        hasRun = true;
                    }
                }
            });

            objectAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Setting the state again at the end makes it hold even if no frame past
                    // halfway was delivered, for instance on cancel, which also calls
                    // onAnimationEnd.
                    tab.setSelected(selected);

                    //assigning a background resource will reset the padding to zero, so lets reset
                    tab.setBackgroundResource(R.drawable.tab_background_selector);//resets the bg of the imageview to update the state
                    tab.setPadding(padding[0], padding[1], padding[2], padding[3]);
                }
            });
            objectAnimator.start();
        } else {
            // The state already matches, so no animation is needed.
            tab.setSelected(selected);
        }
    }

    @Override
    public void onChatReadStatusChanged(int unreadMessageCount) {
        // The child at the Chat index must be an ImageViewWithIndicator; the dot shows for any
        // positive unread count.
        ImageViewWithIndicator tabIcon = (ImageViewWithIndicator) mTabsLayout.getChildAt(TabIndex.Chat.ordinal());
        tabIcon.setShowIndicator(unreadMessageCount > 0);
    }

    @Override
    public void onNumberOfNewTodosChanged(int newTodos, long timestamp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The -1 default means any non-negative timestamp counts as newer when reminders have
        // never been viewed.
        long lastReminderViewedTime = prefs.getLong("TabReminderViewedDate", -1);
        ImageViewWithIndicator tabIcon = (ImageViewWithIndicator) mTabsLayout.getChildAt(TabIndex.Reminders.ordinal());
        if(timestamp > lastReminderViewedTime) {
            //if the last update is from when the user has not had a "viewing" refresh show we need to show the count
            tabIcon.setShowIndicator(newTodos > 0);
        } else {
            //the user has already viewed a "fresh" page of reminders and new todos are from an older version
            //so lets clear
            tabIcon.setShowIndicator(false);
        }
    }

    /**
     * Before onCreateView, there is no pager, so the tab is written into the arguments for
     * onActivityCreated to apply; this needs the fragment to have been created with arguments.
     */
    public void showTab(TabIndex index) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(index.ordinal());
        } else {
            Log.d(TAG, "Cabin Home fragment pager does not exist yet, setting argument to " + index.ordinal());
            getArguments().putInt(KEY_SELECTED_TAB, index.ordinal());
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //bounce down the activity result to all fragments inside of this
        if (getChildFragmentManager() != null && getChildFragmentManager().getFragments() != null) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        // The flag is cleared before the superclass pauses, and in onResume it is set before
        // resuming.
        mIsActive = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        mIsActive = true;
        super.onResume();
    }
}
