/*
 * MPulseBase declares the abstract API for timers, metrics, dimensions, view group, A/B test and
 * actions. It also holds the static singleton state that MPulse manages: a lock object, the
 * instance field and the default config URL. The getters and setters here only declare the
 * contract, and subclasses provide the behaviour.
 */
package com.dalnonex.mpulse.core;

import com.dalnonex.mpulse.core.config.MPulseSettings;

import java.net.URL;
import java.util.Map;

public abstract class MPulseBase {
    /**
     * This is the lock MPulse holds while creating or clearing the instance, so both steps use one
     * monitor.
     */
    protected final static Object sharedLockObject = new Object();

    /**
     * Unlike MPulse.sharedInstance, this never creates an instance, so it returns null before
     * first use or after dispose.
     */
    public static MPulseBase sharedInstance() {
        return mPulseInstance;
    }

    public abstract void enable();
    public abstract void disable();

    /**
     * MPulse.initializeWithAPIKey uses this endpoint whenever it is given a null config URL.
     */
    protected final static String DEFAULT_MPULSE_SERVER_URL = "https://c.go-mpulse.net/api/config.json";

    /**
     * This single instance is shared by every caller; it is assigned by MPulse.sharedInstance and
     * reset to null by MPulse.dispose.
     */
    protected static MPulseInternal mPulseInstance = null;

    /**
     * Returns a String, while stopTimer takes a parameter named guid and cancelTimer takes a timer
     * name.
     */
    public abstract String startTimer(String timerName);
    public abstract String startTimer(String timerName, MPulseMetricTimerOptions options);
    public abstract void cancelTimer(String timerName);
    public abstract void stopTimer(String guid);
    public abstract void stopTimer(String guid, boolean discard);
    public abstract void sendTimer(String timerName, long duration);
    public abstract void sendTimer(String timerName, long duration, final MPulseMetricTimerOptions options);
    public abstract void sendMetric(String name, Number value);
    public abstract void sendMetric(String name, Number value, final MPulseMetricTimerOptions options);
    public abstract void setDimension(String dimensionName, String value);
    public abstract void resetDimension(String dimensionName);
    public abstract void resetAllDimensions();
    public abstract String[] getDimensions();
    public abstract Map<String, String> getDeferredDimensions();
    public abstract String getViewGroup();
    public abstract void setViewGroup(String value);
    public abstract void resetViewGroup();
    public abstract String getABTest();
    public abstract void setABTest(String value);
    public abstract void resetABTest();
    public abstract String getAPIKey();
    /**
     * Protected, so outside code can read the key but only subclasses and this package can change
     * it.
     */
    protected abstract void setAPIKey(String value);
    public abstract URL getServerURL();
    public abstract long getActionTimeout();
    /**
     * The parameter name gives the unit as seconds.
     */
    public abstract void setActionTimeout(long inactivityTimeoutInSeconds);
    public abstract int getActionMaxResources();
    public abstract void setActionMaxResources(int maxResources);
    public abstract MPulseSettings.ActionCollectionBehavior getActionCollectionBehavior();
    public abstract void setActionCollectionBehavior(MPulseSettings.ActionCollectionBehavior autoActionBehavior);
    public abstract void updateSettings(MPulseSettings actionSettings);
    public abstract void startAction();
    public abstract void startAction(String groupName);
    public abstract void startAction(MPulseSettings actionSettings);
    public abstract void stopAction();
}
