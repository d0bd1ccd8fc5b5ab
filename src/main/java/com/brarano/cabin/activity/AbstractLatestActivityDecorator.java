/*
 * Base for views in the latest activity list. decorate inflates the subclass layout, records the
 * current user id and hands off to doDecorate, which fills type-specific content. Subclasses call
 * populateAuthorAndTime to set the author photo and the bottom label, which combines nickname,
 * action text and relative time. For authors other than the current user, tapping the photo opens
 * a DropControl whose top drop opens or creates a chat with that author and whose bottom drop
 * starts task creation assigned to them, each logged to Flurry and Google Analytics.
 * animateOutAuthorPhoto shrinks the photo and resetAnimations restores it.
 */
package com.brarano.cabin.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.R;
import com.brarano.cabin.chat.OpenOrCreateChatTask;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.profile.ProfileImageLoadingListener;
import com.brarano.cabin.tasks.CreateTaskActivity;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.views.DropButton;
import com.brarano.cabin.views.DropControl;
import com.brarano.utils.BuildUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * The type parameter E is the object a subclass renders; one instance keeps the view and author
 * photo from its latest decorate call in fields.
 */
public abstract class AbstractLatestActivityDecorator<E> implements LatestActivityDecorator<E> {

    private static final String TAG = AbstractLatestActivityDecorator.class.getSimpleName();

    /**
     * Set by decorate before doDecorate runs; used to suppress the author drop menu for the
     * current user's own items.
     */
    protected String mCurrentUserId;
    protected TextView mLatestActivityDate;
    protected ImageView mAuthorPhoto;
    /**
     * The view inflated by the latest decorate call; populateAuthorAndTime looks its children up
     * here, so it is only usable after decorate has inflated it.
     */
    protected View activityView;

    protected ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * Milliseconds, as passed to ViewPropertyAnimator.setDuration.
     */
    protected static final int AUTHOR_PHOTO_DISAPPEAR_DURATION = 200;

    private DropControl mDropControl;

    protected Tracker mAnalyticsTracker;

    /**
     * Called from decorate once activityView and mCurrentUserId are set; subclasses fill the view
     * here.
     */
    protected abstract void doDecorate(FragmentActivity context, E object);

    protected abstract int getLayoutId();

    /**
     * String resource id of the action text inserted into the bottom label, after the author and
     * before the time.
     */
    protected abstract int getActivityAction();

    /**
     * Subclasses override this to use a different format string; the string is formatted with
     * author, action text and time, in that order.
     */
    protected int getFromStringId() {
        return R.string.latest_activity_chat_from;
    }

    protected View getView(Context context) {
        // Inflated without a parent, so the layout root's own layout parameters are not applied
        // until the caller adds the view to a container.
        return LayoutInflater.from(context).inflate(getLayoutId(), null);
    }

    public static String getLatestActivityDateString(Context context,
            int stringId, String from, String controlMessageSuffix,
            String yourTimeStamp) {

        // Passes the three arguments to the format string positionally; for example, a format like
        // "%1$s %2$s %3$s" with "Ann", "posted" and "5 min. ago" gives "Ann posted 5 min. ago".
        return context.getString(stringId, from, controlMessageSuffix,
                yourTimeStamp);
    }

    public AbstractLatestActivityDecorator(Tracker analyticsTracker) {
        mAnalyticsTracker = analyticsTracker;
    }

    /**
     * Main method to decorate the view to fill it with latest activity data.
     */
    @Override
    public View decorate(FragmentActivity context, E object) {
        // Without an activity nothing is inflated and null is returned to the caller.
        if (context == null) {
            return null;
        }

        // The user id must be read and the view inflated before doDecorate, because subclass code
        // and populateAuthorAndTime depend on both.
        mCurrentUserId = CurrentUserHelper.getCurrentUserId(context);
        activityView = getView(context);
        doDecorate(context, object);

        return activityView;
    }

    public TextView getLatestActivityDate() {
        return mLatestActivityDate;
    }

