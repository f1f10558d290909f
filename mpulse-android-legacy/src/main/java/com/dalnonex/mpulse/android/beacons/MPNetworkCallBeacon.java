package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.collection.MPBeaconCollector;

import java.net.URL;
import java.util.Date;

/**
 * 
 * @ingroup Beacons
 */
public class MPNetworkCallBeacon extends MPBeacon
{
    private Date _endTime;
    private long _contentSize;
    
    /**
     * Guards resetTimestamp so the start time can only be moved once.
     */
    private boolean _hasResetTimeStamp = false;

    static final private String LOG_TAG = "MPNetworkCallBeacon";
    
    /**
     * The default network beacon constructor. Set the network error code to 0 and the error message to an empty string.
     */
    public MPNetworkCallBeacon(URL url)
    {
        // The url must be non-null, since toExternalForm() is called on it directly.
        setUrl(url.toExternalForm());
        // A zero code and empty message stand for no error until setNetworkError replaces them.
        setNetworkErrorCode((short)0);
        setErrorMessage("");
        
        MPLog.debug(LOG_TAG, "Initialized network beacon: " + this);
    }

    // -----------------------------------
    // # Methods
    // -----------------------------------
    
    /**
        End an MPNetworkCallBeacon for a success case. Calculates request duration and adds the beacon to batch.
     */
    public void endRequestWithBytes(int bytes)
    {
        _endTime = new Date();
        
        // The int byte count is widened to long.
        _contentSize = bytes;
        
        // Duration is in seconds. For example, a start at 1,000 ms and an end at 3,500 ms gives
        // 2.5.
        this.setRequestDuration((_endTime.getTime() - this.getTimestamp().getTime()) / 1000.0);
        
        MPLog.debug(LOG_TAG, "Adding \"success\" network beacon to BatchRecord: [URL=" + this.getUrl() + ", contentSize=" +
                _contentSize + ", requestDuration=" + this.getRequestDuration() + "]");
        
        // The beacon is handed to the collector only when an end method runs.
        MPBeaconCollector.sharedInstance().addBeacon(this);
    }

    /**
        End an MPNetworkCallBeacon for an error case. Calculates request duration and adds the beacon to batch. Takes in a network error code and a description of the network error.
        
        @param errorCode The error code of the network error
        @param errorMessage The Error message
     */
    public void setNetworkError(short errorCode, String errorMessage)
    {
        _endTime = new Date();
        
        this.setNetworkErrorCode(errorCode);
        this.setErrorMessage(errorMessage);
        
        // Same seconds calculation as the success case.
        this.setRequestDuration((_endTime.getTime() - this.getTimestamp().getTime()) / 1000.0);
        
        MPLog.debug(LOG_TAG, "Adding \"failure\" network beacon to BatchRecord: [URL=" + this.getUrl() + ", networkErrorCode=" +
                this.getNetworkErrorCode() + ", errorMessage=" + this.getErrorMessage() + "]");
        
        MPBeaconCollector.sharedInstance().addBeacon(this);
    }

    /**
        Create a human-readable representation of an MPNetworkCallBeacon beacon.
        
        @return The human-readable representation of an MPNetworkCallBeacon beacon.
     */
    public String toString()
    {
        return "[NetworkCallBeacon: URL=" + this.getUrl() + "]";
    }
    
    /**
     * Resets the timestamp only the first time it is called. The boolean {@link #_hasResetTimeStamp} is set to true
     * once the timestamp has been reset, so later calls leave the beacon's start time unchanged.
     */
    @Override
    public void resetTimestamp() {
    	// Only the first reset takes effect. Later calls keep the start time, and durations are
    	// measured from that first reset.
    	if(!_hasResetTimeStamp) {
    		super.resetTimestamp();
    		_hasResetTimeStamp = true;
    	}
    }
    
}
