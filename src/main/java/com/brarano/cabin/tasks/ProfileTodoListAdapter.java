/*
 * Displays a flat list of CalendarData as a to-do list that mixes section header rows
 * (ProfileToDoFragment.CalendarDataHeader items) with reminder rows. getView builds header rows
 * itself, putting a gray item count into the section title, and hands every other row to the
 * RemindersListAdapter superclass. populateViewWithData fills a reminder row's text, due date,
 * recurrence label, map button, from/for line and action buttons, then calls setDueDateColors to
 * switch the row between overdue and normal styling. The today and tomorrow dates used for these
 * choices are fixed when the adapter is constructed. setExpandedItemId makes the matching row
 * click itself once, the next time it is built.
 */
package com.brarano.cabin.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.api.model.LocationInfo;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.cabin.R;
import com.brarano.cabin.calendar.CalendarData;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class ProfileTodoListAdapter extends RemindersListAdapter<CalendarData>{
	private static final String TAG = ProfileTodoListAdapter.class.getSimpleName();
	@SuppressLint("SimpleDateFormat")
	public static final SimpleDateFormat TODO_LATER_DATE_DISPLAY = new SimpleDateFormat("MMM d");
	
	/**
	 * Keyed by group id; may be null, and populateViewWithData checks for null before any lookup.
	 */
	protected Hashtable<String, CabinGroup> mGroups;
	/**
	 * Keyed by user id and looked up with a reminder's author and assignee; may be null.
	 */
	protected Hashtable<String, CabinUser> mUsers;
	/**
	 * Id of the reminder whose row should be clicked once; getView clears it after scheduling that
	 * click.
	 */
	protected String mExpandedItemId;
	/**
	 * When true, the from/for line names the assignee rather than the author wherever a known
	 * group exists.
	 */
	protected boolean mIsShowingAssignedReminders;
	protected Calendar mToday;
	protected Calendar mTomorrow;
	protected int mOverdueTextColor;
	protected int mDefaultReminderColor;
	protected int mCompletedReminderColor;
	protected int mDefaultDetailColor;
	protected int mContentPaddingSide;
	protected int mContentPaddingTop;
	
	public ProfileTodoListAdapter(Context context, List<CalendarData> reminders, View.OnTouchListener scrollTouchListener, 
			Hashtable<String, CabinGroup> groups, Hashtable<String, CabinUser> users) {
		super(context, reminders, scrollTouchListener);
		mGroups = groups;
		mUsers = users;
		
		// Both dates are taken once here, so rows are judged against the day the adapter was
		// created.
		mToday = Calendar.getInstance();
		mTomorrow = Calendar.getInstance();
		mTomorrow.add(Calendar.DAY_OF_MONTH, 1);
		
		// Colors and paddings are resolved once so that binding a row makes no resource lookups
		// for them.
		mOverdueTextColor = getContext().getResources().getColor(android.R.color.white);
		mDefaultReminderColor = getContext().getResources().getColor(R.color.profile_todos_reminder_text_color);
		mCompletedReminderColor = getContext().getResources().getColor(R.color.profile_todos_completed_text_color);
		mDefaultDetailColor = getContext().getResources().getColor(R.color.profile_todos_details_text_color);
		mContentPaddingSide = getContext().getResources().getDimensionPixelSize(R.dimen.profile_todos_content_padding_side);
		mContentPaddingTop = getContext().getResources().getDimensionPixelSize(R.dimen.profile_todos_content_padding_top);
		
		mIsShowingAssignedReminders = false;
	}
	
	@Override
	protected String getAnalyticsComponent() {
		return "profile";
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result = null;
		CalendarData data = getItem(position);
		
		// Header rows return view type 1 from getItemViewType, so any convertView recycled here
		// was inflated from the header layout and carries a GroupHeaderViewHolder tag.
		if (data instanceof ProfileToDoFragment.CalendarDataHeader) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.profile_todos_list_group, parent, false);
				ProfileTodoExpandableListAdapter.GroupHeaderViewHolder vh = new ProfileTodoExpandableListAdapter.GroupHeaderViewHolder();
				convertView.setTag(vh);
				vh.title = (TextView)convertView.findViewById(R.id.profile_todos_group_title);
			}
			
			ProfileToDoFragment.CalendarDataHeader group = (ProfileToDoFragment.CalendarDataHeader)getItem(position);
			ProfileTodoExpandableListAdapter.GroupHeaderViewHolder groupHolder = (ProfileTodoExpandableListAdapter.GroupHeaderViewHolder)convertView.getTag();
			Context context = groupHolder.title.getContext();
			
			Spannable count = null;
			// A count of zero or less becomes an empty string, so the placeholder is removed and
			// no number is shown.
			if (group.count > 0) {
				count = new SpannableString(
					context.getString(
							R.string.profile_todo_section_count,
							group.count));
			} else {
				count = new SpannableString("");
			}
			// Gray is applied across the whole count; on an empty string the span simply covers
			// zero characters.
			count.setSpan(new ForegroundColorSpan(0xFFAAAAAA), 0, count.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			
			String headerText = null;
			switch (group.groupType) {
				case Later:
					headerText = context.getString(R.string.profile_todo_section_later);
					break;
				case Today:
					headerText = context.getString(R.string.profile_todo_section_today);
					break;
				case Tomorrow:
					headerText = 
							context.getString(R.string.profile_todo_section_tomorrow);
					break;
				case Completed:
					headerText = context.getString(R.string.profile_todo_section_completed);
					break;
			}
			
			SpannableStringBuilder finalGroupTitle = 
					new SpannableStringBuilder(headerText);
			String countSubstitution = context.getString(R.string.profile_todo_section_count_substitution);
			// Each header string is expected to contain the substitution token; if it does not,
			// indexOf returns -1 and the setSpan below throws.
			int countIndex = headerText.indexOf(countSubstitution);
			// Only the text before the token is bolded. Because the span's end is exclusive, the
			// count inserted at that end is not bold. If the token starts at index 6, characters 0
			// to 5 become bold and the token is replaced by the gray count.
			finalGroupTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, countIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			finalGroupTitle.replace(countIndex, countSubstitution.length() + countIndex, count);
    		groupHolder.title.setText(finalGroupTitle);
    		
			result = convertView;
		} else {
			result = super.getView(position, convertView, parent);
			
			// The click is posted so that it runs after the row has been attached and laid out.
			// The id is then cleared so that later rebinds of the same row do not click it again.
			if (!TextUtils.isEmpty(mExpandedItemId) && mExpandedItemId.equals(data.id)) {
				final View view = result;
				
				result.post(new Runnable() {
					@Override
					public void run() {
						view.performClick();
					}
				});
				
				mExpandedItemId = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Restyles a row for overdue or normal display. The overdue background depends on whether the
	 * delete button is visible at the time of the call.
	 */
	protected void setDueDateColors(BaseToDoListAdapter.ToDoViewHolder<CalendarData> vh, boolean isOverdue) {
		vh.isOverdue = isOverdue;
		View contentHolder = (View)vh.mMapButton.getParent();
		Drawable content = null;
		if (isOverdue) {
			if (vh.mDeleteButton.getVisibility() == View.VISIBLE) {
				content = getContext().getResources().getDrawable(R.drawable.profile_todo_overdue_list_item_background);
			} else {
				content = getContext().getResources().getDrawable(R.drawable.profile_todo_overdue_list_item_with_panel_background);
			}
		} else {
			content = getContext().getResources().getDrawable(R.drawable.reminder_list_item_background);
		}
		
		// The background is set before the padding because setting a padded background can replace
		// the view's padding. The padding is then re-applied as the configured padding plus the
		// drawable's own insets.
		Rect padding = new Rect();
		content.getPadding(padding);
		contentHolder.setBackgroundDrawable(content);
		contentHolder.setPadding(mContentPaddingSide + padding.left, mContentPaddingTop + padding.top, 
				mContentPaddingSide + padding.right, mContentPaddingTop + padding.bottom);
		
		// Completed reminders always use the completed text color, whether or not the row is
		// overdue.
		if (!TextUtils.isEmpty(vh.item.completedBy)) {
			vh.mText.setTextColor(mCompletedReminderColor);
		} else {
			vh.mText.setTextColor(isOverdue ? mOverdueTextColor : mDefaultReminderColor);
		}
		
		// Overdue rows switch every detail icon and text to the white variants.
		setDrawableLeft(vh.mDate, isOverdue ? R.drawable.profile_todos_clock_white : R.drawable.profile_todos_clock);
		vh.mDate.setTextColor(isOverdue ? mOverdueTextColor : mDefaultDetailColor);
		setDrawableLeft(vh.mFromForText, isOverdue ? R.drawable.profile_todos_from_white : R.drawable.profile_todos_from);
		vh.mFromForText.setTextColor(isOverdue ? mOverdueTextColor : mDefaultDetailColor);
		setDrawableLeft(vh.mRecurrence, isOverdue ? R.drawable.profile_todos_recurring_white : R.drawable.profile_todos_recurring);
		vh.mRecurrence.setTextColor(isOverdue ? mOverdueTextColor : mDefaultDetailColor);
		
		vh.mMapButton.setImageDrawable(getContext().getResources()
				.getDrawable(isOverdue ? R.drawable.profile_todo_overdue_show_map_selector : R.drawable.profile_todo_show_map_selector));
		vh.mNewIndicator.setImageResource(
				isOverdue ? R.drawable.chats_unread_indicator_alt : R.drawable.chats_unread_indicator);
	}
	
	/**
	 * setCompoundDrawables uses the bounds exactly as given, so the drawable is first sized to its
	 * intrinsic width and height; without bounds it would not appear.
	 */
	protected void setDrawableLeft(TextView view, int drawable) {
		Drawable d = getContext().getResources().getDrawable(drawable);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		view.setCompoundDrawables(d, null, null, null);
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public void populateViewWithData(View convertView, int position) {
		BaseToDoListAdapter.ToDoViewHolder<CalendarData> vh = (BaseToDoListAdapter.ToDoViewHolder<CalendarData>)convertView.getTag();
		CalendarData reminder = getItem(position);
		vh.item = reminder;
		// The reminder is stored on the map button so that it can be recovered from that view
		// later.
		vh.mMapButton.setTag(reminder);
		vh.mText.setText(reminder.text);
		
		// A dueDate of 0 means the reminder has no due date. Such rows hide the date and always
		// get normal styling.
		if (reminder.dueDate != 0) {
			Calendar dueDate = DateUtils.getCalendar(reminder.dueDate);
			// For due dates today or tomorrow, only the lower-cased time is shown. Any other date
			// is shown through profile_todo_later_date, with a "Mar 5"-style date plus the time.
			if (DateUtils.isSameDay(dueDate, mToday) ||
					DateUtils.isSameDay(dueDate, mTomorrow)) {
				vh.mDate.setText(ProfileTodoExpandableListAdapter.TODO_TIME_DISPLAY.format(new Date(reminder.dueDate)).toLowerCase());
			} else {
				vh.mDate.setText(
						mContext.getString(
								R.string.profile_todo_later_date, 
								TODO_LATER_DATE_DISPLAY.format(new Date(reminder.dueDate)),
								ProfileTodoExpandableListAdapter.TODO_TIME_DISPLAY.format(new Date(reminder.dueDate)).toLowerCase()));
			}
			vh.mDate.setVisibility(View.VISIBLE);
			// Overdue styling applies only to incomplete reminders whose due date compares before
			// today.
			if (TextUtils.isEmpty(reminder.completedBy) && DateUtils.compareDates(dueDate, mToday) < 0) {
				setDueDateColors(vh, true);
			} else {
				setDueDateColors(vh, false);
			}
		} else {
			vh.mDate.setVisibility(View.GONE);
			setDueDateColors(vh, false);
		}
		
		// Every optional view is set both visible and gone in the two branches, because recycled
		// rows keep whatever state they were last given.
		if (!TextUtils.isEmpty(reminder.recurrenceData)) {
			RemindersHelper.setShortRecurringText(vh.mRecurrence, reminder.recurrenceData);
			vh.mRecurrence.setVisibility(View.VISIBLE);
		} else {
			vh.mRecurrence.setVisibility(View.GONE);
		}
		
		// The map button needs both a non-empty location label and a valid latitude and longitude.
		LocationInfo location = new LocationInfo(reminder.locationMetadata);
		String locationText = location.getLabel();
		if (!TextUtils.isEmpty(locationText) && LocationUtils.isValidLatLong(reminder.latitude, reminder.longitude)) {
			vh.mMapButton.setVisibility(View.VISIBLE);
		} else {
			vh.mMapButton.setVisibility(View.GONE);
		}

		String author = reminder.author;
		String assignee = reminder.assignedTo;
		// A self-assigned reminder in the normal view shows a line only when its group is known.
		// In assigned mode, every reminder takes the other branch.
		if (author.equals(assignee) && !mIsShowingAssignedReminders) {//same person choose from either group or no group
			if (mGroups != null && reminder.groupId != null && mGroups.containsKey(reminder.groupId)) {
				vh.mFromForText.setText(
					mContext.getString(R.string.profile_todo_details_from_self_with_group, 
							mGroups.get(reminder.groupId).getName()));
				vh.mFromForText.setVisibility(View.VISIBLE);
			} else {
				vh.mFromForText.setVisibility(View.GONE);
			}
		} else {//different people, show group if there is one
			CabinUser user = mUsers == null ? null : mUsers.get(author);
			
			// If the author is not in mUsers, the line is hidden, even in assigned mode.
			if (user == null) {
				vh.mFromForText.setVisibility(View.GONE);
			} else if (mGroups != null && reminder.groupId != null && mGroups.containsKey(reminder.groupId)) {
				if (!mIsShowingAssignedReminders) {
					vh.mFromForText.setText(mContext.getString(
							R.string.profile_todo_details_from_with_group, 
							user.getNickname(), mGroups.get(reminder.groupId).getName()));
				} else {// show assignee with group
					// If the assignee is unknown, the text falls back to the self-with-group
					// wording.
					CabinUser assignedTo = mUsers.get(assignee);
					if (assignedTo != null) {
						vh.mFromForText.setText(mContext.getString(R.string.profile_todo_details_assigned_to,
								assignedTo.getNickname(), mGroups.get(reminder.groupId).getName()));
					} else {
						vh.mFromForText.setText(
								mContext.getString(R.string.profile_todo_details_from_self_with_group, 
										mGroups.get(reminder.groupId).getName()));
					}
				}
				vh.mFromForText.setVisibility(View.VISIBLE);
			} else {
				// Without a known group, the line names only the author, in both modes.
				vh.mFromForText.setText(mContext.getString(
						R.string.profile_todo_details_from, user.getNickname()));
				vh.mFromForText.setVisibility(View.VISIBLE);
			}
		}
		
		// A completed reminder offers Reopen and hides Edit. An open one offers Complete and Edit.
		if (!TextUtils.isEmpty(reminder.completedBy)) {
			vh.mCompleteButton.setVisibility(View.VISIBLE);
			vh.mCompleteButton.setText(R.string.task_current_action_reopen);
			vh.mButtonDivider1.setVisibility(View.VISIBLE);
			vh.mEditButton.setVisibility(View.GONE);
			vh.mButtonDivider2.setVisibility(View.GONE);
		} else {
			vh.mCompleteButton.setVisibility(View.VISIBLE);
			vh.mCompleteButton.setText(R.string.task_current_action_complete);
			vh.mButtonDivider1.setVisibility(View.VISIBLE);
			vh.mEditButton.setVisibility(View.VISIBLE);
			vh.mButtonDivider2.setVisibility(View.VISIBLE);
		}
		
		//force hide complete if reminder belongs to another user
		//will show always if reminder is yours
		if (mThisUser != null && !mThisUser.getId().equals(assignee)) {
			// When mThisUser is set and is not the assignee, the complete button and its divider
			// are hidden, overriding the choice above.
			vh.mCompleteButton.setVisibility(View.GONE);
			vh.mButtonDivider1.setVisibility(View.GONE);
		}
		
		
		if (isNewTodo(mContext, reminder)) {
			vh.mNewIndicator.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE, so the indicator's space stays reserved and the row's
			// layout does not shift.
			vh.mNewIndicator.setVisibility(View.INVISIBLE);
		}
		
		// Strike-through is set both on and off, because the paint belongs to a recycled TextView.
		vh.mText.getPaint().setStrikeThruText(!TextUtils.isEmpty(reminder.completedBy));
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.profile_todos_list_child_item_with_groups;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Header rows are view type 1 and reminder rows are type 0. This must stay consistent with
		// getViewTypeCount.
		return getItem(position) instanceof ProfileToDoFragment.CalendarDataHeader ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values that getItemViewType can return.
		return 2;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be selected or clicked.
		return getItem(position) instanceof ProfileToDoFragment.CalendarDataHeader ? 
				false : super.isEnabled(position);
	}
	
	/**
	 * A to-do counts as new when it has not been viewed since it was created and it is under a day
	 * old. For example, one created 2 hours ago with a viewedDate earlier than its createdDate is
	 * new. At 25 hours old, or once viewedDate reaches createdDate, it is not.
	 */
	public static boolean isNewTodo(Context context, CalendarData data) {
		// one day in milliseconds
		long newTodoCutoff = 86400000L;
		return data.viewedDate < data.createdDate && 
				System.currentTimeMillis() - data.createdDate < newTodoCutoff;
	}
	
	/**
	 * The click happens only when getView next builds that row; this setter does not refresh the
	 * list.
	 */
	public void setExpandedItemId(String id) {
		mExpandedItemId = id;
	}
	
	/**
	 * Affects only rows bound after the call.
	 */
	public void setShowingAssignedReminders(boolean isShowingAssignedReminders) {
		mIsShowingAssignedReminders = isShowingAssignedReminders;
	}
	
	/**
	 * Scans the list in order and returns the first header of the given type, or null if there is
	 * none.
	 */
	public ProfileToDoFragment.CalendarDataHeader getHeaderType(ProfileTodoExpandableListAdapter.ProfileTodoGroupTypes type) {
		if (getCount() == 0) return null;
		
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i) instanceof ProfileToDoFragment.CalendarDataHeader) {
				ProfileToDoFragment.CalendarDataHeader header = (ProfileToDoFragment.CalendarDataHeader)getItem(i);
				if (header.groupType == type) return header;
			}
		}
		
		return null;
	}
}
