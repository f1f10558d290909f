/*
 * Holds one custom timer as an index and an integer value in milliseconds, either sent alone or
 * stored in an action beacon's timer map. A timer built from just a name or index starts at once,
 * and it reaches the collector only when endTimer measures the elapsed time. A timer built with a
 * value is marked started and ended, and it is queued immediately. Name-based constructors look up
 * the index in the config, and validate retries that lookup while the index is still -1.
 */
package com.dalnonex.mpulse.core.beacons;

import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.MPulseMetricTimerOptions;
import com.dalnonex.mpulse.core.beacons.collector.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.config.MPConfigPageParams;
import com.dalnonex.mpulse.core.config.MPConfigTimer;

import java.util.Date;

public class MPApiCustomTimerBeacon extends MPBeacon {
    private final static String LOG_TAG = MPApiCustomTimerBeacon.class.getSimpleName();

    private Date   _startTime;
    private String _timerName;
    /**
     * -1 until an index is known; validate rejects any negative index.
     */
    private int    _timerIndex = -1;
    private int    _timerValue;
    /**
     * Both flags are true once a value exists, whether it was measured or given.
     */
    private boolean _hasTimerStarted;
    private boolean _hasTimerEnded;
    private MPulseMetricTimerOptions _options;

    public MPApiCustomTimerBeacon( String timerName ) {
        this(timerName, null);
    }

    /**
     * The options are kept for endTimer, which passes them to the collector.
     */
    public MPApiCustomTimerBeacon( String timerName, MPulseMetricTimerOptions options ) {
        _timerName = timerName;
        _options = options;
        MPConfigTimer timer = getTimerFromConfig(_timerName);
        if (timer != null) {
            _timerIndex = timer.getIndex();
        }
        startTimer();
    }

    /**
     * No options are kept, so endTimer queues this beacon with null options.
     */
    public MPApiCustomTimerBeacon( int timerIndex ) {
        _timerIndex = timerIndex;
        startTimer();
    }

    public MPApiCustomTimerBeacon( int timerIndex, int value) {
        initWithTimerIndex(timerIndex, value, null);
    }

    public MPApiCustomTimerBeacon( int timerIndex, int value, MPulseMetricTimerOptions options) {
        initWithTimerIndex(timerIndex, value, options);
    }

    public MPApiCustomTimerBeacon( String timerName, int value) {
        this(timerName, value, null);
    }

    /**
     * As with the name-only constructor, an unknown name leaves the index at -1 for validate to
     * retry.
     */
    public MPApiCustomTimerBeacon( String timerName, int value, MPulseMetricTimerOptions options) {
        _timerName = timerName;
        MPConfigTimer timer = getTimerFromConfig(_timerName);
        if (timer != null) {
            _timerIndex = timer.getIndex();
        }
        initWithTimerIndex(_timerIndex, value, options);
    }

    /**
     * No start time is set on this path, so a later endTimer call only logs a warning and queues
     * nothing.
     */
    private void initWithTimerIndex(int timerIndex, int value, MPulseMetricTimerOptions options) {
        _timerIndex = timerIndex;
        _timerValue = value;
        _options = options;

        _hasTimerStarted = true;
        _hasTimerEnded = true;

        MPBeaconCollector.sharedInstance().addBeacon(this, options);
    }

    /**
     * An empty name, a missing config or a failed lookup all give null; a failure is also logged
     * as a warning.
     */
    private static MPConfigTimer getTimerFromConfig( String timerName ) {
        if ( timerName.length() <= 0 ) {
            return null;
        }

        try {
            MPConfigPageParams config = MPConfig.sharedInstance().getConfig();
            if ( config == null ) {
                return null;
            }
            return config.getTimer(timerName);
        } catch ( Exception ex ) {
            MPLog.warn(LOG_TAG, "Getting timer from config failed.", ex);
        }
        return null;
    }

    /**
     * Calling this again restarts the measurement from now and clears the previous value.
     */
    public void startTimer() {
        _startTime = new Date();
        _timerValue = 0;

        _hasTimerStarted = true;
        _hasTimerEnded = false;
    }

    /**
     * The value is whole milliseconds since startTimer, so a start at 1,000 and an end at 1,320
     * give 320. Each call measures from the same start and queues the beacon again.
     */
    public void endTimer() {
        if (_startTime == null || !_hasTimerStarted) {
            MPLog.warn(LOG_TAG, "Calling endTimer() on a timer that never started");
            return;
        }
        _timerValue = (int)(System.currentTimeMillis() - _startTime.getTime());

        _hasTimerEnded = true;

        MPBeaconCollector.sharedInstance().addBeacon(this, _options);
    }

    public boolean hasTimerStarted() {
        return _hasTimerStarted;
    }

    public boolean hasTimerEnded() {
        return _hasTimerEnded;
    }

    public String getTimerName() {
        return _timerName;
    }

    public void setTimerName(String timerName) {
        _timerName = timerName;
    }

    public int getTimerIndex() {
        return _timerIndex;
    }

    public void setTimerIndex(int timerIndex) {
        _timerIndex = timerIndex;
    }

    public int getTimerValue() {
        return _timerValue;
    }

    public void setTimerValue(int timerValue) { _timerValue = timerValue; }

    public void addTimerValue(int timerValue) { _timerValue += timerValue; }

    public BeaconType getBeaconType() {
        return BeaconType.API_CUSTOM_TIMER;
    }

    public void serialize(ClientBeaconBatch.ClientBeaconRecord.Builder record) {
        super.serialize(record);

        if (record == null) { return; }

        record.api_custom_timer_data = getApiCustomTimerData();
    }

    protected ClientBeaconBatch.ClientBeaconRecord.ApiCustomTimerData getApiCustomTimerData() {
        ClientBeaconBatch.ClientBeaconRecord.ApiCustomTimerData.Builder builder = new ClientBeaconBatch.ClientBeaconRecord.ApiCustomTimerData.Builder();
        builder.timer_index = _timerIndex;
        builder.timer_value = _timerValue;
        return builder.build();
    }

    /**
     * May fill in the index from the config on the way, so a name unknown at construction can
     * still pass once the config lists it.
     */
    public boolean validate() {
        if (!super.validate()) {
            return false;
        }
        if ( _timerIndex == -1 ) {
            MPConfigTimer timer = getTimerFromConfig(_timerName);
            if ( timer != null ) {
                _timerIndex = timer.getIndex();
            }
        }
        return _timerIndex >= 0;
    }
}
