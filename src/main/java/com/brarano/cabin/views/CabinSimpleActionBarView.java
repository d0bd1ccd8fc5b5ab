package com.brarano.cabin.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarano.cabin.R;

public class CabinSimpleActionBarView extends LinearLayout {

  private static final String TAG = CabinSimpleActionBarView.class.getSimpleName();
  private TextView mTitleText;

  /**
   * Inflate from code
   * 
   * @param context
   */
  public CabinSimpleActionBarView(Context context) {
    super(context);
    init(context);
  }

  /**
   * Inflate from xml
   * 
   * @param context
   * @param attrs
   * @param defStyle
   */
  public CabinSimpleActionBarView(Context context, AttributeSet attrs, int defStyle) {
    // defStyle is ignored; the two-argument super constructor is used.
    super(context, attrs);
    init(context);
  }

  /**
   * Inflate from xml
   * 
   * @param context
   * @param attrs
   */
  public CabinSimpleActionBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT);
    // On API 10 and below the bar gets a fixed height of 45 dp instead of matching the parent.
    if (Build.VERSION.SDK_INT <= 10) {
      lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context
          .getResources().getDisplayMetrics());
    }
    this.setLayoutParams(lp);
    LayoutInflater.from(context).inflate(R.layout.actionbar_simple_layout, this);
    mTitleText = (TextView) findViewById(R.id.title);
  }
  
  /**
   * Returns this view so calls can be chained
   * @param title
   * @return this view
   */
  public CabinSimpleActionBarView setTitle(CharSequence title) {
    mTitleText.setText(title);
    return this;
  }
}
