/*
 * Compound control that inflates a button and a progress bar into itself and switches them between
 * an idle look and a refreshing look. Callers set the state with setRefreshing and read it back
 * with isRefreshing. Click handling set through setOnRefreshButtonClickListener reaches only the
 * inner button.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brarano.cabin.R;

public class LocationRefreshButton extends RelativeLayout {
    Button mButton;
    ProgressBar mProgress;
    ColorStateList mTextColors;

    private boolean mRefreshing;

    public LocationRefreshButton(Context context) {
        super(context);
        init(context);
    }

    public LocationRefreshButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LocationRefreshButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors share this. The layout must contain refresh_button and
     * refresh_progress, because both lookups are cast and used right away.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.location_refresh_button, this, true);
        mButton = (Button) findViewById(R.id.refresh_button);
        mProgress = (ProgressBar) findViewById(R.id.refresh_progress);
        // INVISIBLE rather than GONE keeps the progress bar's layout space reserved whether or not
        // it is showing.
        mProgress.setVisibility(INVISIBLE);
        mTextColors = getResources().getColorStateList(R.drawable.location_refresh_text_selector);
    }

    /**
     * Refreshing changes the label and text color and disables the button, so taps do nothing
     * until setRefreshing(false) enables it again.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (mRefreshing) {
            mButton.setText(R.string.refreshing_location);
            mButton.setEnabled(false);
            mButton.setTextColor(getContext().getResources().getColor(R.color.refresh_location_button_text_refreshing));
            mProgress.setVisibility(VISIBLE);
        } else {
            mProgress.setVisibility(INVISIBLE);
            mButton.setText(R.string.refresh_location);
            mButton.setEnabled(true);
            mButton.setTextColor(getContext().getResources().getColor(R.color.signup_button_text_default));
        }
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Only the inner button is toggled and the layout's own enabled flag is left alone. A later
     * setRefreshing call overwrites this value.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mButton.setEnabled(enabled);
    }

    public void setOnRefreshButtonClickListener(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

}
