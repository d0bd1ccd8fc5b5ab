/*
 * Builds the app's navigation slider as a list fragment whose rows come from the Item enum, plus
 * two header buttons for sharing the app and sending feedback by email. onCreateView wires the
 * buttons and reads the group id, and onActivityCreated then fills a SimpleAdapter with row maps.
 * A row click logs analytics, hides the soft keyboard and offers the Item to the hosting activity,
 * which must implement OnNavigationSelectedListener. If the host declines, the fragment starts a
 * matching activity and finishes the current one.
 */
package com.brarano.cabin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brarano.cabin.base.CabinListFragment;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.location.MapListActivity;
import com.brarano.cabin.profile.AboutAppActivity;
import com.brarano.cabin.profile.GroupManagementActivity;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.SettingsUtils;
import com.brarano.utils.BuildUtils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationFragment extends CabinListFragment {

    /**
     * Keys of each row map: FIELD_TEXT and FIELD_ICON are bound to R.id.text and R.id.icon, while
     * FIELD_VALUE is never displayed and holds the enum name that onListItemClick turns back into
     * an Item.
     */
    protected static final String FIELD_TEXT = "text";

    protected static final String FIELD_ICON = "icon";

    protected static final String FIELD_VALUE = "value";

    public static final String TAG = NavigationFragment.class.getSimpleName();


    /**
     * Read from the fragment arguments in onCreateView and forwarded to GroupManagementActivity as
     * "ExtraGroupId".
     */
    protected String mGroupId;

    protected View mShareCabin;
    protected View mFeedback;
    private OnNavigationSelectedListener mListener;

    /**
     * Stays null until onActivityCreated, and onListItemClick reads rows back through it, so list
     * clicks depend on that step having run.
     */
    private SimpleAdapter mNavigationAdapter;


    /**
     * Returning true from onNavigationSelected means the host handled the item; false makes the
     * fragment start its own default activity, after first calling showNavigationSlider(false).
     */
    public interface OnNavigationSelectedListener {
        public boolean onNavigationSelected(Item selectedItem);
        public void showNavigationSlider(boolean show);
    }

    /**
     * Only Home, MapList, GroupManagement and AboutCabin are put into the list by
     * onActivityCreated; the id values skip 5 and are not read in this class.
     */
    public enum Item {

        MapList(0, R.string.map_list, R.drawable.slider_maps),
        YourReminders(1, R.string.title_your_todos, R.drawable.slider_view_reminders),
        Reminders(2, R.string.title_tasks, R.drawable.slider_reminder_icon),
        Calendar(3, R.string.title_calendar, R.drawable.slider_calendar_icon),
        GroupManagement(4, R.string.title_group_management, R.drawable.slider_group_mgmt),
        /**
         * Location carries -1 instead of a drawable resource, and it is not one of the items added
         * to the list here.
         */
        Location(6, R.string.title_activity_user_location, -1),
        Activity(7, R.string.title_cards, R.drawable.navigation_dropdown_activity_icon),
        Chats(8, R.string.title_chat, R.drawable.slider_start_chat),
        YourProfile(9, R.string.title_your_profile, R.drawable.slider_profile),
        LatestActivity(10, R.string.latest_activity_title, R.drawable.slider_profile),
        FamilyCompass(11, R.string.family_compass_slider_title, R.drawable.slider_compass_icon),
        ShareCabin(12, R.string.slider_share_app, R.drawable.slider_share),
        Home(13, R.string.slider_home, R.drawable.slider_home),
        AboutCabin(14, R.string.slider_about, R.drawable.slider_about);

        protected int id;
        protected int textId;
        protected int iconId;

        private Item(int id, int textId, int iconId) {
            this.id = id;
            this.textId = textId;
            this.iconId = iconId;
        }

        public int getId() {
            return this.id;
        }

        public int getTextId() {
            return this.textId;
        }

        public int getIconId() {
            return this.iconId;
        }
    }

    /**
     * The group id is stored through GroupsHelper.setArgument and read back by
     * GroupsHelper.getGroupIdFrom in onCreateView.
     */
    public static NavigationFragment newInstance(String groupId) {

        NavigationFragment fragment = new NavigationFragment();
        GroupsHelper.setArgument(fragment, groupId);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement the listener fails the cast here, and it is rethrown
        // with a message naming that activity.
        try {
            mListener = (OnNavigationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNavigationSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // mListener is only ever set to the attached activity, so this clears it; a later click
        // then sees null and falls back to starting activities itself.
        if (mListener instanceof Activity) {
            mListener = null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        /* Get group ID from arguments. */
        mGroupId = GroupsHelper.getGroupIdFrom(this);

        // inflate this stuff

        View view = inflater.inflate(R.layout.fragment_navigation, container, false);

        // Delegates the whole share flow to SettingsUtils with the "navigation" category and the
        // "Nav_ShareCabin" label.
        mShareCabin = view.findViewById(R.id.share_cabin);
        mShareCabin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsUtils.shareCabin(getActivity(), mAnalyticsTracker, "navigation", "Nav_ShareCabin");
            }
        });

        mFeedback = view.findViewById(R.id.send_feedback);
        mFeedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One map is shared by both dialog buttons, and each button adds its own key
                // before logging the same "Nav_SendFeedback" event.
                final Map<String, String> feedbackParameters = new HashMap<String, String>();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.settings_feedback_description);
                builder.setPositiveButton(R.string.settings_feedback_send_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_SEND with the message/rfc822 type asks the system for an
                        // email-capable app, with the support address and subject filled in.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_feedback_subject));
                        // When no app can handle the intent, the early return skips the
                        // "ContinueFeedback" analytics, so only real sends are counted.
                        try {
                            startActivity(emailIntent);
                        } catch (ActivityNotFoundException e) {
                            return;
                        }
                        feedbackParameters.put("ContinueFeedback", "true");
                        FlurryAgent.logEvent("Nav_SendFeedback", feedbackParameters);
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "navigation", "button_pressed", "cabin_feedback_ok", null);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        feedbackParameters.put("CancelFeedback", "true");
                        FlurryAgent.logEvent("Nav_SendFeedback", feedbackParameters);
                        AnalyticsHelper.sendEvent(mAnalyticsTracker, "navigation", "button_pressed", "cabin_feedback_cancel", null);
                    }
                });
                builder.show();
                // Logged as soon as the dialog is shown, whichever button is later pressed.
                FlurryAgent.logEvent("Nav_SendFeedback");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "navigation", "button_pressed", "send_feedback", null);
            }
        });

        return view;
    }



    @Override
    public void onActivityCreated (Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // this is where the list adapter gets set, with all the listed items

        List<Item> navItems = new ArrayList<Item>();

        // Add order is display order, and Home is always first.
        navItems.add(Item.Home);

        // will decide based on a number of users
        if((getActivity().getApplicationContext() instanceof CircusApplication) &&
        ((CircusApplication) (getActivity().getApplicationContext())).getAllUsers(true).size() != 1) {

            // show the map list unless there is exactly one user
            navItems.add(Item.MapList);
        }

        // MapList goes before this only when the application is a CircusApplication and
        // getAllUsers(true) does not return exactly one user; with 0 or 3 users the list is Home,
        // MapList, GroupManagement, AboutCabin, and with 1 user MapList is left out.
        navItems.add(Item.GroupManagement);
        navItems.add(Item.AboutCabin);

        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        // Each Item becomes a map holding its resolved string, its icon resource id (which
        // SimpleAdapter binds into the icon view) and its name.
        for (Item item : navItems) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(FIELD_TEXT, getResources().getString(item.getTextId()));
            map.put(FIELD_ICON, item.getIconId());
            // Enum toString returns the constant name, for example "GroupManagement", which is
            // what Item.valueOf expects later.
            map.put(FIELD_VALUE, item.toString());
            data.add(map);
        }

        mNavigationAdapter = new SimpleAdapter(getActivity(), data, R.layout.navigation_list_item,
                new String[]{FIELD_TEXT, FIELD_ICON}, new int[]{R.id.text, R.id.icon}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Only on builds where BuildUtils.isPostGingerbread() is false is each recycled or
                // new row given the slider_background colour explicitly.
                if (!BuildUtils.isPostGingerbread()) {
                    view.setBackgroundResource(R.color.slider_background);
                }
                return view;
            }
        };
        setListAdapter(mNavigationAdapter);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Maps the clicked position back to its Item; with several users, position 1 holds
        // "MapList" and so yields Item.MapList.
        Item item = Item.valueOf((String) ((Map) mNavigationAdapter.getItem(position)).get(FIELD_VALUE));
        String type = null;

        // Items without a case here (Calendar, Location, Activity, LatestActivity, FamilyCompass)
        // reach default and end the click with nothing done.
        switch (item) {
            case Home:
                type = "home";
                FlurryAgent.logEvent("Nav_HomeTab");
                break;
            case MapList:
                type = "show_map_list";
                FlurryAgent.logEvent("Nav_FamilyMap");
                break;
            case Chats:
                type = "show_chats";
                break;
                case YourProfile:
                    type = "show_your_profile";
                    break;
            case YourReminders:
                    type = "show_your_todos";
                    break;
            case Reminders:
                type = "show_tasks";
                break;
            case GroupManagement:
                type = "show_group_management";
                FlurryAgent.logEvent("Nav_GroupManagement");
                break;
            case ShareCabin:
                type = "share_cabin";
                FlurryAgent.logEvent("Nav_ShareCabin");
                break;
            case AboutCabin:
                type = "about_cabin";
                FlurryAgent.logEvent("Nav_AboutApp");
                break;
            default:
                return;
        }

        // Every case that falls through sets type, so past the switch it is always non-null.
        if (type != null) {
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "navigation", "button_pressed", type, null);
        }

        // Hides any open soft keyboard, using the window token of the fragment's own view.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        // The host activity gets the first chance to handle the item; the fallback runs only if
        // there is no listener or it returns false, and only while the fragment is still attached.
        if ((mListener == null || !mListener.onNavigationSelected(item)) &&
                getActivity() != null) {

            Intent newActivityToStart = null;
            // Only these four items map to an activity; any other leaves the intent null, so
            // nothing is started.
            switch (item) {

                case MapList:
                    newActivityToStart = new Intent(getActivity(), MapListActivity.class);
                    break;
                case GroupManagement:
                    newActivityToStart = new Intent(getActivity(), GroupManagementActivity.class);
                    newActivityToStart.putExtra("ExtraGroupId", mGroupId);
                    break;
                case Home:
                    newActivityToStart = new Intent(getActivity(), CabinActivity.class);
                    break;
                case AboutCabin:
                    newActivityToStart = new Intent(getActivity(), AboutAppActivity.class);
                    break;
                default:
                    break;
            }

            if (newActivityToStart != null) {

                // The slider is closed before any activity switch.
                if (mListener != null) {
                    mListener.showNavigationSlider(false);
                }

                // If the target class is the current activity, nothing is started; for example,
                // tapping Home while already in CabinActivity only closes the slider.
                if (getActivity() == null ||
                        !newActivityToStart.getComponent().getClassName().equals(getActivity().getClass().getName())) {

                    final Intent i = newActivityToStart;

                    // Posting defers the switch until after the current click handling; the new
                    // activity is started and the current one finished, so it replaces rather than
                    // stacks.
                    getView().post(new Runnable() {

                        @Override
                        public void run() {
                            startActivity(i);
                            getActivity().finish();
                        }
                    });
                }
            }
        }

    }
}
