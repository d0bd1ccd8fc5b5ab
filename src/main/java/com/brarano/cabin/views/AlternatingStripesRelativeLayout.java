/*
 * Paints diagonal stripes in two alternating colours behind the layout's children. dispatchDraw
 * rotates the canvas 45 degrees about its centre and lays 29 equal stripes across a span as wide
 * as the view's diagonal. It then restores the canvas and lets the children draw on top of the
 * stripes.
 */
package com.brarano.cabin.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AlternatingStripesRelativeLayout extends RelativeLayout {
  private static final int NUM = 29;
  Paint mPaint;
  int[] mColors = new int[] { 0xff74c2cf, 0xff6bbecc }; 

  @TargetApi(11)
  public AlternatingStripesRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mPaint = new Paint();
  }

  public AlternatingStripesRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    mPaint = new Paint();
  }

  public AlternatingStripesRelativeLayout(Context context) {
    super(context);
    mPaint = new Paint();
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    int w = getWidth();
    int h = getHeight();
    double diag = Math.sqrt(w * w + h * h);
    canvas.save();
    canvas.rotate(-45, w / 2, h / 2);
    // For a 300 by 400 view the diagonal is 500, so each stripe is ceil(500/29) = 18 wide and
    // drawing starts at left -100, top -50.
    int wstripe = (int) Math.ceil(diag / NUM);
    int d = (int) diag;
    int top = (h - d) / 2; 
    int left = (w - (int) diag) / 2; 
    int right = left + wstripe;
    for (int i = 0; i < NUM; i++) {
      mPaint.setColor(mColors[i % 2]);
      canvas.drawRect(left, top, right, d, mPaint);
      left = right;
      right = left + wstripe;
    }
    canvas.restore();
    super.dispatchDraw(canvas);
  }

}
