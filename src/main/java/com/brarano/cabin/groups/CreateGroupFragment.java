/*
 * Builds the screen where a user names a group and picks its type, either for a new group or for
 * editing one passed in the arguments. Every way of choosing a type goes through
 * onGroupTypeSelected: a grid cell, one of three suggestion rows, the saved bundle, the type the
 * instance already holds, or a random pick. That method stores mSelectedType, swaps the header
 * icon and refreshes the grid, whose adapter reads the choice back through getSelectedGroupType.
 * The action bar label depends on edit mode and on whether the name is empty. Pressing it either
 * hands a CreateGroupDetails to the hosting GroupCreationListener activity or reports the step as
 * skipped.
 */
package com.brarano.cabin.groups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brarano.api.model.GroupType;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.cabin.R;
import com.brarano.cabin.accounts.CabinSignupActivity;
import com.brarano.cabin.base.CabinOnboardingFragment;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

import java.util.Random;

/**
 * The SelectedGroupTypeSource interface lets the GroupTypeAdapter built in onCreateView ask this
 * fragment for the current type.
 */
public class CreateGroupFragment extends CabinOnboardingFragment implements GroupTypeAdapter.SelectedGroupTypeSource {

    @SuppressWarnings("unused")
    private static final String TAG = CreateGroupFragment.class.getSimpleName();

    /**
     * Under this key, onSaveInstanceState writes the selected type's server id, and onCreateView
     * turns it back into a type with GroupType.fromServerId.
     */
    protected static final String BUNDLE_SELECTED_GROUP_TYPE = "BundleGroupType";

    protected ImageSwitcher mGroupIcon;
    protected EditText mGroupName;
    protected GridView mGroupTypes;
    protected TextView mGroupSuggestion1;
    protected TextView mGroupSuggestion2;
    protected TextView mGroupSuggestion3;
    protected ImageView mGroupSuggestionImage1;
    protected ImageView mGroupSuggestionImage2;
    protected ImageView mGroupSuggestionImage3;

    /**
     * onGroupTypeSelected compares against this field by identity, so assigning it directly skips
     * the icon change and the grid refresh.
     */
    protected GroupType mSelectedType;

