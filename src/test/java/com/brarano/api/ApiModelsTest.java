/*
 * Checks how the models behave when read from server JSON: a location with no update time,
 * reminder visibility and unparseable due dates, a chat written to the content provider and read
 * back, family task metadata written as JSON and read back, and a chat message converted to a
 * server comment. It also checks that password validation reports the first rule broken, and that
 * date parsing gives the fallback or null for input not in the server format. Robolectric supplies
 * the application and its content resolver, and the tests share no state.
 */
package com.brarano.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.brarano.accounts.PasswordHelper;
import com.brarano.accounts.PasswordHelper.PasswordValidationResult;
import com.brarano.api.communication.ServerResponseHelper;
import com.brarano.api.v2.model.CabinChat;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.CabinChatImpl;
import com.brarano.api.v2.model.impl.CabinChatMessageImpl;
import com.brarano.api.v2.model.impl.CabinReminderImpl;
import com.brarano.api.v2.model.impl.CabinUserImpl;
import com.brarano.cabin.models.impl.FamilyTasksMetadata;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.retrofit.ServerComment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the models read from the server's JSON, written as JSON or kept in the local cache,
 * and the password rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiModelsTest {

    @Test
    public void userLocationWithoutUpdateTimeIsIgnored() throws Exception {
        // The location has coordinates but no update time, so no device data is made from it; the
        // list must be empty rather than hold a partial entry.
        CabinUser user = new CabinUserImpl(new JSONObject("{\"_id\":\"u1\",\"location\":{\"lat\":52.5,\"lon\":13.4}}"));

        assertTrue(user.getAllDeviceData().isEmpty());
    }

    @Test
    public void aReminderIsVisibleOnlyWhenFlaggedUnexpiredAndAnUnparseableDateIsNone() throws Exception {
        // Visibility needs isExpired to be present and false; r2 has no such flag, so it is hidden
        // even though nothing marks it expired.
        assertTrue(new CabinReminderImpl(new JSONObject("{\"_id\":\"r1\",\"isExpired\":false}")).isVisible());
        CabinReminder unflagged = new CabinReminderImpl(new JSONObject("{\"_id\":\"r2\",\"dueDate\":\"tomorrow\"}"));
        assertFalse(unflagged.isVisible());
        // A due date that does not parse gives 0 rather than an exception.
        assertEquals(0, unflagged.getDueDate());
    }

    @Test
    public void aStoredChatKeepsItsText() throws Exception {
        CabinChat chat = new CabinChatImpl(new JSONObject("{\"_id\":\"c1\",\"gid\":\"g1\",\"title\":\"Hello\"}"));
        // The JSON title becomes the chat text; writing and reading back through the chats table
        // checks that getContentValues and the cursor constructor agree on where it is kept.
        RuntimeEnvironment.getApplication().getContentResolver().insert(CircusContentContract.Chats.CONTENT_URI, chat.getContentValues());

        // The row is matched by c1, the value given as _id in the JSON.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(CircusContentContract.Chats.CONTENT_URI, null, "id = ?", new String[]{"c1"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Hello", new CabinChatImpl(row).getText());
        }
    }

    @Test
    public void familyTasksKeepTheirPeriodInJson() {
        FamilyTasksMetadata tasks = new FamilyTasksMetadata();
        tasks.setStartTime(1400000000000L);
        tasks.setLength(86400000L);
        // Reading the written JSON back must give the same period: a start of 1400000000000 ms and
        // a length of 86400000 ms, which is one day.
        FamilyTasksMetadata read = new FamilyTasksMetadata(tasks.asJson().toString());
        assertEquals(1400000000000L, read.getStartTime());
        assertEquals(86400000L, read.getLength());
    }

    @Test
    public void aMessageConvertedForTheServerGivesItsRow() throws Exception {
        ServerComment comment = ServerComment.from(new CabinChatMessageImpl("g1", "c1", new JSONObject("{\"_id\":\"m1\",\"title\":\"Hi\"}")));

        // The chat id comes from the constructor argument, not from the JSON, and must end up in
        // the chatId column.
        assertEquals("c1", comment.getContentValues().getAsString("chatId"));
    }

    @Test
    public void passwordRulesApplyInOrder() {
        // The rules are checked in a fixed order, so an input gets only the first rule it breaks:
        // abc also lacks a digit but fails on length, and letters-only and digits-only inputs of
        // eight characters fail on the missing kind.
        assertEquals(PasswordValidationResult.Invalid_Empty, PasswordHelper.validatePassword(""));
        assertEquals(PasswordValidationResult.Invalid_InsufficientLength, PasswordHelper.validatePassword("abc"));
        assertEquals(PasswordValidationResult.Invalid_NoNumber, PasswordHelper.validatePassword("abcdefgh"));
        assertEquals(PasswordValidationResult.Invalid_NoAlphabet, PasswordHelper.validatePassword("12345678"));
        assertEquals(PasswordValidationResult.Valid, PasswordHelper.validatePassword("abcd1234"));
    }

    @Test
    public void serverDatesNeedTheServerFormat() {
        // A date-only string is not in the server format, so the default -1 comes back; null gets
        // the default too instead of throwing.
        assertEquals(-1, ServerResponseHelper.parseTimestampFromServerDateString("2014-05-02", -1));
        assertEquals(-1, ServerResponseHelper.parseTimestampFromServerDateString(null, -1));
        // The local-time-zone variant reports a failed parse with null instead of a default.
        assertNull(ServerResponseHelper.parseServerDateToLocalTimeZone("not a date"));
    }
}
