/*
 * Checks the upgrade flow: the version check against the server's latest and forced versions, the
 * dialog it leads to, and the preferences that record what was offered. Each test sets both
 * versions on TestBackend, and setUp and tearDown put them back to 0 so one test's values never
 * reach another. Flags are read back from the PersistentPreferences store that prefs() opens.
 */
package com.brarano.cabin.upgrade;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brarano.cabin.CabinActivity;
import com.brarano.cabin.HomeFixture;
import com.brarano.cabin.R;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.sync.Member;
import com.brarano.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app's version is 1 (the manifest's versionCode); the stand-in names the latest and forced ones. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        TestBackend.pointAppAt(mApp).setVersions(0, 0);
    }

    @After
    public void tearDown() throws Exception {
        HomeFixture.awaitBackgroundWork();
        TestBackend.get().setVersions(0, 0); // the stand-in is shared by the JVM's tests
    }

    private SharedPreferences prefs() {
        return PreferenceUtils.getMultiProcessAwarePreferences(mApp, "PersistentPreferences");
    }

    @Test
    public void openingAGroupChecksTheVersionAndOffersTheUpgradeOnce() throws Exception {
        // Two members share a group so CabinActivity has one to open; a latest version of 2
        // against the app's 1 calls for a soft upgrade.
        Member me = Member.signUp("Ann"), other = Member.signUp("Bob");
        String gid = other.groupWith(me);
        me.logInOnTheApp(mApp);
        TestBackend.get().setVersions(2, 0);

        Intent open = new Intent(mApp, CabinActivity.class).putExtra("ExtraGroupId", gid);
        Robolectric.buildActivity(CabinActivity.class, open).setup();
        // The dialog is polled for, not asserted at once, since the check finishes later.
        Member.waitFor(() -> ShadowDialog.getLatestDialog() != null); // the check runs in the background
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(mApp.getString(R.string.upgrade_available_title), Shadows.shadowOf(dialog).getTitle());
        // The neutral button dismisses the offer; once the looper runs, the show flag is off.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs().getBoolean("ShowUpgradeAvailableDialog", false));
        // Checked today, and this version was offered already.
        assertFalse(UpgradeCheckHelper.shouldCheckForUpdate(mApp));
        // Saving a soft upgrade for version 2 again leaves the flag off, since that version was
        // offered already.
        UpgradeCheckHelper.saveSoftUpgradePreference(mApp, true, 2);
        assertFalse(prefs().getBoolean("ShowUpgradeAvailableDialog", false));
    }

    @Test
    public void theCheckComparesTheAppsVersionWithTheLatestAndForcedOnes() {
        // Latest and forced pairs against the app's 1: {1,0} is no upgrade, a higher latest is
        // soft, a forced 1 is still soft, and a forced 2 is hard.
        int[][] latestForced = {{1, 0}, {2, 0}, {2, 1}, {3, 2}};
        UpgradeCheck.UpgradeResult[] expected = {UpgradeCheck.UpgradeResult.None, UpgradeCheck.UpgradeResult.Soft,
                UpgradeCheck.UpgradeResult.Soft, UpgradeCheck.UpgradeResult.Hard};
        for (int i = 0; i < expected.length; i++) {
            TestBackend.get().setVersions(latestForced[i][0], latestForced[i][1]);
            assertEquals(expected[i], new UpgradeCheck().check(mApp));
            // The force flag is set only for the hard case at index 3.
            assertEquals(i == 3, UpgradeCheckHelper.hasForceUpgradeFlag(mApp));
        }
    }

    @Test
    public void theUpgradeScreenClearsTheFlagsAndCloses() {
        // A forced upgrade to 3 is recorded first so the screen has flags to clear.
        UpgradeCheckHelper.saveForceUpgradePreference(mApp, true, 3);
        ClearUpgradePreferencesActivity screen = Robolectric.buildActivity(ClearUpgradePreferencesActivity.class,
                new Intent(mApp, ClearUpgradePreferencesActivity.class)).setup().get();
        // Start-up alone clears both flags and finishes the screen.
        assertFalse(UpgradeCheckHelper.hasForceUpgradeFlag(mApp));
        assertFalse(prefs().getBoolean("ShowUpgradeAvailableDialog", false));
        assertTrue(screen.isFinishing());
    }
}
