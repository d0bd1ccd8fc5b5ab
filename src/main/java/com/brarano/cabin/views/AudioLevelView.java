package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brarano.cabin.R;

/**
 * Draws a series of circles to represent an audio level visually
 * 
 * Can set level by calling {@link #setLevel(int)} with a value from 0 to 100
 * 
 */
public class AudioLevelView extends LinearLayout {
  /** Array of images holding our drawables. Length cannot be 0 */
  int[] mDrawables = new int[] { 
      R.drawable.audio_level_circle_0, 
      R.drawable.audio_level_circle_1,
      R.drawable.audio_level_circle_2,
      R.drawable.audio_level_circle_3,
      R.drawable.audio_level_circle_4,
      R.drawable.audio_level_circle_5,
      R.drawable.audio_level_circle_6
  };

  public AudioLevelView(Context context, AttributeSet attrs, int defStyle) {
    // defStyle is passed to init but not to the super constructor.
    super(context, attrs);
    init(attrs, defStyle);
  }

  public AudioLevelView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public AudioLevelView(Context context) {
    super(context);
    init(null, 0);
  }

  private void init(AttributeSet attrs, int defStyle) {
    setOrientation(HORIZONTAL);

    // One circle per drawable, each starting in the default image; setLevel relies on the children
    // being these views in this order.
    for (int i = 0; i < mDrawables.length; i++) {
      ImageView iv = new ImageView(getContext());
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.leftMargin = lp.rightMargin = (int) getResources().getDimension(R.dimen.audio_level_circle_margin);
      iv.setLayoutParams(lp);
      iv.setImageResource(R.drawable.audio_level_circle_default);
      addView(iv);
    }
  }

  /**
   * Set a level for the audio level view
   * @param level a value from 0 to 100
   */
  public void setLevel(int level) {
    if (level < 0 || level > 100) 
      throw new RuntimeException("Invalid level");
    // Integer division: with 7 drawables each circle covers 14 units, so circles light at
    // thresholds 0, 14, 28, ..., 84.
    int levelPerDrawable = 100 / mDrawables.length;
    for (int i = 0; i < mDrawables.length; i++) {
      ImageView iv = (ImageView) getChildAt(i);
      // Circle 0 lights for any level above 0; a level of 0 leaves every circle unlit.
      if (i * levelPerDrawable < level)
        iv.setImageResource(mDrawables[i]);
      else
        iv.setImageResource(R.drawable.audio_level_circle_default);
    }
  }

}
