package com.dalnonex.mpulse.android.intercept;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.android.network.MPNetworkErrorType;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;
import com.dalnonex.mpulse.core.collection.events.MPBeaconCollectorEventListener;
import com.dalnonex.mpulse.core.collection.events.MPBeaconCollectorEventObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Delegate for HTTPURLConnection intercepts. One instance is created for all
 * intercepts, if multiple beacons are created in parallel only one instance is
 * used to make sure all uncompleted is removed on dispose. Unfinished beacons
 * are stored based on a generated key. For HTTP it will be the HTTPURLConnection
 * instance. If the BeaconCollector sends any beacon this class removes all
 * references to the beacon.
 */
public class MPInterceptDelegate implements MPBeaconCollectorEventListener {
    private static final String LOG_TAG = "MPInterceptDelegate";
    private static MPInterceptDelegate httpConnectionDelegateInstance = null;
    private static final Object sharedLockObject = new Object();
    /**
     * Keys are connections or other intercept keys. An entry here makes processBeacon return early
     * for that key. ConcurrentHashMap lets removeBeacon(MPApiNetworkRequestBeacon) iterate while
     * removeBeacon(Object) deletes entries, without a ConcurrentModificationException. It also
     * rejects null keys.
     */
    private Map<Object,MPBeacon> _beacons;
    
    /** Map to store previously sent beacons keyed by 
    * the respective MPApiNetworkRequestBeacon keys.*/
    private WeakHashMap<Object, Long> _sentBeacons;
    /**
     * Milliseconds. The same value is the age after which unfinished beacons are swept and sent
     * marks are forgotten.
     */
    private long _connectionConsumedTimeout;
    

    private MPInterceptDelegate () {
    	_beacons = new ConcurrentHashMap<Object, MPBeacon>();
    	// Weak keys let a connection that is referenced nowhere else drop out of the sent marks.
    	// WeakHashMap is not synchronized, so every access goes through sharedLockObject.
    	_sentBeacons = new WeakHashMap<Object,Long>();
    	// 2 * 60000 ms = 120000 ms, two minutes.
    	_connectionConsumedTimeout = 2 * 60000l;
    	// Listening here makes beaconAdded run for each beacon the collector takes, which is what
    	// clears both maps.
    	MPBeaconCollector.sharedInstance().addEventListener(this);
    }
    
    private void reset ()
    {
    	// Clears only this delegate's maps. Unfinished beacons held by the collector stay there.
    	synchronized (sharedLockObject) {
    		_beacons.clear();
    		_sentBeacons.clear();
		}
    }

    /**
     * Returns the only instance of this class or creates it if it doesn't
     * already exists.
     * @return the shared delegate instance
     */
    public static MPInterceptDelegate sharedInstance () {
    	// The same lock guards instance map access, so creation and dispose cannot interleave with
    	// it.
    	synchronized (sharedLockObject) {
    		if(httpConnectionDelegateInstance == null) {
    			httpConnectionDelegateInstance = new MPInterceptDelegate();
    		}
    		return httpConnectionDelegateInstance;
		}
        
    }

    /**
     * Dispose of the delegate so a new instance is created upon next usage.
     */
    public static void dispose () {
    	synchronized (sharedLockObject) {
    		// Clears before dropping the reference, so a caller still holding the old instance
    		// finds empty maps.
    		if( httpConnectionDelegateInstance != null )
    			httpConnectionDelegateInstance.reset();
    		httpConnectionDelegateInstance = null;
		}
    }

    /**
     * Once a beacon is stored under a key, both processBeacon variants skip that key.
     */
    public void addBeacon(Object key , MPApiNetworkRequestBeacon beacon) {
    	synchronized (sharedLockObject) {
			_beacons.put(key, beacon);
		}
    }
    
    /**
     * Unfinished beacons live in the collector, not here. The lock only orders calls made through
     * this delegate.
     */
    public void addUnfinishedBeacon (Object key, MPApiNetworkRequestBeacon beacon)
    {
    	synchronized (sharedLockObject) {
    		MPBeaconCollector.sharedInstance().addUnfinishedBeacon(key, beacon);
		}
    }
    
