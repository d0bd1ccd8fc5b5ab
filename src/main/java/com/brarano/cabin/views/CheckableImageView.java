/*
 * A click flips the checked flag through toggle() and setChecked, which refreshes the drawable
 * state and then tells the listener. onCreateDrawableState adds the checked state so that
 * selectors can show it.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * Image that a click checks and unchecks, like a toggle button; drawables get the checked state.
 */
public class CheckableImageView extends ImageView implements Checkable {
    private static final String TAG = CheckableImageView.class.getSimpleName();

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    /**
     * Told each time the checked state changes.
     */
    public interface OnCheckedChangeListener {
        public void onCheckedChanged(CheckableImageView imageView, boolean isChecked);
    }

    protected boolean mChecked;
    protected OnCheckedChangeListener mOnCheckedChangeListener;

    public CheckableImageView(Context context) {
        super(context);
        // Clickable so that taps reach performClick and toggle the view.
        setClickable(true);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Toggled before super, so click listeners already see the new state.
        toggle();
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value does nothing, so the listener hears only real changes.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is asked for, since mergeDrawableStates writes the checked state into
        // room the array must already have.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }
}
