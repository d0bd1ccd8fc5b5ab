/*
 * Builds one settings row with a title and a switch, inflates it and adds it to a parent at
 * construction, and lets subclasses supply the title and react to toggles. The Switch widget is
 * kept in the opposite checked state to the logical setting. setSwitchCheckState and isChecked
 * invert it, and the change listener inverts it back before redrawing the track and labels and
 * calling onToggleSwitch.
 */
package com.brarano.cabin.settings;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.brarano.cabin.R;

public abstract class SettingsToggleSwitch {

	protected ViewGroup mView;
	protected TextView mName;
	protected View mSwitchHolder;
	protected Switch mSwitch;
	protected View mSwitchOnText;
	protected View mSwitchOffText;
	protected Activity mActivity;

	@SuppressWarnings("unused")
	private static final String TAG = SettingsToggleSwitch.class
			.getSimpleName();

	public SettingsToggleSwitch(Activity activity, ViewGroup parent) {
		mActivity = activity;
		init(parent, false);
	}

	public SettingsToggleSwitch(Activity activity, ViewGroup parent,
			boolean initialSwitchState) {
		mActivity = activity;
		init(parent, initialSwitchState);
	}

	protected abstract String getTitle();

	protected abstract void onToggleSwitch(boolean isNowChecked);

	protected void init(ViewGroup parent, boolean initialSwitchState) {
		mView = (ViewGroup) LayoutInflater.from(mActivity).inflate(
				R.layout.settings_switch_row, null);
		mName = (TextView) mView.findViewById(R.id.title);
		mSwitchHolder = mView.findViewById(R.id.toggle_switch_holder);
		mSwitchOnText = mView.findViewById(R.id.switch_text_on);
		mSwitchOffText = mView.findViewById(R.id.switch_text_off);
		mSwitch = (Switch) mView.findViewById(R.id.toggle_switch);
		// The state is set before the listener is attached, so the initial value does not call
		// onToggleSwitch.
		setSwitchCheckState(initialSwitchState);
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Example: the widget becoming unchecked means the setting is now on, so true is
				// passed on.
				boolean checkedState = !isChecked ? true : false;
				updateSwitchState(checkedState);
				onToggleSwitch(checkedState);
			}
		});
		parent.addView(mView);
		// Posting delays getTitle until after the subclass constructor has finished, so any
		// subclass field it reads is already set.
		mView.post(new Runnable() {

			@Override
			public void run() {
				populate();
			}
		});
	}

	public void remove(ViewGroup parent) {
		if (parent != null) {
			parent.removeView(mView);
		}
	}

	/**
	 * Swaps the track drawable and shows exactly one of the on and off labels.
	 */
	protected void updateSwitchState(boolean checked) {
		if (!checked) {
			mSwitchHolder.setBackgroundResource(R.drawable.settings_switch_track_off);
			mSwitchOnText.setVisibility(View.GONE);
			mSwitchOffText.setVisibility(View.VISIBLE);
		} else {
			mSwitchHolder.setBackgroundResource(R.drawable.settings_switch_track_on);
			mSwitchOffText.setVisibility(View.GONE);
			mSwitchOnText.setVisibility(View.VISIBLE);
		}
	}

	protected void setSwitchCheckState(boolean checked) {
		updateSwitchState(checked);
		mSwitch.setChecked(!checked);
	}

	protected void populate() {
		mName.setText(getTitle());
	}

	public boolean isChecked() {
		return !mSwitch.isChecked();
	}
}
