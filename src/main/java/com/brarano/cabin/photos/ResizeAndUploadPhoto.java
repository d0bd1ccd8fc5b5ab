/*
 * Resizes a photo off the UI thread, caches the result, and then starts FileUploadService to
 * upload the cached copy. A subclass supplies the source through getImageFileDescriptor, which
 * must also set mRotation, and releases it in cleanupFileDescriptor; doInBackground always calls
 * the latter in its finally block. The decoded bitmap reaches listeners and previews through
 * publishProgress, and the outcome travels to onPostExecute as a Status. In preview mode,
 * onPostExecute hands the upload Runnable to waitForConfirmation instead of running it, so the
 * upload starts only if that hook stores the Runnable and later runs it.
 */
package com.brarano.cabin.photos;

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
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.cabin.Constants.PhotoType;
import com.brarano.cabin.FileUploadService;
import com.brarano.cabin.FileUploadService.ContentType;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.utils.CacheImageUtils;
import com.brarano.cabin.utils.ImageUtils;
import com.brarano.utils.ByteUtils;
import com.brarano.utils.FileUtils;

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
 * Progress values are decoded bitmaps; the result is a Status naming the outcome and the final
 * bitmap size.
 */
public abstract class ResizeAndUploadPhoto extends AsyncTask<Void, Bitmap, ResizeAndUploadPhoto.Status> {

	private static final String TAG = ResizeAndUploadPhoto.class.getSimpleName();

	/**
	 * Optional second destination for the processed bitmap; whether caching there succeeds does
	 * not affect the returned Status.
	 */
	protected File mProcessedPhotoLocation;
	/**
	 * Names the cached copy and the upload; ResizeAndUploadExistingPhoto also uses it as the name
	 * of its temporary copy in the cache directory.
	 */
	protected String mFileName;

	/**
	 * Held weakly so the task does not keep the activity alive; each use checks get() for null
	 * because the activity may be gone by the time a callback runs.
	 */
	protected WeakReference<Activity> mContext;
	/**
	 * Set only by the base onPreExecute; it stays null when the preview fragment is shown instead,
	 * and onPostExecute then skips dismissal.
	 */
	protected ProgressDialog mDialog;

	protected int mMaxPhotoDimension;

	/**
	 * Degrees passed to Matrix.setRotate after decoding; zero means no rotation. Subclasses assign
	 * it inside getImageFileDescriptor, before doInBackground reaches the rotation step.
	 */
	protected int mRotation = 0;

	protected PhotoType mType;

	/**
	 * Sent as ExtraMetadata only when non-empty.
	 */
	protected String mFileUploadServiceMetadata;

	protected WeakReference<Fragment> mParentFragmentReference;
	protected WeakReference<OnPhotoProgressListener> mPhotoProgressListener;
	/**
	 * When true, successful runs report WaitingForConfirmation and the upload waits for a
	 * confirmation action.
	 */
	protected boolean mPreviewPhoto;

	public static interface OnPhotoProgressListener {
		public void updatePhoto(Bitmap bitmap);
	}

	/**
	 * Width and height stay zero for retrieve and load failures, which use the one-argument
	 * constructor; both constructors are private, so only this class creates results.
	 */
	public static class Status {
		protected PhotoUploadResult mResult;
		protected int mWidth;
		protected int mHeight;

		private Status(PhotoUploadResult result) {
			mResult = result;
			mWidth = 0;
			mHeight = 0;
		}

		private Status(PhotoUploadResult result, int width, int height) {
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

		public static enum PhotoUploadResult {
			Success, CouldNotRetrievePhoto, CouldNotLoadPhoto, CouldNotCachePhoto, NoNetworkConnection, WaitingForConfirmation;

		}
	}

	/**
	 * An activity that implements OnPhotoProgressListener is registered as the listener
	 * automatically; setPhotoProgressListener replaces it. The maximum dimension comes from the
	 * photo type.
	 */
	public ResizeAndUploadPhoto(Activity context, String fileName, PhotoType type) {
		mContext = new WeakReference<Activity>(context);
		if (context instanceof OnPhotoProgressListener) {
			mPhotoProgressListener = new WeakReference<ResizeAndUploadPhoto.OnPhotoProgressListener>((OnPhotoProgressListener) context);
		}
		mFileName = fileName;

		mMaxPhotoDimension = type.getMaxSize();

		mType = type;

		mPreviewPhoto = false;
	}

