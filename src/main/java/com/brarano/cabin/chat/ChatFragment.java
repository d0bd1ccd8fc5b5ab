/*
 * Shows one chat of a group as a scrolling list of message bubbles, with a reply bar below it.
 * Once the group store reports its groups, two cursor loaders start: one for the chat row and one
 * for its messages. The chat row sets the recipients, the title and the reply bar, and can replace
 * the chat id, which restarts the messages load. The adapter draws text, photo, voice, emoticon
 * and location messages. Voice clips play through one shared MediaPlayer, and a handler polls its
 * progress into whichever row's audio view is attached. Broadcasts, photo results and enter and
 * exit animations feed the same list and reply bar.
 */
package com.brarano.cabin.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v1.model.impl.AudioCommentMetadata;
import com.brarano.api.v1.model.impl.PhotoMetadata;
import com.brarano.api.v1.model.impl.SendLocationMetadata;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.EmptyUser;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.activityfeed.ActivityFeedUpdateIntentService;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.chat.ChatActivity.TransitionSource;
import com.brarano.cabin.chat.ChatReplyBar.ChatReplyBarListener;
import com.brarano.cabin.comments.PostCommentService;
import com.brarano.cabin.emoticons.EmoticonHelper;
import com.brarano.cabin.groups.GroupStore;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.location.SendLocationClickListener;
import com.brarano.cabin.location.SendLocationClickListener.SendLocationMapData;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.photos.CreatePhotoDialogFragment;
import com.brarano.cabin.photos.FullScreenImageClickListener;
import com.brarano.cabin.photos.ResizeAndUploadPhoto.ResizeAndUploadExistingPhoto;
import com.brarano.cabin.photos.ResizeAndUploadPhoto.ResizeAndUploadNewPhoto;
import com.brarano.cabin.photos.ResizeAndUploadPhoto.Status;
import com.brarano.cabin.photos.ResizeAndUploadPhoto.Status.PhotoUploadResult;
import com.brarano.cabin.tasks.CreateTaskActivity;
import com.brarano.cabin.users.UserHelper;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.users.profile.UserProfileActivity;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.CacheImageUtils;
import com.brarano.cabin.utils.ImageUtils;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.cabin.utils.NotificationUtils;
import com.brarano.cabin.views.AudioPlaybackView;
import com.brarano.cabin.views.AudioPlaybackView.OnAudioListener;
import com.brarano.cabin.views.DropButton;
import com.brarano.cabin.views.DropControl;
import com.brarano.cabin.views.TriangleView;
import com.brarano.utils.BuildUtils;
import com.brarano.utils.CursorUtils;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

/**
 * The fragment is its own listener for loader results, media player preparation and completion,
 * list scrolling, row recycling and reply bar events. All of these callbacks share the player,
 * adapter and chat id fields declared below.
 */
