package com.dalnonex.mpulse.android.filter;

import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.filter.MPFilterResult;

/**
 * The matching logic of an MPPatternFilterGeneric: it is handed the beacon and the filter, whose
 * pattern and view group it reads.
 */
public interface CallableFilterMatcher {
    public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric filter);
}
