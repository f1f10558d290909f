/*
 * Sends requests through the older OkHttp URL API, through OkHttp 3 execute and enqueue, and
 * through Apache HttpClient, all to the local server from WovenAppTestCase. Each test then checks
 * that exactly one network beacon was made for the expected URL. A successful request must have no
 * error code and a duration of at least the server's 30 ms delay; a failed one must carry the HTTP
 * status or a nonzero code.
 */
package com.example.app;

import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.squareup.okhttp.OkHttpClient;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class HttpClientsWeavingTest extends WovenAppTestCase {

    @Test
    public void okHttpOpenMakesABeacon() throws Exception {
        // This OkHttp API hands back an HttpURLConnection, and the whole body is read before the
        // test waits for the beacon.
        HttpURLConnection connection = new OkHttpClient().open(new URL(base + "/ok"));
        assertEquals(BODY.length, readAll(connection.getInputStream()));
        assertSuccess(awaitNetworkBeacon(base + "/ok"));
    }

    @Test
    public void okHttp3ExecuteMakesABeacon() throws Exception {
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        Response response = client.newCall(new Request.Builder().url(base + "/ok").build()).execute();
        // The body is closed unread, yet a successful beacon of at least 30 ms is still expected.
        response.close();
        assertSuccess(awaitNetworkBeacon(base + "/ok"));
    }

    /** Enqueues a call with OkHttp 3 and waits for its callback. */
    private static void enqueueAndWait(String url) throws Exception {
        // The latch has a single count, and both the success and failure callbacks release it, so
        // the wait ends whichever path OkHttp takes.
        final CountDownLatch done = new CountDownLatch(1);
        new okhttp3.OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                done.countDown();
            }
        });
        // Fails the test if neither callback has run within 10 seconds, before any beacon is
        // awaited.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void okHttp3EnqueueMakesABeaconWithTheStatus() throws Exception {
        enqueueAndWait(base + "/missing");
        ClientBeaconRecord record = awaitNetworkBeacon(base + "/missing");
        // For an HTTP error status, the beacon's error code is the status itself, here 404.
        assertEquals(404, record.api_network_request_data.network_error_code.intValue());
    }

    @Test
    public void okHttp3EnqueueFailureMakesAnErrorBeacon() throws Exception {
        String url = closedPortUrl();
        enqueueAndWait(url);
        // Only a nonzero code is required here; which code the refusal maps to is not pinned.
        assertNotEquals(0, awaitNetworkBeacon(url).api_network_request_data.network_error_code.intValue());
    }

    @Test
    public void apacheHttpClientExecuteAndEntityReadMakeABeacon() throws Exception {
        HttpClient client = new DefaultHttpClient();   // as on Android
        HttpResponse response = client.execute(new HttpGet(base + "/ok"));
        assertEquals(BODY.length, readAll(response.getEntity().getContent()));
        assertSuccess(awaitNetworkBeacon(base + "/ok"));
    }

    @Test
    public void apacheHttpClientWithAnHttpsHostRecordsAnHttpsUrl() throws Exception {
        URL server = new URL(base);
        HttpClient client = new DefaultHttpClient();
        // "https" over a plain socket, so that the app's plain HTTP server answers it
        client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", PlainSocketFactory.getSocketFactory(), 443));
        HttpResponse response = client.execute(new HttpHost(server.getHost(), server.getPort(), "https"), new HttpGet("/ok"));
        readAll(response.getEntity().getContent());
        assertSuccess(awaitNetworkBeacon("https://" + server.getAuthority() + "/ok"));
    }

    @Test
    public void apacheHttpClientWithAResponseHandlerReturnsTheHandlersResult() throws Exception {
        // The ResponseHandler overload must still return the handler's result, here the body as a
        // string; this test checks no beacon.
        String body = new DefaultHttpClient().execute(new HttpGet(base + "/ok"), new BasicResponseHandler());
        assertEquals(new String(BODY, StandardCharsets.UTF_8), body);
    }
}
