/*
 * Runs a small dialog-style screen where the user takes a new photo with the camera, picks one
 * from the gallery, or asks for the current photo to be removed, then hands the chosen image to a
 * resize-and-upload task. onCreate fixes the caller's source, card id, a random target filename
 * and a file URI. onSaveInstanceState keeps these across recreation, so they still match when the
 * camera or picker returns. onActivityResult picks a photo type from the source, and for chat
 * photos with a card id it also prepares a PostCommentService intent. After a successful upload or
 * a confirmed preview it starts that service if there is one, returns RESULT_OK with
 * getResultData, and finishes; cancelled results just finish.
 */
package com.brarano.cabin.photos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.impl.PhotoMetadata;
import com.brarano.cabin.Constants;
import com.brarano.cabin.FileUploadService;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.comments.PostCommentService;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.CacheImageUtils;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class PhotoResultActivity extends CabinFragmentActivity {
    public static final String TAG = PhotoResultActivity.class.getSimpleName();

    /**
     * Returned with no data when the remove button is tapped; that button is shown only when the
     * intent sets EXTRA_SHOW_REMOVE to true.
     */
    public static final int RESULT_CODE_REMOVE_PHOTO = 500;

    /**
     * onActivityResult uses these request codes to tell a camera capture from a gallery pick; any
     * other code just finishes the screen.
     */
    static final int REQUEST_CODE_PICK_IMAGE = 100;
    static final int REQUEST_CODE_TAKE_PHOTO = 200;
    public static final String RESULT_EXTRA_FILENAME = "ExtraFilename";
    public static final String RESULT_EXTRA_CHAT_ID = "ExtraCardId";
    public static final String EXTRA_SHOW_REMOVE = "ExtraShowRemove";
    public static final String EXTRA_ICON = "ExtraIcon";
    public static final String EXTRA_DIALOG_TITLE = "ExtraTitle";
    public static final String EXTRA_CARD_ID = "ExtraCardId";
    public static final String EXTRA_SOURCE = "ExtraPhotoResultSource";
    public static final String EXTRA_PROCESSED_PHOTO_LOCATION = "ExtraProcessedPhotoLocation";

    private static final String BUNDLE_URI = "Uri";
    private static final String BUNDLE_FILENAME = "FileName";


    private View mTakeNewButton;
    private View mChooseExistingButton;
    private View mRemovePhotoButton;

    /**
     * mPhotoFilename names the upload and, for camera shots, the cache file that mPhotoUri points
     * at; both are kept across recreation.
     */
    private String mCardId;
    private String mPhotoFilename;
    private Uri mPhotoUri;

    /**
     * Records where the caller opened this screen; it decides the photo type, the camera facing
     * and whether a comment is posted.
     */
    protected PhotoResultSource mSource;
    protected File mProcessedPhotoLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSkipLoginCheck = true;

        setContentView(R.layout.activity_photo_result);

        // Walks up from the outside container through its parents, each treated as a FrameLayout,
        // and clears the foreground of the first one that has one, then stops.
        View container = findViewById(R.id.outside_container);
        while (container.getParent() != null) {
            FrameLayout view = (FrameLayout) container.getParent();
            if (view.getForeground() != null) {
                view.setForeground(null);
                break;
            }
            container = view;
        }

        boolean showRemove = getIntent().getBooleanExtra(EXTRA_SHOW_REMOVE, false);

        mTakeNewButton = findViewById(R.id.takePictureImageButton);
        mTakeNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera app writes its full-size image to mPhotoUri, which onActivityResult
                // later reads back as a File.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                // Settings, Signup and CustomSticker ask for the front camera through this extra;
                // Chat leaves the camera app's default.
                if (mSource == PhotoResultSource.Settings || mSource == PhotoResultSource.Signup || mSource == PhotoResultSource.CustomSticker) {
                    intent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
                startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);

                FlurryAgent.logEvent("ChatDialog_TakeNewPhoto");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "photo_dialog", "button_pressed", "take_photo_button", null);
            }
        });

        mChooseExistingButton = findViewById(R.id.chooseExistingImageButton);
        mChooseExistingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_photo)), REQUEST_CODE_PICK_IMAGE);

                FlurryAgent.logEvent("ChatDialog_PickFromGallery");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "photo_dialog", "button_pressed", "gallery_button", null);
            }
        });

        mRemovePhotoButton = findViewById(R.id.remove_photo);
        mRemovePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_CODE_REMOVE_PHOTO without an intent, so the caller has to act on
                // the code alone.
                setResult(RESULT_CODE_REMOVE_PHOTO);
                finish();

                FlurryAgent.logEvent("ChatDialog_RemovePhoto");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "photo_dialog", "button_pressed", "remove_photo_button", null);
            }
        });

        // The remove button is shown only on request; otherwise it keeps whatever visibility the
        // layout gives it.
        if (showRemove) {
            mRemovePhotoButton.setVisibility(View.VISIBLE);
        }

        // Restores the saved filename and URI instead of making new ones; a fresh random name here
        // would no longer match the file the camera was told to write.
        if (savedInstanceState != null) {
            mSource = PhotoResultSource.fromValue(savedInstanceState.getString(EXTRA_SOURCE));
            mCardId = savedInstanceState.getString(EXTRA_CARD_ID);
            mPhotoFilename = savedInstanceState.getString(BUNDLE_FILENAME);
            mPhotoUri = savedInstanceState.getParcelable(BUNDLE_URI);
            String processedPhotoLocationPath = savedInstanceState.getString(EXTRA_PROCESSED_PHOTO_LOCATION);
            if (!TextUtils.isEmpty(processedPhotoLocationPath)) {
                mProcessedPhotoLocation = new File(processedPhotoLocationPath);
            }
        } else {
            // fromValue turns a missing or unknown source into Chat.
            mSource = PhotoResultSource.fromValue(getIntent().getStringExtra(EXTRA_SOURCE));
            mCardId = getIntent().getStringExtra(EXTRA_CARD_ID);
            mPhotoFilename = FileUploadService.generateRandomFilename() + ".jpg";
            mPhotoUri = Uri.parse("file://" + this.getExternalCacheDir() + File.separator + mPhotoFilename);

            String processedPhotoLocationPath = getIntent().getStringExtra(EXTRA_PROCESSED_PHOTO_LOCATION);
            if (!TextUtils.isEmpty(processedPhotoLocationPath)) {
                mProcessedPhotoLocation = new File(processedPhotoLocationPath);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(EXTRA_CARD_ID, mCardId);
        outState.putString(BUNDLE_FILENAME, mPhotoFilename);
        outState.putParcelable(BUNDLE_URI, mPhotoUri);
        // The source is saved by its enum name so that fromValue can map it back; a null source is
        // restored as Chat.
        outState.putString(EXTRA_SOURCE, mSource != null ? mSource.toString() : null);

        outState.putString(EXTRA_PROCESSED_PHOTO_LOCATION, mProcessedPhotoLocation != null ? mProcessedPhotoLocation.getAbsolutePath() : null);
    }

    /**
     * Finishes without calling setResult, so the caller gets Activity's default RESULT_CANCELED.
     */
    public void onOutsideClick(View view){
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.v(TAG, "activity.onActivityResult: " + requestCode + " " + resultCode);

        final Intent intent;
        final Constants.PhotoType type;
        final Intent finalResultIntent;
        // Chat needs a non-empty card id to get a comment intent; Chat without one, or any source
        // not listed below, logs an error and returns without finishing.
        if (mSource == PhotoResultSource.Chat && !TextUtils.isEmpty(mCardId)) {
            Log.d(TAG, "Handling photo result for posting to card");
            type = Constants.PhotoType.COMMENT;
            intent = new Intent(this, PostCommentService.class);
            intent.putExtra("ExtraMediaFileName", mPhotoFilename);
            intent.putExtra("ExtraMediaType", MediaType.PHOTO.toString());
            intent.putExtra("ExtraParentID", mCardId);
            finalResultIntent = intent;
        } else if (mSource == PhotoResultSource.Signup) {
            type = Constants.PhotoType.PROFILE;
            intent = null;
            finalResultIntent = null;
        } else if (mSource == PhotoResultSource.Settings) {
            type = Constants.PhotoType.PROFILE;
            intent = null;
            finalResultIntent = null;
        } else {
            Log.e(TAG, "Invalid input to photo result activity");
            return;
        }

        if (resultCode == RESULT_OK) {
            // Only Chat with a card id reaches here with a non-null intent, so the mSource check
            // guards the putExtra; the URL points at the cached COMMENT copy of the image, found
            // by filename.
            if (mPhotoUri != null && mSource == PhotoResultSource.Chat) {
                intent.putExtra("ExtraMediaUrl", "file://" + CacheImageUtils.getImagePath(this, mPhotoFilename, Constants.PhotoType.COMMENT));
            }

            final Context appContext = this.getApplicationContext();

            if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                if (resultCode == RESULT_OK && mPhotoUri != null) {
                    // Reads the camera output from the path given in EXTRA_OUTPUT; the task
                    // resizes and uploads it under mPhotoFilename.
                    final File file = new File(mPhotoUri.getPath());

                    new ResizeAndUploadPhoto.ResizeAndUploadNewPhoto(this, mPhotoFilename, type, file) {
                        @Override
                        protected void onPostExecute(Status status) {

                            // Uses the application context captured above, so starting the service
                            // doesn't depend on this activity, which finishes right after.
                            if (finalResultIntent != null && appContext != null && status != null && status.getResult() == Status.PhotoUploadResult.Success) {
                                if (!TextUtils.isEmpty(mCardId)) {
                                    // Attaches the upload status's width and height as
                                    // PhotoMetadata JSON; a 1024x768 result, for example, carries
                                    // those two numbers.
                                    finalResultIntent.putExtra("ExtraAdditionalMetadata", new PhotoMetadata(status.getWidth(), status.getHeight()).asJsonString());
                                }

                                appContext.startService(finalResultIntent);
                            }

                            // finish() runs whatever the status is, so a failed upload closes the
                            // screen without RESULT_OK.
                            super.onPostExecute(status);

                            if (status != null && status.getResult() == Status.PhotoUploadResult.Success) {
                                setResult(RESULT_OK, getResultData());
                            }
                            finish();
                        }
                    }.setProcessedPhotoLocation(mProcessedPhotoLocation)
                            .execute();
                }
            } else if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    // setPreviewPhoto(true) shows the picked image first, and onPreviewConfirmed
                    // runs after that.
                    new ResizeAndUploadPhoto.ResizeAndUploadExistingPhoto(this, mPhotoFilename, type, data) {
                        @Override
                        protected void onPreviewConfirmed(Status status) {

                            // Unlike the camera path, WaitingForConfirmation is accepted here as
                            // well as Success.
                            if (status != null && (status.getResult() == Status.PhotoUploadResult.Success || status.getResult() == Status.PhotoUploadResult.WaitingForConfirmation)) {
                                if (finalResultIntent != null) {
                                    if (!TextUtils.isEmpty(mCardId)) {
                                        finalResultIntent.putExtra("ExtraAdditionalMetadata", new PhotoMetadata(status.getWidth(), status.getHeight()).asJsonString());
                                    }

                                    startService(finalResultIntent);
                                }
                                setResult(RESULT_OK, getResultData());
                            }
                            finish();
                        }
                    }
                            .setPreviewPhoto(true)
                            .setProcessedPhotoLocation(mProcessedPhotoLocation)
                            .execute();
                } else {
                    // A cancelled or empty pick closes the screen without setting a result.
                    Log.w(TAG, "No photo returned on selection.");
                    finish();
                }
            } else {
                finish();
            }
        } else {
            // Any non-OK result, such as a cancelled camera, finishes without a result.
            finish();
        }
    }

    /**
     * The card id is added only when it is non-empty; the filename is always added, so the caller
     * can find the uploaded image by name.
     */
    protected Intent getResultData() {
        Intent result = new Intent();
        if (!TextUtils.isEmpty(mCardId)) {
            result.putExtra(RESULT_EXTRA_CHAT_ID, mCardId);
        }
        result.putExtra(RESULT_EXTRA_FILENAME, mPhotoFilename);
        return result;
    }

    public enum PhotoResultSource  {
        Chat,
        Signup,
        Settings,
        CustomSticker;

        /**
         * Matches by exact enum name. For example, "Signup" gives Signup, but "signup" logs a
         * warning and gives Chat; null or empty gives Chat without a warning.
         */
        public static PhotoResultSource fromValue(String value) {
            if (!TextUtils.isEmpty(value)) {
                for (PhotoResultSource type : values()) {
                    if (type.toString().equals(value)) {
                        return type;
                    }
                }

                Log.w(TAG, "Unknown source provided, defaulting to chat: " + value);
                return Chat;
            } else {
                return Chat;
            }
        }
    }
}
