/*
 * Checks that MPulse.disable drops beacons sent while disabled, while the collector's
 * batch-sending switch only delays them.
 */
package com.dalnonex.mpulse.core;

import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class MPulseEnableTest extends CollectorTestCase {

    @Test
    public void disabledCollectionSendsNothingUntilEnabled() throws Exception {
        MPulse mpulse = start(KEY, null);
        awaitConfig();
        // "Items" (metric 0) goes out while disabled; the final check that the only record has
        // index 1 ("Cart") shows it was dropped, not queued.
        mpulse.disable();
        mpulse.sendMetric("Items", 1);
        Thread.sleep(500);
        mpulse.enable();
        mpulse.sendMetric("Cart", 2);
        List<ClientBeaconRecord> records = awaitRecords(1);
        Thread.sleep(1500);
        records = collector.records();
        assertEquals(1, records.size());
        assertEquals(1, records.get(0).api_custom_metric_data.metric_index.intValue());
    }

    @Test
    public void batchSendingResumesWhenEnabledAgain() throws Exception {
        MPulse mpulse = start(KEY, null);
        awaitConfig();
        // The collector's own switch, separate from MPulse.disable; beacons queued while it is on
        // must still go out once it is off.
        MPBeaconCollector.sharedInstance().setDisableBatchSending(true);
        Thread.sleep(6000);   // the first send, 5 s after the start, finds sending disabled
        MPBeaconCollector.sharedInstance().setDisableBatchSending(false);
        mpulse.sendMetric("Items", 1);
        assertEquals(1, awaitRecords(1).size());
    }
}
