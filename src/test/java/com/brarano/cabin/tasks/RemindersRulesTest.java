/*
 * Checks the reminder rules one at a time with direct calls:
 * RemindersHelper.buildRecurringScheduleInstances for repeat dates, PostTaskService and
 * ShowAlertService intents for alarms and alerts, ExpirePastRecurringTasks for expiry, and the
 * fixture's post and onServer for what reaches the server. Repeat dates are turned into "n:M/D"
 * strings by days so a whole schedule fits one assertion. Tests that need the server build their
 * own RemindersFixture from the shared application.
 */
package com.brarano.cabin.tasks;

import static org.robolectric.Shadows.shadowOf;
import static com.brarano.cabin.tasks.RemindersFixture.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import com.brarano.api.v1.model.TaskRecurrenceData.RecurrenceSchedule;
import com.brarano.api.v1.model.impl.TaskRecurrenceDataImpl;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.cabin.tasks.RemindersHelper.RecurrenceInstanceData;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the reminder jobs rest on: repeats, due times and their alarms, expiry, several assignees.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersRulesTest {
    private final Application mContext = RuntimeEnvironment.getApplication();

    /**
     * Months count from 0 in GregorianCalendar, so at(2026, 2, 30) is 30 March 2026 at 9:30 local
     * time.
     */
    private static long at(int year, int month, int day) {
        return new GregorianCalendar(year, month, day, 9, 30).getTimeInMillis();
    }

    /**
     * Writes each instance as number:month/day with the month shifted to 1-based, space separated;
     * trim drops the last space, so three daily instances from 30 March read 1:3/30 2:3/31 3:4/1.
     */
    private static String days(List<RecurrenceInstanceData> instances) {
        StringBuilder b = new StringBuilder();
        for (RecurrenceInstanceData i : instances) {
            b.append(i.instanceNumber).append(':').append(i.startDate.get(Calendar.MONTH) + 1).append('/')
                    .append(i.startDate.get(Calendar.DAY_OF_MONTH)).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void repeatsByCountKeepTheStartAsTheFirstAndTheDayOfTheMonth() {
        // Daily repeats cross a month end, and weekly ones a year end.
        assertEquals("1:3/30 2:3/31 3:4/1", days(RemindersHelper.buildRecurringScheduleInstances(at(2026, 2, 30), RecurrenceSchedule.Daily, 3)));
        assertEquals("1:12/28 2:1/4 3:1/11", days(RemindersHelper.buildRecurringScheduleInstances(at(2026, 11, 28), RecurrenceSchedule.Weekly, 3)));
        // Clamped to short months, back on the 31st where the month has one.
        assertEquals("1:1/31 2:2/28 3:3/31 4:4/30", days(RemindersHelper.buildRecurringScheduleInstances(at(2027, 0, 31), RecurrenceSchedule.Monthly, 4)));
        // A count of 0 still yields the start as the single instance.
        assertEquals("1:5/5", days(RemindersHelper.buildRecurringScheduleInstances(at(2026, 4, 5), RecurrenceSchedule.Daily, 0)));
        // The time of day is kept.
        assertEquals(9, RemindersHelper.buildRecurringScheduleInstances(at(2026, 4, 5), RecurrenceSchedule.Monthly, 2).get(1).startDate.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void repeatsUpToAnEndDateCountItsDayAndNoneEndBeforeTheStart() {
        // Only the end's calendar day counts: midnight of the 19th still takes the 9:30 instance.
        long end = new GregorianCalendar(2026, 4, 19).getTimeInMillis();
        // Weekly from 5 May up to the 19th gives three instances; BiWeekly skips the 12th.
        assertEquals("1:5/5 2:5/12 3:5/19", days(RemindersHelper.buildRecurringScheduleInstances(at(2026, 4, 5), RecurrenceSchedule.Weekly, end)));
        assertEquals("1:5/5 2:5/19", days(RemindersHelper.buildRecurringScheduleInstances(at(2026, 4, 5), RecurrenceSchedule.BiWeekly, end)));
        // An end at 4 May 9:30, a day before the start, yields no instances.
        assertTrue(RemindersHelper.buildRecurringScheduleInstances(at(2026, 4, 5), RecurrenceSchedule.Daily, at(2026, 4, 4)).isEmpty());
    }

    @Test
    public void aDueTimeSetsAnAlarmAheadByThePopupAndPastOrDoneOnesNone() {
        RemindersFixture fix = new RemindersFixture(mContext);
        // Due two hours ahead with a 600,000 ms (ten minute) popup lead, so the alarm is set for
        // due minus 600,000.
        long due = System.currentTimeMillis() + 2 * 3600_000L;
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        fix.post(new Intent(mContext, PostTaskService.class).setAction(PostTaskService.ACTION_ADD_TASK)
                .putExtra("ExtraContent", "Pills").putExtra("ExtraDeadline", due).putExtra("ExtraReminderPopup", 600_000L));
        assertEquals(due - 600_000L, shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());

        String id = fix.rows("textContent = ?", "Pills").get(0)[0];
        // Completing the reminder leaves no alarm scheduled.
        run(PostTaskService.class, new Intent(PostTaskService.ACTION_COMPLETE_TASK).putExtra("ExtraId", id));
        assertNull(shadowOf(am).getNextScheduledAlarm());

        // Due an hour ago, so no alarm is scheduled.
        fix.remind("Overdue", System.currentTimeMillis() - 3600_000L, fix.ann);
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void alarmsAlertOnlyForOpenRemindersOfTheUser() {
        RemindersFixture fix = new RemindersFixture(mContext);
        // One reminder is then completed and the other belongs to fix.ben; neither may start an
        // alert activity.
        String done = fix.remind("Done", 0, fix.ann), bens = fix.remind("Ben's", 0, fix.ben);
        run(PostTaskService.class, new Intent(PostTaskService.ACTION_COMPLETE_TASK).putExtra("ExtraId", done));
        for (String id : new String[]{done, bens}) {
            // ShowAlertService gets each reminder's content URI, built from index 1 of its row.
            run(ShowAlertService.class, new Intent().setData(
                    Uri.parse("content://com.brarano.cabin.content/tasks/" + fix.rows("id = ?", id).get(0)[1])));
            assertNull(shadowOf(mContext).getNextStartedActivity());
        }
    }

    @Test
    public void pastRepeatsExpireAndTheServerHearsOfIt() {
        RemindersFixture fix = new RemindersFixture(mContext);
        TaskRecurrenceDataImpl daily = new TaskRecurrenceDataImpl();
        daily.setSchedule(RecurrenceSchedule.Daily);
        daily.setNumberOfTimes(3);
        // Daily, three times, first due 36 hours ago: instances fall 36 h ago, 12 h ago and 12 h
        // ahead, so two are past.
        fix.post(new Intent(mContext, PostTaskService.class).setAction(PostTaskService.ACTION_ADD_TASK)
                .putExtra("ExtraContent", "Stretch").putExtra("ExtraRecurrenceData", daily.getAsJsonString())
                .putExtra("ExtraRecreateRecurrence", true)
                .putExtra("ExtraDeadline", System.currentTimeMillis() - 36 * 3600_000L));

        ExpirePastRecurringTasks expire = new ExpirePastRecurringTasks(mContext);
        // execute() runs the task off the main thread, so the test waits for FINISHED before
        // reading its count.
        expire.execute();
        waitFor(() -> expire.getStatus() == AsyncTask.Status.FINISHED);

        assertEquals(2, expire.getNumberOfTasksExpired());
        // Only the future instance stays visible locally, and it is clean.
        assertEquals(1, fix.rows("isVisible = 1 AND isDirty = 0").size());
        int expired = 0;
        // Counts the server copies no longer visible; both past instances must have been sent as
        // hidden.
        for (CabinReminder r : fix.onServer()) expired += r.isVisible() ? 0 : 1;
        assertEquals(2, expired);
    }

    @Test
    public void severalAssigneesShareOneCorrelationAndKnowEachOther() {
        RemindersFixture fix = new RemindersFixture(mContext);
        fix.remind("Dishes", 0, fix.ann, fix.ben);
        List<CabinReminder> onServer = fix.onServer();
        assertEquals(2, onServer.size());
        // Both server copies share one correlation id, and the first one's assignee data names
        // fix.ben as well.
        assertEquals(onServer.get(0).getCorrelationId(), onServer.get(1).getCorrelationId());
        assertTrue(onServer.get(0).getAssigneeData().getAsJsonString().contains(fix.ben));
    }

    @Test
    public void anInPlaceTextEditIsTrimmedAndSkipsEmptyOrSameText() {
        RemindersFixture fix = new RemindersFixture(mContext);
        String id = fix.remind("Feed cat", 0, fix.ann);
        // An empty text and one that trims to the current text both leave the single row unchanged
        // and clean.
        for (String text : new String[]{"", "Feed cat "}) {
            run(PostTaskService.class, new Intent(PostTaskService.ACTION_INPLACE_EDIT_TASK_TEXT)
                    .putExtra("ExtraId", id).putExtra("ExtraContent", text));
            assertEquals(1, fix.rows("textContent = 'Feed cat' AND isDirty = 0").size());
        }
        // Leading and trailing spaces are trimmed before the text reaches the server and the local
        // row.
        fix.post(new Intent(PostTaskService.ACTION_INPLACE_EDIT_TASK_TEXT).putExtra("ExtraId", id).putExtra("ExtraContent", " Feed dog "));
        assertEquals("Feed dog", fix.onServer().get(0).getText());
        assertFalse(fix.rows("textContent = 'Feed dog' AND isDirty = 0").isEmpty());
    }
}
