/*
 * Shows a dark full-screen overlay fragment whose centered holder receives the view from
 * createContent, with an optional close button. show adds the fragment to an activity's container
 * under its class name as tag, removes any fragment already found under that tag, and records a
 * back-stack entry. Pressing close removes the fragment, logs an analytics event under
 * getAnalyticsComponent, and then calls the listener given to setOnCloseListener.
 */
package com.brarano.cabin.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarano.cabin.R;
import com.brarano.cabin.utils.AnalyticsHelper;

public abstract class AbstractDarkFullScreenOverlay extends CabinFragment {
    private static final String TAG = AbstractDarkFullScreenOverlay.class.getSimpleName();
    protected ViewGroup mContentHolder;
    protected View mCloseButton; // a button for the user to click it to close the overlay

    protected View.OnClickListener mOnCloseListener;

    protected View mRootview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootview = inflater.inflate(R.layout.fragment_dark_fullscreen_overlay, null);
        mContentHolder = (ViewGroup) mRootview.findViewById(R.id.centered_content);
        mCloseButton = mRootview.findViewById(R.id.close_overlay);
        // When hasCloseButton returns false, the button is hidden and gets no click listener.
        if (!hasCloseButton()) {
            mCloseButton.setVisibility(View.GONE);
        } else {
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click after the fragment is detached has no activity, so nothing is
                    // removed, logged or forwarded.
                    if (getActivity() != null) {
                        getActivity().getSupportFragmentManager()
                                .beginTransaction().remove(AbstractDarkFullScreenOverlay.this).commit();

                        AnalyticsHelper.sendEvent(mAnalyticsTracker,
                                getAnalyticsComponent(), "button_pressed", "close_dark_overlay", null);

                        // The listener receives the close button view, not the fragment. It runs
                        // after the remove transaction is committed, and that commit is carried
                        // out asynchronously.
                        if (mOnCloseListener != null) {
                            mOnCloseListener.onClick(mCloseButton);
                        }
                    }
                }
            });
        }

        View content = createContent(inflater);
        if (content != null && content.getParent() == null) {
            mContentHolder.addView(content);
        }
        return mRootview;
    }

    protected String getAnalyticsComponent() {
        return "unknown"; // should be overridden by subclasses
    }

    protected abstract View createContent(LayoutInflater inflater);

    public AbstractDarkFullScreenOverlay show(FragmentActivity activity, int container) {
        if (activity == null) {
            Log.w(getClass().getSimpleName(), "Could not show as activity does not exist.");
        } else {
            // The simple class name serves as the tag. Showing an overlay therefore removes, in
            // the same transaction, an earlier fragment of that class found under the same tag.
            String fragmentTag = getClass().getSimpleName();
            FragmentTransaction transaction = activity.getSupportFragmentManager()
                    .beginTransaction();
            Fragment currentFragment = activity.getSupportFragmentManager()
                    .findFragmentByTag(fragmentTag);
            if (currentFragment != null) {
                transaction.remove(currentFragment);
            }
            transaction.add(container, this, fragmentTag)
                    .addToBackStack("show_" + fragmentTag)
                    .commit();
        }
        // Returns this even when no activity was given and nothing was shown, so calls can still
        // be chained with setOnCloseListener.
        return this;
    }

    protected boolean hasCloseButton() {
        return true;
    }

    public AbstractDarkFullScreenOverlay setOnCloseListener(View.OnClickListener closeListener) {
        mOnCloseListener = closeListener;
        return this;
    }
}
