package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.core.MPLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Runs around every getEntity() call made outside this library. It moves the unfinished beacon
 * from the response key to the returned entity, so HttpEntityAspect can reach it through the
 * entity.
 */
@Aspect
public class HttpResponseAspect {

    private static final String LOG_TAG = "HttpResponseAspect";
    
    @Pointcut(value = "(call(* org.apache.http.HttpResponse.getEntity()) && !within(com.dalnonex.mpulse..*))")
    void HttpResponse_getEntity() {

    }

    /**
     * When an Entity is retrieved, we should switch beacon objects to track it using the entity
     * instance.
     * 
     * @param pjp AspectJ Method Signature
     * @return HttpEntity instance that is returned
     * @throws Throwable Intercepted equivalent of HttpResponse.getEntity signature
     */
    @Around("HttpResponse_getEntity()")
    public HttpEntity aroundHttpResponseGetEntity(ProceedingJoinPoint pjp) throws Throwable {
        MPLog.trace(LOG_TAG, "[Aspect] around() : HttpResponse_getEntity(): " + pjp.getSignature().toString());

        // Allow it to continue so the entity is returned.
        HttpEntity entity = (HttpEntity) pjp.proceed();
        
        // proceed() has already run at this point, so an exception from getEntity() skips the
        // re-keying entirely.
        HttpResponse aResponse = (HttpResponse)pjp.getTarget();

        MPLog.debug(LOG_TAG, "Entity: " + entity + " for Response:" + aResponse.toString());

        // This lookup only feeds the log line below. The beacon is null when this response was
        // never registered.
        MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(aResponse);

        MPLog.debug(LOG_TAG, "Found beacon: " + beacon + " for response object: " + aResponse.toString());

        // The entity may be null for a response without a body. The response key is replaced on
        // every getEntity() call, not just the first.
        MPInterceptDelegate.sharedInstance().switchKeyForUnfinishedBeacon(aResponse, entity);

        return entity;
    }

    // aspectOf() and hasAspect() added by ajc to allow us to use this aspect.

}
