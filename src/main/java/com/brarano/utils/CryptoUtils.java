package com.brarano.utils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashing.
 */
public class CryptoUtils {
    /** Rounds of PBKDF2 for a password that is kept. */
    private static final int PASSWORD_HASH_ITERATIONS = 10000;

    public enum HashAlgorithm {
        SHA256("SHA-256"),
        SHA512("SHA-512");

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
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A salted, slow hash of a password for keeping it, as "iterations:salt:hash": a random 16-byte
     * salt and a 256-bit PBKDF2 (HMAC-SHA1) hash, both as lower-case hex.
     */
    public static String computePasswordHash(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec(password.toCharArray(), salt, PASSWORD_HASH_ITERATIONS, 256)).getEncoded();
            return PASSWORD_HASH_ITERATIONS + ":" + String.format("%032x", new BigInteger(1, salt))
                    + ":" + String.format("%064x", new BigInteger(1, hash));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
