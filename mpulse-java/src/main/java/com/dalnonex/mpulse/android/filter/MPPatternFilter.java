/*
 * Declares a beacon filter driven by a pattern string that can be replaced before beacons are
 * matched.
 */
package com.dalnonex.mpulse.android.filter;

import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.filter.MPFilter;
import com.dalnonex.mpulse.core.filter.MPFilterResult;

public interface MPPatternFilter extends MPFilter {

	public void setPattern(String pattern);
	public MPFilterResult match(MPBeacon beacon);
}