    /**
     * Extracts the author information from the user id and builds
     * the text label at the bottom of the latest activity view.
     *
     * @param context Activity base context.
     * @param authorId Author system id.
     * @param dateValue Activity timestamp value.
     *
     * @return The author user record if user could be hydrated or null instead.
     */
    protected CircusUser populateAuthorAndTime(Activity context, String authorId, long dateValue) {

        CircusService circusService = CircusService.INSTANCE;
        // Looks the author up through the shared CircusService instance; when no user is found,
        // only a warning is logged and the view keeps its layout defaults.
        CircusUser author = circusService.getUserFromId(context, authorId);

        if (author == null) {

            Log.w(TAG, "Could not hydrate author record!");

        } else {
            populateAuthorAndTime(context, authorId, author.getEmail(),
                    author.getNickname(),
                    author.getProfilePhotoUri(), dateValue);
        }

        return author;
    }

    /**
     * Returns true only when author id, email and nickname are all non-empty; otherwise the label,
     * photo and click handler are left untouched, though mAuthorPhoto is still looked up.
     */
    protected boolean populateAuthorAndTime(Activity context, final String authorId,
            final String authorEmail, String authorNickName,
            Uri authorProfilePhoto, long dateValue) {

        boolean result = false;
        mAuthorPhoto = (ImageView) activityView.findViewById(R.id.author_photo);

        if (!TextUtils.isEmpty(authorId) && !TextUtils.isEmpty(authorEmail) && !TextUtils.isEmpty(authorNickName)) {

            mLatestActivityDate = (TextView) activityView
                    .findViewById(R.id.latest_activity_author_and_time);
            mLatestActivityDate.setText(getLatestActivityBottomString(context,
                    getFromStringId(),
                    authorNickName, context.getString(getActivityAction()),
                    prettifyDate(context, new Date(dateValue))));
            // Stores the nickname, timestamp and format string id with the label as its tag, so
            // the label can be rebuilt from them later.
            mLatestActivityDate.setTag(new LatestActivityFragment.LatestActivityDateHolder(
                    authorNickName, dateValue, getFromStringId()));

            // A null photo URI is passed to the image loader as a null string; the listener
            // receives the author's email.
            mImageLoader.displayImage(authorProfilePhoto != null ? authorProfilePhoto.toString() : null,
                    mAuthorPhoto,
                    new ProfileImageLoadingListener(context, authorEmail, false));

            // Drops are only offered for other users' items; the current user's own photo gets no
            // click listener.
            if(!authorId.equals(mCurrentUserId)){
                mAuthorPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(authorEmail)) {
                            // show the actions available for this author
                            mDropControl = new DropControl(context);
                            DropButton dropButton = mDropControl.getDropButton();
                            dropButton.setDropDrawable((StateListDrawable) context.getResources()
                                    .getDrawable(R.drawable.latest_activity_drop_background_selector));
                            dropButton.setMiddleDrawable(mAuthorPhoto.getDrawable());
                            dropButton.setTopDrawable(context.getResources().getDrawable(R.drawable.profile_msg_icon));
                            dropButton.setBottomDrawable(context.getResources().getDrawable(R.drawable.profile_reminder_icon));
                            dropButton.setDropPadding(context.getResources().getDimensionPixelSize(R.dimen.latest_activity_drop_padding));
                            mDropControl.setDropListener(new DropButton.DropListener() {
                                @Override
                                public void onDropsOpenStarted() {
                                }

                                @Override
                                public void onDropsOpen() {
                                }

                                @Override
                                public void onDropCloseStarted(DropButton.DropType dropType) {
                                    // The active group is read when the drop closes, so both the
                                    // chat and the task go to the group active at that moment.
                                    String activeGroupId = GroupsHelper.getGroupIdFrom(context);
                                    switch (dropType) {
                                        // Top drop opens a chat with only this author, reusing an
                                        // existing chat when the task finds one.
                                        case Top:	// New chat
                                            HashSet<String> chatUsers = new HashSet<>();
                                            chatUsers.add(authorId);

                                            // either finds and opens an existing group or creates one
                                            new OpenOrCreateChatTask(context, activeGroupId, chatUsers).execute(new String[] {});

                                            FlurryAgent.logEvent("LatestActivity_DropsNewChat");
                                            AnalyticsHelper.sendEvent(mAnalyticsTracker,
                                                    "latest_activity",
                                                    "button_pressed",
                                                    "create_chat",
                                                    null);
                                            break;
                                        // Bottom drop opens task creation with this author
                                        // preselected, the assignee bar hidden and group selection
                                        // locked to the active group.
                                        case Bottom:	// New task
                                            Intent assignTodo = new Intent(context, CreateTaskActivity.class);

                                            ArrayList<String> targetAssignee = new ArrayList<>();
                                            targetAssignee.add(authorId);

                                            assignTodo.putExtra("PreselectedAssignees", targetAssignee);
                                            assignTodo.putExtra("ExtraHideAssigneesBar",
                                                    true);
                                            assignTodo.putExtra("ExtraAllowSetGroup",
                                                    false);
                                            assignTodo.putExtra("ExtraGroupId", activeGroupId);
                                            context.startActivity(assignTodo);

                                            FlurryAgent.logEvent("LatestActivity_DropsNewReminder");
                                            AnalyticsHelper.sendEvent(mAnalyticsTracker,
                                                    "latest_activity",
                                                    "button_pressed",
                                                    "assign_task",
                                                    null);
                                            break;
                                    }
                                }

                                @Override
                                public void onDropClosed(DropButton.DropType dropType) {
                                    // NOP
                                }
                            });

                            mDropControl.setBackPressListener(new DropControl.BackPressListener() {
                                @Override
                                public boolean backPressed() {
                                    // Returning true consumes the back key, after the activity's
                                    // own back handling has run.
                                    context.onBackPressed(); // exit activity
                                    return true;            // override system back key behavior
                                }
                            });

                            // Shown anchored to the author photo, whose current image is also the
                            // drop button's middle drawable.
                            mDropControl.show(mAuthorPhoto);

                            FlurryAgent.logEvent("LatestActivity_DropsOpen");
                            AnalyticsHelper.sendEvent(mAnalyticsTracker,
                                    "latest_activity",
                                    "button_pressed",
                                    "show_drops",
                                    null);
                        }
                    }
                });
            }

            result = true;

        }
        return result;
    }

    protected String getLatestActivityBottomString(Context context, int stringId,
            String from, String controlMessageSuffix, String yourTimeStamp) {
        return getLatestActivityDateString(context, stringId, from,
                controlMessageSuffix, yourTimeStamp);
    }

    @SuppressLint("NewApi")
    protected void animateOutAuthorPhoto(final Runnable endAction) {
        // The scale animation runs only on Honeycomb MR1 or later; on earlier versions it does
        // nothing and endAction does not run.
        if (mAuthorPhoto != null && BuildUtils.isHoneycombMR1OrGreater()) {
            mAuthorPhoto.animate().scaleX(0).scaleY(0)
                    .setDuration(AUTHOR_PHOTO_DISAPPEAR_DURATION)
                    .setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // endAction may be null; it runs once the photo has shrunk to zero
                            // scale.
                            if (endAction != null) {
                                endAction.run();
                            }
                        }
                    });
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // NOP
    }

    @SuppressLint("SimpleDateFormat")
    public static String prettifyDate(Context context, Date aDate) {
        // Relative to the current time with one-minute minimum resolution and abbreviated units,
        // so spans under a minute are not shown in seconds.
        String dateString = (String) DateUtils.getRelativeTimeSpanString(
                aDate.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);

        return dateString;
    }

    @SuppressLint("NewApi")
    @Override
    public void resetAnimations() {

        // Restores the scale that animateOutAuthorPhoto shrinks to zero, so a reused view shows
        // its photo again; guarded because setScaleX needs Honeycomb.
        if (mAuthorPhoto != null && BuildUtils.isHoneycombOrGreater()) {
            mAuthorPhoto.setScaleX(1);
            mAuthorPhoto.setScaleY(1);
        }
    }
}
