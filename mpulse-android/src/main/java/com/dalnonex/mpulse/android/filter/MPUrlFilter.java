package com.dalnonex.mpulse.android.filter;

import com.dalnonex.mpulse.core.filter.MPFilterResult;

/**
 * A filter on the URL of a network request beacon.
 */
public interface MPUrlFilter {
    public MPFilterResult match(String url);
}
