/*
 * Debug activity shell extending CabinFragmentActivity that only declares a logging tag and lint
 * suppressions.
 */
package com.brarano.cabin.debug;

import android.annotation.SuppressLint;

import com.brarano.cabin.base.CabinFragmentActivity;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class TogethernessDataExplorerActivity extends CabinFragmentActivity {

	private static final String TAG = TogethernessDataExplorerActivity.class.getSimpleName();

}
