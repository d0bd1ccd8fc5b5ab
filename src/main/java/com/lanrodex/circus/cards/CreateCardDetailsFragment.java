/*
 * Builds the screen for writing a card from typed or dictated text, an optional photo and an
 * optional set of recipients, then hands the result to CreateCardService and finishes the
 * activity. Taking or picking a photo starts a resize-and-upload task that writes into
 * mProcessedPhotoFile and records the image size. The photo id, URI, processed file path,
 * recipients and image size go into a Bundle on save and on detach, and onCreateView reads them
 * back. Whether the add-photo button is hidden is the flag the screen uses to mean a photo is
 * attached.
 */
package com.lanrodex.circus.cards;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.FileUploadService;
import com.lanrodex.circus.base.AssignableContentActivity;
import com.lanrodex.circus.cards.decorator.DecoratorUtils;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.impl.PhotoMetadata;
import com.lanrodex.circus.photos.CreatePhotoDialogFragment;
import com.lanrodex.circus.photos.ResizeAndUploadPhoto;
import com.lanrodex.circus.utils.CacheImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Keeps its instance across activity re-creation (see onCreate), so field values outlive the view
 * and only the views are rebuilt.
 */
public class CreateCardDetailsFragment extends SherlockFragment {

	private static final String TAG = CreateCardDetailsFragment.class.getSimpleName();
	
	/**
	 * Request code for the speech recognizer; photo request codes are checked through
	 * CreatePhotoDialogFragment instead.
	 */
	private static final int REQUEST_CODE_DICTATION = 1000;
	
		/**
		 * Bundle keys shared by storeInBundle, onCreateView and onActivityCreated; renaming one on
		 * a single side loses that value on restore.
		 */
		private static final String PHOTO_URI = "PhotoUri";
		private static final String PHOTO_ID = "PhotoId";
		private static final String PROCCESED_PHOTO_FILE = "ProcessedPhoto";
		private static final String CHAT_TOPIC = "ChatTopic";
		private static final String RECIPIENTS = "Recipients";
		private static final String IMAGE_WIDTH = "ImageWidth";
		private static final String IMAGE_HEIGHT = "ImageHeight";
		
		/**
		 * mPhotoUri is where the camera writes its image, mPhotoId is the file name also used for
		 * the upload and the cached copy, and mProcessedPhotoFile is where the resized image is
		 * written.
		 */
		protected Uri mPhotoUri;
		protected String mPhotoId;
		protected File mProcessedPhotoFile;
		
		protected View mAddPhoto;
		protected View mButtonHolder;
		protected View mEditAssignees;
		protected ImageView mCardImage;
		protected EditText mChatTopic;
		protected TextView mRecipientsText;
		/**
		 * Ids of chosen recipients; empty means no recipient extra is sent. setRecipients may
		 * replace this set object outright.
		 */
		protected HashSet<String> mRecipients = new HashSet<String>();
		protected ImageView mEditCardImage;
		
		/**
		 * Filled only in onDetach and read when the view is next created, covering detach and
		 * reattach without a saved instance state.
		 */
		protected Bundle mCurrentState;
		
		protected CircusUser mCurrentUser;
		
		/**
		 * Zero until a resize-and-upload succeeds; onDoneClick sends size metadata only when both
		 * are positive.
		 */
		protected int mImageWidth;
		protected int mImageHeight;
		
