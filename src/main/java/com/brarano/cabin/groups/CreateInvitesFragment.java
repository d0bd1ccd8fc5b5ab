/*
 * Runs the invite step of group setup: the user types or picks from contacts a nickname and email,
 * and each entry is validated and then handed to the hosting activity. Every list change goes
 * through the activity, cast to GroupInviteListener, which owns the invitee list; the fragment
 * only reads it back to fill the saved-invites list and to enforce the member limit. A saved entry
 * passes local checks first (email format, duplicates, member limit) and then an asynchronous
 * remote check. That check either adds the invitee directly or shows a dialog whose onContinue
 * callback does the adding. Finishing runs the same validation with an empty form allowed, then
 * tells the activity to finish inviting.
 */
package com.brarano.cabin.groups;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.Cabin;
import com.brarano.api.model.Invitee;
import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v2.model.InviteCheckStatus;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinOnboardingFragment;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.utils.CursorUtils;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Also receives the user-group cursor that decides whether the Cabin-users button shows, and the
 * answer from the possible-iOS-user dialog.
 */
@SuppressWarnings("JavadocReference")
public class CreateInvitesFragment extends CabinOnboardingFragment implements LoaderManager.LoaderCallbacks<Cursor>, PossibleiOSInviteFragment.OnPossibleiOSInviteResponse {
    private static final String TAG = CreateInvitesFragment.class.getSimpleName();

    protected TextView mGroupName;
    protected EditText mInviteeNickname;
    protected EditText mInviteeEmail;
    /**
     * Opens the address book picker; hidden when no installed app handles the pick intent.
     */
    protected View mViewContacts;
    /**
     * Opens selection of existing Cabin users; only ever made visible by onLoadFinished.
     */
    protected View mViewOther;
    protected Button mSaveInvite;
    protected ListView mSavedInvites;
    protected View mDoneButton;

    /**
     * Kept apart from the TextView so setGroupName can run before the view exists; onResume copies
     * it into mGroupName.
     */
    protected String mGroupNameValue;

    /**
     * Both keys are left out of the arguments when the value is empty, so later reads get null.
     */
    protected static final String ARGUMENT_GROUP_ID = "ArgumentGroupId";
    protected static final String ARGUMENT_GROUP_NAME = "ArgumentGroupName";

    /**
     * Computed in onActivityCreated from dimension resources.
     */
    protected int mViewOtherTotalHeight;
    /**
     * Cleared in onAttach when no activity can answer mChooseFromAddressBookIntent.
     */
    protected boolean mCanSupportAddressBook = true;
    protected Intent mChooseFromAddressBookIntent =
            new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

    // Group max members is a special-case where we're off by one during invite moderation.
    // The invite screen includes the member of the channel issuing the invite thus
    // the invitee count should always be incremented by 1 as well when performing any
    // invite validation tests.
    protected int mGroupMaxMembers;
    /**
     * Example: with a maximum of 10 members this is 9; a save is refused once the saved invitees
     * plus the issuing member exceed 9, so 8 saved invitees still allow one more.
     */
    protected int mMaxInvitees;

    @SuppressLint("SimpleDateFormat")
    protected static final SimpleDateFormat DEBUG_EMAIL_KEY = new SimpleDateFormat("MMdd");
    protected static final String DEBUG_DEFAULT_NICKNAME = "Monkey-";

    protected static final String DEBUG_FIELDS_SHORTHAND = "q";

    /**
     * Empty or null ids and names are not stored, so the fragment sees them the same as absent.
     */
    public static CreateInvitesFragment newInstance(String groupId, String groupName) {
        CreateInvitesFragment fragment = new CreateInvitesFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(groupId)) {
            args.putString(ARGUMENT_GROUP_ID, groupId);
        }

        if (!TextUtils.isEmpty(groupName)) {
            args.putString(ARGUMENT_GROUP_NAME, groupName);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this no-argument constructor, so state comes only from
     * arguments.
     */
    public CreateInvitesFragment() {
        // Required empty public constructor
        mChooseFromAddressBookIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);

        mGroupMaxMembers = Cabin.DEFAULT_MAXIMUM_GROUP_SIZE;
        mMaxInvitees = mGroupMaxMembers - 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_group_invites, container, false);

