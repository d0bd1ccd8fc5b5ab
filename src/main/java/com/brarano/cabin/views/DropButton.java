/*
 * Shows a round middle button with two drops, one above and one below, and animates them opening
 * out of and closing back into the button. On open(), both drops are placed at the button's
 * translation and told to animateOut, and the button is squeezed for 150 ms; mOpenSpring then
 * springs its scale back to 1. close() tells the drops to animateIn, squashes the button after a
 * 230 ms delay, hides the drops, and lets mCloseSpring spring the scale back. mIsAnimating is
 * raised by open() and close() and cleared only when a spring comes to rest, and every click
 * handler ignores clicks while it is raised. mSideways swaps the x and y axes in every scale and
 * translation.
 */
package com.brarano.cabin.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brarano.cabin.R;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DropButton extends RelativeLayout implements View.OnClickListener {

    /**
     * onDropsOpenStarted fires, posted, when the open squeeze starts, and onDropsOpen fires when
     * the open spring rests; onDropCloseStarted fires only for taps on the top or bottom drop;
     * onDropClosed fires when the close spring rests and carries the recorded type.
     */
    public interface DropListener {
        public void onDropsOpen();
        public void onDropClosed(DropType type);
        public void onDropsOpenStarted();
        public void onDropCloseStarted(DropType type);
    }
    
    /**
     * Records what triggered a close: Top or Bottom for a drop tap, Middle for the middle button,
     * and Outside for any other click this view handles; BackButton is never set here and is
     * passed by DropControl.
     */
    public enum DropType {
        Top, Bottom, Middle, Outside, BackButton
    }
    
    /**
     * setButtonSize uses this to set the drop offset as a fraction of the diameter, so a diameter
     * of 100 gives an offset of 80.
     */
    public static final float OFFSET_RATIO = .8f;
    
    /**
     * The open squeeze makes the button 0.6 as wide and 1.4 as tall, with the axes swapped when
     * sideways, and the open spring maps it back to 1.
     */
    public static final float OPEN_X_SCALE = .6f;
    public static final float OPEN_Y_SCALE = 1.4f;
    
    /**
     * The close squash makes the button 1.2 as wide and 0.8 as tall before the close spring
     * returns it to 1.
     */
    public static final float CLOSE_X_SCALE = 1.2f;
    public static final float CLOSE_Y_SCALE = .8f;
    
    /**
     * Both springs share this tension and friction.
     */
    public static final int SPRING_TENSION = 460;
    public static final int SPRING_FRICTION = 20;
    
    /**
     * Cleared only in the springs' onSpringAtRest, so a click between the start of open() or
     * close() and its spring settling is dropped.
     */
    boolean mIsAnimating = false;
    
    DropListener mListener;
    
    /**
     * Set before each close() so the close spring can report it in onDropClosed.
     */
    DropType mDropType;
    boolean mSideways;
    
    ImageView mButton;
    Drop mDropTop;
    Drop mDropBottom;
    
    Spring mOpenSpring;
    Spring mCloseSpring;
    
    public DropButton(Context context) {
        super(context);
        init();
    }

    public DropButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DropButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        // Inflation must come first, because the findViewById calls below look up views from this
        // layout.
        inflate(getContext(), R.layout.drop_button_layout, this);
        // Clicks on the layout itself reach onClick's default branch and close with Outside.
        setOnClickListener(this);
        mButton = (ImageView) findViewById(R.id.circle_button);
        
        mDropTop = (Drop) findViewById(R.id.drip_top);
        // At first the offset and normal height both equal the full drop_diameter dimension;
        // setButtonSize later replaces them with the target's size.
        mDropTop.setOffset((int)getResources().getDimension(R.dimen.drop_diameter));
        mDropTop.setNormalHeight((int)getResources().getDimension(R.dimen.drop_diameter));
        mDropTop.setOnClickListener(this);
        
        mDropBottom = (Drop) findViewById(R.id.drip_bottom);

        mDropBottom.setOffset((int)getResources().getDimension(R.dimen.drop_diameter));
        mDropBottom.setNormalHeight((int)getResources().getDimension(R.dimen.drop_diameter));
        mDropBottom.setOnClickListener(this);
        // Only the bottom drop is marked reversed.
        mDropBottom.setReverse(true);
        
        // A single SpringSystem drives both springs.
        final SpringSystem mSpringSystem = SpringSystem.create();
        mOpenSpring = mSpringSystem.createSpring();
        mOpenSpring.setSpringConfig(new SpringConfig(SPRING_TENSION, SPRING_FRICTION));
        mOpenSpring.addListener(new SimpleSpringListener(){

            @Override
            public void onSpringUpdate(Spring spring) {
                super.onSpringUpdate(spring);
                double scaleValue = spring.getCurrentValue();
                // The spring runs from 0 to 1, so the scale moves from the squeezed value to 1; at
                // 0.5 this gives x = 0.6 + 0.5 × 0.4 = 0.8 and y = 1.4 − 0.5 × 0.4 = 1.2.
                float xScale = (float) SpringUtil.mapValueFromRangeToRange(scaleValue, 0, 1, OPEN_X_SCALE, 1);
                float yScale = (float) SpringUtil.mapValueFromRangeToRange(scaleValue, 0, 1, OPEN_Y_SCALE, 1);

                // When sideways, the tall factor goes to X and the narrow one to Y.
                mButton.setScaleX(mSideways ? yScale : xScale);
                mButton.setScaleY(mSideways ? xScale : yScale);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                super.onSpringAtRest(spring);
                // The flag is cleared before the listener is told, so the listener may start a
                // close straight away.
                mIsAnimating = false;
                if (mListener != null) {
                    mListener.onDropsOpen();
                }
            }
            
        });
        
        mCloseSpring = mSpringSystem.createSpring();
        mCloseSpring.setSpringConfig(new SpringConfig(SPRING_TENSION, SPRING_FRICTION));
        mCloseSpring.addListener(new SimpleSpringListener(){

            @Override
            public void onSpringUpdate(Spring spring) {
                super.onSpringUpdate(spring);
                double scaleValue = spring.getCurrentValue();
                // At a spring value of 0.5 this gives x = 1.2 − 0.1 = 1.1 and y = 0.8 + 0.1 = 0.9.
                float xScale = (float) SpringUtil.mapValueFromRangeToRange(scaleValue, 0, 1, CLOSE_X_SCALE, 1);
                float yScale = (float) SpringUtil.mapValueFromRangeToRange(scaleValue, 0, 1, CLOSE_Y_SCALE, 1);

                mButton.setScaleX(mSideways ? yScale : xScale);
                mButton.setScaleY(mSideways ? xScale : yScale);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                super.onSpringAtRest(spring);
                mIsAnimating = false;
                if (mListener != null) {
                    // Reports the type recorded before close(), for example Top when the top drop
                    // was tapped.
                    mListener.onDropClosed(mDropType);
                }
            }
            
        });
        
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(View v) {
                // A middle tap settles both springs where they are, so no spring update overwrites
                // the close squash, and it closes without calling onDropCloseStarted.
                if (!mIsAnimating) {
                    mDropType = DropType.Middle;
                    reset();
                    close();
                }
            }
        });
    }
    
    public void setDropListener(DropListener listener) {
        mListener = listener;
    }
    
    public void setMiddleDrawable(Drawable drawable) {
        mButton.setImageDrawable(drawable);
    }
    
    public void setTopDrawable(Drawable drawable) {
        mDropTop.setImageDrawable(drawable);
    }
    
    public void setBottomDrawable(Drawable drawable) {
        mDropBottom.setImageDrawable(drawable);
    }
    
    public void setDropPadding(int padding) {
        mDropTop.setPadding(padding, padding, padding, padding);
        mDropBottom.setPadding(padding, padding, padding, padding);
    }
    
    /**
     * Only the drawable's current state is checked, and it must be a ColorDrawable or a
     * RuntimeException is thrown; both drops receive the result of mutate() on the same drawable.
     */
    public void setDropDrawable(StateListDrawable drawable) {
        if (!(drawable.getCurrent() instanceof ColorDrawable)) {
            throw new RuntimeException("Only a StateListDrawable containing ColorDrawables is supported: " + drawable.getCurrent().getClass());
        }
        mDropTop.setDropDrawable((StateListDrawable) drawable.mutate());
        mDropBottom.setDropDrawable((StateListDrawable) drawable.mutate());
    }
    
    /**
     * Passed on to both drops as well as used by this view's own axis swaps.
     */
    public void setSideways(boolean sideways) {
        mSideways = sideways;
        mDropTop.setSideways(sideways);
        mDropBottom.setSideways(sideways);
    }
    
    /**
     * Sets a translation rather than layout params; open() and close() read it back as the
     * position the drops start from.
     */
    public void setMiddleButtonPosition(float left, float top) {
        mButton.setTranslationX(left);
        mButton.setTranslationY(top);
    }
    
    /**
     * All three views get the same width × diameter; the offset is truncated, so a diameter of 55
     * gives an offset of 44.
     */
    public void setButtonSize(int width, int diameter) {
        setButtonSizeInternal(mButton, width, diameter);
        setButtonSizeInternal(mDropTop, width, diameter);
        setButtonSizeInternal(mDropBottom, width, diameter);
        mDropTop.setNormalHeight(diameter);
        mDropTop.setOffset((int)(diameter * OFFSET_RATIO));
        mDropBottom.setNormalHeight(diameter);
        mDropBottom.setOffset((int)(diameter * OFFSET_RATIO));
    }
    
    private void setButtonSizeInternal(View button, int width, int diameter) {
        // Replacing the params drops any rules or margins the view had from the inflated layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, diameter);
        button.setLayoutParams(layoutParams);
    }
    
    void reset() {
        mCloseSpring.setAtRest();
        mOpenSpring.setAtRest();
    }
    
    /**
     * Called by DropControl once the view has been laid out. startValueX is the button's
     * translation along the drops' line of travel (Y normally, X when sideways), and startValueY
     * is its translation across it. setTranslation swaps the axes again, so in both modes each
     * drop lands exactly at the button's own translation.
     */
    void open() {
        mIsAnimating = true;
        float startValueX;
        if (mSideways) { 
            startValueX = mButton.getTranslationX();
        } else {
            startValueX = mButton.getTranslationY();
        }
        
        float startValueY;
        if (mSideways) { 
            startValueY = mButton.getTranslationY();
        } else {
            startValueY = mButton.getTranslationX();
        }
        
        mDropTop.setVisibility(View.VISIBLE);
        setTranslation(mDropTop, View.TRANSLATION_Y, startValueX);
        setTranslation(mDropTop, View.TRANSLATION_X, startValueY);
        mDropTop.animateOut(startValueX);
        
        mDropBottom.setVisibility(View.VISIBLE);
        setTranslation(mDropBottom, View.TRANSLATION_Y, startValueX);
        setTranslation(mDropBottom, View.TRANSLATION_X, startValueY);
        mDropBottom.animateOut(startValueX);
        
        // animateScale swaps the target axis when sideways.
        animateScale(mButton, View.SCALE_X, OPEN_X_SCALE);
        animateScale(mButton, View.SCALE_Y, OPEN_Y_SCALE);
        
        // The start delay is reset to 0 because close() leaves a 230 ms delay on the same shared
        // animator; the 150 ms duration likewise stays on that animator for later close() calls.
        mButton.animate()
            .setStartDelay(0)
            .setDuration(150)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Posting runs onDropsOpenStarted on a later pass of the message loop rather
                    // than inside the animator's start callback.
                    mButton.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onDropsOpenStarted();
                            }
                        }
                    });
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Once the squeeze ends, the open spring drives the scale from squeezed back
                    // to 1. The listener is then removed so these callbacks don't fire again for
                    // the next animation on the shared animator.
                    mCloseSpring.setAtRest();
                    mOpenSpring.setCurrentValue(0).setEndValue(1);
                    mButton.animate().setListener(null);
                }
        });
    }
    
    /**
     * Unlike open(), this is public and is called from DropControl on a back press; only the
     * translation along the line of travel is passed to the drops.
     */
    public void close() {
        mIsAnimating = true;
        float startValueX;
        if (mSideways) { 
            startValueX = mButton.getTranslationX();
        } else {
            startValueX = mButton.getTranslationY();
        }
        
        mDropTop.animateIn(startValueX);
        mDropBottom.animateIn(startValueX);
        animateScale(mButton, View.SCALE_X, CLOSE_X_SCALE);
        animateScale(mButton, View.SCALE_Y, CLOSE_Y_SCALE);
        
        // The squash begins 230 ms after the drops are told to animate in, and the drops are
        // hidden when it starts; its duration is whatever the shared animator last had set, which
        // is 150 ms after an open().
        mButton.animate()
            .setStartDelay(230)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mDropTop.setVisibility(View.INVISIBLE);
                    mDropBottom.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The open spring is settled first so its updates cannot compete with the
                    // close spring's updates to the scale.
                    mOpenSpring.setAtRest();
                    mCloseSpring.setCurrentValue(0).setEndValue(1);
                    mButton.animate().setListener(null);
                }
        });
    }

    /**
     * Handles clicks on the two drops and on the layout itself; the middle button has its own
     * listener set in init().
     */
    @Override
    public void onClick(View v) {
        if (!mIsAnimating) {
            switch (v.getId()) {
                case R.id.drip_top:
                    mDropType = DropType.Top;
                    if (mListener != null) {
                        mListener.onDropCloseStarted(mDropType);
                    }
                    close();
                    break;
                case R.id.drip_bottom:
                    mDropType = DropType.Bottom;
                    if (mListener != null) {
                        mListener.onDropCloseStarted(mDropType);
                    }
                    close();
                    break;
                default:
                    mDropType = DropType.Outside;
                    close();
                    break;
            }
        }
    }

    /**
     * When sideways, SCALE_X animates scaleY and SCALE_Y animates scaleX.
     */
    private ViewPropertyAnimator animateScale(View v, Property<View, Float> property, float value) {
        if (!mSideways) {
            if (property == View.SCALE_X) {
                v.animate().scaleX(value);
            } else {
                v.animate().scaleY(value);
            }
        } else {
            if (property == View.SCALE_Y) {
                v.animate().scaleX(value);
            } else {
                v.animate().scaleY(value);
            }
        }
        
        return v.animate();
    }
    
    /**
     * Sets the translation immediately without animating it, and swaps the axes when sideways.
     */
    private void setTranslation(View v, Property<View, Float> property, float value) {
        if (mSideways) {
            if (property == View.TRANSLATION_Y) {
                v.setTranslationX(value);
            } else {
                v.setTranslationY(value);
            }
        } else {
            if (property == View.TRANSLATION_X) {
                v.setTranslationX(value);
            } else {
                v.setTranslationY(value);
            }
        }
    }
    
}
