package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPNetworkCallBeacon;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.android.intercept.MPInterceptInputStream;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Advises calls on URLConnection and HttpURLConnection made outside the library's own packages.
 * Each advice obtains the target connection's beacon before the real call, so an exception thrown
 * by the call skips processBeacon in that advice.
 */
@Aspect
public class URLConnectionAspect
{	

	private static final String LOG_TAG = "URLConnectionAspect";
	
    
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: //
    // ::::::::::::::::::::::::::::::: //       URLConnectionAspect       //
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: //
    
    /*
     * (joinpoint) The joinpoint that is intercepted is when the stream is accessed either by one of the methods: 
     * 
     *      getInputStream(), getErrorStream() or getContent().
     *      
     * Proceeding with the joinpoint gives us the Stream back, so that we can wrap it in an MPInterceptInputStream 
     * that intercepts the read while the caller still uses the stream like normal.
     */
    
    @Pointcut("((call(java.io.InputStream java.net.HttpURLConnection.getErrorStream(..)) || (call(java.io.InputStream java.net.URLConnection.getInputStream()) || call(java.lang.Object java.net.URLConnection.getContent()))) && !within(com.dalnonex.mpulse.android..*))")
    void URLConnection_streams() {}
	
    
    /**
     * (advice) The advice is the `around` statement below (all `around` statements are advice). The original call 
     * is run by proceeding with the joinpoint.
     */
    @Around("URLConnection_streams()")
    public InputStream streamsAround(ProceedingJoinPoint aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint) throws Throwable
    {
        // The target is the connection the stream method was called on. It is also the key the
        // delegate uses for this beacon.
        URLConnection target = (URLConnection) thisJoinPoint.getTarget();
        // The beacon is obtained before proceeding, so it exists even if the stream call throws.
        MPNetworkCallBeacon beacon = MPInterceptDelegate.sharedInstance().obtainBeacon(target);
        
        MPLog.debug(LOG_TAG, "URLConnection Stream accessed: " + thisJoinPointStaticPart.getSignature().getName() );

        
        // Then proceeds with the InputStream from the original function call
        InputStream inputStream = (InputStream) streamsProceed(aroundClosure);
        
        // getErrorStream() can return null. Only a non-null stream is wrapped.
        if(inputStream != null)
        {
            // Return our MPInterceptInputStream instead of the InputStream from the Joinpoint
            MPInterceptDelegate.sharedInstance().removeUnfinishedBeacon(target);
            
            // Once wrapped, the stream holds the beacon and the caller reads through it unchanged.
            // The connection's unfinished entry was dropped just above.
            return new MPInterceptInputStream(inputStream, beacon);
        }

        // Send the beacon if the inputStream was null.
        MPInterceptDelegate.sharedInstance().processBeacon(beacon, target);
        
		// Null is returned as-is, and the beacon has already been processed because no stream will
		// carry it.
		return inputStream;
    }
    
    /**
     * Returns whatever the real call returned. Any exception from it propagates to the caller.
     */
    static Object streamsProceed(ProceedingJoinPoint aroundClosure) throws Throwable
    {
        return aroundClosure.proceed();
        
    }
	
    
    // :::::::::::::::::::::::::::::::::: //
    // ::::::::::::::: connect() ::::::::: //
    // :::::::::::::::::::::::::::::::::: //
    
    @Pointcut("(call(void java.net.URLConnection.connect(..)) && !within(com.dalnonex.mpulse.android..*))")
    void URLConnection_connect() {}
    
    /*
     * (joinpoint) This is to intercept a "connect" joinpoint
     * 
     */
    
    
    @Around("URLConnection_connect()")
    public void connectAround(ProceedingJoinPoint aroundClosure, JoinPoint thisJoinPoint) throws Throwable
    {

        // This advice only registers a beacon and never calls processBeacon. The getter and stream
        // advice are the only places here that process one.
        MPLog.debug(LOG_TAG, "URLConnection_connect() : " + "call(void java.net.URLConnection.connect())");
        
        // Obtain a beacon for this connection
        MPInterceptDelegate.sharedInstance().obtainBeacon((URLConnection) thisJoinPoint.getTarget());
        // Any exception from connect() propagates after the beacon has been obtained.
        connectProceed(aroundClosure);

    }
    
