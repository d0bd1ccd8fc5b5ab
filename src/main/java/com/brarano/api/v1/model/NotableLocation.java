/*
 * A named Location with a fixed 0.3 km radius and a name as stored on the server.
 */
package com.brarano.api.v1.model;

public interface NotableLocation extends Location {

	double RADIUS_IN_KM = 0.3d;

	public abstract Location getAsLocation();

	public abstract String getId();

	public abstract String getNameOnServer();

	public abstract void setNameOnServer(String nameOnServer);
}
