/*
 * The constructor builds both text views in code, the back button first so that it sits to the
 * left of the title, and the setters change them afterwards. An activity that implements the
 * nested interface lets its fragments reach the bar to set the title.
 */
package com.brarano.cabin.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dark action-bar view with a title and, once set, a back button on its left. Setters return the
 * bar so calls can be chained.
 */
public class DarkSimpleActionBar extends LinearLayout {

    private static final String TAG = DarkSimpleActionBar.class.getSimpleName();

    protected TextView mBackButton;
    protected TextView mTitle;

    /**
     * An activity showing this bar, whose fragments may set its title.
     */
    public interface ActivityWithDarkSimpleActionBar {
        public DarkSimpleActionBar setDarkSimpleActionBarTitle(String title);
    }

    public DarkSimpleActionBar(Context context) {
        this(context, null);
    }

    public DarkSimpleActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xff262626);
        // Twelve density-independent pixels converted to pixels, used as the side padding of both
        // children.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());

        mBackButton = new TextView(context);
        // The back arrow is a text character, so no drawable is needed.
        mBackButton.setText("\u2039");
        mBackButton.setTextColor(Color.WHITE);
        mBackButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        mBackButton.setGravity(Gravity.CENTER);
        mBackButton.setPadding(padding, 0, padding, 0);
        // Hidden and taking no space until setBackAsLeftButton is called, so the title starts at
        // the bar's left edge.
        mBackButton.setVisibility(GONE);
        addView(mBackButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setSingleLine();
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        mTitle.setPadding(padding, 0, padding, 0);
        // Zero width with weight 1 gives the title all the space the button leaves; a long title
        // is cut with an ellipsis on one line.
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public DarkSimpleActionBar setTitle(String title) {
        mTitle.setText(title);
        return this;
    }

    /**
     * Shows the back button, which acts as the activity's Back.
     */
    public DarkSimpleActionBar setBackAsLeftButton(final Activity activity) {
        mBackButton.setVisibility(VISIBLE);
        // Each call replaces the click listener, which keeps a reference to the activity it was
        // given.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        return this;
    }
}
