package com.lanrodex.circus.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * Utilities related to bitmaps.
 *
 */
public class ImageUtils {
    /**
     * The hashing algorithm we use for photo manipulation.
     */
    public static final CryptoUtils.HashAlgorithm HASH_ALGORITHM = CryptoUtils.HashAlgorithm.SHA256;

    private static final String TAG = ImageUtils.class.getName();

    /**
     * Compression ratio for JPGs.
     */
    public static final int COMPRESSION_RATIO_JPG = 90;

    /**
     * JPEG extension.
     */
    public static final String EXTENSION_JPEG = ".jpg";

    /**
     * Loads and scales the image found at <code>uri</code>.
     *
     * @param context The {@linkplain Context} to use for caching.
     * @param uri The {@linkplain Uri} of the image to download.
     * @param maxSize The maximum size of either side of this image.
     *
     * @return Created {@linkplain Bitmap}.
     */
    public static Bitmap loadScaledBitmapFromUri(Context context, Uri uri, final int maxSize) {
        Bitmap scaledBitmap = null;

        if (context != null && uri != null) {
            // Without a connection no download is attempted and null is returned.
            if (!NetworkUtils.hasNetworkConnection(context)) {
                Log.d(TAG, "Could not download URI as there is no network connection.");
            } else {
                // Download to a randomly named file in the cache directory
                File destinationFile = new File(context.getCacheDir(), UUID.randomUUID().toString());
                InputStream inputStream = null;

                try {
                    URLConnection conn = new URL(uri.toString()).openConnection();
                    inputStream = conn.getInputStream();
                    // On download failure the file may be missing or partial; the steps below then
                    // yield a null bitmap or rotation 0.
                    FileUtils.copyToFile(inputStream, destinationFile);

                    Log.d(TAG, uri.toString() + " downloaded to " + destinationFile.getAbsolutePath());
                } catch (IOException e) {
                    Log.e(TAG, uri.toString() + " could not be downloaded to " + destinationFile.getAbsolutePath());
                } finally {
                    IoUtils.closeSilently(inputStream);
                }

                FileInputStream fin = null;

                try {
                    // Fix any rotation issues that occur from camera JPEGs.
                    int degreeRotation = ImageUtils.getRotation(destinationFile);

                    try {
                        fin = new FileInputStream(destinationFile);

                        FileDescriptor fd = fin.getFD();
                        // Both decode passes share this descriptor; the helper reads it twice.
                        scaledBitmap = loadScaledBitmapFromFile(fd, maxSize);
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Could not create input filestream.", e);
                    } catch (IOException e) {
                        Log.e(TAG, "Could not create file descriptor from " + destinationFile, e);
                    } finally {
                        IoUtils.closeSilently(fin);
                    }

                    if (degreeRotation != 0 && scaledBitmap != null) {
                        Matrix m = new Matrix();

                        m.setRotate((float) degreeRotation);
                        // Rotating 90 or 270 swaps the output width and height.
                        Bitmap rotatedBitmap =
                                Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                                        scaledBitmap.getHeight(),
                                        m, false);

                        // The unrotated bitmap is freed once the rotated copy exists, so only one
                        // is returned and kept.
                        scaledBitmap.recycle();

                        scaledBitmap = rotatedBitmap;

                        Log.d(TAG, "Rotated image " + degreeRotation + " degrees");
                    }
                } finally {
                    // Delete the cache file.
                    destinationFile.delete();
                }
            }
        }

