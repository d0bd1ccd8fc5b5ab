/*
 * Orders tasks by due date, earliest first, and puts every task whose dueDate is 0 (no date) after
 * all dated tasks. Tasks with equal due dates, including two undated ones, are ordered by their
 * text.
 */
package com.brarano.cabin.tasks;

import com.brarano.cabin.calendar.CalendarData;

import java.util.Comparator;

/**
 * Compares sorts tasks by date/time/name
 */
public class ProfileTodoComparator implements Comparator<CalendarData> {

	/**
	 * Log tag for this class
	 */
	private static final String TAG =
		ProfileTodoComparator.class.getSimpleName();

	@Override
	public int compare(CalendarData lhs, CalendarData rhs) {
		if (lhs.dueDate == 0 && rhs.dueDate != 0) {
			return 1;
		}

		if (rhs.dueDate == 0 && lhs.dueDate != 0) {
			return -1;
		}

		if (rhs.dueDate == lhs.dueDate) {
			return lhs.text.compareTo(rhs.text);
		}

		// For example, due dates 1000 and 2000 give -1, so the task due at 1000 comes first.
		return (lhs.dueDate < rhs.dueDate) ? -1 : 1;
	}

}
