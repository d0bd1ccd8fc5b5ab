/*
 * Sets up a generic fragment container for the about-app screen by overriding its hooks for the
 * title, the navigation slider and the fragment to show.
 */
package com.brarano.cabin.profile;

import android.support.v4.app.Fragment;

import com.brarano.cabin.R;
import com.brarano.cabin.base.GenericFragmentContainer;

public class AboutAppActivity extends GenericFragmentContainer {
    private static final String TAG = AboutAppActivity.class.getSimpleName();

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.settings_about_app);
    }

    @Override
    protected boolean hasNavigationSlider() {
        // Returning false leaves this screen without the navigation slider.
        return false;
    }

    @Override
    protected Fragment instantiateFragment() {
        return AboutAppFragment.newInstance();
    }
}
