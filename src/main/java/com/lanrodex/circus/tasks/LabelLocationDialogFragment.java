/*
 * Shows a borderless, full-screen dialog that asks the user to name a location and reports the
 * name to the host activity. The host receives the label only if it implements
 * OnSaveLocationLabelListener, which is checked in onAttach. On save, a non-empty entry is trimmed
 * and passed to onSave, then the keyboard is hidden and the dialog closes. An empty entry instead
 * shows an error on the field and keeps the dialog open.
 */
package com.lanrodex.circus.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;

public class LabelLocationDialogFragment extends DialogFragment {

    private static final String TAG = LabelLocationDialogFragment.class.getSimpleName();

    protected EditText mLocationName;

    protected OnSaveLocationLabelListener mSaveLocationListener;

    public interface OnSaveLocationLabelListener {
        void onSave(String label);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Window features must be requested before the dialog's content is set, so this setup runs
        // before inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Opens the soft keyboard together with the dialog, ready for typing.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        View view = inflater.inflate(R.layout.reminder_label_location, container);
        TextView title = (TextView) view.findViewById(R.id.label_location_title);
        // The title string carries HTML markup, which Html.fromHtml renders as styled text.
        title.setText(Html.fromHtml(inflater.getContext().getString(R.string.task_choose_location_label_dialog_title)));

        mLocationName = (EditText) view.findViewById(R.id.location_name);

        
        Button saveLabel = (Button) view.findViewById(R.id.save_location_label);
        saveLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier error before the entry is checked again.
                mLocationName.setError(null);
                String labelName = mLocationName.getText().toString();
                // Emptiness is tested before trimming, so for example "  Home " is delivered as
                // "Home".
                if (mSaveLocationListener != null && !TextUtils.isEmpty(labelName)) {
                    mSaveLocationListener.onSave(labelName.trim());
                }

                // Dismissal depends only on the text, so the dialog still closes when no listener
                // is attached.
                if (!TextUtils.isEmpty(labelName)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mLocationName.getWindowToken(), 0);
                    dismiss();
                    EasyTracker.getTracker().sendEvent("tasks", "button_pressed", "force_label_location", null);
                } else {
                    mLocationName.setError(getString(R.string.task_choose_location_label_dialog_error));                    
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface leaves the listener null, and saving then
        // just closes the dialog.
        if (activity instanceof OnSaveLocationLabelListener) {
            mSaveLocationListener = (OnSaveLocationLabelListener) activity;
        }
    }
    

    @Override
    public void onStart() {
      super.onStart();
      // Reports a screen view under the class name each time the dialog starts.
      EasyTracker.getTracker().sendView(TAG);
    }
}
