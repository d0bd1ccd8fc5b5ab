package com.brarano.cabin.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.brarano.cabin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The reminder jobs, run from the app's screens and services against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersJobsTest {
    private Application mContext;
    private RemindersFixture mFix;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mFix = new RemindersFixture(mContext);
    }

    /** The last intent the app sent to PostTaskService. */
    private Intent nextService() {
        Intent intent = RemindersFixture.lastStarted(mContext, PostTaskService.class);
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void createAReminderForTwoMembers() {
        CreateTaskActivity activity = Robolectric.buildActivity(CreateTaskActivity.class,
                new Intent(mContext, CreateTaskActivity.class).putExtra("ExtraGroupId", mFix.groupId)).setup().get();
        ListView members = (ListView) activity.findViewById(R.id.family_members);
        RemindersFixture.waitFor(() -> members.getCount() == 3);
        assertEquals(1 + 2, members.getCount());
        members.performItemClick(null, 1, 0);
        members.performItemClick(null, 2, 0);
        activity.findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();

        ((EditText) activity.findViewById(R.id.taskDescription)).setText("Buy milk");
        activity.findViewById(R.id.positive_button).performClick();
        mFix.post(nextService());

        List<String[]> rows = mFix.rows("textContent = ?", "Buy milk");
        assertEquals(2, rows.size());
        assertFalse(rows.get(0)[0].startsWith("tempTask"));
    }

    private <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(mContext, cls)).setup().get();
    }

    @Test
    public void editAReminderFromItsScreen() {
        String id = mFix.remind("Buy milk", 0, mFix.ann);
        CreateTaskActivity activity = open(CreateTaskActivity.class, new Intent().putExtra("ExtraTaskId", id));
        EditText text = (EditText) activity.findViewById(R.id.taskDescription);
        RemindersFixture.waitFor(() -> "Buy milk".equals(text.getText().toString()));
        text.setText("Buy oat milk");
        activity.findViewById(R.id.positive_button).performClick();
        mFix.post(nextService());

        assertEquals("Buy oat milk", mFix.onServer().get(0).getText());
        assertEquals(1, mFix.rows("id = ? AND isDirty = 0", id).size());
    }

    @Test
    public void completeReopenAndDeleteFromAMembersList() {
        String id = mFix.remind("Water plants", 0, mFix.ann);
        ProfileToDoActivity activity = open(ProfileToDoActivity.class, new Intent().putExtra("ExtraProfileId", mFix.ann));
        ListView list = (ListView) activity.findViewById(R.id.task_list);
        RemindersFixture.waitFor(() -> list.getChildCount() > 0);

        clickAction(list, R.id.complete_button);
        mFix.post(nextService());
        assertTrue(mFix.onServer().get(0).getCompletedAt() > 0);

        clickAction(list, R.id.complete_button);
        mFix.post(nextService());
        // The API never sends a 0 completedDate, so the reopening stays on this device.
        assertEquals(1, mFix.rows("id = ? AND completedDate = 0 AND isDirty = 0", id).size());

        clickAction(list, R.id.delete_button);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        mFix.post(nextService());
        assertTrue(mFix.onServer().isEmpty());
        assertTrue(mFix.rows("id = ?", id).isEmpty());
    }

    /** Opens the first reminder's panel and clicks one of its actions, letting the animations end. */
    private void clickAction(ListView list, int action) {
        RemindersFixture.settle();
        RemindersFixture.waitFor(() -> firstReminder(list) != null);
        android.view.View item = firstReminder(list);
        item.findViewById(R.id.expandable_toggle_button).performClick();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        item.findViewById(action).performClick();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static android.view.View firstReminder(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.expandable_toggle_button) != null) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aDueReminderRingsAndSnoozes() {
        long due = System.currentTimeMillis() + 3600_000L;
        String id = mFix.remind("Call Ben", due, mFix.ann);
        android.app.AlarmManager am = (android.app.AlarmManager) mContext.getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(am).getNextScheduledAlarm();
        assertEquals(due, alarm.getTriggerAtMs());

        new TaskDueDateReceiver().onReceive(mContext, Shadows.shadowOf(alarm.operation).getSavedIntent());
        RemindersFixture.run(ShowAlertService.class, RemindersFixture.lastStarted(mContext, ShowAlertService.class));
        Intent alert = Shadows.shadowOf(mContext).getNextStartedActivity();
        AlertActivity activity = open(AlertActivity.class, alert);
        assertEquals("Call Ben", ((android.widget.TextView) activity.findViewById(R.id.alert_text)).getText().toString());

        long before = System.currentTimeMillis();
        activity.onStartSnoozeButtonClick(null);
        activity.findViewById(R.id.one_hour_button).performClick();
        assertTrue(Shadows.shadowOf(am).getNextScheduledAlarm().getTriggerAtMs() >= before + 3600_000L);
    }

    @Test
    public void completeFromTheAlertAndTheFifthCompletionShowsTheAward() {
        for (int i = 1; i <= 5; i++) {
            String id = mFix.remind("Chore " + i, 0, mFix.ann);
            AlertActivity activity = open(AlertActivity.class, new Intent().putExtra("ExtraTaskId", id)
                    .putExtra("ExtraAlertText", "Chore " + i).putExtra("ExtraAlertType", AlertActivity.AlertType.TimeAlert));
            activity.onCompleteButtonClick(null);
            mFix.post(nextService());
        }
        assertEquals(5, mFix.rows("completedDate > 0 AND isDirty = 0").size());
        assertEquals(Show5CompletedRemindersActivity.class.getName(),
                Shadows.shadowOf(mContext).getNextStartedActivity().getComponent().getClassName());
        Show5CompletedRemindersActivity award = open(Show5CompletedRemindersActivity.class, new Intent());
        assertTrue(award.getSupportFragmentManager().getFragments().get(0) instanceof Complete5RemindersFragment);
    }

    @Test
    public void createAWeeklyReminderAtAPlace() {
        CreateTaskActivity activity = open(CreateTaskActivity.class, new Intent().putExtra("ExtraGroupId", mFix.groupId)
                .putStringArrayListExtra("PreselectedAssignees", new java.util.ArrayList<>(java.util.List.of(mFix.ann))));
        ((EditText) activity.findViewById(R.id.taskDescription)).setText("Yoga");

        // Due tomorrow at 9:30.
        activity.findViewById(R.id.date).performClick();
        android.app.AlertDialog picker = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        java.util.Calendar due = java.util.Calendar.getInstance();
        due.add(java.util.Calendar.DAY_OF_YEAR, 1);
        ((android.widget.DatePicker) picker.findViewById(R.id.datePicker)).updateDate(
                due.get(java.util.Calendar.YEAR), due.get(java.util.Calendar.MONTH), due.get(java.util.Calendar.DAY_OF_MONTH));
        ((android.widget.TimePicker) picker.findViewById(R.id.timePicker)).setCurrentHour(9);
        ((android.widget.TimePicker) picker.findViewById(R.id.timePicker)).setCurrentMinute(30);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // Weekly, three times.
        activity.findViewById(R.id.reminder_recurring).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.recur_weekly).performClick();
        activity.findViewById(R.id.recurring_times).performClick();
        ShadowLooper.idleMainLooper();
        NumberOfRepeatsDialogFragment repeats = (NumberOfRepeatsDialogFragment) activity.getSpecifyRecurrenceScheduleFragment()
                .getChildFragmentManager().findFragmentByTag("dialog");
        ((android.widget.NumberPicker) repeats.getView().findViewById(R.id.number_repeats_picker)).setValue(3);
        repeats.getView().findViewById(R.id.save_button).performClick();
        ShadowLooper.idleMainLooper();
        activity.getSpecifyRecurrenceScheduleFragment().getView().findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();

        // A place picked on the map.
        activity.findViewById(R.id.reminder_location).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        ChooseLocationActivity chooser = Robolectric.buildActivity(ChooseLocationActivity.class, pick.intent).setup().visible().get();
        // Without filtering: the host's Filter hands the Editable itself to performFiltering, where
        // Android hands a String copy.
        ((android.widget.AutoCompleteTextView) chooser.findViewById(R.id.location_search_text_view)).setText("Gym", false);
        chooser.onDoneClick(chooser.findViewById(R.id.positive_button));
        Shadows.shadowOf(activity).receiveResult(pick.intent, Shadows.shadowOf(chooser).getResultCode(), Shadows.shadowOf(chooser).getResultIntent());

        activity.findViewById(R.id.positive_button).performClick();
        mFix.post(nextService());

        List<String[]> rows = mFix.rows("textContent = ? AND isDirty = 0 AND locationInfo LIKE '%Gym%'", "Yoga");
        assertEquals(3, rows.size());
        assertEquals(7 * 24 * 3600_000L, Long.parseLong(rows.get(1)[3]) - Long.parseLong(rows.get(0)[3]), 3600_000L);
        assertEquals(3, mFix.onServer().size());
    }

    @Test
    public void labelAPlaceLeftWithoutAName() {
        ChooseLocationActivity chooser = Robolectric.buildActivity(ChooseLocationActivity.class,
                new Intent(mContext, ChooseLocationActivity.class)).setup().visible().get();
        chooser.onDoneClick(chooser.findViewById(R.id.positive_button));
        chooser.getSupportFragmentManager().executePendingTransactions();
        LabelLocationDialogFragment label = (LabelLocationDialogFragment) chooser.getSupportFragmentManager()
                .findFragmentByTag("fragment_label_location_dialog");
        ((EditText) label.getView().findViewById(R.id.location_name)).setText(" Home ");
        label.getView().findViewById(R.id.save_location_label).performClick();

        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultCode());
        assertEquals("Home", Shadows.shadowOf(chooser).getResultIntent().getCharSequenceExtra("ExtraLocationName").toString());
    }
}
