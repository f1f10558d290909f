package com.dalnonex.mpulse.core.beacons.collector;

/**
 * Base for beacon events. The timestamp is 0 until setTimeStamp is called.
 */
public abstract class BeaconEvent {
    private long _timeStamp;

    /**
     * @return the _timeStamp
     */
    public long getTimeStamp() {
        return _timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        _timeStamp = timeStamp;
    }

    /**
     * @return the defined event type of this beacon event
     */
    abstract public BeaconEventType getEventType();
}