    public MPApiNetworkRequestBeacon getBeaconForKey(Object key) {
    	synchronized (sharedLockObject) {
    		return (MPApiNetworkRequestBeacon) _beacons.get(key);
		}
    }
    /**
     * Returns the configured connection consumed timeout for this delegate.
     * When MPulse intercepts a new connection it sets a timer on the unfinished beacon. 
     * This timer it will be cleared when the beacon is later finished.
     * But often the underlaying API used to handle a new connection does not give the user the opportunity to
     *  determine that the expectation has been consumed. 
     *  By setting this timeout MPulse will clear all unfinished beacons 
     *  that have been initiated more than the given timeout away from now on 
     *  every succesfully collected beacon that goes through the delegate. Defaults to 2 minutes.
     * @return The delegate's timeout for unconsumed/ unfinished beacons.
     */
    public long getConnectionConsumedTimeout() 
    {
    	synchronized (sharedLockObject) {
    		return _connectionConsumedTimeout;
		}
    }
    /**
     * Sets the configured connection consumed timeout for this delegate.
     * When MPulse intercepts a new connection it sets a timer on the unfinished beacon. 
     * This timer it will be cleared when the beacon is later finished.
     * But often the underlaying API used to handle a new connection does not give the user the opportunity to
     *  determine that the expectation has been consumed. 
     *  By setting this timeout MPulse will clear all unfinished beacons 
     *  that have been initiated more than the given timeout away from now on 
     *  every succesfully collected beacon that goes through the delegate. Defaults to 2 minutes.
     * @param time The delegate's timeout for unconsumed/ unfinished beacons.
     */
    public void setConnectionConsumedTimeout(long time) 
    {
    	synchronized (sharedLockObject) {
    		_connectionConsumedTimeout = time;
		}
    }
    
    public boolean beaconHasBeenSent (Object key)
    {
    	synchronized (sharedLockObject) {
    		return _sentBeacons.containsKey(key);
		}
    }
    
    public MPApiNetworkRequestBeacon getUnfinishedBeaconForKey(Object key) {
    	synchronized (sharedLockObject) {
    		return (MPApiNetworkRequestBeacon) MPBeaconCollector.sharedInstance().getUnfinishedBeaconForKey(key);
		}
    }

    public boolean hasUnfinishedBeacon(Object key) {
    	synchronized (sharedLockObject) {
    		return MPBeaconCollector.sharedInstance().hasUnfinishedBeacon(key);
		}
    }

    /* At some point a new URL is opened and used instead of the first one
     */
    public void switchKeyForBeacon(Object oldKey, Object newKey) 
	{
    	synchronized (sharedLockObject) {
    		// Moves only when newKey is free. If both keys exist, newKey's beacon wins and
    		// oldKey's is dropped. If oldKey is absent, nothing changes. A null key throws from
    		// containsKey.
    		if (_beacons.containsKey(oldKey) && !_beacons.containsKey(newKey)) {
    			MPLog.debug(LOG_TAG, "SwitchKey["+oldKey.getClass()+"->"+newKey.getClass()+"] on beacon");
    			// move the current proxy beacon to the new key
    			_beacons.put(newKey, _beacons.remove(oldKey));
    			
			} else if (_beacons.containsKey(newKey) && _beacons.containsKey(oldKey)) {
				MPLog.debug(LOG_TAG, "SwitchKey: New key: "+newKey+", already has a beacon in the map. Removing old key: "+oldKey);
				_beacons.remove(oldKey);
			}
		}
    }
    
    public void switchKeyForUnfinishedBeacon(Object oldKey, Object newKey) 
    {
    	synchronized (sharedLockObject) {
    		MPBeaconCollector.sharedInstance().switchKeyForUnfinishedBeacon(oldKey, newKey);
		}
    	
    }
    
    public boolean hasSwitchedUnfinishedKey(Object oldKey)
    {
    	synchronized (sharedLockObject) {
    		return MPBeaconCollector.sharedInstance().hasSwitchedUnfinishedKey(oldKey);
		}
    }
    
