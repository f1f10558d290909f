package com.dalnonex.mpulse.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@link MPLog} class provides simple logging for the mPulse SDK
 *
 */
public final class MPLog {
    // =========================================================================
    // Private Member Variables
    // =========================================================================

    private static final Logger Log = Logger.getLogger(MPLog.class.getName());
    /**
     * Every record is formatted as "MPulse.<tag>[<thread name>] <message>", so output can be
     * filtered by SDK, component and thread.
     */
    private static final String LOG_TAG = "MPulse";
    // =========================================================================
    // Private Member Variables
    // =========================================================================
    /**
     * Indicates debugging state
     */
    static boolean s_debug = false;
    /**
     * Indicates tracing state
     */
    static boolean s_trace = false;

    // =========================================================================
    // Constructor(s)
    // =========================================================================
    private MPLog() {
        setDebug(true);
        setTrace(false);
    }

    // =========================================================================
    // Public Static Methods
    // =========================================================================

    /**
     * Sets the state of debugging. True turns debug 'on' and false turns debug
     * 'off'
     *
     * @param i_bDebug the debug state
     */
    public static void setDebug(boolean i_bDebug) {
        s_debug = i_bDebug;
    }

    /**
     * Sets the state of tracing. True turns tracing 'on' and false turns tracing
     * 'off'
     *
     * @param i_bTrace the trace state
     */
    public static void setTrace(boolean i_bTrace) {
        s_trace = i_bTrace;
    }

    /**
     * Returns the state of debugging
     *
     * @return True is debugging is 'on' else false is returned
     */
    public static boolean isDebug() {
        return s_debug;
    }

    /**
     * Returns the state of tracing
     *
     * @return True is tracing is 'on' else false is returned
     */
    public static boolean isTrace() {
        return s_trace;
    }

    /**
     * Sends a debug log message of shortName and message
     *
     * @param i_strTag     the tag to associate with the log message
     * @param i_strMessage the message to include in the log
     */
    public static void debug(String i_strTag, String i_strMessage) {
        // Debug output is written when either flag is on, so turning on only tracing also turns on
        // debug messages.
        if (MPLog.isDebug() || MPLog.isTrace()) {
            // Debug messages go out at Level.INFO rather than FINE, so the standard
            // java.util.logging setup, which passes INFO and above, shows them once the flag is
            // set.
            Log.log(Level.INFO, LOG_TAG + "." + i_strTag + "[" + Thread.currentThread().getName() + "] " + i_strMessage);
        }
    }

    /**
     * Sends a debug log message of shortName and message and a throwable exception
     *
     * @param i_strTag     the tag to associate with the log message
     * @param i_strMessage the message to include in the log
     * @param i_ex         the throwable to include in the log
     */
    public static void debug(String i_strTag, String i_strMessage, Throwable i_ex) {
        if (MPLog.isDebug() || MPLog.isTrace()) {
            Log.log(Level.INFO, LOG_TAG + "." + i_strTag + "[" + Thread.currentThread().getName() + "] " + i_strMessage, i_ex);
        }
    }

    /**
     * Sends an informational log message of shortName and message
     *
     * @param i_strTag     the tag to associate with the log message
     * @param i_strMessage the message to include in the log
     */
    public static void info(String i_strTag, String i_strMessage) {
        // Informational, warning and error messages ignore the debug and trace flags. They always
        // reach the logger, and only the logger's own level settings can filter them.
        Log.log(Level.INFO, LOG_TAG + "." + i_strTag + "[" + Thread.currentThread().getName() + "] " + i_strMessage);
    }

    /**
     * Sends an error log message of shortName and message
     *
     * @param i_strTag     the tag to associate with the log message
     * @param i_strMessage the message to include in the log
     */
    public static void error(String i_strTag, String i_strMessage) {
        Log.log(Level.SEVERE, LOG_TAG + "." + i_strTag + "[" + Thread.currentThread().getName() + "] " + i_strMessage);
    }

    /**
     * Sends an error log message of tag, message, and a throwable exception
     *
     * @param i_strTag     the tag to associate with the log message
     * @param i_strMessage the message to include in the log
     * @param i_ex         the throwable to include in the log
     */
    public static void error(String i_strTag, String i_strMessage, Throwable i_ex) {
        Log.log(Level.SEVERE, LOG_TAG + "." + i_strTag + "[" + Thread.currentThread().getName() + "] " + i_strMessage, i_ex);
    }

    /**
     * Sends a warning log message of tag and message
     *
     * @param i_strTag     the tag to associate with the log message
     * @param i_strMessage the message to include in the log
     */
    public static void warn(String i_strTag, String i_strMessage) {
        Log.log(Level.WARNING, LOG_TAG + "." + i_strTag + "[" + Thread.currentThread().getName() + "] " + i_strMessage);
    }

    /**
     * Sends a warning log message of tag, message, and a throwable exception
     *
     * @param i_strTag     the tag to associate with the log message
     * @param i_strMessage the message to include in the log
     * @param i_ex         the throwable to include in the log
     */
    public static void warn(String i_strTag, String i_strMessage, Throwable i_ex) {
        Log.log(Level.WARNING, LOG_TAG + "." + i_strTag + "[" + Thread.currentThread().getName() + "] " + i_strMessage, i_ex);
    }

    /**
     * Sends a trace log message of tag and message
     *
     * @param i_strTag     the tag to associate with the log message
     * @param i_strMessage the message to include in the log
     */
    public static void trace(String i_strTag, String i_strMessage) {
        // Tracing needs the trace flag itself. Turning on debug alone does not produce trace
        // output.
        if (MPLog.isTrace()) {
            // This Throwable is not an error. It captures the current call stack so the log record
            // shows how execution reached this point. It is created only inside the check because
            // filling in the stack has a cost.
            Throwable ex = new Throwable();
            Log.log(Level.INFO, LOG_TAG + "." + i_strTag + "[" + Thread.currentThread().getName() + "] " + i_strMessage, ex);
        }
    }
}
