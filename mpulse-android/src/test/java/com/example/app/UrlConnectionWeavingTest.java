/*
 * Drives the java.net.URL entry points, openConnection, openStream and getContent, against the
 * local server and checks the network beacon each one makes, including a 404 status and a refused
 * connection.
 */
package com.example.app;

import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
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
    public void urlGetContentMakesABeacon() throws Exception {
        // getContent returns an Object, and for this text/plain response the test expects it to be
        // an InputStream.
        assertEquals(BODY.length, readAll((InputStream) new URL(base + "/ok").getContent()));
        assertSuccess(awaitNetworkBeacon(base + "/ok"));
    }

    @Test
    public void notFoundStatusIsTheBeaconsErrorCode() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/missing").openConnection();
        // Only the status code is read and no body stream is opened, yet a beacon with code 404 is
        // still expected.
        assertEquals(404, connection.getResponseCode());
        ClientBeaconRecord record = awaitNetworkBeacon(base + "/missing");
        assertEquals(404, record.api_network_request_data.network_error_code.intValue());
    }

    @Test
    public void refusedConnectionMakesAnErrorBeacon() throws Exception {
        String url = closedPortUrl();
        try {
            // Nothing listens on the freed port, so opening the stream is expected to throw.
            new URL(url).openStream();
            fail("connection was not refused");
        } catch (java.io.IOException expected) {
            // the app sees the refusal itself
        }
        // Only the presence of an error code is checked here, not its value.
        assertNotNull(awaitNetworkBeacon(url).api_network_request_data.network_error_code);
    }
}
