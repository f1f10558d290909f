/*
 * Holds the page groups, custom metrics, custom timers and custom dimensions of a page
 * configuration as four lists. initWithJson reads each optional array from a JSON object and
 * builds every entry from its element's string form. It swaps all four lists in only when the
 * whole parse succeeds. deepCopy replaces the lists with those of another config and moves runtime
 * state, such as injected flags, beacon-sent flags and timer beacons, from matching old entries to
 * the new ones. The getters return the live lists, not copies.
 */
package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPConfigPageParams {

    private List<MPConfigPageGroup> _pageGroups;
    private List<MPConfigMetric> _metrics;
    private List<MPConfigTimer> _timers;
    private List<MPConfigDimension> _dimensions;

    private static final String LOG_TAG = "MPConfigPageParams";

    /**
     * Both constructors leave four empty, non-null lists, which deepCopy and toString iterate.
     */
    public MPConfigPageParams() {
        _pageGroups = new ArrayList<MPConfigPageGroup>();
        _metrics = new ArrayList<MPConfigMetric>();
        _timers = new ArrayList<MPConfigTimer>();
        _dimensions = new ArrayList<MPConfigDimension>();
    }

    /**
     * Starts with four empty lists, like the no-argument constructor, so a null string or a parse
     * failure here leaves them empty.
     */
    public MPConfigPageParams(String jsonDataString) {
        this();
        initWithJson(jsonDataString);
    }

    /**
     * Public, so a config can be parsed again in place; a null string returns and leaves the
     * current lists untouched.
     */
    public void initWithJson(String jsonDataString) {
        if (jsonDataString == null) {
            return;
        }
        List<MPConfigPageGroup> tempPageGroups = new ArrayList<MPConfigPageGroup>();
        List<MPConfigMetric> tempMetrics = new ArrayList<MPConfigMetric>();
        List<MPConfigTimer> tempTimers = new ArrayList<MPConfigTimer>();
        List<MPConfigDimension> tempDimensions = new ArrayList<MPConfigDimension>();

        try {

            JSONObject jsonData = new JSONObject(jsonDataString);

            // Compute page groups
            if (jsonData.has("pageGroups")) {
                // A missing key leaves that list empty; a key that holds something other than an
                // array throws and aborts the whole parse.
                JSONArray pageGroupsNode = jsonData.getJSONArray("pageGroups");

                for (int i = 0; i < pageGroupsNode.length(); i++) {
                    // A bad element does not stop this loop, because MPConfigPageGroup catches its
                    // own JSON errors and yields an entry with default fields.
                    MPConfigPageGroup pageGroupInstance =
                            new MPConfigPageGroup(pageGroupsNode.getString(i));

                    tempPageGroups.add(pageGroupInstance);

                }
            }

            // Compute custom metrics
            if (jsonData.has("customMetrics")) {
                JSONArray metricsNode = jsonData.getJSONArray("customMetrics");

                for (int i = 0; i < metricsNode.length(); i++) {
                    MPConfigMetric metricInstance =
                            new MPConfigMetric(metricsNode.getString(i));

                    tempMetrics.add(metricInstance);

                }
            }

            // Compute custom timers
            if (jsonData.has("customTimers")) {
                JSONArray timerNode = jsonData.getJSONArray("customTimers");

                for (int i = 0; i < timerNode.length(); i++) {
                    MPConfigTimer timerInstance =
                            new MPConfigTimer(timerNode.getString(i));

                    tempTimers.add(timerInstance);

                }
            }

            // Compute custom dimensions
            if (jsonData.has("customDimensions")) {
                JSONArray dimensionNode = jsonData.getJSONArray("customDimensions");

                for (int i = 0; i < dimensionNode.length(); i++) {
                    MPConfigDimension dimensionInstance =
                            new MPConfigDimension(dimensionNode.getString(i));

                    tempDimensions.add(dimensionInstance);

                }
            }

        } catch (JSONException ex) {
            MPLog.warn(LOG_TAG, "JSONException from initWithJson", ex);
            // Returning here drops the partly filled temporaries. For example, if customMetrics is
            // an object rather than an array, getJSONArray throws and the page groups already
            // parsed are thrown away too.
            return;
        }

        // assign temp collections only at the end
        _pageGroups = tempPageGroups;
        _metrics = tempMetrics;
        _timers = tempTimers;
        _dimensions = tempDimensions;
    }

    /**
     * Take over the entries of the given config, carrying injected state over from the
     * equal entries of this config:
     * 1. In pageGroups:
     * - responder injected
     * - page group value
     * 2. In metrics:
     * - responder injected
     * - beacon sent
     * 3. In timers:
     * - start timer responder injected
     * - end timer responder injected
     * - the beacon, if the old timer has one
     * 4. In dimensions:
     * - responder injected
     * - beacon sent
     */
    public void deepCopy(MPConfigPageParams config) {

        // pageGroups
        List<MPConfigPageGroup> inputPageGroups = new ArrayList<MPConfigPageGroup>(config
                .getPageGroups());
        // The list copied above is shallow: its entries are the same objects that config holds, so
        // the setters below also change config's entries.
        for (MPConfigPageGroup pageGroup : inputPageGroups) {
            // There is no break, so when several old entries equal one new entry, the state of the
            // last match is kept. A new entry with no match keeps its own fresh state.
            for (MPConfigPageGroup oldPageGroup : _pageGroups) {
                // Equality includes the index, so a page group whose index moved from 1 to 2
                // counts as new and loses its injected flag and value.
                if (pageGroup.isEqualToPageGroup(oldPageGroup)) {
                    pageGroup.setHasResponderInjected(oldPageGroup.hasResponderInjected());
                    pageGroup.setPageGroupValue(oldPageGroup.getPageGroupValue());
                }
            }
        }
        _pageGroups = inputPageGroups;

        // metrics
        List<MPConfigMetric> inputMetrics = new ArrayList<MPConfigMetric>(config.getMetrics());
        // The cost is the product of the two list sizes; for example, 20 new and 20 old metrics
        // make 400 comparisons.
        for (MPConfigMetric metric : inputMetrics) {
            for (MPConfigMetric oldMetric : _metrics) {
                if (metric.isEqualToMetric(oldMetric)) {
                    metric.setHasResponderInjected(oldMetric.hasResponderInjected());
                    metric.setBeaconSent(oldMetric.getBeaconSent());
                }
            }
        }
        _metrics = inputMetrics;

        // timers
        List<MPConfigTimer> inputTimers = new ArrayList<MPConfigTimer>(config.getTimers());
        // Both responder flags are copied even when they are false, so an old timer's cleared
        // flags also clear the new timer's.
        for (MPConfigTimer timer : inputTimers) {
            for (MPConfigTimer oldTimer : _timers) {
                if (timer.isEqualToTimer(oldTimer)) {
                    timer.setHasStartTimerResponderInjected(oldTimer
                            .hasStartTimerResponderInjected());
                    timer.setHasEndTimerResponderInjected(oldTimer.hasEndTimerResponderInjected());
                    // Copied only when the old timer has a beacon, so a null never replaces a
                    // beacon the new timer already holds.
                    if (oldTimer.getBeacon() != null) {
                        timer.setBeacon(oldTimer.getBeacon());
                    }
                }
            }
        }
        _timers = inputTimers;

        // dimensions
        List<MPConfigDimension> inputDimensions =
                new ArrayList<MPConfigDimension>(config.getDimensions());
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
        // Entries are joined with no separator, and a null entry adds nothing to the text.
        StringBuilder pageGroupsString = new StringBuilder();
        for (MPConfigPageGroup pageGroup : getPageGroups()) {
            pageGroupsString.append(pageGroup == null ? "" : pageGroup);
        }
        StringBuilder metricsString = new StringBuilder();
        for (MPConfigMetric metric : getMetrics()) {
            metricsString.append(metric == null ? "" : metric);
        }
        StringBuilder timersString = new StringBuilder();
        for (MPConfigTimer timer : getTimers()) {
            timersString.append(timer == null ? "" : timer);
        }
        StringBuilder dimensionsString = new StringBuilder();
        for (MPConfigDimension dimension : getDimensions()) {
            dimensionsString.append(dimension == null ? "" : dimension);
        }
        StringBuilder builder = new StringBuilder();
        builder.append("[MPConfigPageParams: ");
        builder.append("pageGroups=(").append(pageGroupsString).append(")");
        builder.append(", metrics=(").append(metricsString).append(")");
        builder.append(", timers=(").append(timersString).append(")");
        builder.append(", dimensions=(").append(dimensionsString).append(")");
        builder.append("]");
        return builder.toString();
    }

    /**
     * Returns the live list, so a caller's changes show up in this config and in deepCopy's
     * matching.
     */
    public List<MPConfigMetric> getMetrics() {
        return _metrics;
    }

    /**
     * Stores the given list as is, without copying it; a later initWithJson or deepCopy replaces
     * it with a new list.
     */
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

    /**
     * Like the other setters, this stores the caller's list directly.
     */
    public void setPageGroups(List<MPConfigPageGroup> pageGroups) {
        _pageGroups = pageGroups;
    }

    public List<MPConfigDimension> getDimensions() {
        return _dimensions;
    }

    public void setDimensions(List<MPConfigDimension> dimensions) {
        _dimensions = dimensions;
    }

}
