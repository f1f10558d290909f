/*
 * Wires ExampleActivity to two local endpoints: the collector stub serves the config and receives
 * beacons, and an HttpServer serves the page the activity fetches. Both addresses reach the
 * activity only through intent extras. The test then blocks until the collector holds three
 * records, shuts MPulse down and stops both servers.
 */
package com.example.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalnonex.mpulse.android.MPulse;
import com.dalnonex.mpulse.stubs.CollectorStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;

/**
 * The Android host for the example: Robolectric starts ExampleActivity against the stand-in
 * service and a page server of its own, both on 127.0.0.1, and the run prints what the stand-in
 * received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void runTheExampleApp() throws Exception {
        CollectorStub collector = new CollectorStub(0, ExampleHost.class.getResourceAsStream("/sites.json"));
        // Port 0 lets the system pick a free port, read back later from getAddress(); a backlog of
        // 0 uses the system default.
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", exchange -> {
            byte[] page = "<html>example page</html>".getBytes("UTF-8");
            // The length passed is the byte count of the encoded page, so the response carries a
            // fixed Content-Length.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pages.start();

        // The device is on Wi-Fi.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_CONFIG_URL, collector.configURL().toString())
                .putExtra(ExampleActivity.EXTRA_PAGE_URL, "http://127.0.0.1:" + pages.getAddress().getPort() + "/index.html");
        // create() runs onCreate synchronously, so the page request and the host beacon are issued
        // before the wait below starts.
        Robolectric.buildActivity(ExampleActivity.class, intent).create();

        // the app launch beacon, the page request and the host's request
        assertEquals(3, collector.awaitRecords(3, 20000).size());
        MPulse.shutdown(0);
        System.out.println("The stand-in received " + collector.records().size() + " record(s) in "
                + collector.batches().size() + " batch(es).");
        // A delay of 0 stops the page server without waiting for open exchanges.
        pages.stop(0);
        collector.stop();
    }
}
