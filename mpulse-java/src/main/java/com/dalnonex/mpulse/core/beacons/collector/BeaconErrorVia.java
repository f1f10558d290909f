package com.dalnonex.mpulse.core.beacons.collector;

import java.util.HashMap;
import java.util.Map;

/**
 * How an error was captured. Names are matched exactly by fromName, including spaces, e.g. "global
 * exception handler".
 */
public enum BeaconErrorVia {
    UNKNOWN (0, "unknown"),
    APP(1, "app"),
    GLOBAL_EXCEPTION_HANDLER(2, "global exception handler"),
    NETWORK (3, "network"),
    CONSOLE(4, "console"),
    EVENTHANDLER(5, "eventhandler"),
    TIMEOUT(6, "timeout")
    ;

    private final int _index;
    private final String _name;
    private static final BeaconErrorVia[] s_values;
    private static final Map<String, BeaconErrorVia> s_names = new HashMap<String, BeaconErrorVia>();

    static {
        s_values = BeaconErrorVia.values();

        for (BeaconErrorVia v : s_values) {
            s_names.put(v.getName(), v);
        }
    }

    BeaconErrorVia (int index, String name) {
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
     * @return value at that position, or null if out of range
     */
    static public BeaconErrorVia fromIndex(int num) {
        // This uses the declaration position, not _index. The result matches getIndex only while
        // the constants are declared in index order 0 through 6.
        if ((num < 0) || (num >= s_values.length)) {
            return null;
        }

        return s_values[num];
    }

    /**
     * @param name the value name
     * @return value by name
     */
    static public BeaconErrorVia fromName(String name) {
        // Returns null for a name that is unknown or null.
        return s_names.get(name);
    }
}
