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

    private Intent nextService() {
        return Shadows.shadowOf(mContext).getNextStartedService();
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
}
