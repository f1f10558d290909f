/*
 * Checks how user filters and network monitoring options in MPulseSettings decide which network
 * beacons reach the collector. filterFor builds filters that match on view group, and sendAll
 * pushes network beacons straight into MPBeaconCollector, then ends with a metric. Because of that
 * metric, the record count is always the number of network beacons kept plus one.
 */
package com.dalnonex.mpulse.core;

import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.config.MPConfigPageParams.NetworkRequestFilterOptions;
import com.dalnonex.mpulse.core.config.MPulseSettings;
import com.dalnonex.mpulse.core.filter.MPFilter;
import com.dalnonex.mpulse.core.filter.MPFilterResult;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class MPulseFilterTest extends CollectorTestCase {

    /**
     * Each filter matches only beacons whose view group equals its own name; the lambda captures
     * the loop variable name.
     */
    private static HashMap<String, MPFilter> filterFor(final String... names) {
        HashMap<String, MPFilter> filters = new HashMap<String, MPFilter>();
        for (final String name : names) {
            filters.put(name, beacon -> {
                MPFilterResult result = new MPFilterResult();
                result.setMatched(name.equals(beacon.getViewGroup()));
                return result;
            });
        }
        return filters;
    }

    /**
     * The beacons skip MPulse's send methods and enter the collector directly, so only the filters
     * decide whether they are dropped.
     */
    private List<ClientBeaconRecord> sendAll(String... names) throws Exception {
        for (String name : names) {
            MPBeaconCollector.sharedInstance().addBeacon(networkBeacon(name));
        }
        MPulse.sharedInstance().sendMetric("Items", 1);   // marks the end
        awaitRecords(1);
        // Gives dropped beacons time to show up had they not been dropped, since awaitRecords(1)
        // can return after the first record.
        Thread.sleep(1500);
        return collector.records();
    }

    @Test
    public void userBlackListDropsMatchingNetworkBeaconsInAllMode() throws Exception {
        MPulseSettings settings = new MPulseSettings();
        settings.setBlacklistFilters(filterFor("ads", "tracker"));
        start(KEY, settings);
        awaitConfig();
        List<ClientBeaconRecord> records = sendAll("ads", "tracker", "shop");
        // "ads" and "tracker" are dropped, leaving "shop" and the closing metric.
        assertEquals(2, records.size());
        assertEquals("shop", records.get(0).page_group);
    }

    @Test
    public void matchModeSendsOnlyWhiteListedNetworkBeacons() throws Exception {
        MPulseSettings settings = new MPulseSettings();
        settings.setWhitelistFilters(filterFor("shop"));
        // This switches the option to MATCH, as the next assert checks, so only beacons that pass
        // the whitelist are sent.
        settings.enableFilteredNetworkMonitoring();
        start(KEY, settings);
        awaitConfig();
        assertEquals(NetworkRequestFilterOptions.MATCH, MPConfig.sharedInstance().getConfig().getNetworkRequestFilterOptions());
        List<ClientBeaconRecord> records = sendAll("ads", "shop");
        // "ads" fails the whitelist; the two records are "shop" and the closing metric.
        assertEquals(2, records.size());
        assertEquals("shop", records.get(0).page_group);
    }

    @Test
    public void actionNetworkOptionHoldsOnlyWhileTheActionRuns() throws Exception {
        MPulse mpulse = start(KEY, null);
        awaitConfig();
        MPulseSettings settings = new MPulseSettings();
        settings.disableNetworkMonitoring();
        settings.setWaitForStop();
        // The action's settings replace the network option only until stopAction, which restores
        // the default ALL.
        mpulse.startAction(settings);
        assertEquals(NetworkRequestFilterOptions.NONE, MPConfig.sharedInstance().getConfig().getNetworkRequestFilterOptions());
        mpulse.stopAction();
        assertEquals(NetworkRequestFilterOptions.ALL, MPConfig.sharedInstance().getConfig().getNetworkRequestFilterOptions());
    }
}
