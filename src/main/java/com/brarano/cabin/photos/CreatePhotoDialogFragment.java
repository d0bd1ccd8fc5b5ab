/*
 * Dialog fragment offering three photo actions: take a new photo with the camera, pick an existing
 * image, or remove the current photo. newInstance packs the title, icon, output URI and flags into
 * the arguments, and onCreateView reads them back when it builds the buttons. The camera and
 * picker buttons start an activity for a result with fixed request codes, then log analytics and
 * dismiss the dialog. The result goes either to this fragment or, with the parent-fragment flag,
 * to its parent fragment. Receivers use isRequestTakePhoto and isRequestPickImage to tell the two
 * results apart. Removal is handed to an OnRemovePhotoListener.
 */
package com.brarano.cabin.photos;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.brarano.cabin.comments.AbstractAddCommentDialogFragment;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

/**
 * Dialog offering to take a new photo, pick an existing one, or remove the current photo.
 */
public class CreatePhotoDialogFragment extends AbstractAddCommentDialogFragment {
    public static final String TAG = CreatePhotoDialogFragment.class.getSimpleName();

    /**
     * The two request codes must stay distinct and fit in 16 bits, because the helpers below
     * compare only the masked lower bits.
     */
    static final int REQUEST_CODE_TAKE_PHOTO = 200;
    static final int REQUEST_CODE_PICK_IMAGE = 100;
    public static final String TITLE = "Title";
    public static final String ICON = "Icon";
    public static final String PHOTO = "Photo";
    public static final String SHOW_REMOVE = "ShowRemovePhoto";
    public static final String USE_PARENT_FRAGMENT = "UseParentFragment";

    protected View mTakeNewButton;
    protected View mChooseExistingButton;
    protected View mRemovePhotoButton;
    protected TextView mTitle;
    protected OnRemovePhotoListener mRemovePhotoListener;

    public static final String BUNDLE_PHOTO_URI = "photoUri";
    public static final String BUNDLE_PHOTO_ID = "photoId";

    // Only the lower 16 bits are compared, since fragment request codes carry extra bits above them
    public static boolean isRequestPickImage(int requestCode) {
        // Worked example: a routed code of 0x10064 masked with 0xFFFF gives 0x64, which is 100, so
        // it counts as a pick-image result.
        return (0xFFFF & requestCode) == REQUEST_CODE_PICK_IMAGE;
    }

    public static boolean isRequestTakePhoto(int requestCode) {
        return (0xFFFF & requestCode) == REQUEST_CODE_TAKE_PHOTO;
    }

    public static CreatePhotoDialogFragment newInstance(Uri uri) {
        // Passing -1 means "not set": the TITLE and ICON keys are left out, so onCreateView falls
        // back to the default title string.
        return newInstance(uri, -1, -1, false);
    }

    public static CreatePhotoDialogFragment newInstance(Uri uri, int titleId) {
        return newInstance(uri, titleId, -1, false);
    }

    public static CreatePhotoDialogFragment newInstance(Uri uri, int titleId, int iconId, boolean showRemovePhoto) {
        return newInstance(uri, titleId, iconId, showRemovePhoto, false);
    }

