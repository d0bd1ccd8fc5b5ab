package com.brarano.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying. A failed read or write is logged, ends the copy and is thrown to the caller.
 */
public class ByteUtils {
    private static final String TAG = ByteUtils.class.getSimpleName();
    protected static final int BUFFER_SIZE = 8192;

    /**
     * Copies the whole input to the output and closes both.
     */
    public static void convertStream(InputStream in, OutputStream out) throws IOException {
        convertStream(in, out, true);
    }

    /**
     * Copies the whole input to the output and closes the input; the output is closed only when
     * <code>closeOutput</code> is set (a zip stream, say, goes on with its next entry).
     */
    public static void convertStream(InputStream in, OutputStream out, boolean closeOutput) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "Could not copy the stream.", e);
            throw e;
        } finally {
            closeSilently(in);
            if (closeOutput) {
                closeSilently(out);
            }
        }
    }

    public static byte[] convertStreamToByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        convertStream(in, out);
        return out.toByteArray();
    }

    protected static void closeSilently(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "Could not close the stream.", e);
        }
    }
}
