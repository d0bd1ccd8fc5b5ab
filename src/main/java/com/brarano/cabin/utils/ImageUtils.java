/*
 * Loads bitmaps scaled down to a requested size from a file descriptor, an app resource or a
 * network URI, and works out the size an ImageView wants. Each loader first decodes only the image
 * bounds, passes them to getScaleFactor for a sample size, then decodes again with that size. The
 * URI path downloads into a temporary cache file, reads its EXIF orientation with getRotation,
 * decodes it through the file-descriptor loader and rotates the result. getImageSizeScaleTo,
 * helped by getFieldValue, picks a target size from the view's measured size, its layout params,
 * its maximum size fields or the screen.
 */
package com.brarano.cabin.utils;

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

import com.brarano.utils.CryptoUtils;
import com.brarano.utils.FileUtils;
import com.brarano.utils.NetworkUtils;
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

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getName();

    public static final String EXTENSION_JPEG = ".jpg";
    public static final String MIMETYPE_JPEG = "image/jpg";
    public static final String SAVED_PHOTOS_FOLDER = "Cabin";
    public static final CryptoUtils.HashAlgorithm HASH_ALGORITHM = CryptoUtils.HashAlgorithm.SHA256;
    public static final int COMPRESSION_RATIO_JPG = 90;


    /**
     * Returns null when fd is null. The first decode, with inJustDecodeBounds set, only fills
     * outWidth and outHeight; the second decodes pixels with the sample size from getScaleFactor.
     * A scaledSize of 0 or less keeps full resolution.
     */
    public static Bitmap loadScaledBitmapFromFile(final FileDescriptor fd, final int scaledSize) {
        Bitmap scaledBitmap = null;

        if (fd != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);

            options.inSampleSize = getScaleFactor(scaledSize, options);
            options.inJustDecodeBounds = false;

            // The Rect receives the image's padding, if any; it is an output, not a crop region.
            scaledBitmap = BitmapFactory.decodeFileDescriptor(fd, new Rect(0, 0, 0, 0), options);
        }

        return scaledBitmap;
    }

    /**
     * Returns null when context or uri is null, when there is no network connection, or when the
     * download or decoding fails. Once a download has been attempted, the temporary file is
     * deleted on every path, including when decoding throws.
     */
    public static Bitmap loadScaledBitmapFromUri(final Context context, final Uri uri, final int scaledSize) {
        Bitmap scaledBitmap = null;

        if (context != null && uri != null) {
            if (!NetworkUtils.hasNetworkConnection(context)) {
                Log.d(TAG, "Could not download URI as there is no network connection.");
            } else {
                // Download the file off the network.
                final File cacheDir = context.getCacheDir();
                // A random UUID name keeps downloads running at the same time from writing to the
                // same cache file.
                final File tempImageFile = new File(cacheDir, UUID.randomUUID().toString());

                InputStream is = null;
                try {
                    final URL url = new URL(uri.toString());
                    final URLConnection conn = url.openConnection();

                    is = conn.getInputStream();
                    FileUtils.copyToFile(is, tempImageFile);
                    Log.d(TAG, uri.toString() + " downloaded to " + tempImageFile.getAbsolutePath());
                } catch (final IOException ioe) {
                    Log.e(TAG, uri.toString() + " could not be downloaded to " + tempImageFile.getAbsolutePath());
                    // After a failed download the file is gone, so getRotation below returns 0.
                    // Opening the file then fails with FileNotFoundException, which is logged and
                    // leaves the result null.
                    tempImageFile.delete();
                } finally {
                    IoUtils.closeSilently(is);
                }

                try {
                    // Rotation is read from the file before decoding, because the decoded Bitmap
                    // carries no EXIF data.
                    final int rotation = ImageUtils.getRotation(tempImageFile);

                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(tempImageFile);

                        final FileDescriptor fd = fis.getFD();
                        scaledBitmap = ImageUtils.loadScaledBitmapFromFile(fd, scaledSize);
                    } catch (final FileNotFoundException fnfe) {
                        Log.e(TAG, "Could not create input filestream.", fnfe);
                    } catch (final IOException ioe) {
                        Log.e(TAG, "Could not create file descriptor from " + tempImageFile, ioe);
                    } finally {
                        IoUtils.closeSilently(fis);
                    }

                    if (rotation != 0) {
                        if (scaledBitmap != null) {
                            final Matrix matrix = new Matrix();
                            matrix.setRotate(rotation);
                            // Turning by 90 or 270 degrees swaps width and height, so a 400x300
                            // bitmap becomes 300x400.
                            final Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                                    matrix, false);
                            // The unrotated bitmap is recycled at once so two full bitmaps are not
                            // held longer than needed.
                            scaledBitmap.recycle();
                            scaledBitmap = rotatedBitmap;

                            Log.d(TAG, "Rotated image " + rotation + " degrees");
                        }
                    }
                } finally {
                    tempImageFile.delete();
                }
            }
        }

        return scaledBitmap;
    }

    /**
     * Uses the same two-pass decode as the file-descriptor variant but reads an app resource
     * instead. A null resources argument gives null.
     */
    public static Bitmap loadScaledBitmapFromFile(final Resources resources, final int resourceID, final int scaledSize) {
        Bitmap scaledBitmap = null;

        if (resources != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeResource(resources, resourceID, options);
            options.inSampleSize = getScaleFactor(scaledSize, options);
            options.inJustDecodeBounds = false;

            scaledBitmap = BitmapFactory.decodeResource(resources, resourceID, options);
        }

        return scaledBitmap;
    }

    /**
     * Returns a sample size so the longer side ends near scaledSize. Example: 4000x3000 with
     * scaledSize 1000 gives ratio 4.0 and factor 4; 2500 wide gives 2.5, rounded up to 3. Zero or
     * negative scaledSize, or an image already within the size, gives 1.
     */
    protected static int getScaleFactor(final int scaledSize, final BitmapFactory.Options options) {
        int scaleFactor = 1; // Sample size of 1 means no scaling.

        if (scaledSize > 0) {
            final int originalWidth = options.outWidth;
            final int originalHeight = options.outHeight;

            float ratio = 1;
            // A square image takes the width branch because of >=; the else-if needs the height to
            // be strictly larger.
            if ((originalWidth >= originalHeight) && (originalWidth > scaledSize)) {
                ratio = (float) originalWidth / (float) scaledSize;
            } else if ((originalHeight > originalWidth) && (originalHeight > scaledSize)) {
                ratio = (float) originalHeight / (float) scaledSize;
            }

            if (ratio > 1) {
                Log.d(TAG, "Using sample size of " + options.inSampleSize + " for " + originalWidth + "x" + originalHeight + " image.");
                scaleFactor = (int) Math.ceil(ratio);
            }
        }

        return scaleFactor;
    }

    /**
     * Maps the EXIF orientation tag to the degrees the image must be turned. A missing file,
     * unreadable EXIF, a missing tag (read as -1) and any orientation other than the three
     * rotations all give 0.
     */
    public static int getRotation(final File file) {
        int rotation = 0;

        if (file != null && file.exists()) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(file.getAbsolutePath());
            } catch (final IOException ioe) {
                Log.e(TAG, "Could not read EXIF data from " + file.getAbsolutePath(), ioe);
            }

            if (exif != null) {
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            }
        }

        return rotation;
    }


    /**
     * Reads an int field declared on ImageView by reflection, even a private one, so object is
     * expected to be an ImageView or a subclass. Any failure, such as a missing field or wrong
     * type, is logged and gives 0. Values of 0 or less and Integer.MAX_VALUE also give 0, so they
     * count as no limit.
     */
    private static int getFieldValue(final Object object, final String fieldName) {
        int value = 0;

        try {
            final Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            final int fieldValue = (Integer) field.get(object);
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
            }
        } catch (final Exception e) {
            L.e(e);
        }

        return value;
    }

    /**
     * Falls back in this order: the measured size unless the layout param is WRAP_CONTENT, then
     * the layout param value, then the view's maximum size field, then the screen size. Negative
     * layout constants such as MATCH_PARENT fail the > 0 tests and fall through. For example, a
     * view not yet laid out (getWidth() 0) with layout width 200 gets 200. With WRAP_CONTENT and
     * no maximum width, it gets the screen width. A null view gives 0x0.
     */
    public static ImageSize getImageSizeScaleTo(final ImageView imageView) {
        ImageSize imageSize = null;

        if (imageView == null) {
            imageSize = new ImageSize(0, 0);
        } else {
            final DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();

            final ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();

            int width = imageParams.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getWidth();
            if (width <= 0) width = imageParams.width;
            if (width <= 0) width = getFieldValue(imageView, "mMaxWidth");
            if (width <= 0) width = displayMetrics.widthPixels;

            int height = imageParams.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getHeight();
            if (height <= 0) height = imageParams.height;
            if (height <= 0) height = getFieldValue(imageView, "mMaxHeight");
            if (height <= 0) height = displayMetrics.heightPixels;

            imageSize = new ImageSize(width, height);
        }

        return imageSize;
    }
}
