package com.dalnonex.mpulse.android.intercept;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.android.network.MPNetworkErrorType;
import com.dalnonex.mpulse.core.MPLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * An InputStream class that listens for a stream of bytes, an exception, or an end of stream and records time taken until then.
 * Subclass of the InputStream class from the standard java.io package
 */
public class MPInterceptInputStream extends InputStream {
	private static final String LOG_TAG = "MPInterceptInputStream";
	/**
	 * The wrapped stream; every read, skip and close is delegated to it.
	 */
	private final InputStream _inputStream;
	private int _bytesRead = 0;
	private MPApiNetworkRequestBeacon _beacon;
	/**
	 * EOF, an error and close all call sendBeacon, so this flag keeps the beacon ending only once.
	 */
	private boolean _hasSentBeacon = false;


    /**
	 * Create a new InputStream, MPInterceptInputStream
	 * 
	 * @param inputStream the source of the actual input stream 
	 * @param beaconKey The key of the unfinished beacon that this input stream is associated with that will record timing data
	 */
	public MPInterceptInputStream(InputStream inputStream, Object beaconKey) {
		MPLog.debug(LOG_TAG, "Network stream detected... Found a beaconKey: " + beaconKey);
		_inputStream = inputStream;
		// Taking the beacon and removing it from the collector makes this stream its only
		// finisher. If no beacon exists, reads pass through unrecorded.
		_beacon =  MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(beaconKey);
		MPLog.debug(LOG_TAG, "Stream associated with beacon: " + _beacon);
		
		
		MPInterceptDelegate.sharedInstance().removeUnfinishedBeaconForKey(beaconKey);
	}
	
	/**
	 * This constructor leaves the collector untouched.
	 */
	public MPInterceptInputStream(InputStream inputStream, MPApiNetworkRequestBeacon beacon)
	{
		MPLog.debug(LOG_TAG, "Network stream detected... using Beacon: " + beacon);
		_inputStream = inputStream;
		_beacon = beacon;
	}


    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
    	int temp = 0;
    	try {
    		temp = _inputStream.read();
    	}
    	catch (IOException ex)
    	{
    		sendBeacon (ex);
    		throw ex;
    	}
    	
        // -1 ends the beacon. Further reads at EOF do not resend because of the flag.
        if (temp < 0) {
        	// reached end of stream
        	sendBeacon (null);
        } else {
	    	_bytesRead += 1;
        }
        
        return temp;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] b) throws IOException {
    	int temp = 0;
    	try {
    		temp = _inputStream.read(b);
    	}
    	catch (IOException ex)
    	{
    		sendBeacon (ex);
    		throw ex;
    	}
    	
        if (temp < 0) {
        	// reached end of stream
        	sendBeacon (null);
        } else {
	    	// A return of 0, as for an empty array, adds nothing.
	    	_bytesRead += temp;
        }
        
        return temp;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int temp = 0;
        try {
    		temp = _inputStream.read(b, off, len);
    	}
    	catch (IOException ex)
    	{
    		sendBeacon (ex);
    		throw ex;
    	}
    	
        if (temp < 0) {
        	// reached end of stream
        	sendBeacon (null);
        } else {
	    	_bytesRead += temp;
        }
        
        return temp;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException {
        long temp = 0l;
        try {
    		temp = _inputStream.skip(n);
    	}
    	catch (IOException ex)
    	{
    		sendBeacon (ex);
    		throw ex;
    	}
    	
        if (temp < 0) {
        	// reached end of stream
        	sendBeacon (null);
        } else {
	    	// Skipped bytes are counted as received.
	    	_bytesRead += temp;
        }
        
        return temp;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException {
    	try {
    		// The finally ends the beacon even when the underlying close throws. It records bytes
    		// read so far, not the exception.
    		_inputStream.close();
    	}
    	finally {
    		// close beacon in case this was closed the developers 
    		// way and not a server way
    		sendBeacon (null);
    	}
    }
    
    /* 
     * Ends the request on the beacon once and cleans up our state
     */
    private void sendBeacon (Exception exception)
    {
    	// Only the first call records. The flag is set only when a beacon exists.
    	if (_hasSentBeacon)
    	{
    		return;
    	}
        MPLog.debug(LOG_TAG, "Network stream consumed. Sending beacon: " + _beacon);
    	
    	if (_beacon != null)
    	{
    		_hasSentBeacon = true;
    		
    		if (exception == null )
    		{
    			MPLog.debug(LOG_TAG, "No exception found. Ending Request with bytes: " + _bytesRead);
        		// end with bytes
    			_beacon.endRequestWithBytes(_bytesRead);
    		}
    		else
    		{
    			MPLog.debug(LOG_TAG, "Exception found. Ending Request with exception: " + exception);
    			// end with exception
    			String exceptionMessage = getThrowableRootCauseMessage(exception);
    	        MPNetworkErrorType errorType = MPNetworkErrorType.getNetworkExceptionForCause(exceptionMessage);
            	// The error type comes from the root cause's message, but the stored text is the
            	// top-level exception's message.
            	_beacon.setNetworkError(errorType.getErrorCode(), exception.getMessage());
    		}
    	}
    }


    /*
     * Get the root most message related to the exception in this exception chain
     */
	private static String getThrowableRootCauseMessage (Throwable t)
	{
		// Returns the deepest message in the chain, which may be null if that exception has none.
		// The empty string is returned only for a null argument.
		String message = "";
		while (t != null)
		{
			message = t.getMessage();
			t = t.getCause();
		}
        return message;
	}

}
