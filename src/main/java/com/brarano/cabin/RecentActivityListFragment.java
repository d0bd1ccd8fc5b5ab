package com.brarano.cabin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v1.model.impl.SendLocationMetadata;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.cabin.base.CabinListFragment;
import com.brarano.cabin.chat.ChatDisplayUtils;
import com.brarano.cabin.emoticons.EmoticonHelper;
import com.brarano.cabin.groups.AcceptInviteTask;
import com.brarano.cabin.groups.DeclineInviteTask;
import com.brarano.cabin.groups.DeleteInviteTask;
import com.brarano.cabin.groups.GroupStore;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.retrofit.LatestActivityItem;
import com.brarano.cabin.retrofit.MyInvite;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.CursorSubjectManager;
import com.brarano.utils.CursorUtils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.Func3;
import rx.schedulers.Schedulers;

public class RecentActivityListFragment extends CabinListFragment implements View.OnClickListener {
    public static final String TAG = RecentActivityListFragment.class.getSimpleName();
    LongSparseArray<Integer> mItemIdTopMap = new LongSparseArray<>();

    private static final int ID_INVITES = 0;
    private static final int ID_ACTIVITY_FEED = 1;
    protected LayoutInflater mInflater;
    protected ActivityFeedAdapter mAdapter;
    protected CursorSubjectManager mCursorSubjectManager;
    protected ActivityChoiceListener mListener;

