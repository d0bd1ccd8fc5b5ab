/*
 * Shows a dialog with three choices: take a new photo into a caller-supplied URI, pick an existing
 * image through a system chooser, or remove the current photo. The newInstance factories pack the
 * options into the arguments bundle, and onCreateView reads them back to set the title and wire
 * the buttons. Capture and pick results come back through onActivityResult, either on this
 * fragment or on its parent fragment when USE_PARENT_FRAGMENT is set, and callers identify them
 * with isRequestPickImage and isRequestTakePhoto. Removal is reported to an OnRemovePhotoListener,
 * taken from the attaching activity or from setRemovePhotoListener. Every button dismisses the
 * dialog, and onDismiss then asks a CabinActivity host to show its reply panel.
 */
package com.lanrodex.circus.photos;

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
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.CabinActivity;
import com.lanrodex.circus.cards.AbstractAddCommentDialogFragment;

/**
 * Allow user to choose a photo to upload. Either by taking a new photo or choosing from
 * the local gallery. 
 * 
 * If user wishes to remove an originally-chosen photo (the card's photo or the user's current profile photo, for example),
 * provide an OnRemovePhotoListener to the DialogFragment.
 */
public class CreatePhotoDialogFragment extends AbstractAddCommentDialogFragment {
	
	/**
	 * Called when the user chooses to remove the currently selected photo. 
	 * Callback occurs when the user presses the "Remove" button.
	 */
	public interface OnRemovePhotoListener {
		public void onRemovePhoto();
	}
    /**
     * Results for these codes are matched only through the two isRequest helpers below, which
     * compare the low 16 bits.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 200;
    private static final int REQUEST_CODE_PICK_IMAGE = 100;
    public static final String TAG = CreatePhotoDialogFragment.class.getSimpleName();
    public static final String TITLE = "Title";
    public static final String ICON = "Icon";
    public static final String PHOTO = "Photo";
    public static final String SHOW_REMOVE = "ShowRemovePhoto";
    public static final String USE_PARENT_FRAGMENT = "UseParentFragment";

    protected TextView mTitle;
    protected View mTakeNewButton;
    protected View mChooseExistingButton;
    protected View mRemovePhotoButton;
    protected OnRemovePhotoListener mRemovePhotoListener;
    
    /**
     * Only the low 16 bits are compared, so a code that reaches the host with higher bits set
     * still matches: 0x10064 & 0xFFFF is 100, which counts as a pick-image request.
     */
    public static boolean isRequestPickImage(int requestCode) {
    	return (requestCode & 0xFFFF) == REQUEST_CODE_PICK_IMAGE;
    }
    
    public static boolean isRequestTakePhoto(int requestCode) {
    	return (requestCode & 0xFFFF) == REQUEST_CODE_TAKE_PHOTO;
    }

    /**
     * A -1 title or icon means "not given", so the key is left out of the bundle and onCreateView
     * falls back to its default.
     */
    public static CreatePhotoDialogFragment newInstance(Uri photoOutputFileUri) {
        return newInstance(photoOutputFileUri, -1, -1, false);
    }

    public static CreatePhotoDialogFragment newInstance(Uri photoOutputFileUri, int titleResId) {
        return newInstance(photoOutputFileUri, titleResId, -1, false);
    }

    public static CreatePhotoDialogFragment newInstance(Uri photoOutputFileUri, int titleResId, int iconResId, boolean showRemovePhotoButton) {
        return newInstance(photoOutputFileUri, titleResId, iconResId, showRemovePhotoButton, false);
    }

