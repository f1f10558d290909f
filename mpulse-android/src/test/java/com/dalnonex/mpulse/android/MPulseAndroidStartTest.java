/*
 * Checks startup against the collector stub: the config request's form and one launch beacon per
 * session. It also checks that first-install state survives in a properties file across restarts,
 * that a batch carries the device's demographics, and that mobile subtypes map to generation
 * names.
 */
package com.dalnonex.mpulse.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalnonex.mpulse.android.demographics.MPDemographics;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MPulseAndroidStartTest extends AndroidCollectorTestCase {

    /**
     * Unlike awaitRecords this reads the stub's records once, without waiting, so it is called
     * only after awaitRecords has seen the batch arrive.
     */
    private List<ClientBeaconRecord> launches() throws Exception {
        List<ClientBeaconRecord> launches = new ArrayList<ClientBeaconRecord>();
        for (ClientBeaconRecord record : collector.records()) {
            if (record.beacon_type == BeaconType.APP_LAUNCH) {
                launches.add(record);
            }
        }
        return launches;
    }

    @Test
    public void launchBeaconOncePerSessionFirstInstallRemembered() throws Exception {
        MPulse mpulse = start(KEY);
        // The first config request the stub saw must end with the l=android query parameter.
        assertTrue(collector.configRequests().get(0).endsWith("&l=android"));
        mpulse.sendTimer("Load", 40);
        assertEquals(1, awaitRecords(1).size());
        assertEquals(1, launches().size());
        assertEquals(true, launches().get(0).app_launch_data.is_first_install);
        // This file in the app's files directory is what makes the second start below report
        // is_first_install as false.
        assertTrue(new File(context.getFilesDir(), "MPulseData.properties").exists());

        // Shutting down and starting again begins a new session, so a second launch beacon is
        // expected. The stub keeps its records, so the counts are cumulative: 2 non-launch records
        // and 2 launches.
        MPulse.shutdown();
        mpulse = start(KEY);
        mpulse.sendMetric("Items", 2);
        assertEquals(2, awaitRecords(2).size());
        assertEquals(2, launches().size());
        assertEquals(false, launches().get(1).app_launch_data.is_first_install);
    }

    @Test
    public void batchCarriesTheDevicesDemographics() throws Exception {
        start(KEY).sendMetric("Items", 1);
        awaitRecords(1);
        ClientBeaconBatch batch = collector.batches().get(0);
        assertEquals(Build.MANUFACTURER, batch.manufacturer);
        assertEquals(Build.MODEL, batch.device);
        assertEquals("Android " + Build.VERSION.RELEASE, batch.os);
        assertEquals("Mobile", batch.type);
        // WiFi follows from the base class marking Wi-Fi as connected before each test.
        assertEquals("WiFi", batch.connection_type);
    }

    /** Puts the device on a mobile network of the given subtype, with Wi-Fi off. */
    private void onMobile(int subtype, String subtypeName) {
        ShadowConnectivityManager connectivity = Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Clearing the Wi-Fi entry leaves the mobile entry as the active network.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, subtype, true, NetworkInfo.State.CONNECTED);
        // The subtype name is set by reflection because ShadowNetworkInfo.newInstance takes no
        // name argument.
        ReflectionHelpers.setField(mobile, "mSubtypeName", subtypeName);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    }

    @Test
    public void mobileConnectionIsNamedByItsGeneration() throws Exception {
        // Both calls use the same instance, so getConnectionType must read connectivity at call
        // time: HSPA maps to 3G and then, after the switch, EDGE maps to 2G.
        MPDemographics demographics = (MPDemographics) MPDemographics.sharedInstance();
        onMobile(TelephonyManager.NETWORK_TYPE_HSPA, "HSPA");
        assertEquals("3G", demographics.getConnectionType());
        onMobile(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE");
        assertEquals("2G", demographics.getConnectionType());
    }
}
