/*
 * Checks that an older local cache is upgraded when the app opens it, then refilled from the
 * server. Two members are signed up and grouped over HTTP, and the second assigns a reminder to
 * the first. The first logs in without touching the cache. The test then plants a database file
 * with one reduced users table at version 300. It reads through the content provider, waits for
 * the migration's stop broadcast and runs the services it started. Finally it checks that the
 * group, user, task and feed rows came back from the server.
 */
package com.brarano.cabin.migration;

import static com.brarano.cabin.sync.Member.one;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.Member;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MigrateToV3Test {

    @Test
    public void anOlderCacheIsUpgradedAndFilledFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each signUp goes over plain HTTP with a session of its own, so nothing reaches the app's
        // cache here.
        Member me = Member.signUp("Ann"), other = Member.signUp("Bob");
        String gid = other.groupWith(me);
        // The reminder is posted from the second member's session and assigned to the first, so
        // the server holds a task and an assignment for the first member before the cache is
        // rebuilt.
        other.call("POST", "v2/reminders", "gid", gid, "title", "Buy milk", "assignedTo", me.id);
        // Only the session and the current user are saved, so the planted file below is the only
        // local data when the app first opens its database.
        me.logIn(app);

        // The cache of an older version: one table of fewer columns, at database version 300.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(CircusContentContract.DATABASE_NAME), null);
        // The table has only id and email, so every other column and table the later asserts read
        // must come from the upgrade and the refill.
        old.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, email TEXT)");
        old.execSQL("INSERT INTO users (id, email) VALUES (?, ?)", new Object[] {me.id, me.email});
        // setVersion writes the file's user_version, the number the upgrade path is expected to
        // compare against.
        old.setVersion(300);
        // The handle is closed so the app opens the file itself on its first query.
        old.close();

        // A one-element array lets the anonymous receiver set a flag the test reads: the array
        // reference stays effectively final while its element changes.
        boolean[] stopped = new boolean[1]; // the migration says when it is done
        // The receiver is registered before the first query so a stop broadcast sent during that
        // query is not missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopped[0] = true;
            }
        }, new IntentFilter("MigrationToMultipleGroupsStopped"));
        // This first read goes through the content provider and must already answer the email kept
        // in the planted row, before the migration has stopped.
        assertEquals(me.email, one(CircusContentContract.Users.CONTENT_URI, "email", "id = ?", me.id));
        // waitFor idles the main looper until the flag is set, giving up after 60 seconds.
        Member.waitFor(() -> stopped[0]);
        // Each service the migration started is run until it stops itself.
        Member.runStartedServices(app);

        // "Lees" is the name groupWith gives every group, so this row can only have come from the
        // server.
        assertEquals("Lees", one(CircusContentContract.Groups.CONTENT_URI, "name", "id = ?", gid));
        assertEquals("Bob", one(CircusContentContract.Users.CONTENT_URI, "nickName", "id = ?", other.id));
        assertEquals(me.id, one(CircusContentContract.Tasks.CONTENT_URI, "assignedTo", "textContent = ?", "Buy milk"));
        // With no selection this reads the first feed row of any kind; it is expected to be the
        // assignment of the reminder.
        assertEquals("TASK_ASSIGNED", one(CircusContentContract.ActivityFeedData.CONTENT_URI, "type", null));
    }
}
