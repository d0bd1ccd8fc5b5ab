/*
 * Shows a grid dialog of group types; tapping one stores it, logs analytics and dismisses the
 * dialog. The caller reads getNewGroupType from its dismiss listener and gets null if the dialog
 * closed without a tap. The initial type travels as its server id in the arguments, and
 * getSelectedGroupType hands it to GroupTypeAdapter through SelectedGroupTypeSource.
 */
package com.brarano.cabin.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brarano.api.model.GroupType;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinDialogFragment;
import com.brarano.cabin.groups.GroupTypeAdapter;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

public class GroupTypeSelectionFragment extends CabinDialogFragment implements GroupTypeAdapter.SelectedGroupTypeSource
{
	private static final String TAG = GroupTypeSelectionFragment.class.getSimpleName();

	protected static final String ARGUMENT_INITIAL_SELECTION = "InitialSelection";

	protected GridView mGroupTypes;
	protected GroupType mSelectedGroupType;

	protected DialogInterface.OnDismissListener mDismissListener;

	public static GroupTypeSelectionFragment newInstance(GroupType initialType)
	{
		GroupTypeSelectionFragment fragment = new GroupTypeSelectionFragment();
		Bundle arguments = new Bundle();
		// Stored as an int server id and turned back into a type with GroupType.fromServerId.
		arguments.putInt(ARGUMENT_INITIAL_SELECTION, initialType.getServerId());
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Shows the dialog without a title bar, in its own theme.
		setStyle(STYLE_NO_TITLE, R.style.SelectGroupTypeDialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.fragment_group_type_selection_dialog, null);

		mGroupTypes = (GridView) fragmentView.findViewById(R.id.group_create_types);
		// The adapter gets this fragment as its source of the selected type.
		mGroupTypes.setAdapter(new GroupTypeAdapter(getActivity(), this));

		mGroupTypes.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				GroupType selectedGroupType = ((GroupTypeAdapter) mGroupTypes.getAdapter()).getItem(position);
				mSelectedGroupType = selectedGroupType;
				AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed", "change_click_" + selectedGroupType.toString(), null);
				FlurryAgent.logEvent("EditGroup_Type" + selectedGroupType.toString());
				dismiss();
			}
		});

		return fragmentView;
	}

	@Override
	public GroupType getSelectedGroupType()
	{
		// Read from the arguments, so it reports the initial type even after a tap has set
		// mSelectedGroupType.
		return GroupType.fromServerId(getArguments().getInt(ARGUMENT_INITIAL_SELECTION));
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// The listener is optional; GroupSettingsFragment sets it right after show, before any
		// dismissal can happen.
		if (mDismissListener != null)
		{
			mDismissListener.onDismiss(dialog);
		}
	}

	/**
	 * Returns this so it can be chained after creation.
	 */
	public GroupTypeSelectionFragment setDismissListener(DialogInterface.OnDismissListener dismissListener)
	{
		mDismissListener = dismissListener;
		return this;
	}

	public GroupType getNewGroupType()
	{
		return mSelectedGroupType;
	}
}
