package com.brarano.cabin.base;

import android.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base for the onboarding and group-creation steps. Each step names its screen title and one
 * action, shown as an action-bar item, and may turn off the action bar's back (up) button.
 */
public abstract class CabinOnboardingFragment extends CabinFragment {

    /** Menu id of the step's action item. */
    protected static final int MENU_ONBOARDING_ACTION = Menu.FIRST;

    /**
     * 0 means no title is set and the activity keeps its own.
     */
    protected int mTitleId;
    /**
     * 0 means no action item is added to the menu.
     */
    protected int mActionTextId;
    protected View.OnClickListener mOnActionListener;
    protected boolean mBackEnabled = true;

    public CabinOnboardingFragment setTitle(int titleId) {
        mTitleId = titleId;
        // showHeader does nothing until the fragment is attached and shown; onResume applies the
        // values then.
        showHeader();
        return this;
    }

    /**
     * Replaces the step's action; the listener is called with a null view.
     */
    public CabinOnboardingFragment setAction(int actionTextId, View.OnClickListener listener) {
        mActionTextId = actionTextId;
        mOnActionListener = listener;
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            // Rebuilds the menu so a changed action shows at once. Before attach, the menu is
            // built from the new values when it is created.
            getActivity().supportInvalidateOptionsMenu();
        }
        return this;
    }

    public CabinOnboardingFragment setBackEnabled(boolean backEnabled) {
        mBackEnabled = backEnabled;
        showHeader();
        return this;
    }

    public boolean isBackEnabled() {
        return mBackEnabled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A step shown again from the back stack puts its own title and back state back.
        showHeader();
    }

    protected void showHeader() {
        // A hidden step must not overwrite the title and up state of the step that is showing.
        if (getActivity() == null || isHidden()) {
            return;
        }
        if (mTitleId != 0) {
            getActivity().setTitle(mTitleId);
        }
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(mBackEnabled);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mActionTextId != 0) {
            menu.add(Menu.NONE, MENU_ONBOARDING_ACTION, Menu.NONE, mActionTextId)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ONBOARDING_ACTION && mOnActionListener != null) {
            // The click comes from a menu item, so listeners must not rely on the view argument.
            mOnActionListener.onClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