    /**
     * useParentFragment only has an effect if the dialog is shown as a child fragment, because the
     * click handlers then start activities on behalf of getParentFragment().
     */
    public static CreatePhotoDialogFragment newInstance(Uri photoOutputFileUri, int titleResId, int iconResId, boolean showRemovePhotoButton, boolean useParentFragment) {
        CreatePhotoDialogFragment frag = new CreatePhotoDialogFragment();
        Bundle args = new Bundle();
        // The key is omitted rather than stored as -1, so getInt's default in onCreateView
        // applies. For example, newInstance(uri) shows choose_photo_default_title.
        if (titleResId != -1) {
            args.putInt(TITLE, titleResId);
        }
        if (iconResId != -1) {
            args.putInt(ICON, iconResId);
        }
        args.putParcelable(PHOTO, photoOutputFileUri);
        args.putBoolean(SHOW_REMOVE, showRemovePhotoButton);
        args.putBoolean(USE_PARENT_FRAGMENT, useParentFragment);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	/* Google Analytics */
    	EasyTracker.getTracker().sendView(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int titleResId = getArguments().getInt(TITLE, R.string.choose_photo_default_title);
        int iconResId = getArguments().getInt(ICON, -1);
        boolean showRemoveButton = getArguments().getBoolean(SHOW_REMOVE, false);
        // The same URI is passed to the camera as EXTRA_OUTPUT, so the captured image is written
        // there, and the receiver of the result reads the photo from that location.
        final Uri photoOutputFileUri = (Uri) getArguments().getParcelable(PHOTO);
        final boolean useParentFragment = getArguments().getBoolean(USE_PARENT_FRAGMENT);
        final View v = getActivity().getLayoutInflater().inflate(R.layout.photo_chooser_options, null);

        mTitle = (TextView) v.findViewById(R.id.dialog_title);
        mTitle.setText(getActivity().getString(titleResId));
        
        mTakeNewButton = v.findViewById(R.id.takePictureImageButton);
        mTakeNewButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT asks the camera app to save the full image at photoOutputFileUri
                // instead of returning a thumbnail in the result data.
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoOutputFileUri);
                
                if (useParentFragment) {
                    // Start from parent fragment so that fragment.onActivityResult(...) is called
                    getActivity().startActivityFromFragment(getParentFragment(), takePhotoIntent, REQUEST_CODE_TAKE_PHOTO);
                } else {
                    startActivityForResult(takePhotoIntent, REQUEST_CODE_TAKE_PHOTO);
                }
                EasyTracker.getTracker().sendEvent("photo_dialog", "button_pressed", "take_photo_button", null);
                // The dialog closes right after the camera is launched, which triggers onDismiss
                // below; the result goes to whichever fragment started the activity, not to the
                // dialog UI.
                dismiss();
            }
        });
        mChooseExistingButton = v.findViewById(R.id.chooseExistingImageButton);
        mChooseExistingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent chooseExistingIntent = new Intent(Intent.ACTION_GET_CONTENT);
            	chooseExistingIntent.setType("image/*");
            	if (useParentFragment) {
            	    // Start from parent fragment so that fragment.onActivityResult(...) is called
                    getActivity().startActivityFromFragment(getParentFragment(), Intent.createChooser(chooseExistingIntent, getResources().getString(R.string.select_photo)), REQUEST_CODE_PICK_IMAGE);
                } else {
                    startActivityForResult(Intent.createChooser(chooseExistingIntent, getResources().getString(R.string.select_photo)), REQUEST_CODE_PICK_IMAGE);
                }
            	EasyTracker.getTracker().sendEvent("photo_dialog", "button_pressed", "gallery_button", null);
            	dismiss();
            }
        });
        
        mRemovePhotoButton = v.findViewById(R.id.remove_photo);
        mRemovePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// With no listener, the button still closes the dialog but nothing is removed and
            	// no analytics event is sent.
            	if (mRemovePhotoListener != null) {
            		mRemovePhotoListener.onRemovePhoto();
            		/* Google Analytics */
                    EasyTracker.getTracker().sendEvent("photo_dialog", "button_pressed", "remove_photo_button", null);
            	}
            	dismiss();
            }
        });
        // When false, the button keeps whatever visibility the layout gives it.
        if (showRemoveButton) {
        	mRemovePhotoButton.setVisibility(View.VISIBLE);
        }

        applyDialogTheme();

        return v;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that implements the interface becomes the listener when the fragment
		// attaches, replacing any listener passed earlier to setRemovePhotoListener.
		if (activity instanceof OnRemovePhotoListener) {
			mRemovePhotoListener = (OnRemovePhotoListener) activity;
		}
	}

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Dismissal by any route, whether a button or cancelling, ends here, so a CabinActivity
        // host gets its reply panel shown again.
        if (getActivity() instanceof CabinActivity) {
            ((CabinActivity) getActivity()).showReplyPanel(true, true);
        }
    }
    
    /**
     * Call this after the fragment has attached if the listener must win over an activity that
     * also implements OnRemovePhotoListener.
     */
    public void setRemovePhotoListener(OnRemovePhotoListener removePhotoListener) {
    	mRemovePhotoListener = removePhotoListener;
    }
}
