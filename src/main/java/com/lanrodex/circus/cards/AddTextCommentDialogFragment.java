/*
 * Shows a dialog with a text field that sends a non-empty comment for a card to the hosting
 * activity. Submit clears any old error and shows an error when the field is empty, keeping the
 * dialog open. Otherwise it calls OnSubmitTextCommentListener if the activity implements it and
 * the card id is not empty, sends an analytics event, and dismisses. The soft keyboard is asked
 * for when the view is created and hidden on dismiss.
 */
package com.lanrodex.circus.cards;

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
import com.google.analytics.tracking.android.EasyTracker;

public class AddTextCommentDialogFragment extends AbstractAddCommentDialogFragment {

	private static final String TAG = AddTextCommentDialogFragment.class.getSimpleName();
	
	public static interface OnSubmitTextCommentListener {
		void onSubmitTextComment(String cardId, String comment);
	}
	
	protected EditText mCommentInput;
	
	/**
	 * The card id is stored under "CardId" and read back when the comment is submitted.
	 */
	public static AddTextCommentDialogFragment newInstance(String cardId) {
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
		Button submitButton = (Button) mDialogView.findViewById(R.id.positive_button);
		submitButton.setText(R.string.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing first removes an error left by an earlier empty submit.
				mCommentInput.setError(null);
				String comment = mCommentInput.getText().toString();
				if (TextUtils.isEmpty(comment)) {
					mCommentInput.setError(getString(R.string.text_comment_empty));
				} else {
					String cardId = getArguments().getString("CardId");
					if (getActivity() instanceof OnSubmitTextCommentListener && !TextUtils.isEmpty(cardId)) {
						((OnSubmitTextCommentListener) getActivity()).onSubmitTextComment(cardId, comment);
						EasyTracker.getTracker().sendEvent("card_comments", "button_pressed", "text_submit_button", null);
					}
					// The dialog closes even when no listener received the comment.
					dismiss();
				}
			}
		});
		applyDialogTheme();
		// make sure the soft input is brought up
	    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return mDialogView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	    super.onDismiss(dialog);
	    // The activity can be null once the fragment is detached, and then there is no input
	    // method service to ask.
	    Activity activity = getActivity();
	    if (activity != null) {
	    	// hide the soft input view when the dialog is dismissed so that it isn't shown when we return
	    	((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mCommentInput.getWindowToken(), 0);
	    }
	}
	
}