    public Object getSwitchedUnfinishedKey(Object oldKey)
    {
    	synchronized (sharedLockObject) {
    		return MPBeaconCollector.sharedInstance().getSwitchedUnfinishedKey(oldKey);
		}
    }

    /**
     * Try to grab the URL from the parameters associated with the open call
     * on the OkHttpClient instance call.
     *
     * @param args
     * @return the URL that has been opened
     */
    public static URL getUrlFromOkHttpClientOpenArgs (Object[] args) {
        // Only the first argument is inspected, and only if it is a URL. Anything else yields
        // null.
        if (args!=null && args.length>0 && args[0] instanceof URL) {
            MPLog.debug(LOG_TAG, "Found URL: "+args[0]+"as first and only argument." );
            return (URL) args[0];

        }
        else {
            MPLog.debug(LOG_TAG, "Returns null if the open call was done with no args even if the signature was java.net.URL. This should not happen!");
        	return null;
        }
    }
    
    /**
     * Currently this callback always returns true.
     * @param object
     * @param beacon
     * @return true if the intercepted instance does not define any network errors.
     */
    public static boolean processNetworkErrors (Object object, MPApiNetworkRequestBeacon beacon) {
        return true;
    }
    
    /**
     * Returns the HTTP status, or an MPNetworkErrorType code for recognised failures.
     * Non-HttpURLConnection objects and unmatched IOExceptions give 0. Because 0 lies outside
     * 100–399, callers treat it as an error.
     */
    public static int getResponseCode (Object object) {
   	 	int respCode = 0;
   	 	
		if (object instanceof HttpURLConnection) {
	    // UnknownHostException and SocketTimeoutException are IOException subclasses. They must be
	    // caught before the IOException clause or Java rejects the later catch as unreachable.
	    try {
			return ((HttpURLConnection)object).getResponseCode();
		} catch (UnknownHostException unhe) {
			unhe.printStackTrace();
			// Unknownhost Exception is an IOException, so we check the more generic exceptions last
			return MPNetworkErrorType.CONNECTION_NETWORK_UNREACHABLE_EXCEPTION.getErrorCode();
		} catch (SocketTimeoutException e) {
			MPLog.debug(LOG_TAG,"Host did not respond in time. Socket timed out");
			e.printStackTrace();
			return MPNetworkErrorType.CONNECTION_NETWORK_UNREACHABLE_EXCEPTION.getErrorCode();
		}catch (IOException iox) {
			MPLog.debug(LOG_TAG,"Unable to read HTTP code (this exception should not happen)");
			iox.printStackTrace();
			
			
			// Matching is by errno-name substring in the message. A null message falls through to
			// 0.
			String exceptionMessage = iox.getMessage();
			if (exceptionMessage != null) {
				if (exceptionMessage.contains("ECONNREFUSED"))
				{
					return MPNetworkErrorType.CONNECTION_REFUSED_EXCEPTION.getErrorCode();
				}
				
				if (exceptionMessage.contains("ETIMEDOUT"))
				{
					return MPNetworkErrorType.CONNECTION_TIMED_OUT_EXCEPTION.getErrorCode();
				}
				
				if (exceptionMessage.contains("EHOSTUNREACH"))
				{
					return MPNetworkErrorType.CONNECTION_HOST_UNREACHABLE_EXCEPTION.getErrorCode();
				}
			}
		}
	} 
		
		return respCode;
	}
    
	public static String getNetworkErrorReasonPhrase (Object object) {
		// Stays empty for other object types or when reading fails. getResponseMessage itself may
		// return null when no message is given, which callers must allow for.
		String reasonPhrase = "";
		
		if (object instanceof HttpURLConnection) {
		    try {
				reasonPhrase = ((HttpURLConnection)object).getResponseMessage();
			}catch (IOException iox) {
				MPLog.debug(LOG_TAG,"Unable to read HTTP Response message (this exception shoud not happen)",iox);
			}
		} 
				
		return reasonPhrase;
	}
	
