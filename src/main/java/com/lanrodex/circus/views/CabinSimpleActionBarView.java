/*
 * A plain action bar that inflates a layout with a single title TextView and fills its parent. On
 * API 10 and below, its height is fixed at 45 dp.
 */
package com.lanrodex.circus.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarano.cabin.R;

public class CabinSimpleActionBarView extends LinearLayout {

    private static final String TAG = CabinSimpleActionBarView.class.getSimpleName();

    private TextView mTitleText;

    public CabinSimpleActionBarView(Context context) {
        super(context);
        init(context);
    }

    public CabinSimpleActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CabinSimpleActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Converts 45 dp to pixels with the display density. At density 2.0 the height is 90 px.
        if(Build.VERSION.SDK_INT <= 10){
            params.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    45,
                    context.getResources().getDisplayMetrics()
                    );
        }
        setLayoutParams(params);
        // Inflation must come first, because the title lookup searches the inflated children.
        LayoutInflater.from(context).inflate(R.layout.actionbar_simple_layout, this);
        mTitleText = (TextView)findViewById(R.id.title);
    }

    /**
     * Returns this so calls can be chained after setting the title.
     */
    public CabinSimpleActionBarView setTitle(CharSequence title){
        mTitleText.setText(title);
        return this;
    }
}
