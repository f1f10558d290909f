package com.dalnonex.mpulse.core.beacons.collector;

import java.util.HashMap;
import java.util.Map;

/**
 * Kind of a beacon event. Each name must be unique because fromName keys a map by name.
 */
public enum BeaconEventType {
    UNKNOWN (0, "unknown"),
    CLICK (1, "click"),
    NETWORK (2, "network"),
    LOG (3, "log");

    private final int _index;
    private final String _name;
    private static final BeaconEventType[] s_values;
    private static final Map<String, BeaconEventType> s_names = new HashMap<String, BeaconEventType>();

    static {
        s_values = BeaconEventType.values();

        for (BeaconEventType v : s_values) {
            s_names.put(v.getName(), v);
        }
    }

    BeaconEventType (int index, String name) {
        this._index = index;
        this._name = name;
    }

    /**
     * @return unique enum index
     */
    public int getIndex () {
        return this._index;
    }

    /**
     * @return unique enum name
     */
    public String getName () {
        return this._name;
    }

    /**
     * @param num the position in the enum
     * @return event type at that position, or null if out of range
     */
    static public BeaconEventType fromIndex(int num) {
        // This uses the declaration position, not _index. The two agree only while constants are
        // declared in index order.
        if ((num < 0) || (num >= s_values.length)) {
            return null;
        }

        return s_values[num];
    }

    /**
     * @param name the event type name
     * @return event type by name
     */
    static public BeaconEventType fromName(String name) {
        return s_names.get(name);
    }
}
