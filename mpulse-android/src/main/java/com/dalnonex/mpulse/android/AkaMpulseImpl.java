package com.dalnonex.mpulse.android;

import android.content.Context;
import android.text.TextUtils;

import com.akamai.android.impulse.IAkaMpulse;
import com.akamai.android.impulse.MapUrlBeaconInfo;
import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.beacons.MPApiCustomMetricBeacon;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * <em><u>mPulse Internal Class:</u></em> Class knows about the IAkaMpulse interface and implements the IAkaMpulse interface.
 */
public class AkaMpulseImpl implements IAkaMpulse {

    /** Class Constants */
    private static final String LOG_TAG = "AkaMpulseImpl";

    /**
     * Initialize the beacon instance.
     *
     * @param APIKey String value to initialize. (can not be <code>null</code>)
     * @param serverUrl URL of the mPulse server (if <code>null</code>, default server url will be used)
     * @param contextToApply Context value to apply (can be null)
     * @return <code>null</code>
     */
    @Override
    public IAkaMpulse initializeWithAPIKey(final String APIKey, final URL serverUrl, final Context contextToApply) {
        // All state lives in the MPulse singleton. This method always returns null, so callers
        // must not chain on the result.
        MPulse.initializeWithAPIKey(APIKey, serverUrl, contextToApply);
        
        return null;
    }

    /**
     * Send the network beacon.
     *
     * @param beaconInfo MapUrlBeaconInfo value to send. (can not be <code>null</code>)
     */
    @Override
    public void sendBeacon(final MapUrlBeaconInfo beaconInfo) {
        if (MPulse.sharedInstance() == null) {
            return;
        }
        
        // Any exception, including a NullPointerException from a null beaconInfo, is logged and
        // swallowed, and no beacon is added in that case.
        try {
            MPApiNetworkRequestBeacon networkRequestBeacon = new MPApiNetworkRequestBeacon(beaconInfo.mUrl);

            networkRequestBeacon.setDuration(beaconInfo.mDuration);
            networkRequestBeacon.setContentSize(beaconInfo.mContentSize);
            networkRequestBeacon.setTtfb(beaconInfo.mTtfb);
            networkRequestBeacon.setTimestamp(beaconInfo.mTimeStamp);

            // ------------------------------------------------------------------
            // Lets classify whether its an error or success response code
            // ------------------------------------------------------------------
            if (isErrorResponseCode(beaconInfo.mResponseCode)) {
                // Only responses classed as errors carry an error code and message. Successful
                // responses leave both unset.
                networkRequestBeacon.setNetworkErrorCode(beaconInfo.mResponseCode);
                // -------------------------------------------------------------
                // We need to get Error Message
                // (HttpClient returns the HttpResponse)
                // (HttpUrlConnection returns the HttpUrlConnection)
                // if reason phrase is not set, then call helper method with
                // either the HttpResponse or HttpUrlConnection
                // -------------------------------------------------------------
                if (!TextUtils.isEmpty(beaconInfo.mReasonPhrase)) {
                    // A reason phrase already captured in beaconInfo wins, so the connection
                    // object is only read when the phrase is empty or null.
                    networkRequestBeacon.setErrorMessage(beaconInfo.mReasonPhrase);
                } else {
                    // mConnection may be an HttpResponse or an HttpURLConnection. Any other
                    // object, including null, yields an empty message.
                    networkRequestBeacon.setErrorMessage(getNetworkErrorReasonPhrase(beaconInfo.mConnection));
                }
            }

            MPLog.debug(LOG_TAG,
                    String.format("Adding \"success\" network beacon: [URL=%s, contentSize=%d, duration=%d]", beaconInfo.mUrl, beaconInfo.mContentSize, beaconInfo.mDuration));
            // The beacon is handed to the collector only after all its fields, including any error
            // fields, are set.
            MPBeaconCollector.sharedInstance().addBeacon(networkRequestBeacon);
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to send nw beacon. Exception occurred.", e);
        }
    }

	/**
	 * Simple access method to set the base view group.
	 * 
	 * @param viewGroup
	 *            the current view group
	 */
    @Override
	public void setViewGroup(String viewGroup) {
        if (MPulse.sharedInstance() == null) {
            return;
        }
        
		// The view group is held by the MPulse singleton, so it applies to every beacon sent
		// afterwards until it is reset.
		MPulse.sharedInstance().setViewGroup(viewGroup);
	}
	