	/* (non-Javadoc)
	 * @see com.dalnonex.mpulse.core.collection.events.MPBeaconCollectorEventListener#beaconAdded(com.dalnonex.mpulse.core.collection.events.MPBeaconCollectorEventObject)
	 */
	public void beaconAdded(MPBeaconCollectorEventObject event) 
	{
		// the beacon collector holds all beacons sent to the server so
		// identify a matching beacon and remove the reference from the
		// eventlisteners.
		MPLog.debug(LOG_TAG, "Collector sent beacon, removing beacon from internal records. " + event.getBeacon() );
		// Only network beacons are tracked here; other beacon types are ignored. Keys are marked
		// sent before the unfinished sweep runs.
		if (event != null && event.getBeacon() != null && event.getBeacon() instanceof MPApiNetworkRequestBeacon) {
			MPApiNetworkRequestBeacon networkBeacon = (MPApiNetworkRequestBeacon) event.getBeacon();
			removeBeacon (networkBeacon);
			removeUnfinishedBeacon(networkBeacon);
		}
	}

	public void removeBeacon (Object key)
	{
    	synchronized (sharedLockObject) {
    		_beacons.remove(key);
    		// The time is recorded so obtainBeacon refuses a second beacon for this key until the
    		// sweep forgets it.
    		_sentBeacons.put(key, System.currentTimeMillis());
		}
	}
	
    private void removeBeacon (MPApiNetworkRequestBeacon beacon) 
	{
		// Not locked. This relies on ConcurrentHashMap's weakly consistent iterator while entries
		// are removed.
		for (Map.Entry<Object, MPBeacon> entry : _beacons.entrySet())
		{
			// Matching is by equals, so every key mapped to this beacon is removed and marked
			// sent.
			if (entry.getValue() instanceof MPApiNetworkRequestBeacon && entry.getValue() != null && entry.getValue().equals(beacon))
			{
				MPLog.debug(LOG_TAG, "Found beacon list of beacons, removing...");
				removeBeacon (entry.getKey());
			}
		}
	}

	public void removeUnfinishedBeaconForKey(Object key) {
    	synchronized (sharedLockObject) {
			MPBeaconCollector.sharedInstance().removeUnfinishedBeaconForKey(key);
		}
    }
    
