package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.intercept.MPInterceptInputStream;
import com.dalnonex.mpulse.core.MPLog;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Singleton aspect: one instance serves every woven getContent() call. Calls made from inside this
 * library's own packages are excluded, so the wrapper's own reads are not intercepted.
 */
@Aspect
public class HttpEntityAspect {
    private static final String LOG_TAG = "HTTPEntityAspect";

    /**
     * Intercept the call to {@link org.apache.http.HttpEntity#getContent()} and wrap the
     * {@link java.io.InputStream} in our own Wrapper object to collect the number of bytes. The
     * original InputStream is still returned (wrapped), and semantics are preserved.
     * 
     * @param pjp Closure over AspectJ method signature
     * @return InputStream
     * @throws Throwable
     */
    @Around("HttpEntity_getContent()")
    public InputStream aroundHttpEntityGetContent(ProceedingJoinPoint pjp) throws Throwable {
        MPLog.trace(LOG_TAG, "[Aspect] InputStream around() : HttpEntity_getContent(): "
                + pjp.getSignature().toString());
        MPLog.debug(LOG_TAG, "Creating new MPInterceptInputStream wrapper for getContent() on Entity: " + pjp.getTarget().toString());

        // Create a wrapper InputStream around the true InputStream for collecting InputStream
        // bytes.
        HttpEntity entity = (HttpEntity) pjp.getTarget();

        // proceed() runs the real getContent(). If it throws, the exception reaches the caller
        // unchanged and no wrapper is built.
        InputStream aInputStream = (InputStream) pjp.proceed();
        // HttpResponseAspect re-keys the unfinished beacon onto this same entity object, which is
        // what ties the wrapped stream back to its request.
        return new MPInterceptInputStream(aInputStream, entity);
    }

    // define pointcut with restrictions
    @Pointcut("(call(java.io.InputStream org.apache.http.HttpEntity.getContent(..)) && !within(com.dalnonex.mpulse..*))")
    void HttpEntity_getContent() {}

    // aspectOf() and hasAspect() added by ajc to allow us to use this aspect.
}
