package com.dalnonex.mpulse.android.intercept;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPNetworkCallBeacon;
import com.dalnonex.mpulse.android.collection.MPBeaconCollector;
import com.dalnonex.mpulse.android.collection.events.MPBeaconCollectorEventListener;
import com.dalnonex.mpulse.android.collection.events.MPBeaconCollectorEventObject;
import com.dalnonex.mpulse.android.network.MPNetworkErrorType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/*
 * Purpose: 
 *   <ul>
 *   	<li>Maintains a map of in-progress beacons</li>
 *   	<li>Stores information about timers for requests that have CONNECTED</li>
 * 			<ul>
 * 				<li>URL request being made</li>
 * 				<li>Time request started</li>
 * 			</ul>
 *   </ul>
 * 
 * Its main goal is to be a shared storage between the OutputStream,
 * InputStream and InterpStream classes so that they can each obtain information
 * stored from previous steps of the process and keep a consistant view of all
 * network requests.
 * 
 */
public class MPInterceptDelegate  implements MPBeaconCollectorEventListener {

  private static final String LOG_TAG = "MPInterceptDelegate";
  private static MPInterceptDelegate httpConnectionDelegateInstance = null;
  /**
   * This one lock guards singleton creation and every map access that goes through the public
   * methods.
   */
  private static Object sharedLockObject = new Object();
  
  private Map<Object, MPNetworkCallBeacon> m_beacons;
  private Map<Object, MPNetworkCallBeacon> m_unfinishedBeacons;
  private long _connectionConsumedTimeout;
  
  private MPInterceptDelegate() {
    m_beacons = new ConcurrentHashMap<Object, MPNetworkCallBeacon>();
    m_unfinishedBeacons = new ConcurrentHashMap<Object, MPNetworkCallBeacon>();
    // The value is in milliseconds. An unfinished beacon older than 120000 ms (120 s) that was
    // never added to the collector is closed out on the next collector event.
    _connectionConsumedTimeout = 120000; // 120 seconds
    
    // Registering here means every beacon the collector accepts reaches beaconAdded, which purges
    // it from both maps.
    MPBeaconCollector.sharedInstance().addEventListener(this);
  }
  
  public static MPInterceptDelegate sharedInstance() {
    synchronized(sharedLockObject) {
      if (httpConnectionDelegateInstance == null) {
        httpConnectionDelegateInstance = new MPInterceptDelegate();
      }
      return httpConnectionDelegateInstance;
    }
  }

  public void addBeacon(Object key, MPNetworkCallBeacon beacon) {
    synchronized(sharedLockObject) {
      // ConcurrentHashMap rejects null keys and values, so a null key or beacon throws
      // NullPointerException.
      m_beacons.put(key, beacon);
    }
  }
  
  public void addUnfinishedBeacon(Object key, MPNetworkCallBeacon beacon) {
    synchronized(sharedLockObject) {
      m_unfinishedBeacons.put(key, beacon);
    }
  }
  
  public void removeBeacon(Object key) {
    synchronized(sharedLockObject) {
      m_beacons.remove(key);
    }
  }
  
  public void removeUnfinishedBeacon(Object key) {
    synchronized(sharedLockObject) {
      m_unfinishedBeacons.remove(key);
    }
  }
  
  public MPNetworkCallBeacon getBeaconForKey(Object key) {
    synchronized(sharedLockObject) {
      return m_beacons.get(key);
    }
  }

  public long getConnectionConsumedTimeout() {
    synchronized (sharedLockObject) {
      return _connectionConsumedTimeout;
    }
  }

  public void setConnectionConsumedTimeout(long connectionConsumedTimeout) {
    synchronized (sharedLockObject) {
      _connectionConsumedTimeout = connectionConsumedTimeout;
    }
  }

  public MPNetworkCallBeacon getUnfinishedBeaconForKey(Object key) {
    synchronized(sharedLockObject) {
      return m_unfinishedBeacons.get(key);
    }
  }
  
