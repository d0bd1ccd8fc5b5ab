/*
 * Keeps a settings switch in step with a boolean in the app's default shared preferences, scoped
 * to one group by adding the group id to a generic key. populate reads the stored value, or the
 * constructor default, into the switch. onToggleSwitch writes the new state back and logs
 * analytics events. The static helpers build the same scoped key, so other code can read a group's
 * value without creating a switch.
 */
package com.brarano.cabin.settings;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

public class GroupLocalPreferenceToggleSwitch extends SettingsToggleSwitch
{
	private static final String TAG = GroupLocalPreferenceToggleSwitch.class.getSimpleName();

	protected CabinGroup mGroup;
	protected String mPrefKey;
	protected boolean mDefaultValue;
	protected String mTitle;

	public GroupLocalPreferenceToggleSwitch(Activity activity, ViewGroup parent, CabinGroup group, String title, String prefKey, boolean defaultValue)
	{
		super(activity, parent);

		mGroup = group;
		mPrefKey = prefKey;
		mDefaultValue = defaultValue;
		mTitle = title;
	}

	@Override
	protected String getTitle()
	{
		return mTitle;
	}

	@Override
	protected void onToggleSwitch(boolean checked)
	{
		// A null group, or an empty id or key, gives no scoped key, so the tap is neither stored
		// nor logged.
		String prefKey = getGroupSpecificPrefKey();
		if (!TextUtils.isEmpty(prefKey))
		{
			// commit writes synchronously, so a later populate or getGroupSpecificBooleanPrefValue
			// already sees the new value.
			PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean(prefKey, checked).commit();
			// Events use the generic key, not the scoped one, so every group reports under one
			// name, e.g. Settings_Group_AlertNewCommentsOn.
			FlurryAgent.logEvent("Settings_Group_" + mPrefKey + (checked ? "On" : "Off"));
			AnalyticsHelper.sendEvent(mActivity, "settings", "button_pressed", "Group_" + mPrefKey, checked ? 1l : 0l);
		}
	}

	@Override
	protected void populate()
	{
		super.populate();

		String prefKey = getGroupSpecificPrefKey();
		if (!TextUtils.isEmpty(prefKey))
		{
			// With no scoped key the switch keeps whatever state super.populate gave it.
			setSwitchCheckState(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean(prefKey, mDefaultValue));
		}
	}

	protected String getGroupSpecificPrefKey()
	{
		return getGroupSpecificPrefKey(mGroup, mPrefKey);
	}

	public static String getGroupSpecificPrefKey(CabinGroup group, String genericPrefKey)
	{
		return group != null ? getGroupSpecificPrefKey(group.getId(), genericPrefKey) : null;
	}

	public static String getGroupSpecificPrefKey(String groupId, String genericPrefKey)
	{
		// Example: key "AlertReminders" and group id "42" give "AlertReminders_42"; an empty or
		// null key or id gives null.
		return !TextUtils.isEmpty(genericPrefKey) && !TextUtils.isEmpty(groupId) ? genericPrefKey + "_" + groupId : null;
	}

	public static boolean getGroupSpecificBooleanPrefValue(Context c, String groupId, String genericPrefKey, boolean defaultValue)
	{
		String prefKey = getGroupSpecificPrefKey(groupId, genericPrefKey);
		// Falls back to defaultValue when the key can't be built or no Context is given.
		if (!TextUtils.isEmpty(prefKey) && c != null)
		{
			return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(prefKey, defaultValue);
		}
		else
		{
			return defaultValue;
		}
	}
}
