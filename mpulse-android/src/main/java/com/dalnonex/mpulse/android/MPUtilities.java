/*
 * Locates the mPulse properties file in the application directory reported by the demographics
 * object, creating it on first use with the install-beacon-sent flag set to false. Callers get the
 * file or null; failures are logged, not thrown.
 */
package com.dalnonex.mpulse.android;

import com.dalnonex.mpulse.android.demographics.MPDemographics;
import com.dalnonex.mpulse.core.MPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

public class MPUtilities
{
    private static final String LOG_TAG = "MPUtilities";

    public static final String MPULSE_INSTALL_BEACON_SENT = "mpulse-install-beacon-sent";

    public static final String MPULSE_DATA_PROPERTIES = "MPulseData.properties";

    public static File getMPulseDataFile()
    {
        try {
            MPDemographics demographics = (MPDemographics)MPDemographics.sharedInstance();
            // Without demographics there is no application directory to resolve against, so no
            // file is returned.
            if (demographics == null)
            {
                return null;
            }

            File applicationDirectory = demographics.getApplicationDirectory();

            File dataFile = new File(applicationDirectory, MPULSE_DATA_PROPERTIES);

            MPLog.debug(LOG_TAG, "MPulse data file path: " + dataFile);

            if (dataFile.exists()) {
                return dataFile;
            } else {
                try {
                    Properties props = new Properties();
                    props.put(MPUtilities.MPULSE_INSTALL_BEACON_SENT, "false");

                    // Writing happens only when the file is missing, so an existing file's stored
                    // flag is never reset to false.
                    FileOutputStream out = new FileOutputStream(dataFile);
                    try {
                        props.store(out, null);
                    } finally {
                        out.close();
                    }

                    MPLog.debug(LOG_TAG, MPULSE_DATA_PROPERTIES + " file write succeeded.");
                    return dataFile;
                } catch (Exception e) {
                    // A failed write is logged and falls through to the null return below.
                    MPLog.warn(LOG_TAG, MPULSE_DATA_PROPERTIES + " file write failed.", e);
                }
            }
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Reading " + MPULSE_DATA_PROPERTIES + " exception.", e);
        }
        return null;
    }
}