  public void switchKeyForBeacon(Object oldKey, Object newKey) {
    synchronized(sharedLockObject) {
      if (m_beacons.containsKey(oldKey)) {
        MPLog.debug(LOG_TAG, "SwitchKey[" + oldKey.getClass() + "->" + newKey.getClass() + "] on beacon");
        // A missing oldKey is a no-op. The old entry is removed before the new key is stored, so
        // the beacon never sits under both keys.
        m_beacons.put(newKey, m_beacons.remove(oldKey));
      }
    }
  }
  
  public void switchKeyForUnfinishedBeacon(Object oldKey, Object newKey) {
    synchronized(sharedLockObject) {
      if (m_unfinishedBeacons.containsKey(oldKey)) {
        MPLog.debug(LOG_TAG, "SwitchKey[" + oldKey.getClass() + "->" + newKey.getClass() + "] on unfinished Beacon");
        m_unfinishedBeacons.put(newKey, m_unfinishedBeacons.remove(oldKey));
      }
    }
  }
  
  public static URL getUrlFromOkHttpClientOpenArgs(Object[] args) {
    // Returns null if the open call was done with no args even if the signature was java.net.URL.  This should not happen!

    if (args != null && args.length > 0 && args[0] instanceof URL) {
      // Only the first argument is inspected. Anything other than a URL there gives null.
      MPLog.debug(LOG_TAG, "Found URL: " + args[0] + "as first and only argument.");     
      return (URL)args[0];      
    }
    MPLog.debug(LOG_TAG, "Returns null if the open call was done with no args even if the signature was java.net.URL. This should not happen!");     
    return null;
  }
  
  public static URL getUrlFromHttpClientExecuteArgs(Object[] args) {
    if (args != null && args.length > 0) {
      if (args[0] instanceof HttpUriRequest) {
        // Simple call to execute with just one HttpUriRequest as an argument
        try {
          return ((HttpUriRequest)args[0]).getURI().toURL();
        } catch (MalformedURLException e) {
          MPLog.debug(LOG_TAG, "Unable to extract the URL from HttpUriRequest", e);
          return null;
        }
      } else if ((args.length > 1) && (args[0] instanceof HttpHost) && (args[1] instanceof HttpRequest)) {
        // execute was called with an HttpHost & HttpRequest as argument instead of an already built HttpUriRequest
        HttpHost host = (HttpHost)args[0];
        HttpRequest request = (HttpRequest)args[1];
        
        try {
          // The scheme comes from the host, e.g. "https". An HttpHost without an explicit port
          // reports -1, which URL treats as the scheme's default port.
          return new URL(host.getSchemeName()                 // Scheme, e.g. http or https
                                ,host.getHostName()                 // Domain name
                                ,host.getPort()                // Port
                                ,request.getRequestLine().getUri()); // Gets URL part of the request line
        } catch (MalformedURLException e) {
          MPLog.debug(LOG_TAG, "Unable to extract the URL from HttpHost/HttpRequest", e);
          return null;
        }
      } else {
        MPLog.debug(LOG_TAG, "Unable to extract the URL, execute's arguments not recognized : " + args);
      }    
    }
    return null;
  }
  
  public static boolean processNetworkErrors(Object object, MPNetworkCallBeacon beacon) {
    return true;
  }  
  
