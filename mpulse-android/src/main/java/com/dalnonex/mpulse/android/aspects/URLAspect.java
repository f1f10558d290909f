/*
 * Times requests made through URL.getContent(), URL.openStream() and URL.openConnection() in code
 * outside com.dalnonex.mpulse by weaving advice around those calls. Each around advice creates a
 * beacon for the target URL and registers it with the shared MPInterceptDelegate as unfinished,
 * keyed by that URL, before the real call runs. On success, getContent() settles the beacon by
 * result type, openStream() hands it to an MPInterceptInputStream, and openConnection() re-keys it
 * to the returned connection. On failure, the matching after-throwing advice finds the beacon
 * under the same URL key, records the error and drops it. The proceed helpers let the original
 * exception reach the caller unwrapped.
 */
package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.android.intercept.MPInterceptInputStream;
import com.dalnonex.mpulse.core.MPLog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Aspect to intercept network requests using the standard Android APIs.
 */
@Aspect
@SuppressWarnings({"unchecked", "unused"})
public class URLAspect {

    // Tag for every trace and debug message logged by this aspect.
    private static final String LOG_TAG = "URLAspect";

    // Calls made from inside com.dalnonex.mpulse are excluded, so the library's own requests are
    // never tracked by this aspect.
    @Pointcut("(call(java.lang.Object java.net.URL.getContent(..)) && !within(com.dalnonex.mpulse..*))")
    void URL_getContent() {}

    // Runs in place of each matched getContent() call. The URL is the join point target, so it is
    // both the beacon's source and its key in the delegate.
    @Around("URL_getContent()")
    public Object aroundGetContent(ProceedingJoinPoint joinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] around() : URL_getContent(): " + joinPoint.getSignature().toString());

        MPApiNetworkRequestBeacon beacon = new MPApiNetworkRequestBeacon((URL) joinPoint.getTarget());
        // Registered before proceeding so that, if getContent() throws, afterThrowingGetContent
        // can still find the beacon under this URL key, because this method never reaches its own
        // cleanup in that case.
        MPInterceptDelegate.sharedInstance().addUnfinishedBeacon(joinPoint.getTarget(), beacon);

        // Execute getContent()
        Object object = proceedGetContent(joinPoint);
        // On success the beacon moves from the unfinished entries to the delegate's beacons, still
        // keyed by the URL.
        MPInterceptDelegate.sharedInstance().removeUnfinishedBeaconForKey(joinPoint.getTarget());
        MPInterceptDelegate.sharedInstance().addBeacon(joinPoint.getTarget(), beacon);

        // An InputStream result is wrapped so that reading from it can be tracked.
        if (object instanceof InputStream) {
            MPInterceptDelegate.sharedInstance().removeUnfinishedBeaconForKey(joinPoint.getTarget());
            // This returns before removeBeacon runs, so the beacon added under the URL stays
            // registered. The wrapper is given the beacon itself, as in openStream().
            return new MPInterceptInputStream((InputStream) object, beacon);
        } else if (object instanceof String) {
            // Counts encoded bytes in the platform default charset, not characters: with UTF-8,
            // "hé" gives 3, not 2.
            int length = ((String) object).getBytes().length;
            beacon.endRequestWithBytes(length);
        } else if (object == null) {
            // A null result and an unknown result type both leave the beacon unended, though it is
            // still released below.
            MPLog.debug(LOG_TAG, "getContent() was null.");
        } else {
            MPLog.debug(LOG_TAG, "getContent() returned an unknown object type: " + object.toString());
        }

