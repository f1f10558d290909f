package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.android.MPUtilities;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.beacons.collector.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * This beacon is used to report the launching of an app by the user (including the first install).
 * <p>
 * Call <code>sendBeacon()</code> to send an instance of this beacon.
 */
public class MPAppLaunchBeacon extends MPBeacon {
  private static final String LOG_TAG = "MPAppLaunchBeacon";

  private boolean _isFirstInstall;

  /**
   * Throws on file read or write errors. sendBeacon() catches them, and then no launch beacon is
   * queued.
   */
  public MPAppLaunchBeacon() throws Exception {
    super();

    // App Launch beacons does not contain a pageGroup or pageGroupKey
    clearPageDimensions();

    // The mPulse data file records whether the first-install beacon was already sent
    File dataFile = MPUtilities.getMPulseDataFile();

    // When there is no data file, nothing is read and the beacon reports is_first_install as
    // false.
    if (dataFile != null) {
      Properties properties = new Properties();

      FileInputStream stream = new FileInputStream(dataFile);

      try {
        properties.load(stream);
      } finally {
        stream.close();
      }

      // A missing key parses as false, so the first launch counts as a first install. Only "true",
      // in any case, counts as already sent.
      boolean firstInstallBeaconSent = Boolean.parseBoolean(properties
          .getProperty(MPUtilities.MPULSE_INSTALL_BEACON_SENT));

      if (!firstInstallBeaconSent) {
        MPLog.debug(LOG_TAG, "Detected first launch of this app.");
        this.setFirstInstall(true);

        // set first installed flag
        properties.put(MPUtilities.MPULSE_INSTALL_BEACON_SENT, "true");

        // The flag is persisted here, before the beacon is queued. Later launches read it back as
        // true even if this beacon is never sent.
        FileOutputStream outputStream = new FileOutputStream(dataFile);
        try {
          // All loaded properties are written back, so other keys in the file are kept.
          properties.store(outputStream, null);
        } finally {
          outputStream.close();
        }
      }
    }
  }

  /**
   * Sends an instance of MPAppLaunchBeacon.
   */
  public static void sendBeacon() {
    try {
      MPAppLaunchBeacon beacon = new MPAppLaunchBeacon();
      MPBeaconCollector.sharedInstance().addBeacon(beacon);
    } catch (Exception e) {
      MPLog.warn(LOG_TAG,
          "Unable to read/write properties file for first install beacon.", e);
    }
  }

  public boolean isFirstInstall() {
    return _isFirstInstall;
  }

  public void setFirstInstall(boolean isFirstInstall) {
    this._isFirstInstall = isFirstInstall;
  }

  public BeaconType getBeaconType() {
    return BeaconType.APP_LAUNCH;
  }

  @Override
  public void serialize(ClientBeaconRecord.Builder record) {
    super.serialize(record);

    if (record == null) {
      return;
    }

    ClientBeaconRecord.AppLaunchData.Builder appLaunchBuilder = new ClientBeaconRecord.AppLaunchData.Builder();
    // Always written, including false.
    appLaunchBuilder.is_first_install = _isFirstInstall;

    record.app_launch_data = appLaunchBuilder.build();
  }
}
