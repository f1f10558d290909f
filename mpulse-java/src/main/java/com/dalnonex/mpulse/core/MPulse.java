/*
 * MPulse is the public entry point that creates and hands out a single shared instance, kept in
 * the static field from MPulseBase and guarded by its shared lock. Initialization first makes sure
 * that instance exists, then passes the key, config URL and settings to MPulseInternal. Failures
 * are logged rather than thrown. Shutdown stops the core and then drops the instance, so the next
 * sharedInstance call builds a fresh one.
 */
package com.dalnonex.mpulse.core;

import com.dalnonex.mpulse.core.config.MPulseSettings;

import java.net.URL;

public class MPulse extends MPulseInternal {
    private static final String LOG_TAG = "MPulse (Core)";

    /**
     * Creates the instance lazily inside the lock, so threads racing on first use all get the same
     * object.
     */
    public static MPulse sharedInstance() {
        synchronized (sharedLockObject) {
            if (mPulseInstance == null)
                mPulseInstance = new MPulse();

            return (MPulse) mPulseInstance;
        }
    }

    /**
     * Only clears the reference; it does not stop any work the instance has started.
     */
    public static void dispose() {
        synchronized (sharedLockObject) {
            mPulseInstance = null;
        }
    }

    public static MPulse initializeWithAPIKey(String apiKey) {
        return initializeWithAPIKey(apiKey, null, null);
    }

    public static MPulse initializeWithAPIKey(String apiKey, MPulseSettings mpSettings) {
        return initializeWithAPIKey(apiKey, null, mpSettings);
    }

    /**
     * A null autoConfigURL falls back to the default config endpoint. The same instance is
     * returned even if initialization threw.
     */
    public static MPulse initializeWithAPIKey(String apiKey, URL autoConfigURL, MPulseSettings mpSettings) {
        // Make sure the shared instance exists before initializing
        MPulse.sharedInstance();

        try {
            if (autoConfigURL == null) {
                autoConfigURL = new URL(DEFAULT_MPULSE_SERVER_URL);
            }

            MPulseInternal.initializeWithAPIKey(apiKey, autoConfigURL, mpSettings);
        } catch(Exception ex) {
            MPLog.warn(LOG_TAG, "Unable to initialize. Exception occurred.", ex);
        }

        return (MPulse)mPulseInstance;
    }

    /**
     * Core shutdown runs before dispose, so it still acts on the instance being discarded.
     */
    public static void shutdown() {
        MPulseInternal.shutdown();
        MPulse.dispose();
    }

    /**
     * For example, 1500 ms becomes ceil(1.5) = 2 seconds and 0 stays 0.
     */
    public static void shutdown(int maxShutdownWaitInMS) {
        // The core waits in whole seconds; a short positive wait rounds up, not to zero.
        MPulseInternal.shutdown((int) Math.ceil(maxShutdownWaitInMS / 1000.0));
        MPulse.dispose();
    }
}
