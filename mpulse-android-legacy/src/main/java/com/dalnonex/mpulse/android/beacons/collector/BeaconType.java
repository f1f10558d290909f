/*
 * Lists the beacon types, each with an index and a type string sent in place of the constant name,
 * from page views to client batches. Only lookup by number is offered.
 */
package com.dalnonex.mpulse.android.beacons.collector;

public enum BeaconType {
    PAGE_VIEW(0, "page view"),
    MANUAL(1, "manual"),
    SPA(2, "spa"),
    SPA_HARD(3, "spa_hard"),
    XHR(4, "xhr"),
    CLICK(5, "click"),
    API(6, "api"),
    API_NETWORK_REQUEST(7, "api_network_request"),
    API_CUSTOM_METRIC(8, "api_custom_metric"),
    API_CUSTOM_TIMER(9, "api_custom_timer"),
    APP_LAUNCH(10, "app_launch"),
    APP_INACTIVE(11, "app_inactive"),
    APP_ERROR(12, "app_error"),
    BATCH(13, "client_batch");

    private final int _index;
    private final String _type;

    BeaconType(int index, String type) {
        this._index = index;
        this._type = type;
    }

    public int getIndex() {
        return _index;
    }

    public String getType() {
        return _type;
    }

    private final static BeaconType[] s_values = BeaconType.values();

    /**
     * Maps 0 to 13 by declaration position, which matches each constant's index, so 12 gives
     * APP_ERROR. Values outside that range return null.
     */
    public static BeaconType getTypeForNumber(int num) {
        if (num < 0 || num >= s_values.length) {
            return null;
        } else {
            return s_values[num];
        }
    }

}
