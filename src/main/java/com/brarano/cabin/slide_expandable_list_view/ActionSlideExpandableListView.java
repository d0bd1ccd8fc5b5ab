package com.brarano.cabin.slide_expandable_list_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows open a panel below them (see {@link SlideExpandableListAdapter}, which
 * setAdapter wraps around the given adapter) and whose action buttons, given by id, are reported
 * through an {@link OnActionClickListener}.
 */
public class ActionSlideExpandableListView extends ListView {
    private static final String TAG = ActionSlideExpandableListView.class.getSimpleName();

    /**
     * Told when an action button of a row is clicked.
     */
    public interface OnActionClickListener {
        /**
         * @param itemView the row
         * @param clickedView the button
         * @param position the row's adapter position
         */
        public void onClick(View itemView, View clickedView, int position);
    }

    protected SlideExpandableListAdapter mAdapter;
    protected OnActionClickListener mActionListener;
    protected int[] mButtonIds;

    public ActionSlideExpandableListView(Context context) {
        super(context);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier ids. Rows already on screen keep their old listeners until they are
     * bound again.
     */
    public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
        mActionListener = listener;
        mButtonIds = buttonIds;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null clears the list; there is nothing to wrap.
        if (adapter == null) {
            mAdapter = null;
            super.setAdapter(null);
            return;
        }
        // Two layers: the inner wrapper hooks up the action buttons, and the outer one adds the
        // panels, found by the default ids.
        mAdapter = new SlideExpandableListAdapter(new WrapperListAdapterImpl(adapter) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The click listener captures this bind's row and position. A recycled row gets a
                // new listener on its next bind.
                final View itemView = mWrapped.getView(position, convertView, parent);
                if (mButtonIds != null && itemView != null) {
                    for (int id : mButtonIds) {
                        View button = itemView.findViewById(id);
                        if (button != null) {
                            button.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Read at click time, so a listener set after binding still
                                    // hears clicks.
                                    if (mActionListener != null) {
                                        mActionListener.onClick(itemView, view, position);
                                    }
                                }
                            });
                        }
                    }
                }
                return itemView;
            }
        });
        super.setAdapter(mAdapter);
    }

    /**
     * Closes the open panel, if any.
     */
    public void collapse() {
        if (mAdapter != null) {
            mAdapter.collapseLastOpen();
        }
    }

    /**
     * Makes a click on a row open or close its panel.
     */
    public void enableExpandOnItemClick() {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter != null) {
                    // Runs the toggle view's click listener, so tapping the row acts like tapping
                    // its toggle.
                    mAdapter.getExpandToggleButton(view).performClick();
                }
            }
        });
    }
}
