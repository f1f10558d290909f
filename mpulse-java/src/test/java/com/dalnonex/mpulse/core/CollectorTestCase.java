package com.dalnonex.mpulse.core;

import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.beacons.collector.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.config.MPulseSettings;
import com.dalnonex.mpulse.core.session.MPSession;
import com.dalnonex.mpulse.stubs.CollectorStub;

import org.junit.After;
import org.junit.Before;

import java.util.List;

/**
 * Runs each test against a fresh stand-in collector, and shuts MPulse down after it.
 */
public abstract class CollectorTestCase {
    protected static final String KEY = "TEST-KEY";
    protected CollectorStub collector;

    @Before
    public void startCollector() throws Exception {
        collector = new CollectorStub(0, getClass().getResourceAsStream("/sites.json"));
    }

    @After
    public void stopAll() {
        MPulse.shutdown(0);
        collector.stop();
    }

    protected MPulse start(String key, MPulseSettings settings) throws Exception {
        return MPulse.initializeWithAPIKey(key, collector.configURL(), settings);
    }

    /**
     * Waits until the config has been applied and the session has started.
     */
    protected void awaitConfig() throws Exception {
        for (int i = 0; i < 200 && !(MPConfig.sharedInstance().beaconsEnabled() && MPSession.sharedInstance().isStarted()); i++) {
            Thread.sleep(50);
        }
    }

    /** A network beacon, as the Android library makes them; its view group tells them apart. */
    protected static MPBeacon networkBeacon(String name) {
        MPBeacon beacon = new MPBeacon() {
            @Override
            public BeaconType getBeaconType() {
                return BeaconType.API_NETWORK_REQUEST;
            }
        };
        beacon.setViewGroup(name);
        return beacon;
    }

    protected List<ClientBeaconRecord> awaitRecords(int count) throws Exception {
        return collector.awaitRecords(count, 15000);
    }
}
