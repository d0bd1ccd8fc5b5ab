/*
 * Lists a group's chats through a CursorLoader on the chats content URI, filtered by group id and
 * sorted by updatedAt descending. Each load result goes to ChatListAdapter and is also scanned
 * once to count unread chats. The group id and current user id must be set in onActivityCreated
 * before the loader starts, because the query and the unread test both use them. Tapping a row
 * opens ChatActivity with the chat's ids and the same title text the row shows.
 */
package com.brarano.cabin.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.api.v2.model.CabinUser;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinListFragment;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.utils.CursorUtils;

import java.util.List;

/**
 * The Chat tab: the group's chats from the local cache (filled by the chat synchronizers), most
 * recently active first, each with its participants and last message. Chats with a message from
 * someone else that the user has not opened since are shown in bold, and their count goes to the
 * parent fragment when it is a {@link ChatStatusListener}.
 */
public class ChatListFragment extends CabinListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ChatListFragment.class.getSimpleName();

    /**
     * Loader id. It only needs to be unique within this fragment's LoaderManager.
     */
    protected static final int LOADER_CHATS = 0;

    protected String mGroupId;
    protected String mCurrentUserId;
    protected ChatListAdapter mAdapter;

    /**
     * Callback for a parent fragment. It gets the unread count after every load, which is 0 when
     * no chat is unread or the cursor is null.
     */
    public interface ChatStatusListener {
        public void onChatReadStatusChanged(int unreadMessageCount);
    }

    public static ChatListFragment newInstance(String groupId) {
        ChatListFragment fragment = new ChatListFragment();
        GroupsHelper.setArgument(fragment, groupId);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mGroupId = GroupsHelper.getGroupIdFrom(this);
        mCurrentUserId = CurrentUserHelper.getCurrentUserId(getActivity());
        setEmptyText(getString(R.string.chat_list_empty));
        // The adapter must exist before initLoader, since onLoadFinished swaps every result into
        // mAdapter.
        mAdapter = new ChatListAdapter(getActivity());
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_CHATS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), CircusContentContract.Chats.CONTENT_URI, null,
                "groupId = ?", new String[]{mGroupId}, "updatedAt DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor returns the old cursor without closing it, so the loader stays the owner that
        // closes its cursors.
        mAdapter.swapCursor(data);
        int unread = 0;
        // Moving through the cursor here changes its position. This does not affect the adapter,
        // because CursorAdapter moves to each row itself before binding it.
        if (data != null && data.moveToFirst()) {
            do {
                if (isUnread(data)) {
                    unread++;
                }
            } while (data.moveToNext());
        }
        if (getParentFragment() instanceof ChatStatusListener) {
            ((ChatStatusListener) getParentFragment()).onChatReadStatusChanged(unread);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to close.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_GROUP_ID, mGroupId);
        intent.putExtra(ChatActivity.EXTRA_CARD_ID, CursorUtils.safeGetString(cursor, "id"));
        // id is the row's _id column, which CursorAdapter requires and reports through getItemId.
        // The server-side chat id comes from the id column instead.
        intent.putExtra(ChatActivity.EXTRA_CARD_DB_ID, id);
        intent.putExtra(ChatActivity.EXTRA_RECIPIENTS_TEXT, getTitle(getActivity(), cursor));
        intent.putExtra(ChatActivity.EXTRA_TRANSITION_SOURCE, ChatActivity.TransitionSource.ChatList.toString());
        startActivity(intent);
        AnalyticsHelper.sendEvent(mAnalyticsTracker, "chat_list", "button_pressed", "open_chat", null);
    }

    /**
     * The last message is someone else's and came after the user last opened the chat.
     */
    protected boolean isUnread(Cursor chat) {
        String lastUpdatedBy = CursorUtils.safeGetString(chat, "LastUpdatedBy");
        // For example, LastUpdatedBy u2, current user u1, updatedAt 1000 and viewedDate 900 give
        // unread. A missing viewedDate reads as 0, so any update counts. An empty LastUpdatedBy or
        // the user's own message is never unread.
        return !TextUtils.isEmpty(lastUpdatedBy) && !lastUpdatedBy.equals(mCurrentUserId)
                && CursorUtils.safeGetLong(chat, "updatedAt", 0) > CursorUtils.safeGetLong(chat, "viewedDate", 0);
    }

    /**
     * "Everyone" for the group chat, else the other participants' names.
     */
    protected String getTitle(Context context, Cursor chat) {
        // parseRecipients gets the current user id, so the list can be empty, which is the group
        // chat case. Html.fromHtml turns the marked-up string into plain text.
        List<CabinUser> recipients = ChatModelUtils.parseRecipients(context, mCurrentUserId,
                CursorUtils.safeGetString(chat, "Recipients"));
        return recipients.isEmpty() ? Html.fromHtml(context.getString(R.string.chat_everyone)).toString()
                : ChatDisplayUtils.getStringForRecipients(context, recipients);
    }

    protected class ChatListAdapter extends CursorAdapter {

        public ChatListAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            title.setText(getTitle(context, cursor));
            // The typeface is set in both cases because list rows are reused, and a bold row would
            // otherwise stay bold.
            title.setTypeface(null, isUnread(cursor) ? Typeface.BOLD : Typeface.NORMAL);
            ((TextView) view.findViewById(android.R.id.text2)).setText(CursorUtils.safeGetString(cursor, "text"));
        }
    }
}
