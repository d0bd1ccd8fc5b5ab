/*
 * Prepares a chosen photo for upload off the UI thread. A subclass supplies a file descriptor for
 * the source image and may set a rotation. The background step decodes the image scaled to the
 * photo type's maximum size, rotates it, hands it to the progress listener and caches it under the
 * file key. onPreExecute shows a progress dialog. onPostExecute closes the dialog, alerts the user
 * on retrieval or load failures, and on success starts FileUploadService for the cached file.
 * getImageFileDescriptor and cleanupFileDescriptor run in that order inside doInBackground and
 * share the stream fields that the subclasses keep.
 */
package com.lanrodex.circus.photos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.cabin.R;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.FileUploadService;
import com.lanrodex.circus.utils.ByteUtils;
import com.lanrodex.circus.utils.CacheImageUtils;
import com.lanrodex.circus.utils.FileUtils;
import com.lanrodex.circus.utils.ImageUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Takes a photo location and key and loads the image from the device.
 * Will resize and upload the photo using the FileUploadService.
 */
public abstract class ResizeAndUploadPhoto extends AsyncTask<Void, Bitmap, ResizeAndUploadPhoto.Status> {

    private static final String TAG = ResizeAndUploadPhoto.class.getSimpleName();

    /**
     * Key for the photo: the cache entry name, the upload name, and the cache file name in
     * ResizeAndUploadExistingPhoto.
     */
    protected String mFileName;
    /**
     * Optional extra destination set through setProcessedPhotoLocation; when non-null the
     * processed bitmap is also written there, and that write's result is ignored.
     */
    protected File mProcessedPhotoLocation;
    protected Constants.PhotoType mType;
    /**
     * Held weakly, so once the activity is collected get() returns null and the dialog, caching,
     * alert and service steps are skipped.
     */
    protected WeakReference<Activity> mContext;
    protected WeakReference<OnPhotoProgressListener> mPhotoProgressListener;

    protected ProgressDialog mDialog;

    /**
     * Longest side allowed for the decoded bitmap, taken from the photo type at construction.
     */
    protected int mMaxPhotoDimension;
    /**
     * Clockwise degrees applied after decoding; a subclass's getImageFileDescriptor sets it before
     * the decode reads it, and 0 skips rotation.
     */
    protected int mRotation = 0;

    /**
     * An activity that implements OnPhotoProgressListener is registered as the listener here;
     * setPhotoProgressListener replaces it.
     */
    public ResizeAndUploadPhoto(final Activity context,
                                final String fileKey,
                                final Constants.PhotoType type) {
        mContext = new WeakReference<Activity>(context);
        if (context instanceof OnPhotoProgressListener) {
            mPhotoProgressListener = new WeakReference<OnPhotoProgressListener>((OnPhotoProgressListener) context);
        }
        mFileName = fileKey;
        mMaxPhotoDimension = type.getMaxSize();
        mType = type;
    }

    /**
     * Protected so subclasses can change how rotation is detected; both subclasses call it on the
     * file they are about to read.
     */
    protected int getRotation(File imageFile) {
        return ImageUtils.getRotation(imageFile);
    }

    /**
     * Runs on the UI thread; only the first bitmap is forwarded, and a missing, collected or
     * null-valued listener or bitmap is ignored.
     */
    @Override
    protected void onProgressUpdate(Bitmap... values) {
        super.onProgressUpdate(values);
        if (mPhotoProgressListener != null && values != null
                && values.length > 0 && values[0] != null ) {
            OnPhotoProgressListener listener = mPhotoProgressListener.get();
            if (listener != null) {
                listener.updatePhoto(values[0]);
            }
        }
    }

    /**
     * Returns this so it can be chained before execute(); the listener is held weakly like the
     * activity.
     */
    public ResizeAndUploadPhoto setPhotoProgressListener(final OnPhotoProgressListener listener) {
        mPhotoProgressListener = new WeakReference<OnPhotoProgressListener>(listener);
        return this;
    }

    public ResizeAndUploadPhoto setProcessedPhotoLocation(final File location) {
        mProcessedPhotoLocation = location;
        return this;
    }

