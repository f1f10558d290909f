/*
 * Contract for filters driven by a settable pattern string, adding setPattern to MPFilter's beacon
 * match.
 */
package com.dalnonex.mpulse.android.filter;

import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.filter.MPFilter;
import com.dalnonex.mpulse.core.filter.MPFilterResult;

/**
 * Filter that matches beacons against a pattern.
 * 
 */
public interface MPPatternFilter extends MPFilter {
    public void setPattern(String pattern);
    public MPFilterResult match(MPBeacon beacon);
}
