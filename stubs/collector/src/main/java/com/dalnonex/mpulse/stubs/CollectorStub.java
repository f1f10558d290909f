package com.dalnonex.mpulse.stubs;

import com.dalnonex.mpulse.core.collection.ClientBeaconBatch;
import com.squareup.wire.Wire;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the config and collector service, which can't be had here. One small HTTP server
 * on 127.0.0.1: GET .../config.json answers the site settings of a key from a sites file,
 * POST .../batch takes a gzipped ClientBeaconBatch, keeps it and prints a line per record.
 *
 * The sites file is a JSON object: API key -> the config JSON for that site. "max_age", when
 * given, is sent as the Cache-Control max-age instead of in the JSON.
 */
public class CollectorStub {
    private final HttpServer _server;
    private final JSONObject _sites;
    private final List<ClientBeaconBatch> _batches = new ArrayList<ClientBeaconBatch>();
    private final List<String> _configRequests = new ArrayList<String>();

    public CollectorStub(int port, InputStream sitesJson) throws IOException {
        _sites = new JSONObject(new Scanner(sitesJson, "UTF-8").useDelimiter("\\A").next());
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    /**
     * Usage: CollectorStub PORT SITES_FILE
     */
    public static void main(String[] args) throws IOException {
        CollectorStub stub = new CollectorStub(Integer.parseInt(args[0]), Files.newInputStream(Paths.get(args[1])));
        System.out.println("Config URL: " + stub.configURL());
    }

    /**
     * The server URL to hand to initializeWithAPIKey.
     */
    public URL configURL() throws IOException {
        return new URL("http://127.0.0.1:" + _server.getAddress().getPort() + "/api/config.json");
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * The query strings of the config requests received so far.
     */
    public synchronized List<String> configRequests() {
        return new ArrayList<String>(_configRequests);
    }

    public synchronized List<ClientBeaconBatch> batches() {
        return new ArrayList<ClientBeaconBatch>(_batches);
    }

    /**
     * Every record received so far, in the order of arrival.
     */
    public synchronized List<ClientBeaconBatch.ClientBeaconRecord> records() {
        List<ClientBeaconBatch.ClientBeaconRecord> records = new ArrayList<ClientBeaconBatch.ClientBeaconRecord>();
        for (ClientBeaconBatch batch : _batches) {
            records.addAll(batch.beacon_records);
        }
        return records;
    }

    /**
     * Waits until at least count records have arrived or timeoutMillis has passed, and returns
     * the records.
     */
    public synchronized List<ClientBeaconBatch.ClientBeaconRecord> awaitRecords(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (records().size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return records();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/config.json")) {
                serveConfig(exchange, path);
            } else if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/batch")) {
                takeBatch(exchange);
            } else {
                reply(exchange, 404, null);
            }
        } catch (Exception e) {
            reply(exchange, 400, null);
        }
    }

    private void serveConfig(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            _configRequests.add(rawQuery);
        }
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        String key = query.get("key");
        if (key == null || !_sites.has(key)) {
            reply(exchange, 404, null);
            return;
        }

        JSONObject config = new JSONObject(_sites.getJSONObject(key).toString());
        if (config.has("max_age")) {
            exchange.getResponseHeaders().add("Cache-Control", "max-age=" + config.remove("max_age"));
        }
        config.put("h.key", key);
        String sessionId = query.get("si");
        config.put("session_id", sessionId != null ? sessionId : UUID.randomUUID().toString());
        config.put("beacon_url", "//127.0.0.1:" + _server.getAddress().getPort() + path.substring(0, path.lastIndexOf('/') + 1));
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        reply(exchange, 200, config.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void takeBatch(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = body.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        ClientBeaconBatch batch = new Wire().parseFrom(bytes.toByteArray(), ClientBeaconBatch.class);
        if (batch.api_key == null || !_sites.has(batch.api_key)) {
            reply(exchange, 403, null);
            return;
        }
        synchronized (this) {
            _batches.add(batch);
            notifyAll();
        }
        for (ClientBeaconBatch.ClientBeaconRecord record : batch.beacon_records) {
            System.out.println("[collector] " + batch.api_key + " " + record);
        }
        reply(exchange, 204, null);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }
}
