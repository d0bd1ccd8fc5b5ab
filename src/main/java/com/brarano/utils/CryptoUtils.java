package com.brarano.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing.
 */
public class CryptoUtils {

    public enum HashAlgorithm {
        SHA256("SHA-256"),
        SHA512("SHA-512");

        /**
         * This is passed to MessageDigest.getInstance, so it must be a standard algorithm name.
         */
        final String mName;

        HashAlgorithm(String name) {
            mName = name;
        }
    }

    /**
     * The digest of the data as lower-case hex.
     */
    public static String computeHash(byte[] data, HashAlgorithm algorithm) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm.mName).digest(data)) {
                // %02x keeps leading zeros and prints negative bytes unsigned, so 0x0a gives "0a".
                // SHA-256 yields 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
