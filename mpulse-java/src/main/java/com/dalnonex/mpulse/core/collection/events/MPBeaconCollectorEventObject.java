/*
 * Wraps one beacon as a standard event object, so a listener gets both the sending source and the
 * beacon; the beacon is set once at construction and is not checked for null.
 */
package com.dalnonex.mpulse.core.collection.events;

import com.dalnonex.mpulse.core.beacons.MPBeacon;

import java.util.EventObject;

public class MPBeaconCollectorEventObject extends EventObject {

    private static final long serialVersionUID = 1L; // Used for serialization versioning
    private final MPBeacon _beacon;

    public MPBeaconCollectorEventObject(final Object source, final MPBeacon beacon) {
        super(source);
        _beacon = beacon;
    }

    public MPBeacon getBeacon() {
        return _beacon;
    }

}
