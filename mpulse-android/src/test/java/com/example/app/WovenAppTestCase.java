package com.example.app;

import com.dalnonex.mpulse.android.AndroidCollectorTestCase;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * App code, outside the library's packages, so that the aspects are woven into it. Its requests go
 * to a server of its own on 127.0.0.1: /ok answers 200 with a text body after 30 ms, /missing 404.
 */
public abstract class WovenAppTestCase extends AndroidCollectorTestCase {
    protected static final byte[] BODY = "hello from the app's server".getBytes(StandardCharsets.UTF_8);
    private HttpServer _server;
    protected String base;

    @Before
    public void startAppServer() throws Exception {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(ok ? 200 : 404, ok ? BODY.length : -1);
            if (ok) {
                OutputStream out = exchange.getResponseBody();
                out.write(BODY);
            }
            exchange.close();
        });
        _server.start();
        base = "http://127.0.0.1:" + _server.getAddress().getPort();
        start(KEY);
    }

    @After
    public void stopAppServer() {
        _server.stop(0);
    }

    protected static int readAll(InputStream in) throws Exception {
        int count = 0;
        while (in.read() != -1) {
            count++;
        }
        in.close();
        return count;
    }

    /** A URL on this machine where nothing listens, so a connection to it is refused. */
    protected static String closedPortUrl() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** Waits for the one network beacon and checks its URL. */
    protected ClientBeaconRecord awaitNetworkBeacon(String url) throws Exception {
        ClientBeaconRecord record = awaitRecords(1).get(0);
        assertEquals(BeaconType.API_NETWORK_REQUEST, record.beacon_type);
        assertEquals(url, record.api_network_request_data.url);
        return record;
    }

    /** Checks that a successful request's beacon took the server's 30 ms at least. */
    protected void assertSuccess(ClientBeaconRecord record) {
        assertEquals(null, record.api_network_request_data.network_error_code);
        assertTrue(record.api_network_request_data.duration >= 30);
    }
}
