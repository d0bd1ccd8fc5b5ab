/*
 * Runs the account flows end to end with Robolectric against TestBackend, which setUp points the
 * app at, and checks both the screens and the server's state. Helpers sign a user up directly
 * through CabinUsersCreate and save them as the current user, or sign up and then log out to get a
 * user the server knows but this device does not. The UI is driven by clicking views and menu
 * items, and await polls a condition while running the main looper, because requests run off the
 * main thread and post their results back. Server state is checked with raw posts whose response
 * code shows whether a session or password is accepted. A new random e-mail for each test keeps
 * users apart on the backend, which is reached through a static get().
 */
package com.brarano.cabin.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.brarano.api.BaseRoutes.LoginStatus;
import com.brarano.api.gcm.GCM;
import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v1.communication.CircusRequestFacade;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.routes.CabinGroupsCreate;
import com.brarano.api.v2.routes.CabinGroupsList;
import com.brarano.api.v2.routes.CabinInviteCreate;
import com.brarano.api.v2.routes.CabinUsersCreate;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.HomeFixture;
import com.brarano.cabin.R;
import com.brarano.cabin.SelectGroupActivity;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.gcm.HandleGCMPushService;
import com.brarano.cabin.gcm.UpdateGCMService;
import com.brarano.cabin.login.LoginDetectionActivity;
import com.brarano.cabin.login.LoginFragment;
import com.brarano.cabin.login.SetupAccountsThread;
import com.brarano.cabin.login.StartActivity;
import com.brarano.cabin.profile.ChangePasswordActivity;
import com.brarano.cabin.profile.ChangePasswordSuccessfulDialogFragment;
import com.brarano.cabin.settings.SettingsActivity;
import com.brarano.cabin.sync.AccountAuthenticatorService;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The account jobs from the launcher against the backend stand-in: sign up, log in, forgotten
 * password, log out, change password and the end of a session.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobsTest {
    /**
     * Eight characters with both letters and digits, so it passes the password rules.
     */
    static final String PASSWORD = "abcd1234";
    private Application mApp;
    private String mEmail;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        TestBackend.pointAppAt(mApp);
        // A random address for each test, so a sign-up never collides with a user that an earlier
        // test left on the backend.
        mEmail = UUID.randomUUID() + "@example.com";
    }

    @After
    public void tearDown() throws Exception {
        // Waits for background work so that a logout or sync from this test cannot run into the
        // next one.
        HomeFixture.awaitBackgroundWork();
    }

    /** Waits for background work, running what it posts to the main thread. */
    static void await(Callable<Boolean> done) throws Exception {
        // Polls for up to 60 seconds, idling the main looper between checks so results posted by
        // background threads are delivered; the final assert fails the test if time ran out.
        for (long end = System.currentTimeMillis() + 60000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    /** Signs a user up on the stand-in and keeps them logged in here, as the app's sign-up does. */
    private void signUp(String email) {
        // Overriding onSignupSuccess repeats what the app does after a sign-up: it remembers the
        // e-mail as the last login and saves the user id, and the request must report SIGNED_UP.
        assertEquals(LoginStatus.SIGNED_UP, new CabinUsersCreate(mApp, "Ann", "Lee", email, PASSWORD, null) {
            @Override
            protected boolean onSignupSuccess(String userId) {
                PreferenceUtils.getMultiProcessAwarePreferences(mApp, "PersistentPreferences").edit()
                        .putString("LastEmailLogin", email).commit();
                return CurrentUserHelper.saveCurrentUserId(mApp, userId);
            }
        }.sendRequest(CabinRequestFacade.getInstance()).getResult());
        // The user is synced into local data and the cached current user is refreshed, so the
        // screens opened next find a logged-in user.
        new CabinUserSynchronizer(mApp).synchronize(SynchronizeAction.ALL_NEW);
        ((CircusApplication) mApp).refreshCachedCurrentUser();
    }

    /** A user the stand-in knows, not logged in on this device. */
    private void userOnServer() {
        // performLogout clears only the local login; the user still exists on the server.
        signUp(mEmail);
        ((CircusApplication) mApp).performLogout();
    }

    private static int post(String path, String... keyValues) {
        Hashtable<String, String> values = new Hashtable<>();
        // Arguments are key and value pairs; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) values.put(keyValues[i], keyValues[i + 1]);
        // Only the HTTP status comes back, and it is used to tell whether a session or password is
        // accepted.
        return CircusRequestFacade.getInstance().postSync(RuntimeEnvironment.getApplication(),
                TestBackend.get().getBaseUrl() + path, values).getResponseCode();
    }

    private static void ok() {
        // Presses OK on the newest dialog and idles, so the work its handler posts runs.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // This is null until some dialog has been shown, which is why one wait checks for null
        // before using it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static StartActivity openTheApp() {
        // The launcher activity decides where to go; the intent it starts is used to build the
        // StartActivity that a logged-out user gets.
        LoginDetectionActivity launcher = Robolectric.buildActivity(LoginDetectionActivity.class).setup().get();
        return Robolectric.buildActivity(StartActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    private LoginFragment openLogin(StartActivity start) {
        // The login fragment is added in a transaction, which is run at once so the fragment can
        // be found by tag.
        start.onLoginButtonClick(null);
        start.getSupportFragmentManager().executePendingTransactions();
        return (LoginFragment) start.getSupportFragmentManager().findFragmentByTag("login_fragment");
    }

    private void type(LoginFragment login, String email, String password) {
        ((EditText) login.getView().findViewById(R.id.email)).setText(email);
        ((EditText) login.getView().findViewById(R.id.password)).setText(password);
    }

    private String str(int id) {
        return mApp.getString(id);
    }

    private Account[] accounts() {
        // Accounts of the app's own type in the Android account manager.
        return AccountManager.get(mApp).getAccountsByType(str(R.string.account_type));
    }

    private static String error(android.app.Activity screen, int viewId) {
        // Throws if the field has no error, so this is used only where a validation error is
        // expected.
        return ((EditText) screen.findViewById(viewId)).getError().toString();
    }

    @Test
    public void signUpThenAcceptAPendingInvite() throws Exception {
        String inviter = UUID.randomUUID() + "@example.com";
        signUp(inviter);
        // The inviter makes a group and invites the test's address before that address has an
        // account.
        String groupId = new CabinGroupsCreate(mApp, "Lees", null, 1).sendRequest(CabinRequestFacade.getInstance()).getResult().getId();
        assertNotNull(new CabinInviteCreate(mApp, groupId, new InviteeImpl(mEmail, "Bo")).sendRequest(CabinRequestFacade.getInstance()).getResult());
        ((CircusApplication) mApp).performLogout();

        StartActivity start = openTheApp();
        start.onSignUpButtonClick(null);
        // Sign-up is started for a result, which StartActivity receives at the end.
        Intent signupIntent = shadowOf(start).getNextStartedActivityForResult().intent;
        CabinSignupActivity signup = Robolectric.buildActivity(CabinSignupActivity.class, signupIntent).setup().get();
        // An empty form is not sent.
        assertTrue(shadowOf(signup).clickMenuItem(Menu.FIRST));
        assertEquals(str(R.string.signup_error_no_name), error(signup, R.id.nickname));
        assertEquals(str(R.string.error_email_required), error(signup, R.id.email));
        ((EditText) signup.findViewById(R.id.nickname)).setText("Bo");
        ((EditText) signup.findViewById(R.id.email)).setText(mEmail);
        ((EditText) signup.findViewById(R.id.signup_password)).setText(PASSWORD);
        ((CheckBox) signup.findViewById(R.id.accept_terms)).performClick();
        // With every field filled and the terms accepted, the form is sent.
        assertTrue(shadowOf(signup).clickMenuItem(Menu.FIRST));

        // After sign-up, the invite sent to this address is shown in AcceptInvitesFragment.
        await(() -> current(signup) instanceof AcceptInvitesFragment);
        assertNotNull(CurrentUserHelper.getCurrentUserId(mApp));
        // The device account is added in the background after the user id is saved, so it is
        // awaited.
        await(() -> accounts().length == 1);
        ListView invites = ((AcceptInvitesFragment) current(signup)).mInvitesList;
        // Accepts the first and only invite through the confirm button in its row.
        invites.getAdapter().getView(0, null, invites).findViewById(R.id.accept_invites_confirm).performClick();
        // An empty list means the invite is not accepted yet; null means the request failed.
        await(() -> {
            List<?> groups = new CabinGroupsList(mApp).sendRequest(CabinRequestFacade.getInstance()).getResult();
            return groups != null && !groups.isEmpty();
        });
        // Pressing the menu item again ends sign-up with RESULT_QUIT_START and opens
        // SelectGroupActivity.
        shadowOf(signup).clickMenuItem(Menu.FIRST);
        assertEquals(CabinSignupActivity.RESULT_QUIT_START, shadowOf(signup).getResultCode());
        assertEquals(SelectGroupActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        // StartActivity finishes when it receives that result.
        shadowOf(start).receiveResult(signupIntent, shadowOf(signup).getResultCode(), null);
        assertTrue(start.isFinishing());
    }

    private static Fragment current(CabinSignupActivity signup) {
        return signup.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void logIn() throws Exception {
        userOnServer();
        StartActivity start = openTheApp();
        LoginFragment login = openLogin(start);
        type(login, mEmail, PASSWORD);
        login.getView().findViewById(R.id.sign_in_button).performClick();

        // A successful login finishes StartActivity and opens SelectGroupActivity.
        await(() -> start.isFinishing());
        assertEquals(SelectGroupActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(CurrentUserHelper.getCurrentUserId(mApp));
        await(() -> accounts().length == 1);
        Account account = accounts()[0];
        assertEquals(mEmail, account.name);
        // The password is kept salted: the same password of another account is kept differently.
        new SetupAccountsThread(mApp, "other@example.com", PASSWORD, false).run();
        assertNotEquals(AccountManager.get(mApp).getPassword(account),
                AccountManager.get(mApp).getPassword(new Account("other@example.com", account.type)));
        // The account is set to sync automatically for the no-op content provider authority.
        assertTrue(ContentResolver.getSyncAutomatically(account, str(R.string.no_op_content_provider)));
        // The authenticator service must return a binder for the standard authenticator action.
        assertNotNull(Robolectric.buildService(AccountAuthenticatorService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator")));

        // The push registration the login asked for.
        Intent register = shadowOf(mApp).getNextStartedService();
        // Other services are queued as well, so started services are skipped until the GCM
        // register one.
        while (!"ActionGcmRegister".equals(register.getAction())) {
            register = shadowOf(mApp).getNextStartedService();
        }
        // Running the registration intent must store a non-empty registration id.
        Robolectric.buildIntentService(UpdateGCMService.class, register).handleIntent();
        assertTrue(GCM.getRegistrationId(mApp).length() > 0);
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsShownOnTheForm() throws Exception {
        userOnServer();
        LoginFragment login = openLogin(openTheApp());
        EditText email = (EditText) login.getView().findViewById(R.id.email);
        EditText password = (EditText) login.getView().findViewById(R.id.password);

        // Empty fields are caught on the form before any request is made: both fields get their
        // required error.
        type(login, "", "");
        login.attemptLogin();
        assertEquals(str(R.string.error_email_required), email.getError().toString());
        assertEquals(str(R.string.error_password_required), password.getError().toString());

        type(login, mEmail, "wrong123");
        login.attemptLogin();
        // A wrong password goes to the server, and the error is set only when the reply comes
        // back, so it is awaited.
        await(() -> password.getError() != null);
        assertEquals(str(R.string.error_incorrect_password), password.getError().toString());
        // After a wrong password, the forgot-password link shows and no one is logged in.
        assertEquals(android.view.View.VISIBLE, login.getView().findViewById(R.id.forgotPassword).getVisibility());
        assertEquals(null, CurrentUserHelper.getCurrentUserId(mApp));
    }

    @Test
    public void forgottenPasswordSendsAReset() throws Exception {
        userOnServer();
        LoginFragment login = openLogin(openTheApp());
        // Only the e-mail is filled in, because a reset needs no password.
        type(login, mEmail, "");
        login.getView().findViewById(R.id.forgotPassword).performClick();
        // OK confirms the reset dialog, which sends the request.
        ok();

        // The backend first records a reset token for the address, and then the app's dialog says
        // the reset is done.
        await(() -> TestBackend.get().resetToken(mEmail) != null);
        await(() -> shadowOf(latestDialog()).getMessage().toString().equals(str(R.string.password_reset_done)));
    }

    @Test
    public void logOutFromTheProfileSettings() throws Exception {
        signUp(mEmail);
        SettingsActivity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.logout_button).performClick();

        // Logout finishes settings and opens StartActivity with the e-mail of the user who logged
        // out.
        await(() -> settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mEmail, next.getStringExtra(StartActivity.EXTRA_LAST_LOGGED_OUT_EMAIL));
        assertEquals(null, CurrentUserHelper.getCurrentUserId(mApp));
        // The session is gone on the server too.
        assertEquals(401, post("/api/v2/logout"));
        // A screen opened while logged out sends the user to log in.
        SettingsActivity again = open(SettingsActivity.class);
        // A logged-out user who opens settings is sent away at once; the start of StartActivity
        // comes later, so it is awaited.
        assertTrue(again.isFinishing());
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(StartActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** A screen opened with the intent the app opens it with. */
    private <T extends android.app.Activity> ActivityController<T> screen(Class<T> type) {
        // setup() takes the screen through create, start and resume, as happens when it is opened.
        return Robolectric.buildActivity(type, new Intent(mApp, type)).setup();
    }

    private <T extends android.app.Activity> T open(Class<T> type) {
        return screen(type).get();
    }

    private ChangePasswordActivity changePassword(String oldPassword, String newPassword) {
        ChangePasswordActivity screen = open(ChangePasswordActivity.class);
        ((EditText) screen.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.confirm_password)).setText(newPassword);
        // Both new-password fields get the same value, so only the old password and the password
        // rules decide the outcome.
        screen.attemptPasswordChange();
        return screen;
    }

    @Test
    public void changePassword() throws Exception {
        signUp(mEmail);
        ChangePasswordActivity screen = changePassword(PASSWORD, "efgh5678");
        assertEquals(str(R.string.change_password), screen.getTitle().toString());
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ChangePasswordSuccessfulDialogFragment);
        ok();
        assertTrue(screen.isFinishing());
        // A direct login with the new password must be accepted by the server.
        assertEquals(200, post("/api/v2/login", "email", mEmail, "password", "efgh5678"));
    }

    @Test
    public void aWrongOldOrShortNewPasswordChangesNothing() throws Exception {
        signUp(mEmail);
        // short1 is six characters and is refused on the form with error_invalid_password.
        ChangePasswordActivity screen = changePassword(PASSWORD, "short1");
        assertEquals(str(R.string.error_invalid_password), error(screen, R.id.new_password));

        // A wrong old password fails on the server and shows a toast; logging in with the original
        // password still works, so nothing changed.
        changePassword("wrong123", "efgh5678");
        await(() -> str(R.string.password_update_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(200, post("/api/v2/login", "email", mEmail, "password", PASSWORD));
    }

    @Test
    public void aSessionEndedOnTheServerLogsOutWithTheMessage() throws Exception {
        signUp(mEmail);
        // A password reset on the web ends the device's session; the next request gets a 401.
        post("/web/reset/", "email", mEmail);
        // The second post uses the token the backend recorded from the first, which sets a new
        // password on the web.
        post("/web/reset/", "token", TestBackend.get().resetToken(mEmail), "password", "efgh5678");
        // The web password is used as the old one, so the failure comes from the ended session and
        // not from a wrong password.
        ChangePasswordActivity screen = changePassword("efgh5678", "ijkl9012");

        // The session-expired dialog shows after the request fails, and by then the user is
        // already logged out.
        await(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(str(R.string.session_expired), shadowOf(latestDialog()).getMessage().toString());
        assertEquals(null, CurrentUserHelper.getCurrentUserId(mApp));
        // Its OK finishes the screen and opens StartActivity with the e-mail of the user who was
        // logged out.
        ok();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mEmail, next.getStringExtra(StartActivity.EXTRA_LAST_LOGGED_OUT_EMAIL));
    }

    @Test
    public void removalFromTheGroupAndAForcedUpgradeLogOutWithTheirMessages() throws Exception {
        // Each push is paired by index with the message it must show: a removal with no data, and
        // an upgrade with a forced version of 99999.
        String[][] pushes = { { "REMOVED_USER", null }, { "UPGRADE_AVAILABLE", "{\"latestVersion\":99999,\"forcedVersion\":99999}" } };
        int[] messages = { R.string.account_removed, R.string.upgrade_required };
        for (int i = 0; i < pushes.length; i++) {
            // A new user for each round, since the previous round logged the user out.
            signUp(UUID.randomUUID() + "@example.com");
            ActivityController<ChangePasswordActivity> screen = screen(ChangePasswordActivity.class);
            // The push is handled directly by the service, as a message with type, group id and
            // data extras.
            Robolectric.buildIntentService(HandleGCMPushService.class, new Intent()
                    .putExtra("type", pushes[i][0]).putExtra("gid", "g1").putExtra("data", pushes[i][1])).handleIntent();
            // Idling delivers what the service posted to the main thread, including the dialog.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(mApp.getString(messages[i]), shadowOf(latestDialog()).getMessage().toString());
            assertEquals(null, CurrentUserHelper.getCurrentUserId(mApp));
            ok();
            assertTrue(screen.get().isFinishing());
            // The screen is torn down so the next round opens a new one.
            screen.pause().stop().destroy();
        }
    }
}
