/*
 * Event that pairs a newly added beacon with the object that fired it, which is kept as the
 * EventObject source.
 */
package com.dalnonex.mpulse.android.collection.events;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPBeacon;

import java.util.EventObject;

public class MPBeaconCollectorEventObject extends EventObject {
    private final MPBeacon _beacon;
    private static final String LOG_TAG = "MPBeaconCollectorEventObject";

    public MPBeaconCollectorEventObject(Object source, MPBeacon beacon) {
        super(source);
        this._beacon = beacon;
        // Reads the beacon's URL for the log line, so a null beacon throws a NullPointerException
        // here.
        MPLog.debug(LOG_TAG, "EventObject created for URL: " + beacon.getUrl());
    }

    public MPBeacon getBeacon() {
        return _beacon;
    }
}
