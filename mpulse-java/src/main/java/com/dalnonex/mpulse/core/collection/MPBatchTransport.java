package com.dalnonex.mpulse.core.collection;

import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.session.MPSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Send serialized ClientBatches to the Collector.
 */
public class MPBatchTransport {
    /**
     * Tag used for log statements
     */
    private static final String LOG_TAG = "MPBatchTransport";

    /**
     * The number of times requests should be tried before they fail. After this number,
     * they will be dropped.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * The HTTP timeout (in milliseconds).
     */
    private static final int HTTP_TIMEOUT = 10 * 1000;

    /**
     * The time between each HTTP retry (in milliseconds).
     */
    private static final int RETRY_INTERVAL = 1 * 1000;

    /**
     * Does nothing when the session is not started. Serialization errors propagate to the caller.
     * A send that fails every attempt still returns normally and is only logged.
     */
    public void sendBatch(ArrayList<MPBeacon> beacons) throws Exception {
        if (!MPSession.sharedInstance().isStarted()) {
            return;
        }

        MPLog.debug(LOG_TAG, "Serializing " + beacons.size() + " record(s)...");
        MPBatch batch = new MPBatch(beacons);
        final byte[] payload = batch.serialize();
        MPLog.debug(LOG_TAG, "Serialized " + beacons.size() + " record(s) to " + payload.length + " bytes");

        if (sendWithRetries(MPConfig.sharedInstance().getBeaconURL(), payload)) {
            MPLog.debug(LOG_TAG, "Successfully sent " + beacons.size() + " record(s) to the server.");
        }
    }


    /**
     * Send the actual report data using a HTTP connection. Try up to MAX_RETRIES times if
     * necessary.
     *
     * @param destination   the url endpoint to send the data to
     * @param payload       the byte data to POST to the URL
     * @throws Exception If interrupted while waiting between attempts.
     * @return true if successfully sent, false if all connection requests failed
     */
    private boolean sendWithRetries(URL destination, byte[] payload) throws Exception {
        int tryCount = 0;
        // The post-increment makes tryCount 1 on the first pass. That gives at most MAX_RETRIES
        // (5) attempts, with a sleep only before attempts 2 to 5: up to 4 seconds of waiting, plus
        // any timeouts.
        while (tryCount++ < MAX_RETRIES) {
            // An interrupt during the sleep throws InterruptedException, which ends the retries
            // and propagates.
            if (tryCount > 1) {
                // Sleep in between any retries.
                Thread.sleep(RETRY_INTERVAL);
            }

            try {
                MPLog.debug(LOG_TAG, "Opening connection to Collector: '" + destination.toString() + "'");

                HttpURLConnection urlConnection = (HttpURLConnection) destination.openConnection();
                urlConnection.setConnectTimeout(HTTP_TIMEOUT);
                urlConnection.setReadTimeout(HTTP_TIMEOUT);
                urlConnection.setDoOutput(true);
                // No response body is read, only the status code, and reading that needs doInput.
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-octet-stream");
                urlConnection.setRequestProperty("Content-Encoding", "gzip");
                urlConnection.connect();

                OutputStream connectionOutputStream = urlConnection.getOutputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The whole payload is compressed in memory before it is written, so the body
                // matches the gzip Content-Encoding header.
                GZIPOutputStream zipStream = new GZIPOutputStream(byteArrayOutputStream);

                zipStream.write(payload);
                zipStream.flush();
                zipStream.close();
                byteArrayOutputStream.close();

                connectionOutputStream.write(byteArrayOutputStream.toByteArray());
                connectionOutputStream.flush();
                connectionOutputStream.close();

                int statusCode = urlConnection.getResponseCode();
                // Only 200 and 204 count as success. Any other status, including other 2xx codes,
                // leads to another attempt.
                if ((statusCode != HttpURLConnection.HTTP_OK) && (statusCode != HttpURLConnection.HTTP_NO_CONTENT)) {
                    MPLog.debug(LOG_TAG, "Unexpected status code " + statusCode + "; re-trying.");
                } else {
                    return true;
                }
            } catch (IOException ex) {
                MPLog.debug(LOG_TAG, "HTTP request failed; re-trying.", ex);
            } catch (Exception ex) {
                MPLog.debug(LOG_TAG, "An exception occurred sending a beacon.", ex);
            }
        }

        // Reached only after all attempts failed.
        return false;
    }
}
