package com.dalnonex.mpulse.core.filter;

import com.dalnonex.mpulse.core.beacons.MPBeacon;

/**
 * A beacon filter. MPFilterManager asks each of its filters in turn whether a beacon matches.
 */
public interface MPFilter {
    public MPFilterResult match(MPBeacon beacon);
}
