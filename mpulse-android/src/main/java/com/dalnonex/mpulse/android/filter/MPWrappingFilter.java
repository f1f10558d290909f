package com.dalnonex.mpulse.android.filter;

import com.dalnonex.mpulse.core.filter.MPFilter;

/**
 * A beacon filter that hands the matching on to the filters it wraps.
 */
public interface MPWrappingFilter extends MPFilter {
    public void setFilter(MPUrlFilter filter);
    public void setFilters(MPFilter[] filters);
}
