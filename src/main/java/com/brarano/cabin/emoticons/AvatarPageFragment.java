/*
 * Shows the current user's six emotion sticker slots in a grid. Tapping a slot either sends its
 * saved sticker or, in edit mode, opens a photo dialog for that slot. The photo result arrives in
 * onActivityResult. That method starts a resize-and-upload task, builds an UpdateProfileService
 * intent carrying the new avatar set, and registers a local receiver for the stickers-updated
 * broadcast. A successful upload shows a confirmation panel. The confirm button then starts the
 * service and sets one flag, and the broadcast sets the other. Only when both flags are true does
 * onAvatarUploaded refresh the grid and leave edit mode. The editing slot, photo file and both
 * flags are shared across these callbacks and survive recreation through the saved instance state.
 */
package com.brarano.cabin.emoticons;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.api.v1.model.Avatar;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.MyAvatarsMetadata;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.Constants;
import com.brarano.cabin.FileUploadService;
import com.brarano.cabin.R;
import com.brarano.cabin.accounts.UpdateProfileService;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.photos.CreatePhotoDialogFragment;
import com.brarano.cabin.photos.ResizeAndUploadPhoto;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.CacheImageUtils;
import com.brarano.utils.NetworkUtils;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Fragment holding the sticker grid; when its parent is an AddEmoticonDialogFragment it also
 * drives that parent's instruction text and divider colour as edit mode changes.
 */
public class AvatarPageFragment extends CabinFragment {
    private static final String TAG = AvatarPageFragment.class.getSimpleName();
    /**
     * Slot order in the grid follows this list, since the adapter is built directly from it and
     * shared by every instance.
     */
    protected static final List<Avatar.AvatarType> AVATAR_TYPES;
    static {
        AVATAR_TYPES = new ArrayList<Avatar.AvatarType>();
        AVATAR_TYPES.add(Avatar.AvatarType.Happy);
        AVATAR_TYPES.add(Avatar.AvatarType.Angry);
        AVATAR_TYPES.add(Avatar.AvatarType.Sad);
        AVATAR_TYPES.add(Avatar.AvatarType.Disgusted);
        AVATAR_TYPES.add(Avatar.AvatarType.Fearful);
        AVATAR_TYPES.add(Avatar.AvatarType.Surprised);
    }
    /**
     * Keys written in onSaveInstanceState and read back in onActivityCreated.
     */
    protected static final String BUNDLE_AVATAR_TYPE_ID = "AvatarTypeId";
    protected static final String BUNDLE_HAS_UPLOADED_STICKER = "AvatarHasUploaded";
    protected static final String BUNDLE_HAS_CONFIRMED_STICKER = "AvatarHasConfirmed";

    /**
     * The card id stored here is read back by SelectAvatarClickListener when a sticker is sent;
     * fragment arguments survive recreation, unlike fields.
     */
    public static AvatarPageFragment newInstance(String cardId) {
        AvatarPageFragment fragment = new AvatarPageFragment();
        Bundle arguments = new Bundle();
        arguments.putString("CardId", cardId);
        fragment.setArguments(arguments);
        return fragment;
    }

    protected AvatarAdapter mAvatarAdapter;
    protected View mRootView;
    protected View mEdit;
    protected View mBottomDivider;
    protected GridView mAvatarGrid;
    /**
     * Random filename ending in ".jpg", set in handleUpdateAvatar and reused as the cache key for
     * the resized image.
     */
    protected String mPhotoId;
    protected Uri mPhotoUri;
    /**
     * Slot currently being replaced; null when no edit has started.
     */
    protected Avatar.AvatarType mAvatarTypeBeingEdited;
    /**
     * The two halves of the completion handshake: upload finished (set by the broadcast) and user
     * confirmed (set by the confirm button). Either may arrive first.
     */
    protected boolean mHasUploadedSticker = false;
    protected boolean mHasConfirmedSticker = false;

