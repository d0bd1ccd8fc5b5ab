package com.lanrodex.circus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanrodex.circus.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utilities related to bitmaps.
 *
 */
public class CacheImageUtils extends ImageUtils {
    private static final String TAG = CacheImageUtils.class.getSimpleName();

    /**
     * Writes the given <code>bitmap</code> to file with filename <code>fileName</code> in the cache directory
     * of the given <code>photoType</code>.
     * Format is JPEG.
     *
     * @param context The application {@link Context} to use for caching.
     * @param fileName The generic filename to give this photo within the given <code>photoType</code>'s folder.
     * @param bitmap The {@linkplain Bitmap} to write to disk.
     * @param photoType Where the binary cache file relates to -- currently used to determine which folder to place the photo in.
     * @return Whether the caching operation succeeded.
     */
    public static boolean cachePhoto(Context context, String fileName, Bitmap bitmap, Constants.PhotoType photoType) {
        boolean cacheSuccess = false;

        // Safeguard against NPE's for empty photos.
        if (bitmap == null) {
            Log.e(TAG, "No photo to cache!");
        } else {
            File photoDir = photoType.getCacheDirectory(context);
            // The cache directory is passed with false here, unlike the file overload which passes
            // true for a destination file.
            FileUtils.ensureParentFoldersCreated(photoDir, false);

            // Existing directories are reused; mkdir only creates the last level, so parents must
            // already exist from the call above.
            if (photoDir.exists() || photoDir.mkdir()) {
                File photoFile = new File(photoDir, fileName);
                FileOutputStream fos;

                try {
                    fos = new FileOutputStream(photoFile);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Could not cache profile photo to file: " + photoFile.getAbsolutePath());

                    // Returns false because no stream was opened, so there is nothing to close.
                    return cacheSuccess; // Escape immediately, we don't have a cache.
                }

                try {
                    // The boolean result of compress is ignored, so a failed encode still reports
                    // success below.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_RATIO_JPG, fos);
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // Not useful
                    }

                    // Set in finally, so success means a stream was opened, not that the JPEG was
                    // fully written.
                    cacheSuccess = true;
                }
            } else {
                Log.e(TAG, "Could not create directory to cache photo in: " + photoDir.getAbsolutePath());
            }
        }

        return cacheSuccess;
    }

    /**
     * Writes the given <code>bitmap</code> to <code>destinationFile</code>.
     * Format is JPEG.
     *
     * @param context The application {@link Context} to use for caching.
     * @param destinationFile The {@linkplain File} to write the photo to.
     * @param bitmap The {@linkplain Bitmap} to write to disk.
     * @return Whether the caching operation succeeded.
     *
     * @see #cachePhoto(Context, String, Bitmap, Constants.PhotoType)
     */
    public static boolean cachePhoto(Context context, File destinationFile, Bitmap bitmap) {
        boolean cacheSuccess = false;

        // Safeguard against NPE's for empty photos.
        if (bitmap == null) {
            Log.e(TAG, "No photo to cache!");
        } else {
            // Passing true here is for a destination file rather than a directory, unlike the
            // directory call in the other overload.
            FileUtils.ensureParentFoldersCreated(destinationFile, true);
            FileOutputStream fos;

            try {
                fos = new FileOutputStream(destinationFile);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Could not cache profile photo to file: " + destinationFile.getAbsolutePath());

                return cacheSuccess;
            }

            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_RATIO_JPG, fos);
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Not useful
                }

                // As in the other overload, this marks only that the file was opened; compress
                // failures are not reflected.
                cacheSuccess = true;
            }
        }

        return cacheSuccess;
    }

    /**
     * Finds the cached path to the given photo.
     *
     * @param context The application {@link Context} to use for caching.
     * @param fileName The generic filename given this photo within the given <code>photoType</code>'s folder.
     * @param photoType The type of photo.
     * @return The path the photo would have in the cache, or null if <code>fileName</code> is null.
     */
    public static String getImagePath(Context context, String fileName, Constants.PhotoType photoType) {
        String imagePath = null;

        if (fileName != null) {
            // The path is computed whether or not the file exists, so callers must check existence
            // themselves.
            File photoFile = new File(photoType.getCacheDirectory(context), fileName);

            imagePath = photoFile.getAbsolutePath();
        }

        return imagePath;
    }
}
