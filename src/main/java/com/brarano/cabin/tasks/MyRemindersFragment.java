/*
 * Shows a two-tab screen that switches one content area between two reminder list fragments and
 * labels each tab with how many matching tasks it has. onCreate builds both list fragments and
 * onCreateView wires the tab labels. onActivityCreated then starts two cursor loaders and shows
 * the first or the saved tab through showTab. showTab swaps the child fragment and moves the
 * highlight, either instantly with updateTabBackground or by a stretch-then-rebound animation.
 * onLoadFinished rewrites each tab label with its row count, and mSelectedTab is the shared state
 * that keeps repeated showTab calls from doing anything.
 */
package com.brarano.cabin.tasks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.utils.AnalyticsHelper;

public class MyRemindersFragment extends CabinFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = MyRemindersFragment.class.getSimpleName();

    /**
     * Bundle key used to save and restore the selected tab index across recreation.
     */
    private static final String CURRENT_POSITION = "CurrentPosition";

    protected static final int TAB_MY_REMINDERS = 0;

    protected static final int TAB_CREATED_REMINDERS = 1;

    /**
     * Base length in milliseconds, scaled by the multiplier from Constants, of the first phase,
     * where the highlight widens to cover both tabs.
     */
    protected static final int STRETCH_ANIMATION_DURATION = 300 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;

    /**
     * Base length of the second phase, where the highlight shrinks back onto the target tab,
     * scaled the same way as the stretch phase.
     */
    protected static final int REBOUND_ANIMATION_DURATION = 300 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;

    /**
     * Loader ids; onCreateLoader matches the literals 0 and 1 against these values, so the numbers
     * must stay in step.
     */
    private static final int LOADER_MY_REMINDERS = 0;

    private static final int LOADER_CREATED_REMINDERS = 1;

    public static MyRemindersFragment newInstance() {
        MyRemindersFragment fragment = new MyRemindersFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    protected View mTabBackgroundView;

    protected TextView mMyRemindersTabView;

    protected TextView mCreatedRemindersTabView;

    protected Interpolator mTabBackgroundInterpolator;

    /**
     * Running animators, kept so a new tab switch can cancel an unfinished one; each end callback
     * sets its field back to null.
     */
    protected ValueAnimator mStretchAnimator;

    protected ValueAnimator mReboundAnimator;

    protected CircusUser mThisUser;

    /**
     * Index of the tab currently shown, or -1 when none has been attached yet; showTab only acts
     * when the requested tab differs from this.
     */
    protected int mSelectedTab = -1;

    /**
     * Both list fragments are created once and reused, so switching tabs replaces the container
     * content with the same instances instead of building new ones.
     */
    protected MyRemindersListFragment mMyRemindersFragment;

    protected MyRemindersListFragment mCreatedRemindersFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mTabBackgroundInterpolator = new DecelerateInterpolator();

        // initialize child fragments
        mMyRemindersFragment = MyRemindersListFragment.newInstance(1);
        mCreatedRemindersFragment = MyRemindersListFragment.newInstance(2);

        // Restores the tab index early, but onActivityCreated sets it to -1 again before choosing
        // the tab to show.
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_POSITION)) {
            mSelectedTab = savedInstanceState.getInt(CURRENT_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_reminders, container, false);
        mMyRemindersTabView = (TextView) view.findViewById(R.id.my_reminders);
        mMyRemindersTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTab(v);
            }
        });
        // Starts the label with an empty count; onLoadFinished fills in the number once its loader
        // returns rows.
        mMyRemindersTabView.setText(getString(R.string.task_current_me, ""));

        mTabBackgroundView = view.findViewById(R.id.tab_background);

        mCreatedRemindersTabView = (TextView) view.findViewById(R.id.created_reminders);
        mCreatedRemindersTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTab(v);
            }
        });
        mCreatedRemindersTabView.setText(getString(R.string.task_current_other, ""));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_POSITION)) {
            mSelectedTab = savedInstanceState.getInt(CURRENT_POSITION);
        }

        // The current user must be loaded before initLoader, because onCreateLoader reads its id
        // for the query arguments.
        mThisUser = CircusService.INSTANCE.getCurrentUser(getActivity());

        getLoaderManager().initLoader(LOADER_MY_REMINDERS, null, this);
        getLoaderManager().initLoader(LOADER_CREATED_REMINDERS, null, this);

        // With a saved state the saved tab is shown; mSelectedTab is reset first so showTab
        // attaches the new child fragments and updates the highlight.
        mSelectedTab = -1;
        if (savedInstanceState != null) {
            // When the bundle has no saved index, the default falls back to the first tab.
            showTab(savedInstanceState.getInt(CURRENT_POSITION, TAB_MY_REMINDERS), false);
        } else {
            showTab(TAB_MY_REMINDERS, false);
        }

        // update the past recurring entries
        ExpirePastRecurringTasks expire = new ExpirePastRecurringTasks(getActivity());
        expire.execute();
    }

    protected void showTab(int tab, boolean animateTab) {
        // Requests for the tab already shown are ignored, so double clicks do not commit extra
        // transactions or restart animations.
        if (mSelectedTab != tab) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            if (tab == TAB_MY_REMINDERS) {
                if (animateTab) {
                    transaction.setCustomAnimations(R.anim.my_reminders_animate_in, R.anim.created_reminders_animate_out);
                }

                // Commits straight away and then resets the child's entry animations so its rows
                // animate again each time the tab is shown.
                transaction.replace(R.id.my_reminders_content, mMyRemindersFragment).commit();
                mMyRemindersFragment.resetEntryAnimations();

                mSelectedTab = TAB_MY_REMINDERS;

                // The tab views exist only after onCreateView, so without them the fragment is
                // still swapped but the highlight is left alone.
                if (mMyRemindersTabView != null && mCreatedRemindersTabView != null) {
                    if (animateTab) {
                        animateTabBackground(mCreatedRemindersTabView, mMyRemindersTabView);
                    } else {
                        updateTabBackground(mMyRemindersTabView);
                    }
                }
            } else if (tab == TAB_CREATED_REMINDERS) {
                if (animateTab) {
                    transaction.setCustomAnimations(R.anim.created_reminders_animate_in, R.anim.my_reminders_animate_out);
                }

                transaction.replace(R.id.my_reminders_content, mCreatedRemindersFragment).commit();
                mCreatedRemindersFragment.resetEntryAnimations();

                mSelectedTab = TAB_CREATED_REMINDERS;

                if (mMyRemindersTabView != null && mCreatedRemindersTabView != null) {
                    if (animateTab) {
                        animateTabBackground(mMyRemindersTabView, mCreatedRemindersTabView);
                    } else {
                        updateTabBackground(mCreatedRemindersTabView);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_POSITION, mSelectedTab);
    }

    /**
     * Switches to the first tab with animation, which also sends a tab-press analytics event, and
     * then passes the task id on to that tab's list.
     */
    public void setSelectedTaskId(String selectedTaskId) {
        onClickTab(mMyRemindersTabView);
        if (mMyRemindersFragment != null) {
            mMyRemindersFragment.setSelectedTaskId(selectedTaskId);
        }
    }

    public void onClickTab(View view) {
        // Any view other than the first tab view counts as the second tab, for both the switch and
        // the analytics label.
        showTab(view == mMyRemindersTabView ? TAB_MY_REMINDERS : TAB_CREATED_REMINDERS, true);

        AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed",
                view == mMyRemindersTabView ? "show_my_reminders" : "show_created_reminders", null);
    }

    @TargetApi(11)
    protected void animateTabBackground(View startView, View endView) {
        // Property animators need Honeycomb, so older devices jump the highlight straight to the
        // target tab.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            updateTabBackground(endView);
        } else {
            // calculate the full width
            int fullWidth = startView.getMeasuredWidth() + endView.getMeasuredWidth();

            // The rebound keeps the opposite edge fixed from the stretch, so the highlight grows
            // away from the old tab and then shrinks toward the new one.
            final TabBackgroundAnimationUpdateListener reboundListener = new TabBackgroundAnimationUpdateListener(mTabBackgroundView,
                    startView == mMyRemindersTabView ?
                    TabBackgroundAnimationUpdateListener.StickySide.Right : TabBackgroundAnimationUpdateListener.StickySide.Left);
            final ValueAnimator reboundAnimator = ValueAnimator.ofInt(fullWidth, endView.getMeasuredWidth());
            reboundAnimator.setInterpolator(mTabBackgroundInterpolator);
            reboundAnimator.setDuration(REBOUND_ANIMATION_DURATION);
            reboundAnimator.addUpdateListener(reboundListener);
            reboundAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animation) {
                    reboundListener.init();
                }

                public void onAnimationEnd(Animator animation) {
                    reboundListener.finalizeState(endView);
                    // Clears the field so a later switch does not cancel an animator that has
                    // already finished.
                    mReboundAnimator = null;
                }

                public void onAnimationCancel(Animator animation) {
                    reboundListener.cancel();
                }
            });

            final TabBackgroundAnimationUpdateListener stretchListener = new TabBackgroundAnimationUpdateListener(mTabBackgroundView,
                    startView == mMyRemindersTabView ?
                    TabBackgroundAnimationUpdateListener.StickySide.Left : TabBackgroundAnimationUpdateListener.StickySide.Right);
            ValueAnimator stretchAnimator = ValueAnimator.ofInt(startView.getMeasuredWidth(), fullWidth);
            stretchAnimator.setInterpolator(mTabBackgroundInterpolator);
            stretchAnimator.setDuration(STRETCH_ANIMATION_DURATION);
            stretchAnimator.addUpdateListener(stretchListener);
            stretchAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animation) {
                    stretchListener.init();
                }

                public void onAnimationEnd(Animator animation) {
                    // This runs on cancel as well as on normal completion; the rebound is started
                    // only when the listener does not report a cancel, so an interrupted switch
                    // does not chain into a stale rebound.
                    stretchListener.finalizeState(endView);

                    if (!stretchListener.isCancelled()) {
                        reboundAnimator.start();
                    }

                    mStretchAnimator = null;
                }

                public void onAnimationCancel(Animator animation) {
                    stretchListener.cancel();
                }
            });

            // cancel any animation that was in progress
            if (mStretchAnimator != null) mStretchAnimator.cancel();
            if (mReboundAnimator != null) mReboundAnimator.cancel();

            // set the new animators
            mStretchAnimator = stretchAnimator;
            mReboundAnimator = reboundAnimator;

            // Only the stretch is started here; the rebound is started from the stretch's end
            // callback.
            stretchAnimator.start();
        }
    }

    protected void updateTabBackground(View endView) {
        // Aligning both edges to the target view makes the highlight exactly as wide as that tab
        // and places it over it.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTabBackgroundView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_LEFT, endView.getId());
        params.addRule(RelativeLayout.ALIGN_RIGHT, endView.getId());
        mTabBackgroundView.setLayoutParams(params);
    }

    /**
     * Only row ids are needed, since the loaders here are used just to count matching tasks.
     */
    protected static final String[] SIMPLE_PROJECTION = {
            "_id"
    };

    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The one selection argument is the current user's id, which the placeholder in each query
        // refers to.
        String[] selectionArgs = {
                mThisUser.getId()
        };
        switch (id) {
            case 0: {
                return new CursorLoader(
                        getActivity(),
                        CircusContentContract.Tasks.CONTENT_URI,
                        SIMPLE_PROJECTION,
                        "isDeleted =  0 AND isVisible =  1 AND assignedTo = $1",
                        selectionArgs,
                        null
                );
            }
            case 1: {
                return new CursorLoader(
                        getActivity(),
                        CircusContentContract.Tasks.CONTENT_URI,
                        SIMPLE_PROJECTION,
                        "isDeleted =  0 AND isVisible =  1 AND author = $1 AND assignedTo IS NOT $1",
                        selectionArgs,
                        null
                );
            }
        }

        // Any id other than the two loader ids gets no loader.
        return null;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor is treated as zero rows, which leaves the label with an empty count.
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }

        switch (loader.getId()) {
            case LOADER_MY_REMINDERS: {
                if (count < 1) {
                    mMyRemindersTabView.setText(getString(R.string.task_current_me, ""));
                } else {
                    // The count string is formatted first and then placed into the tab label;
                    // three rows gives the count text for 3 inside the first tab's label.
                    mMyRemindersTabView.setText(getString(R.string.task_current_me, getString(R.string.task_current_count, count)));
                }
                break;
            }
            case LOADER_CREATED_REMINDERS: {
                if (count < 1) {
                    mCreatedRemindersTabView.setText(getString(R.string.task_current_other, ""));
                } else {
                    mCreatedRemindersTabView.setText(getString(R.string.task_current_other, getString(R.string.task_current_count, count)));
                }
                break;
            }
        }
    }

    /**
     * Nothing holds the cursor after onLoadFinished, so a reset needs no cleanup here.
     */
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
