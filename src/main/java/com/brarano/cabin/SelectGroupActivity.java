package com.brarano.cabin;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.impl.CabinGroupImpl;
import com.brarano.cabin.activityfeed.ActivityFeedUpdateIntentService;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.groups.CreateNewGroupActivity;
import com.brarano.cabin.groups.GroupStore;
import com.brarano.cabin.groups.GroupTypeHelper;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.login.StartActivity;
import com.brarano.cabin.retrofit.LatestActivityItem;
import com.brarano.cabin.sync.AutoSyncReplacementService;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.views.ZoomableViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * The first screen of a logged-in user: the user's groups as cards, a button to create a group,
 * and the pending invites with the activity feed of all groups (RecentActivityListFragment).
 * Picking a card opens that group in CabinActivity.
 * <p>
 * The centred card is the group of ExtraFocusGroupId (a group just created), else the one last
 * centred (pref GroupToCenter). ExtraOpenActivityFeed opens the invites and feed; they are also
 * open while the user has no group.
 */
public class SelectGroupActivity extends CabinFragmentActivity implements RecentActivityListFragment.ActivityChoiceListener {

    private static final String TAG = SelectGroupActivity.class.getSimpleName();
    public static final String EXTRA_FOCUS_GROUP_ID = "ExtraFocusGroupId";
    public static final String EXTRA_OPEN_ACTIVITY_FEED = "ExtraOpenActivityFeed";
    protected static final String BUNDLE_FEED_SHOWN = "BundleFeedShown";

