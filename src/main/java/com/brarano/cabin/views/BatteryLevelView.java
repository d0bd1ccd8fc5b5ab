/*
 * Draws a bar filled from the left in proportion to a battery fraction between 0 and 1, coloured
 * green, yellow or red by threshold. setBatteryPercent validates the value, picks the colour and
 * invalidates the view, and onDraw paints only the filled part. init sets the starting state to
 * full and green.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.brarano.cabin.R;

/**
 * Shows the state of battery as a setBatteryPercent from 0.0f to 1.0f
 * 
 */
public class BatteryLevelView extends View {
  /**
   * This string matches the batteryPercent getter and setter names.
   */
  public static final String PROPERTY_BATTERY_LEVEL = "batteryPercent";
  private float mPercent;
  /** 30% - 100% */
  private int mGreen;
  /** 10% - 30% */
  private int mYellow;
  /** 10% - 0% */
  private int mRed;
  private int mColor;

  public BatteryLevelView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public BatteryLevelView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public BatteryLevelView(Context context) {
    super(context);
    init(context);
  }

  public void init(Context context) {
    mGreen = context.getResources().getColor(R.color.battery_level_green);
    mYellow = context.getResources().getColor(R.color.battery_level_yellow);
    mRed = context.getResources().getColor(R.color.battery_level_red);
    setBatteryPercent(1f);
  }

  public void setBatteryPercent(float percent) {
    if (percent > 1f || percent < 0f)
      throw new IllegalArgumentException("Battery percent must be between 0.0 and 1.0f");
    mPercent = percent;
    // The thresholds are exclusive: exactly 0.3 gives yellow and exactly 0.1 gives red.
    if (percent > 0.3f)
      mColor = mGreen;
    else if (percent > 0.1f)
      mColor = mYellow;
    else
      mColor = mRed;
    invalidate();
  }

  public float getBatteryPercent() {
    return mPercent;
  }

  public int getColor() {
    return mColor;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    // Scaling to the view size lets the clip use fractions, so 0.25 on a 200 px wide view fills
    // the left 50 px.
    canvas.scale(getWidth(), getHeight());
    canvas.clipRect(0f, 0f, mPercent, 1f);
    canvas.drawColor(mColor);
    canvas.restore();
  }
}