public class ChatFragment extends CabinFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnPreparedListener, OnCompletionListener,
        OnScrollListener, RecyclerListener, ChatReplyBarListener {

    public static final String TAG = ChatFragment.class.getSimpleName();


    /**
     * CARD_ID is both an argument key and the key under which onSaveInstanceState stores the
     * current chat id. A restored id therefore wins over the id the fragment was created with.
     */
    protected static final String RECIPIENTS_TEXT = "RECIPIENTS_TEXT";
    protected static final String TRANSITION_SOURCE = "TRANSITION_SOURCE";
    protected static final String CARD_ID = "CARD_ID";
    protected static final String CARD_DB_ID = "CARD_DB_ID";
    protected static final String FOCUSED_COMMENT_ID = "COMMENT_ID";
    protected static final String BUNDLE_SHOW_REPLY_BAR = "BundleShowReplyBar";

    /**
     * Durations are in milliseconds. The author-head popup runs for 200 ms, and the list fade is
     * chained to start after it.
     */
    public static final int HEADER_FADE_IN_DURATION = 200;
    public static final int COMMENT_AUTHOR_ANIMATE_IN_DURATION = 200;
    protected static final int COMMENT_LIST_FADE_IN_DURATION = 300;
    protected static final int COMMENT_LIST_FADE_IN__FROM_REPLY_DURATION = 300;
    /**
     * Used only when no entry transition runs: onLoadFinished slides the reply bar in this long
     * after each chat-row load.
     */
    protected static final int CHAT_REPLY_BAR_ANIMATE_IN_DELAY = 1000;

    /**
     * Loader ids used in onCreateLoader, onLoadFinished and onLoaderReset. LOADER_CARD reads the
     * single chat row, LOADER_COMMENTS reads its messages.
     */
    private static final int LOADER_CARD = 0;
    private static final int LOADER_COMMENTS = 1;

    protected ViewGroup mMasterView;
    protected ChatReplyBar mReplyBar;
    protected View mTextInput;
    protected ListView mCommentsList;
    protected MenuItem mShowParticipants;

    /**
     * Built in onCreateView and set to null in onDetach. Both animate methods check for null and
     * do nothing once it is cleared.
     */
    private CommentsAdapter mCommentsAdapter;

    /**
     * Set by onPostedComment and by a matching CommentPosted broadcast. The next messages load
     * consumes it by jumping to the last row and resetting it to false.
     */
    protected boolean mScrollToCommentsBottom;
    /**
     * At most one player exists. It is released before a new clip is prepared, when a clip
     * finishes or is stopped, and in onPause.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Set in onPrepared so that a row rebound while its clip plays can be given the real length.
     */
    private int mDuration = 0;
    /**
     * Null until onActivityCreated. The chat-row loader may replace it with the id stored in the
     * database row.
     */
    protected String mCardId = null;
    protected CircusUser mCurrentUser;

    /**
     * Path of the clip being prepared or played, cleared in stopPlaying. bindView compares each
     * voice row's file to it to decide whether that row shows as playing.
     */
    private String mCurrentMediaFilePath;
    /**
     * Copied into the audio view of a voice row that is rebound while its clip is current.
     */
    private int mProgress;
    /**
     * Present only between onPrepared and stopPlaying. Its repeating message drives
     * updateProgress.
     */
    private ProgressHandler mProgressHandler;
    /**
     * The audio view that receives progress and buffering updates. It is reassigned on play and on
     * rebinding, and cleared when its row is scrapped.
     */
    private AudioPlaybackView mAudioView;
    /**
     * Users of this group keyed by user id, rebuilt on each group emission. It feeds author names,
     * the participants menu and the avatar drop controls.
     */
    protected HashMap<String, CabinUser> mAllUsers;
    /**
     * Parsed from the chat row's Recipients column. Null or empty means the chat is titled as an
     * everyone chat.
     */
    protected List<CabinUser> mRecipientUsers;
    /**
     * The photo id and URI are recorded by onShowPhotoDialog before the camera or picker opens.
     * They are kept in instance state so onActivityResult can still build the comment after the
     * activity is recreated.
     */
    private Uri mPhotoUri;
    private String mPhotoId;
    /**
     * Milliseconds between progress polls, which gives about ten updates per second.
     */
    private static final long PROGRESS_DELAY = 100;

    protected String mGroupId;
    private FullScreenImageClickListener mImageClickListener;
    /**
     * Created in onActivityCreated, registered in onResume and unregistered in onPause. Its chat
     * id is updated whenever the chat-row load changes mCardId.
     */
    protected ConsumeChatNotificationsBroadcastReceiver mConsumeChatNotificationsBroadcastReceiver;
    protected IntentFilter mConsumeChatNotificationsFilter;

    // Intent parameters
    protected String mInitialFocusedCommentId;
    /**
     * Parsed from the arguments in onCreate. Null means no entry transition, so the reply bar
     * slides in after CHAT_REPLY_BAR_ANIMATE_IN_DELAY instead.
     */
    protected TransitionSource mTransitionSource;

    /**
     * Assigned in onGroupsUpdated just before the loaders start. Its name appears in the title of
     * an everyone chat.
     */
    protected CabinGroup mGroup;

    /**
     * Read from the chat row's updatedAt column. When that column is missing, the previous value
     * is kept.
     */
    protected volatile long mCardLastUpdated;
    protected CardBroadcastReceiver mCardBroadcastReceiver;

    /**
     * mControl holds the drop control most recently opened. One DropClickListener instance is
     * shared by every avatar view. The participants adapter is read back when a dialog entry is
     * clicked.
     */
    DropControl mControl;
    DropClickListener mDropClickListener;
    protected SimpleAdapter mParticipentsAdapter;


    /**
     * Optional values are stored only when present. The focused comment id and recipients text are
     * skipped when empty, and the transition source is skipped when null. The transition source is
     * stored by enum name so that onCreate can turn it back with valueOf.
     */
    public static final ChatFragment newInstance(String groupId, String chatId, long dbId, String focusedCommentId, String recipientsText,
                                                 TransitionSource transitionSource) {
        ChatFragment f = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("ArgumentGroupId", groupId);
        args.putString(CARD_ID, chatId);
        args.putLong(CARD_DB_ID, dbId);
        if (!TextUtils.isEmpty(focusedCommentId)) {
            args.putString(FOCUSED_COMMENT_ID, focusedCommentId);
        }
        if (!TextUtils.isEmpty(recipientsText)) {
            args.putString(RECIPIENTS_TEXT, recipientsText);
        }
        if (transitionSource != null) {
            args.putString(TRANSITION_SOURCE, transitionSource.toString());
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Both listeners are created once per fragment and shared by every row the adapter builds.
     */
    public ChatFragment() {
        mDropClickListener = new DropClickListener();
        mImageClickListener = new FullScreenImageClickListener();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The literal argument key must match the one written by newInstance.
        mGroupId = getArguments().getString("ArgumentGroupId");

        // The receiver holds only a weak reference to this fragment and ignores broadcasts once
        // the fragment has been collected.
        mCardBroadcastReceiver = new CardBroadcastReceiver(this);
        if (getArguments() != null) {
            // Grab the focused comment id if it exists
            mInitialFocusedCommentId = getArguments().containsKey(FOCUSED_COMMENT_ID) ? getArguments().getString(FOCUSED_COMMENT_ID) : null;
            // Grab the transition source if it exists
            mTransitionSource = null;
            // A missing or empty name leaves mTransitionSource null. An unknown name is only
            // logged, and the fragment then behaves as if no transition was requested.
            String transitionSourceString = getArguments().getString(TRANSITION_SOURCE);
            if (!TextUtils.isEmpty(transitionSourceString)) {
                try {
                    mTransitionSource = TransitionSource.valueOf(transitionSourceString);
                } catch (Exception e) {
                    Log.e(TAG, "Could not parse transition source: " + transitionSourceString);
                }
            }
        }

        // Required so that onCreateOptionsMenu is called to add the participants item.
        setHasOptionsMenu(true);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMasterView = (ViewGroup) inflater.inflate(R.layout.fragment_chat, container, false);

        // This title from the recipients argument is shown only until the chat-row load sets a
        // fresh title in onLoadFinished.
        String recipients = getArguments().getString(RECIPIENTS_TEXT);
        if (getActivity() instanceof ChatActivity && !TextUtils.isEmpty(recipients)) {
            ((ChatActivity) getActivity()).setTitle(Html.fromHtml(getString(R.string.chat_participants, recipients)));
        }
        mCommentsList = (ListView) mMasterView.findViewById(R.id.comment_list);
        mCommentsAdapter = new CommentsAdapter(getActivity(), null);

        // Improve scrolling performance
        PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(mCommentsAdapter.mImageLoader, true, true, this);
        // The image loader pauses while the list scrolls and flings. The same listener forwards
        // scroll events to this fragment, whose onScrollStateChanged switches the audio view's
        // animation.
        mCommentsList.setOnScrollListener(pauseOnScrollListener);

        mCommentsList.setAdapter(mCommentsAdapter);
        // Lets onMovedToScrapHeap detach the playing audio view when its row is recycled.
        mCommentsList.setRecyclerListener(this);

        // Hide the views for the transition if it is supported and has not run yet
        if (BuildUtils.isHoneycombMR1OrGreater() && mTransitionSource != null) {
            // The list starts fully transparent so that animateFragmentIn can fade it in. This
            // happens only while the ChatActivity has not yet recorded a finished transition.
            if (getActivity() instanceof ChatActivity && !((ChatActivity) getActivity()).hasRunTransition()) {
                Log.d(TAG, "Hiding views to prepare for animation");
                mCommentsList.setAlpha(0);
            }
        }

        // mCardId may still be null here. onActivityCreated passes the real id to the reply bar
        // through setCardId.
        mReplyBar = new ChatReplyBar(this, mMasterView, mGroupId, mCardId, false, null);

        // Kept for its window token, which DropClickListener uses to hide the soft keyboard.
        mTextInput = (EditText) mMasterView.findViewById(R.id.text_input);

        return mMasterView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mPhotoId = savedInstanceState.getString("photoId");
            mPhotoUri = savedInstanceState.getParcelable("photoUri");
        }

        // Restore the card id if it was saved, otherwise take it from the arguments
        if (savedInstanceState != null && savedInstanceState.containsKey(CARD_ID)) {
            // A saved chat id takes precedence over the argument, because the chat-row load may
            // have replaced the original.
            mCardId = savedInstanceState.getString(CARD_ID);
        } else {
            mCardId = getArguments().getString(CARD_ID);
        }

        // Prepare the broadcast receivers for updating as new events occur
        mConsumeChatNotificationsBroadcastReceiver = new ConsumeChatNotificationsBroadcastReceiver(mCardId);
        // With priority 1, this receiver runs ahead of default-priority receivers of the same
        // ordered broadcast.
        mConsumeChatNotificationsFilter = new IntentFilter(NotificationUtils.getNotificationBroadcastAction(getActivity()));
        mConsumeChatNotificationsFilter.setPriority(1);

        // The bar stays hidden until one of the animate-in paths shows it.
        mReplyBar.setCardId(mCardId).hide();

        // The current user decides which bubbles are drawn as mine, and is left out of the
        // participants list.
        mCurrentUser = CircusService.INSTANCE.getCurrentUser(getActivity());

        // The loaded user store is handed to groupStore.load at the end, so that groups can be
        // paired with their users.
        UserStore userStore = new UserStore(getActivity(), getLoaderManager());
        userStore.load();

        GroupStore groupStore = new GroupStore(getActivity(), getLoaderManager());
        groupStore.registerCallbacks(new GroupStore.GroupStoreCallbacksAdapter() {

            @Override
            public void onGroupsUpdated(Hashtable<String, CabinGroup> value) {
                // The group is looked up by the id GroupsHelper reads from the activity, not by
                // mGroupId.
                mGroup = value.get(GroupsHelper.getGroupIdFrom(getActivity()));

                // initLoader reuses a loader that already exists for the id. Later group updates
                // therefore keep the running loaders instead of starting new ones.
                getLoaderManager().initLoader(LOADER_CARD, null, ChatFragment.this);
                getLoaderManager().initLoader(LOADER_COMMENTS, null, ChatFragment.this);
            }
        });
        // Each emission pairs all groups with all known users. Only this fragment's group is used.
        groupStore.subscribeToGroups().subscribe(new Action1<Pair<HashMap<String, CabinGroup>, HashMap<String, CabinUser>>>() {
            /**
             * Called with the item emitted by the Observable.
             *
             * @param groupUserPair The item emitted by the Observable.
             */
            @Override
            public void call(Pair<HashMap<String, CabinGroup>, HashMap<String, CabinUser>> groupUserPair) {
                CabinGroup group = groupUserPair.first.get(mGroupId);
                if (group != null) {
                    HashMap<String, CabinUser> userMap = new HashMap<String, CabinUser>();
                    // Only members that are also present in the user map are kept. A member
                    // without a user record is skipped.
                    for (UserGroupData userGroupData : group.getAllUserData()) {
                        CabinUser user = groupUserPair.second.get(userGroupData.getUserId());
                        if (user != null) {
                            userMap.put(user.getId(), user);
                        }
                    }

                    mAllUsers = userMap;
                    // The menu is rebuilt only when the participants item must change visibility.
                    // For example, if the group grows from 1 to 3 users while the item is hidden,
                    // the second branch calls invalidateOptionsMenu and onCreateOptionsMenu then
                    // shows it.
                    if (mAllUsers != null && mAllUsers.size() < 2 && mShowParticipants != null && mShowParticipants.isVisible()) {
                        getActivity().invalidateOptionsMenu();
                    } else if (mAllUsers != null && mAllUsers.size() > 1 && mShowParticipants != null && !mShowParticipants.isVisible()) {
                        getActivity().invalidateOptionsMenu();
                    }

                }
            }
        });
        // The callbacks and the subscription are attached before the load starts.
        groupStore.load(userStore);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register for updates from the message cache
        IntentFilter filter = new IntentFilter();
        // Both actions are handled by CardBroadcastReceiver, which must be unregistered in onPause
        // to match this registration.
        filter.addAction("com.lanrodex.circus.UserCacheUpdated");
        filter.addAction("com.lanrodex.circus.CommentPosted");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(mCardBroadcastReceiver, filter);

        // Register for updates for consuming notifications for this chat
        getActivity().registerReceiver(mConsumeChatNotificationsBroadcastReceiver, mConsumeChatNotificationsFilter);
    }

    /**
     * Releasing the player stops any audio while paused. The next tap on a voice message creates a
     * fresh player.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCardBroadcastReceiver);

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That exception is swallowed here.
            getActivity().unregisterReceiver(mConsumeChatNotificationsBroadcastReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_chat, menu);
        mShowParticipants = menu.findItem(R.id.action_show_members);
        // When the menu is first built, mAllUsers may still be null. The group subscription
        // invalidates the menu later, once it knows there are two or more users.
        mShowParticipants.setVisible(false);

        // If there's more than one person in the group, show the participants option
        if (mAllUsers != null && mAllUsers.size() > 1) {
            mShowParticipants.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_show_members:
                List<Map<String, String>> data = new ArrayList<Map<String, String>>();

                // The chat's own recipients take precedence. Without them, the list falls back to
                // every group user except the current one. For example, in a group of the current
                // user, B and C with no parsed recipients, the dialog lists B and C.
                if (mRecipientUsers != null && mRecipientUsers.size() > 0) {
                    for (int i = 0; i < mRecipientUsers.size(); i++) {
                        Map<String, String> map = new HashMap<String, String>();
                        CabinUser user = mRecipientUsers.get(i);
                        map.put("name", user.getNickname());
                        map.put("id", user.getId());
                        data.add(map);
                    }
                } else if (mAllUsers != null) {
                    // Fill all the participants of the group
                    for (CabinUser user : mAllUsers.values()) {
                        if (!user.getId().equals(this.mCurrentUser.getId())) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("name", user.getNickname());
                            map.put("id", user.getId());
                            data.add(map);
                        }
                    }
                } else {
                    // With neither list available, a toast is shown and the item still counts as
                    // handled, so super is not called.
                    Toast.makeText(getActivity(), "Problem: we don't have recipients and can't get list of all users!", Toast.LENGTH_SHORT).show();
                    handled = true;
                    break;
                }

                // Only the "name" value is displayed. The "id" value stays in each map so the
                // click handler can open the matching profile.
                mParticipentsAdapter = new SimpleAdapter(getActivity(), data, android.R.layout.simple_list_item_1, new String[]{"name"}, new int[]{android.R.id.text1});

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setAdapter(mParticipentsAdapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position of the clicked entry in data, so the map
                                // returned by getItem carries that user's id.
                                Map<String, String> m = (Map<String, String>) mParticipentsAdapter.getItem(which);
                                gotoProfile(m.get("id"));
                            }
                        }).setTitle("Chat Participants").create();

                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                handled = true;


                break;
            default:
                break;
        }

        // If we have not handled the event, send it up the chain
        if (!handled) {
            // Items this fragment does not handle fall through to the superclass.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The profile screen is opened for the given user id within this fragment's group.
     */
    private void gotoProfile(String id) {
        Intent show_profile_intent = new Intent(getActivity(), UserProfileActivity.class);
        show_profile_intent.putExtra("com.lanrodex.profile.ProfileId", id);
        show_profile_intent.putExtra("ExtraGroupId", mGroupId);
        startActivity(show_profile_intent);
        getActivity().overridePendingTransition(-1, -1);
    }

    /**
     * Returns user ids in list order. A null or empty input yields an empty list, not null.
     */
    protected ArrayList<String> parseReceipientList(List<CircusUser> recipientList) {
        ArrayList<String> recipients = new ArrayList<String>();
        if (recipientList == null || recipientList.size() == 0) {
            return recipients;
        }
        for (CircusUser aUser : recipientList) {
            recipients.add(aUser.getId());
        }
        return recipients;
    }

    /**
     * Runs only on platforms where BuildUtils reports Honeycomb MR1 or later, with an attached
     * activity and a live adapter. In any other case the list's alpha is set straight to 1 and the
     * reply bar is shown without the fade. A ChatList source fades only the list. Any other source
     * first shows the focused author's head over the list.
     */
    @SuppressLint("NewApi")
    public void animateFragmentIn() {
        if (BuildUtils.isHoneycombMR1OrGreater() && getActivity() != null && mCommentsAdapter != null) {

            // Prepare the animation set
            final AnimatorSet set = new AnimatorSet();

            // Only animate the comment header if it's coming from a chat card, otherwise it should just appear immediately
            if (mTransitionSource != TransitionSource.ChatList) {

                // Grab the view being clicked on if we can
                View focusedView = null;
                // Only the rows currently on screen are searched. When no row matches, focusedView
                // stays null and holder keeps the last holder visited, which then supplies the
                // head image.
                String focusedCommentId = getArguments().getString(FOCUSED_COMMENT_ID);
                ChatMessageViewHolder holder = null;
                // Rows are identified by their ChatMessageViewHolder tag, whose id bindView fills
                // from the message's id column.
                for (int i = 0; i < mCommentsList.getChildCount(); i++) {

                    View currentChild = mCommentsList.getChildAt(i);
                    Object tag = currentChild.getTag();
                    if (tag instanceof ChatMessageViewHolder) {
                        holder = (ChatMessageViewHolder) tag;
                        if (focusedCommentId.equals(holder.id)) {
                            focusedView = currentChild;
                            break;
                        }
                    }
                }

                ImageView currentProfilePhoto;

                // The head copies whichever avatar side is visible on the chosen row. Mine is on
                // the right, others' on the left.
                if (holder == null) {
                    currentProfilePhoto = null;
                } else if (holder.leftProfilePhoto != null && holder.leftProfilePhoto.getVisibility() == View.VISIBLE) {
                    currentProfilePhoto = holder.leftProfilePhoto;
                } else {
                    currentProfilePhoto = holder.rightProfilePhoto;
                }


                final int diameter = getActivity().getResources().getDimensionPixelSize(R.dimen.comment_profile_heads_diameter);
                ImageView head = new ImageView(getActivity());

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(diameter, diameter);
                head.setLayoutParams(params);
                head.setScaleType(ScaleType.CENTER_CROP);
                head.setImageDrawable(currentProfilePhoto != null ? currentProfilePhoto.getDrawable() : null);
                final PopupWindow window = new PopupWindow(head, diameter, diameter);
                window.setAnimationStyle(R.style.ChatHeadPopupWindowAnimation);

                // Prepare the animator that fades the list back in
                final Runnable fadeListIn = new Runnable() {

                    // The list fades to full alpha over 300 ms after a 200 ms delay, so it is
                    // fully visible about 500 ms after start. The reply bar begins sliding in when
                    // the fade starts, and the head popup is dismissed when the fade ends.
                    @Override
                    public void run() {
                        // Fade the comments list back in
                        mCommentsList.animate().alpha(1).setDuration(COMMENT_LIST_FADE_IN_DURATION).setStartDelay(COMMENT_AUTHOR_ANIMATE_IN_DURATION)
                                .setListener(new AnimatorListenerAdapter() {

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Remove the profile mug shot after animations terminate
                                        if (getActivity() != null && window.isShowing()) {
                                            // The popup is dismissed only while the activity
                                            // exists and the popup is still showing.
                                            window.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        animateReplyBarIn();
                                    }
                                });
                    }
                };

                // Prepare the animator set that kicks off the list fade
                set.setDuration(COMMENT_AUTHOR_ANIMATE_IN_DURATION);
                // No animators are added to the set in this branch. Starting it is what triggers
                // the listener that runs fadeListIn.
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        fadeListIn.run();
                    }
                });

                // Show the profile head popup if we can
                if (focusedView != null) {
                    // A drop-down y offset of minus the diameter moves the popup up by its own
                    // height from the avatar's bottom edge, so it lands exactly over the avatar.
                    set.start();
                    window.showAsDropDown(currentProfilePhoto, 0, -diameter);
                } else {
                    Log.d(TAG, "Could not find focused view");
                    set.start();
                }

            } else {
                // Logic for animations happening from the chat list

                Log.d(TAG, "Animating transition from chat list");

                // Animate in the reply bar along with the comment list
                animateReplyBarIn();
                // Here the reply bar starts at once while the list fades from 0 to 1 over 300 ms.
                ObjectAnimator listAnimator = ObjectAnimator.ofFloat(mCommentsList, View.ALPHA, 0, 1);

                set.play(listAnimator);

                set.setDuration(COMMENT_LIST_FADE_IN_DURATION);
                set.setInterpolator(new DecelerateInterpolator());

                // Wait for the next draw of the list before kicking off the animations
                View lastView = null;
                // The last visible row serves as the anchor when one exists. For an empty list,
                // the list itself is used.
                if (mCommentsList.getChildCount() > 0) {
                    lastView = mCommentsList.getChildAt(mCommentsList.getChildCount() - 1);
                } else {
                    lastView = mCommentsList;
                }
                final ViewTreeObserver observer = lastView.getViewTreeObserver();
                final View animatedView = lastView;
                // This one-shot listener waits for the next draw of the anchor, so the fade starts
                // only after the rows have been laid out.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Only listen once
                        if (observer.isAlive()) {
                            // The listener removes itself first, so later draws do not restart the
                            // fade.
                            observer.removeOnPreDrawListener(this);
                        }

                        // Posting defers set.start until after the current draw pass finishes.
                        animatedView.post(new Runnable() {

                            @Override
                            public void run() {
                                // Fade the list in
                                set.start();
                            }
                        });

                        // Returning true lets the current frame draw normally.
                        return true;
                    }
                });
            }

        } else {
            // Show the list
            mCommentsList.setAlpha(1F);

            // Just show the reply bar
            animateReplyBarIn();
        }
    }

    /**
     * Runs only on platforms where BuildUtils reports Ice Cream Sandwich or later, with an
     * attached activity and a live adapter. Otherwise nothing is animated and endAction is not
     * called.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void animateFragmentOut(Intent originalIntent, final Runnable endAction) {
        if (BuildUtils.isIceCreamSandwhichOrGreater() && getActivity() != null && mCommentsAdapter != null) {
            // Fade the comments list out
            ObjectAnimator commentsListAnimator = ObjectAnimator.ofFloat(mCommentsList, View.ALPHA, 1, 0);

            generateExitAnimationIntent(originalIntent);

            AnimatorSet set = new AnimatorSet();

            set.play(commentsListAnimator);
            // The list fades over 200 ms (300 minus 100) after a 300 ms delay (200 plus 100), so
            // it ends about 500 ms after the call.
            set.setDuration(COMMENT_LIST_FADE_IN_DURATION - 100);

            set.setStartDelay(COMMENT_AUTHOR_ANIMATE_IN_DURATION + 100);

            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getActivity() != null) {
                        // endAction runs only if the fragment is still attached when the fade
                        // ends.
                        endAction.run();
                    }
                }

            });

            // The reply bar leaves during the list fade's start delay.
            mReplyBar.animateOut();

            // Start the animations
            set.start();

            // Hide the action bar
            getActivity().getActionBar().hide();
        }
    }

    /**
     * Returns null for a null intent. The recipients position and text are copied only when the
     * incoming intent has a recipients-top extra. The highlight height and top are always copied,
     * defaulting to 0.
     */
    protected Intent generateExitAnimationIntent(Intent originalIntent) {
        Intent animationData = null;
        if (originalIntent != null) {
            final Intent incomingIntent = originalIntent;
            animationData = new Intent();
            if (incomingIntent.hasExtra("ExtraRecipientsTop")) {
                animationData.putExtra("ExtraRecipientsLeft", incomingIntent.getIntExtra("ExtraRecipientsLeft", 0));
                animationData.putExtra("ExtraRecipientsTop", incomingIntent.getIntExtra("ExtraRecipientsTop", 0));
                animationData.putExtra("ExtraRecipientsText", incomingIntent.getStringExtra("ExtraRecipientsText"));
            }
            animationData.putExtra("ExtraHighlightHeight", incomingIntent.getIntExtra("ExtraHighlightHeight", 0));
            animationData.putExtra("ExtraHighlightTop", incomingIntent.getIntExtra("ExtraHighlightTop", 0));
        }

        return animationData;
    }

    /**
     * LOADER_CARD refreshes recipients, chat id, title and reply bar from the chat row.
     * LOADER_COMMENTS swaps the list cursor, applies pending scrolling or focus, starts the entry
     * transition once and marks the chat as read.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {

            case LOADER_CARD:
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();

                    // Keep track of the last time this card was updated so we can properly order it even as typing updates the timestamp
                    mCardLastUpdated = CursorUtils.safeGetLong(data, "updatedAt", mCardLastUpdated);

                    // Update our list of recipients
                    String recipients = CursorUtils.safeGetString(data, "Recipients");
                    // The recipients column is parsed twice, once into user objects for the title
                    // and once into ids for the reply bar. An empty id list marks the chat as an
                    // everyone chat.
                    mRecipientUsers = ChatModelUtils.parseRecipients(getActivity(), mCurrentUser.getId(), recipients);
                    mReplyBar.setParticipantsForTodo(ChatModelUtils.parseRecipientIds(mCurrentUser.getId(), recipients));
                    mReplyBar.setIsEveryoneChat(mReplyBar.getParticipantsForTodo() == null || mReplyBar.getParticipantsForTodo().isEmpty());

                    // Update our chat id if it has changed
                    if (mCardId == null) {
                        // When the chat id was missing or differs from the row's id, the
                        // notification receiver and reply bar are pointed at the new id. The
                        // messages loader is restarted, because onCreateLoader builds its
                        // selection from mCardId.
                        Log.d(TAG, "Card ID was unexpectedly null.");
                        String currentId = CursorUtils.safeGetString(data, "id");
                        if (currentId != null) {
                            mCardId = currentId;
                            mConsumeChatNotificationsBroadcastReceiver.setChatId(mCardId);
                            mReplyBar.setCardId(mCardId);
                            getLoaderManager().restartLoader(LOADER_COMMENTS, null, this);
                        }
                    } else {
                        String currentId = CursorUtils.safeGetString(data, "id");
                        if (!mCardId.equals(currentId) && currentId != null) {
                            mCardId = currentId;
                            mConsumeChatNotificationsBroadcastReceiver.setChatId(mCardId);
                            mReplyBar.setCardId(mCardId);
                            getLoaderManager().restartLoader(LOADER_COMMENTS, null, this);
                        }
                    }

                    // Set title
                    if (getActivity() instanceof ChatActivity) {
                        // Without recipients, the title shows the everyone string and the group
                        // name. Otherwise it lists the recipients.
                        if (mRecipientUsers == null || mRecipientUsers.size() == 0) {
                            ((ChatActivity) getActivity()).setTitle(Html.fromHtml(getString(R.string.chat_participants_everyone,
                                    getString(R.string.chat_everyone), mGroup.getName())));
                        } else {
                            if (getActivity() != null) {
                                ((ChatActivity) getActivity()).setTitle(Html.fromHtml(getString(R.string.chat_participants,
                                        ChatDisplayUtils.getStringForRecipients(getActivity(), mRecipientUsers))));
                            }
                        }

                        // Rebuilding the menu re-checks whether the participants item should show.
                        getActivity().invalidateOptionsMenu();
                    }
                }

                // Animate in the chat reply bar if we need to
                if (getArguments() == null || mTransitionSource == null) {
                    // Slide in the reply bar after a delay if we are not animating in
                    getView().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // This path runs after every chat-row load when there is no transition
                            // source, so each load schedules another slide-in one second later.
                            mReplyBar.animateIn();
                        }
                    }, CHAT_REPLY_BAR_ANIMATE_IN_DELAY);
                }

                break;
            case LOADER_COMMENTS:
                // CursorAdapter.changeCursor closes the previous cursor. It must not be used after
                // this call.
                mCommentsAdapter.changeCursor(data);

                if (mScrollToCommentsBottom) {
                    mScrollToCommentsBottom = false;

                    // Jumps to the last row after the user's own comment was posted.
                    mCommentsList.setSelection(mCommentsList.getCount() - 1);
                } else if (!TextUtils.isEmpty(mInitialFocusedCommentId)) {
                    Log.d(TAG, "Focusing on comment id " + mInitialFocusedCommentId);
                    // getPositionOfItem compares rows starting from the cursor's second row with a
                    // counter of 0. Adding one gives the row index: a comment in row 3 comes back
                    // as 2, and the selection becomes 3.
                    int position = mCommentsAdapter.getPositionOfItem(mInitialFocusedCommentId);
                    if (position != CommentsAdapter.NO_POSITION) {
                        mCommentsList.setSelection(position + 1);
                    }

                    // The focused comment is applied only once. Later loads leave the scroll
                    // position alone.
                    mInitialFocusedCommentId = null;
                }

                // Only run each of these once and do so after the views have been loaded
                if (getActivity() instanceof ChatActivity && !((ChatActivity) getActivity()).hasRunTransition()) {
                    ((ChatActivity) getActivity()).setHasRunTransition(true);
                    // The flag is set before posting, so later loads do not trigger the transition
                    // again. The post lets the list create its child rows, which animateFragmentIn
                    // searches for the focused comment.
                    mCommentsList.post(new Runnable() {

                        @Override
                        public void run() {
                            animateFragmentIn();
                        }
                    });
                }

                // Mark the activity feed items for this chat as read
                if (data != null && data.getCount() > 0) {
                    // The feed service is asked to mark this chat's items as read whenever the
                    // load returns at least one message.
                    Intent intent = new Intent(getActivity(), ActivityFeedUpdateIntentService.class);
                    intent.setAction("ActionMarkAllForChatAsRead");
                    intent.putExtra("ExtraChatId", mCardId);
                    getActivity().startService(intent);
                }

                if (data != null && data.getCount() < 3) {
                    // With fewer than three messages, including none, the reply input receives
                    // focus so the user can start typing.
                    mReplyBar.mCommentInput.requestFocus();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_CARD:
                break;
            case LOADER_COMMENTS:
                // The adapter lets go of the cursor the loader is about to close. The chat-row
                // cursor is not kept, so its case needs nothing.
                mCommentsAdapter.changeCursor(null);
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> result = null;
        // The database id defaults to 0 when the argument is absent. The chat-row loader treats 0
        // or less as unknown.
        final long dbId = getArguments().getLong(CARD_DB_ID);

        switch (id) {
            case LOADER_CARD:

                result = new CursorLoader(getActivity(), CircusContentContract.Chats.CONTENT_URI, null, "_id == $s ", new String[]{Long.toString(dbId)}, null) {

                    @Override
                    public Cursor loadInBackground() {
                        // If our database ID is not valid, try to force one through the id
                        if (dbId <= 0) {
                            // With no valid database id, the row's _id is looked up by the server
                            // chat id first. The sort clause limits that lookup to one row.
                            Cursor cursor = null;

                            try {
                                String selection = "id = ?";
                                cursor = getContext().getContentResolver().query(CircusContentContract.Chats.CONTENT_URI, new String[]{"_id"}, selection,
                                        new String[]{mCardId}, "_id LIMIT 1");

                                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                                    // Only the selection arguments change. The main query in
                                    // super.loadInBackground then runs against the looked-up _id.
                                    // If no row is found, the original value stays.
                                    setSelectionArgs(new String[]{String.valueOf(CursorUtils.safeGetLong(cursor, "_id", 0))});

                                    Log.d(ChatFragment.TAG, "Updated dbId as none was provided.");
                                }
                            } finally {
                                // The lookup cursor is closed in the finally block, whether or not
                                // a row was found.
                                CursorUtils.safeClose(cursor);
                            }
                        }

                        return super.loadInBackground();
                    }
                };

                break;
            case LOADER_COMMENTS:
                // Messages are sorted oldest first, so the newest message is the last row. A null
                // chat id becomes an empty argument.
                result = new CursorLoader(getActivity(), CircusContentContract.Messages.CONTENT_URI, null, "chatId == $s", new String[]{mCardId == null ? ""
                        : mCardId}, "updatedAt ASC");
                break;
        }

        return result;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Ensure that the animation only displays when scrolling has stopped or is idle
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // The comment list is not scrolling. Display the animation.
            if (mAudioView != null) {
                // Audio animation runs only while the list is idle. It is switched off during
                // touch scrolling and flinging.
                mAudioView.enableAnimation(true);
            }
        } else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            // The user is scrolling using touch, and their finger is still on the screen
            if (mAudioView != null) {
                mAudioView.enableAnimation(false);
            }
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            // The user had previously been scrolling using touch and had performed a fling. The
            // animation is still down for now.
            if (mAudioView != null) {
                mAudioView.enableAnimation(false);
            }
        }
    }

    /**
     * The audio view's start and stop events both pass through here, keyed by the row's file name.
     */
    private void onPlay(String file, boolean start) {
        if (start) {
            prepareToPlay(file);
        } else {
            stopPlaying();
        }
    }

    private void prepareToPlay(String mediaFile) {
        // Any earlier clip's player is released before a new one is created, so only one clip
        // plays at a time.
        if (mPlayer != null) {
            mPlayer.release();
        }

        mPlayer = new MediaPlayer();

        try {
            mPlayer.setDataSource(mediaFile);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    Log.v(TAG, "onBufferingUpdate: " + percent);
                    if (mAudioView != null) {
                        mAudioView.setBufferingProgress(percent);
                    }
                }

            });
            // prepareAsync returns at once. Playback starts later in onPrepared, on the player's
            // callback.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed : ", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "prepare() failed : ", e);
        }

        // The path is recorded after the try block whatever its outcome. bindView uses it to mark
        // the matching row as playing.
        mCurrentMediaFilePath = mediaFile;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.v(TAG, "Prepared, starting playback: " + mAudioView);

        // The duration is taken from the prepared player and pushed into the attached audio view.
        mDuration = mp.getDuration();

        if (mAudioView != null) {
            mAudioView.setDuration(mDuration);
        }

        // Pending messages of any earlier handler are removed, so only one polling loop runs at a
        // time.
        if (mProgressHandler != null) {
            mProgressHandler.removeMessages(0);
            mProgressHandler = null;
        }

        mProgressHandler = new ProgressHandler(this);
        try {
            mp.start();

            // start progress update
            mProgressHandler.sendEmptyMessage(0);
        } catch (IllegalStateException e) {
            Log.e(TAG, "prepare() failed : ", e);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "onCompletion");
        // Completion goes through the same teardown as a user stop, which resets the row's view
        // and clears the current path.
        stopPlaying();
    }

    /**
     * Clearing the path means that no row is drawn as playing when rows are rebound.
     */
    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;

        if (mProgressHandler != null) {
            mProgressHandler.removeMessages(0);
            mProgressHandler = null;
        }

        if (mAudioView != null) {
            mAudioView.onStopPlaying();
        }

        mCurrentMediaFilePath = null;
    }

    /**
     * The weak reference keeps queued messages from holding the fragment. The loop ends when
     * removeMessages(0) clears the queue or when the fragment has been collected.
     */
    private static class ProgressHandler extends Handler {
        WeakReference<ChatFragment> mCardRef;

        public ProgressHandler(ChatFragment f) {
            mCardRef = new WeakReference<ChatFragment>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatFragment c = mCardRef.get();
            if (c != null) {
                c.updateProgress();

                //Rate control
                sendEmptyMessageDelayed(0, PROGRESS_DELAY);
            }
        }
    }

    /**
     * The percentage uses long arithmetic to avoid int overflow on long clips. For example, 45,000
     * ms into a 90,000 ms clip gives 4,500,000 / 90,000 = 50. Exceptions such as a zero duration
     * or a released player are logged, and the loop keeps going.
     */
    private void updateProgress() {
        try {
            if (mPlayer != null && mAudioView != null) {
                if (mPlayer.isPlaying()) {
                    int progress = (int) (mPlayer.getCurrentPosition() * 100L / mPlayer.getDuration());

                    mAudioView.setProgress(progress);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: ", e);
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Clear the audio view from view holder if it matches
        AudioPlaybackView audio = (AudioPlaybackView) view.findViewById(R.id.comment_audio);

        // Only the view attached to playback is reset. Playback itself continues, but progress
        // reaches no view until a row for the same file is bound again and bindView reattaches it.
        if (audio != null && mAudioView != null) {
            if (mAudioView == audio) {
                mAudioView.onStopPlaying();
                mAudioView = null;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the card id and the pending photo
        outState.putString(CARD_ID, mCardId);
        // The pending photo id and URI survive recreation so that onActivityResult can still post
        // the photo.
        outState.putString("photoId", mPhotoId);
        outState.putParcelable("photoUri", mPhotoUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); // handle the result

        Log.v(TAG, "activity.onActivityResult: " + requestCode + " " + resultCode);
        // The intent is filled before the request code is checked. It gets the photo id, the photo
        // media type, this chat as parent and, when a URI exists, the local cache path of the
        // photo.
        final Intent postCommentIntent = new Intent(getActivity(), PostCommentService.class);

        postCommentIntent.putExtra("ExtraMediaFileName", mPhotoId);
        postCommentIntent.putExtra("ExtraMediaType", MediaType.PHOTO.toString());
        postCommentIntent.putExtra("ExtraParentID", mCardId);
        if (mPhotoUri != null) {
            postCommentIntent.putExtra("ExtraMediaUrl", "file://" + CacheImageUtils.getImagePath(getActivity(), mPhotoId, Constants.PhotoType.COMMENT));
        }

        // The application context outlives this fragment, so the camera upload can still start the
        // service after the fragment is detached.
        final Context appContext = getActivity().getApplicationContext();

        // Photo taken with the camera
        if (CreatePhotoDialogFragment.isRequestTakePhoto(requestCode)) {

            if (resultCode == Activity.RESULT_OK && mPhotoUri != null) {
                // The camera wrote the photo to the file behind mPhotoUri, which was recorded in
                // onShowPhotoDialog.
                File photoFile = new File(mPhotoUri.getPath());

                new ResizeAndUploadNewPhoto(getActivity(), mPhotoId, Constants.PhotoType.COMMENT, photoFile) {

                    @Override
                    protected void onPostExecute(Status status) {
                        // The comment is posted only after a successful upload, with the width and
                        // height reported by the upload as photo metadata.
                        if (appContext != null && status != null && status.getResult() == PhotoUploadResult.Success) {
                            postCommentIntent.putExtra("ExtraAdditionalMetadata", new PhotoMetadata(status.getWidth(), status
                                    .getHeight())
                                    .asJsonString());
                            appContext.startService(postCommentIntent);

                            // The next messages load scrolls to the newest comment.
                            onPostedComment();
                        }

                        super.onPostExecute(status);
                    }

                }.execute();
            }
        } else if (CreatePhotoDialogFragment.isRequestPickImage(requestCode)) {
            // Choose image from gallery
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                new ResizeAndUploadExistingPhoto(getActivity(), mPhotoId, Constants.PhotoType.COMMENT, data) {

                    @Override
                    protected void onPreviewConfirmed(Status status) {
                        // A gallery photo is posted once its preview is confirmed, on success or
                        // while the upload still awaits confirmation. The service is started only
                        // if the fragment is still attached.
                        if (status != null && (status.getResult() == PhotoUploadResult.Success || status.getResult() == PhotoUploadResult.WaitingForConfirmation)) {
                            postCommentIntent.putExtra("ExtraAdditionalMetadata", new PhotoMetadata(status.getWidth(), status.getHeight())
                                    .asJsonString());

                            if (ChatFragment.this.getActivity() != null) {
                                ChatFragment.this.getActivity().startService(postCommentIntent);
                            }

                            onPostedComment();
                        }

                    }
                }.setParentFragment(this).execute();
            } else {
                // A cancelled or empty gallery pick only logs. Request codes other than camera and
                // gallery are ignored.
                Log.w(TAG, "No photo returned on selection.");
            }
        }
    }

    @Override
    public void onPostedComment() {
        // If we posted a comment, bring the user down to the newest comment
        mScrollToCommentsBottom = true;
    }

    @Override
    public void onShowPhotoDialog(String id, Uri uri) {
        // The photo dialog supplies the id and URI that the camera or gallery result is matched
        // against.
        mPhotoId = id;
        mPhotoUri = uri;
    }

    /**
     * The receiver holds the fragment only weakly and acts only while it still exists.
     */
    private static class CardBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<ChatFragment> mRef;

        public CardBroadcastReceiver(ChatFragment c) {
            mRef = new WeakReference<ChatFragment>(c);
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            ChatFragment c = mRef.get();
            if (c != null) {
                String action = intent.getAction();
                if ("com.lanrodex.circus.UserCacheUpdated".equals(action)) {
                    // Make sure we should update the user cache and do so
                    if ("com.lanrodex.circus.UserCacheUpdated".equals(intent.getAction()) && c.getActivity() != null) {
                        // A user cache update restarts the messages load, so every row rebinds
                        // with current names and avatars.
                        c.getLoaderManager().restartLoader(LOADER_COMMENTS, null, c);
                    }

                } else if ("com.lanrodex.circus.CommentPosted".equals(action)) {
                    // Only a comment posted to this chat sets the scroll flag. Intents without a
                    // card id are ignored.
                    if (intent != null && intent.hasExtra("ExtraCardId") && intent.getStringExtra("ExtraCardId").equals(c.mCardId)) {
                        if ("com.lanrodex.circus.CommentPosted".equals(intent.getAction()) && c.getActivity() != null) {
                            // Indicate we'd want to scroll down if our comment was posted to ensure we see ours
                            c.mScrollToCommentsBottom = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Simple class represents the view of a single comment in a card.
     */
    class ChatMessageViewHolder {
        // Views holding the profile photo of either author
        ImageView leftProfilePhoto;
        ImageView rightProfilePhoto;

        /**
         * bindView shows one of the two triangles, painted with the bubble's color, and hides the
         * other.
         */
        TriangleView leftCommentArrow;

        TriangleView rightCommentArrow;

        // View holding the time of the comment
        TextView dateTime;

        // View holding the author of the comment
        TextView author;

        // View holding the text of the comment, if an audio or photo comment
        // should not be displayed
        TextView text;

        // View holding text that goes below the image for photos
        TextView textBottom;

        // The image view holding photo comments
        ImageView image;

        // The reference to the audio view if it's a voice comment
        AudioPlaybackView audioView;

        // Container for the chat bubble
        View contentHolder;

        // The fileName for voice comments
        String fileName;

        // The db id of the comment for caching images
        long dbId;

        // Id of the comment
        String id;
    }

    /**
     * This adapter wraps a list of comments. Each view in the list
     * may display a profile picture.
     * 
     */
    private class CommentsAdapter extends CursorAdapter {

        // Member variable representing no item selected within the ListView
        protected static final int NO_POSITION = -1;

        // Constant representing how zoomed in the static map image should be
        protected static final int SEND_LOCATION_ZOOM = 18;

        private LayoutInflater mInflater;

        // Provide image loading and caching ability
        private ImageLoader mImageLoader;

        // Drawable for highlighting love taps
        protected Drawable mEmoticonDrawable;

        // Display options for loaded images
        protected DisplayImageOptions mDisplayOptions;

        // Define the memory cache for reclaiming images within photos
        protected MemoryCacheAware<String, Bitmap> mMemoryCache;

        // Integers representing the maximum height of a photo in a chat
        protected int mMaxPhotoHeight;

        // Integers representing padding and margins for adjusting chat photo bounds
        protected int mPhotoCommentPadding;

        // Integers representing ideal dimensions for new photo attachments
        protected int mMaxPhotoWidth;

        // Integers representing the current user's comment background color
        protected int myCommentBackgroundColor;

        // Integers representing the others user's comment background color
        protected int otherCommentBackgroundColor;

        /**
         * All three values are in pixels. The width and height already have the padding on both
         * sides subtracted.
         */
        protected int mSendLocationMapPadding;

        protected int mSendLocationMapWidth;

        protected int mSendLocationMapHeight;

        // Click listener for send location styled chat comments
        protected View.OnClickListener mSendLocationClickListener;

        // Integer representing profile photo avatars
        protected int mAvatarDiameter;

        // Helper for handling chat emoticons
        EmoticonHelper mEmoticonHelper;

        public CommentsAdapter(Context context, Cursor c) {
            // Passing false turns off the adapter's automatic requery. Fresh data arrives only
            // through changeCursor from the loader.
            super(context, c, false);

            this.mInflater = LayoutInflater.from(context);

            // Initialize the image loader for use with getting the profile photo
            mImageLoader = ImageLoader.getInstance();

            // Loaded with the other resources here but not read in bindView, which leaves emoticon
            // drawing to EmoticonHelper.
            mEmoticonDrawable = context.getResources().getDrawable(R.drawable.love_tap);

            mDisplayOptions = CircusApplication.getDefaultDisplayOptionsBuilder()
                    .displayer(new FadeInBitmapDisplayer(context.getResources().getInteger(android.R.integer.config_shortAnimTime))).build();

            mMemoryCache = mImageLoader.getMemoryCache();

            mMaxPhotoHeight = context.getResources().getDimensionPixelSize(R.dimen.card_comment_max_height);

            // This is the horizontal space a bubble needs besides its content: the avatar, the
            // arrow and its padding, side padding on both sides and content padding on both sides.
            mPhotoCommentPadding = context.getResources().getDimensionPixelSize(R.dimen.comment_profile_heads_diameter) +
                    context.getResources().getDimensionPixelSize(R.dimen.comment_arrow_width) +
                    context.getResources().getDimensionPixelSize(R.dimen.chat_arrow_padding) +
                    context.getResources().getDimensionPixelSize(R.dimen.chat_side_padding) * 2 +
                    context.getResources().getDimensionPixelSize(R.dimen.chat_comment_content_padding) * 2;

            DisplayMetrics metrics = new DisplayMetrics();
            // The fragment's activity must be attached here, which holds because the adapter is
            // created in onCreateView.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // For example, on a 1080 px screen with 200 px of bubble padding, a photo may be at
            // most 880 px wide.
            mMaxPhotoWidth = metrics.widthPixels - mPhotoCommentPadding;

            myCommentBackgroundColor = context.getResources().getColor(R.color.chat_my_background);
            otherCommentBackgroundColor = context.getResources().getColor(R.color.chat_other_background);

            mSendLocationMapPadding = context.getResources().getDimensionPixelSize(R.dimen.send_location_chat_map_padding);

            // The map size is now the size minus the padding on each side of the map so we need to account for that
            mSendLocationMapWidth = context.getResources().getDimensionPixelSize(R.dimen.send_location_map_size) - mSendLocationMapPadding * 2;
            mSendLocationMapHeight = context.getResources().getDimensionPixelSize(R.dimen.send_location_chat_map_height) - mSendLocationMapPadding * 2;

            mSendLocationClickListener = new SendLocationClickListener("chat");

            mAvatarDiameter = context.getResources().getDimensionPixelSize(R.dimen.avatar_comment_diameter);

            // Determine the maximum width that an emoticon should be
            final int maxEmoticonWidth = mMaxPhotoWidth - context.getResources().getDimensionPixelSize(R.dimen.card_side_margin);
            // Emoticons are held to the photo limits, minus a card side margin in width.
            mEmoticonHelper = new EmoticonHelper(context, mImageLoader, maxEmoticonWidth, mMaxPhotoHeight);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType returns the MediaType ordinal, so every MediaType ordinal must stay
            // below this count for the list to reuse views correctly.
            return 6;
        }

        @Override
        public int getItemViewType(int position) {
            Cursor cursor = getCursor();
            // The shared cursor is moved here. CursorAdapter moves it back to the right row before
            // each bind.
            cursor.moveToPosition(position);
            MediaType tag = getCommentType(cursor);

            return tag.ordinal();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ChatMessageViewHolder vh = (ChatMessageViewHolder) view.getTag();

            // A missing column gives -1, which never matches a holder that was just created (dbId
            // 0). The photo therefore loads on the first bind.
            long dbId = CursorUtils.safeGetLong(cursor, "_id", -1);

            vh.id = CursorUtils.safeGetString(cursor, "id");

            // Display the date on the header
            long date = CursorUtils.safeGetLong(cursor, "updatedAt", 0);
            // The reference time is five seconds ahead of the clock, in one-second steps. A
            // message stamped 2 s ahead of the device clock still reads as 3 seconds ago.
            vh.dateTime.setText(context.getString(R.string.chat_time,
                    DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis() + DateUtils.SECOND_IN_MILLIS * 5, DateUtils.SECOND_IN_MILLIS)));

            // Figure out who the author is
            String authorId = CursorUtils.safeGetString(cursor, "author");

            // Determine whether or not to display the comment as my comment or not
            boolean displayChatAsMyComment = (mCurrentUser != null && authorId != null && authorId.equals(mCurrentUser.getId())) ? true : false;

            // The avatar on the shown side, which receives the author's profile photo.
            ImageView photoView;

            if (displayChatAsMyComment) {
                vh.contentHolder.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.chat_my_background));
                vh.rightCommentArrow.setPaintColor(myCommentBackgroundColor);
                vh.rightCommentArrow.invalidate();
                vh.rightCommentArrow.setVisibility(View.VISIBLE);
                vh.rightProfilePhoto.setVisibility(View.VISIBLE);
                vh.leftCommentArrow.setVisibility(View.GONE);
                vh.leftProfilePhoto.setVisibility(View.GONE);

                // Update the arrow alignment rule
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.contentHolder.getLayoutParams();
                // Rows are recycled between the two sides, so both rules are set every time. An
                // anchor of 0 clears the rule that belongs to the other side.
                params.addRule(RelativeLayout.LEFT_OF, R.id.right_comment_arrow);
                params.addRule(RelativeLayout.RIGHT_OF, 0);
                photoView = vh.rightProfilePhoto;

            } else {
                vh.contentHolder.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.chat_other_background));
                vh.leftCommentArrow.setPaintColor(otherCommentBackgroundColor);
                vh.leftCommentArrow.invalidate();
                vh.leftCommentArrow.setVisibility(View.VISIBLE);
                vh.leftProfilePhoto.setVisibility(View.VISIBLE);
                vh.rightCommentArrow.setVisibility(View.GONE);
                vh.rightProfilePhoto.setVisibility(View.GONE);

                // Update the arrow alignment rule
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.contentHolder.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, 0);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.left_comment_arrow);
                photoView = vh.leftProfilePhoto;
            }

            // Hide by default the text on the bottom and the author
            vh.textBottom.setVisibility(View.GONE);

            // Fill out the author if we can
            if (!TextUtils.isEmpty(authorId) && mAllUsers != null) {
                // An author missing from the user map gets empty text, and loadProfilePhoto is
                // still called with the null user.
                CabinUser user = mAllUsers.get(authorId);
                if (user != null) {
                    vh.author.setText(context.getString(R.string.chat_author, user.getNickname()));
                } else {
                    vh.author.setText(null);
                }

                UserHelper.loadProfilePhoto(getActivity(), user, photoView);
            }

            // The author view is now redundant and should be removed
            vh.author.setVisibility(View.GONE);

            // Grab the comment type and the media file name if we can
            MediaType type = getCommentType(cursor);
            String mediaFile = CursorUtils.safeGetString(cursor, "mediaDescriptor");
            // The tag is cleared first. Each media type below sets the tag it needs.
            vh.image.setTag(null);

            // Grab any additional metadata in case we would need it
            LocationBasedContent.AdditionalMetadata metadata = null;
            String additionalData = CursorUtils.safeGetString(cursor, "additionalMetadata");
            if (!TextUtils.isEmpty(additionalData)) {
                // Extra metadata is stored as a JSON string and parsed by ModelFactory. An empty
                // column leaves metadata null, and the type checks below then fall back.
                metadata = ModelFactory.INSTANCE.parseMetadata(additionalData);
            }

            // Fill out the details according to the media type
            switch (type) {

                case TEXT:
                    vh.text.setText(CursorUtils.safeGetString(cursor, "textContent"));
                    vh.text.setVisibility(View.VISIBLE);
                    break;

                case PHOTO:
                    // Reload this view if the contents has changed
                    PhotoMetadata photoData = null;
                    // The photo is reloaded only when this view last showed a different message.
                    // Rebinding the same message keeps the current bitmap and only restores the
                    // tag.
                    if (dbId != vh.dbId) {
                        // Reset the image view
                        resetImageView(vh.image);

                        // Update the image view to be the right size.
                        if (metadata instanceof PhotoMetadata) {
                            photoData = (PhotoMetadata) metadata;
                            // Without photo metadata the view keeps its reset wrap-content size.
                            resizeImageView(vh.image, photoData.getWidth(), photoData.getHeight());
                        }

                        loadImage(mediaFile, vh.image, null);
                    } else {
                        // Set the tag to this media descriptor
                        vh.image.setTag(mediaFile);
                    }
                    break;

                case VOICE:
                    // Show the concept of having an audio clip
                    vh.fileName = mediaFile;
                    vh.audioView.setVisibility(View.VISIBLE);
                    // Audio metadata supplies the clip length. Without it the length shows as 0
                    // until the clip is prepared.
                    if (metadata instanceof AudioCommentMetadata) {
                        AudioCommentMetadata audioData = (AudioCommentMetadata) metadata;

                        // Set the audio view's duration
                        vh.audioView.setDuration((int) audioData.getLength());
                    } else {
                        Log.i(TAG, "Duration of audio comment is unknown");
                        vh.audioView.setDuration(0);
                    }

                    // Start or stop playing the audio comment
                    if (mCurrentMediaFilePath != null && mCurrentMediaFilePath.equals(mediaFile)) {
                        // A row rebound while its clip is current shows the playing state and
                        // reattaches mAudioView, so progress polling reaches the visible row.
                        vh.audioView.onStartPlaying();
                        vh.audioView.setProgress(mProgress);
                        vh.audioView.setDuration(mDuration);
                        mAudioView = vh.audioView;
                    } else {
                        vh.audioView.onStopPlaying();
                    }

                    break;
                case EMOTICON:

                    resetImageView(vh.image);
                    vh.image.setVisibility(View.VISIBLE);

                    mEmoticonHelper.displayEmoticon(getResources(), additionalData, vh.image, vh.textBottom);
                    // resetImageView installs the full-screen click listener, so emoticons clear
                    // it again right after.
                    vh.image.setOnClickListener(null);
                    break;

                case SEND_LOCATION:

                    // Without location metadata, the row shows no location text or map.
                    if (!(metadata instanceof SendLocationMetadata)) {
                        Log.w(TAG, "Incorrect metadata for send location comment type.");
                        break;
                    }

                    SendLocationMetadata sendLocationMetadata = (SendLocationMetadata) metadata;

                    // The text is built with the current user's nickname, whoever sent the
                    // message.
                    String sendLocationString = ChatDisplayUtils.getSendLocationText(getActivity(), mCurrentUser.getNickname(), sendLocationMetadata);

                    vh.text.setText(sendLocationString);
                    vh.text.setVisibility(View.VISIBLE);

                    // Grab the lat and long of the location
                    double latitude = LocationBasedContent.NO_LOCATION;
                    double longitude = LocationBasedContent.NO_LOCATION;

                    // A missing column or malformed number keeps NO_LOCATION, and isValidLatLong
                    // then rejects the pair, so no map is loaded.
                    try {
                        latitude = Double.valueOf(CursorUtils.safeGetString(cursor, "latitude"));
                        longitude = Double.valueOf(CursorUtils.safeGetString(cursor, "longitude"));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Could not parse lat/long.");
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Could not parse lat/long.");
                    }

                    // Only update the map if we have a valid lat lng
                    if (LocationUtils.isValidLatLong(latitude, longitude)) {
                        // Make sure we use the smaller of the two maximum bounds when loading up the map
                        final int minMapWidth = Math.min(mMaxPhotoWidth - mSendLocationMapPadding * 2, mSendLocationMapWidth);

                        // Build up the static map we need for this send location comment.
                        String uri = LocationUtils.getStaticMapsUri(context, latitude, longitude, minMapWidth, mSendLocationMapHeight,
                                SEND_LOCATION_ZOOM);

                        // Set up the image view to display this
                        resetImageView(vh.image);
                        vh.image.setScaleType(ScaleType.CENTER_CROP);
                        // For example, with mMaxPhotoWidth 880, padding 10 and map width 600, the
                        // narrower bound is min(860, 600) = 600. The view is sized to 620 by the
                        // padded height, then its width is set to 600.
                        resizeImageView(vh.image, minMapWidth + mSendLocationMapPadding * 2, mSendLocationMapHeight + mSendLocationMapPadding * 2);
                        vh.image.getLayoutParams().width = minMapWidth;

                        // Load the resulting image and set the tag for the image view along with the onclick listener
                        loadImage(uri, vh.image, null);
                        // The white background shows through the padding and frames the map.
                        vh.image.setPadding(mSendLocationMapPadding, mSendLocationMapPadding, mSendLocationMapPadding, mSendLocationMapPadding);
                        vh.image.setBackgroundColor(getResources().getColor(android.R.color.white));
                        // The coordinates ride on the tag for SendLocationClickListener. They
                        // replace the URL tag that loadImage set.
                        vh.image.setTag(new SendLocationMapData(latitude, longitude));
                        vh.image.setOnClickListener(mSendLocationClickListener);
                    }

                    break;
            }

            // Update the fields of the view holder and leave
            vh.dbId = dbId;

            // Set the tags of the user avatars
            vh.leftProfilePhoto.setTag(authorId);
            // DropClickListener reads the author id back from these tags to find the user.
            vh.rightProfilePhoto.setTag(authorId);
        }

        /**
         * Resets the image view, reverting changes on photo card load
         */
        protected void resetImageView(ImageView view) {
            view.setImageDrawable(null);
            view.setPadding(0, 0, 0, 0);
            view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            view.setScaleType(ScaleType.CENTER_INSIDE);
            // Photo rows open full screen on click. Other types that reuse this view replace or
            // clear the listener afterwards.
            view.setOnClickListener(mImageClickListener);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        /**
         * Resizes an image view to the proper dimensions of the photo metadata
         */
        @SuppressLint("NewApi")
        protected void resizeImageView(ImageView view, int width, int height) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // A height of 0 or less leaves the size untouched. For example, with a max height of
            // 400, an 800×1000 photo gets height 400 and width 800 × 400 / 1000 = 320.
            if (height > 0) {
                params.height = Math.min(mMaxPhotoHeight, height);
                int maxWidth = width;
                // Set the width to be the shorter of the two dimensions based on
                // limits of width and height. If the ideal height is
                // below the height imposed by the ideal width, set the width to be
                // the ratio of the
                // ideal height and the max height on the ideal width.

                if (mMaxPhotoHeight < height) {
                    maxWidth = (int) ((float) (width) * mMaxPhotoHeight / height);
                } else {
                    maxWidth = width;
                }

                // If the width we defined is too big, we should set width based on resizing
                // width and adjusting the height again
                int maxViewWidth = (mCommentsList.getRight()) - mPhotoCommentPadding;
                // Before the list is laid out its right edge is 0, which makes maxViewWidth
                // negative, so this wrap-content branch is taken.
                if (maxViewWidth < maxWidth) {
                    // Scale the height down by the same ratio
                    float ratio = (float) (maxViewWidth) / width;
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // The height is scaled by the same ratio as the width. For example, with an
                    // 800×1000 photo and 500 px available, the ratio is 0.625, the height becomes
                    // 625 and is then held to mMaxPhotoHeight.
                    params.height = Math.min(mMaxPhotoHeight, (int) (height * ratio));
                } else {
                    params.width = maxWidth;
                    if (BuildUtils.isPostGingerbread()) {
                        // On platforms where BuildUtils reports post-Gingerbread, the bounds are
                        // set directly so the new size shows before the next layout pass.
                        view.setRight(view.getLeft() + params.width);
                    }
                }

                if (BuildUtils.isPostGingerbread()) {
                    view.setBottom(view.getTop() + params.height);
                }
            }
        }

        /**
         * Loads up an image view with data based on either memory cache or the image loader
         */
        protected void loadImage(String mediaFile, ImageView image, ImageLoadingListener listener) {

            // Load the image from cache if it is in memory cache
            ImageSize targetSize = ImageUtils.getImageSizeScaleTo(image);
            // The key is built the same way the image loader keys its memory cache. A bitmap
            // already cached at this target size is shown at once, without an asynchronous load.
            String key = MemoryCacheUtil.generateKey(mediaFile, targetSize);
            Bitmap bitmap = mMemoryCache.get(key);
            // Recycled bitmaps cannot be drawn, so they are treated as a cache miss.
            if (bitmap != null && !bitmap.isRecycled()) {
                image.setImageBitmap(bitmap);
            } else {
                // Load the image based on the listener
                if (listener != null) {
                    mImageLoader.displayImage(mediaFile, image, listener);
                } else {
                    // Without a listener, the shared options with the fade-in displayer apply.
                    mImageLoader.displayImage(mediaFile, image, mDisplayOptions);
                }
            }

            image.setVisibility(View.VISIBLE);
            // The tag records which source the view shows. bindView compares and replaces it per
            // media type.
            image.setTag(mediaFile);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // One holder is created per inflated row and stored as the view's tag for reuse.
            final ChatMessageViewHolder vh = new ChatMessageViewHolder();
            View renderedView = mInflater.inflate(R.layout.chat_comment_list_item, parent, false);

            vh.contentHolder = renderedView.findViewById(R.id.comment_content_holder);
            vh.image = (ImageView) renderedView.findViewById(R.id.comment_image);
            vh.text = (TextView) renderedView.findViewById(R.id.comment_text);
            vh.textBottom = (TextView) renderedView.findViewById(R.id.comment_text_bottom);
            vh.leftProfilePhoto = (ImageView) renderedView.findViewById(R.id.commentLeftProfilePhoto);
            // Both avatars share the fragment's drop click listener.
            vh.leftProfilePhoto.setOnClickListener(mDropClickListener);

            vh.rightProfilePhoto = (ImageView) renderedView.findViewById(R.id.commentRightProfilePhoto);
            vh.rightProfilePhoto.setOnClickListener(mDropClickListener);

            vh.leftCommentArrow = (TriangleView) renderedView.findViewById(R.id.left_comment_arrow);
            vh.rightCommentArrow = (TriangleView) renderedView.findViewById(R.id.right_comment_arrow);

            vh.dateTime = (TextView) renderedView.findViewById(R.id.comment_time);
            vh.author = (TextView) renderedView.findViewById(R.id.comment_author);

            int type = getCommentType(cursor).ordinal();
            // Only voice rows inflate the audio stub. Views are reused within one view type, so
            // only voice rows reach the voice branch of bindView and use audioView.
            switch (MediaType.values()[type]) {

                case VOICE:
                    // Inflate the viewstub for audio comments
                    ((ViewStub) renderedView.findViewById(R.id.comment_audio_ref)).inflate();

                    vh.audioView = (AudioPlaybackView) renderedView.findViewById(R.id.comment_audio);
                    vh.audioView.setOnAudioListener(new OnAudioListener() {

                        @Override
                        public void onStop(AudioPlaybackView view) {
                            // vh.fileName is read at click time, so the listener follows whichever
                            // message was last bound to this row.
                            onPlay(vh.fileName, false);
                        }

                        @Override
                        public void onStart(AudioPlaybackView view) {
                            onPlay(vh.fileName, true);
                            // The view is set after onPlay because prepareToPlay does not touch
                            // it. onPrepared then sends the duration to this view.
                            mAudioView = view;
                        }
                    });

                    break;
            }

            renderedView.setTag(vh);

            return renderedView;
        }

        protected MediaType getCommentType(Cursor cursor) {
            // A missing or unrecognized type column is treated as a text message.
            return MediaType.fromValue(CursorUtils.safeGetString(cursor, "type"), MediaType.TEXT);
        }

        /**
         * Searches in the cursor for the position of the comment with the id provided
         */
        protected int getPositionOfItem(String commentId) {
            // A null or empty cursor or comment id returns NO_POSITION without scanning.
            if (getCursor() == null || getCursor().getCount() == 0 || TextUtils.isEmpty(commentId))
                return CommentsAdapter.NO_POSITION;

            int result = CommentsAdapter.NO_POSITION;
            int i = 0;
            // The cursor is positioned on the first row, and the loop's moveToNext steps past it.
            // The first row compared is therefore the second, and it is counted as 0.
            getCursor().moveToFirst();
            while (getCursor().moveToNext()) {
                String idAtIndex = CursorUtils.safeGetString(getCursor(), "id");

                if (idAtIndex.equals(commentId)) {
                    result = i;
                    break;
                }

                i++;
            }

            return result;
        }
    }

    /**
     * Click listener that opens the drop controls for the profile photo of a comment author.
     */
    private class DropClickListener implements View.OnClickListener {

        /**
         * Opens the drop control on a tapped avatar. If the soft keyboard is showing, it is hidden
         * first and the control opens on the next draw.
         */
        @Override
        public void onClick(final View v) {
            // Normalize the y of the view
            final View masterViewCopy = mMasterView;

            int statusBarHeight = 0;
            // A missing status bar dimension leaves the height at 0.
            int resourceId = masterViewCopy.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = masterViewCopy.getResources().getDimensionPixelSize(resourceId);
            }

            final Runnable runDrops = new Runnable() {

                @Override
                public void run() {
                    // The tag is the author id that bindView set on both avatars.
                    final String id = (String) v.getTag();
                    // mAllUsers is filled by the group subscription; a missing map or a missing or
                    // empty user opens no controls.
                    final CabinUser user = mAllUsers != null ? mAllUsers.get(id) : null;

                    // No control opens while the user map is missing, for an author not in it, or
                    // for an EmptyUser.
                    if (user == null || user instanceof EmptyUser)
                        return;

                    // A new control is built on every tap and replaces the previous reference.
                    mControl = new DropControl(getActivity());

                    DropButton button = mControl.getDropButton();

                    button.setDropDrawable((StateListDrawable) getResources().getDrawable(R.drawable.drop_background_selector));
                    mControl.setDropListener(new DropButton.DropListener() {

                        @Override
                        public void onDropsOpenStarted() {

                        }

                        @Override
                        public void onDropsOpen() {

                        }

                        @Override
                        public void onDropClosed(DropButton.DropType type) {

                        }

                        @Override
                        public void onDropCloseStarted(DropButton.DropType type) {
                            switch (type) {
                                // The top drop opens the author's profile.
                                case Top:
                                    FlurryAgent.logEvent("Chat_DropsViewProfile");
                                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "chat", "button_pressed", "view_profile", null);

                                    gotoProfile(id);
                                    break;
                                // The bottom drop opens task creation with the author preassigned,
                                // the assignee bar hidden and the group fixed to this chat's
                                // group.
                                case Bottom:
                                    Intent intent = new Intent(getActivity(), CreateTaskActivity.class);
                                    final ArrayList<String> targetAssignee = new ArrayList<String>();
                                    targetAssignee.add(id);
                                    intent.putExtra("PreselectedAssignees", targetAssignee);
                                    intent.putExtra("ExtraHideAssigneesBar", true);
                                    intent.putExtra("ExtraAllowSetGroup", false);
                                    intent.putExtra("ExtraGroupId", mGroupId);
                                    startActivity(intent);
                                    FlurryAgent.logEvent("Chat_DropsNewReminder");
                                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "chat", "button_pressed", "create_reminder", null);
                                    break;
                            }
                        }

                    });

                    ImageView iv = (ImageView) v;

                    // The middle of the control shows the tapped avatar's current image.
                    button.setMiddleDrawable(iv.getDrawable());
                    button.setTopDrawable(getResources().getDrawable(R.drawable.tab_locations_press));

                    button.setBottomDrawable(getResources().getDrawable(R.drawable.welcome_create_todo));

                    // The control is shown anchored on the tapped avatar, and the opening is
                    // logged to both analytics services.
                    mControl.show(v);
                    FlurryAgent.logEvent("Chat_DropsOpen");
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "chat", "button_pressed", "view_profile", null);
                }

            };

            // If the view height + the status bar value is smaller than the height of the root view, the keyboard is likely visible
            if (masterViewCopy.getHeight() + statusBarHeight < masterViewCopy.getRootView().getHeight()) {
                // Hide the soft keyboard
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // For example, with a master view height of 1000, a status bar of 50 and a root
                // height of 1800, the keyboard counts as open and is hidden here.
                mgr.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);

                // Ensure that the keyboard is fully hidden before showing the bubbles
                masterViewCopy.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Only listen once
                        if (masterViewCopy.getViewTreeObserver().isAlive()) {
                            // The pre-draw listener runs once. By the next draw the keyboard has
                            // been hidden, so the control is positioned against the final layout.
                            masterViewCopy.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        runDrops.run();

                        return true;
                    }
                });
            } else {
                // If the keyboard is not propping up the chat fragment go ahead and run the bubble animations
                runDrops.run();
            }

        }
    }

    /**
     * Returns 0 when there are no arguments or when no database id was passed.
     */
    public long getCardDbId() {
        long result = 0;
        Bundle args = getArguments();

        if (args != null) {
            result = args.getLong(CARD_DB_ID);
        }

        return result;
    }

    public void animateReplyBarIn() {
        mReplyBar.animateIn();
    }

    /**
     * Cleanup when the fragment detaches to improve memory handling
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // With the adapter cleared, later calls to animateFragmentIn or animateFragmentOut do
        // nothing.
        mCommentsAdapter = null;
    }
}
