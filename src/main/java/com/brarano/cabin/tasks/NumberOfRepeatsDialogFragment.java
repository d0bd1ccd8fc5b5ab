/*
 * Shows a titleless dialog where the user picks how many times a task repeats, from 2 up to
 * SpecifyRecurrenceScheduleFragment.MAXIMUM_ITERATIONS. The picker starts at the value passed to
 * newInstance, or at 10 if that argument is missing. Pressing Save copies the picker value into
 * mNumberOfTimes, sends an analytics event and dismisses the dialog. onDismiss then forwards to
 * the listener set through setOnDismissListener, which can read the result with getNumberOfTimes.
 * If the dialog is dismissed some other way, mNumberOfTimes keeps its earlier value, which is 0
 * for a new instance.
 */
package com.brarano.cabin.tasks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinDialogFragment;
import com.brarano.cabin.utils.AnalyticsHelper;

/**
 * Dialog fragment for selecting number of times to repeat task change
 */
public class NumberOfRepeatsDialogFragment extends CabinDialogFragment {

	private static final String TAG =
		NumberOfRepeatsDialogFragment.class.getSimpleName();

	/**
	 * Key for arguments bundle
	 */
	protected static final String BUNDLE_INITIAL_VALUE = "initialValue";

	/**
	 * Listener for getting call on dismiss
	 */
	protected DialogInterface.OnDismissListener mOnDismissListener;

	/**
	 * Returns new instance of fragment with given initial value
	 */
	public static NumberOfRepeatsDialogFragment newInstance(int defaultValue)
	{
		NumberOfRepeatsDialogFragment fragment =
			new NumberOfRepeatsDialogFragment();

		// The initial value is kept in the arguments bundle so it comes back when the system
		// recreates the fragment; onCreateView reads it from there.
		Bundle arguments = new Bundle();
		arguments.putInt(BUNDLE_INITIAL_VALUE, defaultValue);
		fragment.setArguments(arguments);

		return fragment;
	}

	/**
	 * Number picker
	 */
	protected NumberPicker mRepeatsPicker;

	/**
	 * Number of times picked by user
	 */
	protected int mNumberOfTimes;

	/**
	 * Save button
	 */
	protected Button mSaveButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Removes the dialog's title bar and keeps the fragment's current theme.
		setStyle(STYLE_NO_TITLE,
			getTheme());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog theDialog = super.onCreateDialog(savedInstanceState);

		theDialog.getWindow().setBackgroundDrawable(
			new ColorDrawable(android.R.color.transparent));

		return theDialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		View view =
			inflater.inflate(R.layout.fragment_recurrence_number_of_repeats,
				null);

		mRepeatsPicker =
			(NumberPicker) view.findViewById(R.id.number_repeats_picker);
		// The lower bound of 2 means the picker never offers fewer than two repeats.
		// getArguments() is dereferenced without a null check, so the fragment must be created
		// through newInstance.
		mRepeatsPicker.setMinValue(2);
		mRepeatsPicker.setMaxValue(SpecifyRecurrenceScheduleFragment.MAXIMUM_ITERATIONS);
		mRepeatsPicker
			.setValue(getArguments().containsKey(BUNDLE_INITIAL_VALUE) ? getArguments()
				.getInt(BUNDLE_INITIAL_VALUE) : 10);

		// This stops from showing the keyboard (default behavior)
		mRepeatsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		mSaveButton = (Button) view.findViewById(R.id.save_button);
		mSaveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The value is read here, before dismiss(), so the dismiss listener already sees
				// the saved number when it calls getNumberOfTimes.
				mNumberOfTimes = mRepeatsPicker.getValue();

				AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks",
					"button_pressed", "set_recurrence_repeats", null);

				NumberOfRepeatsDialogFragment.this.dismiss();
			}
		});

		return view;
	}

	/**
	 * Sets listener called when the dialog is dismissed
	 */
	protected void setOnDismissListener(
		DialogInterface.OnDismissListener dismissListener)
	{
		this.mOnDismissListener = dismissListener;
	}

	/**
	 * Returns number of times selected by user
	 */
	public int getNumberOfTimes()
	{
		return mNumberOfTimes;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The base class handles dismissal first; the optional listener is called afterwards with
		// the same dialog.
		super.onDismiss(dialog);

		if (null != mOnDismissListener)
		{
			mOnDismissListener.onDismiss(dialog);
		}
	}

}
