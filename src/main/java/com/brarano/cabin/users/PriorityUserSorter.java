package com.brarano.cabin.users;

import android.content.Context;

import com.brarano.api.v2.model.CabinGroupUser;

import java.util.Comparator;

/**
 * Compare users by their name attributes.  The current user is placed first, invited users are placed after
 * users who are not invited, and the rest are ordered by nickname.
 *
 * @see com.brarano.api.v2.model.CabinUser
 */
public class PriorityUserSorter implements Comparator<CabinGroupUser> {
    private static final String TAG = PriorityUserSorter.class.getSimpleName();


    /** The ID of the current user */
    protected String mCurrentUserId;


    /**
     * The ID is read once here, so a later login or logout is not seen by this sorter.
     */
    public PriorityUserSorter(Context context){
        mCurrentUserId = CurrentUserHelper.getCurrentUserId(context);
    }


    /**
     * Compare cabin user by their nicknames.  Null nicknames are sorted after non-null values.
     *
     * @param lhs The left hand side
     * @param rhs The right hand side
     * @return Less, equal or greater than 0 according to the rules of {@link java.util.Comparator<T>}
     */
    @Override
    public int compare(CabinGroupUser lhs, CabinGroupUser rhs) {
        // Order: the current user first, then non-invited users, then invited users, each group by
        // nickname ignoring case.
        int result = -1;

        // Check if either of the user's is the current user
        if(mCurrentUserId.equals(lhs.getId())){
            // If lhs is current user they come first
            result = -1;
        }
        else if(mCurrentUserId.equals(rhs.getId())){
            // If rhs is current user, they come first
            result = 1;
        }
        else if(lhs.isInvited() && !rhs.isInvited()){
            // Put the invited user later
            result = 1;
        }
        else if(!lhs.isInvited() && rhs.isInvited()){
            // Put the invited user later
            result = -1;
        }
        else {
            // Get to this point if neither user is the current user.  In this case we compare using nickname.
            if(lhs.getNickname() == null){
                // Make null strings sort to the back of the list
                result = rhs.getNickname() == null ? 0 : 1;
            }
            else if(rhs.getNickname() != null){
                // If lhs has a nickname and rhs does not, result keeps its initial -1, which puts
                // the null nickname after.
                result = lhs.getNickname().compareToIgnoreCase(rhs.getNickname());
            }
        }

        return result;
    }
}
