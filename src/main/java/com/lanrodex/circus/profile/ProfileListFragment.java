/*
 * Shows the users from the content provider in a list, one row per user with a name, a photo and
 * either an invite label or the time of the last update. Once the activity exists the fragment
 * starts loader 0, whose CursorLoader queries users not marked removed, sorted with the current
 * user on top. Each finished cursor goes to the private adapter, which re-reads its column indexes
 * and binds rows through a cached ViewHolder. Tapping a row reads the user id from the adapter's
 * cursor and opens the profile screen with it.
 */
package com.lanrodex.circus.profile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brarano.cabin.users.profile.UserProfileActivity;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.utils.CursorUtils;

@Deprecated
public class ProfileListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = ProfileListFragment.class.getSimpleName();

	/**
	 * The adapter looks columns up by name, so a column dropped from the projection below makes
	 * getColumnIndex return -1 for it.
	 */
	protected static final String USER_QUERY = "isRemoved = 0";

	//@formatter:off
	protected static final String[] USER_PROJECTION = new String[] {
			"_id", "id",
			"email",
			"nickName",
			"profilePhoto",
			"isInvited",
			"updatedAt"
	};
	//@formatter:on

	private CircusUserAdapter mAdapter;

	public static ProfileListFragment newInstance() {
		ProfileListFragment f = new ProfileListFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Made here, before the view exists, so onActivityCreated can attach it; it has no cursor
		// until the loader delivers one.
		mAdapter = new CircusUserAdapter(getActivity(), null);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reports a screen view under the class name each time the fragment starts.
		EasyTracker mTracker = EasyTracker.getTracker();
		mTracker.sendView(TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_list, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setListAdapter(mAdapter);

		LoaderManager manager = getLoaderManager();
		// Loader id 0 is the only loader here; initLoader reuses an existing loader with that id,
		// so onCreateLoader runs only when none exists yet.
		manager.initLoader(0, null, this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor closes the previous cursor, and the adapter's override refreshes the cached
		// column indexes for the new one.
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.changeCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(getActivity());
		// The first sort term is a comparison that is 1 for the current user's row and 0 for the
		// rest, so DESC puts that row first; isInvited ASC then puts 0 (members) before 1
		// (invitees), and LOWER makes names sort without case, so "amy" comes before "Bob".
		if (currentUser != null) {
			// current user first, then members before invitees, then by name
			return new CursorLoader(
					getActivity(),
					CircusContentContract.Users.CONTENT_URI,
					USER_PROJECTION,
					USER_QUERY,
					null,
					"id = '"
							+ currentUser.getId() + "' DESC, "
							+ "isInvited"
							+ " ASC, LOWER("
							+ "nickName" + ") ASC");
		} else {
			// Without a current user there is no id to sort on, and no loader is returned.
			return null;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Adapter positions do not count header views, so their number is taken off; with no
		// headers the position is unchanged.
		position -= getListView().getHeaderViewsCount();
		String profileId = mAdapter.getUserId(position);
		final Intent intent = new Intent(getActivity(), UserProfileActivity.class);

		intent.putExtra("com.lanrodex.profile.ProfileId", profileId);

		startActivity(intent);
	}

	private static class CircusUserAdapter extends CursorAdapter {
		private static final String TAG = CircusUserAdapter.class
				.getSimpleName();

		public class ViewHolder {
			TextView name;
			TextView lastUpdate;
			ImageView profileImage;
		}

		/**
		 * Cached by setupIndexes so bindView does not look columns up for every row.
		 */
		int idIndex;
		int nameIndex;
		int profileImageIndex;
		int invitedIndex;

		LayoutInflater mInflater;
		ImageLoader mImageLoader;

		public CircusUserAdapter(Context context, Cursor c) {
			super(context, c, false);
			mInflater = LayoutInflater.from(context);
			mImageLoader = ImageLoader.getInstance();
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			setupIndexes(cursor);
		}

		@Override
		public Cursor swapCursor(Cursor cursor) {
			Cursor result = super.swapCursor(cursor);
			setupIndexes(cursor);
			return result;
		}

		@Override
		public boolean isEnabled(int position) {

			Cursor cursor = getCursor();
			// Rows with isInvited equal to 1, and positions the cursor cannot reach, are reported
			// as disabled, so invitees never open a profile.
			if (cursor != null && cursor.moveToPosition(position)
					&& cursor.getInt(invitedIndex) != 1) {
				return super.isEnabled(position);
			} else {
				return false;
			}
		}

		private void setupIndexes(Cursor cursor) {
			// A null or empty cursor leaves the previously cached indexes in place.
			if (cursor != null && cursor.getCount() > 0) {
				idIndex = cursor
						.getColumnIndex("id");
				nameIndex = cursor
						.getColumnIndex("nickName");
				profileImageIndex = cursor
						.getColumnIndex("profilePhoto");
				invitedIndex = cursor
						.getColumnIndex("isInvited");
			}
		}

		/**
		 * Returns the row position, not a value read from the cursor.
		 */
		@Override
		public long getItemId(int position) {
			// TODO This might be wrong, maybe use this to return the returned
			// value of getString on circusId?
			return position;
		}

		public String getUserId(int position) {
			Cursor cursor = getCursor();

			int nameIndex = cursor
					.getColumnIndex("id");
			// Moves the adapter's shared cursor, so callers cannot rely on its earlier position;
			// the id is read as a string from the "id" column.
			cursor.moveToPosition(position);
			String userId = cursor.getString(nameIndex);
			return userId;
		}

		@Override
		public void bindView(View view, final Context context,
				final Cursor cursor) {
			// newView stores the ViewHolder as the view's tag before the view is first bound, so
			// the cast finds it here.
			ViewHolder vh = (ViewHolder) view.getTag();
			vh.name.setText(cursor.getString(nameIndex));

			// Both branches load the photo the same way, each row with its own listener carrying
			// that row's email for the fallback image; only the second text line differs.
			if (cursor.getInt(invitedIndex) == 1) {
				mImageLoader.displayImage(cursor.getString(profileImageIndex),
						vh.profileImage, new ProfileImageLoadingListener(
								context, CursorUtils.safeGetString(cursor,
										"email")));

				vh.lastUpdate.setText(context
						.getString(R.string.slider_invite));
				vh.lastUpdate.setCompoundDrawables(null, null, null, null);
			} else {
				mImageLoader.displayImage(cursor.getString(profileImageIndex),
						vh.profileImage, new ProfileImageLoadingListener(
								context, CursorUtils.safeGetString(cursor,
										"email")));

				// The span is measured from updatedAt to the current time at one-second resolution
				// and in abbreviated form; a row without updatedAt is read as 0, the epoch.
				vh.lastUpdate.setText(context.getString(
						R.string.slider_last_update,
						DateUtils.getRelativeTimeSpanString(CursorUtils
								.safeGetLong(cursor,
										"updatedAt",
										0L),
								System.currentTimeMillis(), 1000L,
								DateUtils.FORMAT_ABBREV_ALL)));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.profile_list_item, parent,
					false);

			ViewHolder vh = new ViewHolder();
			vh.name = (TextView) view.findViewById(R.id.name);
			vh.lastUpdate = (TextView) view.findViewById(R.id.lastUpdate);
			vh.profileImage = (ImageView) view.findViewById(R.id.profile_image);
			view.setTag(vh);
			return view;
		}
	}
}
