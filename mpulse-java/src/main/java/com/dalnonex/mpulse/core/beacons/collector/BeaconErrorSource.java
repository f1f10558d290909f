package com.dalnonex.mpulse.core.beacons.collector;

import java.util.HashMap;
import java.util.Map;

/**
 * Where an error came from. Each name must be unique because fromName looks it up in a map. A
 * duplicate name would replace the earlier constant.
 */
public enum BeaconErrorSource {
    UNKNOWN (0, "unknown"),
    APP(1, "app"),
    BOOMERANG(2, "boomerang")
    ;

    private final int _index;
    private final String _name;
    private static final BeaconErrorSource[] s_values;
    private static final Map<String, BeaconErrorSource> s_names = new HashMap<String, BeaconErrorSource>();

    static {
        s_values = BeaconErrorSource.values();

        for (BeaconErrorSource v : s_values) {
            s_names.put(v.getName(), v);
        }
    }

    BeaconErrorSource (int index, String name) {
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
     * @return source at that position, or null if out of range
     */
    static public BeaconErrorSource fromIndex(int num) {
        // This looks up the declaration position, not _index. The two agree only while the indices
        // run 0, 1, 2 in declaration order.
        if ((num < 0) || (num >= s_values.length)) {
            return null;
        }

        return s_values[num];
    }

    /**
     * @param name the source name
     * @return source by name
     */
    static public BeaconErrorSource fromName(String name) {
        // Returns null for a name that is unknown or null.
        return s_names.get(name);
    }
}
