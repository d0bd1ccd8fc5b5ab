package com.brarano.cabin.tasks.listview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brarano.cabin.R;

/**
 * Container view that displays swiping background views,
 * depending on whether the user has swiped left or right.
 */
public class DualBackgroundContainer extends FrameLayout implements
		BackgroundContainer {

	private static final String TAG = DualBackgroundContainer.class
			.getSimpleName();

	protected LinearLayout mLeftLayout;
	protected LinearLayout mRightLayout;
	protected int mOpenAreaTop; // The top of the opened area, used to animate and draw
	protected int mOpenAreaHeight; // The height of the opened area.
	protected int mOpenAreaBottom;
	protected Showing mShowing = Showing.None;

	/**
	 * Controls which background onDraw paints; None draws nothing.
	 */
	protected enum Showing {
		Left,
		Right,
		None
	}

	public DualBackgroundContainer(Context context) {
		super(context);
		init();
	}

	public DualBackgroundContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DualBackgroundContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Without this a FrameLayout with no background skips onDraw, and the swipe backgrounds
		// would never be painted.
		setWillNotDraw(false);

		// Create left background view
		mLeftLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.reminder_swipe_background_layout, null);

		// Create right background view
		mRightLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.reminder_swipe_background_layout, null);

	}

	@Override
	public void showLeftBackground(int openAreaTop, int openAreaHeight) {
		mShowing = Showing.Left;
		showBackground(openAreaTop, openAreaHeight);
	}

	@Override
	public void showRightBackground(int openAreaTop, int openAreaHeight) {
		mShowing = Showing.Right;
		showBackground(openAreaTop, openAreaHeight);
	}

	protected void showBackground(int openAreaTop, int openAreaHeight) {
		mOpenAreaTop = openAreaTop;
		mOpenAreaHeight = openAreaHeight;

		ViewGroup layoutToSetup;

		// Any state other than Left, including None, sets up the right layout.
		if (mShowing == Showing.Left) {
			layoutToSetup = mLeftLayout;
		} else {
			layoutToSetup = mRightLayout;
		}

		// The inflated layouts are never added as children, so nothing measures or lays them out;
		// this must happen here before onDraw draws them.
		layoutToSetup.measure(
				MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mOpenAreaHeight, MeasureSpec.EXACTLY));

		layoutToSetup.layout(0, 0, getWidth(), mOpenAreaHeight);

		invalidate();
	}

	/**
	 * Completely hides this container and its backgrounds.
	 */
	@Override
	public void hideBackground() {
		// This hides at once with no animation, taking effect on the next draw.
		mShowing = Showing.None;
	}

	/**
	 * Hides the container (and backgrounds) by animating closed.
	 *
	 * @param endAction - This Runnable will be executed when the animation completes.
	 */
	@Override
	@TargetApi(14)
	public void hideBackground(final Runnable endAction) {
		final Runnable finalAction = new Runnable() {
			@Override
			public void run() {
				mShowing = Showing.None;

				if (endAction != null) {
					endAction.run();
				}
			}
		};

		// Animate the opened area upward by its own height.
		int startY = mOpenAreaTop;
		// The area slides up by exactly its height, e.g. top 300 and height 120 ends at 180.
		int endY = mOpenAreaTop - mOpenAreaHeight;

		ValueAnimator animator = ValueAnimator.ofInt(startY, endY);
		animator.setDuration(ListSwipeTouchListener.MOVE_DURATION);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The background stays visible until the animation ends, and mShowing is reset
				// only then; a cancelled animation leaves it showing.
				finalAction.run();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Only the top moves; the height stays fixed, so the drawn background slides
				// rather than shrinks.
				mOpenAreaTop = (Integer) animation.getAnimatedValue();

				invalidate();
			}
		});

		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mShowing != Showing.None) {
			ViewGroup viewToDraw;

			if (mShowing == Showing.Left) {
				viewToDraw = mLeftLayout;
			} else {
				viewToDraw = mRightLayout;
			}

			// Translate the canvas, so we only draw into the opening area.
			canvas.save();
			// Children are laid out at y 0, so the canvas offset is what places the background
			// over the opened area.
			canvas.translate(0, mOpenAreaTop);

			// Draw the view
			viewToDraw.draw(canvas);

			// Reset the canvas
			canvas.restore();
		}
	}
}
