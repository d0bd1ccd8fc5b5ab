package com.brarano.api.v1.model.impl;

import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.Location;
import com.brarano.api.v1.model.NotableLocation;

/**
 * Represents a notable geographic location (place, site, point-of-interest,
 * etc.).
 */
public class NotableLocationImpl extends LocationImpl implements NotableLocation {
    private static final String TAG = NotableLocationImpl.class.getSimpleName();

    /**
     * Fields
     */
    protected String            mId;
    protected CircusUser        mUser;
    protected String            mLabel;

    /**
     * @param user
     * @param locationNameOnServer
     * @param location
     */
    protected NotableLocationImpl(CircusUser user, String locationNameOnServer, Location location) {
        // The source location's provider, id and extra data are dropped; only coordinates and
        // update time are copied, and the provider becomes Unknown.
        super(location.getLatitude(), location.getLongitude(), location.getUpdateTime(),
                CircusLocationProvider.Unknown);

        this.mUser = user;
        this.mLabel = locationNameOnServer;

    }

    /**
     * @param id
     * @param user
     * @param locationNameOnServer
     * @param location
     */
    protected NotableLocationImpl(String id, CircusUser user, String locationNameOnServer, Location location) {
        this(user, locationNameOnServer, location);
        this.mId = id;
    }

    @Override
    public void setNameOnServer(String nameOnServer) {
        mLabel = nameOnServer;
    }

    @Override
    public String getNameOnServer() {
        return mLabel;
    }

    @Override
    public Location getAsLocation() {
        // Builds a new LocationImpl from the stored coordinates, so the result has no id, device
        // id or extra data and does not share state with this object.
        return new LocationImpl(mLatitude, mLongitude, mUpdateTime, CircusLocationProvider.Unknown);
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * Sets the ID used by the server to identify this object
     */
    @Override
    public void setId(String id) {
        mId = id;
    }
}
