/*
 * Resolves the key under which an okhttp3 Request's unfinished beacon is stored and looked up.
 * getRootTag follows a chain of Request tags to its end, takes a retrofit2.Invocation tag when
 * Retrofit is on the classpath, and otherwise keys by the request itself. getBeaconByRootTag reads
 * beacons back from MPBeaconCollector with a similar precedence, so a beacon created at newCall
 * can be found at execute or callback time. requestURL converts the request's HttpUrl for the
 * beacon.
 */
package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;

import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Request;

/**
 * Aspect Utilities for working with Retrofit2 okhttp3 Request instances
 *
 */
public class OkHttp3AspectUtils {

    private static final String LOG_TAG = "OkHttp3AspectUtils";

    
    /**
     * Returns null for null, the object itself for a non-Request, and for a Request the tag
     * reached at the end of the recursion.
     */
    public static Object getRootTag(Object obj) {
        Object rootTag = null;

        if (obj == null) {
            return rootTag;
        }

        if (obj instanceof Request) {
            Request request = (Request) obj;
            
            // The equality check stops the recursion when a request is tagged with itself.
            // Example: request A tagged with request B, where B has no tag and no Invocation tag,
            // resolves to B.
            if (request.tag() != null && !obj.equals(request.tag())) {
                rootTag = getRootTag(request.tag());
            } else {
                try {
                    // Looked up by name so the code still runs without Retrofit; the
                    // ClassNotFoundException then falls through to keying by the request.
                    Class<?> retrofitInvoke = Class.forName("retrofit2.Invocation");
                    
                    if (request.tag(retrofitInvoke) != null) {
                        // An Invocation is not a Request, so the recursive call returns it
                        // unchanged as the key.
                        return getRootTag(request.tag(retrofitInvoke));
                    }
                } catch (ClassNotFoundException e) {
                    MPLog.debug(LOG_TAG, "retrofit2.Invocation class not found, trying to find the beacon using the request object instead.");
                } catch (Exception e) {
                    MPLog.debug(LOG_TAG, "An error occurred trying to retrieve beacon for request invocation: " 
                            + e.getMessage(), e);
                } 
                
                if (request.tag() == null) {
                    rootTag = request;
                } else {
                    rootTag = request;
                }
            }
        } else {
            rootTag = obj;
        }
        
        return rootTag;
    }
    
    public static URL requestURL(Request req) throws MalformedURLException {
        URL url = null;
        
        // A null request, or one with a null url, yields a null URL.
        if (req == null) {
            return url;
        }
        
        if (req.url() != null) {
            url = req.url().url();
        }
        
        return url;
    }
    
    
    /**
     * Retrieve the unfinished beacon for a request, keyed by its root tag, its
     * retrofit2.Invocation tag or the request itself.
     * 
     * @param req the request to look the beacon up for
     * @return the unfinished beacon, or null if none was found
     */
    public static MPBeacon getBeaconByRootTag(Request req) {
        MPBeacon beacon = null;

        if (req == null) {
            return beacon;
        }
        
        // True when the request has no tag, or when its tag (tag(), else tag(Request.class)) is
        // not itself a Request, so there is no Request chain to follow.
        boolean hasNoRequestTag = (req.tag() == null && req.tag(Request.class) == null) ||
                !(req.tag() == null ? req.tag(Request.class) instanceof Request : req.tag() instanceof Request);
        
        if (hasNoRequestTag) {
            try {
                Class<?> retrofitInvoke = Class.forName("retrofit2.Invocation");
                if (req.tag(retrofitInvoke) != null) {
                    // This is the same key getRootTag gives an Invocation-tagged request whose
                    // tag() is null or the request itself.
                    return MPBeaconCollector.sharedInstance().getUnfinishedBeaconForKey(req.tag(retrofitInvoke));
                }
            } catch (ClassNotFoundException e) {
                MPLog.debug(LOG_TAG, "retrofit2.Invocation class not found, trying to find the beacon using the request object instead.");
            } catch (Exception e) {
                MPLog.debug(LOG_TAG, "An error occurred trying to retrieve beacon for request invocation: " + e.getMessage(), e);
            }
            beacon = MPBeaconCollector.sharedInstance().getUnfinishedBeaconForKey(req);
        } else {
            // A Request-typed tag means the key was made by following the tag chain, so it is
            // resolved the same way here.
            beacon = MPBeaconCollector.sharedInstance().getUnfinishedBeaconForKey(getRootTag(req));
        }

        return beacon;
    }

  
    
}
