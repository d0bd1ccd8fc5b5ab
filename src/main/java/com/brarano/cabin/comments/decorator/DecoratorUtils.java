/*
 * Turns a name into its English possessive and upper-cases a string's first character, each
 * returning null for null or empty input.
 */
package com.brarano.cabin.comments.decorator;

import android.text.TextUtils;

import java.util.Locale;

public class DecoratorUtils {
	@SuppressWarnings("unused")
	private static final String TAG = DecoratorUtils.class.getSimpleName();
	
	/**
	 * English specific
	 */
	public static String createPossessiveOfName(String name) {
		if(TextUtils.isEmpty(name)) {
			return null;
		} else {
			// Only a lowercase trailing "s" counts, so "James" becomes "James'" while "Bob"
			// becomes "Bob's".
			if(name.endsWith("s")) {
				return name + "'";
			} else {
				return name + "'s";
			}
		}
	}
	
	public static String capitalizeFirstLetter(String string) {
		if(!TextUtils.isEmpty(string)) {
			// The first character is upper-cased with the device's default locale.
			String result = string.substring(0, 1).toUpperCase(Locale.getDefault());
			
			if(string.length() > 1) {
				result += string.substring(1);
			}
			
			return result;
		} else {
			return null;
		}
	}
}
