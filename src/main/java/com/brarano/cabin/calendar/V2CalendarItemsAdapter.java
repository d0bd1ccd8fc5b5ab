/*
 * Adapts a list of CalendarData to list rows by reusing the base to-do list adapter's view
 * building unchanged, labelling its analytics component as calendar and supplying no click
 * listener.
 */
package com.brarano.cabin.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brarano.cabin.R;
import com.brarano.cabin.tasks.BaseToDoListAdapter;

import java.util.List;

public class V2CalendarItemsAdapter extends BaseToDoListAdapter<CalendarData> {

    private static final String TAG = V2CalendarItemsAdapter.class.getSimpleName();

    /**
     * Field initializers run after the superclass constructor returns, so getContext() is already
     * usable here.
     */
    protected int mItemTopPadding = getContext().getResources().getDimensionPixelSize(R.dimen.calendar_item_top_padding);

    public V2CalendarItemsAdapter(Context context, List<CalendarData> objects) {
        super(context, objects, null);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    protected String getAnalyticsComponent() {
        return "calendar";
    }

    @Override
    protected View.OnClickListener createOnClickListener() {
       return null;
    }
}
