package com.brarano.cabin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.cabin.CabinActivity;
import com.brarano.cabin.NavigationFragment;
import com.brarano.cabin.R;
import com.brarano.cabin.comments.PostCommentService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat jobs, run from the group's home against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private ChatFixture mF;

    @Before
    public void setUp() throws Exception {
        mF = new ChatFixture(RuntimeEnvironment.getApplication());
    }

    /** The group's home on its Chat tab, opened as the group list opens it. */
    private ChatListFragment openChatList() {
        Intent intent = new Intent(mF.context, CabinActivity.class).putExtra("ExtraGroupId", mF.groupId)
                .putExtra("GroupName", "Lees").putExtra("ExtraFocussedSection", NavigationFragment.Item.Chats.toString());
        CabinActivity home = Robolectric.buildActivity(CabinActivity.class, intent).setup().get();
        ChatFixture.settle();
        Fragment homeFragment = home.getSupportFragmentManager().findFragmentById(R.id.cabin_home_container);
        for (Fragment f : homeFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof ChatListFragment) return (ChatListFragment) f;
        }
        throw new AssertionError("no chat list");
    }

    /** The group chat, opened from the chat list. */
    private ChatActivity openChat() {
        ChatListFragment list = openChatList();
        shadowOf(list.getListView()).performItemClick(0);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(list.getActivity()).getNextStartedActivity()).setup().get();
        ChatFixture.settle();
        return chat;
    }

    /** The texts of the conversation's rows, top to bottom. */
    static List<String> shownMessages(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.comment_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.comment_text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void aTextMessageReachesTheOtherMemberAndTheirAnswerComesBack() throws Exception {
        ChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.text_input)).setText("Hello Bo");
        chat.findViewById(R.id.submit_button).performClick();
        ChatFixture.runStarted(PostCommentService.class);

        JSONArray onServer = (JSONArray) mF.bo("GET", "v2/chats/" + mF.everyoneChatId + "/comments");
        assertEquals("Hello Bo", onServer.getJSONObject(onServer.length() - 1).getString("title"));

        mF.bo("POST", "v2/chats/" + mF.everyoneChatId + "/comments", "uid", mF.boId, "gid", mF.groupId, "title", "Hi Ann");
        mF.sync();
        ChatFixture.settle();
        assertEquals(List.of("Hello Bo", "Hi Ann"), shownMessages(chat));
    }

    @Test
    public void theChatListShowsTheGroupChatAndOpensIt() throws Exception {
        mF.bo("POST", "v2/chats/" + mF.everyoneChatId + "/comments", "uid", mF.boId, "gid", mF.groupId, "title", "Hi all");
        mF.sync();
        ChatListFragment list = openChatList();
        ListView view = list.getListView();
        assertEquals(1, view.getAdapter().getCount());
        view.measure(0, 0);
        view.layout(0, 0, 480, 800);
        TextView row = (TextView) view.getChildAt(0).findViewById(android.R.id.text2);
        assertEquals("Hi all", row.getText().toString());

        shadowOf(view).performItemClick(0);
        Intent chat = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(mF.everyoneChatId, chat.getStringExtra(ChatActivity.EXTRA_CARD_ID));
    }
}
