/*
 * Abstract contract for reporting app version, device, OS, carrier, connection type and
 * coordinates, with a static slot that holds the shared implementation.
 */
package com.dalnonex.mpulse.core.demographics;

/**
 * Provides methods for retrieving demographics and context information for beacon annotation.
 *
 */
public abstract class MPDemographicsBase {

    protected static MPDemographicsBase s_demographicsSingletonInstance = null;

    /**
     * Returns whatever subclass code stored in the protected static field, which stays null until
     * something assigns it.
     */
    public static MPDemographicsBase sharedInstance() {
        return s_demographicsSingletonInstance;
    }

    public abstract String getApplicationVersion();

    public abstract String getDeviceManufacturer();

    public abstract String getDeviceModel();

    public abstract String getDeviceType();

    public abstract String getOSVersion();

    public abstract String getCarrierName();

    public abstract String getConnectionType();

    public abstract float getLatitude();

    public abstract float getLongitude();
}
