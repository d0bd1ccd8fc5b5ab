/*
 * Passes each ListAdapter call straight to the wrapped adapter, so a subclass overrides only the
 * calls it needs to change and inherits the rest. Data set observers are registered on the wrapped
 * adapter itself, so its change notifications reach the list without passing through this wrapper.
 */
package com.brarano.cabin.slide_expandable_list_view;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * ListAdapter that hands every call to the adapter it wraps; subclasses change the rows it builds.
 */
public class WrapperListAdapterImpl implements WrapperListAdapter {
    /**
     * Every method reads this field, so it must not be null once a list uses the adapter.
     */
    protected ListAdapter mWrapped;

    public WrapperListAdapterImpl(ListAdapter wrapped) {
        mWrapped = wrapped;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mWrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mWrapped.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mWrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mWrapped.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return mWrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mWrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mWrapped.hasStableIds();
    }

    /**
     * Returns the wrapped adapter's row unchanged; subclasses that alter rows override this.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mWrapped.getView(position, convertView, parent);
    }

    /**
     * View types come from the wrapped adapter, so any convertView the list recycles into getView
     * was built by that adapter.
     */
    @Override
    public int getItemViewType(int position) {
        return mWrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return mWrapped.isEmpty();
    }
}
