/*
 * Shared base for the Android integration tests. Before each test it takes the Robolectric
 * application, marks Wi-Fi as connected and points demographics at that context. It then starts a
 * CollectorStub built from the /sites.json resource, and after the test it shuts MPulse down and
 * stops the stub. Beacons reach the stub asynchronously, so subclasses call start or awaitConfig
 * and then awaitRecords, which poll rather than assert at once.
 */
package com.dalnonex.mpulse.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalnonex.mpulse.android.demographics.MPDemographics;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.session.MPSession;
import com.dalnonex.mpulse.stubs.CollectorStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each test with Robolectric's application context against a fresh stand-in collector, and
 * shuts MPulse down after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidCollectorTestCase {
    protected static final String KEY = "ANDROID-KEY";
    protected CollectorStub collector;
    protected Context context;

    @Before
    public void startCollector() throws Exception {
        context = RuntimeEnvironment.getApplication();
        MPContext.initializeWithContext(context);
        // The device is on Wi-Fi.
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // MPulseAndroidStartTest checks for MPulseData.properties in context.getFilesDir(), so
        // demographics must write there for that check to hold.
        MPDemographics.setContext(context);   // this test's files directory
        collector = new CollectorStub(0, getClass().getResourceAsStream("/sites.json"));
    }

    @After
    public void stopAll() {
        MPulse.shutdown(0);
        collector.stop();
    }

    protected MPulse start(String key) throws Exception {
        MPulse mpulse = MPulse.initializeWithAPIKey(key, collector.configURL(), context);
        awaitConfig();
        return mpulse;
    }

    /**
     * Waits until the config has been applied and the session has started.
     */
    protected void awaitConfig() throws Exception {
        // Polls at most 200 times at 50 ms, about 10 s, and returns quietly on timeout. A test
        // whose config never arrives therefore fails later on its own assertions, not here.
        for (int i = 0; i < 200 && !(MPConfig.sharedInstance().beaconsEnabled() && MPSession.sharedInstance().isStarted()); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Waits for count records other than the app launch beacon, and returns those.
     */
    protected List<ClientBeaconRecord> awaitRecords(int count) throws Exception {
        // The deadline is 15 s. Each pass rebuilds the list from the stub's full record list, so
        // the result holds every non-launch record received so far, possibly more than count. On
        // timeout it returns what it has, so the caller's size assertion shows the shortfall, and
        // awaitRecords(0) returns at once with whatever has arrived.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            List<ClientBeaconRecord> records = new ArrayList<ClientBeaconRecord>();
            for (ClientBeaconRecord record : collector.records()) {
                if (record.beacon_type != BeaconType.APP_LAUNCH) {
                    records.add(record);
                }
            }
            if (records.size() >= count || System.currentTimeMillis() >= end) {
                return records;
            }
            Thread.sleep(50);
        }
    }
}
