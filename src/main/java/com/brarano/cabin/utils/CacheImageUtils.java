package com.brarano.cabin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.brarano.cabin.Constants;
import com.brarano.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheImageUtils extends ImageUtils {

    private static final String TAG = CacheImageUtils.class.getSimpleName();

    /**
     * Caches a photo to the cabin application's storage
     * @param context a valid Context instance
     * @param photoFileName the filename to cache photo as
     * @param bitmap the correctly orientated photo to cache as a Bitmap
     * @param photoType the type of the photo being cached, used to determine where to store the file
     *                  in the cabin application's storage
     * @return False if the file could not be saved
     */
    public static boolean cachePhoto(Context context, String photoFileName, Bitmap bitmap,
                                     Constants.PhotoType photoType) {
        if (bitmap == null) {
            Log.e(TAG, "No photo to cache!");
            return false;
        }

        File photoDirectory = photoType.getCacheDirectory(context);
        // Parents are created first so that the single mkdir below only has to make the last level
        // of the path.
        FileUtils.ensureParentFoldersCreated(photoDirectory, false);

        // mkdir creates just one level, so this relies on the call above having made the parents;
        // returns false when the folder is still absent.
        if (!photoDirectory.exists() && !photoDirectory.mkdir()) {
            Log.e(TAG, "Could not create directory to cache photo in: " + photoDirectory.getAbsolutePath());
            return false;
        }

        final File photoFile = new File(photoDirectory, photoFileName);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(photoFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not cache profile photo to file: " + photoFile.getAbsolutePath());
            return false;
        }
        try {
            // The compress result is ignored, so true is returned even if encoding or writing
            // fails; only a failed open reports false.
            bitmap.compress(Bitmap.CompressFormat.JPEG, ImageUtils.COMPRESSION_RATIO_JPG, fout);
        } finally {
            // The stream is closed even when compress throws, and a close failure is swallowed, so
            // the method can still return true.
            try {
                fout.close();
            } catch (IOException ignored) {}
        }
        return true;
    }

    /**
     * Writes to an explicit file path instead of a photo-type directory; unlike the other
     * overload, the caller's path is used unchanged.
     */
    public static boolean cachePhoto(Context context, File photoFile, Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "No photo to cache!");
            return false;
        }
        // The true flag here versus false above appears to mark the argument as a file, with its
        // parent folders created.
        FileUtils.ensureParentFoldersCreated(photoFile, true);

        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(photoFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not cache profile photo to file: " + photoFile.getAbsolutePath());
            return false;
        }
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, ImageUtils.COMPRESSION_RATIO_JPG, fout);
        } finally {
            try {
                fout.close();
            } catch (IOException ignored) {}
        }
        return true;
    }

    /**
     * Returns the path to a given image in the cache directory for the given photo type,
     * or null if no file name is given.
     */
    public static String getImagePath(Context context, String imageFileName, Constants.PhotoType photoType) {
        if (imageFileName == null)
            return null;
        final File profilePhotoFile = new File(photoType.getCacheDirectory(context), imageFileName);
        return profilePhotoFile.getAbsolutePath();
    }
}