    public static CreatePhotoDialogFragment newInstance(Uri uri, int titleId, int iconId, boolean showRemovePhoto, boolean useParentFragment) {
        final CreatePhotoDialogFragment fragment = new CreatePhotoDialogFragment();
        final Bundle args = new Bundle();
        // Because -1 is the sentinel, the key is only stored for a real resource id.
        if (titleId != -1) {
            args.putInt(TITLE, titleId);
        }

        if (iconId != -1) {
            args.putInt(ICON, iconId);
        }
        // This URI is only used as EXTRA_OUTPUT for the camera; the gallery picker ignores it.
        args.putParcelable(PHOTO, uri);
        args.putBoolean(SHOW_REMOVE, showRemovePhoto);
        args.putBoolean(USE_PARENT_FRAGMENT, useParentFragment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the default title resource when newInstance was given no title id.
        final int titleId = getArguments().getInt(TITLE, R.string.choose_photo_default_title);
        getArguments().getInt(ICON, -1);
        final boolean showRemovePhotoButton = getArguments().getBoolean(SHOW_REMOVE, false);
        final Uri uri = getArguments().getParcelable(PHOTO);
        final boolean useParentFragment = getArguments().getBoolean(USE_PARENT_FRAGMENT);

        final View v = getActivity().getLayoutInflater().inflate(R.layout.photo_chooser_options, null);
        mTitle = (TextView) v.findViewById(R.id.dialog_title);
        mTitle.setText(getActivity().getString(titleId));
        mTakeNewButton = v.findViewById(R.id.takePictureImageButton);
        mTakeNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent capturePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes the captured image to this URI instead of returning it in
                // the result intent.
                capturePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                // With the flag set, the activity routes the result to the parent fragment's
                // onActivityResult. This matters because this dialog is dismissed straight away.
                if (useParentFragment) {
                    getActivity().startActivityFromFragment(
                            getParentFragment(),
                            capturePhotoIntent,
                            REQUEST_CODE_TAKE_PHOTO
                    );
                } else {
                    // Without the flag, this fragment receives the result, tagged with the
                    // take-photo request code.
                    startActivityForResult(
                        capturePhotoIntent,
                        REQUEST_CODE_TAKE_PHOTO
                    );
                }

                FlurryAgent.logEvent("ChatDialog_TakeNewPhoto");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "photo_dialog", "button_pressed", "take_photo_button", null);
                dismiss();
            }
        });

        mChooseExistingButton = v.findViewById(R.id.chooseExistingImageButton);
        mChooseExistingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent openGalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                // Limits the picker to image MIME types, and createChooser shows the select_photo
                // title over the available apps.
                openGalleryIntent.setType("image/*");
                if (useParentFragment) {
                    getActivity().startActivityFromFragment(
                            getParentFragment(),
                            Intent.createChooser(
                                openGalleryIntent,
                                    getResources().getString(R.string.select_photo)
                            ),
                            REQUEST_CODE_PICK_IMAGE
                    );
                }
                else {
                    startActivityForResult(
                        Intent.createChooser(
                            openGalleryIntent,
                            getResources().getString(R.string.select_photo)
                        ),
                        REQUEST_CODE_PICK_IMAGE
                    );
                }

                FlurryAgent.logEvent("ChatDialog_PickFromGallery");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "photo_dialog", "button_pressed", "gallery_button", null);
                dismiss();
            }
        });

        mRemovePhotoButton = v.findViewById(R.id.remove_photo);
        mRemovePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the click only dismisses the dialog; nothing is removed and no
                // analytics event is sent.
                if (mRemovePhotoListener != null) {
                    mRemovePhotoListener.onRemovePhoto();

                    FlurryAgent.logEvent("ChatDialog_RemovePhoto");
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "photo_dialog", "button_pressed", "remove_photo_button", null);
                }
                dismiss();
            }
        });
        // The remove button is only forced visible when requested; otherwise it keeps the
        // visibility set in the layout.
        if (showRemovePhotoButton) {
            mRemovePhotoButton.setVisibility(View.VISIBLE);
        }

        applyDialogTheme();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is only taken from the activity if the activity implements the interface.
        // Since onAttach runs when the fragment attaches, it overwrites a listener set earlier
        // through setRemovePhotoListener.
        if (activity instanceof OnRemovePhotoListener) {
            mRemovePhotoListener = (OnRemovePhotoListener) activity;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Lets a caller that is not the host activity receive remove requests. Calling it after attach
     * keeps it from being overwritten by onAttach.
     */
    public void setRemovePhotoListener(OnRemovePhotoListener listener) {
        mRemovePhotoListener = listener;
    }

    /**
     * Called when the user taps the remove button, just before the dialog is dismissed.
     */
    public interface OnRemovePhotoListener {
        void onRemovePhoto();
    }
}
