/*
 * Shows a family tasks leaderboard, where each of up to four top users appears with a profile
 * photo and a task count. It also has a button that opens task creation. initializeLayout inflates
 * the layout and wires the button once. Each doPopulateView call clears the leader views and
 * rebuilds them from the row's metadata.
 */
package com.lanrodex.circus.cards.decorator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.impl.FamilyTasksMetadata;
import com.lanrodex.circus.profile.ProfileImageLoadingListener;
import com.lanrodex.circus.tasks.CreateTaskActivity;
import com.lanrodex.circus.utils.CursorUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FamilyTasksCardDecorator extends AbstractCardViewDecorator {

    /**
     * The loop checks only the first four sorted entries. Users that can't be found are skipped
     * without moving on to the fifth entry, so fewer than four leaders may show.
     */
    private static final int MAX_LEADERS = 4;

    protected View mCardView;
    protected LinearLayout mUserLayout;

    @Override
    protected void initializeLayout(final Context context, ViewGroup container) {
	mCardView = LayoutInflater.from(context).inflate(
		R.layout.card_layout_family_tasks, container);
	mUserLayout = (LinearLayout) mCardView
		.findViewById(R.id.all_time_leaders);
	mCardView.findViewById(R.id.create_new_todo).setOnClickListener(
		new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			// Nothing happens unless the context is an Activity. Then it starts task creation with
			// request code 0 and sends an analytics event.
			if (context instanceof Activity) {
			    Activity a = (Activity) context;
			    a.startActivityForResult(new Intent(context,
				    CreateTaskActivity.class), 0);
			    EasyTracker.getTracker().sendEvent(
				    "cards",
				    "button_pressed",
				    "create_task_from_family_tasks_card", null);
			}

		    }
		});
    }

    @Override
    protected View doPopulateView(final Context context) {
	String additionalMetadata = CursorUtils.safeGetString(mCursor,
		"additionalMetadata");

	FamilyTasksMetadata meta = null;
	if (!TextUtils.isEmpty(additionalMetadata)) {
	    // The cast requires the metadata to parse to a FamilyTasksMetadata, and empty metadata
	    // leaves the view as it is.
	    meta = (FamilyTasksMetadata) ModelFactory.INSTANCE
		    .parseMetadata(additionalMetadata);
	}
	if (meta == null) {
	    return mCardView;
	}

	LayoutInflater inf = LayoutInflater.from(context);
	final ImageLoader loader = ImageLoader.getInstance();

	// Clearing the old leader views stops repeated populates from stacking duplicates.
	mUserLayout.removeAllViews();

	List<FamilyTasksMetadata.PersonTasksData> data = meta.getData();
	// The sort puts the most tasks first. For example, totals of 7 and 12 give a diff of 5, so 12
	// comes first; only the sign of the difference is returned.
	Collections.sort(data, new Comparator<FamilyTasksMetadata.PersonTasksData>() {
	    @Override
		public int compare(FamilyTasksMetadata.PersonTasksData lhs, FamilyTasksMetadata.PersonTasksData rhs) {
		int diff = rhs.mTotalTasks-lhs.mTotalTasks;
		return diff > 0 ? 1 : ( diff < 0 ? -1 : 0);
	    }
	});
	for (int i = 0; i < MAX_LEADERS; i++) {
	    if (data.size() > i) {
		FamilyTasksMetadata.PersonTasksData leader = data.get(i);
		final CircusUser user = CircusService.INSTANCE.getUserFromId(
			context, leader.mUserId);
		if (user == null) {
		    continue;
		}
		// Passing false for attachToRoot gives the view layout params from mUserLayout without
		// attaching it. It is added explicitly after it is filled in.
		final View userLayout = inf.inflate(
			R.layout.family_tasks_user, mUserLayout,
			false);
		final ImageView iv = (ImageView) userLayout
			.findViewById(R.id.profile_image);
		// The nickname becomes the photo's content description, since the photo has no visible
		// name beside it.
		iv.setContentDescription(user.getNickname());
		TextView tv = (TextView) userLayout.findViewById(R.id.task_number);
		tv.setText(String.valueOf(leader.mTotalTasks));
		loader.displayImage(user.getProfilePhotoUri().toString(), iv, new ProfileImageLoadingListener(context, user.getEmail(), false));
		mUserLayout.addView(userLayout);
	    }
	}

	return mCardView;
    }

    @Override
    public boolean shouldShowReplyBar() {
	return false;
    }
    
    @Override
    public boolean shouldBeScrollableWithoutComments() {
	return true;
    }

    @Override
    public int getHeight(View view, int visibleHeight) {
	// The card fills its parent, and visibleHeight is not used.
	return WindowManager.LayoutParams.MATCH_PARENT;
    }    
}
