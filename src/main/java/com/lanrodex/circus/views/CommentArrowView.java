/*
 * Draws a left-pointing arrow over a solid card-background fill, stroked with the paint that
 * ArrowView supplies. Each constructor passes through the overridden init, which runs the parent's
 * setup before reading the background color.
 */
package com.lanrodex.circus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.brarano.cabin.R;

public class CommentArrowView extends ArrowView {

  private static final String TAG = CommentArrowView.class.getSimpleName();

  protected int mBackgroundColor;

  public CommentArrowView(Context context) {
    super(context);

    init(context);
  }

  public CommentArrowView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(context);
  }

  public CommentArrowView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    init(context);
  }

  @Override
  protected void init(Context context) {
    super.init(context);

    // The background color is read once here so that each onDraw fills with it without another
    // resource lookup.
    mBackgroundColor = getContext().getResources().getColor(R.color.card_background);
  }

  @Override
  protected int getStrokeColor() {
    return getContext().getResources().getColor(R.color.comment_outline);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int width = getWidth();
    int height = getHeight();
    int centerY = (height / 2);

    // drawColor fills the whole canvas, padding included, before the two lines are drawn over it.
    canvas.drawColor(mBackgroundColor);

    // The first line runs from the top-right padding corner to the left padding edge at
    // mid-height, and the next one returns to the bottom-right corner. For width 20, height 30 and
    // padding 2 that gives (18,2) to (2,15) to (18,28).
    canvas.drawLine(0 + width - mPaddingRight, 0 + mPaddingTop, 0 + mPaddingLeft, centerY, mPaint);
    canvas.drawLine(0 + mPaddingLeft, centerY, 0 + width - mPaddingRight,
        0 + height - mPaddingBottom, mPaint);
  }
}
