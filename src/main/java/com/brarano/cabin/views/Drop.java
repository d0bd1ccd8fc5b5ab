/*
 * Draws a filled teardrop in an ImageView: a semicircular cap joined by two cubic curves to a tip
 * at the far edge, colored from a state-list drawable that follows the pressed state. The sideways
 * flag swaps which axis carries the drop's length and which scale and translation properties
 * animate, and the reverse flag turns the shape 180 degrees. animateOut stretches and moves the
 * view, then starts a spring that resizes it from its current length back to the normal height;
 * crossed and startHeight carry state from that animation's end listener into the spring listener.
 * animateIn slides the view to a target with a brief scale dip.
 */
package com.brarano.cabin.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Drop extends ImageView {

    public static final int OUT_DURATION = 150;
    public static final int IN_DURATION = 250;
    public static final int DEFAULT_DURATION = 300;

    /**
     * About 0.5523, the usual factor for approximating a quarter circle with one cubic Bezier;
     * mControl is this times the cap radius, so the handles leave the arc along its tangent and
     * the joins stay smooth.
     */
    private static final float K = (float) (4f / 3f * (Math.sqrt(2) - 1));

    float mBottomRadius;

    /**
     * Half the measured size across the drop's axis, set in onMeasure, so the cap spans the view's
     * full cross width.
     */
    float mTopRadius;
    float mControl;

    private Path mPath;

    private Paint mPaint;
    private Paint mPointPaint;

    StateListDrawable mDropDrawable;

    RectF topRect = new RectF();

    boolean mReverse;

    /**
     * Length along the drop's axis (width when sideways) that the spring settles back to.
     */
    int mNormalHeight;

    boolean mDrawControlPoints;

    int mOffset;

    PointF mDestination;
    PointF mLeftCp1;
    PointF mLeftCp2;
    PointF mRightCp1;
    PointF mRightCp2;

    /**
     * When true, width, X scale and X translation take the roles that height, Y scale and Y
     * translation have otherwise.
     */
    boolean mSideways;

    private int mTouchSlop;

    Spring mSpring;

    /**
     * Reset in animateOut's end listener before each spring run; crossed records that the spring
     * has overshot past 1, and startHeight is the length the spring starts from.
     */
    boolean crossed = false;
    int startHeight = 0;

    boolean mOut = false;

    int mImageAlpha = 0;

    public Drop(Context context) {
        super(context);
        init();
    }

    public Drop(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Drop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_INSIDE);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        mDestination = new PointF();
        mLeftCp1 = new PointF();
        mLeftCp2 = new PointF();
        mRightCp1 = new PointF();
        mRightCp2 = new PointF();

        mPath = new Path();
        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPointPaint = new Paint();
        mPointPaint.setColor(Color.GREEN);
        mPointPaint.setStrokeWidth(10f);
        mPointPaint.setStyle(Paint.Style.STROKE);

        //HEIGHT SPRING TO ACHIEVE TOUCH DOWN GROWING EFFECT
        SpringSystem mSpringSystem = SpringSystem.create();
        mSpring = mSpringSystem.createSpring();
        // Rebound's SpringConfig takes tension and friction; this pairing lets the value overshoot
        // past 1 before resting, which the crossed branch below depends on.
        mSpring.setSpringConfig(new SpringConfig(460, 12));
        mSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                super.onSpringUpdate(spring);
                double val = spring.getCurrentValue();
                // Maps spring 0..1 to cross-axis scale 0.8..1, e.g. 0.5 gives 0.9; on overshoot it
                // goes past 1, e.g. 1.1 gives 1.02.
                float scale = (float) SpringUtil.mapValueFromRangeToRange(val, 0, 1, 0.8, 1);

                if (mSideways) {
                    setScaleY(scale);
                } else {
                    setScaleX(scale);
                }

                // Linear from startHeight to mNormalHeight, e.g. start 140, normal 100, val 0.5
                // gives 120.
                double newHeight = SpringUtil.mapValueFromRangeToRange(val, 0, 1, startHeight, mNormalHeight);

                // On the first overshoot the length is pinned at the normal height once, and from
                // then on the overshoot is shown by squashing the along-axis scale instead of
                // resizing the layout, e.g. val 1.1 gives scale 0.9.
                if (val > 1 && !crossed) {
                    crossed = true;
                    setHeight(mNormalHeight);
                }

                if (crossed) {
                    if (mSideways) {
                        setScaleX((float) (1 - (val - 1)));
                    } else {
                        setScaleY((float) (1 - (val - 1)));
                    }
                } else {
                    setHeight((int) newHeight);
                }
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                super.onSpringAtRest(spring);
                // Once the spring rests, mImageAlpha is stepped from 0 to 255 over 100 ms with a
                // redraw on each step.
                ValueAnimator showImage = ValueAnimator.ofInt(0, 255);
                showImage.setDuration(100);
                showImage.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mImageAlpha = (int) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                showImage.start();
            }
        });
    }

    public void setNormalHeight(int h) {
        mNormalHeight = h;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public void setDrawControlPoints(boolean draw) {
        mDrawControlPoints = draw;
    }

    public void setReverse(boolean reverse) {
        mReverse = reverse;
    }

    public void setSideways(boolean sideways) {
        mSideways = sideways;
    }

    public void setDropDrawable(StateListDrawable drawable) {
        mDropDrawable = drawable;
        refreshDrawableState();
    }

    /**
     * Also the target of the "height" property animated in animateOut; the view must already have
     * layout params.
     */
    public void setHeight(int h) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (mSideways) {
            params.width = h;
        } else {
            params.height = h;
        }
        setLayoutParams(params);
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Each drawable in the state list must be a ColorDrawable, since the current item is cast
        // to read its fill color.
        StateListDrawable mMode = mDropDrawable;

        if (mMode != null && mMode.isStateful()) {
            mMode.setState(getDrawableState());

            Drawable current = mMode.getCurrent();
            int currentColor = ((ColorDrawable) current).getColor();
            mPaint.setColor(currentColor);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the whole gesture here; moving beyond the slop clears the press, so
        // the later release does not click.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                if (!pointInView(x, y, mTouchSlop)) {
                    setPressed(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isPressed()) {
                    performClick();
                    setPressed(false);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean pointInView(float localX, float localY, float slop) {
        return localX >= -slop && localY >= -slop && localX < ((getRight() - getLeft()) + slop)
                && localY < ((getBottom() - getTop()) + slop);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Integer division, so an odd size such as 101 gives a radius of 50.
        mTopRadius = mSideways ? getMeasuredHeight() / 2 : getMeasuredWidth() / 2;
        mControl = K * mTopRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rotation is undone by restore before super.onDraw, so the image itself is drawn
        // unrotated on top of the shape.
        canvas.save();
        mPath.reset();
        final int W = getWidth(), H = getHeight();

        if (mReverse) {
            canvas.rotate(180, W / 2, H / 2);
        }

        // Android arc angles run clockwise from three o'clock, so starting at 90 and sweeping 180
        // traces the cap from bottom through left to top, with the tip at the middle of the right
        // edge.
        if (mSideways) {
            topRect.set(0, H / 2 - mTopRadius,
                    mTopRadius * 2, H / 2 + mTopRadius);

            mDestination.set(W, H / 2);

            mPath.arcTo(topRect, 90, 180);

            // First handle points straight right from the cap's top, second sits straight above
            // the tip.
            mRightCp1.set(topRect.centerX() + mControl, topRect.top);
            mRightCp2.set(mDestination.x, mDestination.y - mControl);
            mPath.cubicTo(mRightCp1.x, mRightCp1.y, mRightCp2.x, mRightCp2.y, mDestination.x, mDestination.y);

            // Filling closes each open subpath with a straight line back to its start, so the two
            // halves together cover the whole drop.
            mPath.moveTo(topRect.centerX(), topRect.bottom);

            mLeftCp1.set(topRect.centerX() + mControl, topRect.bottom);
            mLeftCp2.set(mDestination.x, mDestination.y + mControl);
            mPath.cubicTo(mLeftCp1.x, mLeftCp1.y, mLeftCp2.x, mLeftCp2.y, mDestination.x, mDestination.y);
        } else {
            //Start our path off at the left hand side of the arc.
            /*
            topRect describes the bounds of our arc in the top part of the drop
            mDestination is the point the drop will be in.
             */
            topRect.set(W / 2 - mTopRadius, 0,
                    W / 2 + mTopRadius, mTopRadius * 2);

            mDestination.set(W / 2, H);

            /*
            Draw the arc from the left hand side over the top to the right hand side of it.
             */
            mPath.arcTo(topRect, 180, 180);

            //Draw the right side of the drop from the arc to the destination.
            mRightCp1.set(topRect.right, topRect.centerY() + mControl);
            // Handle lies level with the tip, so both sides meet it horizontally; with radius 50,
            // mControl is about 27.6.
            mRightCp2.set(mDestination.x + mControl, mDestination.y);
            mPath.cubicTo(mRightCp1.x, mRightCp1.y, mRightCp2.x, mRightCp2.y, mDestination.x, mDestination.y);

            /*
            Move across the arc to the left hand side of it.
             */
            mPath.moveTo(topRect.left, topRect.centerY());

            //Draw the left hand side of the drop from the arc to the destination.
            mLeftCp1.set(topRect.left, topRect.centerY() + mControl);
            mLeftCp2.set(mDestination.x - mControl, mDestination.y);
            mPath.cubicTo(mLeftCp1.x, mLeftCp1.y, mLeftCp2.x, mLeftCp2.y, mDestination.x, mDestination.y);
        }

        canvas.drawPath(mPath, mPaint);
        // Debug aid: marks the control points and tip with the green stroke paint.
        if (mDrawControlPoints) {
            float[] pnts = new float[]{
                    mLeftCp1.x, mLeftCp1.y,
                    mLeftCp2.x, mLeftCp2.y,
                    mDestination.x, mDestination.y,
                    mRightCp1.x, mRightCp1.y,
                    mRightCp2.x, mRightCp2.y
            };

            canvas.drawPoints(pnts, mPointPaint);
        }

        canvas.restore();
        super.onDraw(canvas);
    }

    /**
     * fromY is a translation along the drop's axis; offset is negative unless reversed, e.g.
     * mOffset 40 gives -40.
     */
    public void animateOut(float fromY) {
        //ANIMATION FOR THE DROP SHAPE EFFECT.
        final int offset = mReverse ? mOffset : -mOffset;
        final Property<View, Float> scaleProp = mSideways ? SCALE_Y : SCALE_X;
        final Property<View, Float> translateProp = mSideways ? TRANSLATION_X : TRANSLATION_Y;
        final int dim = mSideways ? getWidth() : getHeight();

        // Animated through setHeight, lengthening the view by mOffset.
        PropertyValuesHolder height = PropertyValuesHolder.ofInt("height",
                mNormalHeight + mOffset);

        PropertyValuesHolder scale = PropertyValuesHolder.ofFloat(scaleProp, 0.8f);

        ObjectAnimator changeBounds;
        // The reversed branch leaves the offset out of the translation; the other branch adds it.
        if (mReverse) {
            PropertyValuesHolder translate = PropertyValuesHolder.ofFloat(translateProp,
                    (dim / 2) + fromY);
            changeBounds = ObjectAnimator.ofPropertyValuesHolder(this, translate, height, scale);
        } else {
            PropertyValuesHolder translate = PropertyValuesHolder.ofFloat(translateProp,
                    offset + fromY - (dim / 2));
            changeBounds = ObjectAnimator.ofPropertyValuesHolder(this, translate, height, scale);
        }
        changeBounds.setInterpolator(new DecelerateInterpolator());
        changeBounds.setDuration(OUT_DURATION);

        // Runs after changeBounds, e.g. fromY 200 with offset -40 ends at 140.
        ObjectAnimator translate = ObjectAnimator.ofFloat(this, translateProp,
                fromY + ((3f / 2f) * offset));
        translate.setInterpolator(new DecelerateInterpolator());
        translate.setDuration(DEFAULT_DURATION);

        changeBounds.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                crossed = false;
                // The spring starts from whatever length changeBounds left, so it resizes back to
                // mNormalHeight while this later translation plays.
                startHeight = mSideways ? getWidth() : getHeight();
                mSpring.setCurrentValue(0).setEndValue(1);
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(changeBounds).before(translate);

        set.start();
    }

    /**
     * Over 250 ms the view slides to toY; scale dips to 0.8 in the first 83 ms and returns to 1
     * over the next 166 ms, by integer division.
     */
    public void animateIn(float toY) {
        Property<View, Float> scaleProp = mSideways ? SCALE_Y : SCALE_X;
        Property<View, Float> translateProp = mSideways ? TRANSLATION_X : TRANSLATION_Y;
        AnimatorSet animIn = new AnimatorSet();

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(this, translateProp, toY);
        anim2.setDuration(IN_DURATION);

        ObjectAnimator scaleDown = ObjectAnimator.ofFloat(this, scaleProp, 0.8f);
        scaleDown.setDuration(anim2.getDuration() / 3);

        ObjectAnimator scaleUp = ObjectAnimator.ofFloat(this, scaleProp, 1f);
        scaleUp.setDuration((2 * anim2.getDuration()) / 3);

        animIn.play(anim2).with(scaleDown);
        animIn.play(scaleUp).after(scaleDown);
        animIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Clears any scale left on either axis, including the one this set does not
                // animate.
                setScaleX(1);
                setScaleY(1);
            }
        });
        animIn.start();
    }
}
