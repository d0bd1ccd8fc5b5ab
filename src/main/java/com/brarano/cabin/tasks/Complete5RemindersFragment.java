/*
 * Shows the five-reminders award as a dialog without a title, whose OK button logs an analytics
 * event and closes it. Whatever closes the dialog, the listener given to setDismissListener runs
 * after the fragment's own dismissal handling. The listener is held only in a field, so a fragment
 * that the system recreates comes back without it.
 */
package com.brarano.cabin.tasks;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinDialogFragment;
import com.brarano.cabin.utils.AnalyticsHelper;

/**
 * Congratulates the user on completing five reminders.
 */
public class Complete5RemindersFragment extends CabinDialogFragment {
    private static final String TAG = Complete5RemindersFragment.class.getSimpleName();

    protected DialogInterface.OnDismissListener mDismissListener;

    public static Complete5RemindersFragment newInstance() {
        return new Complete5RemindersFragment();
    }

    /**
     * @return this fragment, so that it can be shown in the same statement
     */
    public Complete5RemindersFragment setDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style only takes effect if it is set here, before the dialog is built; getTheme
        // keeps the current theme.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_complete_5_reminders, container, false);
        view.findViewById(R.id.complete_5_reminders_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent before dismiss() while the fragment is still attached;
                // mAnalyticsTracker comes from CabinDialogFragment.
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "tasks", "button_pressed", "five_reminders_award_ok", null);
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class finishes closing the fragment first; the null check below makes the
        // listener optional.
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }
}
