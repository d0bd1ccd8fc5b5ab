/*
 * A custom action bar layout, inflated from a resource, that shows either a title or a logo, an
 * animated count badge, a home button and an optional spacer. init inflates the content and wires
 * the home button to this class. Its onClick forwards to the OnNavigationButtonListener when one
 * is set. setBadgeCount handles the badge's visibility and its scale animations on newer releases,
 * and setTitle switches between the title text and the logo.
 */
package com.brarano.cabin.views;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarano.cabin.R;

/**
 * Custom actionbar. Shows Cabin logo, title or badge.<br>
 * Home button clicks are passed to an {@link OnNavigationButtonListener}<br>
 *
 */

public class CabinActionBar extends LinearLayout implements View.OnClickListener {

    private TextView mTitleText, mBadgeText;
    protected View mSpacer, mCabinLogo;
    private View mHomeButton;
    private OnNavigationButtonListener mListener;
    boolean mNavigationVisible;
    
    public interface OnNavigationButtonListener {
        void onHomeButtonClick();
    }
    
    /**
     * Inflate from code
     * @param context
     */
    public CabinActionBar(Context context) {
        super(context);
        init(context);
    }

    /**
     * Inflate from xml
     * @param context
     * @param attrs
     * @param defStyle
     */
    public CabinActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflate from xml
     * @param context
     * @param attrs
     */
    public CabinActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        mNavigationVisible = false;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // On API 10 and lower the bar's height is fixed at 45 dp converted to pixels; newer
        // releases keep MATCH_PARENT.
        if (android.os.Build.VERSION.SDK_INT <= 10) {
            lp.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics());
        }
        this.setLayoutParams(lp);
        // Inflation must come before the findViewById calls below, since the child views do not
        // exist until then.
        LayoutInflater.from(context).inflate(R.layout.actionbar_main, this);
        mCabinLogo = findViewById(R.id.logo);
        mTitleText = (TextView) findViewById(R.id.title);
        mBadgeText = (TextView) findViewById(R.id.badge);
        mHomeButton = findViewById(R.id.home_button);
        mHomeButton.setOnClickListener(this);
        mSpacer = findViewById(R.id.spacer);
    }
    
    @Override
    public void onClick(View v) {
        // The id check ignores clicks from any other view that is given this listener.
        if (v.getId() == R.id.home_button) {
            if (mListener != null)
                mListener.onHomeButtonClick();
        }
        
    }

    /**
     * Set a listener for when user clicks the home button
     * @param listener
     */
    public void setOnNavigationButtonClickListener(OnNavigationButtonListener listener) {
        mListener = listener;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void setBadgeCount(int count) {
        // Zero or negative counts hide the badge only when it is VISIBLE; an INVISIBLE or GONE
        // badge is left as it is.
        if (count <= 0) {
            if (mBadgeText.getVisibility() == View.VISIBLE) {
                // From API 12 the badge shrinks to zero scale before going GONE; older releases
                // hide it at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    // The badge stays VISIBLE at zero scale until the animation ends; a count
                    // arriving mid-animation replaces the shrink and clears this listener.
                    mBadgeText.animate().scaleX(0f).scaleY(0f)
                    .setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                        
                        @Override
                        public void onAnimationStart(Animator animators) {
                            // nothing
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animator animator) {
                            // nothing
                        }
                        
                        @Override
                        public void onAnimationEnd(Animator animator) {;
                            mBadgeText.setVisibility(View.GONE);
                        }
                        
                        @Override
                        public void onAnimationCancel(Animator animator) {
                            // nothing
                        }
                    });
                } else {
                    mBadgeText.setVisibility(View.GONE);
                }
            }
        } else {
            // Counts above 50 are capped in the text: 51 shows 50+, while 50 shows 50.
            String countS = (count > 50) ? "50+" : "" + count;
            mBadgeText.setText(countS);
            // A GONE badge is made visible at zero scale and grown to full size with an overshoot.
            // On older releases it simply appears.
            if (mBadgeText.getVisibility() == View.GONE) {
                mBadgeText.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    mBadgeText.setScaleX(0f);
                    mBadgeText.setScaleY(0f);
                    mBadgeText.animate().scaleX(1f).scaleY(1f)
                    .setInterpolator(new OvershootInterpolator()).setListener(null);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // A shrink still running is replaced and its listener cleared, so the badge
                // stays visible.
                mBadgeText.animate().scaleX(1f).scaleY(1f).setListener(null);
            }
        }
    }

    public void setTitle(String title) {
        // A null or empty title hides the text and brings back the logo, so this method never
        // shows both together.
        if (!TextUtils.isEmpty(title)) {
            mTitleText.setText(title);
            mTitleText.setVisibility(View.VISIBLE);
            mCabinLogo.setVisibility(View.GONE);
        } else {
            mTitleText.setVisibility(View.GONE);
            mCabinLogo.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Neither the title nor the logo is left visible; a later setTitle call restores one of them.
     */
    public void hideTitleOrLogo() {
        mTitleText.setVisibility(View.GONE);
        mCabinLogo.setVisibility(View.GONE);
    }
    
    public void setHideHomeButton() {
        // No method in this class makes the home button visible again.
        mHomeButton.setVisibility(View.GONE);
    }

    /**
     * Set the action bar options placeholder visibility<br>
     * @param enabled true to hide the placeholder, false to show it
     */
    public void setActionBarOptionsStatus(boolean enabled) {
        mSpacer.setVisibility((enabled) ? View.GONE : View.VISIBLE);
    }
    
    /** 
     * @return whether the action bar options placeholder is visible
     */
    public boolean isActionBarOptionsPlaceholderVisible() {
        // This reports the spacer's state, so it is false after setActionBarOptionsStatus(true)
        // and true after setActionBarOptionsStatus(false).
        return mSpacer.getVisibility() == View.VISIBLE;
    }
}