  /**
   * This returns the HTTP status when one is available. A failing HttpURLConnection maps to a code
   * below 100: UnknownHostException gives 4 and SocketTimeoutException gives 1. An IOException
   * message containing ECONNREFUSED gives 2, ETIMEDOUT gives 3 and EHOSTUNREACH gives 4. Any other
   * failure, or a target of another type, gives 0. The two specific catches must stay ahead of
   * IOException because both are subclasses of it.
   */
  public static int getResponseCode(Object target) {   
    int responseCode = 0;
  
    if(target instanceof HttpResponse && ((HttpResponse) target).getStatusLine() != null) {
      return ((HttpResponse) target).getStatusLine().getStatusCode();
    }
  
    if(target instanceof HttpURLConnection) {
      try {
        return ((HttpURLConnection)target).getResponseCode();
      } catch (UnknownHostException unhe) {
          unhe.printStackTrace();
          return MPNetworkErrorType.CONNECTION_HOST_UNREACHABLE_EXCEPTION.getErrorCode();
      } catch (SocketTimeoutException e) {
          MPLog.debug(LOG_TAG, "Host did not respond in time. Socket timed out");
          e.printStackTrace();
          return MPNetworkErrorType.UNKNOWN_NETWORK_EXCEPTION.getErrorCode();
      } catch (IOException e) {
        MPLog.debug(LOG_TAG, "Unable to read HTTP code (this exception should not happen)");
        e.printStackTrace();
        String message = e.getMessage();
        if(message != null && message.contains("ECONNREFUSED")) {
            return MPNetworkErrorType.CONNECTION_REFUSED_EXCEPTION.getErrorCode();
        }
        else if(message != null && message.contains("ETIMEDOUT")) {
          return MPNetworkErrorType.CONNECTION_TIMED_OUT_EXCEPTION.getErrorCode();
        }
        else if(message != null && message.contains("EHOSTUNREACH")) {
          return MPNetworkErrorType.CONNECTION_HOST_UNREACHABLE_EXCEPTION.getErrorCode();
        }
      }
    }
    return responseCode;
  }
  
  /**
   * This starts from "", but HttpURLConnection.getResponseMessage can return null, so callers may
   * receive null.
   */
  public static String getNetworkErrorReasonPhrase(Object target) {
    String reasonPhrase = "";
    
    if(target instanceof HttpResponse && ((HttpResponse) target).getStatusLine() != null) {
      reasonPhrase = ((HttpResponse) target).getStatusLine().getReasonPhrase();
    }
  
    if( target instanceof HttpURLConnection ) {
      try {
        reasonPhrase = ((HttpURLConnection) target).getResponseMessage();
      } catch( IOException e ) {
        MPLog.debug(LOG_TAG, "Unable to read HTTP Response message (this exception shoud not happen)", e);
      }
    }
  
    return reasonPhrase;
  }

  @Override
  public void beaconAdded(MPBeaconCollectorEventObject beaconCollectorEventObject) {
    MPLog.debug(LOG_TAG, "Collector sent beacon, removing beacon from internal records. " + beaconCollectorEventObject.getBeacon());
    // The event carries the beacon rather than its key, so both maps are searched by identity.
    removeBeacon((MPNetworkCallBeacon)beaconCollectorEventObject.getBeacon());
    removeUnfinishedBeacon((MPNetworkCallBeacon)beaconCollectorEventObject.getBeacon());
  }

    private void removeBeacon(MPNetworkCallBeacon beacon) {
        // Removing entries while iterating a ConcurrentHashMap does not throw
        // ConcurrentModificationException.
        for (Map.Entry<Object, MPNetworkCallBeacon> current : m_beacons.entrySet()) {
            if (current.getValue() == beacon) {
                MPLog.debug(LOG_TAG, "Found beacon list of beacons, removing...");
                removeBeacon(current.getKey());
            }
        }
    }

  private void removeUnfinishedBeacon(MPNetworkCallBeacon beacon) {
    Date now = new Date();
    MPLog.debug(LOG_TAG, "Current size of unfinished Beacons collection: " + m_unfinishedBeacons.size());
    long timeDelta;
    for (Map.Entry<Object, MPNetworkCallBeacon> current : m_unfinishedBeacons.entrySet()) {
      timeDelta = System.currentTimeMillis() - current.getValue().getTimestamp().getTime();
      MPLog.debug(LOG_TAG, "Time delta since timestamp for current beacon: " + timeDelta);
      if (current.getValue() == beacon) {
        MPLog.debug(LOG_TAG, "Removing recently added beacon from unfinished beacon list." + beacon);
        m_unfinishedBeacons.remove(current.getKey());
      } else if ((timeDelta > getConnectionConsumedTimeout()) && !current.getValue().addedToCollector() && (current.getValue() != beacon)) {
        MPLog.debug(LOG_TAG, "Found beacon that has not been added to the collector but is beyond the timer." + beacon);
        m_unfinishedBeacons.remove(current.getKey());

        // The response code is extracted very late here, from a connection that was never consumed
        int responseCode = getResponseCode(current.getKey());
        MPLog.debug(LOG_TAG, "Found following for the responseCode in the unconsumed connection: " + responseCode);

        if(isErrorResponseCode(responseCode)) {
          String reasonPhrase = getNetworkErrorReasonPhrase(current.getKey());
          current.getValue().setNetworkError((short)responseCode, reasonPhrase == null ? "" : reasonPhrase);
        } else {
          current.getValue().resetTimestamp();
          current.getValue().endRequestWithBytes(0);
        }

      }
    }
  }

