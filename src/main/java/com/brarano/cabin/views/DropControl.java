/*
 * Shows a DropButton in a transparent full-window dialog, laid over a target view. The middle
 * button is sized to the target and placed at its window position. It opens once the dialog has
 * been laid out. DropControl listens to the DropButton. It hides the target once opening starts
 * and shows it again on close, it dismisses the dialog, and it forwards every callback to its own
 * listener. Showing does nothing before Ice Cream Sandwich.
 */
package com.brarano.cabin.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.brarano.cabin.R;
import com.brarano.cabin.views.DropButton.DropListener;
import com.brarano.cabin.views.DropButton.DropType;
import com.brarano.utils.BuildUtils;

public class DropControl implements DropListener {

    public static final String TAG = DropControl.class.getSimpleName();

    /**
     * Returning true consumes the back press, so the drops stay open.
     */
    public interface BackPressListener {
        public boolean backPressed();
    }

    DropButton mDropButton;
    View mTargetView;
    Context mContext;
    boolean mSideways;

    ViewGroup mParent;

    DropListener mListener;

    BackPressListener mBackPressListener;

    Dialog mDialog;

    /**
     * Posted once opening starts, so the target is hidden while the drop button is shown over it.
     */
    Runnable mHideTargetRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTargetView != null) {
                mTargetView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Posted from onDropClosed so the dialog closes after the callback returns; an
     * IllegalArgumentException from dismiss is swallowed.
     */
    Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDialog != null && mDialog.isShowing()) {
                try {
                    mDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
        }
    };

    public DropControl(Context context) {
        mContext = context;
        mDropButton = new DropButton(mContext);
        mDropButton.setDropListener(this);
    }

    public void setDropListener(DropListener listener) {
        mListener = listener;
    }

    public void setBackPressListener(BackPressListener listener) {
        mBackPressListener = listener;
    }

    public DropButton getDropButton() {
        return mDropButton;
    }

    public void show(View targetView) {
        if (!BuildUtils.isIceCreamSandwhichOrGreater()) {
            Log.d(TAG, "Trying to show drops is not supported pre-ICS");
            return;
        }

        mTargetView = targetView;
        // The root view is only used below to read its window location.
        mParent = (ViewGroup) mTargetView.getRootView();

        int[] coord = new int[2];
        mTargetView.getLocationInWindow(coord);

        // The target's height becomes the button diameter.
        mDropButton.setButtonSize(mTargetView.getWidth(), mTargetView.getHeight());
        int statusBarOffset = 0;
        // The y position is reduced by the platform's status_bar_height, if that resource exists;
        // a target at window y 300 with a 75 px status bar gets a translation of 225.
        int resourceID = targetView.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceID > 0) {
            statusBarOffset = targetView.getResources().getDimensionPixelSize(resourceID);
        }

        mDropButton.setMiddleButtonPosition(coord[0], coord[1] - statusBarOffset);

        // Back closes the drops with the animation unless a listener consumes it; the dialog is
        // dismissed later, when the close finishes.
        mDialog = new Dialog(targetView.getContext(), R.style.Theme_Transparent) {
            @Override
            public void onBackPressed() {
                if ((mBackPressListener == null || !mBackPressListener.backPressed())) {
                    mDropButton.close();
                }
            }
        };

        // A view can have only one parent, and the same DropButton is reused on every show, so it
        // is detached from the previous dialog first.
        if (mDropButton.getParent() instanceof ViewGroup) {
            ((ViewGroup) mDropButton.getParent()).removeView(mDropButton);
        }
        mDialog.setContentView(mDropButton);

        mParent.getLocationInWindow(coord);

        mDialog.show();
        // Waiting for a global layout means open() reads sizes and translations after layout; the
        // listener removes itself so open runs once per show.
        mDropButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        if (mDropButton.getViewTreeObserver().isAlive()) {
                            mDropButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            mDropButton.open();
                        }
                    }
                });

        // Every dismiss ends up here, including the one posted from onDropClosed; a close that
        // onDropClosed already handled has cleared the target and is not reported again.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mTargetView != null) {
                    onDropClosed(DropType.BackButton);
                }
            }
        });
    }

    /**
     * Dismisses immediately without the close animation; onDismiss then reports BackButton while
     * the target is still set.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onDropsOpen() {
        if (mListener != null) {
            mListener.onDropsOpen();
        }
    }

    @Override
    public void onDropsOpenStarted() {
        // The hide is posted to the target's queue rather than done inside the animator callback.
        if (mTargetView != null) {
            mTargetView.post(mHideTargetRunnable);
        }
        if (mListener != null) {
            mListener.onDropsOpenStarted();
        }
    }

    @Override
    public void onDropClosed(DropType type) {
        // Clearing the target marks this close as handled, so the dismiss listener does not report
        // it a second time.
        if (mTargetView != null) {
            mTargetView.setVisibility(View.VISIBLE);
            mTargetView.post(mDismissRunnable);
            mTargetView = null;
        } else {
            mDialog.dismiss();
        }

        if (mListener != null) {
            mListener.onDropClosed(type);
        }
    }

    @Override
    public void onDropCloseStarted(DropType type) {
        if (mListener != null) {
            mListener.onDropCloseStarted(type);
        }
    }
}
