/*
 * A named place built on a Location. RADIUS_IN_KM is 0.3, which is 300 metres.
 */
package com.lanrodex.circus.models;

public interface NotableLocation extends Location {
    static final double RADIUS_IN_KM = 0.3;
    String getId();
    String getNameOnServer();

    void setNameOnServer(String name);

    Location getAsLocation();
}
