/*
 * Paints one of two prebuilt panels behind a list row, placed at a vertical offset inside this
 * container. A show method records which panel is wanted and the span's top and height, sizes that
 * panel to the container's width and the span's height, and requests a redraw. onDraw shifts the
 * canvas down by the stored top and paints the chosen panel. The animated hide slides that top
 * upward by the span's height, then clears the choice and runs the caller's callback. A show call
 * should come first, because the animated hide reads the stored top and height.
 */
package com.lanrodex.circus.tasks.listview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.brarano.cabin.R;

// Draws a left (complete) or right (delete) background behind a swiped list item
public class DualBackgroundContainer extends FrameLayout implements BackgroundContainer
{
    private static final String TAG = DualBackgroundContainer.class.getSimpleName();

    protected enum Showing {
        Left,
        Right,
        None
    }

    /**
     * Vertical offset, in this container's pixels, at which the panel is painted; the animated
     * hide rewrites it on every frame.
     */
    protected int mOpenAreaTop;
    protected int mOpenAreaHeight;
    protected int mOpenAreaBottom;
    protected LinearLayout mLeftLayout;
    protected LinearLayout mRightLayout;
	/**
	 * Selects the panel that onDraw paints; None paints nothing.
	 */
	protected Showing mShowing = Showing.None;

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
        // FrameLayout skips onDraw by default, so without this neither panel would ever be
        // painted.
        setWillNotDraw(false);

        // The panel is inflated with no parent and never added as a child, so this class measures,
        // lays out and draws it by hand.
        mLeftLayout = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.reminder_swipe_background_layout, null);
        TextView text = (TextView)mLeftLayout.findViewById(R.id.reminders_swipe_text);
        text.setText(R.string.task_current_action_complete);
        Drawable img = getResources().getDrawable( R.drawable.reminder_complete_check);
        // setCompoundDrawables sizes the icon from its bounds, so the bounds are set to the
        // intrinsic size first.
        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
        text.setCompoundDrawables(null, img, null, null);
        mLeftLayout.setBackgroundColor(getResources().getColor(R.color.reminder_complete));
        mLeftLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        mRightLayout = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.reminder_swipe_background_layout, null);
        text = (TextView)mRightLayout.findViewById(R.id.reminders_swipe_text);
        text.setText(R.string.task_current_action_delete);
        img = getResources().getDrawable( R.drawable.reminder_complete_delete);
        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
        text.setCompoundDrawables(null, img, null, null);
        mRightLayout.setBackgroundColor(getResources().getColor(R.color.reminder_delete));
        mRightLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    @Override
    public void showLeftBackground(int top, int height) {
        mShowing = Showing.Left;
        showBackground(top, height);
    }

    @Override
    public void showRightBackground(int top, int height) {
        mShowing = Showing.Right;
        showBackground(top, height);
    }

    /**
     * mShowing must already be set, because it picks the panel. The panel is laid out at the
     * origin and moved into place only when drawn. Its width comes from getWidth(), which is 0
     * until this container has been laid out.
     */
    protected void showBackground(int top, int height) {
        mOpenAreaTop = top;
        mOpenAreaHeight = height;
        ViewGroup background = mShowing == Showing.Left ? mLeftLayout : mRightLayout;
        background.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec(mOpenAreaHeight, MeasureSpec.EXACTLY));
        background.layout(0, 0, getWidth(), mOpenAreaHeight);
        invalidate();
    }

    @Override
    public void hideBackground() {
        // Clears the state only; the panel disappears on the next redraw.
        mShowing = Showing.None;
    }

    @Override
    @TargetApi(14)
    public void hideBackground(final Runnable endAction) {
        // Wraps the callback so the state is cleared before it runs; a null callback is allowed.
        final Runnable finalAction = new Runnable() {
            @Override
            public void run() {
                mShowing = Showing.None;
                if(endAction != null) {
                    endAction.run();
                }
            }
        };
        // For example, a top of 300 and a height of 120 animate from 300 to 180, so the panel
        // slides up by its own height.
        ValueAnimator animator = ValueAnimator.ofInt(mOpenAreaTop, mOpenAreaTop - mOpenAreaHeight);
        animator.setDuration(ListSwipeTouchListener.MOVE_DURATION);
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            // The wrapper runs only on a normal end. A cancel leaves mShowing unchanged and skips
            // the callback.
            @Override public void onAnimationEnd(Animator animation) { finalAction.run(); }
            @Override public void onAnimationCancel(Animator animation) {}
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mOpenAreaTop = (Integer)valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mShowing != Showing.None) {
            ViewGroup background = mShowing == Showing.Left ? mLeftLayout : mRightLayout;
            canvas.save();
            // Moves the panel from its layout origin down to the stored top.
            canvas.translate(0, mOpenAreaTop);
            background.draw(canvas);
            canvas.restore();
        }
    }
}
