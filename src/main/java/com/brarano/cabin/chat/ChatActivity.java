/*
 * Hosts one chat fragment for a single card: it checks the launching intent, builds or restores
 * the fragment, and passes comment submissions from the audio and emoticon dialogs to background
 * services. onCreate reads the card id, database id and transition source, and mHasRunTransition
 * and mTransitionSource then decide whether onResume animates the reply bar in and whether a back
 * press plays the fragment's exit animation. Each submission starts PostCommentService (audio also
 * starts FileUploadService first) and then sends a local broadcast carrying the card id. onPause
 * records the current time as the card's viewed date in the cache.
 */
package com.brarano.cabin.chat;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.Avatar;
import com.brarano.api.v1.model.ExtensibleEmoticon;
import com.brarano.api.v1.model.impl.AudioCommentMetadata;
import com.brarano.api.v1.model.impl.AvatarMetadata;
import com.brarano.cabin.Constants;
import com.brarano.cabin.FileUploadService;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.comments.AddAudioCommentDialogFragment;
import com.brarano.cabin.comments.PostCommentService;
import com.brarano.cabin.emoticons.AddEmoticonDialogFragment;
import com.brarano.cabin.emoticons.EmoticonHolder;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.impl.StickerMetadata;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.views.DarkSimpleActionBar;

