package com.brarano.cabin.slide_expandable_list_view;

import android.view.View;
import android.widget.ListAdapter;

import com.brarano.cabin.R;

/**
 * Expandable wrapper that finds the toggle view and the panel of a row by their ids.
 */
public class SlideExpandableListAdapter extends AbstractSlideExpandableListAdapter {
    private static final String TAG = SlideExpandableListAdapter.class.getSimpleName();

    /**
     * Ids looked up in each row view when it is bound.
     */
    protected int mToggleButtonId;
    protected int mExpandableViewId;

    public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
        super(wrapped);
        mToggleButtonId = toggleButtonId;
        mExpandableViewId = expandableViewId;
    }

    /**
     * Uses the ids expandable_toggle_button and expandable.
     */
    public SlideExpandableListAdapter(ListAdapter wrapped) {
        this(wrapped, R.id.expandable_toggle_button, R.id.expandable);
    }

    @Override
    public View getExpandToggleButton(View parent) {
        // Both lookups return null when the id is not in the row, and enableFor then leaves that
        // row without a panel.
        return parent.findViewById(mToggleButtonId);
    }

    @Override
    public View getExpandableView(View parent) {
        return parent.findViewById(mExpandableViewId);
    }
}
