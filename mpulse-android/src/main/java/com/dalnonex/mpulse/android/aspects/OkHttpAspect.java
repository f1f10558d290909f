package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.core.MPLog;

import java.net.HttpURLConnection;
import java.net.URL;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Aspect to intercept network requests using the OkHttp library.
 */
@Aspect
@SuppressWarnings("unused")
public class OkHttpAspect {

    private static final String LOG_TAG = "OkHttpAspect";

    /**
     * Calls made from inside com.dalnonex.mpulse are excluded, so the library's own requests are
     * never tracked by this aspect.
     */
    @Pointcut("(call(* com.squareup.okhttp.OkHttpClient.open(java.net.URL)) && (args(url) && !within(com.dalnonex.mpulse..*)))")
    void OkHttpClient_open(URL url) {}

    // Tracks the request from open() and re-keys the unfinished beacon to the returned connection.
    @Around("OkHttpClient_open(url)")
    public HttpURLConnection aroundOpen(URL url, ProceedingJoinPoint joinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] around(url) : OkHttpClient_open(url): " + joinPoint.getSignature().toString());
        MPApiNetworkRequestBeacon beacon = new MPApiNetworkRequestBeacon(url);
        // The beacon is registered under the URL before proceeding. If open() throws, the re-key
        // step below never runs, and afterThrowingOpen finds the beacon by that same URL.
        MPInterceptDelegate.sharedInstance().addUnfinishedBeacon(url, beacon);
        HttpURLConnection connection = proceedOpen(url, joinPoint);
        MPInterceptDelegate.sharedInstance().switchKeyForUnfinishedBeacon(url, connection);
        MPInterceptDelegate.sharedInstance().processBeacon(beacon, connection);
        return connection;
    }

    HttpURLConnection proceedOpen(URL url, ProceedingJoinPoint joinPoint) {
        try {
            // The bound URL is passed back unchanged as the only argument, matching the args(url)
            // binding.
            return (HttpURLConnection) joinPoint.proceed(new Object[] {url});
        } catch (Throwable throwable) {
            // rethrow never returns. Writing throw in front of it only tells the compiler that
            // this path ends.
            throw rethrow(throwable);
        }
    }

    @AfterThrowing(pointcut = "OkHttpClient_open(java.net.URL)", throwing = "ex")
    public void afterThrowingOpen(Exception ex, JoinPoint thisJoinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] around(url) : OkHttpClient_open(url): " + thisJoinPoint.getSignature().toString());
        // The key is taken from the call's arguments, not its target, because open() receives the
        // URL as an argument.
        MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance()
                .getUnfinishedBeaconForKey(MPInterceptDelegate.getUrlFromOkHttpClientOpenArgs(thisJoinPoint.getArgs()));
        if (beacon != null) {
            beacon.setNetworkError(MPInterceptDelegate.getErrorCodeFromException(ex), ex.getMessage());
        }
    }

    // Rethrows the original exception unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // aspectOf() and hasAspect() added by ajc to allow us to use this aspect.
}
