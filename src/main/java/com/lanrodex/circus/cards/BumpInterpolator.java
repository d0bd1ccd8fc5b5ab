/*
 * Maps animation progress to a bump: during the first third of the time the value rises from 0 to
 * 1, easing out, and over the remaining two thirds it falls back to 0, speeding up.
 */
package com.lanrodex.circus.cards;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class BumpInterpolator implements Interpolator {

	private Interpolator mDecelerateInterpolator = new DecelerateInterpolator();
	private Interpolator mAccelerateInterpolator = new AccelerateInterpolator();

	@Override
	public float getInterpolation(float input) {
		if(input < 0.33f) { // up progress
			// Rescales 0..0.33 to 0..1; e.g. input 0.165 gives 0.5, and the default decelerate
			// curve 1-(1-t)² returns 0.75.
			return mDecelerateInterpolator.getInterpolation(input/.33f);
		}else{ // down progress
			// Rescales 0.33..1 to 0..1 and inverts it; input 0.33 gives 1, input 1 gives 0.
			return 1f - mAccelerateInterpolator.getInterpolation((input-.33f)/0.67f);
		}
	}

}