public class ChatActivity extends CabinFragmentActivity
        implements
            AddAudioCommentDialogFragment.OnSubmitAudioCommentListener,
            AddEmoticonDialogFragment.OnSubmitEmoticonListener {

    public static final String EXTRA_CARD_ID = "ExtraCardId";
    public static final String EXTRA_CARD_DB_ID = "ExtraCardDbId";
    public static final String EXTRA_GROUP_ID = "ExtraGroupId";
    public static final String EXTRA_FOCUSED_COMMENT_ID = "ExtraFocusedCommentId";
    public static final String EXTRA_RECIPIENTS_TEXT = "ExtraRecipientsText";
    public static final String EXTRA_CARD_ID_WILL_NOT_CHANGE = "ExtraCardIdWillNotBeChanged";
    public static final String EXTRA_HIGHLIGHT_TOP = "ExtraHighlightTop";
    public static final String EXTRA_HIGHLIGHT_HEIGHT = "ExtraHighlightHeight";
    public static final String EXTRA_TRANSITION_SOURCE = "ExtraTransitionSource";
    public static final String EXTRA_RECIPIENTS_LEFT = "ExtraRecipientsLeft";
    public static final String EXTRA_RECIPIENTS_TOP = "ExtraRecipientsTop";
    public static final String EXTRA_FROM_TRANSITION = "ExtraFromTransition";

    private static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * Saved-state key for mHasRunTransition, so a recreated activity knows the entrance transition
     * already ran and does not replay it.
     */
    protected static final String BUNDLE_HAS_RUN_TRANSITION = "BundleHasRunAnimation";
    protected DarkSimpleActionBar mActionBar;
    protected ChatFragment mChatFragment;
    protected String mCardId;
    protected boolean mHasRunTransition;
    /**
     * Stays null when no transition should play; it is only parsed from the intent on a creation
     * where the transition has not yet run.
     */
    protected TransitionSource mTransitionSource;

    public static enum TransitionSource {
        LatestActivityMainPage, ChatList, ExitFromChat
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this call has to come before
        // super.onCreate and setContentView.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        String focusedCommentId = null;
        long dbId = -1;
        boolean byPassDbIdCheck = false;
        Intent intent = getIntent();
        if (intent != null) {
            mCardId = intent.getStringExtra(EXTRA_CARD_ID);
            dbId = intent.getLongExtra(EXTRA_CARD_DB_ID, -1);
            focusedCommentId = intent.getStringExtra(EXTRA_FOCUSED_COMMENT_ID);
            byPassDbIdCheck = intent.getBooleanExtra(EXTRA_CARD_ID_WILL_NOT_CHANGE, false);
        }

        // The activity finishes at once without a card id, or when the db id is missing or not
        // positive unless the caller says the card id will not change; e.g. card id set, db id -1
        // and no bypass flag gives finish().
        if (TextUtils.isEmpty(mCardId) || (dbId <= 0 && !byPassDbIdCheck)) {
            finish();
        } else {
            // True only when restoring a state that saved the flag as true; a fresh launch starts
            // at false.
            mHasRunTransition = savedInstanceState != null
                    && savedInstanceState.getBoolean(BUNDLE_HAS_RUN_TRANSITION, false);
            mTransitionSource = null;

            // With the transition already run or no source extra, both fields are set to the "no
            // transition" state, so onResume animates the reply bar directly and back press falls
            // through to the default.
            if(mHasRunTransition || !intent.hasExtra(EXTRA_TRANSITION_SOURCE)) {
                mHasRunTransition = true;
                mTransitionSource = null;
            } else {
                // valueOf throws for an unknown or null name; the warning is logged,
                // mTransitionSource stays null and mHasRunTransition stays false.
                try {
                mTransitionSource = TransitionSource.valueOf(getIntent().getStringExtra(
                        EXTRA_TRANSITION_SOURCE));
                } catch(Exception e) {
                    Log.w(TAG, "Could not parse transition source: " + getIntent().getStringExtra(EXTRA_TRANSITION_SOURCE), e);
                }
            }

            // Only a fresh creation adds the fragment; after recreation the fragment manager has
            // already restored it, so it is looked up by its container instead of adding a
            // duplicate.
            if (savedInstanceState == null) {

                mChatFragment = ChatFragment.newInstance(getIntent().getStringExtra(EXTRA_GROUP_ID),
                        mCardId, dbId, focusedCommentId,
                        intent.getStringExtra(EXTRA_RECIPIENTS_TEXT), mTransitionSource);

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, mChatFragment)
                        .commit();

            } else {
                mChatFragment = (ChatFragment)getSupportFragmentManager().findFragmentById(R.id.container);
            }

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Constants.Notifications.COMMENT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        // Only the home button is handled, and it goes through onBackPressed so Up also hides the
        // keyboard and plays any exit animation.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        }
        if (result == false)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onSubmitAudioComment(String cardId, String filePath, long lengthInMillis) {
        // The same random name goes to both the upload and the post service, which ties the posted
        // comment to the uploaded file.
        String random_filename = FileUploadService.generateRandomFilename() + ".m4a";

        // upload file
        Intent file_upload = new Intent(this, FileUploadService.class);
        file_upload.putExtra("ExtraFilePath", filePath);
        file_upload.putExtra("ExtraMediaType", MediaType.VOICE.toString());
        file_upload.putExtra("ExtraName", random_filename);
        file_upload.putExtra("ExtraContentType",
                FileUploadService.ContentType.Comment.toString());

        // post comment
        Intent post_start = new Intent(this, PostCommentService.class);
        post_start.putExtra("ExtraMediaUrl", "file://" + filePath);
        post_start.putExtra("ExtraMediaFileName", random_filename);
        post_start.putExtra("ExtraMediaType", MediaType.VOICE.toString());
        post_start.putExtra("ExtraParentID", cardId);
        post_start.putExtra("ExtraAdditionalMetadata",
                new AudioCommentMetadata(lengthInMillis).asJsonString());

        // The two services are started one after the other, and this method does not wait for
        // either to finish.
        this.startService(file_upload);
        this.startService(post_start);

        // The broadcast goes out right after the services are started, not when the post
        // completes.
        onPostCommentFor(cardId);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // The reply bar is animated in only when no transition is pending; posting to the
        // fragment's view runs the animation after the view's queued work such as layout.
        if(mHasRunTransition || mTransitionSource == null) {
            mChatFragment.getView().post(new Runnable() {
                @Override
                public void run() {
                    mChatFragment.animateReplyBarIn();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the card as viewed at pause time, in epoch milliseconds, under the chats content
        // URI.
        Cache.INSTANCE.updateViewedDate(this, CircusContentContract.Chats.CONTENT_URI, mCardId,
                System.currentTimeMillis());
    }

    @Override
    public void onSubmitEmoticon(String cardId, ExtensibleEmoticon emoticon) {
        Intent post_start = new Intent(this, PostCommentService.class);
        post_start.putExtra("ExtraMediaType", MediaType.EMOTICON.toString());
        post_start.putExtra("ExtraParentID", cardId);

        // The metadata is picked by runtime type; an emoticon that is neither an EmoticonHolder
        // nor an Avatar is posted with no additional metadata extra.
        if (emoticon instanceof EmoticonHolder) {
            post_start.putExtra("ExtraAdditionalMetadata",
                    new StickerMetadata(((EmoticonHolder)emoticon).getEmoticon()).asJsonString());
        }
        else if (emoticon instanceof Avatar) {
            post_start.putExtra("ExtraAdditionalMetadata",
                    new AvatarMetadata((Avatar)emoticon).asJsonString());
        }

        this.startService(post_start);

        onPostCommentFor(cardId);
    }

    public void onPostCommentFor(String cardId) {
        // The broadcast stays inside the app process; receivers match on this action string and
        // read the card id extra.
        Intent commentPosted = new Intent("com.lanrodex.circus.CommentPosted");
        commentPosted.putExtra(EXTRA_CARD_ID, cardId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(commentPosted);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setActionBarTitle(CharSequence title) {

        // A null or empty title leaves the current title unchanged, and nothing happens when there
        // is no action bar.
        if(getActionBar() != null && !TextUtils.isEmpty(title))
            getActionBar().setTitle(title);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that after a configuration change onCreate takes the "already run" branch and
        // skips the transition.
        outState.putBoolean(BUNDLE_HAS_RUN_TRANSITION, mHasRunTransition);
    }
    public boolean hasRunTransition() {
        return mHasRunTransition;
    }
    /**
     * Returns this so calls can be chained.
     */
    public ChatActivity setHasRunTransition(boolean hasRunTransition) {
        this.mHasRunTransition = hasRunTransition;
        return this;
    }

    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden before either exit path, using the token of the content
        // view's window.
        imm.hideSoftInputFromWindow( findViewById(android.R.id.content).getWindowToken(), 0 );

        // When a transition source exists, the fragment receives the launching intent and a
        // callback, and the activity finishes only once that callback runs.
        if(mTransitionSource != null) {
            mChatFragment.animateFragmentOut(getIntent(), new Runnable() {
                @Override
                public void run() {
                    ChatActivity.this.finish();
                    // Passing zero for both animations suppresses the default close animation, so
                    // the fragment's own exit animation is the last thing shown.
                    ChatActivity.this.overridePendingTransition(0, 0);
                }
            });
        } else {
            super.onBackPressed();
        }
    }
}
