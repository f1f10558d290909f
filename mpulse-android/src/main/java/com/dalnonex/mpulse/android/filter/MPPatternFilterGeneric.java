/*
 * Holds a name, a pattern, an optional view group name and a CallableFilterMatcher. On each match
 * it hands itself to that matcher, which then reads the pattern and view group through the
 * getters.
 */
package com.dalnonex.mpulse.android.filter;

import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.filter.MPFilterResult;

public class MPPatternFilterGeneric implements MPPatternFilter {

    private String _filterName;
    private String _pattern;
    /**
     * Does all the matching; because match passes this object in, a later setPattern or
     * setViewGroup changes what the same callable sees.
     */
    private CallableFilterMatcher _callable;
    private String _viewGroupName;
    
    public MPPatternFilterGeneric(String filterName, String pattern, String viewGroupName, CallableFilterMatcher callable) {
        // initialize fields
        _filterName = filterName;
        _pattern = pattern;
        _callable = callable;
        // May be null, as in the substring filters MPFilterManager builds; it reaches the callable
        // unchanged.
        _viewGroupName = viewGroupName;
    }
    
    public String getViewGroup() {
        return _viewGroupName;
    }
    
    public void setViewGroup(String viewGroupName) {
        _viewGroupName = viewGroupName;
    }

    public CallableFilterMatcher getCallable() {
        return _callable;
    }

    public void setCallable(CallableFilterMatcher callable) {
        _callable = callable;
    }

    public String getFilterName() {
        return _filterName;
    }

    public void setFilterName(String filterName) {
        _filterName = filterName;
    }

    public String getPattern() {
        return _pattern;
    }

    @Override
    public void setPattern(String pattern) {
        _pattern = pattern;
    }

    @Override
    public MPFilterResult match(MPBeacon beacon) {
        return _callable.call(beacon, this);
    }
}
