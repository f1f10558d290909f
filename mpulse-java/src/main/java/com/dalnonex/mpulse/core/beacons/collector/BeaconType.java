package com.dalnonex.mpulse.core.beacons.collector;

/**
 * The beacon type enum is used to correctly represent
 * the various types of beacons sent to the collector
 *
 */
public enum BeaconType {
    /**
     * Beacon types sent to the collector. getIndex gives the value carried on the wire.
     */
    PAGE_VIEW (0, "page view"),
    MANUAL (1, "manual"),
    SPA (2, "spa"),
    SPA_HARD (3, "spa_hard"),
    XHR (4, "xhr"),
    CLICK (5, "click"),
    API (6, "api"),
    API_NETWORK_REQUEST(7, "api_network_request"),
    API_CUSTOM_METRIC(8, "api_custom_metric"),
    API_CUSTOM_TIMER(9, "api_custom_timer"),
    APP_LAUNCH(10, "app_launch"),
    APP_INACTIVE(11, "app_inactive"),
    APP_ERROR(12, "app_error"),
    BATCH(13, "client_batch"),
    // index 14 is not used
    APP_ACTION(15, "app_action"),
    ;

    private final int _index;
    private final String _type;
    private static final BeaconType[] s_values;

    static {
        s_values = BeaconType.values();
    }

    BeaconType (int index, String type) {
        this._index = index;
        this._type = type;
    }

    /**
     * @return unique beacon enum index
     */
    public int getIndex () {
        return this._index;
    }

    /**
     * @return unique beacon type (url addition)
     */
    public String getType () {
        return this._type;
    }

    /**
     * Return the type of beacon that this could be.
     *
     * @param num The wire index of the beacon type, as getIndex gives it
     * @return The defined beacon type, or null for an unused index
     */
    static public BeaconType getTypeForNumber(int num) {
        for (BeaconType type : s_values) {
            if (type._index == num) {
                return type;
            }
        }

        return null;
    }
}