  public MPNetworkCallBeacon obtainBeacon(Object beaconKey) {
    synchronized (sharedLockObject) {
      // sharedInstance takes the same lock. Java monitors are reentrant, so this nested
      // acquisition does not block.
      MPNetworkCallBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(beaconKey);
      
      try {
      
        if (beacon == null) {
          // This scenario can happen when a connection was opened but nothing was written or read from it.
          // If some code tries to get the responseCode then we will get this pathway.  e.g. in the case of 
          // a connection timeout
          MPLog.debug(LOG_TAG, "Could not find an unfinished beacon for connection: " + beaconKey);
    
          // Opportunistic URL.  If we do not find the URL we will create a new beacon with this URL
          URL url = new URL("http://");
          
          if (beaconKey instanceof URLConnection) {
            url = ((URLConnection)beaconKey).getURL();
          } else if (beaconKey instanceof URL) {
            url = ((URL)beaconKey);
          } 
          
          // Create a beacon for this connectionRef, start it and stash it.
          beacon = new MPNetworkCallBeacon(url);
          addUnfinishedBeacon(beaconKey, beacon);
          
        } else {
          // We are reusing the object because the headers can change or the connection timed out
          beacon.resetTimestamp();
        }
      } catch (Exception ex) {
        // This is only a spy here so no Exceptions must pass these boundaries
        MPLog.debug(LOG_TAG, "An exception occured while obtaining a beacon. This should never happen!");
        // Every exception is swallowed here. The returned value is whatever beacon held at that
        // point, which may be null.
        ex.printStackTrace();
      }
      
      return beacon;
    }
  }

  public void processBeacon(MPNetworkCallBeacon beacon, URLConnection connection) {
    int responseCode = 0;
    
    try {
      responseCode = getResponseCode(connection);
    } catch(Exception ex) {
      // An error occured here when attempting to get the responseCode from the connection.  Force 0.
      MPLog.debug(LOG_TAG, "MPInterceptDelegate.processBeacon(): Error occured when getting responseCode:", ex);
    }
    
    // If a beacon is already stored under this connection, it was registered earlier and no error
    // is recorded.
    if (getBeaconForKey(connection) != null) {
      // The connection was consumed and we just received the responseCode so we will return from here without 
      // throwing an error.  We have nothing more to do here
      return;
    }
    
    MPLog.debug(LOG_TAG, "MPInterceptDelegate.processBeacon(): MPInterceptDelegate.getResponseCode(connection), responseCode: " + responseCode);
    MPLog.debug(LOG_TAG, "MPInterceptDelegate.processBeacon(): Beacon:" + beacon);

    if ( isErrorResponseCode(responseCode) ) {
      removeBeacon(connection);
      beacon.setNetworkError((short)responseCode, getNetworkErrorReasonPhrase(connection));
    } else {
      // Storing it under the connection lets the key constructor of MPInterceptInputStream claim
      // it.
      addBeacon(connection, beacon);
    }    
  }

  /**
   * Only codes 100 through 399 count as success. 0, the failure codes 1 to 4, and 400 and above
   * are all errors.
   */
  public boolean isErrorResponseCode(int responseCode) {
    // Beacon not in a connection refused/unknow host/timedout state so we continue
    if (responseCode >= 100 
         && responseCode < 400) {
      return false;
    } else if (responseCode < 400 
                && responseCode >= 100) {
      MPLog.debug(LOG_TAG, "Response Code was not in any of our ranges this should never Happen!: " + responseCode);
      return true;
    }
    
    return true;
  }

}
