/*
 * Drives the reply bar shown for one chat in the latest-activity list. The bar has two copies: a
 * placeholder row in the parent layout that shows the open/close reply button and a view button,
 * and a popup window holding an inflated reply panel with the comment buttons. expandReplyPanel
 * slides the placeholder's button holder in and spins the icons, and the popup is then shown by
 * the runnable the reply button passes in. collapseReplyPanel dismisses the popup, reverses the
 * animations and hands its runnable to the collapse listener; each comment button opens its dialog
 * or picker there. mReplyPanelExpanded makes repeated expand or collapse calls do nothing. Every
 * click handler reads mChatId when clicked, so updateCardId retargets them all.
 */
package com.brarano.cabin.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.comments.AddAudioCommentDialogFragment;
import com.brarano.cabin.comments.AddTextCommentDialogFragment;
import com.brarano.cabin.emoticons.AddEmoticonDialogFragment;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.photos.PhotoResultActivity;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.ChainableAnimationListenerAdapter;
import com.brarano.cabin.views.NonDismissablePopupWindow;
import com.brarano.utils.BuildUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;

public class LatestActivityChatReplyBar {

    public static final String TAG = LatestActivityChatReplyBar.class.getSimpleName();

    /**
     * Each base duration is multiplied by the debug multiplier; the collapse animations use 150 ms
     * as the base and the expand animations use 200 ms.
     */
    protected static final int REPLY_PANEL_COLLAPSE_ANIMATION_DURATION = 150 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;

    protected static final int REPLY_PANEL_EXPAND_ANIMATION_DURATION = 200 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;

    protected static final int REPLY_BUTTON_ANIMATION_DURATION = 200 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;

    /**
     * Overshoot tension for the slide-in; 0.8 gives a slight bounce past the final position.
     */
    protected static final float REPLY_PANEL_OVERSHOOT_TENSION = 0.8f;

    protected static final float REPLY_BUTTON_OVERSHOOT_TENSION = 1.0f;

    /**
     * Popup that hosts mReplyPanel; it is full display width and one reply-button diameter tall.
     */
    private NonDismissablePopupWindow mReplyPanelHolder;

    /**
     * Reply panel row inside the parent layout; its reply button, view button and button holder
     * are the ones that animate.
     */
    private View mReplyPanelDummy;

    /**
     * Chat id used by the view intent and every comment dialog; it is read at click time, not
     * captured at construction.
     */
    private String mChatId;

    private Tracker mAnalyticsTracker;

    /**
     * Open and close icons inside the placeholder reply button; rotation and alpha animators
     * cross-fade them on expand and collapse.
     */
    private ImageView mOpenButtonImage;

    private ImageView mCloseButtonImage;

    /**
     * Set true as soon as expansion starts and false as soon as collapse starts, not when the
     * animations finish.
     */
    protected boolean mReplyPanelExpanded;

    protected Animation mReplyPanelExpansionAnimation;

    protected ChainableAnimationListenerAdapter mReplyPanelExpansionAnimationListener;

    protected Animation mReplyPanelCollapseAnimation;

    protected ChainableAnimationListenerAdapter mReplyPanelCollapseAnimationListener;

    /**
     * Created only on Ice Cream Sandwich or later; otherwise both sets stay null and are never
     * started.
     */
    private AnimatorSet mExpandAnimatorSet;

    private AnimatorSet mCollapseAnimatorSet;

    /**
     * Button holder in the placeholder row; it becomes VISIBLE when the slide-in starts and GONE
     * when the slide-out ends.
     */
    protected View mReplyButtonsHolder;

    /**
     * The placeholder's view button and the popup's view button share one listener, so both open
     * the same chat.
     */
    protected View mViewPanelButton;

    protected View mViewPanelButtonWhenExpanded;

    /**
     * Reply button inside the popup; it always shows the close icon and collapses the bar when
     * tapped.
     */
    protected View mReplyPanelButton;

    private View mReplyPanel;

    private ImageView mAddTextCommentButton;

    private ImageView mAddPictureCommentButton;

    private ImageView mAddEmoticonCommentButton;

    private ImageView mAddAudioCommentButton;

