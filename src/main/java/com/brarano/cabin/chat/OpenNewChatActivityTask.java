/*
 * Decides off the main thread whether starting a new chat in a group needs a recipient picker. It
 * counts group members who are not merely invited, then on the main thread either hands off to
 * OpenOrCreateChatTask for a chat with everyone or starts CreateChatActivity with the group id and
 * the default-assignee flag. The context is held weakly, so both steps log and do nothing once it
 * has been collected.
 */
package com.brarano.cabin.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.UserGroupDataImpl;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.utils.CursorUtils;

import java.lang.ref.WeakReference;

public class OpenNewChatActivityTask extends AsyncTask<Void, Void, OpenNewChatActivityTask.OpenNewChatActivityResult>
{
	private static final String TAG = OpenNewChatActivityTask.class.getSimpleName();

    protected WeakReference<Context> mContextReference;
    protected String mGroupId;
    protected boolean mShowDefaultAssingeeButton;

	public OpenNewChatActivityTask(Context context, String groupId, boolean showDefaultAssigneeButton)
	{
        mContextReference = new WeakReference<Context>(context);
		mGroupId = groupId;
        mShowDefaultAssingeeButton = showDefaultAssigneeButton;
	}

	@Override
	protected OpenNewChatActivityResult doInBackground(Void... arg0)
	{
        final Context context = mContextReference.get();

        if (context != null)
		{
			Cursor cursor = null;

			try
			{
                final ContentResolver resolver = context.getContentResolver();

				cursor = resolver.query(CircusContentContract.UserGroupData.CONTENT_URI, null, "groupId = ?", new String[] { mGroupId }, null);

				if (cursor != null && cursor.moveToFirst())
				{
					// Only members whose isInvited() is false count. For three rows with one
					// invited, fullUsers ends at 2 and the result is Selection, while a single
					// full member, or an empty or null cursor, falls through to Everyone.
					int fullUsers = 0;

					do
					{
						final UserGroupData group = new UserGroupDataImpl(cursor);

						if (group.isInvited() == false)
						{
							++fullUsers;
						}
					}
					while (cursor.moveToNext());

					if (fullUsers > 1)
					{
						return OpenNewChatActivityResult.Selection;
					}
				}
			}
			finally
			{
				CursorUtils.safeClose(cursor);
			}

			// Reached after the finally block has run whenever fewer than two full members were
			// found.
			return OpenNewChatActivityResult.Everyone;
		}
		else
		{
			Log.w(TAG, "No context available");
		}

		return OpenNewChatActivityResult.Error;
	}

	@Override
	protected void onPostExecute(OpenNewChatActivityResult result)
	{
		final Context context = mContextReference.get();

        if (context != null)
		{
			// Error matches no case, so a failed lookup opens nothing.
			switch (result)
			{
				case Everyone:
					// A null participant set makes OpenOrCreateChatTask only look up an existing
					// group-wide chat, never create one.
					new OpenOrCreateChatTask(context, mGroupId, null).execute();
					break;
				case Selection:
					final Intent createGroupIntent = new Intent(context, CreateChatActivity.class);

					// The extra always carries the flag as given, so the flag and the extra
					// run the same way.
					createGroupIntent.putExtra("ExtraShowDefaultAssigneeButton", mShowDefaultAssingeeButton);

					createGroupIntent.putExtra("ExtraGroupId", mGroupId);
                    context.startActivity(createGroupIntent);
					break;
			}
		}
		else
		{
			Log.w(TAG, "No context available");
		}
	}

	/**
	 * Enum used to determine the result.
	 */
	public enum OpenNewChatActivityResult
	{
		/**
		 * Error occured when checking.
		 */
		Error,
		/**
		 * Open or create the chat with everyone in the group.
		 */
		Everyone,
		/**
		 * Open the screen to select who to chat with.
		 */
		Selection,
	}
}
