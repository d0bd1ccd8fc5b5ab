package com.brarano.cabin.tasks;

import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.api.v2.model.impl.SignedUpLoginStatus;
import com.brarano.api.v2.routes.CabinGroupsCreate;
import com.brarano.api.v2.routes.CabinInviteAccept;
import com.brarano.api.v2.routes.CabinInviteCreate;
import com.brarano.api.v2.routes.CabinLogin;
import com.brarano.api.v2.routes.CabinTaskList;
import com.brarano.api.v2.routes.CabinUsersCreate;
import com.brarano.cabin.TestBackend;
import com.brarano.cabin.groups.ManageGroupService;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.ContentSyncRun;
import com.brarano.cabin.sync.GroupsSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.CurrentUserHelper;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Ann and Ben in one group on the stand-in, Ann logged in the way LoginTask stores a login.
 */
class RemindersFixture {
    final Context context;
    String ann, ben, groupId, annEmail;

    RemindersFixture(Context context) {
        this.context = context;
        TestBackend.pointAppAt(context);
        annEmail = UUID.randomUUID() + "@example.com";
        String benEmail = UUID.randomUUID() + "@example.com";
        // Ann signs up before the group exists, so she is the one who creates it.
        ann = signUp("Ann", annEmail).userId;
        groupId = new CabinGroupsCreate(context, "Lees", null, 1).sendRequest(api()).getResult().getId();
        // Ben is invited by email before he has an account; his sign-up status then lists the
        // invite.
        new CabinInviteCreate(context, groupId, new InviteeImpl(benEmail, "Ben")).sendRequest(api());
        SignUp b = signUp("Ben", benEmail);
        ben = b.userId;
        // Ben's address is new, so his only pending invite is the one just created.
        new CabinInviteAccept(context, b.status.getPendingInvites().get(0).getId()).sendRequest(api());
        // Ann logs in last, so the app's session is hers and not Ben's.
        new CabinLogin(context, annEmail, "abcd1234") {
            @Override
            protected boolean onLoginSuccess(String userId, ArrayList<CabinGroup> groups) {
                CurrentUserHelper.saveCurrentUserId(context, userId);
                // Answers true whatever the save returns.
                return true;
            }
        }.sendRequest(api());
        new GroupsSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
        // Runs the last intent the groups sync sent to ManageGroupService; this also clears the
        // started-services list.
        run(ManageGroupService.class, lastStarted(context, ManageGroupService.class));
        new CabinUserSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
    }

    static class SignUp {
        String userId;
        SignedUpLoginStatus status;
    }

    private SignUp signUp(String name, String email) {
        final SignUp s = new SignUp();
        s.status = (SignedUpLoginStatus) new CabinUsersCreate(context, name, "Lee", email, "abcd1234", null) {
            @Override
            protected boolean onSignupSuccess(String userId) {
                s.userId = userId;
                return true;
            }
        }.sendRequest(api()).getResult();
        return s;
    }

    static CabinRequestFacade api() {
        return CabinRequestFacade.getInstance();
    }

    /** The last intent started for service, the others started before it taken off the list. */
    static Intent lastStarted(Context context, Class<?> service) {
        Intent last = null;
        // Drains the whole started-services list, so later calls see only services started after
        // this one.
        for (Intent i; (i = shadowOf((Application) context).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) last = i;
        }
        // Null when nothing was started for service.
        return last;
    }

    /** Runs an intent the app sent to an IntentService, as Android would. */
    static <T extends IntentService> void run(Class<T> service, Intent intent) {
        ServiceController<T> c = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        try {
            // An IntentService handles intents on its own looper. That looper is reached through
            // the private field and idled, so onHandleIntent has run before this returns.
            Field f = IntentService.class.getDeclaredField("mServiceLooper");
            f.setAccessible(true);
            shadowOf((Looper) f.get(c.get())).idle();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of silently skipping the work.
            throw new AssertionError(e);
        }
        // Delivers what the handler posted back to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** PostTaskService, then the content sync it asks for. */
    void post(Intent intent) {
        run(PostTaskService.class, intent);
        // PostTaskService only requests a content sync; this runs that sync with the request's
        // extras.
        ContentSyncRun.lastRequested(context, annEmail);
    }

    /** Lets loaders and AsyncTasks finish their background work and deliver it, until done holds. */
    static void waitFor(BooleanSupplier done) {
        // On timeout this returns without failing; the caller's assertion decides.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25); // real time, for the background threads
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Gives the loaders a second to notice a change and deliver it. */
    static void settle() {
        // The condition only holds once one second of real time has passed.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A reminder posted as CreateReminderDetailsFragment posts one, synced; gives its server id. */
    String remind(String text, long due, String... assignees) {
        Intent i = new Intent(context, PostTaskService.class).setAction(PostTaskService.ACTION_ADD_TASK)
                .putExtra("ExtraContent", text).putExtra("ExtraGroupId", groupId).putExtra("ExtraAssignees", assignees);
        // A due of 0 means the deadline extra is left out entirely.
        if (due != 0) i.putExtra("ExtraDeadline", due);
        post(i);
        // The first match, earliest dueDate first. After the sync, its id is the one the server
        // gave.
        return rows("textContent = ?", text).get(0)[0];
    }

    /** The reminders the stand-in holds for Ann's groups, as the app reads them. */
    List<CabinReminder> onServer() {
        List<CabinReminder> list = new CabinTaskList(context, 0).sendRequest(api()).getResult();
        return list != null ? list : new ArrayList<>(); // an empty list comes back as an error
    }

    /** Local reminders (id, _id, dueDate) matching where. */
    ArrayList<String[]> rows(String where, String... args) {
        ArrayList<String[]> rows = new ArrayList<>();
        // Ordered by dueDate, so recurring copies come back in schedule order.
        Cursor c = context.getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI,
                new String[]{"id", "_id", "dueDate"}, where, args, "dueDate ASC");
        while (c.moveToNext()) rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        c.close();
        return rows;
    }
}
