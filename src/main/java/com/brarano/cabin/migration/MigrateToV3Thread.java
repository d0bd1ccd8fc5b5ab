/*
 * Runs a one-off refresh of the app's data on a background thread and announces its progress
 * through broadcasts. run() resolves the context from a weak reference and posts a sticky
 * "started" broadcast. It then calls synchronize(REFRESH) on the group, user, invite, activity
 * feed, chat and reminder synchronizers, one after another. Finally it swaps the sticky broadcast
 * for a plain "stopped" one. If the context has already been collected, the run ends with only a
 * warning and sends no broadcast.
 */
package com.brarano.cabin.migration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brarano.cabin.sync.ActivityFeedSynchronizer;
import com.brarano.cabin.sync.CabinRemindersSynchronizer;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.ChatsSynchronizer;
import com.brarano.cabin.sync.GroupsSynchronizer;
import com.brarano.cabin.sync.InvitesSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;

import java.lang.ref.WeakReference;

public class MigrateToV3Thread extends Thread
{
	private static final String TAG = MigrateToV3Thread.class.getSimpleName();
	/**
	 * Held weakly so that a pending or running thread does not keep the context alive.
	 */
	protected WeakReference<Context> mContextReference;
	public MigrateToV3Thread(Context context)
	{
		mContextReference = new WeakReference<Context>(context);
	}
	@Override
	public void run()
	{
		Context context = mContextReference.get();
		if (context == null)
		{
			Log.w(TAG, "No context available to perform migration");
			return;
		}
		else
		{
			Intent intent = new Intent("MigrationToMultipleGroupsStarted");
			// Sticky so that receivers registered after this point still see the migration as
			// under way until the broadcast is removed at the end.
			context.sendStickyBroadcast(intent);
			long start = System.currentTimeMillis();
			Log.d(TAG, "Running multiple groups migration");

			//Get the group, user and invite data
			GroupsSynchronizer groupsSynchronizer = new GroupsSynchronizer(context);
			groupsSynchronizer.synchronize(SynchronizeAction.REFRESH);
			CabinUserSynchronizer userSynchronizer = new CabinUserSynchronizer(context);
			userSynchronizer.synchronize(SynchronizeAction.REFRESH);
			InvitesSynchronizer invitesSynchronizer = new InvitesSynchronizer(context);
			invitesSynchronizer.synchronize(SynchronizeAction.REFRESH);

			//Get the activity feed data
			ActivityFeedSynchronizer activitySynchronizer = new ActivityFeedSynchronizer(context, true);
			activitySynchronizer.synchronize(SynchronizeAction.REFRESH);
			// The elapsed time covers only the four synchronizers above, because chats and
			// reminders run after it is logged.
			Log.d(TAG, "Migration complete: " + (System.currentTimeMillis() - start) + "ms.");

			//Now synchronize chats and reminders
			ChatsSynchronizer chatsSynchronizer = new ChatsSynchronizer(context);
			chatsSynchronizer.synchronize(SynchronizeAction.REFRESH);
			CabinRemindersSynchronizer remindersSynchronizer = new CabinRemindersSynchronizer(context);
			remindersSynchronizer.synchronize(SynchronizeAction.REFRESH);

			// The same Intent object is reused. The sticky copy is removed first, while it still
			// carries the started action, and only then is the action changed and the intent sent
			// as an ordinary broadcast.
			context.removeStickyBroadcast(intent);
			intent.setAction("MigrationToMultipleGroupsStopped");
			context.sendBroadcast(intent);
		}
	}
}
