/*
 * Drives the reminder jobs end to end under Robolectric: each test opens a screen or service with
 * an intent, acts on its views, then hands the intent PostTaskService received to the fixture's
 * post and checks the local rows and what the server holds. A fresh RemindersFixture is built
 * before each test, and tearDown waits on HomeFixture.awaitBackgroundWork so background work
 * started by one test ends before the next begins. Rows come back from mFix.rows as string arrays:
 * index 0 is the reminder id and index 2 a due time in milliseconds. The helpers open, click,
 * clickAction and firstReminder hold the view steps the tests share.
 */
package com.brarano.cabin.tasks;

import static org.robolectric.Shadows.shadowOf;
import static com.brarano.cabin.tasks.RemindersFixture.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import com.brarano.api.BaseRoutes;
import com.brarano.api.v1.CircusRoutes;
import com.brarano.api.v1.communication.CircusRequestFacade;
import com.brarano.cabin.HomeFixture;
import com.brarano.cabin.R;
import com.brarano.cabin.location.UpdateLocationService;
import com.brarano.cabin.sync.AutoSyncReplacementService;
import com.brarano.cabin.sync.ContentSyncRun;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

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

    @After
    public void tearDown() throws Exception {
        // Waits here so work a test left running in the background does not act on the next test's
        // fixture.
        HomeFixture.awaitBackgroundWork();
    }

    /** The last intent the app sent to PostTaskService. */
    private Intent nextService() {
        // Fails the test at this point, not later with a null, when the screen sent nothing to
        // PostTaskService.
        Intent intent = lastStarted(mContext, PostTaskService.class);
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void createAReminderForTwoMembers() {
        // Opened with only a group id, so members must be chosen; the wait for three entries is
        // needed because the list fills after the screen opens.
        CreateTaskActivity activity = open(CreateTaskActivity.class, new Intent().putExtra("ExtraGroupId", mFix.groupId));
        ListView members = (ListView) activity.findViewById(R.id.family_members);
        waitFor(() -> members.getCount() == 3);
        // Entries 1 and 2 are chosen, which is why two rows with the text are expected at the end.
        members.performItemClick(null, 1, 0);
        members.performItemClick(null, 2, 0);
        // The first positive click confirms the members; idling the looper lets that step finish
        // before the description is filled in.
        click(activity, R.id.positive_button);
        idleMainLooper();

        ((EditText) activity.findViewById(R.id.taskDescription)).setText("Buy milk");
        click(activity, R.id.positive_button);
        // The reminder reaches the server only when the fixture posts the intent that the save
        // sent to PostTaskService.
        mFix.post(nextService());

        List<String[]> rows = mFix.rows("textContent = ?", "Buy milk");
        // One row per chosen member, and once posted the first row's id must not begin with
        // tempTask.
        assertEquals(2, rows.size());
        assertFalse(rows.get(0)[0].startsWith("tempTask"));
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through its start-up calls to resumed, so its views can be
        // found and clicked at once.
        return Robolectric.buildActivity(cls, intent.setClass(mContext, cls)).setup().visible().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void editAReminderFromItsScreen() {
        String id = mFix.remind("Buy milk", 0, mFix.ann);
        // Opened with ExtraTaskId, the screen loads the stored reminder, so the field is awaited
        // before its text is replaced.
        CreateTaskActivity activity = open(CreateTaskActivity.class, new Intent().putExtra("ExtraTaskId", id));
        EditText text = (EditText) activity.findViewById(R.id.taskDescription);
        waitFor(() -> "Buy milk".equals(text.getText().toString()));
        text.setText("Buy oat milk");
        click(activity, R.id.positive_button);
        mFix.post(nextService());

        // The server holds the new text and the local row is no longer dirty, so the edit went
        // through the post.
        assertEquals("Buy oat milk", mFix.onServer().get(0).getText());
        assertEquals(1, mFix.rows("id = ? AND isDirty = 0", id).size());
    }

    @Test
    public void completeReopenAndDeleteFromAMembersList() {
        String id = mFix.remind("Water plants", 0, mFix.ann);
        // The list shows the reminders of the member given as ExtraProfileId; it fills after
        // opening, hence the wait for a child.
        ProfileToDoActivity activity = open(ProfileToDoActivity.class, new Intent().putExtra("ExtraProfileId", mFix.ann));
        ListView list = (ListView) activity.findViewById(R.id.task_list);
        waitFor(() -> list.getChildCount() > 0);

        // The first click on the complete action marks the reminder done; after the post the
        // server's copy has a completion time above 0.
        clickAction(list, R.id.complete_button);
        mFix.post(nextService());
        assertTrue(mFix.onServer().get(0).getCompletedAt() > 0);

        // The same action clicked a second time reopens the reminder.
        clickAction(list, R.id.complete_button);
        mFix.post(nextService());
        // The API never sends a 0 completedDate, so the reopening stays on this device.
        assertEquals(1, mFix.rows("id = ? AND completedDate = 0 AND isDirty = 0", id).size());

        clickAction(list, R.id.delete_button);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        // The delete is confirmed in the dialog, and two seconds of looper time let the dialog and
        // list changes end before the network is cut.
        idleMainLooper(2, SECONDS);
        // Deleted with no network: the sync keeps it pending, and the next sync sends it.
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the offline post.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mFix.post(nextService());
        // Locally the reminder is flagged deleted but still dirty, as the post could not reach the
        // server.
        assertEquals(1, mFix.rows("id = ? AND isDeleted = 1 AND isDirty = 1", id).size());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network back, this call for the member's email is expected to carry the pending
        // delete: the server ends empty and the local row is gone.
        ContentSyncRun.lastRequested(mContext, mFix.annEmail);
        assertTrue(mFix.onServer().isEmpty());
        assertTrue(mFix.rows("id = ?", id).isEmpty());
    }

    /** Opens the first reminder's panel and clicks one of its actions, letting the animations end. */
    private void clickAction(ListView list, int action) {
        // settle() comes first so earlier work on the list has ended before a row is sought.
        settle();
        waitFor(() -> firstReminder(list) != null);
        // Looked up again, since the view found inside the waitFor condition is not kept.
        View item = firstReminder(list);
        // The actions sit in an expandable panel; two seconds of looper time let it open before
        // the action is clicked, and two more let the action's effect play out.
        item.findViewById(R.id.expandable_toggle_button).performClick();
        idleMainLooper(2, SECONDS);
        item.findViewById(action).performClick();
        idleMainLooper(2, SECONDS);
    }

    private static View firstReminder(ListView list) {
        // Only the children laid out now are searched; rows without the expand toggle are skipped,
        // and a null result lets waitFor keep polling.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.expandable_toggle_button) != null) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aDueReminderRingsAndSnoozes() {
        // 3,600,000 ms is one hour ahead, still in the future, so an alarm must be scheduled for
        // exactly that time.
        long due = System.currentTimeMillis() + 3600_000L;
        String id = mFix.remind("Call Ben", due, mFix.ann);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(due, alarm.getTriggerAtMs());

        // The alarm manager sends the alarm's PendingIntent; a cancelled one delivers nothing.
        shadowOf(am).fireAlarm(alarm);
        idleMainLooper();
        // The fired alarm starts ShowAlertService; it is run here by hand, and the activity it
        // starts is opened with that intent.
        Intent ring = lastStarted(mContext, ShowAlertService.class);
        assertNotNull(ring);
        run(ShowAlertService.class, ring);
        Intent alert = shadowOf(mContext).getNextStartedActivity();
        AlertActivity activity = open(AlertActivity.class, alert);
        assertEquals("Call Ben", ((TextView) activity.findViewById(R.id.alert_text)).getText().toString());

        // Taken before snoozing, so a one-hour snooze must trigger at or after before plus
        // 3,600,000 ms however long the clicks take.
        long before = System.currentTimeMillis();
        // The snooze handler is called directly with null for the view, then the one-hour choice
        // is clicked.
        activity.onStartSnoozeButtonClick(null);
        click(activity, R.id.one_hour_button);
        assertTrue(shadowOf(am).getNextScheduledAlarm().getTriggerAtMs() >= before + 3600_000L);
    }

    @Test
    public void completeFromTheAlertAndTheFifthCompletionShowsTheAward() {
        // Five reminders, each opened in AlertActivity as a time alert and completed there; each
        // completion is posted before the next reminder is made.
        for (int i = 1; i <= 5; i++) {
            String id = mFix.remind("Chore " + i, 0, mFix.ann);
            AlertActivity activity = open(AlertActivity.class, new Intent().putExtra("ExtraTaskId", id)
                    .putExtra("ExtraAlertText", "Chore " + i).putExtra("ExtraAlertType", AlertActivity.AlertType.TimeAlert));
            activity.onCompleteButtonClick(null);
            mFix.post(nextService());
        }
        // All five are completed and no longer dirty locally.
        assertEquals(5, mFix.rows("completedDate > 0 AND isDirty = 0").size());
        // The fifth completion starts the award screen, seen as the next activity the app started.
        assertEquals(Show5CompletedRemindersActivity.class.getName(),
                shadowOf(mContext).getNextStartedActivity().getComponent().getClassName());
        Show5CompletedRemindersActivity award = open(Show5CompletedRemindersActivity.class, new Intent());
        assertTrue(award.getSupportFragmentManager().getFragments().get(0) instanceof Complete5RemindersFragment);
    }

    @Test
    public void createAWeeklyReminderAtAPlace() {
        // Kept as a controller so the screen can be paused and resumed around the place chooser;
        // PreselectedAssignees names mFix.ann, so no member list is gone through.
        ActivityController<CreateTaskActivity> screen = Robolectric.buildActivity(CreateTaskActivity.class, new Intent(mContext,
                CreateTaskActivity.class).putExtra("ExtraGroupId", mFix.groupId)
                .putStringArrayListExtra("PreselectedAssignees", new ArrayList<>(List.of(mFix.ann)))).setup().visible();
        CreateTaskActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.taskDescription)).setText("Yoga");

        // Due tomorrow at 9:30.
        click(activity, R.id.date);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Today plus one day by the device clock; the picker then sets the time to 9:30.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, 1);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(
                due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker);
        time.setCurrentHour(9);
        time.setCurrentMinute(30);
        picker.getButton(BUTTON_POSITIVE).performClick();

        // Weekly, three times.
        click(activity, R.id.reminder_recurring);
        idleMainLooper();
        click(activity, R.id.recur_weekly);
        click(activity, R.id.recurring_times);
        idleMainLooper();
        // The count dialog is found in the recurrence fragment's child fragment manager under the
        // tag dialog.
        NumberOfRepeatsDialogFragment repeats = (NumberOfRepeatsDialogFragment) activity.getSpecifyRecurrenceScheduleFragment()
                .getChildFragmentManager().findFragmentByTag("dialog");
        ((NumberPicker) repeats.getView().findViewById(R.id.number_repeats_picker)).setValue(3);
        repeats.getView().findViewById(R.id.save_button).performClick();
        idleMainLooper();
        // Saving the count and then pressing the panel's positive button applies a weekly repeat,
        // three times, to the reminder.
        activity.getSpecifyRecurrenceScheduleFragment().getView().findViewById(R.id.positive_button).performClick();
        idleMainLooper();

        // The place where you are, picked on the map while this screen is paused.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // A GPS location at 40.1, -74.9, stamped with the current time, is set as the last known
        // one before the chooser opens.
        here.setLatitude(40.1);
        here.setLongitude(-74.9);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        click(activity, R.id.reminder_location);
        // The screen is paused, as Android does while another activity is on top of it for a
        // result.
        screen.pause();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is opened with the very intent the screen started for a result.
        ChooseLocationActivity chooser = open(ChooseLocationActivity.class, pick.intent);
        // Without filtering: the host's Filter hands the Editable itself to performFiltering, where
        // Android hands a String copy.
        ((AutoCompleteTextView) chooser.findViewById(R.id.location_search_text_view)).setText("Gym", false);
        chooser.onDoneClick(chooser.findViewById(R.id.positive_button));
        // The chooser's result code and intent are handed back to the screen as its activity
        // result before it resumes.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        screen.resume();

        click(activity, R.id.positive_button);
        Intent posted = nextService();
        // The save asks PostTaskService to reset the reminder's place.
        assertTrue(posted.getBooleanExtra("ExtraResetLocation", false));
        mFix.post(posted);

        List<String[]> rows = mFix.rows("textContent = ? AND isDirty = 0 AND locationInfo LIKE '%Gym%'", "Yoga");
        // Three weekly instances, all clean and placed at Gym.
        assertEquals(3, rows.size());
        // Index 2 is the due time: the first two instances are 604,800,000 ms (seven days) apart,
        // within one hour either way, as a clock change such as daylight saving can fall inside
        // the week.
        assertEquals(7 * 24 * 3600_000L, Long.parseLong(rows.get(1)[2]) - Long.parseLong(rows.get(0)[2]), 3600_000L);
        assertEquals(3, mFix.onServer().size());
    }

    @Test
    public void labelAPlaceLeftWithoutAName() {
        // Opened with no extras, so the chosen place has no name yet.
        ChooseLocationActivity chooser = open(ChooseLocationActivity.class, new Intent());
        chooser.onDoneClick(chooser.findViewById(R.id.positive_button));
        // Runs the pending fragment commit so the label dialog can be found by its tag.
        chooser.getSupportFragmentManager().executePendingTransactions();
        LabelLocationDialogFragment label = (LabelLocationDialogFragment) chooser.getSupportFragmentManager()
                .findFragmentByTag("fragment_label_location_dialog");
        ((EditText) label.getView().findViewById(R.id.location_name)).setText(" Home ");
        // " Home " is saved, and the result carries it trimmed to "Home".
        label.getView().findViewById(R.id.save_location_label).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("Home", shadowOf(chooser).getResultIntent().getCharSequenceExtra("ExtraLocationName").toString());
    }

    /** The place saved from a location question is pushed, then synced again: the server holds it once. */
    @Test
    public void aPlaceSavedFromAnAlertReachesTheServerOnce() {
        // The latitude and longitude travel as strings in the extras.
        AlertActivity activity = open(AlertActivity.class, new Intent().putExtra("ExtraAlertType", AlertActivity.AlertType.LocationQuery)
                .putExtra("ExtraAlertLatitude", "40.1").putExtra("ExtraAlertLongitude", "-74.9"));
        click(activity, R.id.home_button);
        // Choosing home is expected to start UpdateLocationService, which is then run by hand
        // along with the full sync.
        run(UpdateLocationService.class, lastStarted(mContext, UpdateLocationService.class)); // stores and pushes the place
        run(AutoSyncReplacementService.class, lastStarted(mContext, AutoSyncReplacementService.class)); // the full places sync
        // The server is asked for its places directly: the push and the full sync together must
        // leave exactly one.
        assertEquals(1, CircusRequestFacade.getInstance().executeSync(mContext, CircusRoutes.Urls.GET_PLACES, null,
                BaseRoutes.Action.GET).getResponseArray().size());
    }
}
