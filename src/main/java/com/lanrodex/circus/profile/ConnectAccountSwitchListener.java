package com.lanrodex.circus.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.Constants;

import java.lang.ref.WeakReference;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * An implementation of the OnCheckedChangeListener class to listen for changes in a third-party account
 * switch.  When the switch is checked, the user will be shown a connection dialog to allow the app
 * to connect to the account.  If the switch is unchecked, there will be a prompt that asks the user if they
 * wish to disconnect their account.  The "checked" state is saved in shared preferences.
 */
public class ConnectAccountSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = ConnectAccountSwitchListener.class.getSimpleName();

    protected WeakReference<SherlockFragmentActivity> mActivityReference;
    protected Switch mSwitch;
    protected Constants.ThirdPartyAccounts.Type mType;
    protected SharedPreferences mPrefs;
    protected SharedPreferences.Editor mPrefsEditor;
    protected boolean mIgnoreStateChange;

    /**
     * Constructor
     *
     * @param activity The fragment activity that will be used to display all dialogs from the listener
     * @param swtch The switch that is being monitored
     * @param type The type of account
     */
    public ConnectAccountSwitchListener(SherlockFragmentActivity activity, Switch swtch, Constants.ThirdPartyAccounts.Type type) {
        mActivityReference = new WeakReference<SherlockFragmentActivity>(activity);
        mSwitch = swtch;
        mType = type;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        mPrefsEditor = mPrefs.edit();
        // The switch is set from the saved preference before the listener is attached, so
        // restoring the stored state never opens a connect or disconnect dialog.
        mSwitch.setChecked(mPrefs.getBoolean(getSettings().getPreferenceKey(), false));
        mSwitch.setOnCheckedChangeListener(this);
        // The flag starts false so that the first real user toggle is acted on.
        mIgnoreStateChange = false;
    }

    /**
     * Event that is called when the state of the switch is checked or unchecked
     *
     * @param button The {@link CompoundButton} that has been checked or unchecked
     * @param checked Is the new checked state
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Only a weak reference to the activity is held, so once it has been collected the toggle
        // does nothing and no dialog is shown.
        final SherlockFragmentActivity activity = mActivityReference.get();
        if (activity != null) {
            // Checking the switch starts the connection flow only when the change came from the
            // user rather than from code that set the ignore flag.
            if (checked && !mIgnoreStateChange) {
                ConnectAccountFragment connectAccountFragment = ConnectAccountFragment.newInstance(mType);
                connectAccountFragment.show(activity.getSupportFragmentManager(), "dialog");
                EasyTracker.getTracker().sendEvent("settings", "button_pressed", getSettings().getAnalyticsLabel(), null);
            } else if (!checked && !mIgnoreStateChange) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(getSettings().getRemoveConfirmationText(activity))
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            /**
                             * When the "Cancel" button is pressed, reset the switch back to where it was.
                             *
                             * @param dialog  The interface of the dialog that was canceled
                             * @param which   The ID of the button that was selected
                             */
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is set before re-checking the switch so that the
                                // resulting callback does not reopen the connection dialog. The
                                // reset at the end of that callback clears it again.
                                mIgnoreStateChange = true;
                                mSwitch.setChecked(true);
                            }
                        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        /**
                         * When the "OK" button is pressed, continue to disconnect the service.
                         *
                         * @param dialog  The interface of the dialog
                         * @param which   The ID of the button that was selected
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The disconnect request is a synchronous network call, so it runs on
                            // a background thread rather than in the click handler.
                            new AsyncTask<Void, Void, Void>() {

                                /**
                                 * Executed on the background thread.  Make the connection to the server and
                                 * perform the disconnect.
                                 *
                                 * @param nothing
                                 * @return nothing
                                 */
                                @Override
                                protected Void doInBackground(Void... nothing) {
                                    boolean accountDisconnected = getSettings().disconnectAccount(activity);
                                    if (!accountDisconnected) {
                                        Log.w(TAG, "Could not disconnect account: " + mType);
                                        // The account stays connected, so the switch is set back.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setSwitchChecked(true);
                                            }
                                        });
                                    } else {
                                        // The preference is cleared only once the server has
                                        // disconnected the account.
                                        mPrefsEditor.putBoolean(getSettings().getPreferenceKey(), false);
                                        mPrefsEditor.commit();
                                    }

                                    return null;
                                }
                            }.execute();
                        }
                    });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mIgnoreStateChange = true;
                        mSwitch.setChecked(true);
                    }
                });
                builder.show();
            }
            // The flag is cleared after every callback, so an ignore request covers exactly one
            // state change.
            mIgnoreStateChange = false;
        }
    }

    /**
     * Return the object of the switch that we're watching
     *
     * @return The switch object
     */
    protected Switch getSwitch() {
        return mSwitch;
    }

    /**
     * Sets the checked state of the switch and prevents this class from responding to that
     * change event.
     *
     * @param checked True if the checkbox should be checked
     */
    protected void setSwitchChecked(boolean checked) {
        // The flag stays set only while setChecked runs, because any listener callback it triggers
        // happens inside that call.
        mIgnoreStateChange = true;
        mSwitch.setChecked(checked);
        mIgnoreStateChange = false;
    }

    protected ConnectAccountSettings getSettings() {
        // With no account type, an empty settings object is returned so callers never have to
        // check for null.
        return (mType == null) ? new ConnectAccountSettings.EmptySettings() : mType.getSettings();
    }
}
