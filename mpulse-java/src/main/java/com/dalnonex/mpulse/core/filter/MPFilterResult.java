package com.dalnonex.mpulse.core.filter;

/**
 * MPFilterResult provides a simple means for receiving if the filter matched and any metadata
 * via the ViewGroup Name parameter.
 *
 */
public class MPFilterResult {

    /**
     * Defaults mean an untouched result is unmatched with no view group, and matchFilter ignores
     * an empty view group.
     */
    private String _viewGroup = "";
    private boolean _matched  = false;


    public String getViewGroup() {
        return _viewGroup;
    }
    public void setViewGroup(String viewGroup) {
        _viewGroup = viewGroup;
    }
    public boolean matched() { return  _matched; }
    public void setMatched( boolean matched) {
        _matched = matched;
    }

}