    /**
     * Returns a readable descriptor for the source image, or null, which doInBackground reports as
     * CouldNotRetrievePhoto; implementations may set mRotation.
     */
    protected abstract FileDescriptor getImageFileDescriptor();

    /**
     * Called from doInBackground's finally block, so it runs after a successful decode, after
     * every early return, and also when the descriptor was null.
     */
    protected abstract void cleanupFileDescriptor();

    @Override
    protected Status doInBackground(Void... params) {
        // Garbage collect to make sure we have room for this bitmap
        Runtime.getRuntime().gc();
        Log.v(TAG, "Start resize for " +  mFileName);

        // Generate a scaled down bitmap.
        Bitmap scaledUserImage;
        // Obtained just before the try, so the finally block still cleans up when this returns
        // null.
        FileDescriptor chosenPhotoFd = getImageFileDescriptor();
        try {
            if (chosenPhotoFd == null) {
                Log.w(TAG, "Could not retrieve photo.");
                return new Status(Status.PhotoUploadResult.CouldNotRetrievePhoto);
            }
            scaledUserImage = ImageUtils.loadScaledBitmapFromFile(
                    chosenPhotoFd, mMaxPhotoDimension);
            if (scaledUserImage == null) {
                Log.w(TAG, "Could not load photo from file descriptor.");
                return new Status(Status.PhotoUploadResult.CouldNotLoadPhoto);
            }

            // The rotated copy gets the rotated size, e.g. an 800x600 decode with mRotation 90
            // becomes 600x800. The original is recycled, and the Status dimensions come from the
            // rotated bitmap.
            if (mRotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(mRotation);
                Bitmap rotatedImage = Bitmap.createBitmap(scaledUserImage,
                        0,
                        0,
                        scaledUserImage.getWidth(),
                        scaledUserImage.getHeight(),
                        matrix,
                        false);
                scaledUserImage.recycle();
                scaledUserImage = rotatedImage;
                Log.d(TAG, "Rotated image " + mRotation + " degrees");
            }

            // Allow display of the processed image in the UI thread
            publishProgress(scaledUserImage);

            // Without a live activity, caching is skipped entirely and the task still reports
            // Success.
            final Context context = mContext.get();
            if (context != null) {
                if (mProcessedPhotoLocation != null) {
                    CacheImageUtils.cachePhoto(mContext.get(), mProcessedPhotoLocation, scaledUserImage);
                }
                // A cache failure still carries the bitmap size; onPostExecute then neither shows
                // an alert nor starts the upload.
                if (!CacheImageUtils.cachePhoto(mContext.get(), mFileName, scaledUserImage, mType)) {
                    Log.w(TAG, "Could not cache photo.");
                    return new Status(Status.PhotoUploadResult.CouldNotCachePhoto, scaledUserImage.getWidth(),
                            scaledUserImage.getHeight());
                }
            }
        } finally {
            // Runs before any return above, so the subclass's input stream is closed once decoding
            // no longer needs it.
            cleanupFileDescriptor();
        }

        // Width and height are those of the final, possibly rotated, bitmap.
        return new Status(Status.PhotoUploadResult.Success, scaledUserImage.getWidth(),
                scaledUserImage.getHeight());
    }

