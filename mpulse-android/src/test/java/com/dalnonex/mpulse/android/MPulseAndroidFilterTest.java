/*
 * Tests URL filtering of network request beacons. Black list regexes and a custom black list
 * filter drop matching URLs, and view group filters name page groups using regex capture groups.
 * In filtered monitoring mode only URLs matched by a white list, or by the config's own page
 * groups, are sent. One test also checks that the STRIP-KEY config replaces a query string.
 */
package com.dalnonex.mpulse.android;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.android.filter.MPFilterManager;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.dalnonex.mpulse.core.filter.MPFilterResult;

import org.junit.Test;

import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class MPulseAndroidFilterTest extends AndroidCollectorTestCase {

    /** Sends a finished network request beacon for each URL, then a metric that marks the end. */
    private List<ClientBeaconRecord> send(MPulse mpulse, String... urls) throws Exception {
        // Every beacon is ended at once with 10 bytes, so all of them are handed to the filters
        // before the metric is sent.
        for (String url : urls) {
            new MPApiNetworkRequestBeacon(new URL(url)).endRequestWithBytes(10);
        }
        // The metric is sent last as a marker. Once it arrives, the earlier beacons have had their
        // turn, the extra 1.5 s lets any late ones in, and awaitRecords(0) then returns everything
        // received, the metric included.
        mpulse.sendMetric("Items", 1);
        awaitRecords(1);
        Thread.sleep(1500);
        return awaitRecords(0);
    }

    @Test
    public void blackListedUrlIsDroppedAndViewGroupFiltersNameTheOthers() throws Exception {
        MPulse mpulse = start(KEY);
        mpulse.addUrlBlackListFilter(".*/ads/.*");
        mpulse.addUrlBlackListFilter(".*/promo/.*");
        // Trace: for /item/42 the group captures 42 and $1 turns "Item $1" into "Item 42".
        mpulse.addViewGroupFilter("items", ".*/item/(\\d+)", "Item $1");
        ((MPFilterManager) mpulse.getFilterManager()).addBlackListURLFilter("tracker", url -> {
            MPFilterResult result = new MPFilterResult();
            result.setMatched(url.contains("tracker"));
            return result;
        });
        List<ClientBeaconRecord> records = send(mpulse, "http://example.test/ads/banner", "http://example.test/promo/sale",
                "http://example.test/shop/cart", "http://example.test/item/42", "http://tracker.example.test/t");
        // Of five URLs, ads, promo and tracker are dropped, which leaves cart, item/42 and the
        // marker metric: 3.
        assertEquals(3, records.size());
        assertEquals("http://example.test/shop/cart", records.get(0).api_network_request_data.url);
        assertEquals("Shop", records.get(0).page_group);   // the config's page group
        assertEquals("Item 42", records.get(1).page_group);
    }

    @Test
    public void whiteListSendsOnlyMatchingUrlsWhenFiltered() throws Exception {
        MPulse mpulse = start(KEY);
        mpulse.enableFilteredNetworkMonitoring();
        mpulse.addUrlWhiteListFilter(".*/api/.*", "API");
        List<ClientBeaconRecord> records = send(mpulse, "http://example.test/api/users", "http://example.test/other");
        // The two records are /api/users and the marker metric; /other matches no white list and
        // is dropped.
        assertEquals(2, records.size());
        assertEquals("API", records.get(0).page_group);
    }

    @Test
    public void configPageGroupsAloneWhiteListUrlsWhenFiltered() throws Exception {
        MPulse mpulse = start(KEY);
        mpulse.enableFilteredNetworkMonitoring();   // the config's "Shop" page group is the white list
        List<ClientBeaconRecord> records = send(mpulse, "http://example.test/shop/cart", "http://example.test/other");
        // The shop URL and the marker metric; /other is dropped because no page group matches it.
        assertEquals(2, records.size());
        assertEquals("http://example.test/shop/cart", records.get(0).api_network_request_data.url);
    }

    @Test
    public void queryStringIsStrippedWhenTheConfigSaysSo() throws Exception {
        MPulse mpulse = start("STRIP-KEY");
        new MPApiNetworkRequestBeacon(new URL("http://example.test/search?q=secret")).endRequestWithBytes(10);
        ClientBeaconRecord record = awaitRecords(1).get(0);
        // The query after ? is replaced as a whole, not value by value.
        assertEquals("http://example.test/search?qs-redacted#", record.api_network_request_data.url);
    }
}