    static void connectProceed(ProceedingJoinPoint aroundClosure) throws Throwable
    {
        aroundClosure.proceed();

    }

    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: //
    // ::::::::::::::::::::::::::::::: //  Interception of `int` Getters  //
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: //
    
    @Pointcut("((call(int java.net.URLConnection.getContentLength(..)) || call(int java.net.HttpURLConnection.getResponseCode(..))) && !within(com.dalnonex.mpulse.android..*))")
    void URLConnection_IntGetters() {}
    
    
    /**
     * Runs for getContentLength() and getResponseCode(). Each call processes the beacon after the
     * real call returns, and the caller gets the original value back.
     */
    @Around("URLConnection_IntGetters()")
    public int intGettersAround(ProceedingJoinPoint aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint) throws Throwable
    {

        URLConnection target = (URLConnection) thisJoinPoint.getTarget();
        MPNetworkCallBeacon beacon = MPInterceptDelegate.sharedInstance().obtainBeacon(target);
     
        MPLog.debug(LOG_TAG, "URLConnection int Getters: " + thisJoinPointStaticPart.getSignature().getName());
        
        // This is to proceed with the original int returned, and then return the same one proceeded with. 
        int value = (int) intGettersProceed(aroundClosure);
        
        // Process the beacon once the original call has returned
        MPInterceptDelegate.sharedInstance().processBeacon(beacon, target);

        return value;

    }
    
    /**
     * proceed() returns the result boxed, so casting to int unboxes an Integer.
     */
    static int intGettersProceed(ProceedingJoinPoint aroundClosure) throws Throwable
    {
        // The cast goes Object to Integer and then unboxes.
        return (int) aroundClosure.proceed();

    }
    
    
    
    /*
     * (joinpoint) This is to intercept any "int" GETTERS from URLConnectionTarget (ex: getContentLength())
     *  
     * This creates the necessary hooks for the "int" type of getters, and filters based off whether or not a method 
     * returns an "int" type of value
     */
    
    /*
     * Integer getters so far are:
     * 
     *  getContentLength()
     *  getResponseCode()
     *  
     */
    
    
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: //
    // ::::::::::::::::::::::::::::::: //  Interception of `long` Getters  //
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: //
    /*
     *  Long getters so far are:
     *      getDate()
     *      getExpiration()
     *      getLastModified()
     *      getHeaderFieldDate();
     *      
     */    
    
    @Pointcut("((call(long java.net.URLConnection.getDate(..)) || (call(long java.net.URLConnection.getExpiration(..)) || (call(long java.net.URLConnection.getLastModified(..)) || call(long java.net.URLConnection.getHeaderFieldDate(..))))) && !within(com.dalnonex.mpulse..*))")
    void URLConnection_LongGetters() {}
    
    
    /**
     * Covers getDate, getExpiration, getLastModified and getHeaderFieldDate. The beacon is
     * processed after each call, and the original long is returned untouched.
     */
    @Around("URLConnection_LongGetters()")
    public long longGettersAround(ProceedingJoinPoint aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint) throws Throwable
    {

        URLConnection target = (URLConnection) thisJoinPoint.getTarget();
        MPNetworkCallBeacon beacon = MPInterceptDelegate.sharedInstance().obtainBeacon(target);
     
        MPLog.debug(LOG_TAG, "URLConnection Long Getters: " + thisJoinPointStaticPart.getSignature().getName());
        
        // This is to proceed with the original long returned, and then return the same one proceeded with. 
        long value = (long) longGettersProceed(aroundClosure);
        
        // Process the beacon once the original call has returned
        MPInterceptDelegate.sharedInstance().processBeacon(beacon, target);

        return value;

    }
    