    /**
     * Removes all unfinished beacons from the delegate since the onBeaconSent has
     * not been reached. Might happen if the application does not consume the
     * request and beacons end up in the collector later on. We will at that
     * time have lost the reference to the first beacon and might have moved
     * to the redirected beacon instead.
     */
    public void removeUnfinishedBeacon(MPApiNetworkRequestBeacon recentlyCompletedBeacon)
	{
    	//The newly added beacon, if its never consumed we need to actually end it manually
    	Map<Object, MPBeacon> unfinishedBeacons = MPBeaconCollector.sharedInstance().getUnfinishedBeacon();
    	MPLog.debug(LOG_TAG, "Current size of unfinished Beacons collection: " + unfinishedBeacons.size());
    		
	        // The just-completed beacon is only dropped. Any other unfinished network beacon older
	        // than the timeout and not yet added to the collector is dropped and ended. For
	        // example, with a 120000 ms timeout, a beacon stamped 130000 ms ago is ended.
	        for (Map.Entry<Object, MPBeacon> entry : unfinishedBeacons.entrySet())
	        {
	        	if (entry.getValue() instanceof MPApiNetworkRequestBeacon)
	        	{
	        		MPApiNetworkRequestBeacon tempBeacon = (MPApiNetworkRequestBeacon) entry.getValue();
	        		long tsDelta = (System.currentTimeMillis() - tempBeacon.getTimestamp().getTime());
	        		MPLog.debug(LOG_TAG, "Time delta since timestamp for current beacon: " + tsDelta);
	        		if (tempBeacon.equals(recentlyCompletedBeacon))
	    		    {
	        			MPLog.debug(LOG_TAG, "Removing recently added beacon from unfinished beacon list: " + recentlyCompletedBeacon);
	        			// remove from unfinished beacon collector
						MPBeaconCollector.sharedInstance().removeUnfinishedBeaconForKey(entry.getKey());
	    		    } 
	        		else if (tsDelta > getConnectionConsumedTimeout() 
	        		&& !tempBeacon.addedToCollector())
	        		{
	        			MPLog.debug(LOG_TAG, "Found beacon that has not been added to the collector but is beyond the timer: " + recentlyCompletedBeacon);
	        			// remove from unfinished beacon collector
						MPBeaconCollector.sharedInstance().removeUnfinishedBeaconForKey(entry.getKey());
	        			
	        			// For an HttpURLConnection key this reads the status, which may do network
	        			// I/O. Any other key gives 0 and is ended as an error with an empty
	        			// message.
	        			int responseCode = getResponseCode (entry.getKey());
	        			MPLog.debug(LOG_TAG, "Found following for the responseCode in the unconsumed connection: " + responseCode);
	        			// has beacon been finished?
	        			if (isErrorResponseCode (responseCode))
	        			{
	        				// report as error
	        				String msg = getNetworkErrorReasonPhrase(entry.getKey());
	        				if (msg == null) { msg = ""; }
	    					// The short cast keeps only the low 16 bits; HTTP statuses fit.
	    					tempBeacon.setNetworkError(responseCode, msg);
	        			}
	        			else
	        			{
	        				// Ends with 0 bytes because the body never passed through an intercept
	        				// stream.
	        				tempBeacon.endRequestWithBytes(0);
	        			}
	        		}

		       }
	        MPBeaconCollector.sharedInstance().removeUnfinishedBeacon(recentlyCompletedBeacon);
	        }
	        
    	// Only the WeakHashMap needs the lock here.
    	synchronized (sharedLockObject) {
    		//Loop and remove all Sent beacons in the past
	        Iterator<Map.Entry<Object,Long>> iter = _sentBeacons.entrySet().iterator();
	        while (iter.hasNext()){
	        	Map.Entry<Object,Long> entryBeacon = iter.next();
        		// A mark sent 121000 ms ago is removed under a 120000 ms timeout, after which the
        		// key may get a new beacon.
        		long tsDelta = (System.currentTimeMillis() - entryBeacon.getValue());
        		if (tsDelta > getConnectionConsumedTimeout()) {
	        		iter.remove();
	        	}
	        }
		}
    }
    
    /**
     * Returns null for keys already sent. Otherwise returns the existing unfinished beacon with a
     * fresh timestamp, or a new beacon registered under the key. The lock is reentrant, so the
     * nested locked calls do not deadlock.
     */
    public MPApiNetworkRequestBeacon obtainBeacon (Object beaconKey)
    {
    	synchronized (sharedLockObject) 
    	{
    		//A new beacon request comes in, but since the same users
    		//Java exceptions tries to end a already ended request, 
    		//we check if it has already been sent and then we do not send a new beacon.
    		if (MPInterceptDelegate.sharedInstance().beaconHasBeenSent(beaconKey))
    		{
    			return null;
    		}
    		MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(beaconKey);
			
    		try {
				if (beacon == null) 
				{
					MPLog.debug(LOG_TAG, "Could not find an unfinished beacon for connection: " + beaconKey);
					// Keys that are neither a URLConnection nor a URL keep this bare http URL.
					URL beaconURL = new URL ("http://");
					
					if (beaconKey instanceof URLConnection) {
						URLConnection connection = (URLConnection) beaconKey;
						beaconURL = connection.getURL();
					}else if (beaconKey instanceof URL) {
						beaconURL = (URL)beaconKey;
					}
					// Connection instance is the key
					beacon = new MPApiNetworkRequestBeacon(beaconURL);
					addUnfinishedBeacon(beaconKey, beacon);	
				}
				else
				{	
					// Resetting makes the timeout sweep count from this reuse rather than from
					// creation.
					beacon.resetTimestamp();
				}
			}
			catch (Exception ex)
			{
				// The beacon found so far, possibly null, is still returned.
				MPLog.debug(LOG_TAG, "An exception occured while obtaining a beacon. This should never happen!");
				ex.printStackTrace();
			}
    		return beacon;
    	}
    }
    
