package com.brarano.cabin.comments;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.brarano.cabin.base.CabinDialogFragment;

/**
 * Base of the dialogs that add a comment (text, audio, sticker, photo). Subclasses inflate their
 * content into mDialogView in onCreateView and call applyDialogTheme there.
 */
public abstract class AbstractAddCommentDialogFragment extends CabinDialogFragment {

    private static final String TAG = AbstractAddCommentDialogFragment.class.getSimpleName();

    protected View mDialogView;

    /**
     * The dialogs bring their own header, so the window gets no title; a tap outside closes it.
     * Does nothing when the fragment is not shown as a dialog.
     */
    protected void applyDialogTheme() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // requestWindowFeature only takes effect before the dialog's content view is set,
            // which is why subclasses call this from onCreateView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
        }
    }
}
