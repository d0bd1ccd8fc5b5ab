/*
 * Shows a profile's tasks in an expandable list. Each group map holds a ProfileTodoGroupTypes
 * value under GROUP_DATA_TYPE, and each child map holds a CalendarData under CHILD_CALENDAR_DATA.
 * getGroupView and getChildView inflate and fill in their own layouts. They reuse recycled views
 * through holder objects stored in each view's tag. A child row shows the task text, a details
 * line built from due time, author and recurrence, and a map button; the task is stored in the
 * button's tag so one shared listener can open its coordinates. The context is held through a weak
 * reference, and when it is gone no new rows can be inflated. ProfileTodoChildDataComparator sorts
 * child maps using ProfileTodoComparator.
 */
package com.brarano.cabin.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.api.model.LocationInfo;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.TaskRecurrenceData;
import com.brarano.api.v1.model.impl.TaskRecurrenceDataImpl;
import com.brarano.cabin.R;
import com.brarano.cabin.calendar.CalendarData;
import com.brarano.cabin.location.FullScreenMapActivity;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.LocationUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Adapter for displaying to-dos on the profile page
 */
@SuppressLint("DefaultLocale")
public class ProfileTodoExpandableListAdapter extends SimpleExpandableListAdapter
{

	/**
	 * Log tag for this
	 */
	private static final String TAG =
		ProfileTodoExpandableListAdapter.class.getSimpleName();

	/**
	 * The types of groups supported by this adapter.
	 */
	public enum ProfileTodoGroupTypes
	{
		Today, Tomorrow, Later, Completed
	}

	/**
	 * Date format for display time of tasks
	 */
	@SuppressLint("SimpleDateFormat")
	public static final SimpleDateFormat TODO_TIME_DISPLAY = new SimpleDateFormat(
		"h:mma");

	/**
	 * This is the key used to retrieve the value for the data set for each
	 * group.
	 */
	public static final String GROUP_DATA_TYPE = "GroupDataType";

	/**
	 * This is the key used to retrieve the value for the data set for each
	 * child (task).
	 */
	public static final String CHILD_CALENDAR_DATA = "ChildCalendarData";

	/**
	 * The current user
	 */
	protected CircusUser mCurrentUser;

	/**
	 * @param context
	 *            Android context for this adapter
	 * @param groupData
	 *            Group data
	 * @param childData
	 *            Child data
	 */
	public ProfileTodoExpandableListAdapter(Context context,
		List<? extends Map<String, ?>> groupData,
		List<? extends List<? extends Map<String, ?>>> childData)
	{
		// The base adapter receives -1 for its layouts and view ids because both view methods are
		// overridden here and do not call the base binding. Only the data lists and their one key
		// per map are used.
		super(context, groupData, -1,
			new String[] { GROUP_DATA_TYPE },
			new int[] { -1 },
			childData, -1,
			new String[] { CHILD_CALENDAR_DATA },
			new int[] { -1 });

		this.mContextReference = new WeakReference<>(context);
		// The current user is looked up once, when the adapter is built. getChildView compares
		// each task's author against this user's id.
		this.mCurrentUser = CircusService.INSTANCE.getCurrentUser(context);
	}

	/**
	 * Class for the group header itself
	 */
	protected static class GroupHeaderViewHolder
	{
		/**
		 * Title
		 */
		public TextView title;
	}

	/**
	 * View holder for child items
	 */
	protected static class ChildViewHolder
	{
		/**
		 * Title
		 */
		public TextView title;

		/**
		 * Details line
		 */
		public TextView details;

		/**
		 * View of full screen map button
		 */
		public View mapButton;
	}

	/**
	 * Context
	 */
	protected WeakReference<Context> mContextReference;

	/**
	 * On-click listener for the show map button.
	 */
	protected View.OnClickListener mOnMapClickedListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			CalendarData item = null;
			try
			{
				// getChildView stores the row's CalendarData in this tag only when the task has
				// valid coordinates; otherwise it hides the button.
				item = (CalendarData) v.getTag();
			}
			catch (ClassCastException e)
			{
				Log.w(TAG,
					"Unexpected class for show map button tag:"
						+ v.getTag().getClass().getName(), e);
				return;
			}

			if (null == item)
			{
				Log.w(TAG, "No item returned for show map button tag");
				return;
			}

			Context context = mContextReference.get();
			if (context == null)
			{
				Log.d(TAG, "Context is no longer present.");
				return;
			}

