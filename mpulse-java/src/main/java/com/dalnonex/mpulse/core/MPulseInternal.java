package com.dalnonex.mpulse.core;

import com.dalnonex.mpulse.core.beacons.MPApiCustomMetricBeacon;
import com.dalnonex.mpulse.core.beacons.MPApiCustomTimerBeacon;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.config.MPConfigDimension;
import com.dalnonex.mpulse.core.config.MPConfigPageParams;
import com.dalnonex.mpulse.core.config.MPulseSettings;
import com.dalnonex.mpulse.core.filter.MPFilterManager;
import com.dalnonex.mpulse.core.session.MPSession;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MPulseInternal extends MPulseBase implements MPNotificationCenter.MPNotificationCenterObserver {
    /**
     * Constants
     */

    private static final String LOG_TAG = "MPulseInternal";
    public static final String MPULSE_BUILD_VERSION_NUMBER = "2.6.3";

    /**
     * Constants
     */
    static final long ACTION_TIMEOUT_DEFAULT = 1000;
    static final int MAX_ACTION_RESOURCES_DEFAULT = 250;
    static final MPulseSettings.ActionCollectionBehavior ACTION_COLLECTION_BEHAVIOR_DEFAULT = MPulseSettings.ActionCollectionBehavior.TIMEOUT;

    /**
     * Static members
     */
    private static final Object _initializeLockObject = new Object();
    private static ExecutorService _threadExecutionScheduler = null;

    /**
     * Read and written only while holding _initializeLockObject.
     */
    private static boolean _initialized = false;

    /**
     * Private members
     */
    private Map<String, MPApiCustomTimerBeacon> _customTimerDictionary;
    private String _viewGroup;
    private String _abTest;
    private long _actionTimeout = ACTION_TIMEOUT_DEFAULT;
    private int _maxActionResources = MAX_ACTION_RESOURCES_DEFAULT;
    private MPulseSettings.ActionCollectionBehavior _actionCollectionBehavior = ACTION_COLLECTION_BEHAVIOR_DEFAULT;

    /**
     * Ten slots, indexed by the dimension index from the config. An index outside 0 to 9 throws;
     * setDimension catches and logs it.
     */
    private String[] _customDimensions = new String[MPConfigDimension.MAX];
    /**
     * Holds dimensions set before the config is fetched, keyed by name. onNotification moves them
     * into _customDimensions.
     */
    private Map<String, String> _deferredCustomDimensions = new HashMap<String, String>();
    /**
     * Guards both _customDimensions and _deferredCustomDimensions.
     */
    private final Object _dimensionsLockObject = new Object();

    static {  // Log any version metrics needed
        MPLog.info(LOG_TAG, "mPulse Java API build: "+MPULSE_BUILD_VERSION_NUMBER);
        MPLog.info(LOG_TAG, "mPulse initialized.");
    }

    protected MPulseInternal() {
        _customTimerDictionary = new HashMap<String, MPApiCustomTimerBeacon>();
        _viewGroup = "";
        _abTest = "";
        _actionCollectionBehavior = ACTION_COLLECTION_BEHAVIOR_DEFAULT;
        _actionTimeout = ACTION_TIMEOUT_DEFAULT;
        _maxActionResources = MAX_ACTION_RESOURCES_DEFAULT;
        MPNotificationCenter.defaultCenter().addObserver(this, MPConfig.BOOMERANG_CONFIG_REFRESHED);
    }

    /**
     * Static Initialization Functions
     */

    /**
     * Initializes the MPulse API.
     */
    public static MPulseBase initializeWithAPIKey(String apiKey, URL serverUrl, MPulseSettings settings) {
        // Every step below runs under the same lock as shutdown, so an initialize and a shutdown
        // never interleave.
        synchronized(_initializeLockObject) {
            // A repeat call applies only the settings. The new apiKey and serverUrl are ignored,
            // and the existing instance is returned.
            if(_initialized) {
                MPLog.debug(LOG_TAG,"Already initialized");
                updateDimensions(mPulseInstance, settings);
                mPulseInstance.updateSettings(settings);
                return mPulseInstance;
            }

            // The executor must exist before setAPIKey runs. setAPIKey refuses to proceed when it
            // is null or shut down.
            _threadExecutionScheduler = Executors.newSingleThreadScheduledExecutor();
            //Initialize objects in the correct order
            MPulseInternal.sharedInstance();

            //Apply settings
            try {
                // The server URL is set before setAPIKey, which builds the config request URL.
                MPConfig.sharedInstance().setMPulseServerURL(serverUrl);
                MPBeaconCollector.sharedInstance();
                mPulseInstance.setAPIKey(apiKey);
                mPulseInstance.updateSettings(settings);
            } catch (Exception e) {
                MPLog.warn(LOG_TAG, "Unable to initialize mPulse Mobile with API Key. Exception occurred.", e);
            }

            // This is set even when the block above threw. Later calls then take the
            // already-initialized path and do not retry setting the API key.
            _initialized = true;
        }
        return mPulseInstance;
    }


    public static MPulseBase initializeWithAPIKey(String apiKey, URL serverUrl) {
        return initializeWithAPIKey(apiKey, serverUrl, null);
    }

    /**
     * Shutsdown the mPulse Mobile SDK
     */
    public static void shutdown() {
        try {
            // Wait time is the beacon interval plus 5, truncated to int; e.g. an interval of 60
            // gives 65. If reading the config throws, shutdown(int) is not run at all.
            int waitTime = (int)MPConfig.sharedInstance().getBeaconInterval() + 5;
            MPulseInternal.shutdown(waitTime);
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Config shutdown failed.", e);
        }
    }


    /**
     * Teardown order: stop the executor (interrupting any pending config refresh), drop observers,
     * then dispose collector, config and session. _initialized is reset last so a later initialize
     * starts fresh.
     */
    public static void shutdown(int maxDelay) {
        MPLog.debug(LOG_TAG,"Shutting down");
        synchronized(_initializeLockObject) {
            if(_threadExecutionScheduler != null) {
                // shutdownNow also makes setAPIKey refuse to run until a new executor is created.
                _threadExecutionScheduler.shutdownNow();
                _threadExecutionScheduler = null;
            }

            if(MPNotificationCenter.defaultCenter() != null) {
                // This removes every observer, including the registration made in this class's
                // constructor.
                MPNotificationCenter.defaultCenter().clearObservers();
            }

            // Shutdown MPBeaconCollector
            if(MPBeaconCollector.sharedInstance() != null) {
                // maxDelay is handed to the collector's shutdown before the collector is disposed.
                // It runs first, so its queued batch still finds the config and the session.
                MPBeaconCollector.sharedInstance().shutdown(maxDelay);
                MPBeaconCollector.dispose();
            }

            // Shutdown MPConfig
            try {
                MPConfig config = MPConfig.sharedInstance();
                if (config != null) {
                    // Refresh is disabled before the config is shut down and disposed.
                    MPConfig.sharedInstance().setRefreshDisabled(true);
                    MPConfig.sharedInstance().shutdown();
                    MPConfig.dispose();
                }
            } catch (Exception e) {
                MPLog.warn(LOG_TAG, "Config shutdown failed.", e);
            }

            // Shutdown MPSession
            MPSession.dispose();

            // Reset initialize members
            _initialized = false;
        }
    }

    private static void updateDimensions(MPulseBase mpulseInstance, MPulseSettings settings) {
        if(settings != null && settings.getCustomDimensions() != null && settings.getCustomDimensions().size() > 0) {
            Map<String, String> dimensions = settings.getCustomDimensions();
            for (Map.Entry<String, String> dimension : dimensions.entrySet()) {
                String dimName = dimension.getKey();
                String dimValue = dimension.getValue();
                mpulseInstance.setDimension(dimName, dimValue);
            }
        }
    }

    /**
     * Updates mPulse settings based on MPulseSettings
     * @param settings An MPulseSettings object which holds settings to be applied.
     */
    public void updateSettings(MPulseSettings settings) {
        // Null settings change nothing. Any exception stops the remaining steps, so settings after
        // the failing one are not applied.
        if(settings == null) {return;}

        try {
            // A null or empty view group or A/B test leaves the current value in place. Use
            // resetViewGroup or resetABTest to clear one.
            if (settings.getViewGroup() != null && !settings.getViewGroup().equals("")) {
                mPulseInstance.setViewGroup(settings.getViewGroup());
            }

            if (settings.getABTest() != null && !settings.getABTest().equals("")) {
                mPulseInstance.setABTest(settings.getABTest());
            }

            updateDimensions(mPulseInstance, settings);

            MPConfig config = MPConfig.sharedInstance();

            if (config != null) {
                MPConfigPageParams.NetworkRequestFilterOptions option = settings.getNetworkRequestFilterOptions();

                if (option != null) {
                    if (option == MPConfigPageParams.NetworkRequestFilterOptions.ALL) {
                        config.enableNetworkMonitoring();
                    } else if (option == MPConfigPageParams.NetworkRequestFilterOptions.MATCH) {
                        config.enableFilteredNetworkMonitoring();
                    } else if (option == MPConfigPageParams.NetworkRequestFilterOptions.NONE) {
                        config.disableNetworkMonitoring();
                    }
                }

                // The config is only touched when the requested value differs from the current
                // one.
                if (settings.stripQueryString() != null && config.stripQueryString() != settings.stripQueryString().booleanValue()) {
                    config.setStripQueryString(settings.stripQueryString());
                }
            }

            // A non-null map replaces all user blacklist filters, so an empty map clears them. Each
            // filter is added under its map key.
            if (settings.getBlacklistFilters() != null) {
                MPConfig.sharedInstance().getFilterManager().clearUserBlackListFilters();
                for (String filterName : settings.getBlacklistFilters().keySet()) {
                    MPConfig.sharedInstance().getFilterManager().addUserBlackListFilter(filterName, settings.getBlacklistFilters().get(filterName));
                }
            }

            // Same replace-all rule as the blacklist above.
            if (settings.getWhitelistFilters() != null) {
                MPConfig.sharedInstance().getFilterManager().clearUserWhiteListFilters();
                for (String filterName : settings.getWhitelistFilters().keySet()) {
                    MPConfig.sharedInstance().getFilterManager().addUserWhiteListFilter(filterName, settings.getWhitelistFilters().get(filterName));
                }
            }

            if (settings.getActionCollectionBehavior() != null) {
                mPulseInstance.setActionCollectionBehavior(settings.getActionCollectionBehavior());
            }
            if (settings.getActionTimeout() != null) {
                mPulseInstance.setActionTimeout(settings.getActionTimeout());
            }
            if (settings.getActionMaxResources() != null) {
                mPulseInstance.setActionMaxResources(settings.getActionMaxResources());
            }
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to apply settings:", e);
        }
    }

    /**
     * Member functions
     */
    public boolean isInstanceInitialized() {
        // Reports whether a shared instance exists, not whether initialize has completed.
        return (MPulseInternal.sharedInstance() != null);
    }

    /**
     * Returns the current view group.
     * @return The current view group.
     */
    public String getViewGroup() {
        return _viewGroup;
    }

    /**
     * Set the current view group.  If not set, the view group will default to "".
     * @param name The view group.
     */
    public void setViewGroup(String name) {
        _viewGroup = name;
    }

    /**
     * Set the current view group to be "".
     */
    public void resetViewGroup() {
        _viewGroup = "";
    }

    /**
     * Get the Action timeout.
     * @return The current Action timeout.
     */
    public long getActionTimeout() {
        return _actionTimeout;
    }
    /**
     * Set the Action timeout.
     * @param value The Action timeout.
     */
    public void setActionTimeout(long value) {
        _actionTimeout = value;
    }
    /**
     * Get the maximum amount of resources allowed per Action.
     */
    public int getActionMaxResources() {
        return _maxActionResources;
    }
    /**
     * Set the default Action max resources
     * @param maxResources The maximum number of resources included in an Action
     */
    public void setActionMaxResources(int maxResources) {
        _maxActionResources = maxResources;
    }
    /**
     * Get the Action's collection behavior.
     * @return The Action's current collection behavior
     */
    public MPulseSettings.ActionCollectionBehavior getActionCollectionBehavior() {
        return _actionCollectionBehavior;
    }
    /**
     * Set the Action's collection behavior.
     * @param behavior The Action collection behavior
     */
    public void setActionCollectionBehavior(MPulseSettings.ActionCollectionBehavior behavior) {
        _actionCollectionBehavior = behavior;
    }
    /**
     * Enables this mPulse Mobile SDK to collect data.
     */
    public void enable() {
        try {
            MPConfig.sharedInstance().setUserEnabledBeacons(true);
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to enable mPulse Mobile. Exception occurred.", e);
        }
    }

    /**
     * Stops this mPulse Mobile SDK from collecting data.
     */
    public void disable() {
        try {
            MPConfig.sharedInstance().setUserEnabledBeacons(false);
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to disable mPulse Mobile. Exception occurred.", e);
        }
    }

    /**
     * Starts a Custom Timer.
     * @param timerName The name of the timer which which events are grouped together.
     * @return A timerID that is used to stop/cancel the timer.
     */
    public String startTimer(String timerName)
    {
        return startTimer(timerName, null);
    }

    /**
     * Starts a Custom Timer.
     * @param timerName The name of the timer which which events are grouped together.
     * @param options Optional settings for handling start events nested in Actions.
     * @return A timerID that is used to stop/cancel the timer.
     */
    @Override
    public String startTimer(String timerName, MPulseMetricTimerOptions options)
    {
        try {
            // Returns "" when there is no instance and null when an exception occurs.
            if(!isInstanceInitialized()) {return "";}

            // Create the timer beacon
            MPApiCustomTimerBeacon beacon = new MPApiCustomTimerBeacon(timerName, options);

            // Generate a UUID for this timer
            String timerKey = timerName + "-" + UUID.randomUUID();
            MPLog.debug(LOG_TAG, "TimerKey " + timerKey);

            // Insert the timer into the dictionary
            _customTimerDictionary.put(timerKey, beacon);

            return timerKey;
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to start Timer. Exception occurred.", e);
        }
        return null;
    }

    /**
     * Cancels a Custom Timer.
     * @param timerID The timer ID returned by the start timer.
     */
    public void cancelTimer(String timerID) 
    {
        try {
            if(!isInstanceInitialized()) {return;}

            // Remove Timer from dictionary
            _customTimerDictionary.remove(timerID);
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to cancel Timer. Exception occurred.", e);
        }
    }

    /**
     * Stops a Custom Timer.
     * @param timerID The timer ID returned by the start timer.
     */
    public void stopTimer(String timerID)
    {
        stopTimer(timerID, false);
    }

    public void stopTimer(String timerID, boolean updateDimensions)
    {
        try {
            if(!isInstanceInitialized()) {return;}

            // Find the beacon
            MPApiCustomTimerBeacon beacon = _customTimerDictionary.get(timerID);

            // If beacon exists, stop and remove from the dictionary
            if(beacon != null) {
                // Page dimensions are refreshed before endTimer so the stopped timer carries the
                // current values.
                if(updateDimensions) {
                    MPLog.debug(LOG_TAG, "Updating dimensions for " + timerID);
                    beacon.updatePageDimensions();
                }
                beacon.endTimer();
                _customTimerDictionary.remove(timerID);
            }
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to stop Timer. Exception occurred.", e);
        }
    }


    /**
     * Send a Custom Timer.
     * @param timerName The name of the timer.
     * @param timerValue The value of the timer.
     */

    public void sendTimer(String timerName, long timerValue)
    {
        sendTimer(timerName, timerValue, null);
    }

    public void sendTimer(String timerName, long timerValue, MPulseMetricTimerOptions options)
    {
        try {
            if(!isInstanceInitialized()) {return;}

            // Ensure timerValue is within limit
            if (timerValue > Integer.MAX_VALUE) {
                timerValue = Integer.MAX_VALUE;
            }

            // Create custom timer
            new MPApiCustomTimerBeacon(timerName, (int)timerValue, options);
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to send Timer. Exception occurred.", e);
        }
    }

    /**
     * Send a Custom Metric.
     * @param metricName The name of the metric.
     * @param metricValue The value of the metric.
     */
    public void sendMetric(String metricName,
                           Number metricValue)
    {
        sendMetric(metricName, metricValue, null);
    }
    public void sendMetric(String metricName,
                           Number metricValue,
                           MPulseMetricTimerOptions options)
    {
        try {
            if(!isInstanceInitialized()) {return;}

            // Create custom metric
            new MPApiCustomMetricBeacon(metricName, metricValue, options);
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to send metric. Exception occurred.", e);
        }
    }

    /**
     * Sets a custom Dimension.  If the Config has already been fetched, this will set the Dimension using the
     * index found in the config.  Otherwise, it will defer setting the value until later (after the
     * Config has been fetched).
     * @param dimensionName The name of the custom Dimension.
     * @param dimensionValue The value of the custom Dimension.  If the value is null, the Dimension value will be
     * reset.
     */
    public void setDimension(String dimensionName, String dimensionValue)
    {
        try {
            // When the config is loaded, the value goes straight into its indexed slot. Otherwise
            // it waits in the deferred map. A null or empty value clears the slot or the deferred
            // entry.
            if(!isInstanceInitialized()) {return;}
            synchronized (_dimensionsLockObject) {
                MPConfigPageParams config = MPConfig.sharedInstance().getConfig();
                if (config != null) {
                    MPConfigDimension dimension = config.getDimension(dimensionName);

                    if (dimension != null) {
                        if (dimensionValue != null && dimensionValue.length() > 0) {
                            _customDimensions[dimension.getIndex()] = dimensionValue;
                        } else {
                            _customDimensions[dimension.getIndex()] = null;
                        }
                    } else {
                        // A name the loaded config does not know is dropped, not deferred.
                        MPLog.warn(LOG_TAG, "Dimension '" + dimensionName + "' not found in config, ignoring");
                    }

                } else {
                    // If the Config has not been fetched yet, defer sending the dimension
                    if (dimensionValue != null && dimensionValue.length() != 0) {
                        MPLog.debug(LOG_TAG, "Deferring set Dimension, '" + dimensionName + "' = '" + dimensionValue + "'");
                        // A later value for the same name replaces the earlier deferred one.
                        _deferredCustomDimensions.put(dimensionName, dimensionValue);
                    } else {
                        MPLog.debug(LOG_TAG, "Deferred Dimension, '" + dimensionName + "' reset");
                        _deferredCustomDimensions.remove(dimensionName);
                    }
                }
            }
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to set Dimension. Exception occurred.", e);
        }
    }

    /**
     * Resets a custom Dimension.
     * @param dimensionName The name of the custom Dimension.
     */
    public void resetDimension(String dimensionName)
    {
        setDimension(dimensionName, null);
    }

    /**
     * Resets all custom Dimensions
     */
    public void resetAllDimensions()
    {
        // Unlike setDimension, this does not check isInstanceInitialized.
        synchronized (_dimensionsLockObject) {
            _deferredCustomDimensions.clear();
            for (int i = 0; i < _customDimensions.length; ++i) {
                _customDimensions[i] = null;
            }
        }
    }

    public String[] getDimensions() {
        // A copy, so callers cannot change the stored slots.
        return _customDimensions.clone();
    }

    public Map<String, String> getDeferredDimensions() {
        // A copy of the pending dimensions; changes to it do not affect the deferred map.
        synchronized (_dimensionsLockObject) {
            return new HashMap<>(_deferredCustomDimensions);
        }
    }

    /**
     * Utility Functions
     */

    @Override
    public String getAPIKey() {
        String apiKey = null;
        try {
            apiKey = MPConfig.sharedInstance().getAPIKey();
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to get API Key. Exception occurred.", e);
        }
        return apiKey;
    }

    @Override
    protected void setAPIKey(String apiKey) {
        try {
            // Refuses to run before initialize creates the executor or after shutdown. The
            // exception is caught below, so the caller only sees a log entry.
            if (_threadExecutionScheduler == null || _threadExecutionScheduler.isShutdown() || _threadExecutionScheduler.isTerminated()) {
                throw new MPulseException("Cannot set API key during shutdown.");
            }

            // The session and config are created before the key is stored. The request URL is
            // rebuilt after, so it uses the new key.
            MPSession.sharedInstance();
            final MPConfig config = MPConfig.sharedInstance();
            config.setAPIKey(apiKey);
            config.buildConfigRequestURL();
            // The config refresh runs on the single background thread, and its failures are only
            // logged.
            _threadExecutionScheduler.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        config.refresh();
                    } catch (Exception e) {
                        MPLog.warn(LOG_TAG, "Unable to refresh Config.", e);
                    }
                }
            });
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to set API Key. Exception occurred.", e);
        }
    }

    public URL getServerURL() {
        URL serverURL = null;
        try {
            serverURL = MPConfig.sharedInstance().getMPulseServerURL();
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to get Server URL. Exception occurred.", e);
        }
        return serverURL;
    }

    public String getABTest() {
        return _abTest;
    }

    public void setABTest(String abTest) {
        _abTest = abTest;
    }

    public void resetABTest() {
        _abTest = "";
    }

    public void disableNetworkMonitoring() {
        try {
            MPConfig.sharedInstance().disableNetworkMonitoring();
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "An exception occured when disabling network monitoring", e);
        }
    }

    public void enableNetworkMonitoring() {
        try {
            MPConfig.sharedInstance().enableNetworkMonitoring();
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "An exception occured when enabling network monitoring", e);
        }
    }

    public void enableFilteredNetworkMonitoring() {
        try {
            MPConfig.sharedInstance().enableFilteredNetworkMonitoring();
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "An exception occured when enabling filtered network monitoring", e);
        }
    }

    public MPFilterManager getFilterManager() {
        try {
            return MPConfig.sharedInstance().getFilterManager();
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "An exception occured when getting filtermanager instance", e);
        }

        // Null is returned when the config or its filter manager cannot be reached.
        return null;
    }

    public void clearBlackListFilters() {
        try {
            MPConfig.sharedInstance().getFilterManager().clearUserBlackListFilters();
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "An exception occured clearing blacklist filters", e);
        }
    }

    public void clearWhiteListFilters() {
        try {
            MPConfig.sharedInstance().getFilterManager().clearUserWhiteListFilters();
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "An exception occured clearing whitelist filters", e);
        }
    }

    // Actions

    public void startAction() {
        try {
            // Default settings, so the action starts with no name set.
            startAction(new MPulseSettings());
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "An exception occured starting action", e);
        }
    }

    public void startAction(String actionName) {
        try {
            MPulseSettings settings = new MPulseSettings();
            settings.setActionName(actionName);
            startAction(settings);
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "An exception occurred starting an action", e);
        }
    }

    public void startAction(MPulseSettings settings) {
        try {
            MPBeaconCollector.sharedInstance().startAction(settings);
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "An exception occurred when starting action: " + settings.getActionName(), e);
        }
    }

    public void stopAction() {
        try {
            MPBeaconCollector.sharedInstance().stopAction(false);
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "An exception occured stopping action", e);
        }
    }

    /**
     * Notification call which is called once mPulse has updated from the mPulse server.  At this point
     * all deferred data will be applied.
     * @param notification The event which is sent after the mPulse API has been refreshed.
     */
    public void onNotification(MPNotificationCenter.MPNotification notification) {
        // A config refresh with a null config leaves deferred entries in place for the next
        // notification.
        if(notification == null) {return;}

        // Once the Config has been refreshed, apply the deferred custom dimensions
        else if(notification.getName().equals(MPConfig.BOOMERANG_CONFIG_REFRESHED)) {
            synchronized (_dimensionsLockObject) {
                if(!_deferredCustomDimensions.isEmpty()) {
                    try {
                        MPConfigPageParams config = MPConfig.sharedInstance().getConfig();
                        if (config != null) {
                            // Entries are removed through the iterator. Removing them through the
                            // map while iterating would throw ConcurrentModificationException.
                            Iterator<Map.Entry<String, String>> it = _deferredCustomDimensions.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, String> entry = it.next();
                                String dimensionName = entry.getKey();

                                MPConfigDimension dimension = config.getDimension(dimensionName);

                                if (dimension != null) {
                                    _customDimensions[dimension.getIndex()] = entry.getValue();
                                } else {
                                    // Unknown names are discarded here as well, so each deferred
                                    // entry is tried only once.
                                    MPLog.warn(LOG_TAG, "Dimension '" + dimensionName + "' not found in config, removing");
                                }

                                // Remove from deferred custom dimensions
                                it.remove();
                            }
                        }
                    } catch (Exception e) {
                        MPLog.warn(LOG_TAG, "Applying deferred custom dimensions failed.", e);
                    }
                }
            }
        }
    }

}