    public static RecentActivityListFragment newInstance() {
        RecentActivityListFragment fragment = new RecentActivityListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_activity_list, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ActivityChoiceListener; otherwise attaching fails
            // right away rather than later.
            mListener = (ActivityChoiceListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(activity.getComponentName() + " must implement " +
                    ActivityChoiceListener.class.getSimpleName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mInflater = getLayoutInflater(savedInstanceState);
        mAdapter = new ActivityFeedAdapter(getActivity());
        setListAdapter(mAdapter);

        UserStore userStore = new UserStore(getActivity(), getLoaderManager());
        GroupStore groupStore = new GroupStore(getActivity(), getLoaderManager());
        groupStore.load(userStore);

        mCursorSubjectManager = new CursorSubjectManager(getActivity(), getLoaderManager());
        Observable<Cursor> mInvitesSubscription = mCursorSubjectManager.createAndSubscribeToCursor(ID_INVITES,
                CircusContentContract.Invites.CONTENT_URI, null, null, null,
                "createdAt DESC");

        // Builds one MyInvite per cursor row in query order; a null or empty cursor gives an empty
        // list.
        Observable<List<MyInvite>> invites = mInvitesSubscription.map(new Func1<Cursor, List<MyInvite>>() {
            @Override
            public List<MyInvite> call(Cursor cursor) {
                List<MyInvite> result = new ArrayList<>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(new MyInvite(cursor));
                    } while (cursor.moveToNext());
                }

                return result;
            }
        });

        final Gson gson = new Gson();
        Observable<List<LatestActivityItem>> feed =
                mCursorSubjectManager.createAndSubscribeToCursor(ID_ACTIVITY_FEED,
                        CircusContentContract.ActivityFeedData.CONTENT_URI, null, null, null,
                        "createdAt DESC")
                .subscribeOn(Schedulers.io())
                .map(new Func1<Cursor, List<LatestActivityItem>>() {
                    @Override
                    public List<LatestActivityItem> call(Cursor cursor) {
                        ArrayList<LatestActivityItem> items = new ArrayList<>();
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                LatestActivityItem item = new LatestActivityItem(cursor, gson);
                                item.inflateDataObject(gson);
                                // Only chat messages carry metadata, which is parsed up front so
                                // binding a row does not parse it.
                                if (item.type == LatestActivityItem.Type.NEW_CHAT_MESSAGE) {
                                    LatestActivityItem.ChatMessage message =
                                            (LatestActivityItem.ChatMessage) item.dataObject;
                                    item.metadataObject =
                                            ModelFactory.INSTANCE.parseMetadata(message.comment.additionalMetadata);
                                }
                                items.add(item);
                            } while (cursor.moveToNext());
                        }

                        return items;
                    }
                });

        // Emits once invites, feed and groups have each produced a value, then again on any later
        // change; the adapter itself skips updates that make no difference.
        Observable.combineLatest(invites, feed, groupStore.subscribeToGroups(),
                new Func3<List<MyInvite>, List<LatestActivityItem>, Pair<HashMap<String, CabinGroup>, HashMap<String,
                        CabinUser>>, Void>() {
            @Override
            public Void call(List<MyInvite> invites, List<LatestActivityItem> items, Pair<HashMap<String,
                    CabinGroup>, HashMap<String, CabinUser>> pair) {
                HashMap<String, CabinGroup> groups = pair.first;
                HashMap<String, CabinUser> users = pair.second;
                mAdapter.setData(invites, items, groups, users);
                return null;
            }
        }).subscribe();

        // Unread total is new invites plus new feed items. The invites cursor is walked again
        // here, so both subscribers move its position.
        Observable.combineLatest(mInvitesSubscription, feed, new Func2<Cursor, List<LatestActivityItem>, Void>() {
            @Override
            public Void call(Cursor cursor, List<LatestActivityItem> feedItems) {
                int invitesUnread = 0;
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (CursorUtils.safeGetIntBackedBoolean(cursor, "isNew",
                                false)) {
                            invitesUnread++;
                        }
                    } while (cursor.moveToNext());
                }

                int unread = 0;

                if (feedItems != null) {
                    for (LatestActivityItem item : feedItems) {
                        if (item.isNew) unread++;
                    }
                }

                if (mListener != null) {
                    mListener.updateActivityCount(invitesUnread + unread);
                }
                return null;
            }
        }).subscribe();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // List header views come first, so the position is shifted to adapter coordinates before
        // the lookup.
        position -= getListView().getHeaderViewsCount();
        if (mListener != null) {
            mListener.onActivitItemClick((LatestActivityItem) mAdapter.getItem(position));
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the adapter position set in populateInvite; the row is found by subtracting
        // the first visible position, so it must be on screen.
        final int position = (int) v.getTag();
        final LinearLayout row = (LinearLayout) getListView().getChildAt(position - getListView()
                .getFirstVisiblePosition());
        View progress = row.findViewById(R.id.invites_progress);
        String inviteId = (String) progress.getTag();
        switch (v.getId()) {
            case R.id.accept_button:
                // The position and row are captured before the task runs; scrolling may bind the
                // row to another invite while the task is in flight, so it is removed only while
                // its progress view still carries this invite's id.
                mAdapter.setInviteStatus(position, ActivityFeedAdapter.STATUS_ACCEPTING);
                new AcceptInviteTask(getActivity()) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // The user may have left the screen meanwhile; a detached fragment has no
                        // list or resources to update.
                        if (!isAdded()) {
                            return;
                        }
                        if (result) {
                            if (inviteId.equals(progress.getTag())) animateRemoval(getListView(), row);
                            new DeleteInviteTask(getActivity()).execute();
                            if (mListener != null) {
                                mListener.onAcceptInvite(mNewGroupId);
                            }
                        } else if (mResponseStatus == 404) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.signup_accept_invites_error_not_found), Toast.LENGTH_SHORT)
                                    .show();
                            if (inviteId.equals(progress.getTag())) animateRemoval(getListView(), row);
                            new DeleteInviteTask(getActivity()).execute();
                        } else {
                            if (!mHasNetwork) {
                                Toast.makeText(getActivity(),
                                        getString(R.string.signup_accept_invites_error_no_network), Toast
                                        .LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(),
                                        getString(R.string.signup_accept_invites_unknown_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Runs on every outcome, so the row never stays stuck showing progress.
                        mAdapter.setInviteStatus(position, ActivityFeedAdapter.STATUS_NONE);
                    }
                }.execute(inviteId);
                break;
            case R.id.decline_button:
                mAdapter.setInviteStatus(position, ActivityFeedAdapter.STATUS_DECLINING);
                new DeclineInviteTask(getActivity()) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (!isAdded()) {
                            return;
                        }
                        if (result) {
                            if (inviteId.equals(progress.getTag())) animateRemoval(getListView(), row);
                            new DeleteInviteTask(getActivity()).execute();
                        } else {
                            if (!mHasNetwork) {
                                Toast.makeText(getActivity(),
                                        getString(R.string.signup_accept_invites_error_no_network),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(),
                                        getString(R.string.signup_accept_invites_unknown_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        mAdapter.setInviteStatus(position, ActivityFeedAdapter.STATUS_NONE);
                    }
                }.execute(inviteId);
                break;
        }
    }

    /**
     * Animates the other rows into their new places after a removal: their old tops are recorded
     * by item id, the item is removed, and on the next pre-draw each row is offset back to its old
     * top and then slid to 0.
     */
    private void animateRemoval(final ListView listview, View viewToRemove) {
        // The list stays disabled until the first slide animation ends, so no second removal can
        // start against stale positions.
        getListView().setEnabled(false);
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        for (int i = 0; i < listview.getChildCount(); ++i) {
            View child = listview.getChildAt(i);
            if (child != viewToRemove) {
                int position = firstVisiblePosition + i;
                long itemId = mAdapter.getItemId(position);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }
        int position;
        // A failed position lookup, or a row no longer in the list (the feed reloaded while its
        // progress faded in), aborts the removal, enables the list again and clears the recorded
        // tops so they do not leak into a later animation.
        try {
            position = getListView().getPositionForView(viewToRemove);
        } catch (NullPointerException e) {
            Log.e(TAG, "NPE trying to get child position during animation, just return");
            getListView().setEnabled(true);
            mItemIdTopMap.clear();
            return;
        }
        if (position == ListView.INVALID_POSITION) {
            Log.e(TAG, "Row no longer in the list during animation, just return");
            getListView().setEnabled(true);
            mItemIdTopMap.clear();
            return;
        }
        mAdapter.remove(position);

        final ViewTreeObserver observer = listview.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // One-shot listener; it removes itself so later layouts are not animated.
                observer.removeOnPreDrawListener(this);
                boolean firstAnimation = true;
                int firstVisiblePosition = listview.getFirstVisiblePosition();
                for (int i = 0; i < listview.getChildCount(); ++i) {
                    final View child = listview.getChildAt(i);
                    int position = firstVisiblePosition + i;
                    long itemId = mAdapter.getItemId(position);
                    Integer startTop = mItemIdTopMap.get(itemId);
                    int top = child.getTop();
                    if (startTop != null) {
                        // Rows that did not move get no animation. If none moved, no end listener
                        // is set and the list stays disabled.
                        if (startTop != top) {
                            int delta = startTop - top;
                            child.setTranslationY(delta);
                            child.animate().translationY(0);
                            if (firstAnimation) {
                                child.animate().setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        child.animate().setListener(null);
                                        listview.setEnabled(true);
                                    }
                                });
                                firstAnimation = false;
                            }
                        }
                    } else {
                        // Animate new views along with the others. The catch is that they did not
                        // exist in the start state, so we must calculate their starting position
                        // based on neighboring views.
                        int childHeight = child.getHeight() + listview.getDividerHeight();
                        // A row that was not visible before slides in from one row-plus-divider
                        // below its final top, or above it when it is the first child. Example:
                        // height 80 and divider 2 means it starts 82 px lower.
                        startTop = top + (i > 0 ? childHeight : -childHeight);
                        int delta = startTop - top;
                        child.setTranslationY(delta);
                        child.animate().translationY(0);
                        if (firstAnimation) {
                            child.animate().setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    child.animate().setListener(null);
                                    listview.setEnabled(true);
                                }
                            });
                            firstAnimation = false;
                        }
                    }
                }
                // The recorded tops apply only to this removal.
                mItemIdTopMap.clear();
                return true;
            }
        });
    }

    public interface ActivityChoiceListener {
        public void onAcceptInvite(String groupId);

        public void onActivitItemClick(LatestActivityItem selectedItem);

        public void updateActivityCount(int unreadActivityCount);
    }

    private class ActivityFeedAdapter extends BaseAdapter {
        public static final int STATUS_NONE = 0;
        public static final int STATUS_ACCEPTING = 1;
        public static final int STATUS_DECLINING = 2;
        public static final int TYPE_INVITE = 0;
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_FEED = 2;
        public static final int TYPE_NO_DATA = 3;

        HashMap<Object, Integer> mIdMap = new HashMap<>();
        View mHeader, mNoDataView;
        List<LatestActivityItem> mItems;
        Map<String, CabinGroup> mGroups;
        Map<String, CabinUser> mUsers;
        List<MyInvite> mInvites;
        ImageLoader mImageLoader;
        EmoticonHelper mEmoticonHelper;
        LayoutInflater mInflater;
        SparseIntArray mInviteStatus;
        StringBuilder mStringBuilder = new StringBuilder();
        boolean mNoData;

        public ActivityFeedAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            // The header and no-data views are single shared instances, and their identities are
            // also used as keys in mIdMap.
            mHeader = mInflater.inflate(R.layout.recent_activity_list_header, getListView(), false);
            mNoDataView = mInflater.inflate(R.layout.recent_activity_list_no_data, getListView(), false);
            mImageLoader = ImageLoader.getInstance();
            mEmoticonHelper = new EmoticonHelper(context,
                    mImageLoader,
                    getResources().getDimensionPixelSize(R.dimen
                            .recent_activity_list_item_image_width),
                    getResources().getDimensionPixelSize(R.dimen
                            .recent_activity_list_item_image_height));
            mInviteStatus = new SparseIntArray();
        }

        /**
         * Stores the status by position, then updates the row directly if it is on screen, so the
         * spinner appears without a full rebind.
         */
        public void setInviteStatus(int position, int status) {
            setInviteStatusModel(position, status);
            int first = getListView().getFirstVisiblePosition();
            // Only visible rows have a child view; offscreen rows pick up the status from
            // mInviteStatus the next time they are bound.
            if (position >= first && position < getListView().getChildCount() + first) {
                View row = getListView().getChildAt(position - first);
                if (status == STATUS_ACCEPTING) {
                    showInviteAsAccepting(row);
                } else if (status == STATUS_DECLINING) {
                    showInviteAsDeclining(row);
                } else if (getItemViewType(position) == TYPE_INVITE) {
                    resetInviteView(row);
                }
            }
        }

        public void setInviteStatusModel(int position, int status) {
            mInviteStatus.put(position, status);
        }

        /**
         * If any of the data is different, update the adapter and notify change, else do nothing
         */
        public void setData(List<MyInvite> invites, List<LatestActivityItem> items,
                            Map<String, CabinGroup> groups, Map<String, CabinUser> users) {
            // Without users, or with neither items nor invites, the adapter switches to the header
            // plus no-data layout, and ids 0 and 1 go to those two views.
            if (users == null || users.isEmpty() || ( //no users, or neither items nor invites:
                    (items == null || items.isEmpty()) && //show the no data view
                            (invites == null || invites.isEmpty()))) {

                mItems = null;
                mGroups = null;
                mUsers = null;
                mInvites = null;
                mIdMap.clear();
                mIdMap.put(mHeader, 0);
                mIdMap.put(mNoDataView, 1);
                mNoData = true;
                notifyDataSetChanged();
                return;
            }

            mNoData = false;
            boolean changed = false, invitesChanged = false;

            // Only a null/non-null switch is checked here; content is compared further down.
            if ((invites != null && mInvites == null) || (invites == null && mInvites != null)) {
                changed = true;
                invitesChanged = true;
            }

            // Any null/non-null switch in the inputs counts as a change and skips the
            // element-by-element comparisons.
            if ((items != null && mItems == null)
                    || (items == null && mItems != null)
                    || invitesChanged
                    || (groups != null && mGroups == null)
                    || (groups != null && mGroups == null)
                    || (users != null && mUsers == null)
                    || (users == null && mUsers != null)) {
                changed = true;
            }

            if (!changed) {
                // Feed items match only if they are the same length and, position by position,
                // have the same id, read and isNew; a null old id always counts as a change.
                if (mItems == null || items == null || items.size() != mItems.size()) {
                    changed = true;
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        LatestActivityItem oldItem = mItems.get(i),
                                newItem = items.get(i);
                        if (oldItem.id == null ||
                                !oldItem.id.equals(newItem.id) ||
                                oldItem.read != newItem.read ||
                                oldItem.isNew != newItem.isNew) {
                            changed = true;
                            break;
                        }
                    }
                }
            }

            // Invites are compared by id in order even when something else already changed,
            // because invitesChanged decides whether the per-position invite status is dropped.
            if (!invitesChanged) {
                if (mInvites == null || invites == null || mInvites.size() != invites.size()) {
                    changed = true;
                    invitesChanged = true;
                } else {
                    for (int i = 0; i < invites.size(); i++) {
                        MyInvite oldInvite = mInvites.get(i),
                                newInvite = invites.get(i);
                        if (!oldInvite.id.equals(newInvite.id)) {
                            changed = true;
                            invitesChanged = true;
                            break;
                        }
                    }
                }
            }
            // Groups count as changed only by size, a missing key, or a different name; other
            // group fields are ignored.
            if (!changed) {
                if (groups == null || mGroups == null || mGroups.size() != groups.size()) {
                    changed = true;
                } else {
                    for (String key : groups.keySet()) {
                        CabinGroup oldGroup = mGroups.get(key), newGroup = groups.get(key);
                        if (oldGroup == null || !TextUtils.equals(oldGroup.getName(), newGroup.getName())) {
                            changed = true;
                            break;
                        }
                    }
                }
            }

            // Users count as changed only by size, a missing key, or a different nickname.
            if (!changed) {
                if (users == null || mUsers == null || mUsers.size() != users.size()) {
                    changed = true;
                } else {
                    for (String key : users.keySet()) {
                        CabinUser oldUser = mUsers.get(key), newUser = users.get(key);
                        if (oldUser == null || !TextUtils.equals(oldUser.getNickname(), newUser.getNickname())) {
                            changed = true;
                            break;
                        }
                    }
                }
            }

            if (changed) {
                mItems = items;
                mGroups = groups;
                mUsers = users;
                mInvites = invites;
                // Invite status is keyed by adapter position, so it is cleared whenever the invite
                // list changes; otherwise a spinner could show on the wrong invite.
                if (invitesChanged) {
                    mInviteStatus.clear();
                }

                // Ids are assigned in display order: invites first, then the header, then feed
                // items. getItemId depends on every shown object being present here.
                mIdMap.clear();
                int id = 0;
                if (invites != null) {
                    for (MyInvite invite : invites) {
                        mIdMap.put(invite, id++);
                    }
                }
                mIdMap.put(mHeader, id++);
                if (items != null) {
                    for (Object item : items) {
                        mIdMap.put(item, id++);
                    }
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            // Invites and feed items add together; in the no-data state the count is forced to 1
            // so only the no-data row follows the header.
            int count = (mItems == null ? 0 : mItems.size()) + (mInvites == null ? 0 : mInvites.size());
            if (mNoData) {
                count = 1;
            }

            // One extra slot for the header, added only when something is shown, so an adapter
            // with no data at all reports 0 rows. Example: 2 invites and 3 feed items give 2 + 3 +
            // 1 = 6 rows.
            if (count > 0) {
                count++;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // In the no-data state position 0 falls through to the header check below
            // (invitesCount is 0), and position 1 is the no-data row, which has no model object.
            if (mNoData && position > 0) return null;

            int invitesCount = mInvites == null ? 0 : mInvites.size();
            if (position < invitesCount) {
                return mInvites.get(position);
            }

            // The header sits between the last invite and the first feed item, so feed item k is
            // at position invitesCount + 1 + k. Example: with 2 invites, the header is at 2 and
            // feed item 0 is at 3.
            if (position == invitesCount) return mHeader;

            return mItems.get(position - invitesCount - 1);
        }

        @Override
        public long getItemId(int position) {
            // mIdMap is keyed by the very objects getItem returns, including the header and
            // no-data views, so the id stays with an item as positions shift during removal
            // animation.
            Object obj = getItem(position);
            // Unboxing throws if the object is not in mIdMap, so every object getItem can return
            // must be put into mIdMap whenever the data changes.
            return mIdMap.get(obj);
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Same layout as getItem: row 0 is the header, row 1 is the no-data view.
            if (mNoData && position > 0) return TYPE_NO_DATA;
            int invitesCount = mInvites == null ? 0 : mInvites.size();
            return position < invitesCount ? TYPE_INVITE :
                    position == invitesCount ? TYPE_HEADER : TYPE_FEED;
        }

        /**
         * Removes the model entry for an adapter position; the header and the no-data state cannot
         * be removed, and both throw.
         */
        public void remove(int position) {
            if (mNoData) {
                throw new RuntimeException("Can't remove the no data view, fool!");
            }
            int headerPosition = mInvites == null ? 0 : mInvites.size();
            if (position < headerPosition) {
                mInvites.remove(position);
            } else if (position == headerPosition) {
                throw new RuntimeException("Attempted to remove header!");
            } else {
                // Feed items are offset by the invites and the one header row.
                mItems.remove(position - headerPosition - 1);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            switch (getItemViewType(position)) {
                case TYPE_INVITE:
                    view = populateInvite(position, convertView, parent);
                    break;
                case TYPE_HEADER:
                    view = populateHeaderView(position, convertView, parent);
                    break;
                case TYPE_FEED:
                    view = populateFeedView(position, convertView, parent);
                    break;
                case TYPE_NO_DATA:
                    view = populateNoDataView(position, convertView, parent);
                    break;
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            return type != TYPE_HEADER && type != TYPE_INVITE && type != TYPE_NO_DATA;
        }

        private View populateFeedView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.recent_activity_list_item, parent, false);
                vh = new ViewHolder();
                vh.icon = (ImageView) convertView.findViewById(R.id.icon);
                vh.author = (TextView) convertView.findViewById(R.id.author);
                vh.text = (TextView) convertView.findViewById(R.id.text);
                vh.image = (ImageView) convertView.findViewById(R.id.image);
                vh.date = (TextView) convertView.findViewById(R.id.date);
                vh.group = (TextView) convertView.findViewById(R.id.group);
                vh.readIndicator = convertView.findViewById(R.id.read_indicator);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            LatestActivityItem item = (LatestActivityItem) getItem(position);
            vh.readIndicator.setVisibility(item.isNew ? View.VISIBLE : View.INVISIBLE);
            CabinGroup group = mGroups == null ? null : mGroups.get(item.group);
            CabinUser user = mUsers.get(item.user);

            vh.author.setText(user == null ? "" : user.getNickname());
            setDateText(vh.date, item.createdAt);

            if (group == null) {
                vh.group.setVisibility(View.GONE);
            } else {
                vh.group.setVisibility(View.VISIBLE);
                vh.group.setText(group.getName());
            }

            vh.text.setVisibility(View.VISIBLE);
            vh.image.setVisibility(View.GONE);

            switch (item.type) {
                case NEW_CHAT_MESSAGE:
                    LatestActivityItem.ChatMessage message = (LatestActivityItem.ChatMessage) item
                            .dataObject;
                    switch (message.comment.mediaType) {
                        case TEXT:
                            // The one StringBuilder is reset for each row to avoid a new
                            // allocation per bind.
                            mStringBuilder.setLength(0);
                            mStringBuilder.append("\"");
                            mStringBuilder.append(message.comment.title);
                            mStringBuilder.append("\"");
                            vh.icon.setImageResource(R.drawable.activity_feed_chat);
                            vh.text.setText(mStringBuilder.toString());
                            break;
                        case EMOTICON:
                            LatestActivityItem.ChatMessage sticker = (LatestActivityItem.ChatMessage) item
                                    .dataObject;
                            vh.icon.setImageResource(R.drawable.activity_feed_sticker);
                            vh.text.setVisibility(View.GONE);
                            vh.image.setVisibility(View.VISIBLE);
                            vh.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            mEmoticonHelper.displayEmoticon(getResources(), sticker.comment
                                    .additionalMetadata, vh.image, null);
                            break;
                        case PHOTO:
                            LatestActivityItem.ChatMessage photoMessage = (LatestActivityItem
                                    .ChatMessage) item.dataObject;
                            vh.icon.setImageResource(R.drawable.activity_feed_photo);
                            vh.text.setVisibility(View.GONE);
                            vh.image.setVisibility(View.VISIBLE);
                            vh.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            mImageLoader.displayImage(photoMessage.comment.mediaUri, vh.image);
                            break;
                        case VOICE:
                            vh.icon.setImageResource(R.drawable.activity_feed_audio);
                            vh.text.setText(R.string.activity_feed_text_new_audio);
                            break;
                        case SEND_LOCATION:
                            SendLocationMetadata metadata = (SendLocationMetadata) item.metadataObject;
                            vh.icon.setImageResource(R.drawable.activity_feed_local);
                            String text = ChatDisplayUtils.getSendLocationText(getActivity(), user == null ? null : user.getNickname(), metadata);
                            vh.text.setText(text);
                    }
                    break;
                case TASK_ASSIGNED:
                    LatestActivityItem.TaskHolder taskHolder = (LatestActivityItem.TaskHolder) item
                            .dataObject;
                    vh.icon.setImageResource(R.drawable.activity_feed_reminder);
                    vh.text.setText(taskHolder.task.title);
                    break;

                case TASK_CHANGED:
                    taskHolder = (LatestActivityItem.TaskHolder) item.dataObject;
                    vh.icon.setImageResource(R.drawable.activity_feed_reminder);
                    vh.text.setText(getString(R.string.activity_feed_task_edited, taskHolder.task
                            .title));
                    break;
                case TASK_FINISHED:
                    taskHolder = (LatestActivityItem.TaskHolder) item.dataObject;
                    vh.icon.setImageResource(R.drawable.activity_feed_reminder);
                    vh.text.setText(getString(R.string.activity_feed_task_completed, taskHolder
                            .task.title));
                    break;
                case TASK_DELETED:
                    taskHolder = (LatestActivityItem.TaskHolder) item.dataObject;
                    vh.icon.setImageResource(R.drawable.activity_feed_reminder);
                    vh.text.setText(getString(R.string.activity_feed_task_deleted, taskHolder
                            .task.title));
                    break;
                case WELCOME_NEW_MEMBER:
                    LatestActivityItem.WelcomeNewMember member = (LatestActivityItem.WelcomeNewMember) item
                            .dataObject;
                    vh.icon.setImageResource(R.drawable.activity_feed_chat);
                    vh.text.setText(R.string.activity_feed_text_new_member);
                    // Falls back to the name carried in the welcome payload when the user is not
                    // in the loaded user map yet.
                    if (user == null) vh.author.setText(member.user.firstName);
            }

            return convertView;
        }

        public View populateInvite(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.recent_activity_list_item, parent, false);

                View group = convertView.findViewById(R.id.group);
                group.setVisibility(View.INVISIBLE);

                View button_container_stub = convertView.findViewById(R.id.button_container_stub);
                button_container_stub.setVisibility(View.VISIBLE);
                vh = new ViewHolder();

                vh.author = (TextView) convertView.findViewById(R.id.author);
                vh.date = (TextView) convertView.findViewById(R.id.date);
                vh.text = (TextView) convertView.findViewById(R.id.text);
                vh.progress = convertView.findViewById(R.id.invites_progress);

                ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
                iv.setImageResource(R.drawable.activity_feed_invite);

                vh.buttonContainer = (ViewGroup) convertView.findViewById(R.id.button_container);
                vh.buttonContainer.setVisibility(View.VISIBLE);
                vh.accept = (TextView) convertView.findViewById(R.id.accept_button);
                vh.accept.setOnClickListener(RecentActivityListFragment.this);

                vh.decline = (TextView) convertView.findViewById(R.id.decline_button);
                vh.decline.setOnClickListener(RecentActivityListFragment.this);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Recycled rows keep whatever accept/decline state they had, so every bind applies the
            // stored status, with none as the default.
            int status = mInviteStatus.get(position, STATUS_NONE);
            if (status == STATUS_ACCEPTING) {
                showInviteAsAccepting(convertView);
            } else if (status == STATUS_DECLINING) {
                showInviteAsDeclining(convertView);
            } else {
                resetInviteView(convertView);
            }

            MyInvite invite = (MyInvite) getItem(position);

            vh.author.setText(invite.invitedBy.firstName);
            setDateText(vh.date, invite.createdAt);
            String s = TextUtils.isEmpty(invite.group.name) ? getString(R.string.group_default_name) :
                    invite.group.name;
            vh.text.setText(getResources().getString(R.string.recent_activity_invite_text, s));

            vh.progress.setTag(invite.id);
            // The row position is carried on the buttons, and the invite id on the progress view;
            // onClick reads both from here.
            vh.accept.setTag(position);
            vh.decline.setTag(position);

            return convertView;
        }

        private void showInviteAsAccepting(View row) {
            ViewHolder vh = (ViewHolder) row.getTag();
            vh.accept.setText("");
            vh.decline.setVisibility(View.GONE);
            vh.progress.setVisibility(View.VISIBLE);
            vh.progress.setAlpha(0);
            vh.progress.animate().alpha(1).setStartDelay(200);
        }

        private void showInviteAsDeclining(View row) {
            ViewHolder vh = (ViewHolder) row.getTag();
            vh.decline.setText("");
            vh.accept.setVisibility(View.GONE);
            vh.progress.setVisibility(View.VISIBLE);
            vh.progress.setAlpha(0);
            vh.progress.animate().alpha(1).setStartDelay(200);
        }

        private void resetInviteView(View row) {
            ViewHolder vh = (ViewHolder) row.getTag();
            vh.progress.animate().cancel();
            vh.progress.setVisibility(View.GONE);
            vh.accept.setVisibility(View.VISIBLE);
            vh.accept.setText(getString(R.string.accept));

            vh.decline.setVisibility(View.VISIBLE);
            vh.decline.setText(getString(R.string.decline));
        }

        public View populateHeaderView(int position, View convertView, ViewGroup parent) {
            // The same header instance is returned on every bind, so it has exactly one view type.
            return convertView == null ? mHeader : convertView;
        }

        public View populateNoDataView(int position, View convertView, ViewGroup parent) {
            return convertView == null ? mNoDataView : convertView;
        }

        private void setDateText(TextView tv, Date date) {
            if (date != null) {
                // Relative time in minutes, abbreviated; a null date leaves whatever text a
                // recycled row had.
                tv.setText(DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), 60000L,
                        DateUtils.FORMAT_ABBREV_ALL));
            }
        }

        class ViewHolder {
            TextView text, author, date, group;
            ImageView icon, image;
            TextView accept, decline;
            ViewGroup buttonContainer;
            View readIndicator;
            View progress;
        }
    }
}
