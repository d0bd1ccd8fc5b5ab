/*
 * Full-screen, non-cancelable dialog that previews a chosen photo and offers two ways out:
 * confirm, or pick another image from a chooser. The owner sets the bitmap with updatePreview,
 * which cross-fades from the progress view to the image. The owner reveals the buttons with
 * setConfirmAction, whose runnable runs on confirm. Both work on views created in onCreateView, so
 * they must be called after the view exists.
 */
package com.brarano.cabin.photos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinDialogFragment;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.CircusAnimationUtils;
import com.brarano.utils.BuildUtils;
import com.flurry.android.FlurryAgent;

public class PhotoPreviewFragment extends CabinDialogFragment {

    protected static final int BUTTONS_APPEAR_DURATION = 200;

    private static final String TAG = PhotoPreviewFragment.class.getSimpleName();

    protected Runnable mConfirmAction;
    protected ImageView mPreview;
    protected boolean mIsConfirmed;
    protected ProgressBar mProgressBar;
    protected View mProgressHolder;
    protected View mProgressText;
    protected View mButtonsHolder;

    /**
     * The flag chooses whether the chooser result goes to the parent fragment or to this fragment.
     */
    public static PhotoPreviewFragment newInstance(boolean useParentFragment) {
        PhotoPreviewFragment fragment = new PhotoPreviewFragment();

        Bundle args = new Bundle();
        args.putBoolean("UseParentFragment", useParentFragment);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FullScreenOverlay);
        // Reset on each creation, so isConfirmed reports only a confirm press made in this
        // instance.
        mIsConfirmed = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Back presses and outside taps cannot dismiss the dialog; only the confirm and retake
        // buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_preview, null);

        mPreview = (ImageView) v.findViewById(R.id.full_size_image);
        mProgressHolder = v.findViewById(R.id.load_photo_progress_holder);
        mProgressBar = (ProgressBar) v.findViewById(R.id.load_photo_progress);
        mProgressText = v.findViewById(R.id.load_photo_progress_text);
        mButtonsHolder = v.findViewById(R.id.buttons_holder);

        // Set up the buttons.
        v.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismissing, so code reacting to the dismissal already
                // sees the confirmed state.
                mIsConfirmed = true;
                dismiss();

                if (mConfirmAction != null) {
                    mConfirmAction.run();
                }

                FlurryAgent.logEvent("ChatDialog_ConfirmGalleryPhoto");
                AnalyticsHelper.sendEvent(mAnalyticsTracker,
                        "photo_dialog",
                        "button_pressed",
                        "confirm_gallery_photo",
                        null);
            }
        });

        v.findViewById(R.id.retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // The key defaults to true, so arguments without it still route the result to the
                // parent fragment. With no arguments at all, this fragment receives the result
                // under request code 100.
                if (getArguments() != null && getArguments().getBoolean("UseParentFragment", true)) {
                    getActivity().startActivityFromFragment(getParentFragment(),
                            Intent.createChooser(intent, getResources().getString(R.string.select_photo)),
                            100);
                } else {
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_photo)),
                            100);
                }
                dismiss();

                FlurryAgent.logEvent("ChatDialog_CancelGalleryPhoto");
                AnalyticsHelper.sendEvent(mAnalyticsTracker,
                        "photo_dialog",
                        "button_pressed",
                        "reselect_gallery_photo",
                        null);
            }
        });

        return v;
    }

    @SuppressLint("NewApi")
    public void updatePreview(Bitmap bitmap) {
        mPreview.setImageBitmap(bitmap);
        // Swaps the progress holder for the preview image, so the spinner stays up until a bitmap
        // arrives.
        CircusAnimationUtils.fadeInOutViews(mProgressHolder, mPreview);
    }

    public boolean isConfirmed() {
        return mIsConfirmed;
    }

    @SuppressLint("NewApi")
    public PhotoPreviewFragment setConfirmAction(Runnable callbackAction) {
        mConfirmAction = callbackAction;

        // Older platforms lack view alpha animation, so the buttons simply appear.
        if (BuildUtils.isHoneycombMR1OrGreater()) {
            mButtonsHolder.setAlpha(0);
            mButtonsHolder.setVisibility(View.VISIBLE);
            mButtonsHolder.animate().alpha(1).setDuration(BUTTONS_APPEAR_DURATION);
        } else {
            mButtonsHolder.setVisibility(View.VISIBLE);
        }

        return this;
    }

    public interface OnPhotoPreviewConfirmedListener {
        public void onPhotoConfirmed(Runnable continueAction);
    }
}
