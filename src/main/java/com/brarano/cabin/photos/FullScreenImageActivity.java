/*
 * Shows one image full screen over a black background and offers to save it as a JPEG under the
 * public Pictures/Cabin folder. onCreate works out the target file from the intent's URI, reuses a
 * bitmap from the image loader's memory cache when the cache key finds one, and otherwise loads
 * the image asynchronously. Both paths store the bitmap in mBitmapToSave, which the save button
 * later hands to SavePhotoTask. The save button appears only when mCanSave is true. mCanSave is
 * decided before any loading starts, so both paths can read it. The enter and exit animations move
 * the image between the thumbnail geometry in the delta and scale fields and full size, while
 * fading the background drawable.
 */
package com.brarano.cabin.photos;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.base.AsyncTaskWithDialog;
import com.brarano.cabin.base.CabinBaseActivity;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.utils.BuildUtils;
import com.brarano.utils.FileUtils;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FullScreenImageActivity extends CabinBaseActivity implements View.OnClickListener {

    public static final String TAG = FullScreenImageActivity.class.getSimpleName();

    public static final String EXTRA_IMAGE_URI = "ExtraImageUri";
    public static final String EXTRA_CACHE_KEY = "ExtraCacheKey";
    public static final String EXTRA_LEFT = "ExtraLeft";
    public static final String EXTRA_TOP = "ExtraTop";
    public static final String EXTRA_WIDTH = "ExtraWidth";
    public static final String EXTRA_HEIGHT = "ExtraHeight";
    public static final String EXTRA_ORIENTATION = "ExtraOrientation";

    /**
     * JPEG quality on the 0 to 100 scale that Bitmap.compress takes, used by SavePhotoTask.
     */
    protected static final int SAVED_PHOTO_COMPRESS_QUALITY = 90;
    /**
     * Milliseconds the save button takes to fade out after a successful save.
     */
    protected static final int SAVE_PHOTO_DISAPPEAR_DURATION = 500;

    /**
     * Offsets from full-size position to thumbnail position, used as the starting translation when
     * entering and the end translation when exiting; runExitAnimation may reset both to 0.
     */
    int mLeftDelta, mTopDelta;
    /**
     * Thumbnail-to-full-size ratios, used as the starting scale when entering and the end scale
     * when exiting.
     */
    float mWidthScale, mHeightScale;

    /**
     * Screen orientation at the moment the thumbnail was tapped, compared in runExitAnimation with
     * the current one.
     */
    int mOrientation;
    protected Bitmap mBitmapToSave;
    protected boolean mCanSave;

    ColorDrawable mBackground;
    ImageView mImageView;
    ViewGroup mContainer;
    TimeInterpolator mDecelerator = new DecelerateInterpolator();
    TimeInterpolator mAccelerator = new AccelerateInterpolator();
    protected View mSaveButton;

    ImageLoader mImageLoader;

    /**
     * Base animation length of 500 ms, multiplied by the debug multiplier from Constants.
     */
    private static final int DURATION = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 500;

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        mImageView = (ImageView) findViewById(R.id.full_size_image);
        mSaveButton = findViewById(R.id.save_photo);

        mContainer = (ViewGroup) findViewById(R.id.image_container);
        mContainer.setOnClickListener(this);

        mImageLoader = ImageLoader.getInstance();

        mBackground = new ColorDrawable(Color.BLACK);
        // Using a separate ColorDrawable lets the animations change only its alpha, fading the
        // black backdrop without touching the image.
        mContainer.setBackgroundDrawable(mBackground);

        // Load the image URI from the intent.
        final String uri = getIntent().getStringExtra(EXTRA_IMAGE_URI);
        if (TextUtils.isEmpty(uri)) {
            // Without a URI there is nothing to show or save, so the activity closes at once.
            finish();
        } else {
            final String cacheKey = getIntent().getStringExtra(EXTRA_CACHE_KEY);
            mOrientation = getIntent().getIntExtra(EXTRA_ORIENTATION, Configuration.ORIENTATION_UNDEFINED);

            // Check for a filename
            Uri uriOBject = Uri.parse(uri);
            // The last path segment becomes the saved file's name, so the same source URI always
            // maps to the same file.
            String filename = uriOBject.getLastPathSegment();

            if (TextUtils.isEmpty(filename)) {
                // A random name is used when the URI has no path segment, so such images never
                // match an existing file.
                filename = UUID.randomUUID().toString();
                Log.d(TAG, "Creating random filename as one could not be retrieved.");
            }

            // Lower-casing before the suffix check means "IMG_01.JPG" becomes "img_01.jpg" and
            // gets no second suffix. "photo" becomes "photo.jpg", and "photo.png" becomes
            // "photo.png.jpg".
            filename = filename.toLowerCase();
            if (!filename.endsWith(".jpg")) {
                filename += ".jpg";
            }

            // Check there's an SD card.
            File saveToFile = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File saveToFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cabin");
                saveToFile = new File(saveToFolder, filename);
                FileUtils.ensureParentFoldersCreated(saveToFile, true);

                // An existing file with this name counts as already saved, so saving is offered
                // only for new names.
                if (saveToFile.exists()) {
                    Log.d(TAG, "Not showing save photos button as it already exists: " + saveToFile.getAbsolutePath());
                    mCanSave = false;
                } else {
                    mCanSave = true;
                }
            } else {
                Log.e(TAG, "Could not save file to SD as SD is not mounted.");
                mCanSave = false;
            }

            // The anonymous click handler below can capture only a final variable. This one stays
            // null when storage is not mounted.
            final File finalSaveFile = saveToFile;

            // Used for images that still have to be fetched: the loaded bitmap is kept for saving,
            // and the button is revealed only once there is something to save.
            ImageLoadingListener enableSaveListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);

                    mBitmapToSave = loadedImage;

                    if (mCanSave) {
                        mSaveButton.setVisibility(View.VISIBLE);
                    }
                }
            };

            // Check a memory cache is loaded.
            if (!TextUtils.isEmpty(cacheKey)) {
                // The key comes from the launching thumbnail, so a hit reuses the bitmap already
                // decoded for it.
                mBitmapToSave = mImageLoader.getMemoryCache().get(cacheKey);

                // A recycled bitmap can no longer be drawn, so it is treated as a cache miss and
                // the image is loaded again.
                if (mBitmapToSave != null && !mBitmapToSave.isRecycled()) {
                    mImageView.setImageBitmap(mBitmapToSave);
                    if (mCanSave) {
                        mSaveButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    mImageLoader.displayImage(uri, mImageView, enableSaveListener);
                }
            } else {
                mImageLoader.displayImage(uri, mImageView, enableSaveListener);
            }

            mSaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bitmap is read when the button is clicked, not when the handler is set
                    // up, so it picks up whichever path filled mBitmapToSave.
                    new SavePhotoTask(FullScreenImageActivity.this, getString(R.string.fullscreen_saving_photo), mBitmapToSave) {
                        @SuppressLint("NewApi")
                        @Override
                        protected void onPostExecute(Boolean result) {
                            // Calling super first keeps the base task's result toast.
                            super.onPostExecute(result);

                            if (result) {
                                // ViewPropertyAnimator exists only from Honeycomb on; older
                                // devices hide the button at once.
                                if (BuildUtils.isHoneycombOrGreater()) {
                                    mSaveButton.animate()
                                            .alpha(0f)
                                            .setDuration(SAVE_PHOTO_DISAPPEAR_DURATION)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    // GONE is set only after the fade, so the button
                                                    // cannot be pressed a second time for the same file.
                                                    mSaveButton.setVisibility(View.GONE);
                                                }
                                            });
                                } else {
                                    mSaveButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    }.execute(finalSaveFile);

                    FlurryAgent.logEvent("Misc_SavePhotoToGallery");
                    AnalyticsHelper.sendEvent(mAnalyticsTracker,
                            "photo_dialog",
                            "button_pressed",
                            "save_photo_to_gallery",
                            null);
                }

            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void runEnterAnimation() {
        final long duration = DURATION;
        // Scaling around the top-left corner keeps the image's corner on the thumbnail's corner,
        // so the translation deltas alone place it over the thumbnail.
        mImageView.setPivotX(0);
        mImageView.setPivotY(0);
        mImageView.setScaleX(mWidthScale);
        mImageView.setScaleY(mHeightScale);
        mImageView.setTranslationX(mLeftDelta);
        mImageView.setTranslationY(mTopDelta);

        // Animate scale and translation to go from starting values to new values.
        mImageView.animate().setDuration(duration).scaleX(1f).scaleY(1f).
                translationX(0).translationY(0).setInterpolator(mDecelerator);

        // Use an ObjectAnimator to animate the background alpha value.
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0, 255);
        bgAnim.setDuration(duration);
        bgAnim.start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void runExitAnimation(final Runnable endAction) {
        final long duration = DURATION;
        boolean setToFade = false;

        // If the device rotated since launch, the thumbnail's recorded position no longer fits the
        // screen. The image then shrinks in place around its centre and fades instead. When the
        // orientation extra was missing, mOrientation is ORIENTATION_UNDEFINED, so any defined
        // current orientation takes this branch.
        if (getResources().getConfiguration().orientation != mOrientation) {
            mImageView.setPivotX(mImageView.getWidth() / 2);
            mImageView.setPivotY(mImageView.getHeight() / 2);

            // Setting these to 0 means that the view is placed in its existing position,
            // other than scaling. This results in the main view scaling down in its
            // initial position while fading out.
            mLeftDelta = 0;
            mTopDelta = 0;
            setToFade = true;
        }

        // Animate image back to thumbnail size/location
        mImageView.animate().setDuration(duration).scaleX(mWidthScale).scaleY(mHeightScale)
                .translationX(mLeftDelta).translationY(mTopDelta)
                .withEndAction(endAction)
        ;

        if (setToFade) {
            // This call adds to the same ViewPropertyAnimator started above, so the fade runs
            // together with the scale.
            mImageView.animate().alpha(0f);
        }

        // Fade out background
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0);
        bgAnim.setDuration(duration);
        bgAnim.start();
    }

    @Override
    public void onClick(View v) {
        // Tapping anywhere on the image container behaves like the back button.
        onBackPressed();
    }

    /**
     * Writes a bitmap to the file given to execute() on a background thread, then requests a media
     * scan so the gallery lists it. The result is reported as a toast. The base class supplies the
     * progress dialog and mContextReference.
     */
    public static class SavePhotoTask extends AsyncTaskWithDialog<File, Void, Boolean> {

        protected Bitmap mBitmapToSave;

        public SavePhotoTask(Context context, String dialogText, Bitmap bitmapToSave) {
            super(context, dialogText);

            mBitmapToSave = bitmapToSave;
        }

        @Override
        protected Boolean doInBackground(File... outputFiles) {
            boolean result = false;

            // Only the first file is used. A null or empty argument list skips writing and returns
            // false.
            if (outputFiles != null && outputFiles.length >= 1 && outputFiles[0] != null) {
                File outputFile = outputFiles[0];

                FileOutputStream stream = null;

                try {
                    stream = new FileOutputStream(outputFile);
                    mBitmapToSave.compress(Bitmap.CompressFormat.JPEG, SAVED_PHOTO_COMPRESS_QUALITY, stream);
                    stream.flush();
                    // Success is set only after compress and flush both return without an
                    // exception.
                    result = true;
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Could not write to file as it doesn't exist.", e);
                } catch (IOException e) {
                    Log.w(TAG, "Could not flush stream for saved photo.");
                } finally {
                    // The finally block closes the stream on every path, including when opening it
                    // failed and stream is still null.
                    IoUtils.closeSilently(stream);
                }

                // Add to gallery.
                Context context = mContextReference.get();
                // The context held by the base task may no longer be available. Then the file
                // cannot be scanned into the gallery, and the result is reported as false even if
                // the write worked.
                if (context != null) {
                    MediaScannerConnection.scanFile(context, new String[]{outputFile.getAbsolutePath()},
                            new String[]{"image/jpg"}, new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.d(TAG, "Added photo at " + path + " to gallery at " + uri);
                                }
                            });
                } else {
                    Log.w(TAG, "Context not available, so could not add to gallery.");
                    result = false;
                }
            } else {
                Log.e(TAG, "Could not save photo as no output file provided.");
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Context context = mContextReference.get();

            // With no context left, no toast can be shown, so the result is only logged.
            if (context == null) {
                Log.w(TAG, "No context available to inform result.");
            } else {
                // Show toast with result.
                if (result) {
                    Toast.makeText(context, context.getString(R.string.fullscreen_saved), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.fullscreen_save_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
