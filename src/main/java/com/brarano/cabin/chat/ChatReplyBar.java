/*
 * Wires up the reply bar inside a chat fragment's view. Tapping send starts PostCommentService
 * with the typed text and the chat id. The paperclip opens a popup offering photo, audio and
 * location dialogs, and a separate button opens the emoticon dialog. Each action also logs an
 * event to Flurry and to the analytics tracker. The click handlers read the fields when they run,
 * so the setters below change what later taps do. hide, animateIn and animateOut slide the holder
 * view vertically on Honeycomb MR1 and later.
 */
package com.brarano.cabin.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.brarano.cabin.CreateContentDialogFragment;
import com.brarano.cabin.FileUploadService;
import com.brarano.cabin.R;
import com.brarano.cabin.comments.AddAudioCommentDialogFragment;
import com.brarano.cabin.comments.PostCommentService;
import com.brarano.cabin.emoticons.AddEmoticonDialogFragment;
import com.brarano.cabin.photos.CreatePhotoDialogFragment;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.utils.BuildUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class ChatReplyBar {

	/**
	 * Duration in milliseconds of the slide-in and slide-out animations.
	 */
	public static final int ANIMATE_DURATION = 300;

	private static final String TAG = ChatReplyBar.class.getSimpleName();

	/**
	 * onShowPhotoDialog receives the generated file name and file Uri just before the photo dialog
	 * is shown; onPostedComment runs right after the comment service has been started.
	 */
	public interface ChatReplyBarListener {
		void onShowPhotoDialog(String filename, Uri filepath);

		void onPostedComment();
	}

	/**
	 * Weak references do not by themselves keep the fragment or activity from being garbage
	 * collected.
	 */
	protected WeakReference<FragmentActivity> mActivityReference;
	protected WeakReference<Fragment> mFragmentReference;

	protected EditText mCommentInput;
	protected Button mTextSubmitButton;
	protected View mAddEmoticon;
	protected View mClipButton;
	protected ViewGroup mClipButtonLayout;
	/**
	 * Stays null until the paperclip is first tapped, and is rebuilt on every tap after that.
	 */
	protected PopupWindow mClipButtonPopup;

	protected Tracker mAnalyticsTracker;

	/**
	 * Chat id passed to the post service and the dialogs; setCardId can replace it after
	 * construction.
	 */
	protected String mChatId;

	// handles everyone chats
	protected boolean mIsEveryoneChat;
	/**
	 * Only null-checked here, by the location handler, to choose between a private and an everyone
	 * dialog.
	 */
	protected List<String> mParticipantsForTodo;

	protected View mRoot;

	protected View mChatReplyHolder;

	protected ChatReplyBarListener mReplyBarListener;

	public ChatReplyBar(Fragment fragment, View rootView, String groupId, String chatId, boolean isEveryoneChat,
			List<String> participants) {
		mFragmentReference = new WeakReference<Fragment>(fragment);
		mActivityReference = new WeakReference<FragmentActivity>(fragment.getActivity());
		mAnalyticsTracker = AnalyticsHelper.initTracker(fragment.getActivity());

		mRoot = rootView;

		mChatId = chatId;

		mIsEveryoneChat = isEveryoneChat;
		mParticipantsForTodo = participants;

		// The activity is checked first and the fragment second, so a fragment that implements the
		// listener overrides the activity.
		if (fragment.getActivity() instanceof ChatReplyBarListener) {
			mReplyBarListener = (ChatReplyBarListener) fragment.getActivity();
		}

		if (fragment instanceof ChatReplyBarListener) {
			mReplyBarListener = (ChatReplyBarListener) fragment;
		}

		// Must run after mRoot is assigned, because setup looks up every view through it.
		setup(fragment, fragment.getActivity(), groupId);
	}

	protected void setup(final Fragment fragment, final FragmentActivity activity, final String groupId) {

		mChatReplyHolder = mRoot.findViewById(R.id.chat_reply_holder);

		mCommentInput = (EditText) mRoot.findViewById(R.id.text_input);

		mTextSubmitButton = (Button) mRoot.findViewById(R.id.submit_button);
		mTextSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any earlier error so it does not persist after a valid send.
				mCommentInput.setError(null);
				String content = mCommentInput.getText().toString();
				if (TextUtils.isEmpty(content)) {
					// Empty text shows an inline error, and nothing is posted or cleared.
					mCommentInput.setError(activity.getString(R.string.text_comment_empty));
				}
				else {
					Intent commentIntent = new Intent(activity, PostCommentService.class);
					commentIntent.putExtra("ExtraContent", content);
					commentIntent.putExtra("ExtraParentID", mChatId);
					activity.startService(commentIntent);

					if (mReplyBarListener != null) {
						mReplyBarListener.onPostedComment();
					}

					FlurryAgent.logEvent("Chat_SendText");
					AnalyticsHelper.sendEvent(mAnalyticsTracker, "chat", "button_pressed", "text_submit_button", null);

					// The input is cleared only after the service has been started, so the posted
					// content has already been copied into the intent.
					mCommentInput.setText(null);
				}
			}
		});

		// Inflated once with no parent and reused by every popup created later.
		mClipButtonLayout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.chat_clip_button_popup, null);

		mClipButtonLayout.findViewById(R.id.add_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String randomFilename = FileUploadService.generateRandomFilename() + ".jpg";
				Uri fileUri = Uri
						.parse("file://" + activity.getExternalCacheDir() + File.separator + randomFilename);

				if (mReplyBarListener != null) {
					mReplyBarListener.onShowPhotoDialog(randomFilename, fileUri);
				}

				CreatePhotoDialogFragment createPhotoFrag = CreatePhotoDialogFragment.newInstance(fileUri,
						R.string.choose_photo_comment, -1, false, true);
				createPhotoFrag.show(fragment.getChildFragmentManager(), "dialog");

				FlurryAgent.logEvent("Chat_AttachPhoto");
				AnalyticsHelper.sendEvent(mAnalyticsTracker, "chat", "button_pressed", "add_photo_dialog", null);

				// Closes the popup this item was tapped in.
				mClipButtonPopup.dismiss();
			}
		});

		mClipButtonLayout.findViewById(R.id.add_audio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddAudioCommentDialogFragment dialog = AddAudioCommentDialogFragment.newInstance(mChatId);
				dialog.show(fragment.getChildFragmentManager(), "dialog");

				FlurryAgent.logEvent("Chat_AttachAudio");
				AnalyticsHelper.sendEvent(mAnalyticsTracker, "chat", "button_pressed", "add_audio_dialog", null);

				mClipButtonPopup.dismiss();
			}
		});

		mClipButtonLayout.findViewById(R.id.send_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = fragment.getChildFragmentManager().beginTransaction();
				// Removes any existing fragment tagged "dialog" and adds the transaction to the
				// back stack, so pressing back undoes it.
				Fragment prev = fragment.getChildFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				CreateContentDialogFragment dialog = null;

				FlurryAgent.logEvent("Chat_SendLocation");

				// A private dialog with the chat id is used only when this is not an everyone chat
				// and participants are set. Otherwise a null chat id is passed.
				if (!mIsEveryoneChat && mParticipantsForTodo != null) {
					dialog = CreateContentDialogFragment.newInstance(groupId, mChatId, false, true, false);

					AnalyticsHelper.sendEvent(mAnalyticsTracker, "chat", "button_pressed", "send_location_private",
							null);
				}
				else {
					dialog = CreateContentDialogFragment.newInstance(groupId, null, false, true, false);

					AnalyticsHelper.sendEvent(mAnalyticsTracker, "chat", "button_pressed", "send_location_everybody",
							null);
				}

				if (dialog != null) {
					dialog.show(ft, "dialog");
				}

				mClipButtonPopup.dismiss();
			}
		});

		mClipButton = mRoot.findViewById(R.id.clip_button);
		mClipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Dismissing the old popup first ensures only one is ever showing.
				if (mClipButtonPopup != null) {
					mClipButtonPopup.dismiss();
					mClipButtonPopup = null;
				}

				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int width = metrics.widthPixels;
				// The popup spans the full screen width, and its height comes from a dimension
				// resource.
				int height = (int) activity.getResources().getDimension(R.dimen.chat_clip_popup_height);

				mClipButtonPopup = new PopupWindow(mClipButtonLayout, width, height, true);
				mClipButtonPopup.setOutsideTouchable(true);
				mClipButtonPopup.setFocusable(true);
				// Setting a background is what lets touches outside the popup dismiss it on older
				// Android releases.
				mClipButtonPopup.setBackgroundDrawable(new BitmapDrawable());

				mClipButtonPopup.showAsDropDown(mClipButton, 0, 0);

				FlurryAgent.logEvent("Chat_Attach");
				AnalyticsHelper.sendEvent(mAnalyticsTracker, "chat", "button_pressed", "paperclip", null);
			}
		});

		mAddEmoticon = mRoot.findViewById(R.id.reply_emoticon);
		mAddEmoticon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				AddEmoticonDialogFragment dialog = AddEmoticonDialogFragment.newInstance(mChatId);
				// Uses the fragment's own manager, whereas the other dialogs use the child
				// manager.
				dialog.show(fragment.getFragmentManager(), "dialog");

				FlurryAgent.logEvent("Chat_SendEmoticon");
				AnalyticsHelper.sendEvent(mAnalyticsTracker, "chat", "button_pressed", "show_emoticons", null);
			}
		});

	}

	public ChatReplyBar setCardId(String id) {
		mChatId = id;
		return this;
	}

	public void setIsEveryoneChat(boolean isEveryoneChat) {
		mIsEveryoneChat = isEveryoneChat;
	}

	public void setParticipantsForTodo(List<String> participants) {
		mParticipantsForTodo = participants;
	}

	public List<String> getParticipantsForTodo() {
		return mParticipantsForTodo;
	}

	@SuppressLint("NewApi")
	public ChatReplyBar hide() {
		if (BuildUtils.isHoneycombMR1OrGreater()) {
			// Posted so that it runs after layout, because getHeight returns 0 before the view is
			// measured. Shifting by its own height moves the holder just out of view below.
			mRoot.post(new Runnable() {
				@Override
				public void run() {
					mChatReplyHolder.setTranslationY(mChatReplyHolder.getHeight());
				}
			});
		}
		return this;
	}

	@SuppressLint("NewApi")
	public ChatReplyBar animateIn() {
		mChatReplyHolder.setVisibility(View.VISIBLE);
		if (BuildUtils.isHoneycombMR1OrGreater()) {
			// Animates back to translation 0, its laid-out position.
			mChatReplyHolder.animate().translationY(0).setDuration(ANIMATE_DURATION)
					.setInterpolator(new DecelerateInterpolator());
		}
		else {
			mChatReplyHolder.setVisibility(View.VISIBLE);
		}
		return this;
	}

	@SuppressLint("NewApi")
	public ChatReplyBar animateOut() {
		mChatReplyHolder.setVisibility(View.VISIBLE);
		if (BuildUtils.isHoneycombMR1OrGreater()) {
			// Slides down by its full height; on older releases the holder is set to GONE instead.
			mChatReplyHolder.animate().translationY(mChatReplyHolder.getHeight()).setDuration(ANIMATE_DURATION)
					.setInterpolator(new DecelerateInterpolator());
		}
		else {
			mChatReplyHolder.setVisibility(View.GONE);
		}
		return this;
	}

}
