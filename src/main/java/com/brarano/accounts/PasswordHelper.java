/*
 * Classifies a password by running a fixed sequence of checks and returning the first one it
 * fails, or Valid when all of them pass.
 */
package com.brarano.accounts;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class PasswordHelper {

    public static final int MINIMUM_PASSWORD_LENGTH = 8;

    private static final String TAG = PasswordHelper.class.getSimpleName();

    protected static final Pattern PATTERN_NOT_ALPHANUMERIC = Pattern.compile("[^a-zA-Z0-9]");
    protected static final Pattern PATTERN_NUMBER = Pattern.compile("[0-9]");
    protected static final Pattern PATTERN_ALPHABET = Pattern.compile("[a-zA-Z]");


    public static enum PasswordValidationResult {
        Valid,
        Invalid_Empty,
        Invalid_InsufficientLength,
        Invalid_NoAlphabet,
        Invalid_NoNumber,
        Invalid_NoSpecialCharacter,
    }

    /**
     * Order matters because only the first failure is reported: empty (null counts as empty),
     * shorter than eight, no digit, then no ASCII letter. Example: "abc1" gives
     * Invalid_InsufficientLength, "abcdefgh" gives Invalid_NoNumber, "12345678" gives
     * Invalid_NoAlphabet and "abcd1234" gives Valid. Accented letters do not satisfy the letter
     * check.
     */
    public static PasswordValidationResult validatePassword(CharSequence password) {
        PasswordValidationResult result = null;

        if (TextUtils.isEmpty(password)) {
            result = PasswordValidationResult.Invalid_Empty;
        } else if (password.length() < MINIMUM_PASSWORD_LENGTH) {
            result = PasswordValidationResult.Invalid_InsufficientLength;
        } else if (!PATTERN_NUMBER.matcher(password).find()) {
            result = PasswordValidationResult.Invalid_NoNumber;
        } else if (!PATTERN_ALPHABET.matcher(password).find()) {
            result = PasswordValidationResult.Invalid_NoAlphabet;
        } else {
            result = PasswordValidationResult.Valid;
        }

        return result;
    }
}
