package com.brarano.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File copying and folder creation.
 */
public class FileUtils {
    /**
     * Unused in the code shown here.
     */
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Creates the folders a path needs: the parents of a file, or the folder itself.
     *
     * @param path   The file or folder.
     * @param isFile Whether <code>path</code> is a file (only its parents are created).
     */
    public static void ensureParentFoldersCreated(File path, boolean isFile) {
        // For a file, a bare name with no parent gives a null folder, and nothing is made.
        File folder = isFile ? path.getParentFile() : path;
        // An existing folder is left alone. A failed mkdirs is only logged, so the caller finds
        // out when it writes.
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            Log.w(TAG, "Could not create " + folder);
        }
    }

    /**
     * Writes the whole stream to the file, replacing what it held, and closes the stream.
     */
    public static void copyToFile(InputStream in, File file) throws IOException {
        // FileOutputStream truncates an existing file, so the old contents are replaced rather
        // than appended to.
        ByteUtils.convertStream(in, new FileOutputStream(file));
    }

    /**
     * Copies one file over another.
     *
     * @return True when the copy is complete.
     */
    public static boolean copyFile(File source, File destination) {
        try {
            copyToFile(new FileInputStream(source), destination);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Could not copy " + source + " to " + destination, e);
            return false;
        }
    }
}
