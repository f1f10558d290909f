/*
 * Holds parsed page configuration: lists of page groups, custom metrics, custom timers and custom
 * dimensions, plus the network request filter option. initWithJson reads the JSON and builds each
 * entry through that entry class's JSON constructor. It swaps all four lists in only after the
 * whole parse succeeds. deepCopy later takes over the lists of a newly built instance while
 * copying injection flags and beacons from matching old entries, so reloading configuration keeps
 * that runtime state. The filter option comes from the xhr key unless the override flag was set
 * beforehand, in which case the caller's value stands.
 */
package com.dalnonex.mpulse.core.config;

import com.dalnonex.mpulse.core.MPLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPConfigPageParams {

    /**
     * How network requests are filtered; the xhr values "match", "none" and "all" select MATCH,
     * NONE and ALL.
     */
    public enum NetworkRequestFilterOptions {
        MATCH,
        NONE,
        ALL;
    }

    /**
     * Whether the network request filter option is set by the caller instead of read from the configuration
     */
    private boolean _networkMonitoringOverride = false;

    private List<MPConfigPageGroup> _pageGroups;
    private List<MPConfigMetric> _metrics;
    private List<MPConfigTimer> _timers;
    private List<MPConfigDimension> _dimensions;

    private static final String LOG_TAG = "MPConfigPageParams";

    /**
     * Null until it is set by the override constructor, by the setter, or by initWithJson once it
     * has read a JSON object with no override active.
     */
    private NetworkRequestFilterOptions _filterOptions;

    /**
     * Starts with empty lists, so the getters and lookup methods return empty results rather than
     * null before any parse.
     */
    public MPConfigPageParams() {
        _pageGroups = new ArrayList<MPConfigPageGroup>();
        _metrics = new ArrayList<MPConfigMetric>();
        _timers = new ArrayList<MPConfigTimer>();
        _dimensions = new ArrayList<MPConfigDimension>();
    }

    /**
     * Initializes page parameters with the given configuration JSON string,
     * or blank if no configuration is provided.
     *
     * @param jsonDataString MPulse configuration file
     */
    public MPConfigPageParams(String jsonDataString) {
        // The lists start empty, as with the no-argument constructor, and a successful parse
        // replaces them. A null or unparsable string leaves them empty.
        this();
        initWithJson(jsonDataString);
    }

    /**
     * Initializes a page parameters instance with the given configuration JSON
     * string, rule out any _xhr option from configuration, and set it according
     * to given filterOption.
     *
     * @param jsonDataString MPulse configuration file
     * @param networkMonitoringOverride Whether the filterOption should be overriden by this value.
     * @param filterOption New _xhr value to override.
     */
    public MPConfigPageParams(String jsonDataString,
        boolean networkMonitoringOverride, NetworkRequestFilterOptions filterOption) {
        // The override flag and value must be in place before initWithJson runs, because that
        // method checks the flag to decide whether to read xhr.
        this();

        _networkMonitoringOverride = networkMonitoringOverride;

        // With the flag false, filterOption is ignored and initWithJson sets the option. If
        // jsonDataString is also null, the option stays null.
        if (_networkMonitoringOverride) {
            this.setNetworkRequestFilterOptions(filterOption);
        }

        this.initWithJson(jsonDataString);
    }

    /**
     * Processes the configuration JSON and populates the instance properties.
     */
    public void initWithJson(String jsonDataString) {

        if (jsonDataString != null) {

            // Entries are collected in temporaries, so a failure part way through leaves the
            // existing lists as they were.
            List<MPConfigPageGroup> tempPageGroups = new ArrayList<MPConfigPageGroup>();
            List<MPConfigMetric> tempMetrics = new ArrayList<MPConfigMetric>();
            List<MPConfigTimer> tempTimers = new ArrayList<MPConfigTimer>();
            List<MPConfigDimension> tempDimensions = new ArrayList<MPConfigDimension>();

            try {
                JSONObject jsonData = new JSONObject(jsonDataString);

                // The filter option is written before the lists are read. It keeps its new value
                // even when a later step throws and the lists stay unchanged.
                if (!this.getNetworkMonitoringOverride()) {
                    // Set the default XHR
                    this.setNetworkRequestFilterOptions(NetworkRequestFilterOptions.ALL);

                    // An xhr value of "match", "none" or "all" replaces the default; anything else keeps it
                    if (jsonData.has("xhr")) {
                        String xhrOption = jsonData.getString("xhr");

                        // The comparisons are case sensitive, so "MATCH" in capitals matches none
                        // of them and leaves ALL.
                        if (xhrOption.equals("match")) {
                            this.setNetworkRequestFilterOptions(NetworkRequestFilterOptions.MATCH);
                        } else if (xhrOption.equals("none")) {
                            this.setNetworkRequestFilterOptions(NetworkRequestFilterOptions.NONE);
                        } else if (xhrOption.equals("all")) {
                            this.setNetworkRequestFilterOptions(NetworkRequestFilterOptions.ALL);
                        }
                    }
                }

                // PageGroup
                if (jsonData.has("pageGroups")) {

                    // Each element is turned back into a string and parsed again by
                    // MPConfigPageGroup. A non-object element such as 5 fails inside that
                    // constructor, is logged there, and still adds an entry with default fields.
                    JSONArray pageGroupsNode = jsonData.getJSONArray("pageGroups");

                    for (int i = 0; i < pageGroupsNode.length(); i++) {
                        MPConfigPageGroup pageGroupInstance = new MPConfigPageGroup(pageGroupsNode.get(i).toString());
                        tempPageGroups.add(pageGroupInstance);
                    }
                }

                // Metrics
                if (jsonData.has("customMetrics")) {

                    JSONArray metricsNode = jsonData.getJSONArray("customMetrics");

                    for (int i = 0; i < metricsNode.length(); i++) {
                        MPConfigMetric metricInstance = new MPConfigMetric(metricsNode.get(i).toString());
                        tempMetrics.add(metricInstance);
                    }
                }

                if (jsonData.has("customTimers")) {

                    JSONArray timerNode = jsonData.getJSONArray("customTimers");

                    for (int i = 0; i < timerNode.length(); i++) {
                        MPConfigTimer timerInstance = new MPConfigTimer(timerNode.get(i).toString());
                        tempTimers.add(timerInstance);
                    }
                }

                if (jsonData.has("customDimensions")) {

                    JSONArray dimensionNode = jsonData.getJSONArray("customDimensions");

                    for (int i = 0; i < dimensionNode.length(); i++) {
                        MPConfigDimension dimensionInstance = new MPConfigDimension(dimensionNode.get(i).toString());
                        tempDimensions.add(dimensionInstance);
                    }
                }

            } catch (JSONException e) {
                // A pageGroups value that is not an array, for example, lands here and discards
                // every list built so far.
                MPLog.warn(LOG_TAG, "JSONException from initWithJson", e);
                return;
            }

            // After succesfully parsing, assign to instance variables
            _pageGroups = tempPageGroups;
            _metrics = tempMetrics;
            _timers = tempTimers;
            _dimensions = tempDimensions;
        }
    }

    /**
      * Takes over the entries of the given config, keeping the injection state
      * (and beacons) of matching entries already held by this instance.
      */
    public void deepCopy(MPConfigPageParams config) {

        // Page Groups
        List<MPConfigPageGroup> inputPageGroups = new ArrayList<MPConfigPageGroup>(config.getPageGroups());
        // The new list is a fresh ArrayList holding the same entry objects as config, so the flags
        // set here also change the entries config still holds. Every old entry is checked, so when
        // several old entries match, the last one's state wins.
        for (MPConfigPageGroup pageGroup : inputPageGroups) {
            for (MPConfigPageGroup oldPageGroup : _pageGroups) {
                if (pageGroup.isEqualToPageGroup(oldPageGroup)) {
                    pageGroup.setHasResponderInjected(oldPageGroup.hasResponderInjected());
                }
            }
        }
        // Old entries with no match in config are dropped together with their injection state.
        _pageGroups = inputPageGroups;

        // Metrics
        List<MPConfigMetric> inputMetrics = new ArrayList<MPConfigMetric>(config.getMetrics());
        // A matching metric, compared through isEqualToMetric, passes on both its injection flag
        // and its beacon-sent state.
        for (MPConfigMetric metric : inputMetrics) {
            for (MPConfigMetric oldMetric : _metrics) {
                if (metric.isEqualToMetric(oldMetric)) {
                    metric.setHasResponderInjected(oldMetric.hasResponderInjected());
                    metric.setBeaconSent(oldMetric.getBeaconSent());
                }
            }
        }
        _metrics = inputMetrics;

        // Timers
        List<MPConfigTimer> inputTimers = new ArrayList<MPConfigTimer>(config.getTimers());
        // Timers have separate start and end injection flags, and both are copied from a matching
        // old timer.
        for (MPConfigTimer timer : inputTimers) {
            for (MPConfigTimer oldTimer : _timers) {
                if (timer.isEqualToTimer(oldTimer)) {
                    timer.setHasStartTimerResponderInjected(oldTimer.hasStartTimerResponderInjected());
                    timer.setHasEndTimerResponderInjected(oldTimer.hasEndTimerResponderInjected());

                    // Keep the beacon from the old timer
                    if (oldTimer.getBeacon() != null) {
                        // A null old beacon never overwrites a beacon the new timer already holds.
                        timer.setBeacon(oldTimer.getBeacon());
                    }
                }
            }
        }
        _timers = inputTimers;

        // Dimensions
        List<MPConfigDimension> inputDimensions = new ArrayList<MPConfigDimension>(config.getDimensions());
        // Dimensions follow the metric rule: a match passes on its injection flag and beacon-sent
        // state.
        for (MPConfigDimension dimension : inputDimensions) {
            for (MPConfigDimension oldDimension : _dimensions) {
                if (dimension.isEqualToDimension(oldDimension)) {
                    dimension.setHasResponderInjected(oldDimension.hasResponderInjected());
                    dimension.setBeaconSent(oldDimension.getBeaconSent());
                }
            }
        }
        _dimensions = inputDimensions;
    }

    @Override
    public String toString() {

        // Null entries add nothing. Other entries are appended back to back through their own
        // toString, with no separator.
        StringBuilder pageGroupsString = new StringBuilder();
        for (MPConfigPageGroup pageGroup : this.getPageGroups()) {
            pageGroupsString.append((pageGroup == null) ?  "" :  pageGroup);
        }

        StringBuilder metricsString = new StringBuilder();
        for (MPConfigMetric metric : this.getMetrics()) {
            metricsString.append((metric == null) ?  "" :  metric);
        }

        StringBuilder timersString =  new StringBuilder();
        for (MPConfigTimer timer : this.getTimers()) {
            timersString.append((timer == null) ?  "" :  timer);
        }

        StringBuilder dimensionsString =  new StringBuilder();
        for (MPConfigDimension dimension : this.getDimensions()) {
            dimensionsString.append((dimension == null) ?  "" :  dimension);
        }

        return "[MPConfigPageParams: "
            + "pageGroups=(" + pageGroupsString + ")"
            + ", metrics=(" + metricsString + ")"
            + ", timers=(" + timersString + ")"
            + ", dimensions=(" + dimensionsString + ")"
            + "]";
    }

    public List<MPConfigMetric> getMetrics() {
        return _metrics;
    }

    public void setMetrics(List<MPConfigMetric> metrics) {
        _metrics = metrics;
    }

    public List<MPConfigTimer> getTimers() {
        return _timers;
    }

    public void setTimers(List<MPConfigTimer> timers) {
        _timers = timers;
    }

    public List<MPConfigPageGroup> getPageGroups() {
        return _pageGroups;
    }

    public void setPageGroups(List<MPConfigPageGroup> pageGroups) {
    	_pageGroups = pageGroups;
    }

    public List<MPConfigDimension> getDimensions() {
        return _dimensions;
    }

    /**
     * Returns the first dimension whose name matches exactly and whose index is below
     * MPConfigDimension.MAX. A matching name with a larger index is passed over and the search
     * continues. An empty name returns null without logging; a non-empty name with no hit logs a
     * warning and returns null.
     */
    public MPConfigDimension getDimension(String dimensionName) {
        if(dimensionName.length() > 0) {
            for (MPConfigDimension dimension : this.getDimensions()) {
                if (dimension.getName().equals(dimensionName) && dimension.getIndex() < MPConfigDimension.MAX) {
                    return dimension;
                }
            }
            MPLog.warn(LOG_TAG, "Getting dimension '" + dimensionName + "' from config failed.");
        }
        return null;
    }

    /**
     * Same lookup as getDimension without the index bound: the first exact, case-sensitive name
     * match wins.
     */
    public MPConfigMetric getMetric(String metricName) {
        if (metricName.length() > 0) {
            for (MPConfigMetric metric : this.getMetrics()) {
                if (metric.getName().equals(metricName)) {
                    return metric;
                }
            }
            MPLog.warn(LOG_TAG, "Getting metric '" + metricName + "' from config failed.");
        }
        return null;
    }

    /**
     * First exact name match wins; an empty name returns null silently, and a miss logs a warning.
     */
    public MPConfigTimer getTimer(String timerName) {
        if (timerName.length() > 0) {
            for (MPConfigTimer timer : this.getTimers()) {
                if (timer.getName().equals(timerName)) {
                    return timer;
                }
            }
            MPLog.warn(LOG_TAG, "Getting timer '" + timerName + "' from config failed.");
        }
        return null;
    }

    public void setDimensions(List<MPConfigDimension> dimensions) {
        _dimensions = dimensions;
    }

    public NetworkRequestFilterOptions getNetworkRequestFilterOptions() {

        return _filterOptions;
    }

    public void setNetworkRequestFilterOptions(NetworkRequestFilterOptions filterOptions) {
    	_filterOptions = filterOptions;
    }

    /**
     * Only affects later calls to initWithJson; an option already set stays until the next parse.
     */
    public void setNetworkMonitoringOverride(boolean networkMonitoringOverride) {
    	_networkMonitoringOverride = networkMonitoringOverride;
    }

    public boolean getNetworkMonitoringOverride() {
    	return _networkMonitoringOverride;
    }
}
