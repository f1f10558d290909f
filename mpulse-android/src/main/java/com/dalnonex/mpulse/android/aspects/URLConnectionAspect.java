/*
 * Tracks network requests made through URLConnection and HttpURLConnection by wrapping calls to
 * them that are made outside the com.dalnonex.mpulse packages. Each around advice looks up a
 * beacon in the shared MPInterceptDelegate, using the connection object itself as the key, before
 * the real call proceeds. After the call it either processes the beacon or, for stream accessors,
 * hands it to an MPInterceptInputStream. Each proceed helper turns the Throwable that proceed()
 * declares into an unchecked rethrow, so the advice methods need no throws clause and callers see
 * the original exception.
 */
package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.android.intercept.MPInterceptInputStream;
import com.dalnonex.mpulse.core.MPLog;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.Conversions;

/**
 * Monitors outgoing requests made through URLConnection and completes the network request
 * beacon once the connection's response data is accessed.
 */
@Aspect public class URLConnectionAspect {
    /**
     * Tag passed to every MPLog call in this class.
     */
    private static final String LOG_TAG = "URLConnectionAspect";

    /**
     * Catch input stream and error stream accesses so that the library can wrap them in a MPInterceptInputStream.
     * @link MPInterceptInputStream
     */
	@Pointcut(("(call(java.io.InputStream java.net.HttpURLConnection.getErrorStream(..)) || " +
			"call(java.io.InputStream java.net.URLConnection.getInputStream()) || " +
			"call(java.lang.Object java.net.URLConnection.getContent()) ) " +
			"&& !within(com.dalnonex.mpulse..*)"))
	void URLConnection_streams() {}
	
    /**
     * Wraps the returned stream so the beacon completes when the stream is read.
     * Without a stream the beacon is processed right away.
     */
	@Around("URLConnection_streams()")
	public InputStream around_URLConnection_streams(final ProceedingJoinPoint thisJoinPoint, final JoinPoint.StaticPart thisJoinPointStaticPart) {
        MPLog.trace(LOG_TAG, "[Aspect] around() : URLConnection_streams(): " + thisJoinPoint.getSignature().toString());
        // getTarget() is the object the intercepted call was made on; the cast holds because every
        // matched method belongs to URLConnection or its HttpURLConnection subclass.
        URLConnection connection = (URLConnection) thisJoinPoint.getTarget();
        // The lookup happens before proceeding, so the beacon is found in whatever state it had
        // before this access.
        MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(connection);

        MPLog.debug(LOG_TAG, "URLConnection Stream accessed: " + thisJoinPointStaticPart.getSignature().getName());

        // If the real call throws, the exception leaves this method here, and the beacon is
        // neither removed nor processed.
        InputStream inputStream = proceed_URLConnection_streams(thisJoinPoint);

        if (beacon != null) {
            if (inputStream != null) {
                // The beacon is removed from the delegate's unfinished entries before the wrapper
                // takes it over, so the stream alone becomes responsible for completing it.
                MPInterceptDelegate.sharedInstance().removeUnfinishedBeaconForKey(connection);
                inputStream = new MPInterceptInputStream(inputStream, beacon);
            } else {
                // getErrorStream() returns null when there is no error or no error body, so with
                // nothing to read the beacon is processed at once.
                MPInterceptDelegate.sharedInstance().processBeacon(beacon, connection);
            }
        }

        // The caller receives the wrapper rather than the raw stream whenever a beacon was found.
        return inputStream;
	}


    /**
     * Proceeds with the original call; any exception is rethrown unchanged.
     *
     * @return InputStream
     */
    static InputStream proceed_URLConnection_streams(final ProceedingJoinPoint thisJoinPoint) {
        try {
            // proceed() returns Object, so the result is cast to the stream type the advice
            // returns.
            return (InputStream) thisJoinPoint.proceed();
        } catch (Throwable throwable) {
            // rethrow() is declared to return RuntimeException only so this can be written as a
            // throw statement that satisfies the compiler; rethrow() itself always throws.
            throw rethrow(throwable);
        }
    }

