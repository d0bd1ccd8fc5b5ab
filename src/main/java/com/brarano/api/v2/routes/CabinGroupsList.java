/*
 * Fetches all groups and, when the server sends a group array, attaches the user's invite data to
 * the matching groups. handleOkResponse parses each array element into a CabinGroupImpl. It then
 * runs a CabinInviteList request through the same request facade and uses its returned result.
 * Invites are matched to groups by id through a Hashtable, and invites with no matching group are
 * logged and skipped. The parsed list is returned stamped with the server's GMT time, with or
 * without invite data.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.CabinGroupImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CabinGroupsList extends BaseCabinApiAction<ArrayList<CabinGroup>>
        implements CabinRoutes.GroupList
{
    private static final String TAG = CabinGroupsList.class.getSimpleName();

    public CabinGroupsList(Context context) {
        super(context);
    }

    @Override
    protected String getUri() {
        return URI;
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return ACTION;
    }

    @Override
    protected BasicApiResponse<ArrayList<CabinGroup>> handleOkResponse(Context context, ServerResponse response) {
        ArrayList<CabinGroup> result = new ArrayList<>();

        // grab server object
        List<ServerObject> serverGroups = response.getResponseArray();

        BasicApiResponse<ArrayList<CabinGroup>> apiResponse;

        // A missing list is treated as unexpected; an empty list is a valid "no groups" result.
        if(serverGroups == null){
            Log.d (TAG, "Server response did not contain a group list");
            apiResponse = new BasicApiResponse.UnexpectedResponse<>(response);
        }else{
            // parse it
            result.addAll(parseGroupsFromArray(serverGroups));

            // A second request made inside this response handler. If it returns null, a null
            // result or an empty list, the groups are returned without invite data, so a failed
            // invite lookup does not fail the group list.
            BasicApiResponse<ArrayList<UserGroupData>> invitesResult = new CabinInviteList(context).sendRequest(mRequestFacade);
            if (invitesResult != null && invitesResult.getResult() != null && !invitesResult.getResult().isEmpty()) {
                // Hashtable rejects null keys, so every parsed group needs a non-null id here;
                // with duplicate ids only the last group is kept.
                Hashtable<String, CabinGroup> indexedGroups = new Hashtable<>();

                // Create a simple way to access groups by id
                for (CabinGroup group : result) {
                    indexedGroups.put(group.getId(), group);
                }

                // Match up the invites to the groups
                for(UserGroupData data : invitesResult.getResult()) {
                    // Matching is by exact id; e.g. an invite with group id "a" goes to the group
                    // whose getId() is "a".
                    CabinGroup groupData = indexedGroups.get(data.getGroupId());

                    if (groupData == null) {
                        Log.w(TAG, "Could not find group for invite with group id: " + data.getGroupId());
                        continue;
                    }

                    groupData.addUserData(data);
                }

                // The count includes every invite received, even those skipped for lacking a
                // group.
                Log.d(TAG, "Injected " + invitesResult.getResult().size() + " invites");
            }

            apiResponse = new BasicApiResponse<>(result, response.getGMTServerTime());
        }

        return apiResponse;
    }

    /**
     * Null or empty input yields a new empty list rather than null; otherwise there is one group
     * per element, in array order.
     */
    public static ArrayList<CabinGroup> parseGroupsFromArray(List<ServerObject> serverGroups) {

        ArrayList<CabinGroup> groups = new ArrayList<>();

        // pull info for each group
        if(serverGroups != null && !serverGroups.isEmpty()){

            for(ServerObject serverGroup : serverGroups){

                CabinGroup group = new CabinGroupImpl(serverGroup);

                groups.add(group);
            }
        }

        return groups;
    }
}
