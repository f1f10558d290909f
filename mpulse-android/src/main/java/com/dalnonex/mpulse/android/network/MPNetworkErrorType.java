package com.dalnonex.mpulse.android.network;

import com.dalnonex.mpulse.core.MPLog;

/**
 * This class is used to determine and convert the exceptions into
 * codes having the same error type.
 */
public enum MPNetworkErrorType {
    /**
     * 1 - any other network error 
     */
    UNKNOWN_NETWORK_EXCEPTION("", 1),

    /**
     * 2 - connection refused
     * ECONNREFUSED Connection refused
     */
    CONNECTION_REFUSED_EXCEPTION(".*ECONNREFUSED.*", 2),

    /**
     * 3 - timeout
     * ETIMEDOUT Connection timed out
     */
    CONNECTION_TIMED_OUT_EXCEPTION(".*ETIMEDOUT.*", 3),

    /**
     * 3 - Unable to connect to the server in time
     */
    CONNECTION_CONNECT_TIMED_OUT("Connect to .* timed out.*", 3),

    /**
     * 4 - unreachable
     */
    CONNECTION_NETWORK_UNREACHABLE_EXCEPTION(".*Network is unreachable.*", 4),

    /**
     * 4 - unreachable
     * EHOSTUNREACH No route to host
     */
    CONNECTION_HOST_UNREACHABLE_EXCEPTION(".*EHOSTUNREACH.*", 4),

    /**
     * 4 - unreachable
     * ENETUNREACH Network is currently unreachable
     */
    CONNECTION_NET_UNREACHABLE_EXCEPTION(".*ENETUNREACH.*", 4),

    /**
     * 4 - failed to connect after some time
     */
    CONNECTION_SOCKET_TIMEOUT_LONG_MSG("failed to connect to .* after .*", 4),

    /**
     * 4 - failed to connect
     * OkHttp like this: "Failed to connect to $HOSTNAME_OR_URL_REDACTED"
     */
    CONNECTION_SOCKET_TIMEOUT_OKHTTP_SUB("Failed to connect to .*", 4),

    /**
     * 4 - Socket closed
     */
    CONNECTION_SOCKET_CLOSED("Socket closed.*", 4);

    private String _exceptionCause;

    private int _errorCode;

    private static final String LOG_TAG = "MPNetworkErrorType";

    /**
     * MPNetworkErrorType Constructor
     * 
     * @param exceptionCause
     * @param errorCode
     */
    MPNetworkErrorType(String exceptionCause, int errorCode) {
        _exceptionCause = exceptionCause;
        _errorCode = errorCode;
    }

    /**
     * Getter for the Regex which allows the mapping between the exception and
     * the error code.
     * 
     * @return The exception cause
     */
    public String getExceptionCause() {
        return _exceptionCause;
    }

    /**
     * Getter for the error code for an exception
     * 
     * @return The error code matching an exception type
     */
    public int getErrorCode() {
        return _errorCode;
    }

    /**
     * Tries to match the exception cause to error code
     * 
     * @param cause
     *            - The message of an Exception
     * @return An MPNetworkErrorType
     */
    public static MPNetworkErrorType getNetworkExceptionForCause(String cause) {
        MPLog.debug(LOG_TAG, "Trying to determine error type for cause: '" + cause + "'");

        // Entries are tried in declaration order and the first full match wins. String.matches
        // needs the whole message to match, which is why patterns are wrapped in .*; e.g. "connect
        // failed: ECONNREFUSED" gives code 2.
        for (MPNetworkErrorType exception : values()) {
            // A null or empty message matches nothing and falls through to
            // UNKNOWN_NETWORK_EXCEPTION. The "" pattern could only match an empty string, so
            // UNKNOWN is reached only by this fallback.
            if (cause != null && !cause.equals("")) {
                if (cause.matches(exception.getExceptionCause())) {
                    return exception;
                }
            }
        }

        MPLog.debug(LOG_TAG, "No fitting errorcode found falling back to UNKNOWN_NETWORK_EXCEPTION(1)");

        return UNKNOWN_NETWORK_EXCEPTION;
    }

    /**
     * Searches the cause chain for a throwable whose message maps to a known error type
     * 
     * @param throwable
     * @return The first throwable with an identifiable message, or the last one checked
     */
    public static Throwable findThrowableWithIdentifiableErrorMessage(Throwable throwable) {
        MPNetworkErrorType throwableErrorType = getNetworkExceptionForCause(throwable.getMessage());
        // Compared by code rather than identity, so any entry with code 1 counts as unidentified.
        if ((throwableErrorType.getErrorCode() == UNKNOWN_NETWORK_EXCEPTION.getErrorCode())) {
            // Stops when there is no cause or the throwable is its own cause. Recursion depth
            // follows the length of the chain.
            if (throwable.getCause() != null && !throwable.equals(throwable.getCause())) {
                return findThrowableWithIdentifiableErrorMessage(throwable.getCause());
            }
        }

        // If nothing in the chain is identified, this is the last throwable checked, not the
        // original one.
        return throwable;
    }

    /**
     * Public interface for checking the stack
     * 
     * @param throwable
     * @return MPNetworkErrorType
     */
    public static MPNetworkErrorType findErrorTypeOnStack(Throwable throwable) {
        Throwable foundT = findThrowableWithIdentifiableErrorMessage(throwable);
        // The throwable must be non-null; getMessage is called on it at once.
        return getNetworkExceptionForCause(foundT.getMessage());
    }
}
