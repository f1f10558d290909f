/*
 * Holds one custom metric as an index and an integer value. The metric is either sent alone or
 * stored in an action beacon's metric map and serialized there through getApiCustomMetricData.
 * Constructors given a non-null value queue the beacon with the shared collector at once.
 * Constructors given a name look up its index in the config first, and validate retries that
 * lookup while the index is still -1.
 */
package com.dalnonex.mpulse.core.beacons;

import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.MPulseMetricTimerOptions;
import com.dalnonex.mpulse.core.beacons.collector.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.config.MPConfigMetric;
import com.dalnonex.mpulse.core.config.MPConfigPageParams;

public class MPApiCustomMetricBeacon extends MPBeacon {
    private static final String LOG_TAG = MPApiCustomMetricBeacon.class.getSimpleName();
    private String _metricName;
    /**
     * -1 means no index is known yet; validate treats any negative index as invalid.
     */
    private int    _metricIndex = -1;
    private int    _metricValue;


    public MPApiCustomMetricBeacon(String metricName, Number metricValue ) {
        this(metricName, metricValue, null);
    }

    /**
     * If the config has no such name, the index stays -1 and validate looks it up again later.
     */
    public MPApiCustomMetricBeacon(String metricName, Number metricValue, MPulseMetricTimerOptions options) {
        _metricName = metricName;
        MPConfigMetric metric = MPApiCustomMetricBeacon.getMetricFromConfig(_metricName);
        if (metric != null) {
            _metricIndex = metric.getIndex();
        }
        initWithMetricIndex(_metricIndex, metricValue, options);
    }

    public MPApiCustomMetricBeacon(int metricIndex, Number metricValue ) {
        initWithMetricIndex(metricIndex, metricValue, null);
    }

    public MPApiCustomMetricBeacon(int metricIndex, Number metricValue, MPulseMetricTimerOptions options ) {
        initWithMetricIndex(metricIndex, metricValue, options);
    }

    /**
     * A null value leaves the beacon unqueued with a value of 0. Otherwise, the value is cut to an
     * int by intValue, so 3.9 becomes 3, and the beacon goes to the shared collector with the
     * given options.
     */
    private void initWithMetricIndex(int metricIndex, Number metricValue, MPulseMetricTimerOptions options ) {
        if (metricValue == null) { return; }

        _metricIndex = metricIndex;
        _metricValue = metricValue.intValue();

        MPLog.debug(LOG_TAG, "Initialized metric beacon: index=" + metricIndex + ", value=" + metricValue);

        MPBeaconCollector.sharedInstance().addBeacon(this, options);
    }

    /**
     * An empty name, a missing config or a failed lookup all give null; a failure is also logged
     * as a warning.
     */
    protected static MPConfigMetric getMetricFromConfig( String metricName) {
        if (metricName.length() <= 0) {
            return null;
        }

        try {
            MPConfigPageParams config = MPConfig.sharedInstance().getConfig();
            if (config == null) {
                return null;
            }
            return config.getMetric(metricName);
        } catch (Exception ex) {
            MPLog.warn(LOG_TAG, "Getting metric from config failed.", ex);
        }
        return null;
    }

    public int getMetricIndex() {
        return _metricIndex;
    }

    public void setMetricIndex(int metricIndex) {
        _metricIndex = metricIndex;
    }

    public int getMetricValue() {
        return _metricValue;
    }

    public void setMetricValue(int metricValue) {
        _metricValue = metricValue;
    }

    /**
     * Adds to the current value, so 5 plus 3 leaves 8.
     */
    public void addMetricValue(int metricValue) {
        _metricValue += metricValue;
    }

    public String getMetricName() {
        return _metricName;
    }

    public void setMetricName(String metricName) {
        _metricName = metricName;
    }

    public BeaconType getBeaconType() {
        return BeaconType.API_CUSTOM_METRIC;
    }

    public void serialize(ClientBeaconBatch.ClientBeaconRecord.Builder record) {
        super.serialize(record);

        if (record == null) { return; }

        record.api_custom_metric_data = getApiCustomMetricData();
    }

    public ClientBeaconBatch.ClientBeaconRecord.ApiCustomMetricData getApiCustomMetricData() {
        ClientBeaconBatch.ClientBeaconRecord.ApiCustomMetricData.Builder builder = new ClientBeaconBatch.ClientBeaconRecord.ApiCustomMetricData.Builder();
        builder.metric_index = _metricIndex;
        builder.metric_value = _metricValue;
        return builder.build();
    }

    /**
     * May fill in the index on the way, so a name the config lacked at construction can still
     * resolve here and pass.
     */
    public boolean validate() {
        if (!super.validate()) {
            return false;
        }
        if ( _metricIndex == -1 ) {
            MPConfigMetric metric = MPApiCustomMetricBeacon.getMetricFromConfig(_metricName);
            if ( metric != null ) {
                _metricIndex = metric.getIndex();
            }
        }
        return _metricIndex >= 0;
    }
}