	/**
	 * Get the file descriptor of the image
	 * 
	 * @return The file descriptor of a bitmap, null if none can be found
	 */
	protected abstract FileDescriptor getImageFileDescriptor();

	protected abstract void cleanupFileDescriptor();

	/**
	 * Subclasses call this on the file they actually decode, which for
	 * ResizeAndUploadExistingPhoto is the cached copy.
	 */
	protected int getRotation(File file) {
		return ImageUtils.getRotation(file);
	}

	/**
	 * Runs on the UI thread after publishProgress; only the first non-null bitmap is forwarded,
	 * and nothing happens once the listener has been collected.
	 */
	@Override
	protected void onProgressUpdate(Bitmap... values) {
		super.onProgressUpdate(values);
		if (mPhotoProgressListener != null && values != null && values.length > 0 && values[0] != null) {
			OnPhotoProgressListener listener = mPhotoProgressListener.get();
			if (listener != null) {
				listener.updatePhoto(values[0]);
			}
		}
	}

	public ResizeAndUploadPhoto setPhotoProgressListener(OnPhotoProgressListener listener) {
		mPhotoProgressListener = new WeakReference<ResizeAndUploadPhoto.OnPhotoProgressListener>(listener);
		return this;
	}

	public ResizeAndUploadPhoto setProcessedPhotoLocation(File file) {
		mProcessedPhotoLocation = file;
		return this;
	}

	public ResizeAndUploadPhoto setPreviewPhoto(boolean preview) {
		mPreviewPhoto = preview;
		return this;
	}

	/**
	 * Also enables preview mode, so a later setPreviewPhoto(false) is needed to turn it off;
	 * ResizeAndUploadExistingPhoto nests its preview in this fragment's child manager.
	 */
	public ResizeAndUploadPhoto setParentFragment(Fragment fragment) {
		mParentFragmentReference = new WeakReference<Fragment>(fragment);
		mPreviewPhoto = true;
		return this;
	}

	/**
	 * Hooks left empty here; ResizeAndUploadExistingPhoto overrides this one and
	 * waitForConfirmation to drive its preview fragment. Since waitForConfirmation does nothing in
	 * this class, a subclass that enables preview without overriding it never runs the upload.
	 */
	protected void dismissPhotoPreview() {
	}

	protected void waitForConfirmation(Runnable confirmAction) {
	}

	/**
	 * Called from the upload Runnable before the service starts, including on a cache failure and
	 * with a null result.
	 */
	protected void onPreviewConfirmed(final Status status) {
	}

