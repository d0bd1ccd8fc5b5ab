/*
 * Shows every GroupType value as an icon in an adapter view. On each bind it asks the selection
 * source which type is current and highlights that one, so the highlight moves only after the view
 * is rebound, for example after notifyDataSetChanged.
 */
package com.brarano.cabin.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.brarano.api.model.GroupType;
import com.brarano.cabin.R;

/**
 * Grid of all group types, each shown by its icon; the type the source reports as selected is
 * highlighted.
 */
public class GroupTypeAdapter extends ArrayAdapter<GroupType> {

	public interface SelectedGroupTypeSource {
		GroupType getSelectedGroupType();
	}

	protected SelectedGroupTypeSource mSource;

	public GroupTypeAdapter(Context context, SelectedGroupTypeSource source) {
		super(context, 0, GroupType.values());
		mSource = source;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused. The inflated layout's root must be an ImageView, or the cast
		// fails.
		ImageView view = (ImageView) (convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.group_type_item, parent, false));
		GroupType type = getItem(position);
		view.setImageResource(GroupTypeHelper.getDarkIconId(type));
		view.setContentDescription(type.toString());
		boolean selected = type == mSource.getSelectedGroupType();
		view.setSelected(selected);
		// Unselected icons are drawn at half opacity next to the fully opaque selected one.
		view.setAlpha(selected ? 1f : 0.5f);
		return view;
	}
}
