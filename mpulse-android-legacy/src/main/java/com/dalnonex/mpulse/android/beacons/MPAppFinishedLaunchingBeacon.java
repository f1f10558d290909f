package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.MPUtilities;
import com.dalnonex.mpulse.android.collection.MPBeaconCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 
 * @ingroup Beacons
 */
public class MPAppFinishedLaunchingBeacon extends MPBeacon
{
    private static final String LOG_TAG = "MPAppFinishedLaunchingBeacon";
    
    /**
     * The default no-argument constructor for beacon. Marks the beacon as a first install
     * when the data file does not yet record that the install beacon was sent.
     * 
     * @exception Exception If the data file cannot be read or written
     */
    public MPAppFinishedLaunchingBeacon() throws Exception
    {
        // Launch beacons carry no page group.
        _pageGroup = "";
        
        // Get boomerang data file
        File dataFile = MPUtilities.getMPulseDataFile();
        // With no data file, the first-install check is skipped and the beacon is not marked.
        if(dataFile != null)
        {
            Properties properties = new Properties();
            FileInputStream fileStream = new FileInputStream(dataFile);
            try
            {
                properties.load(fileStream);
            }
            finally
            {
                fileStream.close();
            }
            
            // parseBoolean yields false for a missing key or any value other than "true"
            // (case-insensitive), so both count as a first launch.
            boolean mpulseInstallBeaconSent = Boolean.parseBoolean(properties.getProperty(MPUtilities.MPULSE_INSTALL_BEACON_SENT));
            
            if (!mpulseInstallBeaconSent)
            {
                MPLog.debug(LOG_TAG, "Detected first launch of this app.");
                this.setFirstInstall(true);
                
                // Set mpulse-install-beacon-sent to true and save data file
                properties.put(MPUtilities.MPULSE_INSTALL_BEACON_SENT, "true");
                // Rewrites the whole file with every loaded property plus the flag, so later
                // launches are not marked.
                FileOutputStream outputStream = new FileOutputStream(dataFile);
                try
                {
                    properties.store(outputStream, null);
                }
                finally
                {
                    outputStream.close();
                }
            }
        }
    }

    // -----------------------------------
    // # Methods
    // -----------------------------------
    
    /**
     * The method to send a beacon out to the collector
     */
    public static void sendBeacon()
    {
        // A read or write failure in the constructor means no beacon is added at all.
        try
        {
            MPAppFinishedLaunchingBeacon beacon = new MPAppFinishedLaunchingBeacon();
            MPBeaconCollector.sharedInstance().addBeacon(beacon);
        }
        catch (Exception e)
        {
            MPLog.warn(LOG_TAG, "Unable to read/write properties file for first install beacon.", e);
        }
    }
}
