package com.dalnonex.mpulse.android.intercept;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPNetworkCallBeacon;
import com.dalnonex.mpulse.android.network.MPNetworkErrorType;

import java.io.IOException;
import java.io.InputStream;

/*
 * Purpose:
 *   <ul>
 *     <li>Wraps the standard Java InputStream (returned from a HttpUrlConnection.getInputStream) and retrives additional information from it</li>
 *     <li>In-progress beacon based on a map between a mPulseConnectionRef and the in-progress beacon</li>
 *   </ul>
 *
 * The first method called is the constructor, which is given the stream to be
 * wrapped and the mPulseConnectionRef.
 *
 * Every time data is read we hook into the read methods and report these
 * to the beacon. When no data is read we know the HttpsURLConnection has
 * finished sending data to the http client.
 * We can then get the final bytes read and send the beacon.
 *
 */

public class MPInterceptInputStream extends InputStream {

  private final InputStream m_inputStream;
  private MPNetworkCallBeacon m_beacon;
  private int m_bytesRead = 0;
  private static final String LOG_TAG = "MPInterceptInputStream";

  // Constructors

  public MPInterceptInputStream(InputStream inputStream, Object beaconKey) {
    MPLog.debug(LOG_TAG,"Network stream detected... Found a beaconKey: " + beaconKey);
    
    m_inputStream = inputStream;
    // The stream claims the beacon registered for this key and removes it from both delegate maps,
    // so neither the stale sweep nor the collector event touches it again. With no registered
    // beacon, m_beacon stays null and nothing is reported.
    m_beacon = MPInterceptDelegate.sharedInstance().getBeaconForKey(beaconKey);
    MPInterceptDelegate.sharedInstance().removeBeacon(beaconKey);
    MPInterceptDelegate.sharedInstance().removeUnfinishedBeacon(beaconKey);
  }

  public MPInterceptInputStream(InputStream inputStream, MPNetworkCallBeacon beacon) {
    MPLog.debug(LOG_TAG,"Network stream detected... using Beacon: " + beacon);
    
    m_inputStream = inputStream;
    m_beacon = beacon;
  }

  // Interception methods

  @Override
  public int read() throws IOException {
    int byteCode = 0;
    try {
    	byteCode = m_inputStream.read();
    } catch (IOException ex) {
      sendBeacon(ex);
      
      throw ex;
    }
    // -1 marks end of stream, and the beacon is ended with the bytes counted so far.
    if (byteCode < 0) {
      sendBeacon(null);
    }
    else {
      m_bytesRead++;
    }

    return byteCode;
  }

  @Override
  public int read(byte[] b) throws IOException {
    int bytesRead = 0;
    try {
    	bytesRead = m_inputStream.read(b);
    } catch (IOException ex) {
      sendBeacon(ex);
      
      throw ex;
    }
    if (bytesRead < 0) {
      sendBeacon(null);
    }
    else {
      m_bytesRead += bytesRead;
    }

    return bytesRead;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
	int bytesRead = 0;
    try {
    	bytesRead = m_inputStream.read(b, off, len);
    } catch (IOException ex) {
      sendBeacon(ex);
      
      throw ex;
    }
    if (bytesRead < 0) {
      sendBeacon(null);
    }
    else {
      m_bytesRead += bytesRead;
    }

    return bytesRead;
  }

  @Override
  public long skip(long n) throws IOException {
  	long bytesSkipped = 0;  
  
  	try {
    		bytesSkipped =  m_inputStream.skip(n);
  	} catch (IOException ex) {
      sendBeacon(ex);
      
      throw ex;
    }
    if (bytesSkipped < 0) {
      sendBeacon(null);
    }
    else {
      // Skipped bytes count toward the reported total because they were still transferred.
      m_bytesRead += bytesSkipped;
    }

  	return bytesSkipped;
  }
  
  @Override
  public void close() throws IOException {
  	try {
  		m_inputStream.close();
  	} finally {
      // This runs even when close throws, so a stream closed early still reports the bytes read up
      // to that point.
      sendBeacon(null); 
  	}
  }
  
  // Helper methods

  private void sendBeacon(Exception exception) {
  	MPLog.debug(LOG_TAG,"Network stream consumed. Sending beacon now.");
  	
    if (m_beacon != null) {
    	
      if (exception == null) {
        // No exception occurred, we can assume that we have retrieved a succesfuly responseCode
        MPLog.debug(LOG_TAG,"No exception found. Ending Request with bytes: " + m_bytesRead);
        m_beacon.endRequestWithBytes(m_bytesRead);
      } else {
        // We found an exception, we will now identify the correct MPulse errorCode and associate it with the beacon.
        MPLog.debug(LOG_TAG,"Exception found. Ending Request with exception: " + exception);
        // The error type is derived from the cause's message (or, without a cause, the
        // exception's own), while the reason phrase comes from the exception's own message.
        MPNetworkErrorType errorType = MPNetworkErrorType.getNetworkExceptionForCause((exception.getCause() != null ? exception.getCause() : exception).getMessage());
        m_beacon.setNetworkError((short)errorType.getErrorCode(), exception.getMessage());
      }
      // Ended once: a later end of data or close sends nothing more.
      m_beacon = null;
    }    
  }
}
