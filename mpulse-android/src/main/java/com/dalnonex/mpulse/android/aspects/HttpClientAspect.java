/*
 * Measures Apache HttpClient calls in application code by pairing an around advice with an
 * after-throwing advice through unfinished beacons kept in MPInterceptDelegate. The around advice
 * derives the request URL, registers a beacon under it, runs the real call, hands the response to
 * the delegate and records an error status. When the call throws, the second advice finds the
 * beacon by the same URL and records the exception. Exceptions from the real call reach the caller
 * unchanged.
 */
package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.core.MPLog;

import java.net.URL;

import org.apache.http.HttpResponse;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Wraps the HttpClient.execute calls made outside the library that return an HttpResponse, and
 * records one network request beacon per call.
 */
@Aspect
public class HttpClientAspect
{

    private static final String LOG_TAG = "HttpClientAspect";

    public HttpClientAspect() {
        super();
    }

    // *** Pointcuts
    @Pointcut("call(org.apache.http.HttpResponse org.apache.http.client.HttpClient.execute(..)) && !within(com.dalnonex.mpulse..*)")
    void HttpClient_execute() {
        // Pointcut definition
    }

    @Around("HttpClient_execute()")
    public HttpResponse aroundHttpClientExecute(ProceedingJoinPoint thisJoinPoint) {
        try {
            MPLog.trace(LOG_TAG, "[Aspect] HttpClient_execute() - around(): " + thisJoinPoint
                    .getSignature()
                    .toString());

            MPApiNetworkRequestBeacon beacon = null;

            // A null URL means the arguments were not recognized; the call still proceeds, only no
            // beacon is created.
            URL url = HttpClientUtils.getUrlFromHttpClientExecuteArgs(thisJoinPoint.getArgs());

            if (url != null) {
                MPLog.debug(LOG_TAG, "HttpClient_execute() - around() : URL - " + url.toExternalForm());
                beacon = new MPApiNetworkRequestBeacon(url);
                MPInterceptDelegate.sharedInstance().addUnfinishedBeacon(url, beacon);
            } else {
                MPLog.debug(LOG_TAG, "HttpClient_execute() - around() : Unable to read URL value from HttpClient instance.");
            }

            HttpResponse response = proceedAroundClosure(thisJoinPoint);

            // Reached only when the call returned, so a throwing call leaves the beacon under its
            // URL key for the after-throwing advice.
            MPInterceptDelegate.sharedInstance().switchKeyForUnfinishedBeacon(url, response);

            int responseCode = HttpClientUtils.getResponseCode(response);
            MPLog.debug(LOG_TAG, "HttpClient_execute() - around() : Found responseCode: " + String
                    .valueOf(responseCode));

            // Only a registered beacon with a status the delegate treats as an error gets the code
            // and reason phrase; other responses leave the beacon untouched here.
            if (beacon != null && MPInterceptDelegate.sharedInstance().isErrorResponseCode(responseCode)) {
                beacon.setNetworkError(responseCode, MPInterceptDelegate.getNetworkErrorReasonPhrase(response));
            }

            return response;
        } catch (Throwable t) {
            // Rethrowing through the generic helper lets checked exceptions such as IOException
            // pass out of a method that declares none, keeping the intercepted call's exception
            // type.
            throw sneakyRethrow(t);
        }
    }

    static HttpResponse proceedAroundClosure(ProceedingJoinPoint thisJoinPoint) throws Throwable {
        return (HttpResponse) thisJoinPoint.proceed();
    }

    // *** Pointcuts
    @Pointcut("call(* org.apache.http.client.HttpClient.execute(..)) && !within(com.dalnonex.mpulse..*)")
    void HttpClient_Execute() {
        // Pointcut definition
    }

    @AfterThrowing(pointcut = "HttpClient_Execute()", throwing = "ex")
    public void afterThrowingHttpClientExecute(Exception ex, JoinPoint thisJoinPoint) {

        MPLog.trace(LOG_TAG, "[Aspect] after() throwing " + "(Exception ex) : HttpClient_Execute(): "
                + thisJoinPoint.getSignature().toString());

        MPLog.debug(LOG_TAG, "HttpClient_execute() failed on "
                + thisJoinPoint.getTarget().toString()
                + ", throwing exception: " + ex + ", cause: "
                + ex.getCause());

        // Uses the same URL derivation as the around advice so the lookup key matches the one the
        // beacon was stored under; if no beacon is found, nothing is recorded.
        MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance()
                                                              .getUnfinishedBeaconForKey(HttpClientUtils
                                                                  .getUrlFromHttpClientExecuteArgs(thisJoinPoint.getArgs
                                                                      ()));
        if (beacon != null) {
            beacon.setNetworkError(MPInterceptDelegate.getErrorCodeFromException(ex), ex.getMessage());
        }
    }

    // aspectOf() and hasAspect() added by ajc to allow us to use this aspect.

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
  
}