	@Override
	protected ResizeAndUploadPhoto.Status doInBackground(Void... arg0) {
		// Asks the VM to collect garbage before decoding, which can allocate a large bitmap.
		Runtime.getRuntime().gc();

		Log.v(TAG, "Start resize for " + mFileName);
		// Must come before the rotation step, because subclasses set mRotation while producing the
		// descriptor.
		FileDescriptor fileDescriptor = getImageFileDescriptor();
		Bitmap newPhoto;
		try {
			if (fileDescriptor == null) {
				Log.w(TAG, "Could not retrieve photo.");
				return new Status(Status.PhotoUploadResult.CouldNotRetrievePhoto);
			}

			// Decodes with the type's maximum size as the bound; a null bitmap ends the run with
			// zero dimensions.
			newPhoto = ImageUtils.loadScaledBitmapFromFile(fileDescriptor, mMaxPhotoDimension);
			if (newPhoto == null) {
				Log.w(TAG, "Could not load photo from file descriptor.");
				return new Status(Status.PhotoUploadResult.CouldNotLoadPhoto);
			}

			// Example: a 1024x768 bitmap with mRotation 90 becomes 768x1024; the original is
			// recycled, and the Status reports the rotated size.
			if (mRotation != 0) {
				// Getting width & height of the given image.
				int w = newPhoto.getWidth();
				int h = newPhoto.getHeight();
				// Setting pre rotate
				Matrix mtx = new Matrix();
				mtx.setRotate(mRotation);
				// Rotating Bitmap 
				Bitmap rotatedBMP = Bitmap.createBitmap(newPhoto, 0, 0, w, h, mtx, false);
				newPhoto.recycle();
				newPhoto = rotatedBMP;
				Log.d(TAG, "Rotated image " + mRotation + " degrees");
			}

			// Delivers the final bitmap to the listener and, in the subclass, to the preview
			// before caching starts.
			publishProgress(newPhoto);

			// With the activity gone, the photo is not cached, yet the result is still Success or
			// WaitingForConfirmation with the bitmap size; the finally block still releases the
			// descriptor.
			Context ctx = mContext.get();
			if (ctx == null) {
				return mPreviewPhoto ? new Status(Status.PhotoUploadResult.WaitingForConfirmation, newPhoto.getWidth(), newPhoto.getHeight())
						: new Status(Status.PhotoUploadResult.Success, newPhoto.getWidth(), newPhoto.getHeight());
			}
			
			if (mProcessedPhotoLocation != null) {
				CacheImageUtils.cachePhoto(mContext.get(), mProcessedPhotoLocation, newPhoto);
			}

			// Only this cache write decides the result; the upload Runnable reads the same path
			// back through getImagePath with the same name and type.
			if (!CacheImageUtils.cachePhoto(mContext.get(), mFileName, newPhoto, mType)) {
				Log.w(TAG, "Could not cache photo.");
				return new Status(Status.PhotoUploadResult.CouldNotCachePhoto, newPhoto.getWidth(), newPhoto.getHeight());
			}
		} finally {
			// Runs on every return above, including the early failures, so the subclass can close
			// its stream or remove its temporary copy.
			cleanupFileDescriptor();
		}

		return mPreviewPhoto ? new Status(Status.PhotoUploadResult.WaitingForConfirmation, newPhoto.getWidth(), newPhoto.getHeight())
				: new Status(Status.PhotoUploadResult.Success, newPhoto.getWidth(), newPhoto.getHeight());
	}

	/**
	 * Runs on the UI thread and does nothing when the activity is gone, so no alert and no upload
	 * occur then.
	 */
	@Override
	protected void onPostExecute(final Status result) {
		super.onPostExecute(result);

		final Context ctx = mContext.get();
		if (ctx != null) {
			if (mDialog != null && mDialog.isShowing()) {
				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached; it is logged so the result is still handled.
				try {
					mDialog.dismiss();
				} catch (IllegalArgumentException iae) {
					Log.w(TAG, "Encountered exception when attempting to dismiss progress dialog.", iae);
				}
			}

			// An alert is shown only for retrieve and load failures. CouldNotCachePhoto stays
			// silent; it still reaches onPreviewConfirmed below but starts no upload.
			if (result != null && ctx != null && result.getResult() != Status.PhotoUploadResult.Success
					&& result.getResult() != Status.PhotoUploadResult.CouldNotCachePhoto
					&& result.getResult() != Status.PhotoUploadResult.WaitingForConfirmation) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext.get());
				builder.setTitle(R.string.status_process_photo_error);

				// Any other failure result gets the title without a message.
				if (result.getResult() == Status.PhotoUploadResult.CouldNotRetrievePhoto) {
					builder.setMessage(R.string.status_process_photo_cannot_retrieve);
				} else if (result.getResult() == Status.PhotoUploadResult.CouldNotLoadPhoto) {
					builder.setMessage(R.string.status_process_photo_cannot_load);
				}

				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();

				// Lets a subclass remove its preview after a failure; no upload is prepared.
				dismissPhotoPreview();
				return;
			}

