/*
 * Accepts an invite by id and returns the group's users paired with the joined group. Validation
 * needs a non-empty invite id, and the request goes to URI_PREFIX, the id and "/accept". Success
 * is a 201 Created whose body holds a non-empty "users" array and a "group" object. Each array
 * element becomes a CabinUserImpl and the group a CabinGroupImpl; they are returned as a Pair with
 * the server time. A missing body, an empty or absent users array, or a missing group each give an
 * ErrorResponse, and other codes return the base handler's result.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.CabinGroupImpl;
import com.brarano.api.v2.model.impl.CabinUserImpl;
import com.brarano.utils.JSONUtils;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CabinInviteAccept extends BaseCabinApiAction<Pair<ArrayList<CabinUser>, CabinGroup>>
        implements CabinRoutes.InviteAccept
{
    private static final String TAG = CabinInviteAccept.class.getSimpleName();

    /**
     * Used both as the URI segment and as the only validated input.
     */
    protected String mInviteId;

    public CabinInviteAccept(Context context, String inviteId) {
        super(context);

        mInviteId = inviteId;
    }

    @Override
    protected String getUri() {
        return URI_PREFIX + mInviteId + "/accept";
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return ACTION;
    }

    @Override
    protected BasicApiResponse.ValidationFailedResponse<Pair<ArrayList<CabinUser>, CabinGroup>> performValidation() {
        BasicApiResponse.ValidationFailedResponse<Pair<ArrayList<CabinUser>, CabinGroup>> response = null;

        if (TextUtils.isEmpty(mInviteId)) {
            Log.w(TAG, "No invite ID provided.  Cannot accept invite");
            response = new BasicApiResponse.ValidationFailedResponse<>("No invite ID");
        }

        return response;
    }

    @Override
    protected BasicApiResponse<Pair<ArrayList<CabinUser>, CabinGroup>> handleOkResponse(Context context, ServerResponse response) {
        // OK is not valid, paths through 201
        return super.handleAllOtherResponses(context, response);
    }

    @Override
    protected BasicApiResponse<Pair<ArrayList<CabinUser>, CabinGroup>> handleAllOtherResponses(Context context, ServerResponse response) {
        BasicApiResponse<Pair<ArrayList<CabinUser>, CabinGroup>> apiResponse;

        switch (response.getResponseCode()) {
            case HttpStatus.SC_CREATED:
            {
                // grab server object
                ServerObject inviteResult = response.getResponseObject();

                if(inviteResult == null){
                    Log.w (TAG, "No result was returned.");
                    apiResponse = new BasicApiResponse.ErrorResponse<>(response);
                }else{
                    // pull users from object
                    ArrayList<CabinUser> users = new ArrayList<>();

                    // A null or zero-length array skips user parsing and the group lookup entirely
                    // and yields an ErrorResponse.
                    JSONArray usersArray = inviteResult.getJSONArray("users");

                    if(usersArray != null && usersArray.length() > 0){
                        // Each index from 0 to length minus 1 becomes one user, so the list keeps
                        // the array's order and size; e.g. 3 entries give 3 users.
                        for(int i=0; i < usersArray.length(); i++){
                            JSONObject userObject = JSONUtils.safeGetObjectFromArray(usersArray, i);

                            CabinUser user = new CabinUserImpl(userObject);

                            users.add(user);
                        }

                        Log.d(TAG, "Parsed " + users.size() + " users");

                        // The group is read only after the users are parsed, so a body with users
                        // but no group fails as a whole, and the parsed users are dropped.
                        JSONObject groupObject = inviteResult.getJSONObject("group");
                        if (groupObject == null) {
                            Log.w(TAG, "Joined group was empty");
                            apiResponse = new BasicApiResponse.ErrorResponse<>(response);
                        } else {
                            CabinGroup joinedGroup = new CabinGroupImpl(groupObject);

                            Pair<ArrayList<CabinUser>, CabinGroup> result = new Pair<>(users, joinedGroup);
                            apiResponse = new BasicApiResponse<>(result, response.getGMTServerTime());
                        }
                    }else{
                        Log.w (TAG, "Users array was empty.");
                        apiResponse = new BasicApiResponse.ErrorResponse<>(response);
                    }
                }
                break;
            }

            default:
            {
                // The base handler's response is returned as is, with no Boolean-style false
                // substituted.
                apiResponse = super.handleAllOtherResponses(context, response);
            }
        }

        return apiResponse;
    }

    /**
     * Runs the base handling, then returns a NoNetworkResponse with a null payload, so there are
     * no users or group to read from it.
     */
    @Override
    protected BasicApiResponse.NoNetworkResponse<Pair<ArrayList<CabinUser>, CabinGroup>> onNetworkUnavailable(Context context) {
        super.onNetworkUnavailable(context);
        return new BasicApiResponse.NoNetworkResponse<>(null);
    }
}
