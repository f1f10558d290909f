/*
 * Measures the three java.net.URL fetch calls, getContent, openStream and openConnection, when
 * they are made outside the library's own packages. Each around advice creates a beacon for the
 * target URL and registers it as unfinished in the shared intercept delegate before proceeding. On
 * success the beacon is either handed to a wrapping input stream, finished with a byte count, or
 * rekeyed to the returned connection, depending on the call. On failure the matching
 * after-throwing advice looks the beacon up by the same URL, records a classified network error
 * and drops the unfinished entry.
 */
package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPNetworkCallBeacon;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.android.intercept.MPInterceptInputStream;
import com.dalnonex.mpulse.android.network.MPNetworkErrorType;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class URLAspect
{
    private static final String LOG_TAG = "URLAspect";

    /**
     * Calls from inside the library's own packages are excluded, so the library does not measure
     * or re-intercept its own fetches.
     */
    @Pointcut("call(java.lang.Object java.net.URL.getContent(..)) && !within(com.dalnonex.mpulse.android..*)")
    void URL_getContent()
    {
    }

    @Around("URL_getContent()")
    public Object aroundUrlGetContent(ProceedingJoinPoint inPJP) throws Throwable
    {
        MPLog.debug(LOG_TAG, "URL_getContent() - around() : target: " + inPJP.getTarget().toString());

        // The pointcut only matches calls on java.net.URL, so the target can be cast to URL.
        MPNetworkCallBeacon beacon = new MPNetworkCallBeacon((URL) inPJP.getTarget());

        // Must happen before proceeding so the after-throwing advice can find the beacon under the
        // URL if getContent fails.
        MPInterceptDelegate.sharedInstance().addUnfinishedBeacon(inPJP.getTarget(), beacon);

        Object returnObject = proceedUrlGetContent(inPJP);

        MPInterceptDelegate.sharedInstance().removeUnfinishedBeacon(inPJP.getTarget());

        MPInterceptDelegate.sharedInstance().addBeacon(inPJP.getTarget(), beacon);

        // For a stream result the beacon stays registered under the URL, because this branch
        // returns before removeBeacon; the wrapper stream is given the URL as its key.
        if (returnObject instanceof InputStream)
        {
            MPInterceptDelegate.sharedInstance().removeUnfinishedBeacon(inPJP.getTarget());

            return new MPInterceptInputStream((InputStream) returnObject, inPJP.getTarget());
        }
        else if (returnObject instanceof String)
        {
            // A String result has already been fully read, so its encoded length ends the request;
            // for "abc" the beacon records 3 bytes.
            beacon.endRequestWithBytes(((String) returnObject).getBytes().length);
        }
        else if (returnObject == null)
        {
            // For null and for unknown result types the beacon gets no byte count; both cases are
            // only logged.
            MPLog.debug(LOG_TAG, "URL_getContent() - around() : returned Object is " + "NULL");
        }
        else
        {
            MPLog.debug(LOG_TAG, "URL_getContent() - around() : Unknown object type received: " +
                    returnObject.toString());
        }

        // Reached only for non-stream results, which need no further lookup by URL.
        MPInterceptDelegate.sharedInstance().removeBeacon(inPJP.getTarget());
        return returnObject;
    }

    /**
     * The proceed helpers keep the original arguments and only cast the result to the type each
     * advice returns.
     */
    static Object proceedUrlGetContent(ProceedingJoinPoint inPJP) throws Throwable
    {
        return inPJP.proceed();
    }

    @AfterThrowing(
            pointcut = "call(* java.net.URL.getContent(..)) && !within(com.dalnonex.mpulse.android..*)",
            throwing = "ex"
    )
    public void afterThrowingUrlGetContent(Exception ex,
                                           JoinPoint inJP)
    {
        MPLog.debug(LOG_TAG, "URL_getContent() failed, throwing exception: " + ex + ", cause: " + ex.getCause());

        // Found under the URL key because the failing call never reached the step that removes or
        // rekeys it.
        MPNetworkCallBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(inJP.getTarget());
        // Only the cause's message is classified; the exception's own message becomes the error
        // text.
        MPNetworkErrorType networkExceptionType =
                MPNetworkErrorType.getNetworkExceptionForCause(ex.getCause() != null ? ex.getCause().getMessage() : "");
        beacon.setNetworkError((short) networkExceptionType.getErrorCode(), ex.getMessage());

        // Cleared after the error is set so no stale entry remains under this URL.
        MPInterceptDelegate.sharedInstance().removeUnfinishedBeacon(inJP.getTarget());
    }

    @Pointcut("call(* java.net.URL.openStream(..)) && !within(com.dalnonex.mpulse.android..*)")
    void URL_openStream()
    {
    }

    @Around("URL_openStream()")
    public InputStream aroundUrlOpenStream(ProceedingJoinPoint inPJP) throws Throwable
    {
        MPLog.debug(LOG_TAG, "URL_openStream() - around() : target: " + inPJP.getTarget().toString());

        MPNetworkCallBeacon beacon = new MPNetworkCallBeacon((URL) inPJP.getTarget());

        MPInterceptDelegate.sharedInstance().addUnfinishedBeacon(inPJP.getTarget(), beacon);

        InputStream istream = proceedUrlOpenStream(inPJP);

        MPInterceptDelegate.sharedInstance().removeUnfinishedBeacon(inPJP.getTarget());

        // Unlike getContent, the wrapper is given the beacon itself, so nothing stays registered
        // under the URL.
        return new MPInterceptInputStream(istream, beacon);
    }

    static InputStream proceedUrlOpenStream(ProceedingJoinPoint inPJP) throws Throwable
    {
        return (InputStream) inPJP.proceed();
    }

    @AfterThrowing(
            pointcut = "call(* java.net.URL.openStream(..)) && !within(com.dalnonex.mpulse.android..*)",
            throwing = "ex"
    )
    public void afterThrowingUrlOpenStream(Exception ex,
                                           JoinPoint inJP)
    {
        MPLog.debug(LOG_TAG, "URL_openStream() failed, throwing exception: " + ex + ", cause: " + ex.getCause());

        MPNetworkCallBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(inJP.getTarget());
        MPNetworkErrorType networkExceptionType =
                MPNetworkErrorType.getNetworkExceptionForCause(ex.getCause() != null ? ex.getCause().getMessage() : "");
        beacon.setNetworkError((short) networkExceptionType.getErrorCode(), ex.getMessage());

        MPInterceptDelegate.sharedInstance().removeUnfinishedBeacon(inJP.getTarget());
    }

    @Pointcut("call(* java.net.URL.openConnection(..)) && !within(com.dalnonex.mpulse.android..*)")
    void URL_openConnection()
    {
    }

    @Around("URL_openConnection()")
    public URLConnection aroundUrlOpenConnection(ProceedingJoinPoint inPJP) throws Throwable
    {
        MPLog.debug(LOG_TAG, "URL_openConnection() - around() : target: " + inPJP.getTarget().toString());

        MPNetworkCallBeacon beacon = new MPNetworkCallBeacon((URL) inPJP.getTarget());

        MPInterceptDelegate.sharedInstance().addUnfinishedBeacon(inPJP.getTarget(), beacon);

        URLConnection connection = proceedUrlOpenConnection(inPJP);

        // The pending beacon is now tracked by the connection instead of the URL
        MPInterceptDelegate.sharedInstance().switchKeyForUnfinishedBeacon(inPJP.getTarget(), connection);

        // The beacon is left pending under the connection key; this advice neither finishes nor
        // processes it.
        return connection;
    }

    static URLConnection proceedUrlOpenConnection(ProceedingJoinPoint inPJP) throws Throwable
    {
        return (URLConnection) inPJP.proceed();
    }

    @AfterThrowing(
            pointcut = "call(* java.net.URL.openConnection(..)) && !within(com.dalnonex.mpulse.android..*)",
            throwing = "ex"
    )
    public void afterThrowingUrlOpenConnection(Exception ex,
                                               JoinPoint inJP)
    {
        MPLog.debug(LOG_TAG, "URL_openConnection() failed, throwing exception: " + ex + ", cause: " + ex.getCause());

        // Lookup by URL works here because the rekey to the connection only happens after proceed
        // returns.
        MPNetworkCallBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(inJP.getTarget());
        MPNetworkErrorType networkExceptionType =
                MPNetworkErrorType.getNetworkExceptionForCause(ex.getCause() != null ? ex.getCause().getMessage() : "");
        beacon.setNetworkError((short) networkExceptionType.getErrorCode(), ex.getMessage());

        // Removing the entry ends tracking of this failed call.
        MPInterceptDelegate.sharedInstance().removeUnfinishedBeacon(inJP.getTarget());

    }
}