    /**
     * Calls to connect() made outside of the library.
     */
    @Pointcut(("call(void java.net.URLConnection.connect(..)) && !within(com.dalnonex.mpulse..*)"))
    void URLConnection_connect() {}

    /**
     * Looks up the connection's unfinished beacon before connecting.
     */
    @Around("URLConnection_connect()")
    public void around_URLConnection_connect(final ProceedingJoinPoint thisJoinPoint) {
        MPLog.trace(LOG_TAG, "[Aspect] around() : URLConnection_connect(): " + thisJoinPoint.getSignature().toString());
        // The returned beacon is not used here; only the lookup is made before connecting.
        MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(thisJoinPoint.getTarget());

        // Runs after the lookup, and any failure to connect propagates unchanged.
        proceed_URLConnection_connect(thisJoinPoint);
    }

    /**
     * Same proceed-and-rethrow pattern as the stream helper, with no value to return.
     */
    static void proceed_URLConnection_connect(final ProceedingJoinPoint thisJoinPoint) {
        try {
            thisJoinPoint.proceed();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Int getters: content length and response code.
     * <code>
     *     call(int java.net.HttpURLConnection.getResponseCode())
     * </code>
     */
    @Pointcut(("(call(int java.net.URLConnection.getContentLength(..)) || " +
            "call(int java.net.HttpURLConnection.getResponseCode(..)) ) " +
            "&& !within(com.dalnonex.mpulse..*)"))
    void URLConnection_IntGetters() {}

    /**
     * Completes the beacon after an int getter returns, so a call such as getResponseCode()
     * yielding 200 processes the beacon only once the value is available.
     */
    @Around("URLConnection_IntGetters()")
    public int around_URLConnection_IntGetters(final ProceedingJoinPoint thisJoinPoint)  {
        MPLog.trace(LOG_TAG, "[Aspect] around () : URLConnection_IntGetters(): " + thisJoinPoint.getSignature().toString());
        URLConnection connection = (URLConnection) thisJoinPoint.getTarget();

        // Get existing beacon
        MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(connection);

        // An IOException from getResponseCode() propagates from here, skipping the processing
        // below.
        int result = proceed_URLConnection_IntGetters(thisJoinPoint);

        // Complete the beacon
        if (beacon != null) {
            MPInterceptDelegate.sharedInstance().processBeacon(beacon, connection);
        }
        return result;
    }

    static int proceed_URLConnection_IntGetters(final ProceedingJoinPoint thisJoinPoint) {
        try {
            // Conversions.intValue unboxes the Integer that proceed() returns for the int getters.
            return Conversions.intValue(thisJoinPoint.proceed());
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Matches the date-valued long getters, with any arguments in the case of getHeaderFieldDate,
     * when they are called outside the library.
     */
    @Pointcut(("(call(long java.net.URLConnection.getDate(..)) || " +
            "call(long java.net.URLConnection.getExpiration(..)) || " +
            "call(long java.net.URLConnection.getLastModified(..)) || " +
            "call(long java.net.URLConnection.getHeaderFieldDate(..)) ) " +
            "&& !within(com.dalnonex.mpulse..*)"))
    void URLConnection_LongGetters() {}

    /**
     * Catch date-related getters of the connection.
     */
    @Around("URLConnection_LongGetters()")
    public long around_URLConnection_LongGetters(final ProceedingJoinPoint thisJoinPoint)  {
        MPLog.trace(LOG_TAG, "[Aspect] around () : URLConnection_LongGetters(): " + thisJoinPoint.getSignature().toString());
        URLConnection connection = (URLConnection) thisJoinPoint.getTarget();

        // Obtain the beacon for this connection
        MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance().obtainBeacon(connection);

        long result = proceed_URLConnection_LongGetters(thisJoinPoint);

        // Complete the beacon
        if (beacon != null) {
            MPInterceptDelegate.sharedInstance().processBeacon(beacon, connection);
        }
        return result;
    }

    static long proceed_URLConnection_LongGetters(final ProceedingJoinPoint thisJoinPoint) {
        try {
            // Conversions.longValue unboxes the Long that proceed() returns.
            return Conversions.longValue(thisJoinPoint.proceed());
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The (..) patterns match every overload, so getHeaderField(String) and getHeaderField(int)
     * are both intercepted.
     */
    @Pointcut(("(call(java.lang.String java.net.URLConnection.getHeaderField(..)) || " +
            "call(java.lang.String java.net.URLConnection.getContentType(..)) || " +
            "call(java.lang.String java.net.URLConnection.getContentEncoding(..)) || " +
            "call(java.lang.String java.net.URLConnection.getHeaderFieldKey(..)) || " +
            "call(java.lang.String java.net.HttpURLConnection.getResponseMessage(..)) ) " +
            "&& !within(com.dalnonex.mpulse..*)"))
    void URLConnection_StringGetters() {}

    /**
     * Completes the beacon when a header or response string is read.
     */
    @Around("URLConnection_StringGetters()")
    public String around_URLConnection_StringGetters(final ProceedingJoinPoint thisJoinPoint, final JoinPoint.StaticPart thisJoinPointStaticPart)  {
        MPLog.trace(LOG_TAG, "[Aspect] around () : URLConnection_StringGetters(): " + thisJoinPoint.getSignature().toString());
        URLConnection connection = (URLConnection) thisJoinPoint.getTarget();

        // Get existing beacon
        MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(connection);

        // Logs the bare method name, such as getContentType, of the intercepted call.
        MPLog.debug(LOG_TAG, "URLConnection String Getters: " + thisJoinPointStaticPart.getSignature().getName());

        String result = proceed_URLConnection_StringGetters(thisJoinPoint);

        // Complete the beacon
        if (beacon != null) {
            // Processing happens whether or not the getter returned null, as long as a beacon was
            // found.
            MPInterceptDelegate.sharedInstance().processBeacon(beacon, connection);
        }

        return result;
    }

    static String proceed_URLConnection_StringGetters(final ProceedingJoinPoint thisJoinPoint) {
        try {
            return (String) thisJoinPoint.proceed();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Matches getHeaderFields(), which gives the full header map, when called outside the library.
     */
    @Pointcut(("call(java.util.Map<java.lang.String,java.util.List<java.lang.String>> java.net.URLConnection.getHeaderFields(..)) " +
            "&& !within(com.dalnonex.mpulse..*)"
            ))
    void URLConnection_getHeaderFields() {}

    /**
     * Completes the beacon when the header map is requested.
     */
    @Around("URLConnection_getHeaderFields()")
    public Map<String,List<String>> around_URLConnection_getHeaderFields(final ProceedingJoinPoint thisJoinPoint, final JoinPoint.StaticPart thisJoinPointStaticPart) {
        MPLog.trace(LOG_TAG, "[Aspect] around() : URLConnection_getHeaderFields(): " + thisJoinPoint.getSignature().toString());
        URLConnection connection = (URLConnection) thisJoinPoint.getTarget();
        MPApiNetworkRequestBeacon beacon = MPInterceptDelegate.sharedInstance().getUnfinishedBeaconForKey(connection);

        MPLog.debug(LOG_TAG, "URLConnection Map requested: " + thisJoinPointStaticPart.getSignature().getName());

        // The helper returns a raw Map, which is passed back unchecked as the generic header map.
        Map result = proceed_URLConnection_getHeaderFields(thisJoinPoint);

        if (beacon != null) {
            MPInterceptDelegate.sharedInstance().processBeacon(beacon, connection);
        }

        return result;
    }

    /**
     * Casts the proceeded value to Map and rethrows any failure unchanged.
     */
    static Map proceed_URLConnection_getHeaderFields(final ProceedingJoinPoint thisJoinPoint) {
        try {
            return (Map) thisJoinPoint.proceed();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Rethrows any throwable, checked or not, without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, this cast is unchecked and does nothing at runtime, so a checked
        // exception such as IOException is thrown as is without being wrapped or declared; callers
        // infer T as RuntimeException.
        throw (T) thrown;
    }
}
