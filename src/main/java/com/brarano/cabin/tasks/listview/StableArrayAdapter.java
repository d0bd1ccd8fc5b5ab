package com.brarano.cabin.tasks.listview;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.IdentityHashMap;
import java.util.List;

/**
 * ArrayAdapter whose item ids follow the item objects rather than their positions, so an id stays
 * the same when rows are removed or moved; the row animations find the rows by these ids. It also
 * carries the touch listener that subclasses put on their rows.
 */
public class StableArrayAdapter<T> extends ArrayAdapter<T> {
    private static final String TAG = StableArrayAdapter.class.getSimpleName();

    // Keyed by identity: items may define equals() without a matching hashCode().
    protected final IdentityHashMap<T, Long> mIdMap = new IdentityHashMap<T, Long>();
    /**
     * Grows by one for each new item and never goes back, so a removed item's id is never handed
     * to another item.
     */
    protected long mNextId;
    protected View.OnTouchListener mTouchListener;

    public StableArrayAdapter(Context context, int textViewResourceId, List<T> objects,
            View.OnTouchListener listener) {
        super(context, textViewResourceId, objects);
        mTouchListener = listener;
    }

    public View.OnTouchListener getOnTouchListener() {
        return mTouchListener;
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        // Looked up by identity, so an equal but distinct object counts as a new item with its own
        // id.
        Long id = mIdMap.get(item);
        // Items get their id the first time it is asked for, including items inserted later.
        if (id == null) {
            id = mNextId++;
            mIdMap.put(item, id);
        }
        return id;
    }

    @Override
    public boolean hasStableIds() {
        // Lets the list and the row animations match rows across data changes by id rather than by
        // position.
        return true;
    }
}