    /**
     * Every label that updateActionBarAction sets (skip, Next or Save) uses this one listener, and
     * onActionClicked decides what to do from the name text.
     */
    protected View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onActionClicked();
        }
    };

    /**
     * decorateGroupTypeView puts each suggestion row's GroupSuggestion in the tag of the row's
     * parent view. A click selects that type and replaces whatever name was typed with the
     * suggested string. Views without such a tag are ignored.
     */
    protected View.OnClickListener mSuggestionSelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof GroupSuggestion) {
                GroupSuggestion suggestion = (GroupSuggestion) v.getTag();
                onGroupTypeSelected(suggestion.type);
                mGroupName.setText(getString(suggestion.nameId));
                AnalyticsHelper.sendEvent(mAnalyticsTracker , "groups", "button_pressed", "create_click_suggested_" + suggestion.type.toString(), null);
                FlurryAgent.logEvent("CreateGroup_Suggested" + suggestion.type.toString());
            }
        }
    };

    /**
     * With no group argument, isEditing returns false and the screen runs in create mode. The
     * empty bundle still makes getArguments non-null.
     */
    public static CreateGroupFragment newInstance() {
        CreateGroupFragment fragment = new CreateGroupFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The group goes under "ArgumentGroup", the key that isEditing and onCreateView read. A null
     * group behaves like newInstance().
     */
    public static CreateGroupFragment newInstance(CabinGroup group) {
        CreateGroupFragment fragment = new CreateGroupFragment();
        Bundle args = new Bundle();
        args.putParcelable("ArgumentGroup", group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_group, null);

        mGroupIcon = (ImageSwitcher) view.findViewById(R.id.group_create_icon);
        mGroupName = (EditText) view.findViewById(R.id.group_create_name);
        mGroupTypes = (GridView) view.findViewById(R.id.group_create_types);

        mGroupSuggestion1 = (TextView) view.findViewById(R.id.group_create_suggestion1_text);
        mGroupSuggestion2 = (TextView) view.findViewById(R.id.group_create_suggestion2_text);
        mGroupSuggestion3 = (TextView) view.findViewById(R.id.group_create_suggestion3_text);

        mGroupSuggestionImage1 = (ImageView) view.findViewById(R.id.group_create_suggestion1_image);
        mGroupSuggestionImage2 = (ImageView) view.findViewById(R.id.group_create_suggestion2_image);
        mGroupSuggestionImage3 = (ImageView) view.findViewById(R.id.group_create_suggestion3_image);

        // The diameter is read once and captured by the factory, so both switcher children get the
        // same fixed square size.
        final int iconDiameter = getActivity().getResources().getDimensionPixelSize(R.dimen.group_create_image_diameter);

        // The ImageSwitcher calls this factory to build its two child views. Each is half
        // transparent and center-cropped so any icon fills the square.
        mGroupIcon.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView view = new ImageView(getActivity());
                view.setAlpha(0.5f);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(iconDiameter, iconDiameter);
                view.setLayoutParams(params);
                return view;
            }
        });

        // "enter" at the end of the group name should close the keyboard.
        mGroupName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter hides the keyboard. Returning false still lets
                // the EditText handle the key itself.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mGroupName.getWindowToken(),0);
                }

                return false;
            }
        });

        mGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // the action title depends on whether a name has been entered.
                if (getActivity() instanceof GroupCreationListener) {
                    // Typing into an empty field, for example "Smiths", changes the create-mode
                    // label from skip to Next. Passing isEditing() keeps edit mode on Save.
                    updateActionBarAction(isEditing());
                }
            }
        });

        mGroupTypes.setAdapter(new GroupTypeAdapter(getActivity(), this));
        mGroupTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem gives the GroupType shown in the clicked cell.
                GroupType type = ((GroupTypeAdapter) mGroupTypes.getAdapter()).getItem(position);
                onGroupTypeSelected(type);
                AnalyticsHelper.sendEvent(mAnalyticsTracker , "groups", "button_pressed", "create_click_" + type.toString(), null);
                FlurryAgent.logEvent("CreateGroup_Type" + type.toString());

                // close the keyboard if it's open.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mGroupName.getWindowToken(),0);
            }
        });

        // The three fixed suggestions are Family, Work and Friends, each with its own name string.
        decorateGroupTypeView(mGroupSuggestion1, mGroupSuggestionImage1, new GroupSuggestion(GroupType.Family, R.string.group_create_suggestion_family));
        decorateGroupTypeView(mGroupSuggestion2, mGroupSuggestionImage2, new GroupSuggestion(GroupType.Work, R.string.group_create_suggestion_work));
        decorateGroupTypeView(mGroupSuggestion3, mGroupSuggestionImage3, new GroupSuggestion(GroupType.Friends, R.string.group_create_suggestion_friends));

        // The type source is chosen in this order: a group being edited, then a saved bundle, then
        // a type this instance already holds (for example when its view is rebuilt), then a random
        // pick.
        CabinGroup groupToEdit = null;
        if (getArguments() != null) {
            groupToEdit = (CabinGroup) getArguments().getParcelable("ArgumentGroup");
        }

        if (groupToEdit != null) {
            mGroupName.setText(groupToEdit.getName());
            onGroupTypeSelected(groupToEdit.getType());
            updateActionBarAction(true);
        } else if ((savedInstanceState != null) && savedInstanceState.containsKey(BUNDLE_SELECTED_GROUP_TYPE)) {
            onGroupTypeSelected(GroupType.fromServerId(savedInstanceState.getInt(BUNDLE_SELECTED_GROUP_TYPE)));
        } else if (mSelectedType != null) {
            // The field is cleared first because onGroupTypeSelected ignores a type equal to the
            // current one. Without the reset, the freshly inflated icon switcher would stay blank.
            GroupType newType = mSelectedType;
            mSelectedType = null;
            onGroupTypeSelected(newType);
        } else {
            // choose a random group type icon to show.
            Random random = new Random(System.currentTimeMillis());
            // nextInt(n) returns 0 to n-1, so any GroupType constant can come up.
            int randomIconIndex = random.nextInt(GroupType.values().length);

            onGroupTypeSelected(GroupType.values()[randomIconIndex]);
        }

        return view;
    }

    /**
     * Clicks that arrive after the fragment is detached are dropped. An empty name counts as a
     * skip and goes to onSkipCreateGroup, and that includes edit mode. A non-empty name goes
     * through onSave to onSaveCreateGroup.
     */
    protected void onActionClicked() {
        if (getActivity() == null) {
            return;
        }

        // close the keyboard if it's open.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mGroupName.getWindowToken(),0);

        // onSave tests the same emptiness condition, so for a non-empty name it returns details
        // and not null.
        if (!TextUtils.isEmpty(mGroupName.getText())) {
            CreateGroupDetails details = onSave();

            if (details != null && getActivity() instanceof GroupCreationListener) {
                ((GroupCreationListener) getActivity()).onSaveCreateGroup(details);
                AnalyticsHelper.sendEvent(mAnalyticsTracker , "groups", "button_pressed", "create_group_save", null);
                FlurryAgent.logEvent("CreateGroup_SaveGroupDetails");
            }
        } else if (getActivity() instanceof GroupCreationListener) {
            ((GroupCreationListener) getActivity()).onSkipCreateGroup();
            AnalyticsHelper.sendEvent(mAnalyticsTracker , "login", "button_pressed", "signup_skip_create_group", null);
            FlurryAgent.logEvent("Signup_SkipGroup");
        }
    }

    /**
     * Fills one suggestion row. The listener and tag go on the text view's parent so the whole row
     * responds, which requires that parent to be a View. When GroupTypeHelper has no icon, the
     * image keeps whatever the layout gave it.
     */
    protected void decorateGroupTypeView(TextView view, ImageView image, GroupSuggestion suggestion) {
        view.setText(getString(suggestion.nameId));

        Drawable icon = GroupTypeHelper.getIcon(getActivity(), suggestion.type);
        if (icon != null) {
            image.setImageDrawable(icon);
        }

        ((View) view.getParent()).setOnClickListener(mSuggestionSelectedListener);
        ((View) view.getParent()).setTag(suggestion);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title and action are set only when the host implements GroupCreationListener.
        // isEditing chooses between the edit and create titles.
        if (getActivity() instanceof GroupCreationListener) {
            setTitle(isEditing() ? R.string.group_edit_title : R.string.group_create_title);
            updateActionBarAction(isEditing());
        }
    }

    /** A group to edit was passed (see newInstance(CabinGroup)). */
    private boolean isEditing() {
        return getArguments() != null && getArguments().getParcelable("ArgumentGroup") != null;
    }

    /**
     * The label rules are: actionSave gives Save; otherwise an empty or not-yet-created name field
     * gives a skip label; a non-empty name gives Next.
     */
    private void updateActionBarAction(boolean actionSave) {
        if (getActivity() instanceof GroupCreationListener) {
            if (actionSave) {
                setAction(R.string.save, mActionClickListener);
            } else {
                if ((mGroupName == null) || TextUtils.isEmpty(mGroupName.getText())) {
                    // Only the signup host gets the signup skip text, and it also has back
                    // navigation turned off through setBackEnabled(false).
                    if (getActivity() instanceof CabinSignupActivity) {
                        setAction(R.string.group_create_skip, mActionClickListener);
                        setBackEnabled(false);
                    } else {
                        setAction(R.string.group_create_skip_existing_user, mActionClickListener);
                    }
                } else {
                    setAction(R.string.next, mActionClickListener);
                }
            }
        }
    }

    /**
     * Selecting the type that is already current does nothing, which avoids reloading the icon and
     * redrawing the grid.
     */
    protected void onGroupTypeSelected(GroupType type) {
        // nothing to do when the same type is selected again
        if (type != mSelectedType) {
            mSelectedType = type;
            mGroupIcon.setImageResource(GroupTypeHelper.getDarkIconId(mSelectedType));

            // notify the list
            if (mGroupTypes.getAdapter() instanceof ArrayAdapter) {
                ((ArrayAdapter) mGroupTypes.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Any earlier error on the field is cleared first. An empty name puts an error on the field
     * and returns null. Otherwise the untrimmed text and the current type go into the details, and
     * since TextUtils.isEmpty checks only length, a name made of spaces passes.
     */
    protected CreateGroupDetails onSave() {
        CreateGroupDetails details = null;
        mGroupName.setError(null);

        if (TextUtils.isEmpty(mGroupName.getText())) {
            mGroupName.setError(getString(R.string.group_create_error_no_name));
        } else {
            details = new CreateGroupDetails(mGroupName.getText().toString(), mSelectedType);
        }

        return details;
    }

    @Override
    public GroupType getSelectedGroupType() {
        return mSelectedType;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no type, the key is left out and onCreateView falls through to its later branches.
        if (mSelectedType != null) {
            outState.putInt(BUNDLE_SELECTED_GROUP_TYPE, mSelectedType.getServerId());
        }
    }

    /**
     * Pairs a group type with the string resource id of its suggested name. The click listener and
     * decorateGroupTypeView read both fields directly.
     */
    protected static class GroupSuggestion {
        GroupType type;
        int nameId;

        public GroupSuggestion(GroupType type, int nameId) {
            this.type = type;
            this.nameId = nameId;
        }
    }
}
