package com.brarano.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying.
 */
public class ByteUtils {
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
        } finally {
            in.close();
            if (closeOutput) {
                out.close();
            }
        }
    }

    public static byte[] convertStreamToByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        convertStream(in, out);
        return out.toByteArray();
    }
}
