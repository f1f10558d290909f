/*
 * Checks two Android beacon types through the collector stub. First, an app error beacon must
 * carry its message, line number, type and the APP source and via. Second, an inactive beacon must
 * flush the queued beacons at once, so everything arrives in a single batch long before the
 * regular send interval.
 */
package com.dalnonex.mpulse.android;

import com.dalnonex.mpulse.android.beacons.MPAppErrorBeacon;
import com.dalnonex.mpulse.android.beacons.MPAppInactiveBeacon;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MPulseAndroidBeaconsTest extends AndroidCollectorTestCase {

    @Test
    public void errorBeaconCarriesMessageAndLine() throws Exception {
        start(KEY);
        // A null source and via keep the APP defaults.
        MPAppErrorBeacon.sendBeacon(1, 0, "Out of memory", "load", "Main.java", 42, 0, "Main", null,
                null, null, null, null);
        // Launch beacons are filtered out, so index 0 is the error beacon.
        ClientBeaconRecord record = awaitRecords(1).get(0);
        assertEquals(BeaconType.APP_ERROR, record.beacon_type);
        assertEquals("Out of memory", record.app_error_data.message);
        assertEquals(42, record.app_error_data.lineNumber.intValue());
        assertEquals("Error", record.app_error_data.type);
        assertEquals(ClientBeaconRecord.AppErrorSourceType.SOURCE_APP, record.app_error_data.source);
        assertEquals(ClientBeaconRecord.AppErrorViaType.VIA_APP, record.app_error_data.via);
    }

    @Test
    public void inactiveBeaconGoesOutAtOnceWithTheQueuedBeacons() throws Exception {
        MPulse mpulse = start(KEY);
        long started = System.currentTimeMillis();
        mpulse.sendMetric("Items", 0);
        Thread.sleep(200);   // queued
        for (int i = 1; i <= 20; i++) {   // these keep the collector's thread busy
            // The metrics carry values 1 through 20, so with the value 0 metric above there are 21
            // before the inactive beacon.
            mpulse.sendMetric("Items", i);
        }
        MPAppInactiveBeacon.sendBeacon();
        // Expects 22 records: 21 metrics plus the inactive beacon, which must come last at index
        // 21.
        List<ClientBeaconRecord> records = awaitRecords(22);
        assertTrue(System.currentTimeMillis() - started < 3000);   // the next regular batch is 4 s or more away
        assertEquals(1, collector.batches().size());   // every beacon went out in the batch it flushed
        assertEquals(BeaconType.APP_INACTIVE, records.get(21).beacon_type);
    }
}
