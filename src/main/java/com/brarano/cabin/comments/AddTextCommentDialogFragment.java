/*
 * A one-field text dialog: Submit rejects empty input with an inline error, otherwise hides the
 * keyboard, hands the card id and text to the host activity, and dismisses. The host is called
 * only if it implements OnSubmitTextCommentListener and the card id is non-empty. The keyboard is
 * requested visible when the dialog opens and hidden again in onDismiss.
 */
package com.brarano.cabin.comments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.brarano.cabin.R;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

public class AddTextCommentDialogFragment extends AbstractAddCommentDialogFragment {

    private static final String TAG = AddTextCommentDialogFragment.class.getSimpleName();

    protected EditText mCommentInput;

    public static AddTextCommentDialogFragment newInstance(final String cardId) {
        AddTextCommentDialogFragment f = new AddTextCommentDialogFragment();

        Bundle args = new Bundle();
        args.putString("CardId", cardId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_add_text_comment, null);
        mCommentInput = (EditText) mDialogView.findViewById(R.id.text_comment);
        Button submitButton = (Button)mDialogView.findViewById(R.id.positive_button);
        submitButton.setText(R.string.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clicks that arrive after the fragment has detached are ignored, since the code
                // below needs the activity.
                if (getActivity() != null) {
                    // Clears an earlier error so that a corrected entry no longer shows it.
                    mCommentInput.setError(null);
                    final String comment = mCommentInput.getText().toString();

                    // Only a zero-length string counts as empty; text of spaces alone, such as "
                    // ", passes and is submitted.
                    if(TextUtils.isEmpty(comment)) {
                        mCommentInput.setError(getString(R.string.text_comment_empty));
                    } else {
                        // Hide the soft keyboard
                        InputMethodManager imm = (InputMethodManager)  getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mCommentInput.getWindowToken(), 0);

                        final String cardId = getArguments().getString("CardId");

                        // When the host lacks the listener or the card id is empty, the dialog
                        // still dismisses and the text is dropped without a message.
                        if (getActivity() instanceof AddTextCommentDialogFragment.OnSubmitTextCommentListener &&
                                !TextUtils.isEmpty(cardId)) {
                            ((AddTextCommentDialogFragment.OnSubmitTextCommentListener) getActivity()).onSubmitTextComment(cardId, comment);
                            FlurryAgent.logEvent("ChatDialog_SendChat");
                            AnalyticsHelper.sendEvent(mAnalyticsTracker, "latest_activity", "button_pressed", "text_submit_button", null);
                        }

                        dismiss();
                    }
                }
            }
        });

        applyDialogTheme();
        // Asks for the soft keyboard to appear as soon as the dialog is shown, so typing can start
        // at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return mDialogView;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity act = getActivity();
        if(act != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCommentInput.getWindowToken(), 0);
        }
    }

    public interface OnSubmitTextCommentListener {
        public void onSubmitTextComment(String cardId, String comment);
    }

}