    // Fields for avatar confirmation
    protected View mAvatarConfirmation;
    protected ImageView mConfirmPhoto;
    protected ProgressBar mUploadProgress;
    protected TextView mConfirmInstructions;
    protected View mConfirmButton;
    protected View mTakeAnotherButton;
    /**
     * Built in onActivityResult with the full avatar set as JSON; it is only started when the user
     * presses confirm.
     */
    protected Intent mUpdateAvatarIntent;
    protected CircusUser mCurrentUser;
    /**
     * Per-slot prompt texts, filled in handleUpdateAvatar before the photo dialog opens and shown
     * later by confirmAvatarChange and the confirm button.
     */
    protected String mConfirmInstructionsText;
    protected String mUploadingText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_add_avatar, null);
        mAvatarConfirmation = mRootView.findViewById(R.id.avatar_confirm);
        mAvatarGrid = (GridView) mRootView.findViewById(R.id.avatar_grid);
        // The current user is fetched once here; the adapter re-reads it on each
        // notifyDataSetChanged.
        mCurrentUser = CircusService.INSTANCE.getCurrentUser(getActivity());
        // The adapter starts in edit mode when the user has no avatars, so every slot opens the
        // photo flow.
        mAvatarAdapter = new AvatarAdapter(this, mCurrentUser, AVATAR_TYPES);
        mAvatarGrid.setAdapter(mAvatarAdapter);
        mBottomDivider = mRootView.findViewById(R.id.bottom_divider);

        mEdit = mRootView.findViewById(R.id.edit);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode(true);
                FlurryAgent.logEvent("ChatDialog_EditCustomSticker");
                AnalyticsHelper.sendEvent(getActivity(), "chat", "button_pressed", "edit_custom_stickers", null);

            }
        });

        // With saved avatars the grid starts in select mode, so the edit button is offered and the
        // parent's sticker instructions are hidden.
        if (mAvatarAdapter.hasAvatars()) {
            mEdit.setVisibility(View.VISIBLE);
            if (getParentFragment() instanceof AddEmoticonDialogFragment) {
                ((AddEmoticonDialogFragment) getParentFragment()).setStickerInstructionsVisibility(false);
                mBottomDivider.setBackgroundColor(getResources().getColor(R.color.emoticon_divider));
            }
        }

        mConfirmPhoto = (ImageView) mRootView.findViewById(R.id.avatar_confirm_photo);
        mUploadProgress = (ProgressBar) mRootView.findViewById(R.id.avatar_uploading);
        mConfirmInstructions = (TextView) mRootView.findViewById(R.id.avatar_confirm_photo_instructions);
        mConfirmButton = mRootView.findViewById(R.id.confirm);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View view) {
                // Blocks a second tap; the flag is cleared again in onActivityResult and
                // onAvatarUploaded.
                if (mHasConfirmedSticker) {
                    // Already selected. Ignore double selection
                    return;
                }

                mHasConfirmedSticker = true;

                // Both buttons stay disabled until confirmAvatarChange re-enables them for the
                // next photo.
                mConfirmButton.setEnabled(false);
                mTakeAnotherButton.setEnabled(false);

                // Starting the service here is what submits the avatar set built in
                // onActivityResult.
                if (mUpdateAvatarIntent != null) {
                    getActivity().startService(mUpdateAvatarIntent);
                }

                // Show upload progress in place of the photo
                mConfirmPhoto.setImageBitmap(null);
                mConfirmPhoto.setVisibility(View.INVISIBLE);
                mUploadProgress.setVisibility(View.VISIBLE);
                // Reads the avatar set from the JSON extra put in onActivityResult, which already
                // contains the entry for the slot being edited.
                MyAvatarsMetadata avatars = new MyAvatarsMetadata(mUpdateAvatarIntent.getStringExtra("avatars"));
                Avatar newAvatar = avatars.getAvatar(mAvatarTypeBeingEdited);
                if (newAvatar == null) {
                    Log.w(TAG, "Uploaded avatar is still null: " + mAvatarTypeBeingEdited);
                    Toast.makeText(getActivity(), R.string.avatar_could_not_upload, Toast.LENGTH_SHORT).show();
                } else {
                    mConfirmInstructions.setText(mUploadingText);

                    // Show the new photo in the original avatar view
                    ImageView stickerView = getViewForAvatarType(mAvatarTypeBeingEdited);
                    if (stickerView != null) {
                        stickerView.setImageBitmap(null);
                        // The local path points at the cached resized copy, so the slot shows the
                        // new picture before any remote media exists.
                        if (!TextUtils.isEmpty(newAvatar.getLocalPath())) { // Have a local representation immediately
                            Log.d(TAG, "Populating original avatar view with temporary local path: " + newAvatar.getLocalPath());
                            ImageLoader.getInstance().displayImage(newAvatar.getLocalPath(), stickerView);
                        }
                    }

                    // If the upload broadcast already arrived, this confirm is the second event
                    // and completes the round now; otherwise the receiver will complete it.
                    if (mHasUploadedSticker) {
                        onAvatarUploaded();
                    } else {
                        Log.d(TAG, "Waiting for sticker to complete uploading...");
                    }

                    FlurryAgent.logEvent("ChatDialog_ConfirmCustomSticker");
                    AnalyticsHelper.sendEvent(getActivity(), "chat", "button_pressed", "confirm_custom_stickers", null);

                }
            }
        });

        mTakeAnotherButton = mRootView.findViewById(R.id.retake);
        mTakeAnotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retake reopens the photo dialog for the same slot by forcing that slot's
                // listener into edit mode.
                mAvatarAdapter.performEditOnAvatar(mAvatarTypeBeingEdited);

                FlurryAgent.logEvent("ChatDialog_RetakeCustomSticker");
                AnalyticsHelper.sendEvent(getActivity(), "chat", "button_pressed", "retake_custom_stickers", null);

            }
        });

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the pending edit, so a photo result delivered after the fragment was recreated
        // still knows its file and slot.
        if (savedInstanceState != null) {
            mPhotoId = savedInstanceState.getString("photoId");
            mPhotoUri = savedInstanceState.getParcelable("photoUri");

            int avatarTypeId = savedInstanceState.getInt(BUNDLE_AVATAR_TYPE_ID);
            // When no slot was saved, getInt returns its default and only an id other than
            // Unknown's is mapped back to a type.
            if (avatarTypeId != Avatar.AvatarType.Unknown.getId()) {
                mAvatarTypeBeingEdited = Avatar.getAvatarType(avatarTypeId);
            } else {
                mAvatarTypeBeingEdited = null;
            }

            mHasUploadedSticker = savedInstanceState.getBoolean(BUNDLE_HAS_UPLOADED_STICKER, false);
            mHasConfirmedSticker = savedInstanceState.getBoolean(BUNDLE_HAS_CONFIRMED_STICKER, false);
        }
    }

    /**
     * Switches every slot listener between edit and select, then redraws. Before onCreateView has
     * built the adapter this does nothing. Turning edit mode off also hides the confirmation panel
     * and restores the normal colours.
     */
    public void toggleEditMode(boolean enableEditMode) {
        if (mAvatarAdapter != null) {
            mAvatarAdapter.setEditMode(enableEditMode);
            // The adapter's override also reloads the user's avatars before redrawing, so the
            // cells pick up the new colours and images together.
            mAvatarAdapter.notifyDataSetChanged();

            if (enableEditMode) {
                mRootView.setBackgroundColor(getResources().getColor(R.color.avatar_edit_background));

                mEdit.setVisibility(View.INVISIBLE);
                mAvatarGrid.setBackgroundColor(0xFF404040);
                if (getParentFragment() instanceof AddEmoticonDialogFragment) {
                    ((AddEmoticonDialogFragment) getParentFragment()).setStickerInstructionsVisibility(true);
                    mBottomDivider.setBackgroundColor(0xFF404040);
                }
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "avatars", "button_pressed", "enable_edit_avatars", null);

            } else {
                // The edit button returns only if the user has an avatar set at all.
                MyAvatarsMetadata metadata = mCurrentUser.getAvatars();
                if (metadata != null) {
                    mEdit.setVisibility(View.VISIBLE);
                }

                mRootView.setBackgroundColor(getResources().getColor(android.R.color.white));

                mAvatarConfirmation.setVisibility(View.GONE);
                mConfirmInstructions.setVisibility(View.GONE);
                mAvatarGrid.setVisibility(View.VISIBLE);
                mAvatarGrid.setBackgroundColor(getResources().getColor(R.color.emoticon_divider));
                if (getParentFragment() instanceof AddEmoticonDialogFragment) {
                    ((AddEmoticonDialogFragment) getParentFragment()).setStickerInstructionsVisibility(false);
                    mBottomDivider.setBackgroundColor(getResources().getColor(R.color.emoticon_divider));
                }
            }
        }
    }

    /**
     * Scans the grid's attached child cells by their view-holder tag and returns the image of the
     * first cell bound to the given type, or null.
     */
    protected ImageView getViewForAvatarType(Avatar.AvatarType type) {
        for (int i = 0; i < mAvatarGrid.getChildCount(); i++) {
            View child = mAvatarGrid.getChildAt(i);
            if (child.getTag() instanceof AvatarAdapter.AvatarViewHolder) {
                AvatarAdapter.AvatarViewHolder vh = (AvatarAdapter.AvatarViewHolder) child.getTag();
                if (vh.type == type) {
                    return vh.avatar;
                }
            }
        }

        Log.w(TAG, "Could not find view for type " + type);
        return null;
    }
    /**
     * Starts an edit of one slot, but only with a network connection. It picks a new random file,
     * for example "<random>.jpg" under the external cache dir. It records the slot and prepares
     * the prompt texts, then opens the photo dialog. The dialog's result comes back through
     * onActivityResult.
     */
    @SuppressLint("DefaultLocale")
    protected void handleUpdateAvatar(Avatar.AvatarType type) {

        // check if device connected to network
        if (getActivity() != null) {

            if(!NetworkUtils.hasNetworkConnection(getActivity())) {
                Toast.makeText(getActivity(), getString(R.string.avatar_no_network), Toast.LENGTH_SHORT).show();
            } else {

                mPhotoId = FileUploadService.generateRandomFilename() + ".jpg";
                mPhotoUri = Uri.parse("file://" + getActivity().getExternalCacheDir() + File.separator + mPhotoId);
                mAvatarTypeBeingEdited = type;
                // The slot's display name is lowercased with the default locale and inserted into
                // both prompt templates.
                mConfirmInstructionsText = getString(R.string.avatar_confirm_text, getString(type.getNameId()).toLowerCase());
                mUploadingText = getString(R.string.avatar_uploading, getString(type.getNameId()).toLowerCase());

                final CreatePhotoDialogFragment frag = CreatePhotoDialogFragment.newInstance(mPhotoUri, R.string.avatar_edit_photo_title, -1, false, true);
                frag.show(getFragmentManager(), "dialog");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "avatars", "button_pressed", "add_edit_avatar", null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (getActivity() == null) {
            // No longer attached to an activity!
            return;
        }

        // The intent carries the user's complete avatar set with the new entry added, so the
        // service receives every slot, not just the edited one.
        mUpdateAvatarIntent = new Intent(getActivity(), UpdateProfileService.class);
        MyAvatarsMetadata test = mCurrentUser.getAvatars();
        // A user with no avatars yet gets an empty set, so the first sticker can still be added.
        if (test == null) {
            test = new MyAvatarsMetadata();
        }
        final MyAvatarsMetadata avatars = test;
        final Avatar newAvatar = new Avatar(mAvatarTypeBeingEdited);
        newAvatar.setMedia(mPhotoUri);
        newAvatar.setLocalFilename(mPhotoId);
        // Display path of the resized AVATAR image cached under mPhotoId; confirmAvatarChange and
        // the confirm button show the picture from here.
        newAvatar.setLocalPath("file://" + CacheImageUtils.getImagePath(getActivity(), mPhotoId, Constants.PhotoType.AVATAR));

        avatars.addAvatar(newAvatar);
        mUpdateAvatarIntent.putExtra("avatars", avatars.asJsonString());
        mUpdateAvatarIntent.putExtra("ExtraPushChange", true);

        if(!NetworkUtils.hasNetworkConnection(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.avatar_no_network), Toast.LENGTH_SHORT).show();
        } else {

            // Wait for our service to complete uploading
            mHasConfirmedSticker = false;
            mHasUploadedSticker = false;
            IntentFilter filter = new IntentFilter("com.lanrodex.circus.StickersUpdated");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadedStickerReceiver, filter);
            Log.d(TAG, "Registered broadcast receiver to listen for upload completion");

            // Camera branch: the picture was written to mPhotoUri by the photo dialog.
            if (CreatePhotoDialogFragment.isRequestTakePhoto(requestCode)) {
                if (resultCode != FragmentActivity.RESULT_OK) {
                    // The user cancelled. Don't do anything
                    return;
                }

                if (mPhotoUri != null) {
                    File file = new File(mPhotoUri.getPath());

                    // resize photo and put as avatarType
                    new ResizeAndUploadPhoto.ResizeAndUploadNewPhoto(getActivity(), mPhotoId, Constants.PhotoType.AVATAR, file) {
                        @Override
                        protected void onPostExecute(ResizeAndUploadPhoto.Status result) {
                            // Only a successful upload shows the confirmation panel; a null or
                            // failed status leaves the grid as it was.
                            if (result != null && result.getResult() == ResizeAndUploadPhoto.Status.PhotoUploadResult.Success) {
                                confirmAvatarChange(newAvatar);
                            }

                            super.onPostExecute(result);
                        }
                    }.setFileUploadServiceExtra(mAvatarTypeBeingEdited.getId() + "").execute();
                }
            } else if (CreatePhotoDialogFragment.isRequestPickImage(requestCode)) {
                // Picker branch: needs both an OK result and a returned data URI to resize.
                if (resultCode != FragmentActivity.RESULT_OK || imageReturnedIntent == null || imageReturnedIntent.getData() == null) {
                    Log.w(TAG, "No photo returned on selection.");
                    // The user cancelled. Don't do anything
                    return;
                }


                new ResizeAndUploadPhoto.ResizeAndUploadExistingPhoto(getActivity(), mPhotoId, Constants.PhotoType.AVATAR, imageReturnedIntent) {
                    @Override
                    protected void onPostExecute(final ResizeAndUploadPhoto.Status result) {
                        if (result != null && result.getResult() == ResizeAndUploadPhoto.Status.PhotoUploadResult.Success) {
                            confirmAvatarChange(newAvatar);
                        }

                        super.onPostExecute(result);
                    }
                }.setFileUploadServiceExtra(mAvatarTypeBeingEdited.getId() + "").execute();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoId", mPhotoId);
        outState.putParcelable("photoUri", mPhotoUri);
        // The slot id is omitted when no edit is in progress; onActivityCreated then restores
        // null.
        if (mAvatarTypeBeingEdited != null) {
            outState.putInt(BUNDLE_AVATAR_TYPE_ID, mAvatarTypeBeingEdited.getId());
        }

        outState.putBoolean(BUNDLE_HAS_CONFIRMED_STICKER, mHasConfirmedSticker);
        outState.putBoolean(BUNDLE_HAS_UPLOADED_STICKER, mHasUploadedSticker);
    }

    /**
     * Replaces the grid with the confirmation panel showing the local copy of the new sticker, and
     * re-enables the buttons disabled by an earlier confirm.
     */
    protected void confirmAvatarChange(final Avatar newAvatar) {
        // Show the confirmation view with the new photo
        mEdit.setVisibility(View.INVISIBLE);
        mUploadProgress.setVisibility(View.INVISIBLE);
        mConfirmPhoto.setVisibility(View.VISIBLE);
        mConfirmInstructions.setVisibility(View.VISIBLE);
        mConfirmInstructions.setText(mConfirmInstructionsText);
        ImageLoader.getInstance().displayImage(newAvatar.getLocalPath(), mConfirmPhoto, new AvatarImageLoadingListener(getActivity(), null));
        mAvatarConfirmation.setVisibility(View.VISIBLE);
        mAvatarGrid.setVisibility(View.GONE);
        mConfirmButton.setEnabled(true);
        mTakeAnotherButton.setEnabled(true);
    }

    /**
     * Called after the upload broadcast. It refreshes the application's cached user so the avatar
     * set includes the server's version, then loads the slot's remote media into the image loader
     * cache so the grid can show it quickly.
     */
    protected void preCacheAvatar() {
        // Refresh the application's cached current user
        ((CircusApplication) (getActivity().getApplicationContext())).refreshCachedCurrentUser();

        // Re-get current user
        mCurrentUser = CircusService.INSTANCE.getCurrentUser(getActivity());
        MyAvatarsMetadata avatars = mCurrentUser.getAvatars();
        Avatar newAvatar = avatars.getAvatar(mAvatarTypeBeingEdited);

        // Pre-cache this avatar
        if (newAvatar != null) {
            Log.d(TAG, "Pre-caching sticker at " + newAvatar.getMedia().toString());
            ImageLoader.getInstance().loadImage(newAvatar.getMedia().toString(), null);
        }
    }

    /**
     * NOTE: Only should called on UI thread.
     *
     * Prerequisites: sticker has been confirmed as well as sent to the server.
     *
     * Called when the server has returned data from the sticker upload call.
     */
    @SuppressLint("DefaultLocale")
    protected void onAvatarUploaded() {
        if (getActivity() == null) {
            return;
        }

        if (!mHasConfirmedSticker) {
            Log.d(TAG, "Waiting for sticker to be confirmed before completing.");
            return;
        }

        // Uses the user refreshed by preCacheAvatar, so a null entry here means the server's set
        // lacks this slot.
        MyAvatarsMetadata avatars = mCurrentUser.getAvatars();
        Avatar newAvatar = avatars.getAvatar(mAvatarTypeBeingEdited);

        if (newAvatar == null) {
            Log.w(TAG, "Uploaded avatar is still null: " + mAvatarTypeBeingEdited);
            Toast.makeText(getActivity(), R.string.avatar_could_not_upload, Toast.LENGTH_SHORT).show();
        }

        mAvatarAdapter.notifyDataSetChanged();
        // Leaving edit mode reloads the adapter's metadata and restores the grid and colours.
        toggleEditMode(false);

        mAvatarGrid.setVisibility(View.VISIBLE);
        mAvatarConfirmation.setVisibility(View.GONE);

        // Clearing both flags lets the next edit start a fresh handshake.
        mHasConfirmedSticker = false;
        mHasUploadedSticker = false;
    }

    /**
     * Registered once per upload in onActivityResult. It unregisters itself after the first
     * delivery, so one broadcast completes at most one round.
     */
    protected BroadcastReceiver mUploadedStickerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received stickers updated broadcast.");
            // Marks the upload half of the handshake before onAvatarUploaded checks both flags.
            mHasUploadedSticker = true;

            // This callback is always on UI thread, so its safe to call.
            preCacheAvatar();
            onAvatarUploaded();

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            // Drops the receiver if the broadcast never came; LocalBroadcastManager ignores a
            // receiver that already unregistered itself.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadedStickerReceiver);
        }
    }

    /**
     * Click handler for one slot. It holds the fragment only weakly, so grid cells do not keep a
     * destroyed fragment alive. In edit mode it starts the photo flow. Otherwise it passes the
     * slot's uploaded sticker to the activity and closes the hosting dialog.
     */
    protected static class SelectAvatarClickListener implements View.OnClickListener {
        protected WeakReference<AvatarPageFragment> mFragmentReference;
        protected boolean mIsEditMode;
        protected Avatar.AvatarType mType;

        public SelectAvatarClickListener(AvatarPageFragment fragment, Avatar.AvatarType type) {
            mFragmentReference = new WeakReference<AvatarPageFragment>(fragment);
            mType = type;
            mIsEditMode = false;
        }

        @Override
        public void onClick(View view) {
            AvatarPageFragment fragment = mFragmentReference.get();
            if (fragment == null) {
                Log.w(TAG, "Fragment no longer exists.");
            } else {
                if (mIsEditMode) {
                    fragment.handleUpdateAvatar(mType);
                } else {
                    FragmentActivity activity = fragment.getActivity();
                    if (activity == null) {
                        Log.w(TAG, "Fragment's activity no longer exists.");
                    } else {
                        // The user is re-read at click time rather than taken from the adapter, so
                        // a just-finished upload is seen.
                        CircusUser user = CircusService.INSTANCE.getCurrentUser(activity);
                        MyAvatarsMetadata avatarsMetadata = user.getAvatars();
                        if (avatarsMetadata == null) {
                            Log.w(TAG, "Could not select avatar as user has not specified any avatars");
                        } else {
                            Avatar avatar = avatarsMetadata.getAvatar(mType);
                            if (avatar == null) {
                                Log.i(TAG, "Could not select avatar as user has not specified it yet: " + mType);
                            } else if (avatar.isLocalMedia()) {
                                Log.w(TAG, "Not adding avatar as it is still local media.");
                            } else {
                                if (activity instanceof AddEmoticonDialogFragment.OnSubmitEmoticonListener) {
                                    AddEmoticonDialogFragment.OnSubmitEmoticonListener listener = (AddEmoticonDialogFragment.OnSubmitEmoticonListener) activity;
                                    // The card id comes from the arguments set in newInstance.
                                    listener.onSubmitEmoticon(fragment.getArguments().getString("CardId"), avatar);

                                    Map<String, String> flurryParams = new HashMap<String, String>();
                                    flurryParams.put("StickerType", "Custom" + avatar.getType().toString());
                                    FlurryAgent.logEvent("ChatDialog_SendSticker", flurryParams);
                                    AnalyticsHelper.sendEvent(activity, "avatars", "button_pressed", "use_avatar_" + avatar.getType().toString(), null);

                                }

                                ((DialogFragment) fragment.getParentFragment()).dismiss();
                            }
                        }
                    }
                }
            }
        }

        public boolean isEditMode() {
            return mIsEditMode;
        }

        /**
         * Returns this so callers can chain, as getView and performEditOnAvatar do.
         */
        public SelectAvatarClickListener setIsEditMode(boolean isEditMode) {
            mIsEditMode = isEditMode;
            return this;
        }
    }

    /**
     * One grid cell per avatar type. A listener for each type is created once in the constructor
     * and reattached on every bind, so a type's edit flag lives in its listener, not in the cell.
     */
    protected static class AvatarAdapter extends ArrayAdapter<Avatar.AvatarType> {
        protected boolean mIsEditMode;
        protected Hashtable<Avatar.AvatarType, SelectAvatarClickListener> mClickListeners;
        protected CircusUser mCurrentUser;
        protected MyAvatarsMetadata mMetadata;
        protected AvatarPageFragment mFragment;

        public AvatarAdapter(AvatarPageFragment fragment, CircusUser user, List<Avatar.AvatarType> avatarTypes) {
            super(fragment.getActivity(), -1, avatarTypes);
            mFragment = fragment;
            mCurrentUser = user;
            mMetadata = mCurrentUser.getAvatars();
            // Edit mode when the user has no avatar set or an empty one.
            mIsEditMode = mMetadata == null || !mMetadata.hasAvatars();

            mClickListeners = new Hashtable<Avatar.AvatarType, SelectAvatarClickListener>();
            for (Avatar.AvatarType type : avatarTypes) {
                SelectAvatarClickListener listener = new SelectAvatarClickListener(fragment, type);
                listener.setIsEditMode(mIsEditMode);
                mClickListeners.put(type, listener);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AvatarViewHolder vh;
            // Creates the holder once per new cell; the tag is also how getViewForAvatarType finds
            // a slot's image.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.avatar_list_item, null);

                vh = new AvatarViewHolder();
                vh.avatar = (ImageView) convertView.findViewById(R.id.avatar_image);
                vh.name = (TextView) convertView.findViewById(R.id.avatar_name);
                vh.noAvatar = (TextView) convertView.findViewById(R.id.avatar_no_image);
                convertView.setTag(vh);
            }

            vh = (AvatarViewHolder) convertView.getTag();
            // Recycled cells can move to another position, so the type is rebound every time.
            vh.type = getItem(position);

            if (mIsEditMode) {
                convertView.setBackgroundColor(0xFF333333);
                vh.noAvatar.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.avatar_empty_edit_background_selector));
                vh.noAvatar.setTextColor(0xFF585858);
            } else {
                convertView.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
                vh.noAvatar.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.avatar_empty_background_selector));
                vh.noAvatar.setTextColor(0xFFFFFFFF);
            }

            // Resetting first keeps a recycled cell from carrying the previous slot's image
            // visibility and scale.
            reset(vh);

            Avatar avatar = null;
            if (mMetadata != null) {
                avatar = mMetadata.getAvatar(vh.type);
            }

            if (avatar != null && avatar.getMedia() != null) {
                Log.d(TAG, "Loading " + vh.type.toString() + " avatar from " + avatar.getMedia().toString());
                ImageLoader.getInstance().displayImage(avatar.getMedia().toString(), vh.avatar, new AvatarImageLoadingListener(getContext(), vh.noAvatar));
                vh.noAvatar.setVisibility(View.GONE);
            }

            // A slot without media always uses edit mode. For example, outside edit mode a slot
            // with media sends its sticker, while an empty slot opens the photo flow.
            SelectAvatarClickListener clickListener = mClickListeners.get(vh.type).setIsEditMode(mIsEditMode || avatar == null || avatar.getMedia() == null);
            vh.avatar.setOnClickListener(clickListener);
            vh.noAvatar.setOnClickListener(clickListener);
            vh.name.setText(vh.type.getNameId());
            return convertView;
        }

        protected void reset(AvatarViewHolder vh) {
            vh.avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            vh.avatar.setVisibility(View.GONE);
            vh.noAvatar.setVisibility(View.VISIBLE);
        }

        public AvatarAdapter setEditMode(boolean enableEditMode) {
            mIsEditMode = enableEditMode;
            for (SelectAvatarClickListener listener : mClickListeners.values()) {
                listener.setIsEditMode(mIsEditMode);
            }
            return this;
        }

        /**
         * Re-reads the current user on every refresh, so cells reflect avatars saved since the
         * adapter was built.
         */
        @Override
        public void notifyDataSetChanged() {
            // Refresh the currently cached user
            mCurrentUser = CircusService.INSTANCE.getCurrentUser(getContext());
            mMetadata = mCurrentUser.getAvatars();
            super.notifyDataSetChanged();
        }

        public boolean hasAvatars() {
            return mMetadata != null && mMetadata.hasAvatars();
        }

        /**
         * Forces the slot's listener into edit mode and fires it directly; the view argument is
         * not read by onClick. The listener stays in edit mode until the next bind or setEditMode.
         */
        public AvatarAdapter performEditOnAvatar(Avatar.AvatarType type) {
            if (mClickListeners.containsKey(type)) {
                mClickListeners.get(type).setIsEditMode(true).onClick(null);
            }

            return this;
        }

        /**
         * Cell views plus the type they are bound to, matched by getViewForAvatarType.
         */
        protected static class AvatarViewHolder {
            ImageView avatar;
            TextView name;
            TextView noAvatar;
            Avatar.AvatarType type;
        }
    }
}