    static long longGettersProceed(ProceedingJoinPoint aroundClosure) throws Throwable
    {
        // Unboxes the Long that proceed() returns.
        return (long) aroundClosure.proceed();

    }
    
    
    
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: //
    // :::::::::::::::::::::::::::::::: //  Interception of `String` Getters  //
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: //
    
    /*
     * String getters so far:
     * 
     *      getHeaderField
     *      
     *      getContentType
     *      
     *      getContentEncoding
     *      
     *      getHeaderFieldKey
     *      
     *      getResponseMessage
     *  
     *      
     */
    
    
    @Pointcut("((call(java.lang.String java.net.URLConnection.getHeaderField(..)) || (call(java.lang.String java.net.URLConnection.getContentType(..)) || (call(java.lang.String java.net.URLConnection.getContentEncoding(..)) || (call(java.lang.String java.net.URLConnection.getHeaderFieldKey(..)) || call(java.lang.String java.net.HttpURLConnection.getResponseMessage(..)))))) && !within(com.dalnonex.mpulse..*))")
    void URLConnection_StringGetters() {}

    
    
    /**
     * A getter such as getHeaderField may return null. Null is passed back unchanged, and the
     * beacon is still processed.
     */
    @Around("URLConnection_StringGetters()")
    public String stringGettersAround(ProceedingJoinPoint aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint) throws Throwable
    {

        URLConnection target = (URLConnection) thisJoinPoint.getTarget();
        MPNetworkCallBeacon beacon = MPInterceptDelegate.sharedInstance().obtainBeacon(target);
     
        MPLog.debug(LOG_TAG, "URLConnection String Getters: " + thisJoinPointStaticPart.getSignature().getName());
        
        // This is to proceed with the original String returned, and then return the same one proceeded with. 
        String value = (String) stringGettersProceed(aroundClosure);
        
        // Process the beacon once the original call has returned
        MPInterceptDelegate.sharedInstance().processBeacon(beacon, target);

        return value;

    }
    
    static String stringGettersProceed(ProceedingJoinPoint aroundClosure) throws Throwable
    {
        // A null result casts to String without error.
        return (String) aroundClosure.proceed();

    }
    
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: //
    // :::::::::::::::::::::::::::::::: //  Interception of header field maps  //
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: //
    
    /*
     * Header field maps so far:
     * 
     *      getHeaderFields
     *      
     */
    
    
    @Pointcut("(call(java.util.Map<java.lang.String,java.util.List<java.lang.String>> java.net.URLConnection.getHeaderFields(..)) && !within(com.dalnonex.mpulse..*))")
    void URLConnection_getHeaderFields() {}

    
    
    /**
     * The map from getHeaderFields() is returned as the same object the real call produced.
     */
    @Around("URLConnection_getHeaderFields()")
    public Map<String, List<String>> headerFieldsAround(ProceedingJoinPoint aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint) throws Throwable
    {

        URLConnection target = (URLConnection) thisJoinPoint.getTarget();
        MPNetworkCallBeacon beacon = MPInterceptDelegate.sharedInstance().obtainBeacon(target);
     
        MPLog.debug(LOG_TAG, "URLConnection Map requested: " + thisJoinPointStaticPart.getSignature().getName());
        
        // This is to proceed with the original Map returned, and then return the same one proceeded with. 
        Map<String, List<String>> value = (Map<String, List<String>>) headerFieldsProceed(aroundClosure);
        
        // Process the beacon once the original call has returned
        MPInterceptDelegate.sharedInstance().processBeacon(beacon, target);

        return value;

    }
    
    static Map<String,List<String>> headerFieldsProceed(ProceedingJoinPoint aroundClosure) throws Throwable
    {
        // This is an unchecked cast from the Object that proceed() returns.
        return (Map<String,List<String>>) aroundClosure.proceed();

    }
    
}
