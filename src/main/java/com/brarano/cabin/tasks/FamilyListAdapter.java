package com.brarano.cabin.tasks;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.api.v2.model.CabinUser;
import com.brarano.cabin.R;
import com.brarano.cabin.profile.ProfileImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * List of group members with a checkmark on the selected ones. Selection is kept by user id, not
 * by position, so it survives data updates.
 */
public class FamilyListAdapter extends BaseAdapter {
	
	private static final String TAG = FamilyListAdapter.class.getSimpleName();
	
	protected List<CabinUser> mUsers;
	
	protected Context mContext;
	
	protected HashSet<String> mSelectedMembers;
	
	protected ImageLoader mImageLoader;
	
	protected LayoutInflater mInflater;
	
	/**
	 * Constructor
	 * @param context
	 */
	public FamilyListAdapter(Context context) {
		mContext = context;
		mSelectedMembers = new HashSet<String>();
		mImageLoader = ImageLoader.getInstance();
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the displayed users and refreshes the list
	 */
	public void updateData(List<CabinUser> users) {
		// The list is held by reference, not copied; changes made outside show up on the next
		// refresh.
		mUsers = users;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// getItem() and getUserId() throw for positions out of range when a list is set.
		return mUsers != null ? mUsers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		return mUsers != null ? mUsers.size() : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FamilyListViewHolder holder;
		if (convertView == null) {
			// Inflate the view
			convertView = mInflater.inflate(R.layout.family_member_item, parent, false);
			
			// Create the view holder to cache access to widgets for performance
			holder = new FamilyListViewHolder();
			holder.mNickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.mPhoto = (ImageView) convertView.findViewById(R.id.profile_photo);
			holder.mCheckbox = (ImageView) convertView.findViewById(R.id.selected_member);
			
			// Tag the view
			convertView.setTag(holder);
			
		} else {
			holder = (FamilyListViewHolder) convertView.getTag();
		}
		
		CabinUser user = (CabinUser) getItem(position);
		// This assumes getView runs only while mUsers is non-null; getCount() returns 0 otherwise,
		// so that holds.
		holder.mNickname.setText(user.getNickname());
		
		Uri photoUri = user.getProfilePhotoUri();
		String uriString = photoUri != null ? photoUri.toString() : null;
		// Null is passed when there is no photo; the listener gets the user's email.
		mImageLoader.displayImage(uriString, holder.mPhoto, new ProfileImageLoadingListener(mContext, user.getEmail()));
		
		if (mSelectedMembers.contains(user.getId())) {
			holder.mCheckbox.setImageDrawable(mContext.getResources().getDrawable(R.drawable.checkmark));
		} else {
			holder.mCheckbox.setImageDrawable(null);
		}
		
		// If the final view, add background
		if (position == getCount() - 1) {
			convertView.setBackgroundResource(R.drawable.family_members_list_endcap);
		} else {
			// Otherwise, set as white background
			convertView.setBackgroundColor(Color.WHITE);
		}
		
		return convertView;
	}
	
	/**
	 * Tells the adapter to display a user as selected
	 * @param userId
	 */
	public void selectMember(String userId) {
		mSelectedMembers.add(userId);
		// notifyDataSetInvalidated is used here rather than notifyDataSetChanged, so any selection
		// change fully invalidates the list. A bulk select invalidates once per id.
		notifyDataSetInvalidated();
	}
	
	/**
	 * Bulk method equivalent to invoking {@link #selectMember(String)} multiple times
	 * @param userIds
	 */
	public void selectMembers(Collection<String> userIds) {
		if (userIds != null) {
			for (String userId : userIds) {
				selectMember(userId);
			}
		}
	}
	
	/**
	 * Tells the adapter to deselect the member
	 * @param userId If null, has no effect
	 *
	 * @return true if deselect was a valid operation. False if user was never selected
	 */
	public boolean deselectMember(String userId) {
		boolean isSuccess = false;
		if (mSelectedMembers.contains(userId)) {
			mSelectedMembers.remove(userId);
			notifyDataSetInvalidated();
			isSuccess = true;
		}
		return isSuccess;
	}
	
	/**
	 * @param userId
	 * @return true if the user is currently selected
	 */
	public boolean isSelectedMember(String userId) {
		return mSelectedMembers.contains(userId);
	}
	
	/**
	 * @return the mSelectedMembers
	 */
	public HashSet<String> getSelectedMembers() {
		// This returns the live set, so changes made by callers bypass the refresh calls.
		return mSelectedMembers;
	}
	
	/**
	 * Clears the set of selected members
	 */
	public void clearSelectedMembers() {
		mSelectedMembers.clear();
		notifyDataSetInvalidated();
	}
	
	public String getUserId(int position) {
		return mUsers != null ? mUsers.get(position).getId() : null;
	}
	
	protected static class FamilyListViewHolder {
		public TextView mNickname;
		public ImageView mPhoto;
		public ImageView mCheckbox;
	}

}
