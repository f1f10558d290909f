/*
 * Maps a network exception's message text to an error type and numeric code, scanning constants in
 * declaration order with an unknown fallback.
 */
package com.dalnonex.mpulse.android.network;

public enum MPNetworkErrorType {

    UNKNOWN_NETWORK_EXCEPTION("", 1),
    CONNECTION_REFUSED_EXCEPTION("connect failed: ECONNREFUSED (Connection refused)", 2),
    CONNECTION_TIMED_OUT_EXCEPTION("connect failed: ETIMEDOUT (Connection timed out)", 3),
    CONNECTION_NETWORK_UNREACHABLE_EXCEPTION("Network is unreachable", 4),
    /**
     * Shares code 4 with the network-unreachable type, so the code alone cannot tell them apart.
     */
    CONNECTION_HOST_UNREACHABLE_EXCEPTION("connect failed: EHOSTUNREACH (No route to host)", 4);

    private String _exceptionCause;
    private int _errorCode;

    MPNetworkErrorType(String exceptionCause, int errorCode) {
        this._exceptionCause = exceptionCause;
        this._errorCode = errorCode;
    }

    public String getExceptionCause() {
        return _exceptionCause;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public static MPNetworkErrorType getNetworkExceptionForCause(String cause){
        MPNetworkErrorType[] exceptions = MPNetworkErrorType.values();
        for(MPNetworkErrorType e: exceptions){
            // Ignores case but requires the whole message to match; a null cause matches nothing
            // and yields the unknown type.
            if(e.getExceptionCause().equalsIgnoreCase(cause)){
                return e;
            }
        }
        return UNKNOWN_NETWORK_EXCEPTION;
    }

}