    protected ZoomableViewGroup mGroupCards;
    protected GroupCardAdapter mAdapter;
    protected TextView mNoGroups;
    protected Button mFeedButton;
    protected View mFeed;
    protected Hashtable<String, CabinGroup> mGroups = new Hashtable<>();
    protected String mGroupToCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!CurrentUserHelper.hasLoggedIn(this)) {
            startActivity(StartActivity.getLoginIntent(this));
            finish();
            return;
        }
        setContentView(R.layout.activity_select_group);
        mGroupToCenter = PreferenceManager.getDefaultSharedPreferences(this).getString(Constants.Prefs.GROUP_TO_CENTER, null);

        mNoGroups = (TextView) findViewById(R.id.select_group_empty);
        mFeed = findViewById(R.id.select_group_feed);
        mGroupCards = (ZoomableViewGroup) findViewById(R.id.select_group_cards);
        mAdapter = new GroupCardAdapter();
        mGroupCards.setAdapter(mAdapter);
        mGroupCards.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!mGroupCards.isZoomed() && position < mAdapter.getCount()) {
                    setGroupToCenter(mAdapter.getItem(position).getId());
                }
            }
        });

        findViewById(R.id.select_group_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SelectGroupActivity.this, CreateNewGroupActivity.class));
                AnalyticsHelper.sendEvent(mAnalyticsTracker, Constants.Analytics.SELECT_GROUP,
                        Constants.Analytics.BUTTON_PRESSED, "create_group", null);
            }
        });
        mFeedButton = (Button) findViewById(R.id.select_group_activity);
        mFeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeed(mFeed.getVisibility() != View.VISIBLE);
            }
        });
        updateActivityCount(0);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.select_group_feed, RecentActivityListFragment.newInstance())
                    .commit();
            // Fetches users, groups, invites and the feed unless the sync adapters do it.
            startService(new Intent(this, AutoSyncReplacementService.class)
                    .setAction(AutoSyncReplacementService.ACTION_SYNC_USERS));
        } else {
            showFeed(savedInstanceState.getBoolean(BUNDLE_FEED_SHOWN));
        }
        handleIntent(getIntent());

        new GroupStore(this, getSupportLoaderManager()).registerCallbacks(new GroupStore.GroupStoreCallbacksAdapter() {
            @Override
            public void onGroupsUpdated(Hashtable<String, CabinGroup> allGroups) {
                showGroups(allGroups);
            }

            @Override
            public void onNoGroupData() {
                showGroups(new Hashtable<String, CabinGroup>());
                showFeed(true);
            }
        }).load(new UserStore(this, getSupportLoaderManager()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_FEED_SHOWN, mFeed.getVisibility() == View.VISIBLE);
    }

    protected void handleIntent(Intent intent) {
        String focusGroupId = intent.getStringExtra(EXTRA_FOCUS_GROUP_ID);
        if (!TextUtils.isEmpty(focusGroupId)) {
            setGroupToCenter(focusGroupId);
            centerGroup();
        }
        if (intent.getBooleanExtra(EXTRA_OPEN_ACTIVITY_FEED, false)) {
            showFeed(true);
        }
    }

    protected void showGroups(Hashtable<String, CabinGroup> groups) {
        mGroups = groups;
        List<CabinGroup> sorted = new ArrayList<>(groups.values());
        Collections.sort(sorted, new GroupsHelper.GroupNameComparator());
        mAdapter.setGroups(sorted);
        mNoGroups.setVisibility(sorted.isEmpty() ? View.VISIBLE : View.GONE);
        centerGroup();
    }

    protected void centerGroup() {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).getId().equals(mGroupToCenter)) {
                mGroupCards.setCurrentItem(i, false);
                break;
            }
        }
    }

    protected void setGroupToCenter(String groupId) {
        mGroupToCenter = groupId;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(Constants.Prefs.GROUP_TO_CENTER, groupId).apply();
    }

    /**
     * Hiding the feed marks its items and invites as seen.
     */
    protected void showFeed(boolean show) {
        if (!show && mFeed.getVisibility() == View.VISIBLE) {
            startService(new Intent(this, ActivityFeedUpdateIntentService.class)
                    .setAction(ActivityFeedUpdateIntentService.ACTION_MARK_ALL_AS_NOT_NEW));
        }
        mFeed.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the group's home, on its chat list when a chat tab is given.
     */
    protected void openGroup(CabinGroup group, String focusedSection) {
        setGroupToCenter(group.getId());
        Intent intent = new Intent(this, CabinActivity.class);
        intent.putExtra("ExtraGroupId", group.getId());
        intent.putExtra("GroupName", group.getName());
        if (group instanceof CabinGroupImpl) {
            intent.putExtra("GroupDbId", ((CabinGroupImpl) group).getDbId());
        }
        if (focusedSection != null) {
            intent.putExtra("ExtraFocussedSection", focusedSection);
        }
        startActivity(intent);
        AnalyticsHelper.sendEvent(mAnalyticsTracker, Constants.Analytics.SELECT_GROUP,
                Constants.Analytics.BUTTON_PRESSED, "open_group", null);
    }

    // ACTIVITY CHOICE LISTENER

    @Override
    public void onAcceptInvite(String groupId) {
        // The joined group is centred once ManageGroupService has stored it.
        setGroupToCenter(groupId);
        centerGroup();
        AnalyticsHelper.sendEvent(mAnalyticsTracker, Constants.Analytics.SELECT_GROUP,
                Constants.Analytics.BUTTON_PRESSED, "accept_invite", null);
    }

    @Override
    public void onActivitItemClick(LatestActivityItem selectedItem) {
        if (selectedItem == null) {
            return;
        }
        startService(new Intent(this, ActivityFeedUpdateIntentService.class)
                .setAction(ActivityFeedUpdateIntentService.ACTION_MARK_AS_READ)
                .putExtra(ActivityFeedUpdateIntentService.EXTRA_ACTIVITY_ITEM_ID, selectedItem.id));
        CabinGroup group = selectedItem.group == null ? null : mGroups.get(selectedItem.group);
        if (group != null) {
            openGroup(group, selectedItem.type == LatestActivityItem.Type.NEW_CHAT_MESSAGE
                    ? NavigationFragment.Item.Chats.toString() : null);
        }
    }

    @Override
    public void updateActivityCount(int unreadActivityCount) {
        mFeedButton.setText(getString(R.string.groups_select_activity, unreadActivityCount));
    }

    /**
     * One card per group: its icon, name and number of members.
     */
    protected class GroupCardAdapter extends BaseAdapter {
        protected List<CabinGroup> mCardGroups = new ArrayList<>();

        public void setGroups(List<CabinGroup> groups) {
            mCardGroups = groups;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCardGroups.size();
        }

        @Override
        public CabinGroup getItem(int position) {
            return mCardGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View card = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.select_group_card, parent, false);
            final CabinGroup group = getItem(position);
            ((ImageView) card.findViewById(R.id.select_group_card_icon))
                    .setImageResource(GroupTypeHelper.getDarkIconId(group.getType()));
            ((TextView) card.findViewById(R.id.select_group_card_name)).setText(group.getName());
            ((TextView) card.findViewById(R.id.select_group_card_members)).setText(
                    getString(R.string.groups_select_members, GroupsHelper.countFullMembersInGroup(group)));
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroup(group, null);
                }
            });
            return card;
        }
    }
}
