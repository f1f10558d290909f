/*
 * Checks the error codes MPInterceptDelegate derives from IOExceptions. The test expects a
 * ConnectException cause to give 2, a "timed out" message to give 3, and a SocketTimeoutException
 * cause or an "unreachable" message to give 4; anything else gives 1. The wrapped cases show that
 * the cause decides, not the outer exception.
 */
package com.dalnonex.mpulse.android.network;

import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;

import org.junit.Test;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import static org.junit.Assert.assertEquals;

public class MPNetworkErrorTypeTest {

    @Test
    public void exceptionsMapToErrorCodesByTheirRootCause() {
        assertEquals(2, MPInterceptDelegate.getErrorCodeFromException(new IOException("wrapped",
                new ConnectException("failed to connect to /10.1.2.3 (port 80): connect failed: ECONNREFUSED (Connection refused)"))));
        assertEquals(3, MPInterceptDelegate.getErrorCodeFromException(new IOException("Connect to example.test:443 timed out")));
        assertEquals(4, MPInterceptDelegate.getErrorCodeFromException(new IOException("x", new SocketTimeoutException("read"))));
        assertEquals(4, MPInterceptDelegate.getErrorCodeFromException(new IOException("Network is unreachable")));
        assertEquals(1, MPInterceptDelegate.getErrorCodeFromException(new IOException("something else")));
        // A null cause also falls back to error code 1.
        assertEquals(1, MPNetworkErrorType.getNetworkExceptionForCause(null).getErrorCode());
    }
}
