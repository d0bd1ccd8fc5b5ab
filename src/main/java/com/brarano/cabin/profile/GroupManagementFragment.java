/*
 * Shows the management screen for one group: a header with the group's icon and name, a
 * slide-expandable list of members and pending invitees, and buttons to invite, edit and leave or
 * delete the group. A GroupStore loads the group and its users, and its callbacks fill the header
 * and call updateList, which rebuilds the list adapter and the leave button label. Each row is
 * built by CircusUserAdapter, whose buttons open confirmation dialogs that start background tasks
 * and record analytics events. The adapter's row count minus mInvitees gives the number of
 * accepted members, and a value of exactly one makes leaving count as deleting the group.
 */
package com.brarano.cabin.profile;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinGroupUser;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.InvitedUserGroupDetails;
import com.brarano.cabin.R;
import com.brarano.cabin.SelectGroupActivity;
import com.brarano.cabin.base.CabinListFragment;
import com.brarano.cabin.groups.CancelInviteTask;
import com.brarano.cabin.groups.EditGroupActivity;
import com.brarano.cabin.groups.GroupStore;
import com.brarano.cabin.groups.GroupTypeHelper;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.groups.InviteToGroupActivity;
import com.brarano.cabin.groups.LeaveGroupTask;
import com.brarano.cabin.groups.RemoveMemberFromGroupTask;
import com.brarano.cabin.groups.ResendInviteTask;
import com.brarano.cabin.slide_expandable_list_view.SlideExpandableListAdapter;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.users.FreezeUserTask;
import com.brarano.cabin.users.PriorityUserSorter;
import com.brarano.cabin.users.UnlockUserTask;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class GroupManagementFragment extends CabinListFragment {

	public static final String TAG = GroupManagementFragment.class.getSimpleName(); 
	
	/**
	 * Argument key for a boolean that picks the leave button's first label; updateList overwrites
	 * that label once members have loaded.
	 */
	protected static final String ARGUMENT_SHOW_DELETE_BUTTON_TEXT = "ShowDeleteButtonText";

	protected static final String CONFIRM_DELETE_FRAGMENT = "FragmentConfirmDelete";
	
	/**
	 * Read from the fragment arguments in onCreateView and passed to every task and intent started
	 * here.
	 */
	protected String mGroupId;

	/**
	 * Set from the member list in onGroupMembersUpdated; if several members are flagged admin, the
	 * last one in sorted order wins, and it stays null until members load.
	 */
	protected String mAdminId;

	/**
	 * Compared with mAdminId to decide admin-only UI, and with each row's user id to find the
	 * current user's own row.
	 */
	protected String mCurrentUserId;
	
	/**
	 * Replaced on every member update and null before the first one, which is why the leave button
	 * code checks it before reading the count.
	 */
	protected CircusUserAdapter mAdapter;

	protected ImageView mGroupIcon;
	protected TextView mGroupName;
	protected Button mAddMember;
	protected Button mLeaveGroup;
	protected View mGroupInfoHolder;
	protected View mGroupAction;
	protected View mAboutAdminSection;
	protected View mAddMemberButtonBar;
	
	/**
	 * Pending invitees in the latest member list; subtracting it from the adapter count gives the
	 * accepted members.
	 */
	protected int mInvitees;
	
	/**
	 * Latest copy of the group from the store, null until onGroupsUpdated first runs; the edit
	 * intent passes it as it stands.
	 */
	protected CabinGroup mGroup;

	protected GroupStore mGroupStore;
	
	/**
	 * Shared ImageLoader instance, used here only to drive the pause-on-scroll listener.
	 */
	ImageLoader mImageLoader;

	/**
	 * The group id is stored with GroupsHelper.setArgument, and the delete-label flag is put into
	 * the object that call returns, so both travel in the fragment arguments.
	 */
	public static GroupManagementFragment newInstance(final String groupId, final boolean showDeleteGroupText) {
		final GroupManagementFragment fragment = new GroupManagementFragment();
		GroupsHelper.setArgument(fragment, groupId).putBoolean(ARGUMENT_SHOW_DELETE_BUTTON_TEXT, showDeleteGroupText);
		return fragment;
	}

	/**
	 * Fragments must keep a public no-argument constructor so the system can re-create them; all
	 * state comes from arguments.
	 */
	public GroupManagementFragment() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed so onCreateOptionsMenu runs, which is where the action bar is set up.
		setHasOptionsMenu(true);
	}

	@Override  
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
		
		mCurrentUserId = CurrentUserHelper.getCurrentUserId(getActivity());
		mGroupId = GroupsHelper.getGroupIdFrom(this);
		
		// Callbacks are registered before load is called so the first results reach them; load is
		// handed a UserStore so member records can be resolved alongside the groups.
		mGroupStore = new GroupStore(getActivity(), getLoaderManager())
		.registerCallbacks(new GroupStore.GroupStoreCallbacksAdapter() {
			
			@Override
			public void onGroupsUpdated(Hashtable<String, CabinGroup> groups) {
				// If the group is no longer among the loaded groups, nothing can be shown, so the
				// hosting activity is finished.
				if (groups.containsKey(mGroupId)) {
					mGroup = groups.get(mGroupId);
					mGroupIcon.setImageResource(GroupTypeHelper.getDarkIconId(mGroup.getType()));
					mGroupName.setText(mGroup.getName());
				} else {
					Log.w(TAG, "Could not load group information.");
					getActivity().finish();
				}
			}
			
			@Override
			public void onGroupMembersUpdated(Hashtable<String, CabinGroup> groups,
					Hashtable<String, CabinUser> users) {
				// convertUsers joins the group's membership data with the loaded user records; the
				// sort fixes the row order before counting and display.
				final List<CabinGroupUser> allUsers = GroupsHelper.convertUsers(groups.get(mGroupId), users);
				Collections.sort(allUsers, new PriorityUserSorter(getActivity()));
				
				// Reset each time because this callback can run repeatedly as data changes, and
				// the count must not carry over.
				mInvitees = 0;
				for (final CabinGroupUser user : allUsers) {
					if (user.getGroupData().isAdmin()) {
						mAdminId = user.getId();
					}
					if (user.isInvited()) {
						mInvitees++;
					}
				}
				
				//If you are an admin show this message, other wise hide it as it would just be confusing.
				if (!TextUtils.isEmpty(mCurrentUserId) && mCurrentUserId.equals(mAdminId)) {
					mAboutAdminSection.setVisibility(View.VISIBLE);
				} else {
					mAboutAdminSection.setVisibility(View.GONE);
					// Non-admins also lose the whole group header, including the edit action.
					mGroupInfoHolder.setVisibility(View.GONE);
				}
				
				updateList(allUsers, mInvitees);
			}
		})
		.load(new UserStore(getActivity(), getLoaderManager()));
		
		final View view = inflater.inflate(R.layout.fragment_group_management, container, false);

		// Group name may be null here if the group has not loaded yet; the extra is then sent as
		// null.
		final OnClickListener inviteClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent inviteGroupIntent = new Intent(getActivity(), 
						InviteToGroupActivity.class);
				inviteGroupIntent.putExtra("ExtraGroupId", mGroupId);
				inviteGroupIntent.putExtra("ExtraGroupName", mGroup != null ? mGroup.getName() : null);
				startActivity(inviteGroupIntent);
				
				FlurryAgent.logEvent("GroupMgmt_AddMember");
				AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "add_member", null);
			}
		};
		
		mGroupInfoHolder = view.findViewById(R.id.group_info_holder);
		mGroupIcon = (ImageView) view.findViewById(R.id.group_icon);
		mGroupName = (TextView) view.findViewById(R.id.group_name);
		mGroupAction = view.findViewById(R.id.group_action);
		
		// Opens the group editor with the current group object and records the event in both
		// analytics services.
		mGroupAction.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Check that we still can deliver the intent, if we can't move on.
				if (getActivity() != null) {
					final Intent editGroupIntent = new Intent(getActivity(), EditGroupActivity.class);
					editGroupIntent.putExtra("ExtraGroup", mGroup);
					startActivity(editGroupIntent);
					
					FlurryAgent.logEvent("GroupMgmt_EditGroup");
					AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "edit_group", null);
				}
			}
		});
		
		mAboutAdminSection = view.findViewById(R.id.admin_about_role);
		mAddMemberButtonBar = view.findViewById(R.id.button_holder);
		mAddMember = (Button) view.findViewById(R.id.group_add_member);
		mAddMember.setOnClickListener(inviteClickListener);
		
		mLeaveGroup = (Button) view.findViewById(R.id.group_leave_button);
		mLeaveGroup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Check that we still can show the dialog, if we can't move on.
				if (getActivity() != null) {
					final AlertDialog.Builder buidler = new AlertDialog.Builder(getActivity())
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							// Accepted members = rows - invitees. With 4 rows and 3 invitees the
							// result is 1, so the action is logged as a group delete; with 4 rows
							// and 1 invitee it is 3 and logged as leaving.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Record events
								if (mAdapter != null && mAdapter.getCount() - mInvitees == 1) {
									FlurryAgent.logEvent("GroupMgmt_DeleteGroup");
									AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "delete_group", null);
								} else {
									FlurryAgent.logEvent("GroupMgmt_LeaveGroup");
									AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "leave_group", null);
								}
								
								// When no adapter exists yet, 1 is passed as the accepted member
								// count.
								new LeaveGroupTask(getActivity(), mGroupId, mAdapter != null ? mAdapter.getCount() - mInvitees : 1, mInvitees) {
									@Override
									protected void onPostExecute(Boolean result) {
										super.onPostExecute(result);
										
										if (result) {
											//If the user left the group with success, move the user
											//back to the select group screen.
											final Intent selectGroupsIntent = new Intent(getActivity(),
													SelectGroupActivity.class);
											// NEW_TASK plus CLEAR_TASK empties the back stack, so
											// Back cannot return to this group's screen after
											// leaving it.
											selectGroupsIntent.addFlags(selectGroupsIntent.getFlags() 
													| Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(selectGroupsIntent);
											getActivity().finish();
										}
									}
								}.execute();
							}
						})
					.setNegativeButton(android.R.string.cancel, null);
					
					// If only one accepted member is left, leaving deletes the group
					if (mAdapter != null && mAdapter.getCount() - mInvitees == 1) {
						// Message wording follows the same one-accepted-member rule used for the
						// analytics event above.
						buidler.setMessage(getString(R.string.group_mgmt_delete_group_confirm));
					} else {
						buidler.setMessage(getString(R.string.group_mgmt_leave_group_confirm));
					}
					
					buidler.show();
				}
			}
		});
		
		//Check for arguments, we may need to change the message.
		if (getArguments() != null) {
			// Only a starting label; updateList recomputes it from the real member counts.
			mLeaveGroup.setText(getArguments().getBoolean(ARGUMENT_SHOW_DELETE_BUTTON_TEXT) ?
					R.string.group_mgmt_delete_group : R.string.group_mgmt_leave_group);
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// PauseOnScrollListener(loader, false, true) pauses image loading during a fling but not
		// during a normal scroll.
		mImageLoader = ImageLoader.getInstance();
		PauseOnScrollListener listener = new PauseOnScrollListener(mImageLoader, false, true);
		// The list view only exists once the view hierarchy is created, so the scroll listener is
		// attached here rather than in onCreate.
		getListView().setOnScrollListener(listener);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		final ActionBar mActionBar = getActivity().getActionBar();
		mActionBar.setDisplayUseLogoEnabled(true);
		// An empty ColorDrawable as the logo leaves the logo area blank while the title is shown.
		mActionBar.setLogo(new ColorDrawable());
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setTitle(R.string.title_group_management);
		mActionBar.setDisplayShowCustomEnabled(false);
	}

	/**
	 * Called on each member update: builds a fresh adapter, wraps it for slide-expansion, installs
	 * it, and recomputes the leave button label.
	 */
	protected void updateList(List<CabinGroupUser> users, int invitedUsers) {
		mAdapter = new CircusUserAdapter(getActivity(), this, mCurrentUserId, mAdminId, invitedUsers, users) {
			// The row click listener needs the fragment's list view, so it is
			// supplied from here.
			@Override
			public OnClickListener createOnClickListener() {
				// Clicking a row presses its hidden expand toggle; when no row was open before,
				// the list is scrolled after layout so the revealed panel is on screen.
				return new OnClickListener() {

					@Override
					public void onClick(final View v) {
						final SlideExpandableListAdapter adapter = (SlideExpandableListAdapter) getListView()
								.getAdapter();

						// Read before the toggle is clicked, because the click changes the
						// expansion state.
						final boolean hasExpandedItem = adapter.isAnyItemExpanded();

						adapter.getExpandToggleButton(v).performClick();

						if (!hasExpandedItem) {
							// The observer is captured here so the listener can later remove
							// itself from this same instance.
							final ViewTreeObserver observer = getListView().getViewTreeObserver();
							observer.addOnPreDrawListener(new OnPreDrawListener() {

								@Override
								public boolean onPreDraw() {
									// We can't use just
									// "getViewTreeObserver()"
									// because we need to remove the listener
									// from the same observer instance we are
									// in.
									if (observer.isAlive()) {
										observer.removeOnPreDrawListener(this);
									}

									final ViewHolder holder = (ViewHolder) v.getTag();
									
									// The panel's bottom is estimated as the row's bottom plus the
									// blue button's height. Example: row bottom 900, button 120,
									// list height 1000 gives 1020, which exceeds 1000, so the list
									// scrolls up by 20 px.
									final int bottom = v.getBottom() + holder.blueButton.getHeight();
									if (bottom > getListView().getHeight()) {
										// Keeps the same first visible position but offsets it by
										// the overflow. Example: overflow 20 and first child top
										// -30 gives an offset of -50.
										getListView().setSelectionFromTop(getListView().getFirstVisiblePosition(),
												-bottom + getListView().getHeight()
												+ getListView().getChildAt(0).getTop());
										Log.d(TAG, "Scrolling so panel will appear.");
									}

									// If we are on the last item in the list
									// also scroll the list when the animation
									// finishes. We need to delay execution of
									// setSelection because if we don't the
									// scroll happens immediately before the
									// animation and set selection is a no-op.
									if (((CabinGroupUser) adapter.getItem(adapter.getCount() - 1)).getId() == holder.id) {
										// The delay is the adapter's expand animation time plus
										// 200 ms, so the final scroll happens after the panel has
										// opened.
										holder.blueButton.postDelayed(new Runnable() {

											@Override
											public void run() {
												Log.d(TAG, "Scrolling to end of list.");
												getListView().setSelection(adapter.getCount() - 1);
											}
										}, adapter.getAnimationDuration() + 200);
									}

									// Returning true lets the pending draw pass go ahead.
									return true;
								}
							});
						}
					}
				};
			}
		};

		// The two ids name the toggle button and the expandable area inside each row layout.
		setListAdapter(new SlideExpandableListAdapter(mAdapter, R.id.expandable_toggle_button, R.id.expandable));
		
		// Example: 3 rows with 2 invitees leaves 1 accepted member, so the button reads as delete
		// group.
		mLeaveGroup.setText(getString(mAdapter.getCount() - invitedUsers == 1 ? 
				R.string.group_mgmt_delete_group : R.string.group_mgmt_leave_group));
	}
	
	/**
	 * Builds one row per group user; subclasses supply only the row click listener. Button
	 * listeners are created once and shared by all rows, reading their target from the clicked
	 * view's tag.
	 */
	public static abstract class CircusUserAdapter extends ArrayAdapter<CabinGroupUser> {

		protected GroupManagementFragment mFragment;
		
		protected LayoutInflater mInflater;
		
		protected int mInvitedUsers;
		
		protected String mCurrentUserId;

		protected String mAdminId;
		
		protected ImageLoader mImageLoader;
		
		/**
		 * True when the current user is the admin; it is the only condition that shows the remove
		 * button on other members' rows.
		 */
		boolean mIsAdmin;

		// Click listeners
		protected OnClickListener mAboutAdminOnClickListener;
		protected OnClickListener mCancelInviteOnClickListener;
		protected OnClickListener mResendInviteOnClickListener;
		protected OnClickListener mFreezeOnClickListener;
		protected OnClickListener mUnlockOnClickListener;
		protected OnClickListener mRemoveOnClickListener;

		public CircusUserAdapter(Context context, GroupManagementFragment fragment, String currentUserId,
				String adminId, int invitedUsers, List<CabinGroupUser> users) {
			// The -1 layout id is never inflated because getView builds rows itself through
			// newView.
			super(context, -1, users);
			
			mFragment = fragment;
			
			mCurrentUserId = currentUserId;
			
			mInvitedUsers = invitedUsers;

			mInflater = LayoutInflater.from(context);
			
			mImageLoader = ImageLoader.getInstance();
			
			mAdminId = adminId;
			
			mIsAdmin = mCurrentUserId.equals(adminId);
			
			// Clicking the admin subtext or info icon shows a dialog explaining the admin role.
			mAboutAdminOnClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getContext() != null) {
						new AlertDialog.Builder(getContext())
								.setPositiveButton(android.R.string.ok, null)
								.setMessage(R.string.group_mgmt_admin_desc).show();
						
						FlurryAgent.logEvent("GroupMgmt_AboutAdmin");
						AnalyticsHelper.sendEvent(getContext(), "account_management", "button_pressed", "about_admin_dialog", null);
					}
				}
			};

			mCancelInviteOnClickListener = new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The instanceof check ignores clicks on views that do not carry an invite
					// tag.
					if (getContext() != null && view.getTag() instanceof InvitedUserGroupDetails.InviteHolder) {
						final InvitedUserGroupDetails.InviteHolder hold = (InvitedUserGroupDetails.InviteHolder) view.getTag();
						onCancelInviteClick(getContext(), hold.inviteId, hold.name);
					}
				}
			};

			mResendInviteOnClickListener = new OnClickListener() {

				@Override
				public void onClick(final View view) {
					if (getContext() != null && view.getTag() instanceof InvitedUserGroupDetails.InviteHolder) {
						final InvitedUserGroupDetails.InviteHolder hold = (InvitedUserGroupDetails.InviteHolder) view.getTag();

						onResendInviteClick(getContext(), hold.inviteId, hold.email, hold.name);
					}
				}
			};

			// Expects a UserHolder tag and leaves the confirmation dialog to the fragment.
			mFreezeOnClickListener = new OnClickListener() {

				@Override
				public void onClick(final View v) {
					if (getContext() != null && v.getTag() instanceof UserHolder) {
						final UserHolder hold = (UserHolder) v.getTag();

						mFragment.onFreezeAccount(hold.userId, hold.nickname);
					}
				}
			};

			mUnlockOnClickListener = new OnClickListener() {

				@Override
				public void onClick(final View view) {
					// Expects a String tag, which is passed to UnlockUserTask together with the
					// fragment's group id.
					if (getContext() != null && view.getTag() instanceof String) {
						new UnlockUserTask(getContext(), mFragment.mGroupId, (String) view.getTag()).execute();
						
						FlurryAgent.logEvent("GroupMgmt_UnlockAccount");
						AnalyticsHelper.sendEvent(getContext(), "account_management", "button_pressed", "unlock_account", null);
					}
				}
			};

			// Reads the UserHolder set on the red button in bindView and lets the fragment confirm
			// the removal.
			mRemoveOnClickListener = new OnClickListener() {

				@Override
				public void onClick(final View view) {
					if (getContext() != null && view.getTag() instanceof UserHolder) {
						final UserHolder hold = (UserHolder) view.getTag();
						mFragment.onRemoveAccount(hold.userId, hold.nickname);
					}
				}
			};
		}

		/*
		 * Returns the click listener set on each row in newView.
		 */
		protected abstract OnClickListener createOnClickListener();

		/*
		 * Disable all items in the group management list.
		 * 
		 * @see android.widget.ArrayAdapter#isEnabled(int)
		 */
		@Override
		public boolean isEnabled(int position) {
			// Reporting every row as disabled stops the list's own selection handling; clicks are
			// handled by the listener that newView sets on each row.
			return false;
		}

		/**
		 * Every optional widget is hidden first and then shown case by case, because recycled rows
		 * still hold the previous user's state.
		 */
		public void bindView(final View view, final Context context, final CabinGroupUser user) {
			final ViewHolder vh = (ViewHolder) view.getTag();

			vh.id = user.getId();
			final String id = user.getId();
			final String email = user.getEmail();
			final String nickname = user.getNickname();
			
			vh.name.setText(nickname);
			vh.email.setText(email);
			// Clears the old photo so a recycled row does not show the previous user while the new
			// image loads.
			vh.profileImage.setImageBitmap(null);
			
			mImageLoader.displayImage(user.getProfilePhotoUriAsString(), vh.profileImage, new ProfileImageLoadingListener(context, email));

			vh.greenButton.setVisibility(View.GONE);
			vh.redButton.setVisibility(View.GONE);
			vh.blueButton.setVisibility(View.GONE);

			vh.greenBlueDivider.setVisibility(View.GONE);
			vh.blueRedDivider.setVisibility(View.GONE);
			
			vh.subtextHolder.setVisibility(View.GONE);
			
			//Assume we should be enabled, correct me if I am wrong. :)
			view.setEnabled(true);

			// If the user has not accepted their invitation we show two options for them, 
			// to resend yet or cancel it altogether. Otherwise an admin may remove
			// other members.
			if (user.isInvited()) {
				// Cases in order: invitee gets resend and cancel, the current user's own row is
				// disabled, an admin sees remove on others, and every other row is disabled.
				vh.subtext.setText(context.getString(R.string.slider_invite));
				vh.subtext.setVisibility(View.VISIBLE);

				// The cast requires that invited users carry InvitedUserGroupDetails as their
				// extra metadata.
				final InvitedUserGroupDetails details = (InvitedUserGroupDetails) user.getGroupData()
						.getAdditionalMetadata();
				vh.blueButton.setText(R.string.group_mgmt_invite_resend);
				vh.blueButton.setVisibility(View.VISIBLE);
				// Each button gets its own holder with invite id, nickname and email, which its
				// listener reads back when clicked.
				vh.blueButton.setTag(new InvitedUserGroupDetails.InviteHolder(details.getInviteId(), nickname, email));
				vh.blueButton.setOnClickListener(mResendInviteOnClickListener);

				vh.redButton.setText(R.string.group_mgmt_invite_cancel);
				vh.redButton.setVisibility(View.VISIBLE);
				vh.redButton.setTag(new InvitedUserGroupDetails.InviteHolder(details.getInviteId(), nickname, email));
				vh.redButton.setOnClickListener(mCancelInviteOnClickListener);

				vh.blueRedDivider.setVisibility(View.VISIBLE);
			} else if (mCurrentUserId.equals(id)) {
				// Own row: no action buttons are shown.
				view.setEnabled(false);
			} else if (mIsAdmin) {
				vh.redButton.setText(R.string.group_mgmt_remove);
				vh.redButton.setVisibility(View.VISIBLE);
				vh.redButton.setTag(new UserHolder(user.getId(), user.getNickname()));
				vh.redButton.setOnClickListener(mRemoveOnClickListener);

				vh.blueRedDivider.setVisibility(View.VISIBLE);
			} else {
				view.setEnabled(false);
			}

			// If this user is the admin note this on their information pane,
			// otherwise mark pending invitations.
			if (id.equals(mAdminId)) {
				// Re-shows the subtext area hidden above. Rows that are neither admin nor invitee
				// keep it hidden, which also covers a stale aboutAdmin icon.
				vh.subtextHolder.setVisibility(View.VISIBLE);
				vh.subtext.setText(context.getString(R.string.group_mgmt_subtext_admin));
				vh.subtext.setOnClickListener(mAboutAdminOnClickListener);
				vh.aboutAdmin.setVisibility(View.VISIBLE);
			} else if (user.isInvited()) {
				vh.subtextHolder.setVisibility(View.VISIBLE);
				// For invitees this replaces the slider text set in the first branch.
				vh.subtext.setText(context.getString(R.string.group_mgmt_subtext_invitation));
				vh.subtext.setOnClickListener(null);
				vh.aboutAdmin.setVisibility(View.GONE);
			}
			
		}

		/**
		 * The cursor parameter is not read; getView passes null.
		 */
		public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
			final View view = mInflater.inflate(R.layout.group_management_list_item, parent, false);

			final ViewHolder vh = new ViewHolder();
			vh.name = (TextView) view.findViewById(R.id.name);
			vh.email = (TextView) view.findViewById(R.id.email);

			vh.subtextHolder = view.findViewById(R.id.subtext_holder);
			vh.subtext = (TextView) view.findViewById(R.id.subtext);
			vh.aboutAdmin = view.findViewById(R.id.admin_info);
			
			vh.profileImage = (ImageView) view.findViewById(R.id.profile_image);
			
			vh.greenButton = (TextView) view.findViewById(R.id.group_mgmt_button1);
			vh.blueButton = (TextView) view.findViewById(R.id.group_mgmt_button2);
			vh.redButton = (TextView) view.findViewById(R.id.group_mgmt_button3);

			vh.greenBlueDivider = view.findViewById(R.id.button_dividier_1);
			vh.blueRedDivider = view.findViewById(R.id.button_dividier_2);

			view.setTag(vh);
			// Each new row gets its own listener from the subclass; the about-admin listener is
			// shared.
			view.setOnClickListener(createOnClickListener());
			vh.aboutAdmin.setOnClickListener(mAboutAdminOnClickListener);

			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows; binding still runs every time, so bindView must fully reset a
			// row.
			if (convertView == null) {
				convertView = newView(getContext(), null, parent);
			}

			bindView(convertView, getContext(), getItem(position));

			return convertView;
		}

		/**
		 * Stored as each row's tag. The id field holds the bound user's id and is read by the
		 * fragment's row click scrolling.
		 */
		public class ViewHolder {

			String id;
			TextView name;
			TextView email;
			
			ImageView profileImage;
			
			View subtextHolder;
			TextView subtext;
			View aboutAdmin;

			TextView greenButton;
			TextView blueButton;
			TextView redButton;

			View greenBlueDivider;
			View blueRedDivider;
		}

		/**
		 * Tag for remove buttons, carrying the member's id and nickname to the click listener.
		 */
		public static class UserHolder {
			String userId;
			String nickname;

			public UserHolder(final String id, final String name) {
				this.userId = id;
				this.nickname = name;
			}
		}
	}

	/**
	 * The map is shared by both buttons, and each adds its own key before logging, so the event
	 * records which choice was made.
	 */
	public static void onResendInviteClick(final Context context, final String inviteId, final String email,
			final String name) {

		final Map<String, String> stringParams = new HashMap<String, String>();
		
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.resend_invite_dialog_title))
				.setMessage(context.getString(R.string.resend_invite_dialog_message, email))
				.setPositiveButton(context.getString(R.string.resend_invite_dialog_position_button), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The resend runs in a background task using only the invite id; the email
						// is used just for the dialog message.
						new ResendInviteTask(context, inviteId).execute();
						
						//Record events
						stringParams.put("Confirm", "true");
						FlurryAgent.logEvent("GroupMgmt_ResendInvite", stringParams);
						AnalyticsHelper.sendEvent(context, "account_management", "button_pressed", "resend_invite_confirm", null);
					}
				}).setNegativeButton(context.getString(R.string.resend_invite_dialog_negative_button), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Record events
						stringParams.put("Cancel", "true");
						FlurryAgent.logEvent("GroupMgmt_ResendInvite", stringParams);
						AnalyticsHelper.sendEvent(context, "account_management", "button_pressed", "resend_invite_cancel", null);
					}
				})

				.create();

		dialog.show();
		
		// Sent as soon as the dialog is shown, before the user picks an option.
		AnalyticsHelper.sendEvent(context, "account_management", "button_pressed", "resend_invite_show", null);
	}

	/**
	 * Same flow as resend, but the message names the invitee and confirming starts
	 * CancelInviteTask.
	 */
	public static void onCancelInviteClick(final Context context, final String inviteId, final String name) {

		final Map<String, String> stringParams = new HashMap<String, String>();
		
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.cancel_invite_dialog_title))
				.setMessage(context.getString(R.string.cancel_invite_dialog_message, name))
				.setPositiveButton(context.getString(R.string.cancel_invite_dialog_position_button), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						new CancelInviteTask(context, inviteId).execute();
						
						//Record events
						stringParams.put("Confirm", "true");
						FlurryAgent.logEvent("GroupMgmt_CancelInvite", stringParams);
						AnalyticsHelper.sendEvent(context, "account_management", "button_pressed", "cancel_invite_confirm", null);
					}
				}).setNegativeButton(context.getString(R.string.cancel_invite_dialog_negative_button), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Record events
						stringParams.put("Cancel", "true");
						FlurryAgent.logEvent("GroupMgmt_CancelInvite", stringParams);
						AnalyticsHelper.sendEvent(context, "account_management", "button_pressed", "cancel_invite_cancel", null);
					}
				}).create();
		dialog.show();
		
		// Sent right after the dialog appears, independent of the choice made.
		AnalyticsHelper.sendEvent(context, "account_management", "button_pressed", "cancel_invite_show", null);
	}

	/**
	 * Confirming freezes the user in this group through FreezeUserTask; the dialog uses the
	 * fragment's activity, so it needs the fragment to be attached.
	 */
	public void onFreezeAccount(final String id, final String nickname) {

		final Map<String, String> stringParams = new HashMap<String, String>();
		
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.freeze_account_dialog_title))
				.setMessage(getString(R.string.freeze_account_dialog_message, nickname))
				.setPositiveButton(getString(R.string.freeze_account_dialog_position_button), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						new FreezeUserTask(getActivity(), mGroupId, id).execute();
						
						//Record events
						stringParams.put("Confirm", "true");
						FlurryAgent.logEvent("GroupMgmt_FreezeAccount", stringParams);
						AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "freeze_account_confirm", null);
					}
				}).setNegativeButton(getString(R.string.freeze_account_dialog_negative_button), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Record events
						stringParams.put("Cancel", "true");
						FlurryAgent.logEvent("GroupMgmt_FreezeAccount", stringParams);
						AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "freeze_account_cancel", null);
					}
				}).create();
		dialog.show();
		
		// Logs that the dialog was shown, separately from the confirm or cancel events.
		AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "freeze_account_show", null);
	}

	/**
	 * Confirming removes the member from mGroupId with RemoveMemberFromGroupTask; the message
	 * names the member by nickname.
	 */
	public void onRemoveAccount(final String id, final String nickname) {
		
		final Map<String, String> stringParams = new HashMap<String, String>();
		
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.remove_account_dialog_title))
				.setMessage(getString(R.string.remove_account_dialog_message, nickname))
				.setPositiveButton(getString(R.string.remove_account_dialog_position_button), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The list refreshes only through the store callbacks, not directly from
						// this task.
						new RemoveMemberFromGroupTask(getActivity(), mGroupId, id).execute();
						
						//Record events
						stringParams.put("Confirm", "true");
						FlurryAgent.logEvent("GroupMgmt_RemoveAccount", stringParams);
						AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "remove_account_confirm", null);
					}
				}).setNegativeButton(getString(R.string.remove_account_dialog_negative_button), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Record events
						stringParams.put("Cancel", "true");
						FlurryAgent.logEvent("GroupMgmt_RemoveAccount", stringParams);
						AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "remove_account_cancel", null);
					}
				}).create();

		dialog.show();
		
		// Logs that the dialog was shown, before any button is pressed.
		AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "remove_account_show", null);
	}

}
