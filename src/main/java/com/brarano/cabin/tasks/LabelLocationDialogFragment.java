package com.brarano.cabin.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.brarano.cabin.base.CabinDialogFragment;
import com.brarano.cabin.utils.AnalyticsHelper;

/**
 * Dialog asking for a location label. It hands the trimmed name to the owning activity when that
 * activity implements the listener.
 */
public class LabelLocationDialogFragment extends CabinDialogFragment {

    private static final String TAG = LabelLocationDialogFragment.class.getSimpleName();

    protected EditText mLocationName;

    protected OnSaveLocationLabelListener mSaveLocationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Set transparent background
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before the content is inflated, so these calls come
        // before inflate.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        View view = inflater.inflate(R.layout.reminder_label_location, container);

        TextView title = (TextView) view.findViewById(R.id.label_location_title);
        title.setText(Html.fromHtml(inflater.getContext().getString(R.string.task_choose_location_label_dialog_title)));

        // Add text field listeners
        mLocationName = (EditText) view.findViewById(R.id.location_name);

        // Add the save location
        Button save = (Button) view.findViewById(R.id.save_location_label);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset back to no error
                mLocationName.setError(null);

                // See if we selected anything...
                String name = mLocationName.getText().toString();

                // If there is a listener and there is a valid name, send it up
                if (mSaveLocationListener != null && !TextUtils.isEmpty(name)) {
                    mSaveLocationListener.onSave(name.trim());
                }

                if (!TextUtils.isEmpty(name)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mLocationName.getWindowToken(), 0);
                    dismiss();

                    // Success! Record as such
                    AnalyticsHelper.sendEvent(
                            mAnalyticsTracker,
                            "tasks",
                            "button_pressed",
                            "force_label_location", null);
                } else {
                    // With empty input the dialog stays open and the field shows the error.
                    mLocationName.setError(getString(R.string.task_choose_location_label_dialog_error));
                }
            }
        });

        return view;
    }

    /*
     * Method on fragment initialization
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity supports the interface, have it handle events
        if (activity instanceof OnSaveLocationLabelListener) {
            mSaveLocationListener = (OnSaveLocationLabelListener) activity;
        }

    }

    /**
     * Interface for the owning Activity to receive events
     */
    public interface OnSaveLocationLabelListener {
        
        /**
         * Triggered just before hiding the soft input.
         *
         * @param newLabel the trimmed label entered by the user
         */
        public void onSave(String newLabel);
    }

}
