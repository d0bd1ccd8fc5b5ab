/*
 * Inflates a shared layout and places the view returned by a subclass's createContent into its
 * content holder.
 */
package com.brarano.cabin.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarano.cabin.R;

public abstract class AbstractContentWithButtonsFragment extends CabinFragment {
    private static final String TAG = AbstractContentWithButtonsFragment.class.getSimpleName();
    protected ViewGroup mContentHolder;
    protected View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_content_with_buttons, null);
        mContentHolder = (ViewGroup) mRootView.findViewById(R.id.content);
        View content = createContent(inflater);
        // A null result adds nothing. A view that already has a parent is skipped, because adding
        // it to a second parent would throw.
        if (content != null && content.getParent() == null) {
            mContentHolder.addView(content);
        }
        return mRootView;
    }

    protected abstract View createContent(LayoutInflater inflater);
}
