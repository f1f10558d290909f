/*
 * Base for timestamped beacon events. Each subclass reports its kind through getEventType, and the
 * timestamp is a plain long that stays 0 until setTimeStamp is called.
 */
package com.dalnonex.mpulse.android.beacons.collector;

public abstract class BeaconEvent {

    private long _timeStamp;

    /**************************************************************************
     * Abstract methods
     */

    public abstract BeaconEventType getEventType();

    /**************************************************************************
     * Public properties
     */

    public long getTimeStamp() {
        return _timeStamp;
    }

    public void setTimeStamp(long value) {
        _timeStamp = value;
    }

}
