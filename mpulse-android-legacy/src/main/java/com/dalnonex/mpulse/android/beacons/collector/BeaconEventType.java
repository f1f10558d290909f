/*
 * Enumerates the kinds of beacon event (click, network, log or unknown), each with an index and a
 * lowercase name. Lookup tables, filled once in the static block, map an index or a name back to
 * its constant.
 */
package com.dalnonex.mpulse.android.beacons.collector;

import java.util.HashMap;
import java.util.Map;

public enum BeaconEventType {
    UNKNOWN(0, "unknown"),
    CLICK(1, "click"),
    NETWORK(2, "network"),
    LOG(3, "log");

    private final int _index;
    private final String _name;

    BeaconEventType(int index, String name) {
        this._index = index;
        this._name = name;
    }

    public int getIndex() {
        return _index;
    }

    public String getName() {
        return _name;
    }

    private final static BeaconEventType[] s_values = BeaconEventType.values();
    private final static Map<String, BeaconEventType> s_names = new HashMap<String, BeaconEventType>();
    static {
        for (BeaconEventType v : s_values) {
            s_names.put(v.getName(), v);
        }
    }

    /**
     * Uses the array position, which equals the index because the indices run 0 to 3 in order.
     * Other values give null.
     */
    public static BeaconEventType fromIndex(int num) {
        if (num < 0 || num >= s_values.length) {
            return null;
        }

        return s_values[num];
    }

    /**
     * Unknown or differently cased names, such as "Click", return null.
     */
    public static BeaconEventType fromName(String name) {
        return s_names.get(name);
    }

}
