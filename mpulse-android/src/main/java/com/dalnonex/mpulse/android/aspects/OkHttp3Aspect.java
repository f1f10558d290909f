package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.android.network.MPNetworkErrorType;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;

import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Tracks okhttp3 calls with an unfinished beacon keyed on the request's root tag. The beacon is
 * created at newCall() and ended when execute() returns or when onResponse or onFailure runs. It
 * is marked failed when the interceptor chain throws. Calls made from this library's own packages
 * are excluded from every pointcut.
 */
@Aspect
public class OkHttp3Aspect {

    private static final String LOG_TAG = "OkHttp3Aspect";

    /**
     * After an OkHttp3 Call object is returned from the client, create the beginning of a beacon
     * keyed by the root tag of the call's request.
     * 
     * @param request The signature request object to the okhttp3.OkHttpClient.newCall method
     * @param call The okhttp3.Call object returned
     * @param thisJoinPoint retrieve the caught joinpoint
     */
    @AfterReturning(pointcut = "OkHttp3_Client_Call_newCall(request)", returning = "call", argNames = "request,call")
    public void afterReturningOkHttp3ClientCallNewCall(Request request, 
                                                       Call call, 
                                                       JoinPoint.StaticPart thisJoinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] after(Request request) returning(Call call) : OkHttp3_Client_Call_newCall(request): "
                + thisJoinPoint.getSignature().toString());

        // Any failure is logged and swallowed, so the app's newCall() still returns its Call; that
        // call then simply has no beacon.
        try {
            // Create the preliminary beacon and associate it with the request's root tag as the key.
            URL url = OkHttp3AspectUtils.requestURL(request);

            // This key must equal what getBeaconByRootTag resolves later from call.request(); any
            // other key makes every later lookup miss.
            Object rootTag = OkHttp3AspectUtils.getRootTag(request);
            MPLog.debug(LOG_TAG, "Creating new Beacon root Tag: " + rootTag);
            
            MPApiNetworkRequestBeacon beacon = new MPApiNetworkRequestBeacon(url);
            // Requests that resolve to the same root tag share one key.
            MPInterceptDelegate.sharedInstance().addUnfinishedBeacon(rootTag, beacon);

        } catch (MalformedURLException ex) {
            MPLog.error(LOG_TAG, "Failed to read URL from Call.request(): " + request);
        } catch (Exception ex) {
            MPLog.warn(LOG_TAG, "Failed to create beacon for Request: " + request, ex);
        }
    }

    /**
     * target(OkHttpClient) limits this to the client's newCall(Request), not other Call factories
     * with the same method.
     */
    @Pointcut(value = "((target(okhttp3.OkHttpClient) && (call(* newCall(okhttp3.Request)) && (args(request) && !within(com.dalnonex.mpulse..*)))))",
              argNames = "request")
    void OkHttp3_Client_Call_newCall(Request request) {

    }


    /**
     * After an OkHttp3 execute call is made and returns a Response, we end the corresponding
     * Beacon, with an error if the response code indicates one. This is a synchronous blocking
     * call.
     * 
     * @param response okhttp3.Response object returned by the call
     * @param thisJoinPoint AspectJ Join Point for the target okhttp3.Call
     */
    @AfterReturning(pointcut = "OkHttp3_Call_execute()", returning = "response", argNames = "response")
    public void afterReturningOkHttp3CallExecute(Response response, 
                                                 JoinPoint thisJoinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] after() returning(Response response) : OkHttp3_Call_execute(): "
                + thisJoinPoint.getSignature().toString());

        Call call = (Call) thisJoinPoint.getTarget();
        Request request = call.request();
        // Computed before the try, so an exception thrown here is not caught by the handler below.
        Object rootTag = OkHttp3AspectUtils.getRootTag(request);

        try {
            // Reaching here means execute() returned normally; an exception from it goes to the
            // interceptor-chain advice instead.
            MPApiNetworkRequestBeacon beacon = (MPApiNetworkRequestBeacon) OkHttp3AspectUtils.getBeaconByRootTag(request);

            if (beacon != null) {
                MPLog.debug(LOG_TAG, "Found beacon for Call with request: [" + request + "] as "
                        + beacon + " with response: " + response);

                // HTTP status codes fit in a short, e.g. 404 stays 404 after the cast.
                int statusCode = response.code();
                if (MPInterceptDelegate.sharedInstance().isErrorResponseCode(statusCode)) {
                    beacon.setNetworkError(statusCode, response.message());
                    
                    MPLog.debug(LOG_TAG, "Request looks to have failed, ending with error code:"
                            + String.valueOf(beacon.getNetworkErrorCode()));
                    MPInterceptDelegate.sharedInstance().removeUnfinishedBeaconForKey(rootTag);

                } else {
                    // Success is recorded with 0 bytes; no byte count is taken from the response
                    // here.
                    beacon.endRequestWithBytes(0);

                    MPBeaconCollector.sharedInstance().removeUnfinishedBeacon(beacon);
                }
            } else {
                // The beacon is missing when newCall() was not intercepted for this call or beacon
                // creation failed there.
                MPLog.debug(LOG_TAG, "Couldn't find a beacon for this execute of a Request instance! This shouldn't happen!");
            }
        } catch (Exception ex) {

            MPLog.error(LOG_TAG, "An exception happened reading Response from okhttp3.Call execution()", ex);
        }
    }

    /**
     * Synchronous execution of an okhttp3.Call.
     */
    @Pointcut(value = "call(* okhttp3.Call.execute()) && !within(com.dalnonex.mpulse..*)")
    void OkHttp3_Call_execute() {

    }

    /**
     * Around the interceptor chain invocation, to catch an exception thrown during the
     * synchronous execution of the query.
     */
    @Pointcut(value = "call(* okhttp3.RealCall.getResponseWithInterceptorChain(..)) && !within(com.dalnonex.mpulse..*)")
    void OkHttp3_RealCall_WithInterceptorChain() {

    }

    /**
     * Binding Exception means this advice runs only for Exception subclasses, not Errors. The
     * exception still propagates to the caller after the advice runs.
     */
    @AfterThrowing(pointcut = "OkHttp3_RealCall_WithInterceptorChain()", throwing = "ex", argNames = "ex")
    public void afterThrowingOkHttp3RealCallWithInterceptorChain(Exception ex, JoinPoint thisJoinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] after() throwing (ex) : OkHttp3_RealCall_WithInterceptorChain(): "
                + thisJoinPoint.getSignature().toString());

        // The cause's message is preferred whenever a cause exists; the same rule is used for the
        // beacon's error text below.
        MPLog.debug(LOG_TAG, "OkHttp3 Call Execution Exception cause: " + (ex.getCause() != null ?
                ex.getCause().getMessage() : ex.getMessage()));

        int networkErrorCode = MPInterceptDelegate.getErrorCodeFromException(ex);

        Call call = (Call) thisJoinPoint.getTarget();
        Request request = call.request();
        Object rootTag = OkHttp3AspectUtils.getRootTag(request);

        // Both this direct lookup and getBeaconByRootTag resolve a retrofit2.Invocation tag to the
        // same key.
        MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(rootTag);

        // Something bad happened during the execution, such as
        // HttpHostConnectException.
        if (beacon != null) {
            MPLog.debug(LOG_TAG, "Found beacon for failed Request: " + beacon);
            // Error codes from getErrorCodeFromException are narrowed to short here.
            beacon.setNetworkError(networkErrorCode,
                    (ex.getCause() != null ?
                            ex.getCause().getMessage() : ex.getMessage()));

            // Once removed, the later execute() or callback advice for this request finds no
            // beacon and does nothing.
            MPInterceptDelegate.sharedInstance().removeUnfinishedBeaconForKey(rootTag);
        }
    }


    /**
     * Before an okhttp3.Callback receives its response, end the beacon for the call's request,
     * with an error if the response code indicates one.
     * 
     * @param call the executed call
     * @param response the response passed to the callback
     * @param thisJoinPoint the invoked join point signature
     */
    @Before(value = "OkHttp3_Callback_onResponse(call, response)", argNames = "call,response")
    public void beforeOkHttp3CallbackOnResponse(Call call, 
                                                Response response, 
                                                JoinPoint.StaticPart thisJoinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] before(Call call, Response response) : OkHttp3_Callback_onResponse(call, response): "
                + thisJoinPoint.getSignature().toString());
        MPApiNetworkRequestBeacon beacon;
        try {
            Request request = call.request();

            beacon = (MPApiNetworkRequestBeacon) OkHttp3AspectUtils.getBeaconByRootTag(request);
            MPLog.debug(LOG_TAG, "Tried to find the request to the call: " + call + " found beacon: " + beacon);

            if (beacon != null) {
                MPLog.debug(LOG_TAG, "Found a beacon for this okhttp3.Call, switching unfinished beacon key to okhttp3.Response for Request: " + request);
                // @Before runs ahead of the app's onResponse body, so the beacon is ended even if
                // the app's handler throws afterwards.
                if (MPInterceptDelegate.sharedInstance().isErrorResponseCode(response.code())) {
                    // this is a logic error, something went wrong during request execution (for
                    // example, HTTP 400 code)
                    beacon.setNetworkError(response.code(), response.message());
                    MPBeaconCollector.sharedInstance().removeUnfinishedBeacon(beacon);

                    MPLog.debug(LOG_TAG, "Request looks to have failed, ending beacon with errorCode: "
                            + String.valueOf(beacon.getNetworkErrorCode()));

                } else {
                    MPLog.debug(LOG_TAG, "Request looks successful, ending with beacon: " 
                            + beacon.toString());
                    beacon.endRequestWithBytes(0);

                    MPBeaconCollector.sharedInstance().removeUnfinishedBeacon(beacon);
                }
            }
        } catch (Exception ex) {

            MPLog.error(LOG_TAG, "Adding a beacon to the collector based off of onResponse failed...", ex);
        }
    }

    /**
     * execution() matches the bodies of the app's Callback implementations, so within() excludes
     * only callbacks defined in this library.
     */
    @Pointcut(value = "execution(* okhttp3.Callback.onResponse(okhttp3.Call, okhttp3.Response)) && (args(call, response) && !within(com.dalnonex.mpulse..*))",
              argNames = "call,response")
    void OkHttp3_Callback_onResponse(Call call, Response response) {

    }

    /**
     * On failure, find the network error type from the throwable and end the beacon with its
     * error code.
     * 
     * @param call the failed okhttp3.Call instance
     * @param t failure cause
     * @param thisJoinPoint the invoked join point signature
     */
    @Before(value = "OkHttp3_Callback_onFailure(call, t)", argNames = "call,t")
    public void beforeOkHttp3CallbackOnFailure(Call call, 
                                               Throwable t, 
                                               JoinPoint.StaticPart thisJoinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] before(Call call, Throwable t) : OkHttp3_Callback_onFailure(call, t): "
                + thisJoinPoint.getSignature().toString());
        try {
            Request request = call.request();

            MPApiNetworkRequestBeacon beacon = (MPApiNetworkRequestBeacon) OkHttp3AspectUtils.getBeaconByRootTag(request);

            if (beacon != null) {

                // The error type is derived from the throwable passed to onFailure. No HTTP status
                // exists on this path.
                MPNetworkErrorType errorType = MPNetworkErrorType.findErrorTypeOnStack(t);

                MPLog.debug(LOG_TAG, "Found a beacon for Call (" + call
                        + ") , switching unfinished beacon key to Response class");

                // Terminate the beacon with the error code (no bytes for failed)
                beacon.setNetworkError(errorType.getErrorCode(), t.getMessage());
                // No byte count is recorded for a failed call. The error is set before the beacon
                // is removed.
                MPBeaconCollector.sharedInstance().removeUnfinishedBeacon(beacon);
            }
        } catch (Exception ex) {
            MPLog.error(LOG_TAG, "Switching unfinished beacon failed.", ex);
        }
    }


    
    /**
     * Execution of okhttp3.Callback.onFailure for an asynchronous call.
     */
    @Pointcut(value = "execution(* okhttp3.Callback.onFailure(okhttp3.Call, java.io.IOException)) && (args(call, t) && !within(com.dalnonex.mpulse..*))", 
              argNames = "call,t")
    void OkHttp3_Callback_onFailure(Call call, Throwable t) {

    }
    
    // aspectOf() and hasAspect() added by ajc to allow us to use this aspect.

}
