/*
 * A navigation header that inflates a layout with a logo, a title, a count badge and a home
 * button. A non-empty title replaces the logo. The badge shows positive counts, capped as "50+".
 * On API 12 and later it grows in and shrinks out with scale animations. Taps on the home button
 * go to an optional listener.
 */
package com.lanrodex.circus.views;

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

public class CabinNavigationButton extends LinearLayout implements View.OnClickListener {

    private TextView mTitleText;

    private TextView mBadgeText;

    /**
     * May be null. Home clicks are then ignored.
     */
    private OnNavigationButtonListener mListener;
    
    private View mHomeButton;
    
    protected View mCabinLogo;
    
    boolean mNavigationVisible;

    public static interface OnNavigationButtonListener {
        public void onHomeButtonClick();
    }

    public CabinNavigationButton(Context context) {
        super(context);
        init(context);
    }

    public CabinNavigationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CabinNavigationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        mNavigationVisible = false;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // On API 10 and below, the height is fixed at 45 dp converted to pixels, for example 90 px
        // at density 2. Newer versions fill the parent.
        if(Build.VERSION.SDK_INT <= 10){
            params.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    45,
                    context.getResources().getDisplayMetrics()
                    );
        }
        setLayoutParams(params);
        // Inflates into this view. The id lookups below depend on the layout having these four
        // ids.
        LayoutInflater.from(context).inflate(R.layout.navigation_button, this);
        mCabinLogo = findViewById(R.id.logo);
        mTitleText = (TextView)findViewById(R.id.title);
        mBadgeText = (TextView)findViewById(R.id.badge);
        mHomeButton = findViewById(R.id.home_button);
        // Only the home button is wired to onClick, so the switch below sees no other id.
        mHomeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.home_button:{
                if(mListener != null){
                    mListener.onHomeButtonClick();
                }
                break;
            }
        }
    }

    public void setOnNavigationButtonClickListener(OnNavigationButtonListener listener){
        mListener = listener;
    }

    @TargetApi(12)
    public void setBadgeCount(int count){
        // Zero or negative counts hide the badge, but only if it is visible. On API 12 and later
        // it shrinks to scale 0 and becomes GONE when the animation ends. Earlier versions hide it
        // at once.
        if(count <= 0){
            if(mBadgeText.getVisibility() == View.VISIBLE){
                if(Build.VERSION.SDK_INT >= 12){
                    mBadgeText.animate()
                        .scaleX(0f)
                        .scaleY(0f)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new Animator.AnimatorListener(){
                            @Override
                            public void onAnimationStart(Animator animation) {}
        
                            @Override
                            public void onAnimationRepeat(Animator animation) {}
        
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mBadgeText.setVisibility(View.GONE);
                            }
        
                            @Override
                            public void onAnimationCancel(Animator animation) {}
                            
                        });
                } else {
                    mBadgeText.setVisibility(View.GONE);
                }
            }
        } else {
            String badgeText;
            // Counts above 50 collapse to "50+", so 51 shows "50+" and 50 shows "50".
            if(count > 50){
                badgeText = "50+";
            } else {
                badgeText = ""+count;
            }
            mBadgeText.setText(badgeText);
            // A change only grows in when the badge is hidden. A visible badge updates its text
            // and returns to full scale.
            if(mBadgeText.getVisibility() == View.GONE){
                mBadgeText.setVisibility(View.VISIBLE);
                if(Build.VERSION.SDK_INT >= 12){
                    // Starting at scale 0 lets the overshoot animation grow the badge in. Clearing
                    // the listener stops an earlier shrink listener from hiding it again when this
                    // animation ends.
                    mBadgeText.setScaleX(0f);
                    mBadgeText.setScaleY(0f);
                    mBadgeText.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setInterpolator(new OvershootInterpolator())
                        .setListener(null);
                }
            } else if(Build.VERSION.SDK_INT >= 12){
                // A shrink still running is replaced and its listener cleared, so the badge
                // stays visible.
                mBadgeText.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setListener(null);
            }
        }

    }
    
    /**
     * A null or empty title shows the logo instead of the title.
     */
    public void setTitle(String title){
        if(!TextUtils.isEmpty(title)){
            mTitleText.setText(title);
            mTitleText.setVisibility(View.VISIBLE);
            mCabinLogo.setVisibility(View.GONE);
        } else {
            mTitleText.setVisibility(View.GONE);
            mCabinLogo.setVisibility(View.VISIBLE);
        }
    }

}