    public void processBeacon (MPApiNetworkRequestBeacon beacon, URLConnection connection)
    {
    	if (beacon == null)
    		return;
    	
    	// getResponseCode already maps IOExceptions. This catch covers runtime failures and leaves
    	// 0, which counts as an error.
    	int responseCode = 0;
		try {
			responseCode = getResponseCode(connection);
		} catch (Exception ex) {
			MPLog.debug(LOG_TAG, "MPInterceptDelegate.processBeacon(): Error occured when getting responseCode:", ex);
		}
		
    	
    	// A beacon already stored under this key takes precedence; the passed beacon is left
    	// untouched.
    	if (getBeaconForKey(connection) != null)
    	{
    		return;
    	}
    	
    	MPLog.debug(LOG_TAG, "MPInterceptDelegate.processBeacon(): MPInterceptDelegate.getResponseCode(connection), responseCode: " + responseCode + " beacon: " + beacon);
		
    	// has beacon been finished?
		if (isErrorResponseCode(responseCode)) 
		{
			// Marking the connection sent first makes later obtainBeacon calls return null for it.
			removeBeacon(connection);
			beacon.setNetworkError(responseCode, getNetworkErrorReasonPhrase(connection));
		}
		else 
		{
			// finished later
			addUnfinishedBeacon(connection, beacon);
		}
    }
    
    /**
     * Uses a caller-supplied status. Unlike the URLConnection variant, a success here leaves the
     * beacon alone and registers nothing.
     */
    public void processBeacon (MPApiNetworkRequestBeacon beacon, Object key, int responseCode, String responseMessage)
    {
    	if (beacon == null)
    		return;
    	
    	if (getBeaconForKey(key) != null)
    	{
    		return;
    	}
    	
    	MPLog.debug(LOG_TAG, "MPInterceptDelegate.processBeacon(): Checking if response was error or not responseCode: " + responseCode + " beacon: " + beacon);
		
    	// has beacon been finished?
		if (isErrorResponseCode(responseCode)) 
		{
			removeBeacon(key);
			beacon.setNetworkError(responseCode, responseMessage);
		}
    }

    /**
     * Only 100–399 count as success. For example, 302 gives false, while 404, 0 and negatives give
     * true.
     */
    public boolean isErrorResponseCode (int responseCode) {
        boolean isError = false;

    	if ((responseCode >= 100) && (responseCode < 400)){
    		// Informational, success and redirection codes
            isError = false;
            
        } else if ((responseCode < 400) && (responseCode >= 100)){
            	// never reached
                isError = true;
            	MPLog.debug(LOG_TAG, "Response Code was not in any of our ranges this should never Happen!: " + responseCode);

        } else {
            	// Client and server error codes, or an invalid code
                isError = true;
        }
    	
    	return isError;
    }
     
	public static int getErrorCodeFromException(Exception ex)
	{
		MPLog.debug(LOG_TAG, "Trying to determine error type for exception: " + ex);
    	/*
    	 * At this point we can assume that any exception is considered a network error
    	 */
		int errorCode = MPNetworkErrorType.CONNECTION_HOST_UNREACHABLE_EXCEPTION.getErrorCode();
        
		
		// A timeout anywhere in the cause chain maps to host-unreachable. Otherwise the root
		// cause's message chooses the type.
		if (ex instanceof SocketTimeoutException || getRootCauseInChain(ex) instanceof SocketTimeoutException)
		{
			errorCode = MPNetworkErrorType.CONNECTION_HOST_UNREACHABLE_EXCEPTION.getErrorCode();
		}
		else
		{
			// Determine the root cause for this unexpected exception
			errorCode = MPNetworkErrorType.getNetworkExceptionForCause(getRootCauseInChain(ex).getMessage()).getErrorCode();
		}
		
		return errorCode;
	}
    
	/**
	 * Follows getCause until it is null, so an exception without a cause is its own root. A null
	 * argument throws.
	 */
	public static Throwable getRootCauseInChain (Throwable throw_)
	{
		if (throw_.getCause() != null) 
		{
			return getRootCauseInChain(throw_.getCause());
		}
		else {
			return throw_;
		}
	}
}