	/**
	 * @return the current view group, or null if MPulse is not available.
	 */
    @Override
    public String getViewGroup() {
        if (MPulse.sharedInstance() == null) {
            return null;
        }
        
        return MPulse.sharedInstance().getViewGroup();
    }

	/**
	 * Simple access method to clear or reset view group value.
	 */
    @Override
	public void resetViewGroup() {
        if (MPulse.sharedInstance() == null) {
            return;
        }
        
		MPulse.sharedInstance().resetViewGroup();
	}

	/**
	 * This method shuts down MPulse.
	 */
    @Override
	public void shutdown() {
        if (MPulse.sharedInstance() == null) {
            return;
        }
        
		// MPulse.shutdown also disposes the singleton, so a later initializeWithAPIKey builds a
		// fresh instance.
		MPulse.shutdown();
	}
	
	/**
	 * This method sends custom timer values.
	 *  
	 * @param timerName The timer name being captured.
	 * @param timerValue The value of the timer to be reported. 
	 */
    @Override
	public void sendCustomTimer(String timerName, long timerValue) {
        if (MPulse.sharedInstance() == null) {
            return;
        }
        
		MPulse.sharedInstance().sendTimer(timerName, timerValue);
	}

	/**
	 * Builds a custom metric beacon for the given metric.
	 *
	 * @param metricName The metric name.
	 * @param metricValue The value of the metric.
	 * @param timeStamp The timestamp of the metric.
	 */
    @Override
	public void sendCustomMetric(final String metricName, final Integer metricValue, final Date timeStamp) {
        if (MPulse.sharedInstance() == null) {
            return;
        }
        
		// Construction failures are logged rather than thrown, so callers never see an exception
		// from this method.
		try {
			final MPApiCustomMetricBeacon metricBeacon = new MPApiCustomMetricBeacon(metricName, metricValue);
			
			metricBeacon.setTimestamp(timeStamp);
		} catch (Exception e) {
			MPLog.warn(LOG_TAG, "Unable to send metric. Exception occurred.", e);
		}
	}
	
    /**
	 * Check to see if the response code that was recorded represents an HTTP error response code
	 * 
	 * @param responseCode The response code to be analyzed
	 * @return Returns true if the response code represents an error response code
	 */
    private static boolean isErrorResponseCode(int responseCode) {
		// Codes 100 through 399 inclusive count as success. For example, 200 and 304 return false,
		// while 404, 500 and -1 return true.
		if ((responseCode >= 100) && (responseCode < 400)) {
			return false;
		} else if ((responseCode < 400) && (responseCode >= 100)) {
		    // The logic above covers all valid response code ranges
		    // anything else (for instance -1) is treated as an error
		    MPLog.debug(LOG_TAG, "Response Code was not in any of our ranges this should never Happen!: " + responseCode);
			return true;
		}
		
		// Everything outside 100..399 is an error, including 0, negative values and codes of 400
		// and above.
		return true;
	}
	
	
	/**
	 * Helper method to read the error reason phrase for the beacon
	 * @param connection the HttpResponse or HttpURLConnection of the request
	 * @return String
	 */
	private static String getNetworkErrorReasonPhrase(Object connection) {
		// The empty default is returned when the object is neither supported type, when the status
		// line is null, or when reading the message fails.
		String errorString = "";
		if ( connection instanceof HttpResponse) {
			StatusLine statusLine = ((HttpResponse)connection).getStatusLine();
			if ( statusLine != null ) {
		        // The reason phrase may itself be null, and it is returned as it is.
		        errorString = statusLine.getReasonPhrase();
			}
		}
		
		// This is not an else-if, but an object passed here is one type or the other, so at most
		// one branch assigns errorString.
		if ( connection instanceof HttpURLConnection) {
	        // -------------------------------------------------------------------------
            // We know the getResponseMessage() can throw IOException, but this will
            // happen only if there was a socket exception. Since the connection was made
            // and response was received, we know that we were able to read HTTP response
            // header. The exception is only logged.
            // -------------------------------------------------------------------------
	        try {
	            // HttpURLConnection returns null here when no valid response message is available,
	            // and that null is passed through.
	            errorString = ((HttpURLConnection)connection).getResponseMessage();
            } catch (IOException e) {
                // On failure errorString keeps its previous value, which is the empty default.
                MPLog.debug(LOG_TAG, "Unable to read HTTP Response message (this exception shoud not happen)", e);
            }
		}
		
		return errorString;
	}
}
