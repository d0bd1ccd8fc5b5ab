package com.brarano.cabin.groups;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brarano.api.model.GroupType;
import com.brarano.cabin.R;

/**
 * Maps a group type to its icon.
 */
public class GroupTypeHelper {

	/**
	 * @return the drawable id of the type's dark icon; a null type gets the default type's icon
	 */
	public static int getDarkIconId(GroupType type) {
		// A null type is treated as DEFAULT. Any type without its own case gets the family icon.
		switch (type != null ? type : GroupType.DEFAULT) {
			case Work:
				return R.drawable.group_type_work;
			case School:
				return R.drawable.group_type_school;
			case Friends:
				return R.drawable.group_type_friends;
			case Runners:
				return R.drawable.group_type_runners;
			case Lovers:
				return R.drawable.group_type_lovers;
			case Nerds:
				return R.drawable.group_type_nerds;
			case FitnessFreaks:
				return R.drawable.group_type_fitness_freaks;
			default:
				return R.drawable.group_type_family;
		}
	}

	public static Drawable getIcon(Context context, GroupType type) {
		return context.getResources().getDrawable(getDarkIconId(type));
	}
}
