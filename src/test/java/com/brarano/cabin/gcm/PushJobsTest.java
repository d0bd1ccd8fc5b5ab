package com.brarano.cabin.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.brarano.cabin.sync.Member;
import com.brarano.cabin.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private Application mApp;
    private Member mMe, mOther;
    private String mGid;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mMe = Member.signUp("Ann");
        mOther = Member.signUp("Bob");
        mGid = mMe.groupWith(mOther);
        mMe.logInOnTheApp(mApp);
        TestBackend.get().takePushes(mMe.id);
    }

    private List<Notification> deliver(Map<String, String> push) throws Exception {
        mApp.sendOrderedBroadcast(Member.gcmIntent(push), null);
        Member.runStartedServices(mApp);
        return Shadows.shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aChatMessageOfAnotherMemberIsShownAsANotification() throws Exception {
        mOther.call("POST", "v2/chats/" + mOther.everyoneChat(mGid) + "/comments", "title", "Milk?", "uid", mOther.id);
        List<Map<String, String>> pushes = TestBackend.get().takePushes(mMe.id);
        assertEquals("NEW_CHAT_MESSAGE", pushes.get(0).get("type"));

        List<Notification> shown = deliver(pushes.get(0));
        assertEquals(1, shown.size());
        assertTrue(Shadows.shadowOf(shown.get(0)).getContentText().toString().contains("Milk?"));
    }
}
