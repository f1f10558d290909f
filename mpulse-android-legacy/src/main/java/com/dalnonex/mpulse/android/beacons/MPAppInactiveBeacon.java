package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.android.beacons.collector.BeaconType;
import com.dalnonex.mpulse.android.collection.MPBeaconCollector;

/**
 * This beacon is sent when the app stops being used
 * 
 * @ingroup Beacons
 */
public class MPAppInactiveBeacon extends MPBeacon
{
    /**
     * The default empty constructor for beacon.
     */
    public MPAppInactiveBeacon()
    {
        // The beacon carries no page dimensions.
        clearPageDimensions();
    }

    // -----------------------------------
    // # Methods 
    // -----------------------------------
    
    /**
     * The method to send a beacon out to the collector
     */
    public static void sendBeacon()
    {
        // The beacon is added and then the batch is sent at once rather than waiting for a
        // scheduled send.
        MPAppInactiveBeacon beacon = new MPAppInactiveBeacon();
        MPBeaconCollector.sharedInstance().addBeacon(beacon);

        // Send this beacon immediately
        MPBeaconCollector.sharedInstance().sendBatch();
    }

	@Override
	public BeaconType getBeaconType() {
		// The inactive type tells this beacon apart from the others in a batch.
		return BeaconType.APP_INACTIVE;
	}
}
