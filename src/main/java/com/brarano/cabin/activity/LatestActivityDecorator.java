/*
 * Contract for filling a card view from data, handling recycling and resetting animations.
 */
package com.brarano.cabin.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;

public interface LatestActivityDecorator<E> {
  View decorate(FragmentActivity context, E data);

  void onMovedToScrapHeap(View view);

  void resetAnimations();
}
