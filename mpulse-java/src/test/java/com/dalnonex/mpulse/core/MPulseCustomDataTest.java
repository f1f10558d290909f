/*
 * Checks that custom timers, metrics, dimensions, the view group and the A/B test set through
 * MPulse end up in the records the collector receives. Each test starts the library with KEY,
 * mostly waits for the config before sending, and reads records in arrival order through
 * awaitRecords. The indices the asserts expect are those in the site config served for KEY: "Load"
 * is timer 2, "Items" is metric 0, "Cart" is metric 1 and "Plan" is dimension 3.
 */
package com.dalnonex.mpulse.core;

import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.dalnonex.mpulse.core.config.MPulseSettings;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MPulseCustomDataTest extends CollectorTestCase {

    @Test
    public void stoppedTimerIsSentAndCancelledTimerIsNot() throws Exception {
        MPulse mpulse = start(KEY, null);
        awaitConfig();
        // Two timers under one name get separate handles, so cancelling one leaves the other
        // running.
        String cancelled = mpulse.startTimer("Load");
        String stopped = mpulse.startTimer("Load");
        // The sleep gives the stopped timer at least 20 ms, which is why timer_value is checked as
        // >= 20.
        Thread.sleep(20);
        mpulse.cancelTimer(cancelled);
        // Stopping a cancelled handle must send nothing; the count of 2 records below proves no
        // third record went out.
        mpulse.stopTimer(cancelled);
        mpulse.stopTimer(stopped);
        // Sent after the timer, so the timer is record 0 and this metric is record 1.
        mpulse.sendMetric("Items", 1);

        List<ClientBeaconRecord> records = awaitRecords(2);
        assertEquals(2, records.size());
        assertEquals(BeaconType.API_CUSTOM_TIMER, records.get(0).beacon_type);
        assertEquals(2, records.get(0).api_custom_timer_data.timer_index.intValue());
        assertTrue(records.get(0).api_custom_timer_data.timer_value >= 20);
        assertEquals(BeaconType.API_CUSTOM_METRIC, records.get(1).beacon_type);
    }

    @Test
    public void metricCarriesIndexAndValueFromConfig() throws Exception {
        start(KEY, null);
        awaitConfig();
        // sharedInstance is expected to hand back the instance that start created, so the metric
        // uses KEY's config.
        MPulse.sharedInstance().sendMetric("Cart", 7);
        ClientBeaconRecord record = awaitRecords(1).get(0);
        assertEquals(1, record.api_custom_metric_data.metric_index.intValue());
        assertEquals(7, record.api_custom_metric_data.metric_value.intValue());
    }

    @Test
    public void unknownTimerOrMetricNameIsDropped() throws Exception {
        MPulse mpulse = start(KEY, null);
        awaitConfig();
        mpulse.sendTimer("NoSuchTimer", 5);
        mpulse.sendMetric("NoSuchMetric", 5);
        mpulse.sendMetric("Items", 1);
        List<ClientBeaconRecord> records = awaitRecords(1);
        // awaitRecords returns once one record exists; the extra wait lets a late beacon for an
        // unknown name arrive so the size check can catch it.
        Thread.sleep(1500);
        assertEquals(1, collector.records().size());
        assertEquals(0, records.get(0).api_custom_metric_data.metric_index.intValue());
    }

    @Test
    public void dimensionSetBeforeConfigGoesToItsIndexAndResetClearsIt() throws Exception {
        MPulse mpulse = start(KEY, null);
        // Set before the config arrives, so the name can only be mapped to its index once the
        // config is loaded.
        mpulse.setDimension("Plan", "Gold");
        mpulse.setDimension("Region", "North");  // its index (12) is out of range: dropped
        awaitConfig();
        mpulse.sendMetric("Items", 1);
        List<ClientBeaconRecord> records = awaitRecords(1);
        assertEquals("Gold", records.get(0).custom_dimensions.get(3));
        // Exactly 10 slots are sent, which is why index 12 has no place.
        assertEquals(10, records.get(0).custom_dimensions.size());

        mpulse.resetDimension("Plan");
        mpulse.sendMetric("Items", 2);
        // A reset empties the slot to "" rather than removing it.
        assertEquals("", awaitRecords(2).get(1).custom_dimensions.get(3));

        mpulse.setDimension("Plan", "Silver");
        // Clears the value set on the line before, so slot 3 is empty again.
        mpulse.resetAllDimensions();
        mpulse.sendMetric("Items", 3);
        assertEquals("", awaitRecords(3).get(2).custom_dimensions.get(3));
    }

    @Test
    public void viewGroupAndABTestFromSettingsReachTheBeacon() throws Exception {
        MPulseSettings settings = new MPulseSettings();
        settings.setViewGroup("Checkout");
        settings.setABTest("B");
        settings.setCustomDimension("Plan", "Gold");
        MPulse mpulse = start(KEY, settings);
        awaitConfig();
        mpulse.sendMetric("Items", 1);
        ClientBeaconRecord record = awaitRecords(1).get(0);
        assertEquals("Checkout", record.page_group);
        assertEquals("B", record.ab_test);
        assertEquals("Gold", record.custom_dimensions.get(3));

        MPulseSettings empty = new MPulseSettings();
        empty.setViewGroup("");
        mpulse.updateSettings(empty);   // an empty view group keeps the current one
        assertEquals("Checkout", mpulse.getViewGroup());
        mpulse.resetViewGroup();
        mpulse.resetABTest();
        mpulse.sendMetric("Items", 2);
        record = awaitRecords(2).get(1);
        // After a reset these fields are null, not empty strings.
        assertEquals(null, record.page_group);
        assertEquals(null, record.ab_test);
    }
}
