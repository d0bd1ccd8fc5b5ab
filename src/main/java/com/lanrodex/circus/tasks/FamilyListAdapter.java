/*
 * Binds a cursor of group members to list rows that show a nickname, a profile photo and a
 * checkmark, and tracks which member ids are selected. newView inflates a row and caches its child
 * views in a FamilyListViewHolder tag. bindView reads that tag back and fills the row from the
 * cursor's id, nickName, profilePhoto and email columns. The selection is an in-memory set of ids
 * kept apart from the cursor, and each change to it through the select, deselect and clear methods
 * calls notifyDataSetInvalidated so the rows redraw with current checkmarks.
 */
package com.lanrodex.circus.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrodex.circus.profile.ProfileImageLoadingListener;
import com.lanrodex.circus.utils.CursorUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class FamilyListAdapter extends CursorAdapter {
    private static final String TAG = FamilyListAdapter.class.getSimpleName();

    /**
     * Ids from the cursor's id column; as a set it holds no duplicates, so selecting a member
     * twice has no further effect.
     */
    protected HashSet<String> mSelectedMembers;
    protected ImageLoader mImageLoader;

    protected static class FamilyListViewHolder {
        public TextView mNickname;
        public ImageView mPhoto;
        public ImageView mCheckbox;
    }

    public FamilyListAdapter(Context context, Cursor c) {
        // false turns off automatic requery when the underlying data changes.
        super(context, c, false);
        mSelectedMembers = new HashSet<String>();
        
        mImageLoader = ImageLoader.getInstance();
    }

    /*
     * @param view Existing view, returned earlier by newView
     * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        FamilyListViewHolder viewHolder;
        try {
            // The tag is set in newView; a view carrying any other tag is left unbound.
            viewHolder = (FamilyListViewHolder) view.getTag();
        } catch (ClassCastException cce) {
            Log.w(TAG, "Tag of view was not FamilyListViewHolder type: " + view.getTag().getClass().getName(), cce);
            return;
        }

        String userId = CursorUtils.safeGetString(cursor, "id");

        viewHolder.mNickname.setText(CursorUtils.safeGetString(cursor, "nickName"));
        // The row's email is passed to the loading listener together with the photo URL.
        mImageLoader.displayImage(CursorUtils.safeGetString(cursor, "profilePhoto"), viewHolder.mPhoto,
                new ProfileImageLoadingListener(context, CursorUtils.safeGetString(cursor, "email")));

        if (mSelectedMembers.contains(userId)) {
            Resources r = context.getResources();
            // A selected member gets the checkmark drawable.
            viewHolder.mCheckbox.setImageDrawable(r.getDrawable(R.drawable.checkmark));
        } else {
            // Clearing explicitly matters because recycled rows may still show a checkmark from
            // their previous member.
            viewHolder.mCheckbox.setImageDrawable(null);
        }

        // Only the final row gets the endcap background; other rows are reset to white because a
        // recycled view may have been last before.
        if (cursor.isLast()) {
            view.setBackgroundResource(R.drawable.family_members_list_endcap);
        } else {
            view.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.family_member_item, null);

        FamilyListViewHolder viewHolder = new FamilyListViewHolder();
        viewHolder.mNickname = (TextView) view.findViewById(R.id.nickname);
        viewHolder.mPhoto = (ImageView) view.findViewById(R.id.profile_photo);
        viewHolder.mCheckbox = (ImageView) view.findViewById(R.id.selected_member);

        view.setTag(viewHolder);

        return view;
    }

    public void selectMember(String userId) {
        mSelectedMembers.add(userId);
        // Notifies on every add, so selectMembers triggers one invalidation per id it adds.
        notifyDataSetInvalidated();
    }

    public void selectMembers(Collection<String> userIds) {
        if (userIds != null) {
            Iterator<String> userIdsIterator = userIds.iterator();
            String userId;
            while (userIdsIterator.hasNext()) {
                userId = userIdsIterator.next();
                selectMember(userId);
            }
        }
    }

    public boolean deselectMember(String userId) {
        boolean removed = false;
        // Unknown ids return false and skip the notification.
        if (mSelectedMembers.contains(userId)) {
            mSelectedMembers.remove(userId);
            removed = true;
            notifyDataSetInvalidated();
        }
        return removed;
    }

    public boolean isSelectedMember(String userId) {
        return mSelectedMembers.contains(userId);
    }

    /**
     * Returns the internal set itself, so changes a caller makes alter the selection without any
     * notification.
     */
    public HashSet<String> getSelectedMembers() {
        return mSelectedMembers;
    }

    public void clearSelectedMembers() {
        mSelectedMembers.clear();
        notifyDataSetInvalidated();
    }

    public String getUserId(int position) {
        Cursor cursor = getCursor();
        // Read the id of the row at the requested position
        if (cursor != null && !cursor.moveToPosition(position)) {
            return null;
        }
        return CursorUtils.safeGetString(cursor, "id");
    }
}
