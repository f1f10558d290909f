/*
 * Enumerates where a beacon error came from, each constant pairing an index with a lowercase name.
 * Two static tables, filled once when the class loads, turn an index or a name back into its
 * constant.
 */
package com.dalnonex.mpulse.android.beacons.collector;

import java.util.HashMap;
import java.util.Map;

public enum BeaconErrorSource {
    UNKNOWN(0, "unknown"),
    APP(1, "app"),
    BOOMERANG(2, "boomerang");

    private final int _index;
    private final String _name;

    BeaconErrorSource(int index, String name) {
        this._index = index;
        this._name = name;
    }

    public int getIndex() {
        return _index;
    }

    public String getName() {
        return _name;
    }

    private final static BeaconErrorSource[] s_values = BeaconErrorSource.values();
    private final static Map<String, BeaconErrorSource> s_names = new HashMap<String, BeaconErrorSource>();
    static {
        for (BeaconErrorSource v : s_values) {
            s_names.put(v.getName(), v);
        }
    }

    /**
     * Looks up by declaration position, which equals each constant's index because the indices run
     * 0, 1, 2 in order. Out-of-range input such as -1 or 3 gives null.
     */
    public static BeaconErrorSource fromIndex(int num) {
        if (num < 0 || num >= s_values.length) {
            return null;
        }

        return s_values[num];
    }

    /**
     * The name must match exactly, including case. An unknown or null name gives null.
     */
    public static BeaconErrorSource fromName(String name) {
        return s_names.get(name);
    }

}
