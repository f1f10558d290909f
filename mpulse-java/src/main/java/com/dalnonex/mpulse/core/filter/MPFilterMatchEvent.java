package com.dalnonex.mpulse.core.filter;

import com.dalnonex.mpulse.core.beacons.MPBeacon;

import java.util.EventObject;

/**
 * The filter match event is used when a beacon matches a filter.
 *
 */
public class MPFilterMatchEvent extends EventObject {

    private final MPBeacon _beacon;

    /**
     * Creates a new filter match event with the specified event source and beacon.
     *
     * @param source Where the event originated.
     * @param beacon The beacon that matched the filter.
     */
    public MPFilterMatchEvent(Object source, MPBeacon beacon) {
        // The source is the filter manager when raised by matchFilter; EventObject rejects a null
        // source with IllegalArgumentException.
        super(source);
        _beacon = beacon;
    }

    /**
     * @return The beacon that matched the filter.
     */
    public MPBeacon getBeacon() {
        return _beacon;
    }

}