    @Override
    protected void onPostExecute(final Status status) {
        super.onPostExecute(status);
        Context context = mContext.get();
        if (context != null) {
            // dismiss() can throw IllegalArgumentException here, and it is logged instead of
            // ending the callback.
            if (mDialog != null && mDialog.isShowing()) {
                try {
                    mDialog.dismiss();
                } catch (IllegalArgumentException iae) {
                    Log.w(TAG, "Encountered exception when attempting to dismiss progress dialog.",
                            iae);
                }
            }

            // Alert the user to the error if we could not load the image.
            boolean errorOccured = status != null && status.getResult() !=
                    Status.PhotoUploadResult.Success
                    && status.getResult() != Status.PhotoUploadResult.CouldNotCachePhoto;
            // NoNetworkConnection also counts as an error but matches neither message branch, so
            // its alert has only the title and OK button; CouldNotLoadPhoto, for example, shows
            // the cannot-load message.
            if (errorOccured && context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext.get());
                builder.setTitle(R.string.status_process_photo_error);
                if (status.getResult() == Status.PhotoUploadResult.CouldNotRetrievePhoto) {
                    builder.setMessage(R.string.status_process_photo_cannot_retrieve);
                } else if (status.getResult() == Status.PhotoUploadResult.CouldNotLoadPhoto) {
                    builder.setMessage(R.string.status_process_photo_cannot_load);
                }
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }

            // The service is started only when no error was reported to the user and the photo
            // was cached, whenever the activity is still alive.
            if (!errorOccured && context != null
                    && (status == null || status.getResult() != Status.PhotoUploadResult.CouldNotCachePhoto)) {
                // Built from the same key and type that doInBackground passed to cachePhoto, so
                // the service gets the location of that cached photo.
                final String savedLocation = CacheImageUtils.getImagePath(context, mFileName, mType);

                // The extras are passed as plain string keys; the content type is the enum name
                // from toString().
                Intent fileUploadService = new Intent(context, FileUploadService.class);
                fileUploadService.putExtra("ExtraFilePath", savedLocation);
                fileUploadService.putExtra("ExtraName", mFileName);
                // Only CARD, COMMENT and PROFILE map to a content type; any other type starts the
                // service without the ExtraContentType extra.
                if (Constants.PhotoType.CARD == mType) {
                    fileUploadService.putExtra("ExtraContentType",
                            FileUploadService.ContentType.Card.toString());
                } else if (Constants.PhotoType.COMMENT == mType) {
                    fileUploadService.putExtra("ExtraContentType",
                            FileUploadService.ContentType.Comment.toString());
                } else if (Constants.PhotoType.PROFILE == mType) {
                    fileUploadService.putExtra("ExtraContentType",
                            FileUploadService.ContentType.Profile.toString());
                }
                context.startService(fileUploadService);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = mContext.get();
        if (context != null) {
            // Indeterminate and not cancelable, so the dialog stays until onPostExecute dismisses
            // it; with no live activity no dialog is created and mDialog stays null.
            mDialog = ProgressDialog.show(context, null,
                    context.getString(R.string.status_process_photo), true, false);
        }
    }

    /**
     * Result of one run: the outcome plus the processed bitmap's size, which is 0x0 when no bitmap
     * was produced.
     */
    public static class Status {
        protected PhotoUploadResult mResult;
        protected int mWidth;
        protected int mHeight;

        public enum PhotoUploadResult {
            Success,
            CouldNotRetrievePhoto,
            CouldNotLoadPhoto,
            CouldNotCachePhoto,
            NoNetworkConnection
        }

        /**
         * Private, so only the enclosing task creates instances; failures before decoding use this
         * zero-size form.
         */
        private Status(final PhotoUploadResult result) {
            mResult = result;
            mWidth = 0;
            mHeight = 0;
        }

        private Status(final PhotoUploadResult result, int width, int height) {
            mResult = result;
            mWidth = width;
            mHeight = height;
        }

        public PhotoUploadResult getResult() {
            return mResult;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    /**
     * Called on the UI thread with the scaled, rotated bitmap before it is cached.
     */
    public interface OnPhotoProgressListener {
        void updatePhoto(Bitmap photo);
    }

    /**
     * Reads the image directly from a File given at construction; the file itself is not copied or
     * deleted.
     */
    public static class ResizeAndUploadNewPhoto extends ResizeAndUploadPhoto {
        protected File mPhoto;
        protected FileInputStream mFis;

        public ResizeAndUploadNewPhoto(final Activity context,
                                       final String fileKey,
                                       final Constants.PhotoType type,
                                       final File location) {
            super(context, fileKey, type);
            mPhoto = location;
        }

        @Override
        protected FileDescriptor getImageFileDescriptor() {
            FileDescriptor backupImageFd = null;
            // A missing file leaves the descriptor null, which doInBackground reports as
            // CouldNotRetrievePhoto.
            if (!mPhoto.exists()) {
                Log.e(TAG, "Could not find expected new photo at " + mPhoto.getAbsolutePath());
            } else {
                // See if we can calculate rotation
                mRotation = getRotation(mPhoto);

                try {
                    // The stream is kept in a field because its descriptor stays usable only while
                    // the stream is open; cleanupFileDescriptor closes it after decoding.
                    mFis = new FileInputStream(mPhoto);
                } catch (FileNotFoundException fnfe) {
                    Log.e(TAG, "Could not create input filestream.", fnfe);
                    return backupImageFd;
                }
                try {
                    // If getFD fails, null is returned while mFis stays open for
                    // cleanupFileDescriptor to close.
                    backupImageFd = mFis.getFD();
                } catch (IOException ioe) {
                    Log.e(TAG, "Could not create file descriptor from " + mPhoto, ioe);
                }
            }

            return backupImageFd;
        }

        /**
         * Only closes the stream; the source photo stays where it was.
         */
        @Override
        protected void cleanupFileDescriptor() {
            // Close the input stream of the photo
            if (mFis != null) {
                try {
                    mFis.close();
                } catch (IOException e) {
                    // don't care, we are done using the file
                }
            }
        }
    }

    /**
     * Resolves the image from an Intent's data URI, copies it into a cache file named by the key,
     * and decodes from that copy.
     */
    public static class ResizeAndUploadExistingPhoto extends ResizeAndUploadPhoto {
        protected Intent mData;
        protected FileInputStream mFis;
        /**
         * Cache copy of the chosen image; it stays null until one of the copy branches creates it.
         */
        protected File mCacheFile;

        public ResizeAndUploadExistingPhoto(final Activity context,
                                            final String fileKey,
                                            final Constants.PhotoType type,
                                            final Intent data) {
            super(context, fileKey, type);
            mData = data;
        }

        @Override
        protected FileDescriptor getImageFileDescriptor() {
            FileDescriptor oldImageFd = null;
            final Context context = mContext.get();
            // A collected activity gives a null descriptor, reported as CouldNotRetrievePhoto.
            if (context == null) {
                return null;
            }

            Cursor c = null;
            String filePath = null;
            try {
                // Asks the resolver for the DATA column of the URI; the first row's value becomes
                // filePath, and an empty or null cursor leaves it null.
                c = context.getContentResolver().query(mData.getData(),
                        new String[] { MediaStore.Images.ImageColumns.DATA },
                        null, null, null);
                if (c != null && c.moveToFirst()) {
                    filePath = c.getString(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            /* The data may be a content URI without a file path, an HTTP URL or a local
             * file path. In each case the photo is copied into the cache directory and a
             * file descriptor for the cached copy is returned.
             */
            if (filePath == null && ContentResolver.SCHEME_CONTENT.equals(mData.getData().getScheme())) {
                // Read the bytes behind the content URI and copy them into the cache file
                AssetFileDescriptor afd = null;
                try {
                    afd = mContext.get().getContentResolver()
                            .openAssetFileDescriptor(mData.getData(), "r");
                } catch(FileNotFoundException fnfe) {
                    Log.e(TAG, "Could not open file descriptor from content URI: " + mData.getData());
                    return null;
                }
                // Save the bytes from the input stream in the cache directory
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // Without mounted external storage nothing is copied and the descriptor stays
                    // null.
                    Log.e(TAG, "Could not find external storage to store photos on.");
                } else {
                    // Uses the key as the file name, so a second run with the same key overwrites
                    // the earlier copy.
                    mCacheFile = new File(getPreferredCacheDir(context), mFileName);
                    FileUtils.ensureParentFoldersCreated(mCacheFile, true);

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(mCacheFile);
                    } catch (FileNotFoundException fnfe) {
                        Log.e(TAG, "Could not create file to cache new profile photo.", fnfe);
                        return null;
                    }
                    try {
                        // A read failure is only logged and execution continues, so whatever bytes
                        // were written are still decoded; an unreadable result then becomes
                        // CouldNotLoadPhoto.
                        ByteUtils.convertStream(afd.createInputStream(), fos);
                    } catch (IOException e) {
                        Log.e(TAG, "Could not read input profile photo.", e);
                    }

                    // See if we can calculate rotation
                    mRotation = getRotation(mCacheFile);

                    oldImageFd = getFDFromFile(mCacheFile);
                }
            } else if (filePath != null && filePath.startsWith("http")) {
                // This is an HTTP URL, we will download it into the cache
                final URL imageUrl;
                try {
                    // The startsWith check also matches "https" paths, which URL parses the same
                    // way.
                    imageUrl = new URL(filePath);
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Could not load image at: " + filePath);
                    return null;
                }

                // Load the image at the url so we can save it in cache
                Object content = null;
                try {
                    // Fetches the resource over the network on this background thread; any
                    // IOException gives CouldNotRetrievePhoto.
                    content = imageUrl.getContent();
                } catch (IOException e1) {
                    Log.e(TAG, "Could not retrieve content from :" + imageUrl);
                    return null;
                }
                // A non-stream result is logged and reported as CouldNotRetrievePhoto.
                if (!(content instanceof InputStream)) {
                    Log.w(TAG, "Incorrect type returned for content, " +
                            "expected InputStream but was " + content.getClass().getName());
                    // Content that is not an InputStream cannot be copied, so null is returned.
                    return null;
                }

                // Save the bytes from the input stream in the cache directory
                mCacheFile = new File(getPreferredCacheDir(context), mFileName);
                // Creates the missing parent directories of the cache file before the stream is
                // opened.
                FileUtils.ensureParentFoldersCreated(mCacheFile, true);

                FileOutputStream output = null;

                try {
                    output = new FileOutputStream(mCacheFile);
                    InputStream input = (InputStream) content;
                    ByteUtils.convertStream(input, output);

                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Cached file was not found!", e);
                    return null;
                }

                // See if we can calculate rotation
                mRotation = getRotation(mCacheFile);

                // Rotation is read from the cached copy, because the downloaded bytes exist only
                // there.
                oldImageFd = getFDFromFile(mCacheFile);

            } else if (filePath != null && !TextUtils.isEmpty(filePath)) {
                // This is a file path, we will try and copy it to the cache folder
                File fileUnderDifferentLocation = new File(filePath);
                // A path whose file is gone gives a null descriptor and so CouldNotRetrievePhoto.
                if (!fileUnderDifferentLocation.exists()) {
                    Log.e(TAG, "Chosen photo does not actually exist");
                } else {
                    mCacheFile = new File(getPreferredCacheDir(context), mFileName);
                    FileUtils.ensureParentFoldersCreated(mCacheFile, true);
                    // Copies rather than reading in place, so the rest of the task works on the
                    // copy in the app's cache directory.
                    FileUtils.copyFile(fileUnderDifferentLocation, mCacheFile);

                    // See if we can calculate rotation
                    mRotation = getRotation(mCacheFile);

                    oldImageFd = getFDFromFile(mCacheFile);
                }
            } else {
                // Reached when the URI is not a content URI and the query gave no path, or when
                // the path is empty.
                Log.e(TAG, "Could not retrieve filename of chosen photo.");
            }
            return oldImageFd;
        }

        /**
         * Prefers the external cache directory and falls back to internal cache when
         * getExternalCacheDir returns null.
         */
        protected File getPreferredCacheDir(final Context context) {
            return (context.getExternalCacheDir() == null) ? context.getCacheDir() : context.getExternalCacheDir();
        }

        /**
         * Stores the opened stream in mFis so cleanupFileDescriptor can close it; null is returned
         * when opening or getFD fails.
         */
        protected FileDescriptor getFDFromFile(final File photo) {
            FileDescriptor backupImageFd = null;
            try {
                mFis = new FileInputStream(photo);
            } catch (FileNotFoundException fnfe) {
                Log.e(TAG, "Could not create input filestream.", fnfe);
                return backupImageFd;
            }
            try {
                backupImageFd = mFis.getFD();
            } catch (IOException ioe) {
                Log.e(TAG, "Could not create file descriptor from " + photo.getAbsolutePath(), ioe);
            }

            return backupImageFd;
        }

        /**
         * A cache copy that was opened for reading is kept on disk; it is deleted only when a copy
         * was made but no stream was opened on it.
         */
        @Override
        protected void cleanupFileDescriptor() {
            // Close the input stream, or remove the cached copy if no stream was opened
            if (mFis != null) {
                try {
                    mFis.close();
                } catch (IOException e) {
                    // don't care we are done using the file
                }
            } else if (mCacheFile != null) {
                mCacheFile.delete();
            }
        }
    }
}