			if (!TextUtils.isEmpty(item.locationMetadata))
			{
				LocationInfo locationInfo =
					new LocationInfo(item.locationMetadata);
				if (LocationUtils.isCustomLabel(context,
					locationInfo.getLabel())
					&& !context.getResources()
						.getString(R.string.reminder_default_location_name)
						.equals(locationInfo.getLabel()))
				{
					locationInfo.getLabel();
				}
			}

			// resolveActivity checks whether any installed activity can handle the map intent. If
			// none can, a toast is shown instead of starting it. The analytics event is sent in
			// both cases.
			Intent mapIntent = FullScreenMapActivity.openFullScreenMap(
				v.getContext(), item.latitude, item.longitude);
			if (mapIntent.resolveActivity(v.getContext()
				.getPackageManager()) != null)
			{
				v.getContext().startActivity(mapIntent);
			} else
			{
				// Show toast
				Toast.makeText(v.getContext(), R.string.no_activity_for_map,
					Toast.LENGTH_LONG).show();
			}

			AnalyticsHelper.sendEvent(v.getContext(), "profile",
				"button_pressed", "view_map", null);
		}
	};

	@Override
	public View getChildView(int groupPosition, int childPosition,
		boolean isLastChild, View convertView, ViewGroup parent)
	{
		View viewToReturn = convertView;
		ChildViewHolder holder = null;

		// Inflation, holder creation and the click listener happen only for new views. A recycled
		// view keeps its holder and listener and is only filled in again below.
		if (viewToReturn == null)
		{
			Context context = this.mContextReference.get();
			if (context == null)
			{
				Log.d(TAG, "Context no longer exists.");
				// When the context has been released, there is no view to return for this row.
				return null;
			}

			viewToReturn =
				LayoutInflater.from(context)
					.inflate(R.layout.profile_todos_list_child_item, null);

			holder = new ChildViewHolder();

			viewToReturn.setTag(holder);

			holder.title = (TextView) viewToReturn.findViewById(R.id.task_text);
			holder.details = (TextView) viewToReturn.findViewById(R.id.task_details);
			holder.mapButton = viewToReturn.findViewById(R.id.show_map_image);
			holder.mapButton.setOnClickListener(mOnMapClickedListener);

		}

		// The holder is read from the tag for both new and recycled views, so the binding code
		// below works the same either way.
		holder = (ChildViewHolder) viewToReturn.getTag();

		Context context = holder.title.getContext();

		CalendarData data =
			(CalendarData) ((Map<String, ?>) getChild(groupPosition,
				childPosition)).get(CHILD_CALENDAR_DATA);

		holder.title.setText(data.text);

		if (LocationUtils.isValidLatLong(data.latitude, data.longitude))
		{
			// The tag is set again on every bind, so a recycled row's button points to the task
			// now shown rather than an earlier one.
			holder.mapButton.setTag(data);
			holder.mapButton.setVisibility(View.VISIBLE);
		} else
		{
			holder.mapButton.setVisibility(View.GONE);
		}

		// needDelimiter records whether any part is already in details, so the delimiter goes only
		// between parts. For example, a dated weekly task from another user gives "3:05pm", a
		// delimiter, the "from" text, another delimiter, and then the weekly label.
		String detailDelimiter =
			context.getString(R.string.profile_todo_details_delimiter) + " ";
		boolean needDelimiter = false;

		String details = new String();
		if (data.dueDate != 0)
		{
			details =
				TODO_TIME_DISPLAY.format(new Date(data.dueDate)).toLowerCase();

			needDelimiter = true;
		}

		// The "from" part appears only for tasks written by someone other than the current user.
		// It is left out when the author id does not resolve to a known user.
		if (!mCurrentUser.getId().equals(data.author))
		{
			CircusUser fromUser =
				CircusService.INSTANCE.getUserFromId(context, data.author);
			if (null != fromUser)
			{
				if (needDelimiter)
				{
					details += detailDelimiter;
				}

				details +=
					context.getString(R.string.profile_todo_details_from,
						fromUser.getNickname());

				needDelimiter = true;
			}
		}

		if (!TextUtils.isEmpty(data.recurrenceData))
		{
			if (needDelimiter)
			{
				details += detailDelimiter;
			}

			TaskRecurrenceData recurrence =
				new TaskRecurrenceDataImpl(data.recurrenceData);

			// Only these five schedules add a label to the details line.
			switch (recurrence.getSchedule())
			{
				case Daily:
					details +=
						context.getString(R.string.task_recurrance_daily_short);
					break;
				case BiWeekly:
					details += context
						.getString(R.string.task_recurrance_biweekly_short);
					break;
				case Monthly:
					details +=
						context.getString(R.string.task_recurrance_monthly_short);
					break;
				case Weekly:
					details +=
						context.getString(R.string.task_recurrance_weekly_short);
					break;
				case Yearly:
					details +=
						context.getString(R.string.task_recurrance_yearly_short);
					break;
			}
		}

		// When the task has no due date, is the user's own and does not recur, details stays empty
		// and the line is hidden.
		if (TextUtils.isEmpty(details))
		{
			holder.details.setVisibility(View.GONE);
		} else
		{
			holder.details.setVisibility(View.VISIBLE);
			holder.details.setText(details);
		}

		return viewToReturn;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
		View convertView, ViewGroup parent)
	{
		View viewToReturn = convertView;
		GroupHeaderViewHolder holder = null;

		if (viewToReturn == null)
		{
			Context context = this.mContextReference.get();
			if (context == null)
			{
				Log.d(TAG, "Context no longer exists.");
				return null;
			}

			viewToReturn =
				LayoutInflater.from(context).inflate(
					R.layout.profile_todos_list_group, null);

			holder = new GroupHeaderViewHolder();

			viewToReturn.setTag(holder);

			holder.title =
				(TextView) viewToReturn
					.findViewById(R.id.profile_todos_group_title);

		}

		holder = (GroupHeaderViewHolder) viewToReturn.getTag();

		Context context = holder.title.getContext();

		int count = this.getChildrenCount(groupPosition);

		Spannable countText;
		// With no children, the count text is empty, so the count placeholder in the title is
		// replaced with nothing.
		if (count > 0)
		{
			countText =
				new SpannableString(context.getString(
					R.string.profile_todo_section_count, count));
		} else
		{
			countText = new SpannableString("");
		}

		// The count is drawn in a light grey (0xffaaaaaa), while the label before it is made bold
		// below.
		countText
			.setSpan(new ForegroundColorSpan(0xffaaaaaa), 0, countText.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		@SuppressWarnings("unchecked")
		ProfileTodoGroupTypes type =
			(ProfileTodoGroupTypes) ((Map<String, ?>) this.getGroup(groupPosition))
				.get(GROUP_DATA_TYPE);

		String title = null;

		// Each group type has its own title string. The title must contain the count substitution
		// token, because its position decides the bold range and where the count goes.
		switch (type)
		{
			case Later:
				title = context.getString(R.string.profile_todo_section_later);
				break;
			case Today:
				title = context.getString(R.string.profile_todo_section_today);
				break;
			case Tomorrow:
				title = context.getString(R.string.profile_todo_section_tomorrow);
				break;
			case Completed:
				title = context.getString(R.string.profile_todo_section_completed);
				break;
		}

		SpannableStringBuilder fullText = new SpannableStringBuilder(title);

		// This is the text we have to search for and replace with our count.
		String countToken =
			context.getString(R.string.profile_todo_section_count_substitution);
		int countTextStartIndex = title.indexOf(countToken);

		// Make the label bold.
		fullText.setSpan(new StyleSpan(Typeface.BOLD), 0, countTextStartIndex,
			Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		// Replace the count text with correct value in color.
		fullText.replace(countTextStartIndex,
			countTextStartIndex + countToken.length(), countText);
		holder.title.setText(fullText);

		return viewToReturn;
	}

	/**
	 * Comparator ordering child data maps by the task each one holds
	 */
	public static class ProfileTodoChildDataComparator implements
		Comparator<Map<String, CalendarData>>
	{

		@Override
		public int compare(Map<String, CalendarData> lhs,
			Map<String, CalendarData> rhs)
		{
			// A null or empty map sorts after any non-empty one.
			if (lhs == null || lhs.size() == 0)
			{
				return 1;
			}

			if (rhs == null || rhs.size() == 0)
			{
				return -1;
			}

			// Each child map holds a single entry, the CalendarData stored under
			// CHILD_CALENDAR_DATA, so the first value is that map's task.
			CalendarData leftData = lhs.values().iterator().next();
			CalendarData rightData = rhs.values().iterator().next();
			return new ProfileTodoComparator().compare(leftData, rightData);
		}

	}
}