        // Release the beacon ref
        MPInterceptDelegate.sharedInstance().removeBeacon(joinPoint.getTarget());
        // The result goes back to the caller unchanged; only an InputStream result is replaced, by
        // its wrapper.
        return object;
    }

    Object proceedGetContent(ProceedingJoinPoint joinPoint) {
        try {
            return joinPoint.proceed(new Object[0]);
        } catch (Throwable throwable) {
            // rethrow never returns. Writing throw in front of it tells the compiler the method
            // ends here, and because T is inferred as RuntimeException, no checked exception has
            // to be declared.
            throw rethrow(throwable);
        }
    }

    @AfterThrowing(pointcut = "URL_getContent()", throwing = "ex")
    public void afterThrowingGetContent(Exception ex, JoinPoint thisJoinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] after() throwing (ex) : URL_getContent(): " + thisJoinPoint.getSignature().toString());
        MPLog.debug(LOG_TAG, "URL.getContent() failed, throwing exception: " + ex + ", cause: " + ex.getCause());

        // If there is an unfinished beacon for this target, record the error and drop it.
        MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance()
                .getUnfinishedBeaconForKey(thisJoinPoint.getTarget());
        // Null means nothing is registered under this URL, so there is no beacon to mark.
        if (beacon != null) {
            beacon.setNetworkError(MPInterceptDelegate.getErrorCodeFromException(ex),
                    ex.getMessage());
            MPLog.debug(LOG_TAG,
                    "URL.getContent() looks to have failed, ending beacon with errorCode: "
                            + String.valueOf(beacon.getNetworkErrorCode()));
            MPInterceptDelegate.sharedInstance()
                    .removeUnfinishedBeaconForKey(thisJoinPoint.getTarget());
        }
    }

    @Pointcut("(call(* java.net.URL.openStream(..)) && !within(com.dalnonex.mpulse..*))")
    void URL_openStream() {}

    @Around("URL_openStream()")
    public InputStream aroundOpenStream(ProceedingJoinPoint joinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] around() : URL_openStream(): " + joinPoint.getSignature().toString());
        // The cast holds because the pointcut only matches calls whose target is a java.net.URL.
        MPApiNetworkRequestBeacon beacon = new MPApiNetworkRequestBeacon((URL) joinPoint.getTarget());
        MPInterceptDelegate.sharedInstance().addUnfinishedBeacon(joinPoint.getTarget(), beacon);
        InputStream stream = proceedOpenStream(joinPoint);
        // Unlike getContent(), the beacon is not added to the delegate's beacons; the returned
        // wrapper keeps the only reference to it shown here.
        MPInterceptDelegate.sharedInstance().removeUnfinishedBeaconForKey(joinPoint.getTarget());
        return new MPInterceptInputStream(stream, beacon);
    }

    InputStream proceedOpenStream(ProceedingJoinPoint joinPoint) {
        try {
            return (InputStream) joinPoint.proceed(new Object[0]);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    @AfterThrowing(pointcut = "URL_openStream()", throwing = "ex")
    public void afterThrowingOpenStream(Exception ex, JoinPoint thisJoinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] after() throwing (ex) : URL_openStream(): " + thisJoinPoint.getSignature().toString());
        MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(thisJoinPoint.getTarget());
        // A beacon is found here only when openStream() itself threw, because a successful call
        // removes the unfinished entry before returning.
        if (beacon != null) {
            beacon.setNetworkError(MPInterceptDelegate.getErrorCodeFromException(ex), ex.getMessage());
            MPLog.debug(LOG_TAG, "Request looks to have failed, ending beacon with errorCode: " + String.valueOf(beacon.getNetworkErrorCode()));
            MPInterceptDelegate.sharedInstance().removeUnfinishedBeaconForKey(thisJoinPoint.getTarget());
        }
    }


    @Pointcut("(call(* java.net.URL.openConnection(..)) && !within(com.dalnonex.mpulse..*))")
    void URL_openConnection() {}

    // The beacon stays unfinished and is re-keyed to the returned connection.
    @Around("URL_openConnection()")
    public URLConnection aroundOpenConnection(ProceedingJoinPoint joinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] around () : URL_openConnection(): " + joinPoint.getSignature().toString());
        MPApiNetworkRequestBeacon beacon = new MPApiNetworkRequestBeacon((URL) joinPoint.getTarget());
        MPInterceptDelegate.sharedInstance().addUnfinishedBeacon(
                joinPoint.getTarget(),
                beacon
        );
        URLConnection connection = proceedOpenConnection(joinPoint);
        // After this switch the beacon can no longer be found under the URL, so later lookups must
        // use the connection object as the key.
        MPInterceptDelegate.sharedInstance().switchKeyForUnfinishedBeacon(
                joinPoint.getTarget(),
                connection
        );
        return connection;
    }

    URLConnection proceedOpenConnection(ProceedingJoinPoint joinPoint) {
        try {
            return (URLConnection) joinPoint.proceed(new Object[0]);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    @AfterThrowing(pointcut = "URL_openConnection()", throwing = "ex")
    public void afterThrowingOpenConnection(Exception ex, JoinPoint thisJoinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] after() throwing (ex) : URL_openConnection(): " + thisJoinPoint.getSignature().toString());
        MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(thisJoinPoint.getTarget());
        // This lookup uses the URL key, which still holds because a failed openConnection() throws
        // before the key is switched.
        if (beacon != null) {
            beacon.setNetworkError(MPInterceptDelegate.getErrorCodeFromException(ex), ex.getMessage());
            MPLog.debug(LOG_TAG, "Request looks to have failed, ending beacon with errorCode: " + String.valueOf(beacon.getNetworkErrorCode()));
            MPInterceptDelegate.sharedInstance().removeUnfinishedBeaconForKey(thisJoinPoint.getTarget());
        }
    }

    // Rethrows the original exception unchanged, checked or not.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast is unchecked and erased, so the same throwable object is thrown with its
        // original type and stack trace.
        throw (T) throwable;
    }

    // aspectOf() and hasAspect() added by ajc to allow us to use this aspect.
}
