package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.beacons.collector.BeaconType;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;

/**
 * Call <code>sendBeacon()</code> to send an app inactive beacon to mPulse.
 *
 */
public class MPAppInactiveBeacon extends MPBeacon {
  
  public MPAppInactiveBeacon() {
    super();
    // Like app launch beacons, this beacon carries no page dimensions.
    clearPageDimensions();
  }
  
  /**
   * Sends an instance of MPAppInactiveBeacon.
   */
  public static void sendBeacon() {
    MPAppInactiveBeacon beacon = new MPAppInactiveBeacon();
    // The add and the send both run on the collector's thread, in that order, so the beacon goes
    // out in that batch.
    MPBeaconCollector.sharedInstance().addBeacon(beacon);
    
    // Close any pending POST
    MPBeaconCollector.sharedInstance().enqueueSendBatchTask(0);
  }

  public BeaconType getBeaconType() {
    return BeaconType.APP_INACTIVE;
  }
}