			// A null result still starts the service, because only CouldNotCachePhoto blocks it.
			Runnable performUpload = new Runnable() {
				@Override
				public void run() {
					onPreviewConfirmed(result);

					// Without a cached copy there is nothing to upload.
					if (ctx != null && (result == null || result.getResult() != Status.PhotoUploadResult.CouldNotCachePhoto)) {
						String path = CacheImageUtils.getImagePath(ctx, mFileName, mType);
						Intent uploadService = new Intent(ctx, FileUploadService.class);
						uploadService.putExtra("ExtraFilePath", path);
						uploadService.putExtra("ExtraName", mFileName);

						if (!TextUtils.isEmpty(mFileUploadServiceMetadata)) {
							uploadService.putExtra("ExtraMetadata", mFileUploadServiceMetadata);
						}

						// CARD, and any type not listed below, is sent without ExtraContentType.
						if (PhotoType.CARD != mType) {
							if (PhotoType.COMMENT == mType) {
								uploadService.putExtra("ExtraContentType", ContentType.Comment.toString());
							} else if (PhotoType.PROFILE == mType) {
								uploadService.putExtra("ExtraContentType", ContentType.Profile.toString());
							} else if (PhotoType.AVATAR == mType) {
								uploadService.putExtra("ExtraContentType", ContentType.Avatar.toString());
							}
						}
						ctx.startService(uploadService);
					}
				}
			};

