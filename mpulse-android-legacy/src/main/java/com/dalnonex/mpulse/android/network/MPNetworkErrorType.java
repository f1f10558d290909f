/*
 * Classifies a connection failure message into a fixed category carrying a numeric code, with an
 * unknown category as fallback.
 */
package com.dalnonex.mpulse.android.network;

public enum MPNetworkErrorType {

	/**
	 * An empty message matches this constant directly, since it is checked first.
	 */
	UNKNOWN_NETWORK_EXCEPTION("", 1),
	CONNECTION_REFUSED_EXCEPTION("connect failed: ECONNREFUSED (Connection refused)", 2),
	CONNECTION_TIMED_OUT_EXCEPTION("connect failed: ETIMEDOUT (Connection timed out)", 3),
	CONNECTION_HOST_UNREACHABLE_EXCEPTION("connect failed: EHOSTUNREACH (No route to host)", 4);
	
	
	private String 	m_exceptionCause;
	private int 	m_errorCode;
	
	
	
	private MPNetworkErrorType(final String exceptionCause, final int errorCode) {
		m_exceptionCause = exceptionCause;
		m_errorCode = errorCode;
	}


	public String getExceptionCause() {
		return m_exceptionCause;
	}
	
	
	public int getErrorCode() { return m_errorCode; }


	public static MPNetworkErrorType getNetworkExceptionForCause(final String cause) {
		for (final MPNetworkErrorType exception : MPNetworkErrorType.values()) {
			// Whole-message match ignoring only case; a null or partly matching message falls
			// through to the unknown constant.
			if (exception.getExceptionCause().equalsIgnoreCase(cause)) {
				return exception;
			}
		}
		
		return UNKNOWN_NETWORK_EXCEPTION;
	}
	
}
