/*
 * Shows a title-less dialog where the user picks a repeat count between 2 and 52 on a number
 * picker. The picker starts at the value passed to newInstance, or at 10 if none was passed.
 * Pressing save stores the picked value, sends an analytics event and closes the dialog. A caller
 * can register a dismiss listener, which onDismiss forwards to, and then read the result through
 * getNumberOfTimes.
 */
package com.lanrodex.circus.tasks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;

import net.simonvt.numberpicker.NumberPicker;

public class NumberOfRepeatsDialogFragment extends SherlockDialogFragment {
    private static final String TAG = NumberOfRepeatsDialogFragment.class.getSimpleName();

    /**
     * For passing data in to this dialog.
     */
    protected static final String BUNDLE_INITIAL_VALUE = "initialValue";

    protected NumberPicker mRepeatsPicker;
    protected Button mSaveButton;
    protected DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Stays 0 until save is pressed, so a dialog dismissed any other way reports 0 from
     * getNumberOfTimes rather than a value in the picker's range.
     */
    protected int mNumberOfTimes;

    public static NumberOfRepeatsDialogFragment newInstance(int defaultValue) {
        NumberOfRepeatsDialogFragment fragment = new NumberOfRepeatsDialogFragment();

        // pass in the default value
        Bundle arguments = new Bundle();
        // Read back in onCreateView under the same key, so newInstance(5) opens the picker at 5.
        arguments.putInt(BUNDLE_INITIAL_VALUE, defaultValue);
        fragment.setArguments(arguments);
        
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setStyle(STYLE_NO_TITLE, getTheme());
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog theDialog = super.onCreateDialog(savedInstanceState);
        theDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        return theDialog;
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        View view = inflater.inflate(R.layout.fragment_recurrence_number_of_repeats, null);
        
        mRepeatsPicker = (NumberPicker) view.findViewById(R.id.number_repeats_picker);
        mRepeatsPicker.setMinValue(2);
        mRepeatsPicker.setMaxValue(52);        
        // Falls back to 10 only when the arguments lack the key.
        mRepeatsPicker.setValue(getArguments().containsKey(BUNDLE_INITIAL_VALUE) ? getArguments().getInt(BUNDLE_INITIAL_VALUE) : 10);
        
        mSaveButton = (Button) view.findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Captured before dismiss() so the dismiss listener, reached through onDismiss,
                // already sees the chosen value.
                mNumberOfTimes = mRepeatsPicker.getValue();
                
                EasyTracker.getTracker().sendEvent("tasks", "button_pressed", 
                        "set_recurrence_repeats", null);
                
                dismiss();
            }
        });
        
        return view;
    }
    
    protected void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }
    
    public int getNumberOfTimes() {
        return mNumberOfTimes;
    }
 
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        
        // Registering a listener is optional; with none set, dismissal only runs the base
        // behaviour.
        if(mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
