/*
 * Declares one callback, beaconAdded, that receives a beacon collector event.
 */
package com.dalnonex.mpulse.core.collection.events;

public interface MPBeaconCollectorEventListener {

    public void beaconAdded(MPBeaconCollectorEventObject beaconCollectorEvent);
}
