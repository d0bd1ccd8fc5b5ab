/*
 * Fetches movement data newer than a given timestamp from the server and supplies the names,
 * preference location and content URI that the parent retriever needs for its quantified-data
 * flow. getDataFromServer sends a CabinMovements request through the shared CabinRequestFacade
 * instance, and it returns an empty list rather than null when nothing usable comes back.
 * mRequestedAtResponseFromServer is reset to zero on every fetch, and getRequestedAtFromServer
 * reports that field.
 */
package com.brarano.cabin.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinMovementData;
import com.brarano.api.v2.routes.CabinMovements;
import com.brarano.cabin.models.provider.CircusContentContract;

import java.util.ArrayList;
import java.util.List;

public class DistanceDataRetriever extends AbstractQuantifiedDataRetriever<CabinMovementData> {
    private static final String TAG = DistanceDataRetriever.class.getSimpleName();

    /**
     * Read by getRequestedAtFromServer; getDataFromServer sets it to 0 each time it runs.
     */
    protected long mRequestedAtResponseFromServer;

    public DistanceDataRetriever(Context context) {
        super(context);
    }

    @Override
    public String getLastRequestTimestampPreferenceFile() {
        return "CabinSyncState";
    }

    @Override
    public String getLastRequestTimestampPreferenceKey() {
        return "LastDistanceRequested";
    }

    @Override
    protected String getName() {
        return "Distance data retriever";
    }

    @Override
    protected List<CabinMovementData> getDataFromServer(Context context, long latestTimestamp) {
        BasicApiResponse<List<CabinMovementData>> data = new CabinMovements(context, latestTimestamp).sendRequest(CabinRequestFacade.getInstance());
        mRequestedAtResponseFromServer = 0;

        List<CabinMovementData> result;
        // Both a null response and a response without a result give an empty list, so callers can
        // iterate without a null check.
        if (data != null && data.getResult() != null) {
            result = data.getResult();
        } else {
            Log.d(TAG, "No movement data returned from server.");
            result = new ArrayList<>();
        }
        return result;
    }

    @Override
    protected long getRequestedAtFromServer() {
        return mRequestedAtResponseFromServer;
    }

    @Override
    protected Uri getModelUri() {
        return CircusContentContract.DistanceData.CONTENT_URI;
    }
}
