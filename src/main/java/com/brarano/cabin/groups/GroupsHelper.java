package com.brarano.cabin.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinGroupUser;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.UserGroupData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Helper methods for use with group objects.
 */
public class GroupsHelper {
    private static final String TAG = GroupsHelper.class.getSimpleName();
    /**
     * A distinct String instance rather than the literal "", so callers can test for it by
     * identity as well as by isEmpty().
     */
    public static final String NO_GROUP_ID = new String();

    /**
     * Given a fragment, extract a group ID from its arguments, if any.
     *
     * @param fragment Fragment to examine
     * @return Group ID, or {@link #NO_GROUP_ID} if none found
     */
    public static String getGroupIdFrom(Fragment fragment) {
        String groupId;

        if (fragment == null) {
            groupId = NO_GROUP_ID;
        } else {
            Bundle arguments = fragment.getArguments();
            // Checking containsKey first means a missing key yields NO_GROUP_ID; a key present
            // with a null value still returns null.
            if (arguments != null && arguments.containsKey("ArgumentGroupId")) {
                groupId = arguments.getString("ArgumentGroupId");
            } else {
                groupId = NO_GROUP_ID;
            }
        }

        return groupId;
    }

    /**
     * Set / add the given argument to the fragment.
     *
     * @param fragment Target fragment
     * @param groupId Group ID
     * @return Resulting bundle
     */
    public static Bundle setArgument(Fragment fragment, String groupId) {
        // With a null fragment the returned bundle is fresh and attached to nothing, and the group
        // ID is never written to it.
        Bundle arguments;

        if (fragment == null) {
            arguments = new Bundle();
        } else {
            arguments = fragment.getArguments();
            // A new bundle is attached to the fragment so later lookups through getArguments() see
            // the same object.
            if (arguments == null) {
                arguments = new Bundle();
                fragment.setArguments(arguments);
            }
            // Null or empty IDs leave any existing group ID in the arguments untouched rather than
            // clearing it.
            if (!TextUtils.isEmpty(groupId)) {
                arguments.putString("ArgumentGroupId", groupId);
            }
        }

        return arguments;
    }

    /**
     * Given an activity, extract a group ID from the intent passed to it, if any.
     *
     * @param activity The activity to examine
     * @return Group ID, or {@link #NO_GROUP_ID} if none found
     */
    public static String getGroupIdFrom(Activity activity) {
        String groupId;

        if (activity == null) {
            groupId = NO_GROUP_ID;
        } else {
            Intent intent = activity.getIntent();
            // As with fragments, an extra present but null is returned as null, not NO_GROUP_ID.
            if (intent != null && intent.hasExtra("ExtraGroupId")) {
                groupId = intent.getStringExtra("ExtraGroupId");
            } else {
                groupId = NO_GROUP_ID;
            }
        }

        return groupId;
    }

    /**
     * Convert the user data of the given group into a list of
     * {@link com.brarano.api.v2.model.CabinGroupUser} objects.
     *
     * @param group Group to convert
     * @param allUsers All available user objects
     * @return Users of the group
     */
    public static List<CabinGroupUser> convertUsers(CabinGroup group, Hashtable<String, CabinUser> allUsers) {
        List<CabinGroupUser> allGroupUsers = new ArrayList<>();

        // Unlike countFullMembersInGroup, a null user data list from the group is not guarded
        // here.
        if (group != null) {
            for (UserGroupData userData : group.getAllUserData()) {
                allGroupUsers.add(CabinGroupUser.newInstance(userData, allUsers));
            }
        }

        return allGroupUsers;
    }

    /**
     * Given the entire table of users and a group, create a table of just the group's
     * users, keyed by user ID.
     *
     * @param group Group to restrict users to
     * @param allUsers All users to consider
     * @return Restricted user table
     */
    public static Hashtable<String, CabinUser> restrictUserMapToGroup(CabinGroup group, Hashtable<String, CabinUser> allUsers) {
        Hashtable<String, CabinUser> groupTable = new Hashtable<>();

        // An empty or null user table short-circuits to an empty result, since no lookup could
        // succeed.
        if (group != null && allUsers != null && !allUsers.isEmpty()) {
            for (UserGroupData groupUserData : group.getAllUserData()) {
                CabinUser user = allUsers.get(groupUserData.getUserId());
                // Group members with no entry in the full table are dropped, so the result can be
                // smaller than the group.
                if (user != null) {
                    // Keyed by the user's own ID, which for a matched entry is the same key it was
                    // looked up by.
                    groupTable.put(user.getId(), user);
                }
            }
        }

        return groupTable;
    }

    /**
     * Count the number of full (non-invited) members in a group.
     *
     * @param group Group to consider
     * @return Full group member count
     */
    public static int countFullMembersInGroup(CabinGroup group) {
        int fullCount = 0;

        if (group != null && group.getAllUserData() != null) {
            for (UserGroupData data : group.getAllUserData()) {
                if (!data.isInvited()) {
                    fullCount++;
                }
            }
        }

        return fullCount;
    }

    /**
     * Comparator for sorting based on a group's name
     */
    static public class GroupNameComparator implements Comparator<CabinGroup> {

        /**
         * Ignoring case, sort by name
         */
        @Override
        public int compare(CabinGroup lhs, CabinGroup rhs) {
            // Null names on either group are not handled.
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
