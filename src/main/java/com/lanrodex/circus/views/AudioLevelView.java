package com.lanrodex.circus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brarano.cabin.R;

/**
 * Shows the audio level as a row of circles.
 */
public class AudioLevelView extends LinearLayout {

    /**
     * Entry i is the lit image for circle i. The array length sets both the number of circles and
     * the level step.
     */
    int[] mDrawables = new int[]{
            R.drawable.audio_level_circle_0, R.drawable.audio_level_circle_1, R.drawable.audio_level_circle_2,
            R.drawable.audio_level_circle_3, R.drawable.audio_level_circle_4, R.drawable.audio_level_circle_5,
            R.drawable.audio_level_circle_6};
    
    public AudioLevelView(Context context) {
        super(context);
        init(null, 0);
    }

    public AudioLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AudioLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Create the circle views
        setOrientation(HORIZONTAL);
        // One child is added per drawable, in order. setLevel relies on child i matching
        // mDrawables[i].
        for(int i = 0; i < mDrawables.length; i++) {
            ImageView iv = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = params.rightMargin = (int) getResources().getDimension(R.dimen.audio_level_circle_margin);
            iv.setLayoutParams(params);
            iv.setImageResource(R.drawable.audio_level_circle_default);
            addView(iv);
        }
    }

    public void setLevel(int level){
        // Only levels 0 to 100 inclusive are accepted. Anything else throws.
        if(level < 0 || level > 100){
            throw new RuntimeException("Invalid level");
        }
        
        // Integer step, 100/7 = 14. Circle i lights when i*14 < level. For level 30, circles 0, 1
        // and 2 light (0, 14, 28), and circle 3 (42) stays default. Level 0 lights none. Level 100
        // lights all, since 6*14 = 84.
        int scaledLevel = 100/mDrawables.length;
        for(int i = 0; i < mDrawables.length; i++){
            ImageView iv = (ImageView) getChildAt(i);
            if(i*scaledLevel < level){
                iv.setImageResource(mDrawables[i]);
            } else {
                iv.setImageResource(R.drawable.audio_level_circle_default);
            }
        }
    }
}
