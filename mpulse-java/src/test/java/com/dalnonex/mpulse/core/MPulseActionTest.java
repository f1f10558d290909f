package com.dalnonex.mpulse.core;

import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;
import com.dalnonex.mpulse.core.config.MPulseSettings;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MPulseActionTest extends CollectorTestCase {

    /**
     * The tests pass null for whichever option they are not testing.
     */
    private static MPulseMetricTimerOptions options(MPulseMetricTimerOptions.DuringAction during,
                                                    MPulseMetricTimerOptions.OnActionDuplicate duplicate) {
        MPulseMetricTimerOptions options = new MPulseMetricTimerOptions();
        options.duringAction = during;
        options.onActionDuplicate = duplicate;
        return options;
    }

    @Test
    public void actionMergesTimersAndMetricsPerOptions() throws Exception {
        MPulse mpulse = start(KEY, null);
        awaitConfig();
        MPulseSettings settings = new MPulseSettings();
        settings.setActionName("Buy");
        settings.setWaitForStop();
        mpulse.startAction(settings);
        mpulse.sendMetric("Items", 2);
        // With SUM the 3 is added to the earlier 2, and the assertion below expects 5.
        mpulse.sendMetric("Items", 3, options(null, MPulseMetricTimerOptions.OnActionDuplicate.SUM));
        // IGNORE drops this 9 because Items is already in the action, so the total stays 5.
        mpulse.sendMetric("Items", 9, options(null, MPulseMetricTimerOptions.OnActionDuplicate.IGNORE));
        mpulse.sendTimer("Load", 100);
        // Goes out as its own custom metric beacon instead of joining the action, which is why it
        // is the first of the two records.
        mpulse.sendMetric("Cart", 4, options(MPulseMetricTimerOptions.DuringAction.SEND_DIRECT_BEACON, null));
        Thread.sleep(200);
        mpulse.stopAction();

        List<ClientBeaconRecord> records = awaitRecords(2);
        // Waits again and reads the records afresh, so a stray third beacon would fail the exact
        // size check.
        Thread.sleep(1500);
        records = collector.records();
        assertEquals(2, records.size());
        assertEquals(BeaconType.API_CUSTOM_METRIC, records.get(0).beacon_type);
        assertEquals(4, records.get(0).api_custom_metric_data.metric_value.intValue());
        ClientBeaconRecord action = records.get(1);
        assertEquals(BeaconType.APP_ACTION, action.beacon_type);
        assertEquals("Buy", action.app_action_data.action_name);
        assertEquals(5, action.app_action_data.api_custom_metric_data.get(0).metric_value.intValue());
        assertEquals(100, action.app_action_data.api_custom_timer_data.get(0).timer_value.intValue());
        assertFalse(action.app_action_data.aborted);
        // At least 200 because of the sleep before stopAction.
        assertTrue(action.app_action_data.duration >= 200);
    }

    @Test
    public void timeoutActionStopsItselfAndANewActionAbortsTheRunningOne() throws Exception {
        MPulse mpulse = start(KEY, null);
        awaitConfig();
        // With a 300 ms timeout, Second ends on its own as the second record and is not aborted.
        mpulse.setActionTimeout(300);
        mpulse.startAction("First");     // TIMEOUT by default
        mpulse.startAction("Second");    // ends the first one as aborted
        List<ClientBeaconRecord> records = awaitRecords(2);
        assertEquals(2, records.size());
        assertEquals("First", records.get(0).app_action_data.action_name);
        assertTrue(records.get(0).app_action_data.aborted);
        assertEquals("Second", records.get(1).app_action_data.action_name);
        assertFalse(records.get(1).app_action_data.aborted);
    }

    @Test
    public void newActionEndsOneThatWaitsForAnUnfinishedRequest() throws Exception {
        MPulse mpulse = start(KEY, null);
        awaitConfig();
        mpulse.setActionTimeout(60000);
        mpulse.startAction("First");
        // Leaves a network request open, which keeps stopAction from ending the action.
        MPBeaconCollector.sharedInstance().addUnfinishedBeacon("request", networkBeacon("request"));
        mpulse.stopAction();            // postponed while the request is unfinished
        mpulse.startAction("Second");   // aborts the first one all the same
        ClientBeaconRecord record = awaitRecords(1).get(0);
        assertEquals("First", record.app_action_data.action_name);
        assertTrue(record.app_action_data.aborted);
        // The record's wire type number names the action type.
        assertEquals(com.dalnonex.mpulse.core.beacons.collector.BeaconType.APP_ACTION,
                com.dalnonex.mpulse.core.beacons.collector.BeaconType.getTypeForNumber(record.beacon_type.getValue()));
    }

    @Test
    public void waitActionIsNotEndedByTheTimeout() throws Exception {
        MPulse mpulse = start(KEY, null);
        awaitConfig();
        // Under WAIT, the 100 ms timeout does not end the action: after 6.5 s no record has
        // arrived, and only stopAction sends it.
        mpulse.setActionTimeout(100);
        mpulse.setActionCollectionBehavior(MPulseSettings.ActionCollectionBehavior.WAIT);
        mpulse.startAction("Long");
        Thread.sleep(6500);
        assertTrue(collector.records().isEmpty());
        mpulse.stopAction();
        assertEquals("Long", awaitRecords(1).get(0).app_action_data.action_name);
    }
}