    /**
     * Wires every listener and builds the animations once; the popup is not shown until the
     * placeholder reply button is tapped. The activity is captured by the listeners for launching
     * intents, dialogs and analytics.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public LatestActivityChatReplyBar(final FragmentActivity activity, View parent, Tracker analyticsTracker,
                                      String chatId) {
        mAnalyticsTracker = analyticsTracker;
        mChatId = chatId;
        mReplyPanel = LayoutInflater.from(activity).inflate(R.layout.reply_panel, null);
        // The holder is forced visible in the popup copy because the popup is shown only while the
        // bar is expanded.
        mReplyPanel.findViewById(R.id.reply_panel_holder).setVisibility(View.VISIBLE);

        mViewPanelButtonWhenExpanded = mReplyPanel.findViewById(R.id.view_button);
        View.OnClickListener viewButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chat with its group id and current card id, flags that the card id
                // will not change, and sets ChatList as the transition source.
                Intent goToChat = new Intent(activity, ChatActivity.class);
                goToChat.putExtra("ExtraGroupId",
                        GroupsHelper.getGroupIdFrom(activity));
                goToChat.putExtra("ExtraCardId", mChatId);
                goToChat.putExtra("ExtraCardIdWillNotBeChanged", true);
                goToChat.putExtra("ExtraTransitionSource", ChatActivity.TransitionSource.ChatList.toString());
                activity.startActivity(goToChat);
                FlurryAgent.logEvent("LatestActivity_ViewChat");
                AnalyticsHelper.sendEvent(activity,
                        "latest_activity"
                        , "button_pressed"
                        , "View", 0L);
            }
        };

        mViewPanelButtonWhenExpanded.setOnClickListener(viewButtonOnClickListener);

        // set the reply panel as the content of the popup window
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Example: on a 1080-pixel-wide display with a 48-pixel button diameter, the popup is 1080
        // by 48 pixels.
        final int replyPanelHeight = activity.getResources()
                .getDimensionPixelSize(R.dimen.latest_activity_reply_button_diameter);
        mReplyPanelHolder = new NonDismissablePopupWindow(
                mReplyPanel, outMetrics.widthPixels, replyPanelHeight);
        // Style 0 turns off the window's own enter and exit animation, so only the view animations
        // below are seen.
        mReplyPanelHolder.setAnimationStyle(0);
        // While expanded, a down event outside the panel bounds (for example x = -5) or an
        // ACTION_OUTSIDE event collapses the bar. While collapsed, outside touches are only
        // logged.
        mReplyPanelHolder.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mReplyPanelExpanded) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (event.getAction() == MotionEvent.ACTION_DOWN &&
                            (x < 0 || x >= mReplyPanel.getWidth() || y < 0 || y >= mReplyPanel.getHeight())) {
                        Log.d(TAG, "Collapse reply bar : measured outside");
                        collapseReplyPanel(null);
                    } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        Log.d(TAG, "Collapse reply bar : ACTION_OUTSIDE");
                        collapseReplyPanel(null);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    Log.d(TAG, "Touch detected outside of PopupWindow but reply panel not expanded.");
                }
                // Returning false lets the popup go on handling the touch normally.
                return false;
            }
        });

        mReplyPanelDummy = parent.findViewById(R.id.reply_panel);
        final View replyButtonDummy = mReplyPanelDummy.findViewById(R.id.reply_button);
        mOpenButtonImage = (ImageView) replyButtonDummy.findViewById(R.id.open_reply_button);
        mCloseButtonImage = (ImageView) replyButtonDummy.findViewById(R.id.close_reply_button);
        // The popup is shown from the expand runnable only if it is not already showing. The
        // negative y offset lifts it by one panel height from its drop-down spot below the anchor.
        replyButtonDummy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandReplyPanel(new Runnable() {
                    @Override
                    public void run() {
                        // Show the reply panel popup
                        if (!mReplyPanelHolder.isShowing()) {
                            mReplyPanelHolder.showAsDropDown(replyButtonDummy, 0,
                                    replyPanelHeight * -1);
                            FlurryAgent.logEvent("LatestActivity_ExpandReplyBar");
                            AnalyticsHelper.sendEvent(activity, "latest_activity"
                                    , "button_pressed"
                                    , "ExpandReplyBar", 0L);
                        }
                    }
                });
            }
        });

        mViewPanelButton = mReplyPanelDummy.findViewById(R.id.view_button);
        mViewPanelButton.setOnClickListener(viewButtonOnClickListener);

        // The popup copy's holder is transparent so the placeholder row beneath it stays visible.
        mReplyPanel.findViewById(R.id.reply_panel_holder).setBackgroundResource(android.R.color.transparent);
        mReplyPanelButton = mReplyPanel.findViewById(R.id.reply_button);
        mReplyPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed here directly; collapseReplyPanel dismisses only a
                // showing popup, so it does not dismiss twice.
                mReplyPanelHolder.dismiss();
                collapseReplyPanel(null);
            }
        });
        // The popup's reply button always shows the close icon, matching the state the popup is
        // seen in.
        mReplyPanelButton.findViewById(R.id.open_reply_button).setVisibility(View.INVISIBLE);
        mReplyPanelButton.findViewById(R.id.close_reply_button).setVisibility(View.VISIBLE);

        // The slide animations target the placeholder's holder, not the holder inside the popup.
        mReplyButtonsHolder = mReplyPanelDummy.findViewById(R.id.reply_panel_holder);
        mReplyPanelExpanded = false;

        mReplyPanelExpansionAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.slide_in_from_left);
        mReplyPanelExpansionAnimation.setDuration(REPLY_PANEL_EXPAND_ANIMATION_DURATION);
        mReplyPanelExpansionAnimation.setInterpolator(
                new OvershootInterpolator(REPLY_PANEL_OVERSHOOT_TENSION));
        // The holder is made visible at the start so the slide-in can be seen from its first
        // frame.
        mReplyPanelExpansionAnimationListener = new ChainableAnimationListenerAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mReplyButtonsHolder.setVisibility(View.VISIBLE);
            }
        };
        mReplyPanelExpansionAnimation.setAnimationListener(mReplyPanelExpansionAnimationListener);

        mReplyPanelCollapseAnimation = AnimationUtils.loadAnimation(
                activity, R.anim.slide_out_to_left);
        mReplyPanelCollapseAnimation.setDuration(REPLY_PANEL_COLLAPSE_ANIMATION_DURATION);
        mReplyPanelCollapseAnimation.setInterpolator(new DecelerateInterpolator());
        // The holder is hidden only after the slide-out ends, so the slide-out plays before the
        // buttons disappear.
        mReplyPanelCollapseAnimationListener = new ChainableAnimationListenerAdapter() {
            @Override
            public void onCurrentAnimationEnd(Animation animation) {
                mReplyButtonsHolder.setVisibility(View.GONE);
            }
        };
        mReplyPanelCollapseAnimation.setAnimationListener(mReplyPanelCollapseAnimationListener);

        // Property animators need Ice Cream Sandwich or later; on older versions the icons are not
        // animated.
        if (BuildUtils.isIceCreamSandwhichOrGreater()) {
            mExpandAnimatorSet = new AnimatorSet();
            // On expand, the open icon turns 0 to 90 degrees while fading out, and the close icon
            // turns -90 to 0 while fading in, both at once. The collapse set below plays the exact
            // reverse.
            ObjectAnimator openReplyIconSpin = ObjectAnimator.ofPropertyValuesHolder(mOpenButtonImage,
                    PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 90f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f));
            ObjectAnimator closeReplyIconSpin = ObjectAnimator.ofPropertyValuesHolder(mCloseButtonImage,
                    PropertyValuesHolder.ofFloat(View.ROTATION, -90f, 0f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
            mExpandAnimatorSet.play(openReplyIconSpin).with(closeReplyIconSpin);
            mExpandAnimatorSet.setDuration(REPLY_PANEL_EXPAND_ANIMATION_DURATION);

            mCollapseAnimatorSet = new AnimatorSet();
            openReplyIconSpin = ObjectAnimator.ofPropertyValuesHolder(mOpenButtonImage,
                    PropertyValuesHolder.ofFloat(View.ROTATION, 90f, 0f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
            closeReplyIconSpin = ObjectAnimator.ofPropertyValuesHolder(mCloseButtonImage,
                    PropertyValuesHolder.ofFloat(View.ROTATION, 0f, -90f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f));
            mCollapseAnimatorSet.play(openReplyIconSpin).with(closeReplyIconSpin);
            mCollapseAnimatorSet.setDuration(REPLY_PANEL_COLLAPSE_ANIMATION_DURATION);
        }

        // reply panel: text button
        mAddTextCommentButton = (ImageView)mReplyPanel.findViewById(R.id.reply_text);
        mAddTextCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens in the collapse runnable, after the panel is put away, while
                // the analytics events below are logged at once on click.
                collapseReplyPanel(new Runnable() {
                    @Override
                    public void run() {
                        AddTextCommentDialogFragment credFrag = AddTextCommentDialogFragment
                                .newInstance(mChatId);
                        credFrag.show(activity.getSupportFragmentManager(), "dialog");
                    }
                });
                FlurryAgent.logEvent("LatestActivity_AddTextComment");
                AnalyticsHelper.sendEvent(mAnalyticsTracker,
                        "latest_activity"
                        , "button_pressed"
                        , "text_button", null);
            }
        });

        // reply panel: photo button
        mAddPictureCommentButton = (ImageView)mReplyPanel.findViewById(R.id.reply_photo);
        mAddPictureCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseReplyPanel(new Runnable() {
                    @Override
                    public void run() {
                        // Launch the photo picker to add a photo comment
                        Intent intent = new Intent(activity, PhotoResultActivity.class);
                        intent.putExtra("ExtraCardId", mChatId);
                        intent.putExtra("ExtraTitle", R.string.choose_photo_comment);
                        // The picker's result goes back to the hosting activity's onActivityResult
                        // under request code 1998.
                        activity.startActivityForResult(intent, 1998);

                        // The photo flow sends a second event, from inside the collapse runnable,
                        // when the picker is launched.
                        AnalyticsHelper.sendEvent(mAnalyticsTracker,
                                "latest_activity"
                                , "button_pressed"
                                , "add_photo_dialog", null);

                    }
                });
                FlurryAgent.logEvent("LatestActivity_AddPhotoComment");
                AnalyticsHelper.sendEvent(mAnalyticsTracker,
                        "latest_activity"
                        , "button_pressed"
                        , "photo_button", null);
            }
        });

        // reply panel: emoticon button
        mAddEmoticonCommentButton = (ImageView)mReplyPanel.findViewById(R.id.reply_emoticon);
        mAddEmoticonCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseReplyPanel(new Runnable() {
                    @Override
                    public void run() {
                        AddEmoticonDialogFragment credFrag
                                = AddEmoticonDialogFragment.newInstance(mChatId);
                        credFrag.show(activity.getSupportFragmentManager(), "dialog");
                    }
                });
                FlurryAgent.logEvent("LatestActivity_AddStickerComment");
                AnalyticsHelper.sendEvent(mAnalyticsTracker,
                        "latest_activity"
                        , "button_pressed"
                        , "show_emoticons", null);
            }
        });

        // reply panel: audio button
        mAddAudioCommentButton = (ImageView)mReplyPanel.findViewById(R.id.reply_audio);
        mAddAudioCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseReplyPanel(new Runnable() {
                    @Override
                    public void run() {
                        AddAudioCommentDialogFragment credFrag
                                = AddAudioCommentDialogFragment.newInstance(mChatId);
                        credFrag.show(activity.getSupportFragmentManager(), "dialog");
                    }
                });
                FlurryAgent.logEvent("LatestActivity_AddAudioComment");
                AnalyticsHelper.sendEvent(mAnalyticsTracker,
                        "latest_activity"
                        , "button_pressed"
                        , "voice_button", null);
            }
        });
    }

    /**
     * Does nothing unless the bar is expanded, so repeated taps and outside touches collapse only
     * once.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void collapseReplyPanel(Runnable endAction) {
        if (mReplyPanelExpanded) {
            // Dismiss pop up window
            if (mReplyPanelHolder != null && mReplyPanelHolder.isShowing()) {
                mReplyPanelHolder.dismiss();
            }

            if (BuildUtils.isIceCreamSandwhichOrGreater()) {
                mCollapseAnimatorSet.start();
            }
            // Cancel and reset restart the slide-out from its first frame even if it is still
            // running.
            mReplyPanelCollapseAnimation.cancel();
            mReplyPanelCollapseAnimation.reset();
            // The runnable is handed to the listener before the animation starts, so the listener
            // already holds it when the animation ends; null passes no action.
            mReplyPanelCollapseAnimationListener.setChainedAction(endAction);
            mReplyButtonsHolder.startAnimation(mReplyPanelCollapseAnimation);
            mReplyPanelExpanded = false;
        }
    }

    /**
     * Mirrors collapseReplyPanel and does nothing when the bar is already expanded.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void expandReplyPanel(Runnable endAction) {
        if (!mReplyPanelExpanded) {
            if (BuildUtils.isIceCreamSandwhichOrGreater()) {
                // The close icon is made visible before the animator runs; the animator starts it
                // at alpha 0 and rotation -90.
                mCloseButtonImage.setVisibility(View.VISIBLE);
                mExpandAnimatorSet.start();
            }
            mReplyPanelExpansionAnimation.cancel();
            mReplyPanelExpansionAnimation.reset();
            mReplyPanelExpansionAnimationListener.setChainedAction(endAction);
            mReplyButtonsHolder.startAnimation(mReplyPanelExpansionAnimation);
            mReplyPanelExpanded = true;
        }
    }

    /**
     * Only the stored id changes; intents and dialogs created after this call use the new id,
     * while dialogs already open keep the old one.
     */
    public void updateCardId(final String newCardId) {
        mChatId = newCardId;
    }
}
