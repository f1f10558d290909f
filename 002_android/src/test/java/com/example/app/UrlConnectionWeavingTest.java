package com.example.app;

import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

public class UrlConnectionWeavingTest extends WovenAppTestCase {

    @Test
    public void httpUrlConnectionStreamReadMakesABeacon() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/ok").openConnection();
        assertEquals(BODY.length, readAll(connection.getInputStream()));
        assertSuccess(awaitNetworkBeacon(base + "/ok"));
    }

    @Test
    public void urlOpenStreamMakesABeacon() throws Exception {
        assertEquals(BODY.length, readAll(new URL(base + "/ok").openStream()));
        assertSuccess(awaitNetworkBeacon(base + "/ok"));
    }

    @Test
    public void notFoundStatusIsTheBeaconsErrorCode() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/missing").openConnection();
        assertEquals(404, connection.getResponseCode());
        ClientBeaconRecord record = awaitNetworkBeacon(base + "/missing");
        assertEquals(404, record.api_network_request_data.network_error_code.intValue());
    }

    @Test
    public void refusedConnectionMakesAnErrorBeacon() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        String url = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        try {
            new URL(url).openStream();
            fail("connection was not refused");
        } catch (java.io.IOException expected) {
            // the app sees the refusal itself
        }
        assertNotNull(awaitNetworkBeacon(url).api_network_request_data.network_error_code);
    }
}
