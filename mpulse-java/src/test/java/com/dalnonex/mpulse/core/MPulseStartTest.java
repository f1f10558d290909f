/*
 * Covers start-up and shutdown: fetching the config, holding beacons sent before it arrives, and
 * sessions across restarts and config refreshes. It also covers unknown keys, configs that cannot
 * be applied or carry bad page params, and the shutdown wait. Each key selects a different site in
 * the collector's sites file, and the collector records every config query and batch so the tests
 * can inspect them.
 */
package com.dalnonex.mpulse.core;

import com.dalnonex.mpulse.core.collection.ClientBeaconBatch;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.session.MPSession;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class MPulseStartTest extends CollectorTestCase {

    @Test
    public void startFetchesConfigAndSendsBeaconsInSessionAndRestartsAfterShutdown() throws Exception {
        MPulse mpulse = start(KEY, null);
        // This metric must be held until the config arrives; it is one of the two records awaited
        // below.
        mpulse.sendMetric("Items", 3);   // before the config arrives: deferred
        awaitConfig();
        // The first request carries no si parameter, so the collector makes up a new session id
        // for it.
        assertEquals("key=TEST-KEY&v=2.6.3&l=java", collector.configRequests().get(0));
        assertEquals(120, MPConfig.sharedInstance().getConfigInterval());
        mpulse.sendTimer("Load", 250);

        List<ClientBeaconBatch.ClientBeaconRecord> records = awaitRecords(2);
        assertEquals(2, records.size());
        ClientBeaconBatch batch = collector.batches().get(0);
        assertEquals(KEY, batch.api_key);
        assertEquals(MPSession.sharedInstance().getID(), batch.session.id);
        String firstSession = batch.session.id;

        // Shutdown and a fresh start must begin a new session, which is checked against the id in
        // the last batch.
        MPulse.shutdown();
        mpulse = start(KEY, null);
        awaitConfig();
        mpulse.sendMetric("Cart", 1);
        records = awaitRecords(3);
        assertEquals(3, records.size());
        List<ClientBeaconBatch> batches = collector.batches();
        assertNotEquals(firstSession, batches.get(batches.size() - 1).session.id);
    }

    @Test
    public void unknownKeyLeavesBeaconsDisabledAndSendsNothing() throws Exception {
        MPulse mpulse = start("NO-SUCH-KEY", null);
        // An unknown key gets a 404, so the loop polls for the request itself, up to 100 × 50 ms =
        // 5 s.
        for (int i = 0; i < 100 && collector.configRequests().isEmpty(); i++) {
            Thread.sleep(50);
        }
        mpulse.sendTimer("Load", 100);
        // Longer than the 5 s before the first batch send, so a leaked timer beacon would show up
        // in batches.
        Thread.sleep(6500);
        assertFalse(MPConfig.sharedInstance().beaconsEnabled());
        // Without an applied config, the refresh interval stays at 60 s instead of KEY's 120.
        assertEquals(60, MPConfig.sharedInstance().getConfigInterval());
        assertTrue(collector.batches().isEmpty());
    }

    @Test
    public void configRefreshGoesOnAfterAConfigThatCannotBeApplied() throws Exception {
        start("NO-RT-KEY", null);   // its config lacks RT; max-age 1
        // Polls up to 5 s for a second config request, which only a refresh after the unusable
        // config can cause.
        for (int i = 0; i < 100 && collector.configRequests().size() < 2; i++) {
            Thread.sleep(50);
        }
        assertTrue(collector.configRequests().size() >= 2);
    }

    @Test
    public void malformedPageParamsStillStartTheSession() throws Exception {
        start("BAD-PARAMS-KEY", null);
        awaitConfig();
        assertTrue(MPConfig.sharedInstance().beaconsEnabled());
        // Bad page params leave the metric list empty but still enable beacons.
        assertTrue(MPConfig.sharedInstance().getConfig().getMetrics().isEmpty());
    }

    @Test
    public void metricSentRightBeforeShutdownArrives() throws Exception {
        MPulse mpulse = start(KEY, null);
        awaitConfig();
        mpulse.sendMetric("Items", 7);
        // Shutdown right after the send must still deliver the pending metric.
        MPulse.shutdown();
        assertEquals(1, awaitRecords(1).size());
    }

    /**
     * The timeout catches a shutdown that reads 1500 as seconds and would block far longer.
     */
    @Test(timeout = 30000)
    public void shutdownWaitIsGivenInMilliseconds() throws Exception {
        MPulse mpulse = start("SLOW-KEY", null);
        awaitConfig();
        mpulse.sendMetric("Items", 1);
        awaitRecords(1);   // the first batch; the next one is 600 s away
        long begin = System.currentTimeMillis();
        // Returns within the 1.5 s wait, although the next batch is 600 s away.
        MPulse.shutdown(1500);
        assertTrue(System.currentTimeMillis() - begin < 5000);
    }

    @Test
    public void sessionStartHoldsAcrossConfigRefreshWithinExpiry() throws Exception {
        MPulse mpulse = start("REFRESH-KEY", null);
        awaitConfig();
        mpulse.sendMetric("Items", 1);
        awaitRecords(1);
        int fetched = collector.configRequests().size();
        // Waits up to 200 × 50 ms = 10 s for the count of config requests to grow, which marks a
        // refresh.
        for (int i = 0; i < 200 && collector.configRequests().size() == fetched; i++) {   // a refresh
            Thread.sleep(50);
        }
        mpulse.sendMetric("Items", 2);
        awaitRecords(2);
        List<ClientBeaconBatch> batches = collector.batches();
        // Equal start times in the first and last batch show that the refresh did not restart the
        // session.
        assertEquals(batches.get(0).session.start_time, batches.get(batches.size() - 1).session.start_time);
    }
}
