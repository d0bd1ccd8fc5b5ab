/*
 * Hosts a single dialog fragment in an activity with a cleared background and finishes the
 * activity as soon as that dialog is dismissed, so the activity lives only as long as the dialog.
 */
package com.brarano.cabin.tasks;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragmentActivity;

public class Show5CompletedRemindersActivity extends CabinFragmentActivity {

    private final static String TAG = Show5CompletedRemindersActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_fragment_container);
        findViewById(R.id.container).setBackgroundColor(0);

        // On a fresh start, any leftover fragment tagged dialog is removed before a new one is
        // shown; on recreation this is skipped, so no second dialog is added.
        if (savedInstanceState == null) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("dialog");
            if (currentFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
            }

            // show dialog fragment
            Complete5RemindersFragment.newInstance().setDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            }).show(getSupportFragmentManager(), "dialog");
        }
    }
}
