package com.brarano.api.v2.model;

/**
 * Last reported battery and location for one device of a user.
 */
public interface UserDeviceData extends BaseCabinModel {

    /**
     * Gets the device id
     * @return Returns the device id
     */
    public String getDeviceID();

    /**
     * Gets the last reported battery level for this device.
     * @return Returns the battery level
     */
    public double getBatteryLevel();

    /**
     * Gets the last reported location for this device.
     * @return Returns the last reported location for this device
     */
    public SimpleCabinLocation getLocation();
}
