/*
 * Enumerates the channel through which an error reached the beacon: the app itself, a global
 * exception handler, the network, the console, an event handler, a timeout, or unknown. Each
 * constant carries an index and a display name, and static tables map either one back to its
 * constant.
 */
package com.dalnonex.mpulse.android.beacons.collector;

import java.util.HashMap;
import java.util.Map;

public enum BeaconErrorVia {
    UNKNOWN(0, "unknown"),
    APP(1, "app"),
    GLOBAL_EXCEPTION_HANDLER(2, "global exception handler"),
    NETWORK(3, "network"),
    CONSOLE(4, "console"),
    EVENTHANDLER(5, "eventhandler"),
    TIMEOUT(6, "timeout");

    private final int _index;
    private final String _name;

    BeaconErrorVia(int index, String name) {
        this._index = index;
        this._name = name;
    }

    public int getIndex() {
        return _index;
    }

    public String getName() {
        return _name;
    }

    private final static BeaconErrorVia[] s_values = BeaconErrorVia.values();
    private final static Map<String, BeaconErrorVia> s_names = new HashMap<String, BeaconErrorVia>();
    static {
        for (BeaconErrorVia v : s_values) {
            s_names.put(v.getName(), v);
        }
    }

    /**
     * Indexes 0 to 6 map by declaration position, which matches each constant's index. Anything
     * else returns null.
     */
    public static BeaconErrorVia fromIndex(int num) {
        if (num < 0 || num >= s_values.length) {
            return null;
        }

        return s_values[num];
    }

    /**
     * Names must match exactly, including the spaces in "global exception handler". An unmatched
     * name gives null.
     */
    public static BeaconErrorVia fromName(String name) {
        return s_names.get(name);
    }

}
