package com.brarano.cabin.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.brarano.api.v2.BaseCabinV2Routes;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.HomeFixture;
import com.brarano.cabin.R;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.accounts.CabinSignupActivity;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the launcher routes to the intro, which tours its pages and opens login and sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @After
    public void tearDown() throws Exception {
        HomeFixture.awaitBackgroundWork();
    }

    /**
     * What the launcher starts, run as the app itself would run it.
     */
    static StartActivity openTheApp() {
        TestBackend.pointAppAt(RuntimeEnvironment.getApplication());
        LoginDetectionActivity launcher = Robolectric.buildActivity(LoginDetectionActivity.class).setup().get();
        // The launcher routes by starting the next activity rather than showing one itself.
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // The intro is built from the launcher's own intent, as Android would start it.
        return Robolectric.buildActivity(StartActivity.class, next).setup().get();
    }

    @Test
    public void theLauncherOpensTheIntroOrTheGroupsOfALoggedInUser() throws Exception {
        StartActivity start = openTheApp();
        assertNotNull(start.findViewById(R.id.pager));
        assertTrue(start.findViewById(R.id.pager_indicator) instanceof CirclePageIndicator);

        // A member starts the app again: the setting is kept, the routes of the new process know
        // nothing of it (here: a loopback port nobody listens on) until the app applies it.
        HomeFixture member = new HomeFixture().memberOfAGroup();
        BaseCabinV2Routes.setOverriddenServer("http://127.0.0.1:1/api/");
        ((CircusApplication) member.app).onCreate();
        // The launcher opens the groups, which come from the stand-in.
        assertEquals(member.group.getId(), member.openGroupFromTheLauncher().getStringExtra("ExtraGroupId"));
    }

    @Test
    public void theIntroTourMovesThePicturesWithThePages() {
        StartActivity start = openTheApp();
        ViewPager pager = (ViewPager) start.findViewById(R.id.pager);
        View chatImage = start.findViewById(R.id.chat_image);
        float enteringX = chatImage.getTranslationX();

        // Page 0 is already shown; each later page is set without a smooth scroll, so it changes
        // at once.
        for (int page = 1; page < StartActivity.NUM_PAGES; page++) {
            pager.setCurrentItem(page, false);
            // Lets the page change run before the current item is checked.
            ShadowLooper.idleMainLooper();
            assertEquals(page, pager.getCurrentItem());
        }
        // The chat picture came in from the right and left to the left.
        assertTrue(enteringX > 0);
        assertTrue(chatImage.getTranslationX() < 0);
    }

    @Test
    public void theButtonsOpenLoginAndSignUp() {
        StartActivity start = openTheApp();

        ViewGroup buttons = (ViewGroup) start.findViewById(R.id.button_bar);
        // Child 1 of the bar opens login, child 0 opens sign-up.
        buttons.getChildAt(1).performClick();
        // Fragment commits are deferred; without running them now the login fragment is not found
        // by its tag.
        start.getSupportFragmentManager().executePendingTransactions();
        assertTrue(start.getSupportFragmentManager().findFragmentByTag("login_fragment") instanceof LoginFragment);

        buttons.getChildAt(0).performClick();
        // Sign-up is started for a result, so only that started-activity queue holds it.
        assertEquals(CabinSignupActivity.class.getName(),
                Shadows.shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