        // Read on every view creation so a recreated fragment gets the name from its arguments
        // again.
        mGroupNameValue = getArguments() != null ? getArguments().getString(ARGUMENT_GROUP_NAME) : null;

        mGroupName = (TextView) view.findViewById(R.id.group_create_name);
        mInviteeNickname = (EditText) view.findViewById(R.id.group_create_invite_name);
        mInviteeEmail = (EditText) view.findViewById(R.id.group_create_invite_email);
        mViewContacts = view.findViewById(R.id.group_create_invite_address_book);
        mSaveInvite = (Button) view.findViewById(R.id.group_create_save_invite);
        mSavedInvites = (ListView) view.findViewById(R.id.group_create_saved_invites);
        mViewOther = view.findViewById(R.id.group_create_view_members);

        mViewContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Request code 0 is the one onActivityResult checks for.
                    startActivityForResult(mChooseFromAddressBookIntent, 0);
                    AnalyticsHelper.sendEvent(mAnalyticsTracker,
                            "groups",
                            "button_pressed",
                            "invite_from_contacts",
                            null);
                    FlurryAgent.logEvent("Invite_AddFromContacts");
                }
            }
        });

        // onAttach runs before onCreateView, so the flag it set is applied here to the newly
        // inflated view.
        if (!mCanSupportAddressBook) {
            mViewContacts.setVisibility(View.GONE);
        }

        mViewOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Without a GroupInviteListener host the click only logs analytics.
                    if (getActivity() instanceof GroupInviteListener) {
                        GroupInviteListener invitedListener = (GroupInviteListener) getActivity();
                        invitedListener.onSelectCabinUsers();
                    }
                    AnalyticsHelper.sendEvent(mAnalyticsTracker,
                            "groups",
                            "button_pressed",
                            "invite_cabin_users",
                            null);
                    FlurryAgent.logEvent("Invite_AddFromCabinUsers");
                }
            }
        });

        // Starts disabled; the watcher below enables it once either field has text.
        mSaveInvite.setEnabled(false);

        TextWatcher enableSave = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables on any non-empty change in whichever field fired, without looking at the
                // other field.
                if (!mSaveInvite.isEnabled() && !TextUtils.isEmpty(s)) {
                    mSaveInvite.setEnabled(true);
                }

                // Disables only when both fields are empty. Example: email typed, then cleared
                // while a nickname remains, keeps Save enabled.
                if (mSaveInvite.isEnabled() &&
                        TextUtils.isEmpty(mInviteeEmail.getText()) &&
                        TextUtils.isEmpty(mInviteeNickname.getText())) {
                    mSaveInvite.setEnabled(false);
                }
            }
        };

        // One watcher serves both fields, so the enabled state reflects both.
        mInviteeEmail.addTextChangedListener(enableSave);
        mInviteeNickname.addTextChangedListener(enableSave);

        mSaveInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Not finishing, so an empty form is an error rather than a pass.
                    onSaveInvite(false, null);

                    AnalyticsHelper.sendEvent(mAnalyticsTracker,
                            "groups",
                            "button_pressed",
                            "save_an_invite",
                            null);
                    FlurryAgent.logEvent("Invite_SaveInvite");
                }
            }
        });

        mDoneButton = view.findViewById(R.id.group_create_done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });

        // Loader id 0 queries whether any other user shares a group; the result drives mViewOther.
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Two default button heights, one padding and two vertical margins. Example: 48 px
        // buttons, 16 px padding and 8 px margins give 96 + 16 + 16 = 128 px.
        mViewOtherTotalHeight =
                (getActivity().getResources().
                        getDimensionPixelSize(R.dimen.button_default_height)) * 2 +
                getActivity().getResources().
                        getDimensionPixelSize(R.dimen.group_create_padding) +
                getActivity().getResources().
                        getDimensionPixelOffset(R.dimen.group_invite_button_vertical_margin) * 2;

        // The title bar action does the same as the Done button.
        setTitle(R.string.group_create_invites_title)
                .setAction(R.string.group_create_invites_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDoneClicked();
                    }
                });
    }

    /**
     * Runs full validation with finishing set, so a half-filled form blocks leaving; the runnable
     * tells the host to finish only after validation (and any remote check) passes.
     */
    protected void onDoneClicked() {
        if (getActivity() instanceof GroupInviteListener) {
            onSaveInvite(true, new Runnable() {
                @Override
                public void run() {
                    GroupInviteListener invitedListener = (GroupInviteListener) getActivity();
                    invitedListener.onFinishedInviting();
                }
            });

            AnalyticsHelper.sendEvent(mAnalyticsTracker,
                    "groups",
                    "button_pressed",
                    "done_invites",
                    null);
            FlurryAgent.logEvent("Invite_DoneInvites");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Asks the package manager, at attach time, whether any app can handle the pick intent.
        final PackageManager packageManager = activity.getPackageManager();

        // Check if the device supports any address book applications.
        // If not don't display the button.
        final List<ResolveInfo> addressLookup = packageManager.queryIntentActivities(mChooseFromAddressBookIntent, 0);

        if (addressLookup == null || addressLookup.isEmpty()) {
            mCanSupportAddressBook = false;
            // Null on the first attach because the view is not inflated yet; onCreateView then
            // applies mCanSupportAddressBook.
            if (mViewContacts != null) {
                mViewContacts.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied here so a name passed through setGroupName while the view was gone still shows.
        mGroupName.setText(mGroupNameValue);

        if (getActivity() instanceof GroupInviteListener) {
            // Rebuilds the list from the host's current invitees, picking up changes made on other
            // screens.
            updateSavedInvitesAdapter();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the address book pick uses request code 0; cancelled picks leave the fields as they
        // are.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Cursor cursor = null;
            try {
                // URI of the picked address book record
                Uri result = data.getData();
                // Queries the whole picked row; only the first row is read.
                cursor = getActivity().getContentResolver().query(result, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    // Both columns go through CursorUtils.safeGetString, so a row lacking one of
                    // them does not prevent reading the other.
                    String nickname = CursorUtils.safeGetString(cursor, ContactsContract.Contacts.DISPLAY_NAME);
                    mInviteeNickname.setText(nickname);

                    String address = CursorUtils.safeGetString(cursor, ContactsContract.CommonDataKinds.Email.DATA);
                    mInviteeEmail.setText(address);
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a column throws.
                CursorUtils.safeClose(cursor);
            }
        }
    }

    /**
     * Returns this so calls can be chained; only the stored value changes until onResume.
     */
    public CreateInvitesFragment setGroupName(String groupName) {
        mGroupNameValue = groupName;

        return this;
    }

    /**
     * Validates the entered invite and, if it has an email, checks it remotely before adding it
     * to the GroupInviteListener's invitees.
     */
    protected void onSaveInvite(final boolean isFinishingInvite, final Runnable validationSuccessAction) {
        // Clears earlier errors so only problems from this attempt are shown.
        mInviteeEmail.setError(null);
        mInviteeNickname.setError(null);

        boolean isInputOk = true;

        final String name = mInviteeNickname.getText().toString();
        final String email = mInviteeEmail.getText().toString();

        // When finishing, an empty form passes and skips to the success action; any input must
        // then be a full, valid invite.
        if (isFinishingInvite) {
            if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(email)) {
                if (!validateEmail(email)) {
                    isInputOk = false;
                } else if (TextUtils.isEmpty(name)) {
                    mInviteeNickname.setError(getString(R.string.error_name_required));
                    mInviteeNickname.requestFocus();
                    isInputOk = false;
                }
            }
        } else {
            // When saving, both a valid email and a name are required.
            if (!validateEmail(email)) {
                isInputOk = false;
            } else if (TextUtils.isEmpty(name) && !isFinishingInvite) {
                mInviteeNickname.setError(getString(R.string.error_name_required));
                mInviteeNickname.requestFocus();
                isInputOk = false;
            }
        }

        if (isInputOk && getActivity() instanceof GroupInviteListener) {
            if (!TextUtils.isEmpty(email)) {
                // Channel owner is calculated in the total count.
                int invitees = ((GroupInviteListener) getActivity()).getInvitees().size() + 1;
                // Counts the issuing member too. Example: maximum 5, mMaxInvitees 4; with 3 saved
                // invitees the count is 4 and passes, with 4 it is 5 and is refused.
                if (invitees > mMaxInvitees) {
                    mInviteeNickname.setError(getString(R.string.invite_error_max_members, mGroupMaxMembers));
                    mInviteeNickname.requestFocus();
                    isInputOk = false;
                }
            }
        }

        // Check if email is a potential iOS-only user.
        // 1. Perform the check
        // 2. If the user is a potential iOS-only user, display a dialog; its callback adds the
        // member to the list if the user decides to proceed.
        if (isInputOk) {
            // Only an email triggers the remote check; a validated empty form in finishing mode
            // goes straight to the success action.
            if (!TextUtils.isEmpty(email)) {
                Invitee invitee = new InviteeImpl(email, name);

                // Passes the group id from the arguments, or null when none was given.
                new CheckInviteeEmailTask(getActivity(), getArguments() != null ? getArguments().getString(ARGUMENT_GROUP_ID) : null) {
                    @Override
                    protected void onPostExecute(InviteCheckStatus.CheckedInviteeStatus checkedInviteeStatus) {
                        super.onPostExecute(checkedInviteeStatus);

                        // Without network, or for a status other than the two handled, nothing is
                        // added and the success action does not run.
                        if (mHasNetwork) {
                            // Adds first, then runs the success action, so finishing includes the
                            // last typed invitee.
                            if (InviteCheckStatus.CheckedInviteeStatus.Ok.equals(checkedInviteeStatus)) {
                                CreateInvitesFragment.this.addMemberToList(isFinishingInvite, email, name);
                                if (validationSuccessAction != null) {
                                    validationSuccessAction.run();
                                }
                            } else if (InviteCheckStatus.CheckedInviteeStatus.possibleiOSOnlyUser.equals(checkedInviteeStatus)) {
                                Log.d(CreateInvitesFragment.TAG, "Invitee is possible iOS user");
                                // The dialog gets its own copy of the invitee and the finishing
                                // flag; onContinue or onCancel receives the user's choice.
                                PossibleiOSInviteFragment dialog = PossibleiOSInviteFragment.newInstance(isFinishingInvite, new InviteeImpl(email, name));
                                dialog.show(getChildFragmentManager(), "dialog");
                            }
                        }
                    }
                }.execute(invitee);
            } else if (validationSuccessAction != null) {
                validationSuccessAction.run();
            }
        }
    }

    /**
     * Builds a new adapter over the host's live list each time instead of notifying the old one.
     */
    @SuppressLint("NewApi")
    protected void updateSavedInvitesAdapter() {
        if (getActivity() instanceof GroupInviteListener) {
            GroupInviteListener listener = (GroupInviteListener) getActivity();
            mSavedInvites.setAdapter(new SavedInvitesAdapter(getActivity(), this, listener.getInvitees()));
        }
    }

    /**
     * When finishing, the list refresh, limit warning and keyboard hiding are skipped, since the
     * screen is about to be left.
     */
    protected void addMemberToList(final boolean isFinishingInvite, String email, String name) {
        if (getActivity() instanceof GroupInviteListener) {
            GroupInviteListener listener = (GroupInviteListener) getActivity();
            listener.onAddInvitee(new InviteeImpl(email, name));
            if (!isFinishingInvite) {
                updateSavedInvitesAdapter();

                // Channel owner is calculated in the total count.
                // Check if the max number of members have been reached.
                int invitees = listener.getInvitees().size() + 1;
                // Warns right after adding the invitee that fills the group, before another save
                // is tried.
                if (invitees > mMaxInvitees) {
                    mInviteeNickname.setError(getString(R.string.invite_error_max_members, mGroupMaxMembers));
                }

                // Hide the keyboard once an invitee has been added.
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mInviteeNickname.getWindowToken(), 0);
            }

            // Clearing the fields fires the watcher as well; Save is then disabled explicitly.
            mInviteeNickname.setText(null);
            mInviteeEmail.setText(null);
            mSaveInvite.setEnabled(false);
        }
    }

    /**
     * Checks in order and stops at the first failure, setting the error and focus on the email
     * field: empty, bad format, already invited. Returns false with no error when detached.
     */
    protected boolean validateEmail(final String email) {
        boolean validated = false;
        if (getActivity() == null) {
            validated = false;
        } else if (TextUtils.isEmpty(email)) {
            mInviteeEmail.setError(getString(R.string.error_email_required));
            mInviteeEmail.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mInviteeEmail.setError(getString(R.string.error_invalid_email));
            mInviteeEmail.requestFocus();
        } else if (getActivity() instanceof GroupInviteListener &&
                ((GroupInviteListener) getActivity()).hasInvitee(email)) {
            mInviteeEmail.setError(getString(R.string.invite_error_invite_duplicate, email));
            mInviteeEmail.requestFocus();
        } else {
            validated = true;
        }
        return validated;
    }

    /**
     * Selects group rows whose userId differs from the current user, and the sort clause carries
     * LIMIT 1 so at most one row returns.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only needs to know whether any other user shares a group.
        return new CursorLoader(getActivity(),
                CircusContentContract.UserGroupData.CONTENT_URI,
                new String[] { "_id" },
                "userId != ?",
                new String[] { CurrentUserHelper.getCurrentUserId(getActivity()) },
                "_id ASC LIMIT 1");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Any row shows the button; an empty or null cursor leaves the visibility unchanged.
        if (data != null && data.getCount() > 0) {
            mViewOther.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onContinue(boolean isFinishingInvites, ArrayList<Invitee> invitees) {
        for (int i = 0; i < invitees.size(); i++) {
            // Only the last invitee carries the finishing flag, so earlier ones still refresh the
            // list. Example: finishing with 3 invitees passes false, false, true.
            addMemberToList(isFinishingInvites && i == (invitees.size() - 1),
                    invitees.get(i).getEmail(),
                    invitees.get(i).getName());
        }

        // Finishes only after every invitee from the dialog is added.
        if (isFinishingInvites && getActivity() instanceof GroupInviteListener) {
            ((GroupInviteListener) getActivity()).onFinishedInviting();
        }
    }

    /**
     * Declining adds nothing, and the typed fields keep their text.
     */
    @Override
    public void onCancel() {

    }

    /**
     * Shows the host's invitees, each with a delete button that removes it through the listener.
     */
    protected static class SavedInvitesAdapter extends ArrayAdapter<Invitee> {
        protected CreateInvitesFragment mFragment;

        public SavedInvitesAdapter(Context context,
                                   CreateInvitesFragment fragment,
                                   List<Invitee> objects
        ) {
            // Resource id -1 because getView inflates its own row layout.
            super(context, -1, objects);
            mFragment = fragment;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows get their holder and delete listener once; recycled rows reuse both.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.invitee_item, null);
                final ViewHolder holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.email = (TextView) convertView.findViewById(R.id.email);
                holder.deleteButton = convertView.findViewById(R.id.delete_invitee);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void onClick(View v) {
                        // The context is the activity passed to the adapter, so this reaches the
                        // same listener the fragment uses.
                        if (getContext() instanceof GroupInviteListener) {
                            GroupInviteListener listener = (GroupInviteListener) getContext();
                            // Reads the email from the tag when clicked, since the row may have
                            // been rebound since the listener was made.
                            final String email = (String) v.getTag();

                            if (!TextUtils.isEmpty(email)) {
                                // Refreshes only when the listener reports a removal.
                                if (listener.removeInvitee(email)) {
                                    mFragment.updateSavedInvitesAdapter();

                                    AnalyticsHelper.sendEvent(getContext(),
                                            "groups",
                                            "button_pressed",
                                            "remove_saved_invite",
                                            null);
                                    FlurryAgent.logEvent("Invite_RemoveSavedInvite");
                                }
                            }
                        }
                    }
                });
                convertView.setTag(holder);
            }

            Invitee invitee = getItem(position);

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.name.setText(invitee.getName());
            holder.email.setText(invitee.getEmail());
            // Re-tagged on every bind so a recycled row deletes its current invitee.
            holder.deleteButton.setTag(invitee.getEmail());

            return convertView;
        }

        // ViewHolder pattern.
        private static class ViewHolder {
            TextView name;
            TextView email;
            View deleteButton;
        }
    }
}
