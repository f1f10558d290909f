/*
 * Tracks one app action as a beacon: it collects finished and unfinished network request records,
 * custom metrics and custom timers, and serializes them into one APP_ACTION record. Construction
 * applies MPulseSettings, filling a missing timeout and collection behavior from the global
 * MPulseBase values and applying name, A/B test, view group and dimension overrides. Outside the
 * WAIT behavior, addPendingEvent and removePendingEvent keep a count of open requests. When that
 * count returns to zero, the end time is taken from the finishing beacon and the collector's
 * action timeout starts. stop marks the action done, and validate accepts the action only once an
 * end time is set.
 */
package com.dalnonex.mpulse.core.beacons;

import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.MPulseBase;
import com.dalnonex.mpulse.core.beacons.collector.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.config.MPConfigDimension;
import com.dalnonex.mpulse.core.config.MPConfigPageParams;
import com.dalnonex.mpulse.core.config.MPulseSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MPApiActionBeacon extends MPBeacon {
    private static final String LOG_TAG = MPApiActionBeacon.class.getSimpleName();

    /**
     * Finished request records, counted together with _unfinishedRequests against the resource
     * cap.
     */
    private List<ClientBeaconBatch.ClientBeaconRecord> _networkBeacons;
    private List<ClientBeaconBatch.ClientBeaconRecord> _unfinishedRequests;

    /**
     * Keyed by metric name, so setting a second beacon with the same name replaces the earlier
     * one; _timers works the same way by timer name.
     */
    private HashMap<String, MPApiCustomMetricBeacon> _metrics;
    private HashMap<String, MPApiCustomTimerBeacon> _timers;

    private boolean _wasAborted;
    /**
     * Set once any pending event is counted; stop reads it to decide whether a timeout may supply
     * an end time.
     */
    private boolean _sawNetworkEvents;
    private boolean _stopped;
    private Date _endTime;
    private String _actionName;
    private MPulseSettings _settings;

    /**
     * Only held for callers through its getter and setter; nothing else in this class reads it.
     */
    private MPConfigPageParams.NetworkRequestFilterOptions _oldFilterOption;
    /**
     * Count of requests still open for this action; it only moves outside the WAIT collection
     * behavior.
     */
    private int _pendingEvents;

    private static final int ACTION_NAME_MAX_LENGTH = 50;
    /**
     * Allows only letters, digits, space and the listed punctuation. The length is left to
     * setActionName, which cuts a longer name to 50 characters. The empty string also matches.
     */
    private static final Pattern ACTION_NAME_VALID_REGEX = Pattern.compile("^[a-zA-Z0-9-%:$#@!()&\\[\\]><* ]*$");

    /**
     * Uses a fresh MPulseSettings, so every value it lacks is filled from the global defaults in
     * setSettings.
     */
    public MPApiActionBeacon() {
        this(new MPulseSettings());
    }

    public MPApiActionBeacon(MPulseSettings settings) {
        _networkBeacons = new ArrayList<ClientBeaconBatch.ClientBeaconRecord>();
        _unfinishedRequests = new ArrayList<ClientBeaconBatch.ClientBeaconRecord>();
        _metrics = new HashMap<String, MPApiCustomMetricBeacon>();
        _timers = new HashMap<String, MPApiCustomTimerBeacon>();
        _wasAborted = false;
        _sawNetworkEvents = false;
        _stopped = false;
        _endTime = null;
        _actionName = "";
        _settings = null;
        _oldFilterOption = null;
        _pendingEvents = 0;

        // setSettings dereferences its argument, so a null here is swapped for empty settings
        // first.
        if (settings == null) {
            settings = new MPulseSettings();
        }

        // Runs after every field has its default, so the values taken from the settings are what
        // remain.
        setSettings(settings);
    }

    /**
     * Writes each dimension value named in the settings into _customDimensions, at the index the
     * current config gives that name. A name the config doesn't list is ignored, and so is an
     * index at or past the array length: for example, an override for a dimension at index 7 is
     * dropped when the array holds 5 entries. Any exception is logged at debug level and leaves
     * the values written so far in place.
     */
    private void updateCustomDimensionsFromSettings(MPulseSettings settings) {
        try {
            if (settings != null && settings.getCustomDimensions() != null) {
                Map<String, String> overrides = settings.getCustomDimensions();
                if (MPConfig.sharedInstance() != null) {
                    MPConfigPageParams params = MPConfig.sharedInstance().getConfig();
                    if (params != null) {
                        List<MPConfigDimension> dimensions = params.getDimensions();
                        for (MPConfigDimension dim : dimensions) {
                            if (overrides.get(dim.getName()) != null && dim.getIndex() < _customDimensions.length) {
                                _customDimensions[dim.getIndex()] = overrides.get(dim.getName());
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            MPLog.debug(LOG_TAG, "An error occurred when updating dimensions for Action Beacon (" + this + ")", ex);
        }
    }

    public void stop(boolean fromTimeout) {
        stop(fromTimeout, new Date());
    }

    /**
     * Marks the action stopped and fixes its end time at most once, so an end time already set
     * here or by a finished request is kept.
     */
    public void stop(boolean fromTimeout, Date when) {
        MPLog.trace(LOG_TAG, "Stopping Action beacon. " + this);

        _stopped = true;

        // A manual stop uses the given time. A timeout stop on an action that saw no network
        // events gets its start plus 1 ms, so a start of 5,000 gives an end of 5,001. A timeout
        // stop after network events leaves a missing end time unset, and validate then rejects the
        // action.
        if (!fromTimeout && _endTime == null) {
            _endTime = when;
        } else if (fromTimeout && _endTime == null && !_sawNetworkEvents) {
            // Push the end time by a minimal amount so an action without network requests still gets an end time
            _endTime = new Date(getTimestamp().getTime() + 1);
        }
    }

    /**
     * Ends the action where the given beacon ended: its start plus its duration, so a start of
     * 20,000 and a duration of 350 give 20,350. With no beacon, or a duration of -1 (unknown), the
     * current time is used instead.
     */
    private void updateEndTime(MPBeacon beacon) {
        if (beacon != null && beacon.getDuration() != -1) {
            _endTime = new Date(beacon.getTimestamp().getTime() + (long) beacon.getDuration());
        } else {
            _endTime = new Date();
        }
    }

    public boolean stopped() {
        return _stopped;
    }

    public Date getEndTime() {
        return _endTime;
    }

    /**
     * Builds and stores the record unless the combined count of finished and unfinished requests
     * has reached the cap; a record that is turned away is only logged.
     */
    public void addNetworkBeacon(ClientBeaconBatch.ClientBeaconRecord.Builder record) {
        if (isAtMaxResources()) {
            MPLog.debug(LOG_TAG, "Recorded maximum of: " + String.valueOf(getMaxResources()) + " resources. Not adding a new network request beacon to action: " + this);
            return;
        }

        _networkBeacons.add(record.build());
    }

    /**
     * Shares one cap with addNetworkBeacon, since both lists are counted together.
     */
    public void addUnfinishedRequests(ClientBeaconBatch.ClientBeaconRecord.Builder record) {
        if (isAtMaxResources()) {
            MPLog.debug(LOG_TAG, "Recorded maximum of: " + String.valueOf(getMaxResources()) + " resources. Not adding a new unfinished request beacon to action: " + this);
            return;
        }

        _unfinishedRequests.add(record.build());
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes show up in serialize.
     */
    public List<ClientBeaconBatch.ClientBeaconRecord> getNetworkRequestBeacons() {
        return _networkBeacons;
    }

    public List<ClientBeaconBatch.ClientBeaconRecord> getUnfinishedRequests() {
        return _unfinishedRequests;
    }

    public void abort() {
        _wasAborted = true;
    }

    public boolean aborted() {
        return _wasAborted;
    }

    /**
     * A null name, or an empty one while no name is set, gives "" with a warning. An empty name
     * that replaces a set one passes the pattern and also gives "", but without a warning. A name
     * containing a character outside the pattern is rejected and clears the name. A valid name
     * over 50 characters is cut to its first 50.
     */
    public void setActionName(String actionName)  {
        if (actionName == null || (actionName.equals("") && _actionName.equals(""))) {
            MPLog.warn(LOG_TAG, "Action name was attempted to be set to null or empty. Setting to default (\"\")");
            _actionName = "";
        } else {
            Matcher actionNameMatcher = ACTION_NAME_VALID_REGEX.matcher(actionName);
            if (!actionNameMatcher.matches()) {
                String warningMessage = String.format("Action name must match format: %s, but was: %s", ACTION_NAME_VALID_REGEX.toString(), actionName);
                IllegalArgumentException exception = new IllegalArgumentException(warningMessage);
                MPLog.warn(LOG_TAG, "Setting the Action Name failed.", exception);
                _actionName = "";
            } else if (actionName.length() > ACTION_NAME_MAX_LENGTH) {
                String warningMessage = "Action name too long. Must not exceed " + String.valueOf(ACTION_NAME_MAX_LENGTH) + " characters.";
                IllegalArgumentException exception = new IllegalArgumentException(warningMessage);
                _actionName = actionName.substring(0, ACTION_NAME_MAX_LENGTH);
                MPLog.warn(LOG_TAG, String.format("Action Name too long. Setting actionName to substring of %d characters: %s", ACTION_NAME_MAX_LENGTH, _actionName), exception);
            } else {
                _actionName = actionName;
            }
        }
    }

    public String getActionName() {
        if (_actionName == null) {
            return "";
        }

        return _actionName;
    }

    /**
     * Replaces the count directly, without checking for zero or starting the timeout; any positive
     * count also marks network events as seen.
     */
    public void setPendingEvents(int pendingEvents) {
        _sawNetworkEvents = pendingEvents > 0;
        _pendingEvents = pendingEvents;
    }

    public int getPendingEvents() {
        return _pendingEvents;
    }

    /**
     * Under WAIT no counting happens, so the timeout is never started from here.
     */
    public void addPendingEvent() {
        if (_settings.getActionCollectionBehavior() == MPulseSettings.ActionCollectionBehavior.WAIT) {
            return;
        }
        _sawNetworkEvents = true;
        _pendingEvents++;
        // Passes no beacon, so reaching zero here starts the timeout without moving the end time.
        checkPendingEvents(null);
    }

    /**
     * The beacon is the request that just finished; if this brings the count to zero, its end
     * becomes the action's end time.
     */
    public void removePendingEvent(MPBeacon beacon) {
        if (_settings.getActionCollectionBehavior() == MPulseSettings.ActionCollectionBehavior.WAIT) {
            return;
        }
        _pendingEvents--;
        checkPendingEvents(beacon);
    }

    /**
     * Only an exact zero starts the collector's timeout. A negative count, from more removals than
     * additions, is only logged.
     */
    private void checkPendingEvents(MPBeacon beacon) {
        MPLog.debug(LOG_TAG, "Current pending events: " + _pendingEvents);
        if (_pendingEvents == 0) {
            MPLog.debug(LOG_TAG, "ActionBeacon(" + this.toString() + "): Starting timeout.");
            if (beacon != null) { updateEndTime(beacon); }
            MPBeaconCollector.sharedInstance().startActionTimeout();
        } else if (_pendingEvents < 0) {
            RuntimeException pendingEventException = new RuntimeException("Less than possible amount of pending events found!");
            MPLog.error(LOG_TAG, "Error! Less than 0 pending events!", pendingEventException);
        }
    }

    /**
     * Stores the given object and fills its gaps in place, so the caller's settings object changes
     * too; the argument must not be null. The timeout falls back from the settings to the global
     * value and then to 0. The behavior falls back from the settings to the global value, and is
     * then chosen by the timeout: a timeout above 0 gives timeout-for-stop, and 0 gives
     * wait-for-stop.
     */
    public void setSettings(MPulseSettings settings) {
        _settings = settings;
        // check if action settings were null
        if (_settings.getActionTimeout() == null) {
            _settings.setActionTimeout(MPulseBase.sharedInstance().getActionTimeout());
        }

        if (_settings.getActionTimeout() == null) {
            _settings.setActionTimeout(0L);
        }

        if (_settings.getActionCollectionBehavior() == null) {
            _settings.setActionCollectionBehavior(MPulseBase.sharedInstance().getActionCollectionBehavior());
        }

        if (_settings.getActionCollectionBehavior() == null) {
            if (_settings.getActionTimeout() > 0) {
                _settings.setTimeoutForStop();
            } else {
                _settings.setWaitForStop();
            }
        }
        // A blank name in the settings clears any earlier name, without the warning that
        // setActionName would log.
        if (_settings.getActionName() != null && !_settings.getActionName().equals("")) {
            setActionName(_settings.getActionName());
        } else {
            _actionName = "";
        }
        // Blank A/B test or view group values leave the current ones unchanged.
        if (_settings.getABTest() != null && !_settings.getABTest().equals("")) {
            setAbTest(_settings.getABTest());
        }
        if (_settings.getViewGroup() != null && !_settings.getViewGroup().equals("")) {
            setViewGroup(_settings.getViewGroup());
        }
        updateCustomDimensionsFromSettings(settings);
    }

    public MPulseSettings getSettings() {
        return _settings;
    }

    public MPConfigPageParams.NetworkRequestFilterOptions getPreviousNetworkRequestFilterOption() {
        return _oldFilterOption;
    }

    public void setPreviousNetworkRequestFilterOption(MPConfigPageParams.NetworkRequestFilterOptions filterOption) {
        _oldFilterOption = filterOption;
    }

    public boolean hasCustomMetric(String name) {
        if (_metrics == null) { return false; }

        return _metrics.containsKey(name);
    }

    public MPApiCustomMetricBeacon getCustomMetricBeacon(String name) {
        return _metrics.get(name);
    }

    public void setCustomMetricBeacon(MPApiCustomMetricBeacon beacon) {
        _metrics.put(beacon.getMetricName(), beacon);
    }

    public boolean hasCustomTimer(String name) {
        if (_timers == null) { return false; }

        return _timers.containsKey(name);
    }

    public MPApiCustomTimerBeacon getCustomTimerBeacon(String name) {
        return _timers.get(name);
    }

    public void setCustomTimerBeacon(MPApiCustomTimerBeacon beacon) {
        _timers.put(beacon.getTimerName(), beacon);
    }

    /**
     * A count above the cap is logged as an error. Either way, a count at or above the cap means
     * full: with a cap of 3, two finished requests and one unfinished request cause the next
     * record to be refused.
     */
    private boolean isAtMaxResources() {
        int curr = currentResources();
        int maxResources = getMaxResources();

        if (curr > maxResources) {
            MPLog.error(LOG_TAG, "Unexpected amount of resources currently in colllection, max is: " + String.valueOf(maxResources) + " while current is: " + String.valueOf(curr));
        }

        return curr >= maxResources;
    }

    private int currentResources() {
        int curr = 0;
        if (_networkBeacons != null) {
            curr = curr + _networkBeacons.size();
        }

        if (_unfinishedRequests != null) {
            curr = curr + _unfinishedRequests.size();
        }

        return curr;
    }

    /**
     * A per-action cap in the settings overrides the global cap.
     */
    private int getMaxResources() {
        int maxResources = MPulseBase.sharedInstance().getActionMaxResources();
        if (_settings != null && _settings.getActionMaxResources() != null) {
            maxResources = _settings.getActionMaxResources();
        }

        return maxResources;
    }

    public BeaconType getBeaconType() {
        return BeaconType.APP_ACTION;
    }

    @Override
    public void updatePageDimensions() {
        super.updatePageDimensions();
        updateCustomDimensionsFromSettings(getSettings());
    }

    /**
     * After the base fields, attaches the action data. Duration is added only once an end time
     * exists, and the request lists only when they are non-empty. Each metric and timer is added
     * only if it passes its own validate, which may look up a missing index in the config; one
     * whose index is still unknown is left out with a warning. The name is sent only when it is
     * not empty, while aborted is always sent.
     */
    public void serialize(ClientBeaconBatch.ClientBeaconRecord.Builder record) {
        super.serialize(record);

        if (record == null) { return; }

        ClientBeaconBatch.ClientBeaconRecord.AppActionData.Builder builder = new ClientBeaconBatch.ClientBeaconRecord.AppActionData.Builder();

        if (_endTime != null && this.getTimestamp() != null) {
            // Cast the result of getDuration back to an int
            builder.duration = (int) this.getDuration();
        }

        if (_networkBeacons != null && _networkBeacons.size() > 0) {
            builder.api_network_requests = _networkBeacons;
        }

        if (_unfinishedRequests != null && _unfinishedRequests.size() > 0) {
            builder.api_unfinished_requests = _unfinishedRequests;
        }

        if (_metrics != null && _metrics.size() > 0) {
            builder.api_custom_metric_data = new ArrayList<ClientBeaconBatch.ClientBeaconRecord.ApiCustomMetricData>();
            for (String metricName : _metrics.keySet()) {
                MPApiCustomMetricBeacon metricBeacon = _metrics.get(metricName);
                if (metricBeacon == null || !metricBeacon.validate()) {
                    MPLog.warn(LOG_TAG, "Metric '" + metricName + "' not known");
                    continue;
                }

                builder.api_custom_metric_data.add(metricBeacon.getApiCustomMetricData());
            }
        }

        if (_timers != null && _timers.size() > 0) {
            builder.api_custom_timer_data = new ArrayList<ClientBeaconBatch.ClientBeaconRecord.ApiCustomTimerData>();
            for (String timerName : _timers.keySet()) {
                MPApiCustomTimerBeacon timerBeacon = _timers.get(timerName);
                if (timerBeacon == null || !timerBeacon.validate()) {
                    MPLog.warn(LOG_TAG, "Timer '" + timerName + "' not known");
                    continue;
                }

                builder.api_custom_timer_data.add(timerBeacon.getApiCustomTimerData());
            }
        }

        if (_actionName != null && !_actionName.equals("")) {
            builder.action_name = _actionName;
        }

        builder.aborted = _wasAborted;

        record.app_action_data = builder.build();
    }

    /**
     * Besides the base checks, an action is valid only with an end time, set by stop or by the
     * last pending request finishing.
     */
    public boolean validate() {
        if (!super.validate()) {
            return false;
        }

        if (_endTime == null) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "[" + LOG_TAG+
                ": Started=" + (this.getTimestamp() != null ? "y" : "n") +
                ", Stopped=" + ((_endTime != null && _stopped) ? "y" : "n") +
                ", Start=" +
                String.valueOf((new Date()).getTime() - this.getTimestamp().getTime()) + "," +
                (_endTime != null && this.getTimestamp() != null && _stopped ?
                        " DurationWithTO=" + String.valueOf(_endTime.getTime() - this.getTimestamp().getTime()) + "," :
                        "") +
                " Requests=" + String.valueOf(_networkBeacons == null ? "" : _networkBeacons.size()) +
                ", Unfinished=" + String.valueOf(_unfinishedRequests == null ? "" : _unfinishedRequests.size()) +
                ", ViewGroup=" + String.valueOf(this.getViewGroup()) +
                ", ActionName=" + String.valueOf(_actionName) +
                ", ABTest=" + (this.getAbTest() != null ? this.getAbTest() : "") +
                " Settings=" + this.getSettings() + "]";
    }
    @Override
    public double getDuration() {
        if (_endTime == null) {
            if (_stopped) { return 1; }

            return -1;
        }
        return (int)_endTime.getTime() - (int)this.getTimestamp().getTime();
    }
}
