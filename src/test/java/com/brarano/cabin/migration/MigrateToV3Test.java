package com.brarano.cabin.migration;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.sync.Member;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MigrateToV3Test {

    private static String one(Uri uri, String column, String where, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, where, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void anOlderCacheIsUpgradedAndFilledFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Member me = Member.signUp("Ann"), other = Member.signUp("Bob");
        String gid = other.groupWith(me);
        other.call("POST", "v2/reminders", "gid", gid, "title", "Buy milk", "assignedTo", me.id);
        me.logIn(app);

        // The cache of an older version: one table of fewer columns, at database version 300.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(CircusContentContract.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, email TEXT)");
        old.execSQL("INSERT INTO users (id, email) VALUES (?, ?)", new Object[] {me.id, me.email});
        old.setVersion(300);
        old.close();

        boolean[] stopped = new boolean[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopped[0] = true;
            }
        }, new IntentFilter("MigrationToMultipleGroupsStopped"));
        assertEquals(me.email, one(CircusContentContract.Users.CONTENT_URI, "email", "id = ?", me.id));
        for (long end = System.currentTimeMillis() + 20000; !stopped[0] && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Member.runStartedServices(app);

        assertEquals("Lees", one(CircusContentContract.Groups.CONTENT_URI, "name", "id = ?", gid));
        assertEquals("Bob", one(CircusContentContract.Users.CONTENT_URI, "nickName", "id = ?", other.id));
        assertEquals(me.id, one(CircusContentContract.Tasks.CONTENT_URI, "assignedTo", "textContent = ?", "Buy milk"));
        assertEquals("TASK_ASSIGNED", one(CircusContentContract.ActivityFeedData.CONTENT_URI, "type", null));
    }
}
