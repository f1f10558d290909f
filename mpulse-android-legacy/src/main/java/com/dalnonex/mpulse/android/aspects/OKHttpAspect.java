/*
 * Times each OkHttpClient.open(URL) call made outside the library's own packages. The around
 * advice creates a beacon, parks it in the shared intercept delegate under the URL, proceeds, then
 * moves it to the returned connection and has the delegate process it. If open throws, the
 * after-throwing advice finds that beacon again by the URL argument and marks it with a classified
 * network error.
 */
package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPNetworkCallBeacon;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.android.network.MPNetworkErrorType;

import java.net.HttpURLConnection;
import java.net.URL;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class OKHttpAspect
{
    private static final String LOG_TAG = "OKHttpAspect";

    /**
     * Calls from inside the library's own packages are excluded, so its own requests are not
     * recorded and do not re-enter this advice.
     */
    @Pointcut("call(* com.squareup.okhttp.OkHttpClient.open(java.net.URL)) && args(url) && !within(com.dalnonex.mpulse.android..*)")
    void OkHttpClient_open(URL url)
    {
    }

    @Around("OkHttpClient_open(url)")
    public HttpURLConnection aroundOkHttpClientOpen(URL url, ProceedingJoinPoint inPJP) throws Throwable
    {
        MPLog.debug(LOG_TAG, "OkHttpClient_open - around() : " + inPJP.getTarget().getClass() +
                " - target: " + url.toExternalForm());

        MPNetworkCallBeacon beacon = new MPNetworkCallBeacon(url);

        // Registered before proceeding so that, if open throws, the beacon is still reachable
        // under the URL key.
        MPInterceptDelegate.sharedInstance().addUnfinishedBeacon(url, beacon);

        HttpURLConnection connection = proceedOkHttpClientOpen(url, inPJP);

        // The pending beacon is now tracked by the connection instead of the URL
        MPInterceptDelegate.sharedInstance().switchKeyForUnfinishedBeacon(url, connection);
        // Processing happens only after the rekey, once the beacon is paired with the live
        // connection.
        MPInterceptDelegate.sharedInstance().processBeacon(beacon, connection);
        
        return connection;
    }
    
    @AfterThrowing(
            pointcut="call(* com.squareup.okhttp.OkHttpClient.open(java.net.URL)) && !within(com.dalnonex.mpulse.android..*)",
            throwing = "ex"
    )
    public void afterThrowingOkHttpClientOpen(Exception ex,
                                              JoinPoint inJP)
    {
        // The URL is taken from the intercepted call's arguments, matching the key the around
        // advice used before proceeding.
        MPNetworkCallBeacon beacon = MPInterceptDelegate.sharedInstance()
                .obtainBeacon(MPInterceptDelegate.getUrlFromOkHttpClientOpenArgs(inJP.getArgs()));
        // Without a cause, the exception's own message names the error.
        MPNetworkErrorType networkExceptionType = MPNetworkErrorType.getNetworkExceptionForCause((ex.getCause() != null ? ex.getCause() : ex).getMessage());
        beacon.setNetworkError((short) networkExceptionType.getErrorCode(), ex.getMessage());
    }
    
    static HttpURLConnection proceedOkHttpClientOpen(URL inUrl, ProceedingJoinPoint inPJP) throws Throwable
    {
        // Proceeds with the same URL passed explicitly as the single argument, and casts the
        // result to HttpURLConnection.
        return (HttpURLConnection) inPJP.proceed(new Object[]{inUrl});
    }
}
