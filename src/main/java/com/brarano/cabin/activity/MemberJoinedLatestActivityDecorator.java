/*
 * Fills in a "member joined" card in the latest-activity feed, filling its author row, subtitle,
 * welcome text and reply button. The constructor indexes the group's non-invited users by id, and
 * doDecorate reads that index to pick the welcome text. When the joined member is the current user
 * (and the application context is a CircusApplication), the text depends on how many other members
 * remain; otherwise it greets the new member by nickname. Every configured reply button gets one
 * listener, which looks up the group's everyone chat, opens ChatActivity for it and logs an
 * analytics event to both Flurry and the Google Analytics tracker.
 */
package com.brarano.cabin.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.brarano.api.v1.model.impl.LatestJoinedMemberMetadata;
import com.brarano.api.v2.model.CabinGroupUser;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.R;
import com.brarano.cabin.chat.ChatActivity;
import com.brarano.cabin.chat.ChatModelUtils;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MemberJoinedLatestActivityDecorator extends AbstractLatestActivityDecorator<LatestJoinedMemberMetadata> {

    private static final String TAG = MemberJoinedLatestActivityDecorator.class.getSimpleName();

    private String mGroupId;

    /**
     * Keyed by user id; built in the constructor and shrunk by doDecorate, which removes the
     * current user in place.
     */
    protected Hashtable<String, CabinGroupUser> mAllGroupUsers;

    /**
     * Constructor of MemberJoinedLatestActivityDecorator.
     *
     * @param analyticsTracker Google Analytics tracker
     * @param groupId          The current group ID for starting everyone chat
     * @param allGroupUsers    List of all users of the group; invited users are skipped.
     */
    public MemberJoinedLatestActivityDecorator(Tracker analyticsTracker, String groupId,
                                               List<CabinGroupUser> allGroupUsers) {
        super(analyticsTracker);

        mGroupId = groupId;

        mAllGroupUsers = new Hashtable<>();
        // A later user with the same id replaces an earlier one, and ids must be non-null because
        // Hashtable rejects null keys.
        for (CabinGroupUser user : allGroupUsers) {

            if (!user.isInvited()) {
                mAllGroupUsers.put(user.getId(), user);
            }
        }
    }

    @Override
    protected void doDecorate(final FragmentActivity activity, final LatestJoinedMemberMetadata
            latestMemberData) {

        // Author and time come from the joined member's metadata, not from the current user.
        populateAuthorAndTime(activity,
                latestMemberData.getUserId(),
                latestMemberData.getEmail(),
                latestMemberData.getNickname(),
                latestMemberData.getProfilePhotoUri(),
                latestMemberData.getJoinedDate());

        TextView text = (TextView) activityView.findViewById(R.id.chat_text);
        View replyButton = activityView.findViewById(R.id.reply);
        TextView tv = (TextView) activityView.findViewById(R.id.sub_title);

        tv.setText(R.string.latest_activity_new_member_joined);

        // Define the goto conversation tap listener
        final View.OnClickListener startEveryoneChatListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener closes over the activity and metadata passed to this call, so each
                // decorate call builds its own listener.
                if (activity != null) {
                    // mGroupId is used only for this lookup; if no everyone chat is found, the tap
                    // does nothing.
                    ChatModelUtils.ChatDetails details = ChatModelUtils.getEveryoneChat(activity, mGroupId);
                    if (details != null) {
                        final Intent openEveryoneChat = new Intent(activity, ChatActivity.class);
                        // Handle group ID
                        openEveryoneChat.putExtra("ExtraGroupId", GroupsHelper.getGroupIdFrom(activity));
                        // Handle group chat details
                        openEveryoneChat.putExtra("ExtraCardDbId", details.getDbId());
                        // The database id and the chat id both describe the same everyone chat
                        // returned by the lookup.
                        openEveryoneChat.putExtra("ExtraCardId", details.getId());

                        // Show the animation and send the intent.
                        animateOutAuthorPhoto(new Runnable() {
                            @Override
                            public void run() {
                                // The chat only opens when the animation helper runs this
                                // Runnable; the analytics below are sent immediately on tap.
                                activity.startActivity(openEveryoneChat);
                            }
                        });

                        // Same test as the welcome branch: the current user gets the "start
                        // chatting" event, anyone else the "say hi" event.
                        if (mCurrentUserId.equals(latestMemberData.getUserId())) {
                            // Track that we started chatting
                            FlurryAgent.logEvent("LatestActivity_StartChatting");
                            AnalyticsHelper.sendEvent(mAnalyticsTracker,
                                    "latest_activity",
                                    "button_pressed",
                                    "new_member_start_chatting",
                                    null);
                        } else {
                            // Track that we said hi
                            FlurryAgent.logEvent("LatestActivity_SayHi");
                            AnalyticsHelper.sendEvent(mAnalyticsTracker,
                                    "latest_activity",
                                    "button_pressed",
                                    "chat_with_new_member",
                                    null);
                        }

                    }
                }
            }
        };

        // Determine if the joined member is the current user, and then show welcome message and start
        // chat button depending on the size of the group.
        if (mCurrentUserId.equals(latestMemberData.getUserId()) && activity.getApplicationContext() instanceof CircusApplication) {
            // Remove the current user before calculating the sizes of all group users
            mAllGroupUsers.remove(mCurrentUserId);

            // The removal above leaves only other members. For example, with three members
            // including the current user, two remain and the couple greeting is shown. If none
            // remain, no text or listener is set.
            if (mAllGroupUsers.size() == 1) {
                // With exactly one other member, that member's nickname fills the single welcome.
                CabinGroupUser admin = mAllGroupUsers.values().iterator().next();
                text.setText(activity.getString(R.string.latest_activity_welcome_single, admin.getNickname()));
                HashSet<String> targetUsers = new HashSet<>();
                targetUsers.add(admin.getId());
                replyButton.setOnClickListener(startEveryoneChatListener);

            } else if (mAllGroupUsers.size() > 1) {
                // Hashtable iteration order is unspecified, so which two nicknames appear, and in
                // which order, is not fixed when more than two members remain.
                Iterator<CabinGroupUser> userIterator = mAllGroupUsers.values().iterator();
                CabinGroupUser user1 = userIterator.next();
                CabinGroupUser user2 = userIterator.next();
                text.setText(activity.getString(R.string.latest_activity_welcome_couple, user1.getNickname(), user2.getNickname()));
                replyButton.setOnClickListener(startEveryoneChatListener);
            }
        } else {
            // Another user joined the group.
            text.setText(activity.getString(R.string.latest_activity_welcome_new_member, latestMemberData.getNickname()));

            // Reached both when another user joined and when the current user joined outside a
            // CircusApplication context.
            HashSet<String> targetUsers = new HashSet<>();
            targetUsers.add(latestMemberData.getUserId());
            replyButton.setOnClickListener(startEveryoneChatListener);
        }
    }

    @Override
    protected int getLayoutId() {
        // Inflated layout must contain chat_text, reply and sub_title, which doDecorate looks up.
        return R.layout.latest_activity_member_joined;
    }

    @Override
    protected int getActivityAction() {
        // String resource id for this card's action label.
        return R.string.latest_activity_action_member_joined;
    }

}
