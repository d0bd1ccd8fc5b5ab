package com.brarano.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarano.accounts.PasswordHelper;
import com.brarano.accounts.PasswordHelper.PasswordValidationResult;
import com.brarano.api.communication.ServerResponseHelper;
import com.brarano.api.model.GroupType;
import com.brarano.api.model.MediaType;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.UserDeviceData;
import com.brarano.api.v2.model.impl.CabinChatMessageImpl;
import com.brarano.api.v2.model.impl.CabinGroupImpl;
import com.brarano.api.v2.model.impl.CabinReminderImpl;
import com.brarano.api.v2.model.impl.CabinUserImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's models built from the server's JSON, and the password rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiModelsTest {

    @Test
    public void userFromServerJsonKeepsNameAndLastLocation() throws Exception {
        CabinUser user = new CabinUserImpl(new JSONObject("{\"_id\":\"u1\",\"firstName\":\"Ann\",\"email\":\"ann@example.com\","
                + "\"createdAt\":\"2014-05-01T10:00:00.000Z\",\"updatedAt\":\"2014-05-01T10:00:00.000Z\","
                + "\"location\":{\"lat\":52.5,\"lon\":13.4,\"deviceId\":\"d1\",\"battery\":0.8,\"updatedAt\":\"2014-05-01T10:00:00.000Z\"}}"));

        assertEquals("u1", user.getId());
        assertEquals("Ann", user.getNickname());
        UserDeviceData device = user.getDataFor("d1");
        assertEquals(52.5, device.getLocation().getLatitude(), 0);
        assertEquals(0.8, device.getBatteryLevel(), 0.001);
    }

    @Test
    public void userLocationWithoutUpdateTimeIsIgnored() throws Exception {
        CabinUser user = new CabinUserImpl(new JSONObject("{\"_id\":\"u1\",\"location\":{\"lat\":52.5,\"lon\":13.4}}"));

        assertTrue(user.getAllDeviceData().isEmpty());
    }

    @Test
    public void groupFromServerJsonFlagsItsAdmin() throws Exception {
        CabinGroup group = new CabinGroupImpl(new JSONObject("{\"_id\":\"g1\",\"name\":\"Home\",\"type\":2,\"admin\":\"u1\","
                + "\"users\":[{\"_id\":\"u1\",\"isSharingLocation\":true},{\"_id\":\"u2\"}]}"));

        assertEquals("Home", group.getName());
        assertEquals(GroupType.Work, group.getType());
        assertTrue(group.getUserDataFor("u1").isAdmin());
        assertFalse(group.getUserDataFor("u2").isAdmin());
        assertTrue(group.getUserDataFor("u1").isSharingLocation());
    }

    @Test
    public void reminderFromServerJsonReadsDatesAndVisibility() throws Exception {
        String json = "{\"_id\":\"r1\",\"gid\":\"g1\",\"title\":\"Buy milk\",\"uid\":\"u1\",\"assignedTo\":\"u2\","
                + "\"dueDate\":\"2014-05-02T08:30:00.000Z\",\"isExpired\":false,\"participants\":\"[{\\\"id\\\":\\\"u2\\\"}]\"}";
        CabinReminder reminder = new CabinReminderImpl(new JSONObject(json));

        assertEquals("Buy milk", reminder.getText());
        assertEquals("g1", reminder.getGroupId());
        assertEquals(ServerResponseHelper.parseTimestampFromServerDateString("2014-05-02T08:30:00.000Z", -1), reminder.getDueDate());
        assertTrue(reminder.isVisible());
        assertTrue(reminder.getAssigneeData().getAsJsonString().contains("u2"));
        // Without the flag the reminder counts as expired; an unparseable date means no date.
        CabinReminder unflagged = new CabinReminderImpl(new JSONObject("{\"_id\":\"r2\",\"dueDate\":\"tomorrow\"}"));
        assertFalse(unflagged.isVisible());
        assertEquals(0, unflagged.getDueDate());
    }

    @Test
    public void chatMessageFromServerJsonBelongsToTheGivenChat() throws Exception {
        CabinChatMessageImpl message = new CabinChatMessageImpl("g1", "c1", new JSONObject(
                "{\"_id\":\"m1\",\"gid\":\"other\",\"title\":\"Hi\",\"uid\":\"u1\",\"location\":{\"lat\":1.5,\"lon\":2.5}}"));

        assertEquals("g1", message.getGroupId());
        assertEquals("c1", message.getChatId());
        assertEquals("Hi", message.getText());
        assertEquals(MediaType.TEXT, message.getType());
        assertEquals(2.5, message.getLongitude(), 0);
    }

    @Test
    public void passwordRulesApplyInOrder() {
        assertEquals(PasswordValidationResult.Invalid_Empty, PasswordHelper.validatePassword(""));
        assertEquals(PasswordValidationResult.Invalid_InsufficientLength, PasswordHelper.validatePassword("abc"));
        assertEquals(PasswordValidationResult.Invalid_NoNumber, PasswordHelper.validatePassword("abcdefgh"));
        assertEquals(PasswordValidationResult.Invalid_NoAlphabet, PasswordHelper.validatePassword("12345678"));
        assertEquals(PasswordValidationResult.Valid, PasswordHelper.validatePassword("abcd1234"));
    }

    @Test
    public void serverDatesNeedTheServerFormat() {
        assertEquals(-1, ServerResponseHelper.parseTimestampFromServerDateString("2014-05-02", -1));
        assertEquals(-1, ServerResponseHelper.parseTimestampFromServerDateString(null, -1));
        assertNull(ServerResponseHelper.parseServerDateToLocalTimeZone("not a date"));
    }
}
