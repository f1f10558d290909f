package com.dalnonex.mpulse.android;

import com.dalnonex.mpulse.android.demographics.MPDemographics;
import com.dalnonex.mpulse.core.MPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

public class MPUtilities {
	private static final String LOG_TAG = "MPUtilities";
	
	/**
	 * The name of the mPulse data properties file.
	 */
	public static final String MPULSE_DATA_PROPERTIES = "MPulseData.properties";
	
	/**
	 * The name of key in Properties File whose value is a flag indicating whether we have sent an install beacon
	 * previously.
	 */
	public static final String MPULSE_INSTALL_BEACON_SENT = "mpulse-install-beacon-sent";
	
	/**
	 * Returns the data file, creating it on first use with the install flag set to "false".
	 * Returns null when demographics are unavailable or any step fails.
	 */
	public static File getMPulseDataFile() {
		try {
			final MPDemographics demographics = (MPDemographics)MPDemographics.sharedInstance();
			
			if (demographics == null) {
				return null;
			}
		
			final File documentDirPath = demographics.getApplicationDirectory();
		
			/*
			 * appending document directory path with MPulse data file name
			 */
			final File dataFile = new File(documentDirPath, MPULSE_DATA_PROPERTIES);
			MPLog.debug(LOG_TAG, "MPulse data file path: " + dataFile);
		
			// An existing file is returned unchanged, so a stored install flag survives later
			// calls.
			if (dataFile.exists()) {
				return dataFile;
			}
			else {
				try {
                    final Properties properties = new Properties();
                    
                    // Initialize the sent install marker property
                    properties.put(MPULSE_INSTALL_BEACON_SENT, "false");
                    
                    // Write the properties to application storage
                    try (FileOutputStream outputStream = new FileOutputStream(dataFile)) {
                        // Properties.store with a null comment writes a date comment line followed
                        // by the single flag entry.
                        properties.store(outputStream, null);
                    }
					MPLog.debug(LOG_TAG, "MPulseData.properties file write succeeded.");

					return dataFile;
				}
				catch (Exception e) {
					// After a write failure, control falls through to the final return, so the
					// caller receives null.
					MPLog.warn(LOG_TAG, "MPulseData.properties file write failed.", e);
				}
			}
		}
		catch (Exception e){
			MPLog.warn(LOG_TAG, "Reading MPulseData.properties exception.", e);
		}
		
		return null;
	}
}