			// In preview mode, the Runnable runs only if waitForConfirmation stores it and the
			// confirmation later calls it.
			if (mPreviewPhoto) {
				waitForConfirmation(performUpload);
			} else {
				performUpload.run();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Context ctx = mContext.get();
		if (ctx != null) {
			// Indeterminate and not cancelable, so it stays up until onPostExecute dismisses it.
			mDialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.status_process_photo), true, false);
		}
	}

	public ResizeAndUploadPhoto setFileUploadServiceExtra(String extra) {
		mFileUploadServiceMetadata = extra;
		return this;
	}

	/**
	 * Decodes the given file directly, without copying it.
	 */
	public static class ResizeAndUploadNewPhoto extends ResizeAndUploadPhoto {

		protected File mPhoto;
		/**
		 * Kept open after getImageFileDescriptor returns, because the descriptor is valid only
		 * while this stream is open; cleanupFileDescriptor closes it.
		 */
		protected FileInputStream mFis;

		public ResizeAndUploadNewPhoto(Activity activity, String fileName, PhotoType type, File locationOfNewPhoto) {
			super(activity, fileName, type);

			mPhoto = locationOfNewPhoto;
		}

		protected FileDescriptor getImageFileDescriptor() {
			FileDescriptor fd = null;

			// A missing file returns null, which doInBackground reports as CouldNotRetrievePhoto.
			if (!mPhoto.exists()) {
				Log.e(TAG, "Could not find expected new photo at " + mPhoto.getAbsolutePath());
			} else {
				mRotation = getRotation(mPhoto);

				try {
					mFis = new FileInputStream(mPhoto);
				} catch (FileNotFoundException fnfe) {
					Log.e(TAG, "Could not create input filestream.", fnfe);
					return fd;
				}

				try {
					fd = mFis.getFD();
				} catch (IOException ioe) {
					Log.e(TAG, "Could not create file descriptor from " + mPhoto, ioe);
					return fd;
				} finally {
				}
			}
			return fd;
		}

		@Override
		protected void cleanupFileDescriptor() {
			if (mFis != null) {
				try {
					mFis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Resolves a photo picked through an Intent, copies it into the app's cache directory, and
	 * decodes that local copy.
	 */
	public static class ResizeAndUploadExistingPhoto extends ResizeAndUploadPhoto {

		protected Intent mData;
		protected FileInputStream mFis;
		/**
		 * Created only in preview mode with a CabinFragmentActivity; when it is null, the preview
		 * hooks below do nothing.
		 */
		protected PhotoPreviewFragment mPreviewFragment;

		/**
		 * The temporary copy; cleanupFileDescriptor deletes it only when no stream was opened.
		 */
		protected File mCacheFile;

		protected static final String FRAGMENT_TAG_PHOTO_PREVIEW = "PhotoPreview";

		public ResizeAndUploadExistingPhoto(Activity activity, String fileName, PhotoType type, Intent data) {
			super(activity, fileName, type);

			mData = data;
		}

		/**
		 * Tries three sources in order: a content URI with no file path, a path starting with
		 * http, then a local path. Each branch copies into mCacheFile, reads rotation from the
		 * copy and opens it; any failure returns null, reported as CouldNotRetrievePhoto.
		 */
		protected FileDescriptor getImageFileDescriptor() {
			Context context = mContext.get();
			if (context == null) {
				return null;
			}

			FileDescriptor fd = null;
			Cursor cursor = null;
			String filename = null;
			try {
				// Asks the resolver for the file path in the media DATA column and reads only the
				// first row; a RuntimeException from the query returns null.
				cursor = context.getContentResolver().query(mData.getData(), new String[] { Media.DATA }, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					filename = cursor.getString(0);
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "Could noret retrieve file descriptor as conent resolver cannot return data about the selected file.", e);
				return fd;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Example: a content URI whose row has no path is streamed through an asset descriptor
			// instead. A null filename with a non-content scheme skips both copying branches and
			// is rejected by the isEmpty check below.
			if (filename == null && ContentResolver.SCHEME_CONTENT.equals(mData.getData().getScheme())) {
				AssetFileDescriptor afd;
				try {
					afd = mContext.get().getContentResolver().openAssetFileDescriptor(mData.getData(), "r");
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Could not open file descriptor from content URI: " + filename);
					return null;
				}

				// Returns null unless external storage is mounted.
				String state = Environment.getExternalStorageState();
				if (!Environment.MEDIA_MOUNTED.equals(state)) {
					Log.e(TAG, "Could not find external storage to store photos on.");
					return null;
				}

				mCacheFile = new File(getPreferredCacheDir(context), mFileName);
				FileOutputStream fileOutput = null;
				try {
					fileOutput = new FileOutputStream(mCacheFile);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Could not create file to cache new profile photo.", e);
					return null;
				}

				try {
					ByteUtils.convertStream(afd.createInputStream(), fileOutput);
				} catch (IOException e) {
					Log.e(TAG, "Could not read input profile photo.", e);
					return null;
				}

				mRotation = getRotation(mCacheFile);
				return getFDFromFile(mCacheFile);
			}

			// Fetched with URL.getContent, which must yield an InputStream to be copied.
			if (filename != null && filename.startsWith("http")) {
				URL url = null;
				try {
					url = new URL(filename);
				} catch (MalformedURLException e) {
					Log.e(TAG, "Could not load image at: " + url);
					return null;
				}

				Object content;
				try {
					content = url.getContent();
				} catch (IOException e) {
					Log.e(TAG, "Could not retrieve content from :" + url);
					return null;
				}

				// A content that is not a stream is reported as CouldNotRetrievePhoto.
				if (!(content instanceof InputStream)) {
					Log.w(TAG, "Incorrect type returned for content, expected InputStream but was " + content.getClass().getName());
					return null;
				}

				File cacheDir = getPreferredCacheDir(context);
				if (cacheDir == null) {
					Log.e(TAG, "Could not find a cache directory to handle remote photo location");
					return null;
				}

				mCacheFile = new File(cacheDir, mFileName);

				// Creates missing parent folders before writing.
				FileUtils.ensureParentFoldersCreated(mCacheFile, true);

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(mCacheFile);
					ByteUtils.convertStream((InputStream) content, fos);
				} catch (IOException e) {
					Log.e(TAG, "Could not cache the remote photo.", e);
					return null;
				} finally {
				}

				mRotation = getRotation(mCacheFile);
				return getFDFromFile(mCacheFile);
			}

			// Also catches a null filename left by the earlier branches.
			if (TextUtils.isEmpty(filename)) {
				Log.e(TAG, "Could not retrieve filename of chosen photo.");
				return null;
			}

			File imageFile = new File(filename);
			if (!imageFile.exists()) {
				Log.e(TAG, "Chosen photo does not actually exist");
				return null;
			}

			// The local file is copied rather than opened, so the original is not held open while
			// decoding.
			mCacheFile = new File(getPreferredCacheDir(context), mFileName);
			FileUtils.ensureParentFoldersCreated(mCacheFile, true);

			// A failed copy returns null; cleanupFileDescriptor then deletes mCacheFile, since
			// mFis is still null.
			if (!FileUtils.copyFile(imageFile, mCacheFile)) {
				return null;
			}

			mRotation = getRotation(mCacheFile);
			return getFDFromFile(mCacheFile);
		}

		/**
		 * Uses the external cache directory when available, otherwise the internal one.
		 */
		protected File getPreferredCacheDir(Context ctx) {
			return ctx.getExternalCacheDir() == null ? ctx.getCacheDir() : ctx.getExternalCacheDir();
		}

		/**
		 * Stores the stream in mFis so the returned descriptor stays valid until
		 * cleanupFileDescriptor closes it; returns null if the file cannot be opened.
		 */
		protected FileDescriptor getFDFromFile(File file) {
			FileDescriptor fd = null;
			try {
				mFis = new FileInputStream(file);
			} catch (FileNotFoundException fnfe) {
				Log.e(TAG, "Could not create input filestream.", fnfe);
				return fd;
			}

			try {
				fd = mFis.getFD();
			} catch (IOException ioe) {
				Log.e(TAG, "Could not create file descriptor from " + file.getAbsolutePath(), ioe);
				return fd;
			} finally {
			}
			return fd;
		}

		/**
		 * Example: if the copy failed, mFis is null and the copy is deleted; once a stream was
		 * opened, it is closed and the cached copy is left in place.
		 */
		@Override
		protected void cleanupFileDescriptor() {
			if (mFis != null) {
				try {
					mFis.close();
				} catch (IOException e) {
				}
			} else if (mCacheFile != null) {
				mCacheFile.delete();
			}
		}

		/**
		 * With preview on and a CabinFragmentActivity, no progress dialog is shown. Instead, any
		 * fragment found under FRAGMENT_TAG_PHOTO_PREVIEW is removed, and a new preview is added
		 * to the parent fragment's child manager or, with no parent, to the activity's manager.
		 * Other cases fall back to the progress dialog.
		 */
		@Override
		protected void onPreExecute() {
			if (mPreviewPhoto) {
				Activity ctx = mContext.get();
				if (!(ctx instanceof CabinFragmentActivity)) {
					super.onPreExecute();
				} else {
					CabinFragmentActivity activity = (CabinFragmentActivity) ctx;

					Fragment parentFragment = null;
					if (mParentFragmentReference != null) {
						parentFragment = mParentFragmentReference.get();
					}

					// the preview is filled in by the next progress update
					mPreviewFragment = PhotoPreviewFragment.newInstance(parentFragment != null);

					Fragment existingFragment = parentFragment != null ? parentFragment.getChildFragmentManager().findFragmentByTag(
							FRAGMENT_TAG_PHOTO_PREVIEW)
							: activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PHOTO_PREVIEW);

					if (existingFragment != null) {
						if (parentFragment == null) {
							activity.getSupportFragmentManager().beginTransaction().remove(existingFragment).commit();
						} else {
							parentFragment.getChildFragmentManager().beginTransaction().remove(existingFragment).commit();
						}
					}

					FragmentTransaction transaction = parentFragment == null ? activity.getSupportFragmentManager().beginTransaction()
							: parentFragment.getChildFragmentManager().beginTransaction();
					// commitAllowingStateLoss lets the add proceed even after the activity's state
					// has been saved.
					transaction.add(mPreviewFragment, null).commitAllowingStateLoss();
				}
			} else {
				super.onPreExecute();
			}
		}

		public PhotoPreviewFragment getPreviewFragment() {
			return mPreviewFragment;
		}

		/**
		 * Forwards the bitmap to the listener through super, then to the preview fragment if one
		 * exists.
		 */
		@Override
		protected void onProgressUpdate(Bitmap... values) {
			super.onProgressUpdate(values);
			if (mPreviewFragment != null && values != null && values.length > 0 && values[0] != null) {
				mPreviewFragment.updatePreview(values[0]);
			}
		}

		@Override
		protected void dismissPhotoPreview() {
			if (mPreviewFragment != null) {
				mPreviewFragment.dismiss();
			}
		}

		/**
		 * Stores the upload Runnable in the preview fragment; without a fragment, it is dropped
		 * and no upload starts.
		 */
		@Override
		protected void waitForConfirmation(Runnable confirmAction) {
			if (mPreviewFragment != null) {
				mPreviewFragment.setConfirmAction(confirmAction);
			}
		}
	}
}
