package com.brarano.cabin.chat;

import android.database.Cursor;
import com.brarano.cabin.models.provider.CircusContentContract;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugTmpTest {
    @Test
    public void t() throws Exception {
        ChatFixture f = new ChatFixture(RuntimeEnvironment.getApplication());
        f.bo("POST", "v2/chats/" + f.everyoneChatId + "/comments", "uid", f.boId, "gid", f.groupId, "title", "Hi all");
        f.sync();
        Cursor c = f.context.getContentResolver().query(CircusContentContract.Messages.CONTENT_URI, null, "chatId == $s", new String[]{f.everyoneChatId}, "updatedAt ASC");
        System.out.println("ROWS " + c.getCount());
        c = f.context.getContentResolver().query(CircusContentContract.Messages.CONTENT_URI, null, null, null, null);
        System.out.println("ALLROWS " + c.getCount() + " " + java.util.Arrays.toString(c.getColumnNames()));
        c.moveToFirst(); System.out.println("CHATID " + c.getString(c.getColumnIndex("chatId")) + " vs " + f.everyoneChatId);
        c = f.context.getContentResolver().query(CircusContentContract.Groups.CONTENT_URI, null, null, null, null);
        System.out.println("GROUPS " + c.getCount());
        c = f.context.getContentResolver().query(CircusContentContract.UserGroupData.CONTENT_URI, null, null, null, null);
        System.out.println("UGD " + c.getCount());
    }
}
