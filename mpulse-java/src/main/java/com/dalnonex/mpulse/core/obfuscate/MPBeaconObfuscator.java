package com.dalnonex.mpulse.core.obfuscate;

import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.beacons.collector.BeaconType;

/**
 * Beacon obfuscators alter sensitive data in a beacon, if necessary.
 *
 */
public abstract class MPBeaconObfuscator {

    private static final String LOG_TAG = "MPBeaconObfuscator";

    /**
     * Obfuscates any data in the given beacon that the subclass wishes to obfuscate.
     * The default implementation does nothing.
     *
     * @param beacon	The beacon to obfuscate.
     */
    public void obfuscate(MPBeacon beacon) {
    }

    /**
     * This method should return false unless the subclass wishes to obfuscate data in beacons of
     * the given {@code beaconType}.
     *
     * @param beaconType	The beacon type to check.
     * @return				Whether to obfuscate beacons of the given beacon type.
     */
    public boolean obfuscatesBeaconType(BeaconType beaconType) {
        return false;
    }

    /**
     * Returns the class name of an MPBeaconObfuscator.
     *
     * @return This class's name.
     */
    public static String name() {
        // Static, so it cannot be overridden and always returns this base class's log tag, even
        // when called for a subclass.
        return MPBeaconObfuscator.LOG_TAG;
    }
}