        return scaledBitmap;
    }

    /**
     * Loads and scales a bitmap from a local {@linkplain File}.
     *
     * @param fileDescriptor The {@linkplain FileDescriptor} where the local (already downloaded)
     * bitmap lives on disk.
     * @param maxSize The maximum size to which either side of the bitmap should be scaled.
     * A <= 0 value for this disables scaling.
     *
     * @return Created {@linkplain Bitmap}.
     */
    public static Bitmap loadScaledBitmapFromFile(FileDescriptor fileDescriptor, final int maxSize) {
        Bitmap scaledBitmap = null;

        if (fileDescriptor != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Bounds-only decode fills outWidth/outHeight without allocating pixels, for the scale
            // factor below.
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

            options.inSampleSize = getScaleFactor(maxSize, options);
            options.inJustDecodeBounds = false;

            // A zero Rect is passed for padding rather than null; pixels are decoded with the
            // chosen sample size.
            scaledBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, new Rect(0, 0, 0, 0) /*padding*/, options);

        }

        return scaledBitmap;
    }

    /**
     * Loads and scales a bitmap from a local resource.
     *
     * @param fileResources The {@linkplain Resources} containing the resource.
     * @param resourceId The resource to reference.
     * @param maxSize The maximum size to which either side of the bitmap should be scaled.
     * A <= 0 value for this disables scaling.
     *
     * @return Created {@linkplain Bitmap}.
     */
    public static Bitmap loadScaledBitmapFromFile(Resources fileResources, int resourceId, final int maxSize) {
        Bitmap scaledBitmap = null;

        if (fileResources != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeResource(fileResources, resourceId, options);

            // Sample size from the bounds pass; e.g. a 1000x800 image with maxSize 300 gives
            // ceil(3.33) = 4.
            options.inSampleSize = getScaleFactor(maxSize, options);
            options.inJustDecodeBounds = false;

            scaledBitmap = BitmapFactory.decodeResource(fileResources, resourceId, options);

        }

        return scaledBitmap;
    }

    /**
     * Computes the proper sample size to scale the image.
     *
     * @param maxSize The threshold above which the image should be scaled down.
     * @param imageOptions The bitmap options describing this particular image.
     * @return The sample size to scale by (1 or greater).
     */
    protected static int getScaleFactor(final int maxSize, BitmapFactory.Options imageOptions) {
        int scaleFactor = 1;

        // A maxSize of 0 or less keeps sample size 1, so the image decodes at full size.
        if (maxSize > 0) {
            int maxWidth = imageOptions.outWidth;
            int maxHeight = imageOptions.outHeight;

            float unroundedScaleFactor = 1.0f;
            // Square images take the first branch and are scaled by their width.
            if (maxWidth >= maxHeight && maxWidth > maxSize) {
                unroundedScaleFactor = (float) maxWidth / maxSize;
            } else if (maxHeight > maxWidth && maxHeight > maxSize) {
                unroundedScaleFactor = (float) maxHeight / maxSize;
            }

            if (unroundedScaleFactor > 1.0f) {
                // Rounded up so the longer side ends at or below maxSize; e.g. 2000/800 = 2.5
                // becomes 3.
                scaleFactor = (int) Math.ceil(unroundedScaleFactor);
                Log.d(TAG, "Using sample size of " + scaleFactor + " for " + maxWidth + "x" + maxHeight + " image.");
            }
        }

        return scaleFactor;
    }

    /**
     * Reads the EXIF orientation of the given file and gets its rotation.
     *
     * @param imageFile The {@linkplain File} to test.
     *
     * @return The rotation angle after displaying the given image on a screen
     * (0, 90, 180, 270).
     */
    public static int getRotation(File imageFile) {
        int rotationAngle = 0;

        if (imageFile != null && imageFile.exists()) {
            ExifInterface exif = null;

            try {
                exif = new ExifInterface(imageFile.getAbsolutePath());
            } catch (IOException e1) {
                Log.e(TAG, "Could not read EXIF data from " + imageFile.getAbsolutePath(), e1);
            }

            if (exif != null) {
                // Missing orientation gives -1, which falls to the default and leaves 0; flipped
                // orientations also give 0.
                int exifImageOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                switch (exifImageOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationAngle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationAngle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationAngle = 270;
                        break;
                    default:
                        break;
                }
            }
        }

        return rotationAngle;

    }

    /**
     * Reads an integer field of {@linkplain ImageView} via reflection; returns 0 if it is unset or unreadable.
     */

    private static int getFieldValue(Object object, String fieldName) {
        int value = 0;
        try {
            // The field is looked up on ImageView itself, so it must be declared there, not on a
            // subclass.
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(object);
            // Values of 0 or less and Integer.MAX_VALUE (an unset max) are treated as absent and
            // return 0.
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
            }
        } catch (Exception e) {
            L.e(e);
        }
        return value;
    }

    /**
     * Computes the size to which images shown in the given view should be scaled.
     */
    public static ImageSize getImageSizeScaleTo(ImageView view) {
        DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
        final ViewGroup.LayoutParams params = view.getLayoutParams();

        int width = 0;
        // WRAP_CONTENT skips the current width so the fallbacks below pick a bound instead.
        if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            width = 0;
        } else {
            width = view.getWidth();
        }
        if (width <= 0) {
            // Only a positive fixed layout width applies; MATCH_PARENT and WRAP_CONTENT are
            // negative and fall through.
            width = params.width;
        } // Get layout width parameter
        if (width <= 0) {
            width = getFieldValue(view, "mMaxWidth");
        } // Check maxWidth parameter
        if (width <= 0) {
            // Screen width is the final fallback, so the result is always positive.
            width = dm.widthPixels;
        }

        int height = 0;
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            height = 0;
        } else {
            height = view.getHeight();
        }
        if (height <= 0) {
            height = params.height;
        } // Get layout height parameter
        if (height <= 0) {
            height = getFieldValue(view, "mMaxHeight");
        } // Check maxHeight parameter
        if (height <= 0) {
            // Height follows the same order as width: view size, layout size, max height, then
            // screen height.
            height = dm.heightPixels;
        }
        return new ImageSize(width, height);
    }
}
