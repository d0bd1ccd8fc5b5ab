package com.lanrodex.circus.models.impl;

import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.Location;
import com.lanrodex.circus.models.NotableLocation;

/**
 * A location plus owner, label and optional server id; the provider is always Unknown regardless
 * of the source location.
 */
public class NotableLocationImpl extends LocationImpl implements NotableLocation {

    private final static String TAG = NotableLocationImpl.class.getSimpleName();

    protected CircusUser mUser;
    protected String mLabel;
    protected String mId;

    /**
     * Used to create a new instance of {@link NotableLocationImpl} without an id.
     *
     * @param user               The user putting the location on the server
     * @param locationNameOnSvr  The name of the location on the server
     * @param location           The location object for the notable location
     */
    protected NotableLocationImpl(CircusUser user, String locationNameOnSvr, final Location location) {
        // Only coordinates and update time are copied from the given location; its provider is
        // discarded.
        super(location.getLatitude(), location.getLongitude(), location.getUpdateTime(), Location.CircusLocationProvider.Unknown);

        mUser = user;
        mLabel = locationNameOnSvr;
    }

    /**
     * The {@link NotableLocationImpl} constructor for a notable location that already has an id.
     *
     * @param id                 The id of the notable location
     * @param user               The user putting the location on the server
     * @param locationNameOnSvr  The name of the location on the server
     * @param location           The location object for the notable location
     */
    protected NotableLocationImpl(String id, CircusUser user, String locationNameOnSvr, final Location location) {
        this(user, locationNameOnSvr, location);
        // Left null by the other constructor until setId is called, for locations not yet stored
        // on the server.
        mId = id;
    }

    @Override
    public void setNameOnServer(String nickname) {
        mLabel = nickname;
    }

    @Override
    public String getNameOnServer() {
        return mLabel;
    }

    @Override
    public Location getAsLocation() {
        // Returns a new plain LocationImpl each call, so changes to it do not affect this notable
        // location.
        return new LocationImpl(mLatitude, mLongitude, mUpdateTime, Location.CircusLocationProvider.Unknown);
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String newId) {
        mId = newId;
    }

}
