/*
 * Wraps a button and a progress bar, inflated from a layout resource, and switches them between an
 * idle state and a refreshing state. setRefreshing changes the text, enabled flag, text color and
 * spinner visibility together, and isRefreshing returns the last flag passed in. Clicks and
 * setEnabled go to the inner button and not to this layout.
 */
package com.lanrodex.circus.views;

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

  private boolean mRefreshing;

  ColorStateList mTextColors;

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

  private void init(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    // With attachToRoot set to true, the inflated children are added straight to this layout, so
    // the findViewById calls below can find them.
    inflater.inflate(R.layout.location_refresh_button, this, true);

    mButton = (Button) findViewById(R.id.refresh_button);
    mProgress = (ProgressBar) findViewById(R.id.refresh_progress);
    // INVISIBLE, unlike GONE, keeps the progress bar's space reserved in the layout while it is
    // hidden.
    mProgress.setVisibility(View.INVISIBLE);

    mTextColors =
        getResources().getColorStateList(R.drawable.location_refresh_text_selector);
  }

  public void setRefreshing(boolean refreshing) {
    mRefreshing = refreshing;

    if (mRefreshing) {
      mButton.setText(R.string.refreshing_location);
      // The button is disabled while a refresh runs, so no click can start another refresh until
      // setRefreshing(false) is called.
      mButton.setEnabled(false);
      mButton.setTextColor(getContext()
          .getResources().getColor(R.color.refresh_location_button_text_refreshing));

      mProgress.setVisibility(View.VISIBLE);
    } else {
      mProgress.setVisibility(View.INVISIBLE);
      mButton.setText(R.string.refresh_location);
      // Leaving the refreshing state always enables the button again, even if setEnabled(false)
      // was called earlier.
      mButton.setEnabled(true);
      mButton.setTextColor(getContext()
          .getResources().getColor(R.color.signup_button_text_default));
    }
  }

  public boolean isRefreshing() {
    return mRefreshing;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only the inner button changes, because super isn't called, so the layout's own enabled state
    // stays as it was.
    mButton.setEnabled(enabled);
  }

  public void setOnRefreshButtonClickListener(OnClickListener listener) {
    mButton.setOnClickListener(listener);
  }
}
