package com.example.app;

import android.app.Activity;
import android.os.Bundle;

import com.akamai.android.impulse.IAkaMpulse;
import com.akamai.android.impulse.MapUrlBeaconInfo;
import com.dalnonex.mpulse.android.AkaMpulseImpl;
import com.dalnonex.mpulse.android.MPulse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * A small app: it starts MPulse with its Context and makes one HttpURLConnection request, which
 * the woven aspects turn into a network beacon. Then it plays the host SDK's part: it loads
 * AkaMpulseImpl and hands it a request that the host measured.
 */
public class ExampleActivity extends Activity {
    public static final String EXTRA_CONFIG_URL = "config_url";
    public static final String EXTRA_PAGE_URL = "page_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MPulse.initializeWithAPIKey("EXAMPLE-KEY", new URL(getIntent().getStringExtra(EXTRA_CONFIG_URL)), this);

            HttpURLConnection connection = (HttpURLConnection) new URL(getIntent().getStringExtra(EXTRA_PAGE_URL)).openConnection();
            InputStream in = connection.getInputStream();
            while (in.read() != -1) {
                // the page is read through
            }
            in.close();

            IAkaMpulse host = new AkaMpulseImpl();
            MapUrlBeaconInfo info = new MapUrlBeaconInfo();
            info.mUrl = new URL("http://host.example.test/api/items");
            info.mDuration = 85;
            info.mResponseCode = 503;
            info.mReasonPhrase = "Service Unavailable";
            info.mTimeStamp = new Date();
            host.sendBeacon(info);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