		/**
		 * Arguments are an empty Bundle; all state comes from the fields and saved bundles.
		 */
		public static CreateCardDetailsFragment newInstance() {
			 
			CreateCardDetailsFragment frag = new CreateCardDetailsFragment();
			Bundle args = new Bundle();

			frag.setArguments(args);
			return frag;
		}
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.fragment_create_card, null);
			
			mEditAssignees = view.findViewById(R.id.edit_assignees);
			mEditAssignees.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Editing is delegated to the host, so the button does nothing in any other
					// kind of activity.
					if(getActivity() instanceof AssignableContentActivity) {
						// Hide keyboard
						final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mChatTopic.getWindowToken(), 0);
						
						// Allow caller to edit the assignees
						((AssignableContentActivity)getActivity()).editAssignees(mRecipients);
						EasyTracker.getTracker().sendEvent("cards", "button_pressed", "edit_assignees", null);
					}
				}
			});
			// Only show the "recipients" option if there is at least one other user.
			if(getActivity() != null && getActivity().getApplication() instanceof CircusApplication
					&& ((CircusApplication)getActivity().getApplication()).getAllUsers(true).size() < 2) {
				mEditAssignees.setVisibility(View.GONE);
			}

			mRecipientsText = (TextView) view.findViewById(R.id.assignee_text);
			mChatTopic = (EditText) view.findViewById(R.id.chatTopic);
			mCardImage = ((ImageView) view.findViewById(R.id.card_image));
			mEditCardImage = (ImageView) view.findViewById(R.id.card_photo_edit);
			mAddPhoto = view.findViewById(R.id.add_photo);

			mButtonHolder = view.findViewById(R.id.button_holder);
			view.findViewById(R.id.dictate).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Buttons stay hidden while the recognizer is up; onResume shows them again,
					// and the catch below restores them at once if no recognizer exists.
					mButtonHolder.setVisibility(View.GONE);
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.task_description_dictation_hint));
					intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
					try {
						startActivityForResult(intent, REQUEST_CODE_DICTATION);
					}
					catch (ActivityNotFoundException e) {
						Log.w(TAG, "Could not find dictatation activity.");
						mButtonHolder.setVisibility(View.VISIBLE);
					}	
					EasyTracker.getTracker().sendEvent("cards", "button_pressed", "dictate_button", null);					
				}
			});
			
			mAddPhoto.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mChatTopic.setError(null);
					EasyTracker.getTracker().sendEvent("cards", "button_pressed", "add_photo_button", null);
					// Each tap makes a new id and new file names, so a photo added earlier keeps
					// its own files and the fields now point at the new ones.
					mPhotoId = FileUploadService.generateRandomFilename() + ".jpg";
					mProcessedPhotoFile = new File(getActivity().getExternalCacheDir(), UUID.randomUUID().toString() + ".jpg");
					mPhotoUri = Uri.parse("file://" + getActivity().getExternalCacheDir() + File.separator + mPhotoId);
					// The last argument tells the dialog whether a photo is currently shown, using
					// the add button's visibility.
					CreatePhotoDialogFragment frag = CreatePhotoDialogFragment.newInstance(mPhotoUri, -1, -1, (mAddPhoto.getVisibility() == View.GONE));
					frag.show(getFragmentManager(), "dialog");
				}
			});

			view.findViewById(R.id.card_photo_edit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mChatTopic.setError(null);
					EasyTracker.getTracker().sendEvent("cards", "button_pressed", "edit_photo_button", null);
					CreatePhotoDialogFragment frag = CreatePhotoDialogFragment.newInstance(mPhotoUri, -1, -1, (mAddPhoto.getVisibility() == View.GONE));
					frag.show(getFragmentManager(), "dialog");
				}
			});
			view.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onDoneClick(v);
				}
			});
			view.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Hide keyboard
				    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mChatTopic.getWindowToken(), 0);
					EasyTracker.getTracker().sendEvent("cards", "button_pressed", "cancel_button", null);

					getActivity().onBackPressed();
				}
			});
			
			// Check to see if this is being re-created
			if (savedInstanceState != null) {
				mPhotoUri = savedInstanceState.getParcelable(PHOTO_URI);
				mPhotoId = savedInstanceState.getString(PHOTO_ID);
				mChatTopic.setText(savedInstanceState.getString(CHAT_TOPIC));
				if(savedInstanceState.containsKey(PROCCESED_PHOTO_FILE)) {
					mProcessedPhotoFile = new File(savedInstanceState.getString(PROCCESED_PHOTO_FILE));
				}
			}
			
			// Restore from the saved state, or from the state stored when the fragment was detached
			Bundle onCreateBundle = savedInstanceState != null ? savedInstanceState : mCurrentState;
			// When savedInstanceState is present this reads the same photo keys again and also
			// merges saved recipients into the set.
			if(onCreateBundle != null) {
				mPhotoUri = onCreateBundle.getParcelable(PHOTO_URI);
				mPhotoId = onCreateBundle.getString(PHOTO_ID);
				String processedFileLocation = onCreateBundle.getString(PROCCESED_PHOTO_FILE);
				if(!TextUtils.isEmpty(processedFileLocation)) {
					mProcessedPhotoFile = new File(processedFileLocation);
				}
				ArrayList<String> recipients = onCreateBundle.getStringArrayList(RECIPIENTS);
				if(recipients != null) {
					mRecipients.addAll(recipients);
				}
			}
			
			// Finally, if we had a processed photo file, show it as the photo.
			if(mProcessedPhotoFile != null) {
				mAddPhoto.setVisibility(View.GONE);
				mCardImage.setVisibility(View.VISIBLE);
				mEditCardImage.setVisibility(View.VISIBLE);
				// A missing file still leaves the photo area visible, just with no image loaded.
				if (mProcessedPhotoFile.exists()) {
					ImageLoader.getInstance().displayImage("file://" + mProcessedPhotoFile.getAbsolutePath(), mCardImage);
				}
			}
			
			// Runs after recipients are restored so the label reflects them.
			updateAssigneesSection();

			return view;
		}
		
		@Override 
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining the instance is what keeps mRecipients, the photo fields and the image
			// size when the activity is recreated.
			setRetainInstance(true);
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			
			// Cached here because onDoneClick and updateAssigneesSection compare and send this
			// user's id.
			mCurrentUser = CircusService.INSTANCE.getCurrentUser(getActivity());
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Image size is restored only from savedInstanceState; the retained instance otherwise
			// keeps the fields as they were.
			if (savedInstanceState != null) {
				mImageWidth = savedInstanceState.getInt(IMAGE_WIDTH);
				mImageHeight = savedInstanceState.getInt(IMAGE_HEIGHT);
			}
		}
		
		@Override
		public void onStart() {
			super.onStart();
			EasyTracker.getTracker().sendView(TAG);
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
			// A fresh Bundle each time, so values from an earlier detach do not linger.
			mCurrentState = new Bundle();
			storeInBundle(mCurrentState);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Pairs with the dictate handler, which hides the buttons before starting the
			// recognizer.
			mButtonHolder.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			Log.v(TAG, "onActivityResult: " + requestCode + " " + resultCode);
			if (CreatePhotoDialogFragment.isRequestTakePhoto(requestCode)) {
				if (resultCode == Activity.RESULT_OK) {
					// The camera wrote its image to mPhotoUri, so that path is the source file for
					// resizing.
					File tempImageFile = new File(mPhotoUri.getPath());
					new ResizeAndUploadPhoto.ResizeAndUploadNewPhoto(getActivity(), mPhotoId, Constants.PhotoType.CARD, tempImageFile) {
						@Override
						protected void onPostExecute(ResizeAndUploadPhoto.Status result) {
							// Size is taken only on success; a failed or null result leaves the
							// earlier width and height as they were.
							if(result != null && result.getResult() == ResizeAndUploadPhoto.Status.PhotoUploadResult.Success) {
								mImageWidth = result.getWidth();
								mImageHeight = result.getHeight();
							}
							super.onPostExecute(result);
						}
					}
					.setProcessedPhotoLocation(mProcessedPhotoFile)
					.execute();
				}
			}
			else if (CreatePhotoDialogFragment.isRequestPickImage(requestCode)) {
				if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
					new ResizeAndUploadPhoto.ResizeAndUploadExistingPhoto(getActivity(), mPhotoId, Constants.PhotoType.CARD, data) {
						@Override
						protected void onPostExecute(ResizeAndUploadPhoto.Status result) {
							if(result != null && result.getResult() == ResizeAndUploadPhoto.Status.PhotoUploadResult.Success) {
								mImageWidth = result.getWidth();
								mImageHeight = result.getHeight();
							}
							super.onPostExecute(result);
						}
					}
					.setProcessedPhotoLocation(mProcessedPhotoFile)
					.execute();
				}
				else {
					// TODO: need an error here
					Log.w(TAG, "No photo returned on selection.");
				}
			}
			else if (requestCode == REQUEST_CODE_DICTATION && data != null) {
				ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				
				if (results != null && !results.isEmpty()) {
					// Only the first result is used, matching EXTRA_MAX_RESULTS of 1.
					mChatTopic.setText(DecoratorUtils.capitalizeFirstLetter(results.get(0)));			
				}
				else {
					Log.d(TAG, "No dication result returned.");
				}
			}
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			
			super.onSaveInstanceState(outState);
			
			storeInBundle(outState);
		}

		/**
		 * The processed path is written only when set, so onCreateView's TextUtils.isEmpty check
		 * covers the missing key.
		 */
		protected void storeInBundle(Bundle bundle) {
			bundle.putParcelable(PHOTO_URI, mPhotoUri);
			bundle.putString(PHOTO_ID, mPhotoId);
			
			if(mProcessedPhotoFile != null) {
				bundle.putString(PROCCESED_PHOTO_FILE, mProcessedPhotoFile.getAbsolutePath());
			}
			
			// Copied into an ArrayList because a Bundle stores string lists, not sets.
			ArrayList<String> recipients = new ArrayList<String>();
			recipients.addAll(mRecipients);
			
			bundle.putStringArrayList(RECIPIENTS, recipients);
			bundle.putInt(IMAGE_WIDTH, mImageWidth);
			bundle.putInt(IMAGE_HEIGHT, mImageHeight);
		}

		public void onDoneClick(View v) {

			String content = mChatTopic.getText().toString();
			// A card needs text or a photo. mPhotoUri is set as soon as add photo is tapped, so a
			// photo counts only while one is shown, which hides the add button.
			boolean hasPhoto = mAddPhoto.getVisibility() == View.GONE;
			// Example: empty text with the add button hidden passes; empty text with it visible
			// shows the error and sends nothing.
			if (TextUtils.isEmpty(content) && !hasPhoto) {
				mChatTopic.setError(getString(R.string.create_card_error_empty));
			}
			else {
				mChatTopic.setError(null);
				
				Intent svc = new Intent(getActivity(), CreateCardService.class);
				
				svc.putExtra("ExtraContent", content);
				// The media URL is the cached image path built from mPhotoId, not
				// mProcessedPhotoFile.
				svc.putExtra("ExtraMediaUrl", 
						!hasPhoto ? null : "file://" + CacheImageUtils.getImagePath(getActivity(), mPhotoId, Constants.PhotoType.CARD));
				svc.putExtra("ExtraMediaFileName", mPhotoId);
				// With an empty set no recipient extra is sent at all, and the creator is not
				// added.
				if(mRecipients != null && mRecipients.size() > 0) {
					List<String> recipients = new ArrayList<String>();
					recipients.addAll(mRecipients);
					// Add in the creator of the card so that they get a copy too!
					recipients.add(mCurrentUser.getId());
					svc.putExtra("ExtraRecipients", (ArrayList<String>)recipients);
				}
				// Both sizes must be positive, so a photo whose upload has not yet reported
				// success goes without metadata.
				if(mImageWidth > 0 && mImageHeight > 0) {
					svc.putExtra("ExtraAdditionalMetadata", 
							new PhotoMetadata(mImageWidth, mImageHeight).asJsonString());
				}
				
				// The service is started before finish, so the card work continues after this
				// screen closes.
				getActivity().startService(svc);
				getActivity().setResult(57329);
				EasyTracker.getTracker().sendEvent("cards", "button_pressed", "done_button", null);
				getActivity().finish();
			}
		}
		
		/**
		 * A null bitmap returns the layout to the no-photo state; this visibility switch is what
		 * onDoneClick and the photo dialog read.
		 */
		public void updatePhoto(Bitmap bitmap) {
			if (bitmap != null) {
				mAddPhoto.setVisibility(View.GONE);
				mCardImage.setVisibility(View.VISIBLE);
				mEditCardImage.setVisibility(View.VISIBLE);
				mCardImage.setImageBitmap(bitmap);
			}
			else {
				mAddPhoto.setVisibility(View.VISIBLE);
				mCardImage.setVisibility(View.GONE);
				mEditCardImage.setVisibility(View.GONE);
				mCardImage.setImageBitmap(null);
			}
		}

		public void onRemovePhoto() {
			updatePhoto(null);
			// updatePhoto(null) shows the add button again, so onDoneClick sends no media. The id
			// and URI are cleared too; mProcessedPhotoFile is left set.
			mPhotoUri = null;
			mPhotoId = null;
		}
		
		/**
		 * A null argument only drops the stored recipients from mCurrentState and keeps the
		 * current set; note that updateAssigneesSection is not called here.
		 */
		public void setRecipients(HashSet<String> recipients) {
			if(recipients == null) {
				if(mCurrentState != null) {
					mCurrentState.remove(RECIPIENTS);
				}
			}
			else {
				mRecipients = recipients;
				if(mCurrentState != null) {
					ArrayList<String> arrayList = new ArrayList<String>();
					arrayList.addAll(mRecipients);
					mCurrentState.putStringArrayList("Recipients", arrayList);
				}
			}
		}
		
		protected void updateAssigneesSection() {
			// Casts the application context, so this fails in any app whose application is not
			// CircusApplication.
			CircusApplication app = (CircusApplication)getActivity().getApplicationContext();
			
			if(mRecipients.size() == 0) {
				mRecipientsText.setText(R.string.create_card_recipients_all);
			}
			else if (mRecipients.size() == 1) {
				// With one recipient the current user is not filtered out, and an unknown id
				// leaves the label unchanged.
				String key = mRecipients.iterator().next();
				CircusUser user = app.getUserById(key);
				if(user != null) {
					mRecipientsText.setText(Html.fromHtml(getString(R.string.create_card_recipients_one, user.getNickname())));
				}
			}
			else {
				List<String> nicknames = new ArrayList<String>();
				// Unknown ids and the current user are skipped, so the count of names can be
				// smaller than the set size.
				for(String key : mRecipients) {
					CircusUser user = app.getUserById(key);
					if(user == null || user.getId().equals(mCurrentUser.getId())) {
						continue;
					}
					nicknames.add(user.getNickname());
				}
				
				if(nicknames.size() == 1) {
					mRecipientsText.setText(Html.fromHtml(getString(R.string.create_card_recipients_one, nicknames.get(0))));
				}
				else if(nicknames.size() == 2) {
					mRecipientsText.setText(Html.fromHtml(getString(
							R.string.create_card_recipients_two, 
							nicknames.get(0), nicknames.get(1))));
				}
				else if(nicknames.size() > 2) {
					// Count shown after the two names is the number of other recipients left after
					// skipping the current user, plus one. Example: nicknames has 4 entries, so
					// the third argument is 4 - 2 + 1 = 3. With no nicknames left after the
					// filter, the previous text is left in place.
					mRecipientsText.setText(Html.fromHtml(getString(
							R.string.create_card_recipients_three, 
							nicknames.get(0), nicknames.get(1),
							nicknames.size() - 2 + 1))); // add one since we removed the current user manually above
				}
			}
		}
}
