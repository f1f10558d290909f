/*
 * Drives the IAkaMpulse adapter end to end against the collector stub. It initializes with the
 * stub's config URL and waits for config, then sets a view group. It then sends one network
 * beacon, one custom timer and one custom metric, and checks that the three non-launch records
 * arrive in that order with their values and the view group. Shutting the adapter down must leave
 * MPulseInternal without a shared instance.
 */
package com.dalnonex.mpulse.android;

import com.akamai.android.impulse.IAkaMpulse;
import com.akamai.android.impulse.MapUrlBeaconInfo;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.dalnonex.mpulse.core.MPulseInternal;

import org.junit.Test;

import java.net.URL;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class AkaMpulseImplTest extends AndroidCollectorTestCase {

    @Test
    public void hostSendsNetworkBeaconTimerAndMetricThroughTheAdapter() throws Exception {
        IAkaMpulse mpulse = new AkaMpulseImpl();
        mpulse.initializeWithAPIKey(KEY, collector.configURL(), context);
        awaitConfig();
        mpulse.setViewGroup("Home");
        MapUrlBeaconInfo info = new MapUrlBeaconInfo();
        info.mUrl = new URL("http://example.test/missing");
        info.mDuration = 120;
        info.mTtfb = 30;
        // The 404 status is expected back as the record's network_error_code, not in a separate
        // status field.
        info.mResponseCode = 404;
        info.mReasonPhrase = "Not Found";
        mpulse.sendBeacon(info);
        mpulse.sendCustomTimer("Load", 75);
        Date stamp = new Date(1700000000000L);
        // A fixed timestamp lets the test check that the metric record keeps the caller's time,
        // not the time of sending.
        mpulse.sendCustomMetric("Items", 3, stamp);

        // The indexes 0, 1 and 2 assume that records reach the stub in the order they were sent.
        List<ClientBeaconRecord> records = awaitRecords(3);
        ClientBeaconRecord network = records.get(0);
        assertEquals(BeaconType.API_NETWORK_REQUEST, network.beacon_type);
        assertEquals(404, network.api_network_request_data.network_error_code.intValue());
        assertEquals(120, network.api_network_request_data.duration.intValue());
        assertEquals(30, network.api_network_request_data.ttfb.intValue());
        assertEquals("Home", network.page_group);
        assertEquals(75, records.get(1).api_custom_timer_data.timer_value.intValue());
        assertEquals(stamp.getTime(), records.get(2).timestamp.longValue());
        assertEquals("Home", mpulse.getViewGroup());

        mpulse.shutdown();
        assertEquals(null, MPulseInternal.sharedInstance());
    }
}
