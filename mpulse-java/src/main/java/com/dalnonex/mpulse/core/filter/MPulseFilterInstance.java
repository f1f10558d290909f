/*
 * Holds a name paired with an MPFilter and offers no setters, so both stay fixed after
 * construction or null with the empty constructor.
 */
package com.dalnonex.mpulse.core.filter;

/**
 * Used to define an instance of the filters
 *
 */
public class MPulseFilterInstance {

    private MPFilter _filter = null;
    private String _name     = null;

    public MPulseFilterInstance() {}

    public MPulseFilterInstance(String name, MPFilter filter) {
        _name = name;
        _filter = filter;
    }

    public  MPFilter getFilter() {
        return _filter;
    }

    public String getName() {
        return _name;
    }

}
